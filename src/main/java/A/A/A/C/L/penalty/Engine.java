/*
 * Engine keeps the per-edge and per-node routing state of one edge-routing run over a Graph. The
 * constructor copies the graph's port, port-constraint, group and port-group values, the nodes'
 * port candidates, and a NodeState of routing settings per edge into maps the engine owns. The
 * get/set accessors pick one of two maps per pair by XORing their boolean with the edge's reversed
 * mark from removeEdge, so reversing an edge swaps which map answers. The engine also rewrites
 * point lists into the layout orientation's coordinates, creates helper nodes and edges, and ties
 * helper nodes to enclosing group nodes through wrapped grouping data providers. finishLayout must
 * come last: it restores replaced paths and providers, turns reversed edges back and drops the
 * maps.
 */
package A.A.A.C.L.penalty;

import app.layout.Attribute;
import app.layout.EdgeLabel;
import app.layout.EdgeLabel2;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.GroupingDataKeys;
import app.layout.Keys;
import app.layout.PortSide;
import app.layout.StackLayout;
import app.layout.Direction;
import app.graph2.Boundable;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.SlotNode;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Rect;
import app.graph2.Reader;
import app.graph2.Sorter;
import app.graph2.TypeKey2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

class Engine {

   private static final TypeKey2<StackLayout> ORIENTATION_KEY = StackLayout.ORIENTATION_KEY;
   /**
    * With MAX_SHIFT, sets the extra octilinear penalty: min(25, length / √2). A segment length of
    * 20 adds about 14.14; a length of 50 would give 35.36 and is capped at 25.
    */
   private static final double SQRT_2 = Math.sqrt(2.0);
   private static final double MAX_SHIFT = 25.0;

   private final Graph graph;
   /**
    * Returned by readPort whenever the EDGE_LAYOUT_KEY provider is missing or yields null, and
    * given to every edge made by createEdge.
    */
   private final NodeState defaultPort;
   /**
    * EdgeEntry per edge, filled by getEdgeEntry and emptied by clearEdgeEntries.
    */
   private HashMap labelCache;
   /**
    * EdgePathRequest per edge. getRequest replaces an entry once the edge's ends no longer match
    * it.
    */
   private final HashMap requests = new HashMap();
   /**
    * addPath stores the first NetworkLabel that covers an edge here and any later one in
    * targetRouteMap.
    */
   private EdgeMap sourceRouteMap;
   private EdgeMap targetRouteMap;
   /**
    * Marks nodes made by createNode. containsNode and routeEdges rely on it. release and
    * finishLayout drop it.
    */
   private NodeMap fixedNodes;
   /**
    * ClosedSet per edge, built in one pass by getOrCreateHandler and notified by fireChanged.
    */
   private EdgeMap edgeHandlers;

   /**
    * Set once any edge's NodeState is not the very defaultPort object. The test is by identity,
    * not equality.
    */
   private boolean flipped;
   private boolean hasLabels;
   private boolean hasSourceRoutes;
   private boolean hasTargetRoutes;

   /**
    * RoutingOptions whose first path registerEdge replaced. edgeLookup maps each of them to its
    * original path for finishLayout.
    */
   private List<Object> edgeList;
   private HashMap edgeLookup;
   /**
    * Read from the graph-level ORIENTATION_KEY provider. When null, rotatePoints leaves points
    * unmapped.
    */
   private StackLayout orientation;

   private EdgeMap heights;
   /**
    * Values for SOURCE_PORT_GROUP_KEY. They are stored only for edges that have no
    * SOURCE_GROUP_KEY value. toFlags follows the same rule for the target side.
    */
   private EdgeMap fromFlags;
   private EdgeMap toFlags;
   /**
    * The NodeState used for each edge. applyBends and setPort may replace the constructor's entry
    * with a copy.
    */
   private EdgeMap portMap;
   private HashSet visitedSet;
   private CacheItem callback;

   private EdgeMap targetPoints;
   private EdgeMap targetRoutes;
   private EdgeMap sourcePoints;
   private EdgeMap sourceOffsets;
   private EdgeMap widths;
   /**
    * Boolean per edge that removeEdge toggles. isRemoved reads it, and every side-selecting
    * accessor XORs with it.
    */
   private EdgeMap removedMap;
   /**
    * Parent node id for helper nodes. The ChainedMapper installed on PARENT_NODE_ID_KEY falls back
    * to it.
    */
   private NodeMap parentMap;
   /**
    * The graph's own NODE_ID_KEY and PARENT_NODE_ID_KEY providers, saved by ensureRouteMaps.
    * finishLayout puts them back.
    */
   private Reader routeStart;
   private Reader routeEnd;
   private NodeMap labelMap;
   private EdgeMap overrides;
   private List<Object> paths;
   /**
    * The override map passed to the constructor. isRouted and isFixed read it, and setFixed writes
    * straight into the caller's map.
    */
   private EdgeMap fixedMap;

   /**
    * Providers are looked up once, before the loop. An edge gets an entry in a map only when its
    * provider exists and returns non-null, so unset edges stay absent from the maps.
    */
   Engine(Graph graph, NodeState defaultPort, EdgeMap override, boolean octilinear) {
      SlotNode[] markers = SearchStage.getSharedBuffers();
      this.graph = graph;
      this.defaultPort = defaultPort;
      this.fixedMap = override;
      this.sourceOffsets = graph.newEdgeMap();
      Reader sourceOffsetsReader = graph.getDataProvider(Keys.SOURCE_PORT_KEY);
      this.sourcePoints = graph.newEdgeMap();
      Reader sourcePointsReader = graph.getDataProvider(Keys.TARGET_PORT_KEY);
      this.labelMap = graph.newNodeMap();
      Reader labelReader = graph.getDataProvider(EdgeLabel2.NODE_CANDIDATES_KEY);
      this.targetRoutes = graph.newEdgeMap();
      Reader targetRoutesReader = graph.getDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY);
      this.targetPoints = graph.newEdgeMap();
      Reader targetPointsReader = graph.getDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY);
      this.widths = graph.newEdgeMap();
      Reader widthsReader = graph.getDataProvider(Keys.SOURCE_GROUP_KEY);
      SlotNode[] activeMarkers = markers;
      this.heights = graph.newEdgeMap();
      Reader heightsReader = graph.getDataProvider(Keys.TARGET_GROUP_KEY);
      this.fromFlags = graph.newEdgeMap();
      Reader fromFlagsReader = graph.getDataProvider(Settings.SOURCE_PORT_GROUP_KEY);
      this.toFlags = graph.newEdgeMap();
      Reader toFlagsReader = graph.getDataProvider(Settings.TARGET_PORT_GROUP_KEY);
      this.portMap = graph.newEdgeMap();
      this.labelCache = new HashMap();
      Reader engineReader = graph.getDataProvider(Settings.EDGE_LAYOUT_KEY);
      Reader orientationReader = graph.getDataProvider(ORIENTATION_KEY);

      try {
         if(orientationReader != null) {
            this.orientation = (StackLayout)orientationReader.read(graph);
         }

         EdgeIterator edgeIt = graph.edges();
         while(edgeIt.hasMore()) {
            Edge entry = edgeIt.currentEdge();
            Object portState = null;

            if(sourceOffsetsReader != null) {
               portState = sourceOffsetsReader.read(entry);
            }

            if(portState != null) {
               this.sourceOffsets.put(entry, portState);
               this.hasSourceRoutes = true;
            }

            Object sourcePoint = null;
            if(sourcePointsReader != null) {
               sourcePoint = sourcePointsReader.read(entry);
            }

            if(sourcePoint != null) {
               this.sourcePoints.put(entry, sourcePoint);
               this.hasSourceRoutes = true;
            }

            EdgeLabel2 label = null;
            if(labelReader != null) {
               label = (EdgeLabel2)labelReader.read(entry.getSource());
            }

            // Candidate lists with a count of zero are skipped. If no node has candidates,
            // hasLabels stays false.
            if(label != null && label.getCount() > 0) {
               this.recordLabel(entry.getSource(), label);
            }

            label = null;
            if(labelReader != null) {
               label = (EdgeLabel2)labelReader.read(entry.getTarget());
            }

            if(label != null && label.getCount() > 0) {
               this.recordLabel(entry.getTarget(), label);
            }

            Object targetRoute = null;
            if(targetRoutesReader != null) {
               targetRoute = targetRoutesReader.read(entry);
            }

            if(targetRoute != null) {
               this.targetRoutes.put(entry, targetRoute);
               this.hasTargetRoutes = true;
            }

            Object targetPoint = null;
            if(targetPointsReader != null) {
               targetPoint = targetPointsReader.read(entry);
            }

            if(targetPoint != null) {
               this.targetPoints.put(entry, targetPoint);
               this.hasTargetRoutes = true;
            }

            Object width = null;
            if(widthsReader != null) {
               width = widthsReader.read(entry);
            }

            if(width != null) {
               this.widths.put(entry, width);
            }

            Object height = null;
            if(heightsReader != null) {
               height = heightsReader.read(entry);
            }

            if(height != null) {
               this.heights.put(entry, height);
            }

            Object fromFlag = null;
            // A port group is read only when the edge has no group id on the same side. An edge
            // with both keeps just the group id.
            if(fromFlagsReader != null && width == null) {
               fromFlag = fromFlagsReader.read(entry);
            }

            if(fromFlag != null) {
               this.fromFlags.put(entry, fromFlag);
            }

            Object toFlag = null;
            if(toFlagsReader != null && height == null) {
               toFlag = toFlagsReader.read(entry);
            }

            if(toFlag != null) {
               this.toFlags.put(entry, toFlag);
            }

            // Because the comparison below is by identity, a provider that returns its own
            // equal-looking object for an edge still sets flipped.
            NodeState edgeState = this.readPort(entry, engineReader);
            if(edgeState != defaultPort) {
               this.flipped = true;
            }

            // Example: octilinear state, segment length 10. The shift is 10/1.414 ≈ 7.07, which is
            // added to both the bend and the crossing penalty of a copy. The state the provider
            // returned keeps its own penalties.
            if(octilinear && edgeState.getRoutingStyle().getValue() == RoutingStyle.OCTILINEAR.getValue() && edgeState.getOctilinearSegmentLength() > 0.0) {
               NodeState obstacles = edgeState.copy();
               double shift = Math.min(MAX_SHIFT, edgeState.getOctilinearSegmentLength() / SQRT_2);
               obstacles.setBendPenalty(edgeState.getBendPenalty() + shift);
               obstacles.setCrossingPenalty(edgeState.getCrossingPenalty() + shift);
               edgeState = obstacles;
            }

            // The state must be stored before applyBends. applyBends may call setPort with a
            // rotated copy, and putting it in afterwards would overwrite that copy with the
            // unrotated state.
            this.portMap.put(entry, edgeState);
            this.applyBends(entry, edgeState);
            edgeIt.advance();
            if(activeMarkers != null) {
               break;
            }
         }

      } catch (IllegalStateException e) {
         throw unwrap(e);
      }
   }

   /**
    * A provider value of another type fails with ClassCastException at the cast.
    */
   private NodeState readPort(Edge entry, Reader engineReader) {
      NodeState result = null;

      try {
         if(engineReader != null) {
            result = (NodeState)engineReader.read(entry);
         }

         return result == null?this.defaultPort:result;
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }
   }

   /**
    * Re-reads each edge's state from the provider and copies its bend and crossing penalties onto
    * the stored state. For an octilinear copy made in the constructor, this replaces the raised
    * penalties with the provider's own values again.
    */
   void copyPortSizes() {
      Reader layoutReader = this.graph.getDataProvider(Settings.EDGE_LAYOUT_KEY);
      SlotNode[] markers = SearchStage.getSharedBuffers();
      EdgeIterator reader = this.graph.edges();
      SlotNode[] activeMarkers = markers;

      while(reader.hasMore()) {
         Edge edge = reader.currentEdge();
         NodeState portNew = this.readPort(edge, layoutReader);
         NodeState portA = this.getPort(edge);

         try {
            if(portA != null && portNew != null) {
               portA.setBendPenalty(portNew.getBendPenalty());
               portA.setCrossingPenalty(portNew.getCrossingPenalty());
            }
         } catch (IllegalStateException e) {
            throw unwrap(e);
         }

         reader.advance();
         if(activeMarkers != null) {
            break;
         }
      }

   }

   /**
    * The first ConnectionIndex recorded for a node wins. A node met again through another edge
    * keeps it.
    */
   private void recordLabel(Node2 node, EdgeLabel2 label) {
      try {
         if(this.labelMap == null) {
            this.labelMap = this.graph.newNodeMap();
         }

         if(this.labelMap.read(node) == null) {
            this.labelMap.set(node, new ConnectionIndex(label));
         }

         this.hasLabels = true;
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }
   }

   /**
    * Rewrites the first point path of the options: it maps the path into orientation coordinates,
    * drops near-duplicate points, replaces diagonal steps and pads a lone point. The path is
    * swapped only when one of these changed something. A null or empty path is left untouched.
    */
   void registerEdge(RoutingOptions params) {
      PointPath source = params.getFirst();

      try {
         if(source == null || source.size() <= 0) {
            return;
         }
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }

      // A one-element array so rotatePoints can report a change through its argument.
      boolean[] modified = new boolean[1];
      Guard workPath = rotatePoints(source.toList(), this.orientation, modified);

      try {
         if(removeDuplicatePoints((List)workPath)) {
            modified[0] = true;
         }
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }

      try {
         if(insertCorners(workPath)) {
            modified[0] = true;
         }
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }

      // a single point gets a second one so the path has a direction
      if(workPath.size() == 1) {
         Point existing = (Point)workPath.peekFirstValue();
         // Example: a lone point (3, 4) gets (5, 4) added after it.
         workPath.add(new Point(existing.getX() + 2.0D, existing.getY()));
         modified[0] = true;
      }

      try {
         if(modified[0]) {
            if(this.edgeList == null) {
               this.edgeList = new ArrayList();
               this.edgeLookup = new HashMap();
            }

            // The original path is kept by options object so finishLayout can set it back.
            this.edgeLookup.put(params, source);
            this.edgeList.add(params);
            params.setFirst(new PointPath(workPath));
         }

      } catch (IllegalStateException e) {
         throw unwrap(e);
      }
   }

   /**
    * Maps an edge's obstacle list the same way as registerEdge does, without the corner step. The
    * stored state is replaced by a copy holding the new list only when the list changed, so the
    * provider's NodeState keeps its own list.
    */
   private void applyBends(Edge edge, NodeState portState) {
      List bends = portState.getObstacles();

      try {
         if(bends == null || bends.isEmpty()) {
            return;
         }
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }

      boolean[] modified = new boolean[1];
      Guard workBends = rotatePoints(bends, this.orientation, modified);

      try {
         if(removeDuplicatePoints((List)workBends)) {
            modified[0] = true;
         }
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }

      if(modified[0]) {
         NodeState portNew = portState.copy();
         portNew.setObstacles(workBends);
         this.setPort(edge, portNew);
      }

   }

   // replaces each diagonal step between consecutive points by an orthogonal corner
   private static boolean insertCorners(Guard points) {
      boolean modified = false;
      SlotNode[] markers = SearchStage.getSharedBuffers();
      // The walk starts at head() and follows getPrev links. Each replaced value is read again as
      // the next point in the following step, so a replacement feeds the next comparison.
      ListNode firstNode = points.head();
      SlotNode[] activeMarkers = markers;

      while(firstNode.getPrev() != null) {
         Point next = (Point)firstNode.getValue();
         Point corner = (Point)firstNode.getPrev().getValue();

         try {
            boolean diagonal = isDiagonal(next, corner);
            if(activeMarkers != null) {
               return diagonal;
            }

            if(diagonal) {
               // The node behind the current one gets the corner computed from the pair. Example:
               // (0,0) followed by (4,3) is diagonal, so the second point's value is replaced.
               points.setValue(firstNode.getPrev(), Settings.orthogonalCorner(next, corner));
               modified = true;
            }
         } catch (IllegalStateException e) {
            throw unwrap(e);
         }

         firstNode = firstNode.getPrev();
         if(activeMarkers != null) {
            break;
         }
      }

      return modified;
   }

   private static boolean isDiagonal(Point origin, Point dest) {
      try {
         // The coordinates are compared exactly. (0,0)→(0,5) is not diagonal, but (0,0)→(1e-9,5)
         // is.
         if(origin.getX() == dest.getX()) {
            return false;
         } else if(origin.getY() == dest.getY()) {
            return false;
         } else {
            return true;
         }
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }
   }

   /**
    * Removes each point closer than 1e-6 to the point just before it in the input order. prev
    * moves on even when a point is removed, so a chain 0, 8e-7, 1.6e-6 along x loses both later
    * points, although the last lies 1.6e-6 from the kept one. The list must support
    * Iterator.remove.
    */
   private static boolean removeDuplicatePoints(List<Object> points) {
      boolean modified = false;
      SlotNode[] markers = SearchStage.getSharedBuffers();
      Point prev = null;
      SlotNode[] activeMarkers = markers;

      Iterator iterator = points.iterator();
      while(iterator.hasNext()) {
         Point p = (Point)iterator.next();

         try {
            if(prev != null && p.distanceTo(prev) < 1.0E-6D) {
               modified = true;
               iterator.remove();
            }

            prev = p;
         } catch (IllegalStateException e) {
            throw unwrap(e);
         }

         if(activeMarkers != null) {
            break;
         }
      }

      return modified;
   }

   // maps the points into the coordinate space of the given orientation, if any
   private static Guard rotatePoints(List<Object> points, StackLayout orientationObj, boolean[] changed) {
      SlotNode[] markers = SearchStage.getSharedBuffers();
      // With an orientation set, the result is a new Guard and changed is set even when the
      // mapping is the identity (TOP_TO_BOTTOM without the flag). Any orientation therefore makes
      // registerEdge replace the path.
      if(orientationObj != null) {
         int dirIndex = orientationObj.getFlowDirection().getIndex();
         Direction dir = orientationObj.getOrientation();
         Guard result = new Guard();
         Iterator i = points.iterator();

         while(i.hasNext()) {
            Point p = (Point)i.next();

            try {
               result.add(orientPoint(p.getX(), p.getY(), dir, dirIndex));
               if(markers != null) {
                  return result;
               }
            } catch (IllegalStateException e) {
               throw unwrap(e);
            }
         }

         changed[0] = true;
         return result;
      }

      // Without an orientation, the points keep their coordinates and changed is left as it was.
      return new Guard(points);
   }

   private static Point orientPoint(double x, double y, Direction dir, int dirIndex) {
      try {
         // The flag mirrors the x coordinate of the result. Example for LEFT_TO_RIGHT: (3,5) maps
         // to (-5,3) without the flag and to (5,3) with it.
         if(hasOrientationFlag(dir, dirIndex)) {
            switch(dir) {
            case TOP_TO_BOTTOM:
               return new Point(-x, y);
            case LEFT_TO_RIGHT:
               return new Point(y, x);
            case RIGHT_TO_LEFT:
               return new Point(-y, -x);
            case BOTTOM_TO_TOP:
               return new Point(x, -y);
            default:
               throw new IllegalStateException("Illegal orientation");
            }
         } else {
            switch(dir) {
            case TOP_TO_BOTTOM:
               return new Point(x, y);
            case LEFT_TO_RIGHT:
               return new Point(-y, x);
            case RIGHT_TO_LEFT:
               return new Point(y, -x);
            case BOTTOM_TO_TOP:
               return new Point(-x, -y);
            default:
               throw new IllegalStateException("Illegal orientation");
            }
         }
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }
   }

   /**
    * The flag is set when dirIndex shares a bit with the index of the PortSide constant that has
    * the same name as dir.
    */
   private static boolean hasOrientationFlag(Direction dir, int dirIndex) {
      try {
         switch(dir) {
         case TOP_TO_BOTTOM:
            return (PortSide.TOP_TO_BOTTOM.getIndex() & dirIndex) != 0;
         case LEFT_TO_RIGHT:
            return (PortSide.LEFT_TO_RIGHT.getIndex() & dirIndex) != 0;
         case RIGHT_TO_LEFT:
            return (PortSide.RIGHT_TO_LEFT.getIndex() & dirIndex) != 0;
         case BOTTOM_TO_TOP:
            return (PortSide.BOTTOM_TO_TOP.getIndex() & dirIndex) != 0;
         default:
            return false;
         }
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }
   }

   NodeState getDefaultPort() {
      return this.defaultPort;
   }

   /**
    * Drops the callback and the helper-node and handler maps. A later createNode builds a fresh
    * node map, but ensureRouteMaps keeps the existing parent map.
    */
   void release() {
      try {
         this.callback = null;
         if(this.fixedNodes != null) {
            this.graph.disposeNodeMap(this.fixedNodes);
            this.fixedNodes = null;
         }

         if(this.edgeHandlers != null) {
            this.graph.disposeEdgeMap(this.edgeHandlers);
            this.edgeHandlers = null;
         }

      } catch (IllegalStateException e) {
         throw unwrap(e);
      }
   }

   // restores replaced paths and graph attributes, then releases the temporary maps
   void finishLayout() {
      SlotNode[] markers = SearchStage.getSharedBuffers();

      if(this.edgeList != null) {
         Iterator iterator = this.edgeList.iterator();

         while(true) {
            if(iterator.hasNext()) {
               RoutingOptions options = (RoutingOptions)iterator.next();

               try {
                  // Each replaced path is set back from edgeLookup, so callers see their own paths
                  // after the run.
                  options.setFirst((PointPath)this.edgeLookup.get(options));
                  if(markers != null) {
                     break;
                  }
               } catch (IllegalStateException e) {
                  throw unwrap(e);
               }

               continue;
            }

            this.edgeList = null;
            break;
         }

         this.edgeLookup = null;
      }

      try {
         // An original NODE_ID_KEY provider is reinstalled over the FallbackMapper. Without one,
         // the key is removed once the route maps were set up.
         if(this.routeStart != null) {
            this.graph.addDataProvider(GroupingDataKeys.NODE_ID_KEY, this.routeStart);
         }

         if((this.routeStart == null || markers != null) && this.parentMap != null) {
            this.graph.removeDataProvider(GroupingDataKeys.NODE_ID_KEY);
         }
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }

      try {
         // Same for PARENT_NODE_ID_KEY, where ensureRouteMaps always installed a ChainedMapper
         // when it ran.
         if(this.routeEnd != null) {
            this.graph.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, this.routeEnd);
         }

         if((this.routeEnd == null || markers != null) && this.parentMap != null) {
            this.graph.removeDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY);
         }
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }

      EdgeIterator edges = this.graph.edges();
      boolean releaseMaps = true;

      while(edges.hasMore()) {
         Edge edge = edges.currentEdge();

         try {
            if(markers != null) {
               releaseMaps = false;
               break;
            }

            // removeEdge on an edge still marked reversed toggles its mark back to false and turns
            // it round in the graph again, so the graph ends with the edge directions it had
            // before.
            if(this.isRemoved(edge)) {
               this.removeEdge(edge);
            }
         } catch (IllegalStateException e) {
            throw unwrap(e);
         }

         edges.advance();
      }

      if(releaseMaps) {
         this.graph.disposeNodeMap(this.parentMap);
         this.graph.disposeNodeMap(this.fixedNodes);
         this.graph.disposeEdgeMap(this.portMap);
         this.graph.disposeEdgeMap(this.removedMap);
         this.graph.disposeEdgeMap(this.targetRoutes);
         this.graph.disposeEdgeMap(this.targetPoints);
         this.graph.disposeEdgeMap(this.sourceOffsets);
         this.graph.disposeEdgeMap(this.sourcePoints);
         this.graph.disposeEdgeMap(this.widths);
         this.graph.disposeEdgeMap(this.heights);
         this.graph.disposeEdgeMap(this.fromFlags);
         this.graph.disposeEdgeMap(this.toFlags);
         this.graph.disposeEdgeMap(this.sourceRouteMap);
         this.graph.disposeEdgeMap(this.targetRouteMap);
         this.graph.disposeEdgeMap(this.edgeHandlers);
      }

      try {
         if(this.labelMap != null) {
            this.graph.disposeNodeMap(this.labelMap);
         }
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }

      try {
         if(this.overrides != null) {
            this.graph.disposeEdgeMap(this.overrides);
         }
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }

      // Once the fields are nulled, accessors such as getPort or getValue throw
      // NullPointerException, so no engine call should follow finishLayout.
      this.removedMap = null;
      this.sourceOffsets = null;
      this.sourcePoints = null;
      this.targetRoutes = null;
      this.targetPoints = null;
      this.widths = null;
      this.heights = null;
      this.fromFlags = null;
      this.toFlags = null;
      this.parentMap = null;
      this.portMap = null;
      this.paths = null;
      this.visitedSet = null;
      this.callback = null;
      this.sourceRouteMap = null;
      this.edgeHandlers = null;
      this.fixedNodes = null;
      this.targetRouteMap = null;
      this.labelCache = null;
      this.labelMap = null;
      this.overrides = null;
   }

   boolean hasSourceRoutesSet() {
      return this.hasSourceRoutes;
   }

   boolean hasTargetRoutesSet() {
      return this.hasTargetRoutes;
   }

   boolean hasLabelsSet() {
      return this.hasLabels;
   }

   /**
    * True once addPath has run.
    */
   boolean hasPaths() {
      try {
         return this.paths != null;
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }
   }

   /**
    * The new edge gets defaultPort and, when handlers already exist, its own ClosedSet. Without
    * existing handlers, getOrCreateHandler later covers it with the rest.
    */
   Edge createEdge(Node2 source, Node2 target) {
      Edge newEdge = this.graph.connect(source, target);

      try {
         if(this.edgeHandlers != null) {
            this.edgeHandlers.put(newEdge, new ClosedSet(newEdge, this));
         }
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }

      this.portMap.put(newEdge, this.defaultPort);
      return newEdge;
   }

   /**
    * Makes a 1×1 helper node centred on the location and marks it in fixedNodes. The first such
    * node also installs the grouping wrappers, so routeEdges can later give it a parent.
    */
   Node2 createNode(Point location) {
      Node2 pointNode = this.graph.newNode();

      try {
         this.graph.setSize(pointNode, 1.0D, 1.0D);
         this.graph.setCenter(pointNode, location);
         if(this.fixedNodes == null) {
            this.fixedNodes = this.graph.newNodeMap();
            this.ensureRouteMaps();
         }
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }

      this.fixedNodes.set(pointNode, true);
      return pointNode;
   }

   /**
    * Runs its setup once, guarded by parentMap. NODE_ID_KEY is wrapped only when the graph already
    * had a provider for it. PARENT_NODE_ID_KEY is always wrapped, even when routeEnd is null.
    */
   private void ensureRouteMaps() {
      try {
         if(this.parentMap != null) {
            return;
         }

         this.routeStart = this.graph.getDataProvider(GroupingDataKeys.NODE_ID_KEY);
         if(this.routeStart != null) {
            this.graph.addDataProvider(GroupingDataKeys.NODE_ID_KEY, new FallbackMapper(this.routeStart));
         }
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }

      this.parentMap = this.graph.newNodeMap();
      this.routeEnd = this.graph.getDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY);
      this.graph.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new ChainedMapper(this.routeEnd, this.parentMap));
   }

   // assigns each node made by createNode to the group node found around it
   void routeEdges() {
      Guard segments = new Guard();
      SlotNode[] markers = SearchStage.getSharedBuffers();
      NodeList2 nodes = new NodeList2();
      SlotNode[] activeMarkers = markers;
      // Without a GROUP_KEY provider the segment list stays empty and the method returns at once.
      Reader groupReader = this.graph.getDataProvider(GroupingDataKeys.GROUP_KEY);
      boolean noSegments;

      scan: {
         if(groupReader != null) {
            NodeIterator it = this.graph.nodeIterator();

            while(it.hasMore()) {
               Node2 node = it.currentNode();

               try {
                  boolean isGroup = groupReader.readBoolean(node);
                  if(activeMarkers != null) {
                     noSegments = isGroup;
                     break scan;
                  }

                  if(isGroup) {
                     segments.add(new RouteSegment(this.graph, node, true));
                  } else if(this.containsNode(node)) {
                     // Non-group nodes are kept only when createNode made them.
                     nodes.add(node);
                  }
               } catch (IllegalStateException e) {
                  throw unwrap(e);
               }

               it.advance();
            }
         }

         noSegments = segments.isEmpty();
      }

      if(noSegments) {
         return;
      }

      NodeIterator it2 = nodes.nodes();

      while(true) {
         if(it2.hasMore()) {
            try {
               segments.add(new RouteSegment(this.graph, it2.currentNode(), false));
               it2.advance();
               if(activeMarkers != null) {
                  break;
               }
            } catch (IllegalStateException e) {
               throw unwrap(e);
            }

            continue;
         }

         // Sorter.sort hands pairs of segments to SegmentMerger, which sets the next field of each
         // helper segment to the group chosen as its parent.
         Sorter.sort(segments, new SegmentMerger());
         break;
      }

      for(RouteSegment current : (Iterable<RouteSegment>)(Iterable)segments) {
         // Group segments are skipped. A helper with no chosen parent gets a null parent, which
         // linkToParent ignores.
         if(!current.isSource()) {
            RouteSegment parent = current.getNext();
            Node2 parentNode = null;
            if(parent != null) {
               parentNode = parent.getNode();
            }

            this.linkToParent(current.getNode(), parentNode);
         }

         if(activeMarkers != null) {
            break;
         }
      }

   }

   /**
    * Needs ensureRouteMaps to have run first. The parent's id is read through the current
    * NODE_ID_KEY provider, which may be the FallbackMapper installed by ensureRouteMaps.
    */
   private void linkToParent(Node2 node, Node2 parent) {
      try {
         if(this.parentMap == null) {
            throw new IllegalStateException("Parent map not set yet");
         }

         if(parent != null) {
            this.parentMap.set(node, this.graph.getDataProvider(GroupingDataKeys.NODE_ID_KEY).read(parent));
         }
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }
   }

   /**
    * Returns the ConnectionIndex that recordLabel stored for the node, or null.
    */
   ConnectionIndex getLabel(Node2 node) {
      try {
         return this.labelMap == null?null:(ConnectionIndex)this.labelMap.read(node);
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }
   }

   boolean isFlipped() {
      return this.flipped;
   }

   NodeState getPort(Edge edge) {
      return (NodeState)this.portMap.get(edge);
   }

   void setPort(Edge edge, NodeState portState) {
      this.portMap.put(edge, portState);
   }

   /**
    * The line of the edge: its source group id, which it shares with the edges of its source node
    * that run together; null where it has none.
    */
   LineInfo getLine(Edge edge) {
      // For an edge not reversed this reads widths, the SOURCE_GROUP_KEY values; for a reversed
      // edge it reads heights. The key therefore stays on the edge's original source side.
      Object key = this.getValue(edge, true);
      NetworkLabel route = this.getSourceRoute(edge);
      // a group that no connecting node leads out of its node (SegmentNudger took its key into
      // the route) keeps the route's key as its line
      if(key == null && route != null && !route.hasParent() && route.getNode() == edge.getSource()) {
         key = route.getTarget();
      }
      // The second argument marks a self-loop, where source and target are the same node.
      return key != null ? new LineInfo(key, edge.getSource() == edge.getTarget()) : null;
   }

   /**
    * Whether any edge has a line to share ({@link #getLine}).
    */
   boolean isGroupingEnabled() {
      // Stops at the first edge with a line. The worst case calls getLine once per edge.
      for (EdgeIterator it = this.graph.edges(); it.hasMore(); it.advance()) {
         if (this.getLine(it.currentEdge()) != null) {
            return true;
         }
      }
      return false;
   }

   /**
    * The XOR picks the map. With setting true, an edge not reversed gets the SOURCE_PORT_KEY
    * values in sourceOffsets. After removeEdge, the same call gets the TARGET_PORT_KEY values in
    * sourcePoints. Either way, it follows the end that was the source in the input.
    */
   Collection<Object> getPoints(Edge edge, boolean setting) {
      try {
         return setting ^ this.isRemoved(edge)?(Collection)this.sourceOffsets.get(edge):(Collection)this.sourcePoints.get(edge);
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }
   }

   /**
    * Same XOR rule: targetRoutes holds the SOURCE_PORT_CONSTRAINT_KEY values and targetPoints
    * holds the TARGET_PORT_CONSTRAINT_KEY values.
    */
   EdgeLabel getAnchor(Edge edge, boolean setting) {
      try {
         return setting ^ this.isRemoved(edge)?(EdgeLabel)this.targetRoutes.get(edge):(EdgeLabel)this.targetPoints.get(edge);
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }
   }

   Object getValue(Edge edge, boolean setting) {
      try {
         return setting ^ this.isRemoved(edge)?this.widths.get(edge):this.heights.get(edge);
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }
   }

   /**
    * Writes to the map that getValue would read for the same edge and setting.
    */
   void setValue(Edge edge, Object value, boolean setting) {
      SlotNode[] markers = SearchStage.getSharedBuffers();

      try {
         if(setting ^ this.isRemoved(edge)) {
            this.widths.put(edge, value);
            if(markers == null) {
               return;
            }
         }

         this.heights.put(edge, value);
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }
   }

   Object getSecondaryValue(Edge edge, boolean setting) {
      try {
         return setting ^ this.isRemoved(edge)?this.fromFlags.get(edge):this.toFlags.get(edge);
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }
   }

   void setSecondaryValue(Edge edge, Object value, boolean setting) {
      SlotNode[] markers = SearchStage.getSharedBuffers();

      try {
         if(setting ^ this.isRemoved(edge)) {
            this.fromFlags.put(edge, value);
            if(markers == null) {
               return;
            }
         }

         this.toFlags.put(edge, value);
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }
   }

   /**
    * After the map write, the edge's ClosedSet is notified, which creates all handlers on first
    * use.
    */
   void setPoints(Edge edge, Collection<Object> points, boolean setting) {
      SlotNode[] markers = SearchStage.getSharedBuffers();

      update: {
         try {
            if(setting ^ this.isRemoved(edge)) {
               this.sourceOffsets.put(edge, points);
               if(markers == null) {
                  break update;
               }
            }

            this.sourcePoints.put(edge, points);
         } catch (IllegalStateException e) {
            throw unwrap(e);
         }
      }

      this.fireChanged(edge);
   }

   void setAnchor(Edge edge, EdgeLabel anchor, boolean setting) {
      SlotNode[] markers = SearchStage.getSharedBuffers();

      update: {
         try {
            if(setting ^ this.isRemoved(edge)) {
               this.targetRoutes.put(edge, anchor);
               if(markers == null) {
                  break update;
               }
            }

            this.targetPoints.put(edge, anchor);
         } catch (IllegalStateException e) {
            throw unwrap(e);
         }
      }

      this.fireChanged(edge);
   }

   /**
    * Every point or anchor change goes through here, so handlers see a change before the setter
    * returns.
    */
   private void fireChanged(Edge edge) {
      ClosedSet handler = this.getOrCreateHandler(edge);

      try {
         if(handler != null) {
            handler.prepare(edge, this);
         }

      } catch (IllegalStateException e) {
         throw unwrap(e);
      }
   }

   /**
    * The first call builds a ClosedSet for each edge present at that time. Edges added later get
    * one only through createEdge.
    */
   ClosedSet getOrCreateHandler(Edge edge) {
      SlotNode[] markers = SearchStage.getSharedBuffers();
      if(this.edgeHandlers == null) {
         this.edgeHandlers = this.graph.newEdgeMap();
         EdgeIterator edges = this.graph.edges();

         while(edges.hasMore()) {
            Edge current = edges.currentEdge();

            try {
               this.edgeHandlers.put(current, new ClosedSet(current, this));
               if(markers != null) {
                  break;
               }

               edges.advance();
            } catch (IllegalStateException e) {
               throw unwrap(e);
            }

            if(markers != null) {
               break;
            }
         }
      }

      return (ClosedSet)this.edgeHandlers.get(edge);
   }

   void removeEdge(Edge edge) {
      try {
         // Built on first use, so isRemoved answers false for every edge until the first reversal.
         if(this.removedMap == null) {
            this.removedMap = this.graph.newEdgeMap();
         }
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }

      EdgeMap target;
      boolean removed;
      try {
         target = this.removedMap;
         removed = !this.removedMap.getBool(edge);
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }

      // isRemoved reads the stored Boolean. Each call flips it, so an edge turned round twice no
      // longer counts as removed. The
      // mark is written before the edge is turned round in the graph and before fireChanged, so
      // every lookup from then on sees the swapped ends.
      target.put(edge, removed);
      this.graph.reverseEdge(edge);
      // reverseEdgeLayout is applied to what getPadding returns for the edge, keeping that data in
      // step with the reversed edge.
      GraphUtils.reverseEdgeLayout(this.graph.getPadding((Object)edge));
      this.fireChanged(edge);
   }

   boolean isRemoved(Edge edge) {
      try {
         if(this.removedMap == null) {
            return false;
         } else if(this.removedMap.getBool(edge)) {
            return true;
         } else {
            return false;
         }
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }
   }

   /**
    * Registers a path and links it to the edges of its network. The first path covering an edge
    * becomes its source route, and any later one becomes its target route. Example: paths A then B
    * share edge e, so source is A and target is B. A third path C would replace B.
    */
   void addPath(NetworkLabel path) {
      SlotNode[] markers = SearchStage.getSharedBuffers();

      try {
         if(this.sourceRouteMap == null) {
            this.sourceRouteMap = this.graph.newEdgeMap();
            this.paths = new ArrayList();
         }
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }

      this.paths.add(path);
      EdgeIterator it = path.getNetwork().edges();

      while(it.hasMore()) {
         Edge edge = it.currentEdge();

         assign: {
            try {
               if(this.sourceRouteMap.get(edge) == null) {
                  this.setSourceRoute(edge, path);
                  if(markers == null) {
                     break assign;
                  }
               }

               if(this.targetRouteMap == null) {
                  this.targetRouteMap = this.graph.newEdgeMap();
               }
            } catch (IllegalStateException e) {
               throw unwrap(e);
            }

            this.setTargetRoute(edge, path);
         }

         it.advance();
         if(markers != null) {
            break;
         }
      }

   }

   EdgeMap getFixedMap() {
      return this.fixedMap;
   }

   EdgeMap getPortMap() {
      return this.portMap;
   }

   List<Object> getPaths() {
      return this.paths;
   }

   /**
    * The set is created lazily and lives until finishLayout. Nothing in this class clears single
    * entries.
    */
   void markVisited(Edge edge) {
      try {
         if(this.visitedSet == null) {
            this.visitedSet = new HashSet<>();
         }
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }

      this.visitedSet.add(edge);
   }

   boolean isVisited(Edge edge) {
      try {
         if(this.visitedSet == null) {
            return false;
         } else if(!this.visitedSet.contains(edge)) {
            return false;
         } else {
            return true;
         }
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }
   }

   void setCallback(CacheItem callback) {
      this.callback = callback;
   }

   CacheItem getCallback() {
      return this.callback;
   }

   void setOverride(Edge edge, Object value) {
      try {
         if(this.overrides == null) {
            this.overrides = this.graph.newEdgeMap();
         }
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }

      this.overrides.put(edge, value);
   }

   // returns the override stored for the edge, or the edge itself if there is none
   Object getOverride(Edge edge) {
      // The overrides map exists only after the first setOverride.
      if(this.overrides != null) {
         Object value = this.overrides.get(edge);

         try {
            if(value != null) {
               return value;
            }
         } catch (IllegalStateException e) {
            throw unwrap(e);
         }
      }

      return edge;
   }

   NetworkLabel getSourceRoute(Edge edge) {
      try {
         return this.sourceRouteMap != null?(NetworkLabel)this.sourceRouteMap.get(edge):null;
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }
   }

   NetworkLabel getTargetRoute(Edge edge) {
      try {
         return this.targetRouteMap != null?(NetworkLabel)this.targetRouteMap.get(edge):null;
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }
   }

   void setSourceRoute(Edge edge, NetworkLabel path) {
      this.sourceRouteMap.put(edge, path);
   }

   void setTargetRoute(Edge edge, NetworkLabel path) {
      this.targetRouteMap.put(edge, path);
   }

   /**
    * An edge of an edge bundle's route: the bundle router registers its Slot, so none is built
    * from the edge's own path.
    */
   boolean isExcluded(Edge edge) {
      return this.hasRoute(edge);
   }

   /**
    * True once any path passed to addPath covered the edge, as either its first or a later route.
    */
   boolean hasRoute(Edge edge) {
      try {
         if(this.getSourceRoute(edge) == null && this.getTargetRoute(edge) == null) {
            return false;
         }

         return true;
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }
   }

   /**
    * False before the first createNode and after release, since fixedNodes is then null.
    */
   boolean containsNode(Node2 node) {
      try {
         if(node == null || this.fixedNodes == null) {
            return false;
         } else if(this.fixedNodes.get(node) == null) {
            return false;
         } else {
            return true;
         }
      } catch (IllegalStateException e) {
         throw unwrap(e);
      }
   }

   boolean isFixed(Edge edge) {
      // Unlike isRouted, this reads fixedMap without a null check, so it needs a non-null override
      // map.
      return this.fixedMap.getBool(edge);
   }

   void setFixed(Edge edge, boolean fixed) {
      this.fixedMap.put(edge, fixed);
   }

   /**
    * Whether the edge is routed in this run: the map handed in as override marks the edges of the
    * run's scope.
    */
   boolean isRouted(Edge edge) {
      return this.fixedMap != null && this.fixedMap.getBool(edge);
   }

   /**
    * The path request of the edge, made on first use from the areas of its end nodes in the grid
    * (their boxes where the grid holds none); later calls return the same request while the edge
    * keeps its end nodes (the segment distribution moves ends to a connecting node).
    */
   EdgePathRequest getRequest(Edge edge, LineLayout grid) {
      EdgePathRequest request = (EdgePathRequest)this.requests.get(edge);
      // Ends are compared by identity. After removeEdge swaps an edge's ends, the next call builds
      // a fresh request with the areas swapped.
      if(request == null || request.getStartRegion() != edge.getSource() || request.getGoalRegion() != edge.getTarget()) {
         request = new EdgePathRequest(edge, this.endArea(grid, edge.getSource()), this.endArea(grid, edge.getTarget()), this);
         this.requests.put(edge, request);
      }

      return request;
   }

   /**
    * Uses the grid's wrapper for the node when there is one, else a PathNode over the node's
    * current bounds.
    */
   private PathNode endArea(LineLayout grid, Node2 node) {
      PathNode area = grid.getWrapper(node);
      return area != null ? area : new PathNode(this.graph.getBounds(node), node);
   }

   /**
    * Entries are cached per edge and are not rebuilt when the edge is later reversed.
    * clearEdgeEntries forces them to be made again.
    */
   EdgeEntry getEdgeEntry(Edge edge, NodeEntrySource source) {
      EdgeEntry entry = (EdgeEntry)this.labelCache.get(edge);
      if(entry == null) {
         NodeEntry sourceEntry = source.entryFor((Object)edge.getSource());
         NodeEntry targetEntry = source.entryFor((Object)edge.getTarget());
         this.labelCache.put(edge, entry = new EdgeEntry(edge, sourceEntry, targetEntry, this));
      }

      return entry;
   }

   HashMap getEdgeEntries() {
      return this.labelCache;
   }

   void clearEdgeEntries() {
      this.labelCache.clear();
   }

   /**
    * Returns the exception itself, so each throw unwrap(e) rethrows it unchanged.
    */
   private static IllegalStateException unwrap(IllegalStateException e) {
      return e;
   }

   /**
    * Wraps the original NODE_ID_KEY provider. A key the original has no id for is its own id, so
    * helper nodes still yield a non-null value.
    */
   private static class FallbackMapper extends DefaultReader {

      private final Reader fallback;


      FallbackMapper(Reader fallback) {
         this.fallback = fallback;
      }

      @Override
      public Object read(Object key) {
         Object value = this.fallback.read(key);
         return value != null?value:key;
      }
   }

   /**
    * Asks the primary provider first, which may be null, and uses the secondary only when the
    * primary yields nothing. With the primary missing, every read goes to the secondary.
    */
   private static class ChainedMapper extends DefaultReader {

      private final Reader primary;
      private final Reader secondary;


      ChainedMapper(Reader primary, Reader secondary) {
         this.primary = primary;
         this.secondary = secondary;
      }

      @Override
      public Object read(Object key) {
         Object value = this.primary != null?this.primary.read(key):null;
         return value != null?value:this.secondary.read(key);
      }
   }

   /**
    * One node in the group assignment. isSource is true for group nodes and false for helper
    * nodes. next holds the group chosen as parent. The box is the node's bounds at construction
    * and does not follow later moves.
    */
   private static class RouteSegment implements Boundable {

      private final Rect wrapper;
      private final boolean isSource;
      private final Node2 node;
      private RouteSegment next;


      public RouteSegment(Graph g, Node2 node, boolean isSource) {
         this.isSource = isSource;
         this.node = node;
         this.wrapper = g.getBounds(node);
      }

      @Override
      public Rect getBox() {
         return this.wrapper;
      }

      public boolean isSource() {
         return this.isSource;
      }

      public Node2 getNode() {
         return this.node;
      }

      public RouteSegment getNext() {
         return this.next;
      }

      public void setNext(RouteSegment next) {
         this.next = next;
      }
   }

   private static class SegmentMerger implements Sorter.PairCallback {

      @Override
      public void accept(Object o1, Object o2) {
         RouteSegment a = (RouteSegment)o1;
         SlotNode[] markers = SearchStage.getSharedBuffers();
         RouteSegment b = (RouteSegment)o2;
         RouteSegment source = null;
         RouteSegment target = null;
         SlotNode[] activeMarkers = markers;
         // Only a pair made of one group and one helper is used. Two groups or two helpers leave
         // both segments unchanged.
         if(a.isSource() && !b.isSource()) {
            source = a;
            target = b;
         } else if(!a.isSource() && b.isSource()) {
            target = a;
            source = b;
         }

         if(source != null) {
            // Example: the current parent's box has max corner (100, 80). A new group with maxima
            // (60, 50) replaces it, while one with (120, 50) does not. Only the max corners are
            // compared.
            RouteSegment current = target.getNext();
            if(current != null) {
               // keep the current parent unless the new one lies within its bounds
               if(!(source.getBox().getMaxX() <= current.getBox().getMaxX()) || !(source.getBox().getMaxY() <= current.getBox().getMaxY())) {
                  return;
               }

               target.setNext(source);
               if(activeMarkers == null) {
                  return;
               }
            }

            // A helper with no parent yet takes the group as its parent.
            target.setNext(source);
         }

      }
   }
}
