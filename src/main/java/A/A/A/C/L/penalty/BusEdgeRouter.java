/*
 * Routes groups of edges that share a bus descriptor through a common backbone, and also works as
 * a search stage that steers paths onto bus lanes. On the static side, findBusEdges and
 * filterBusEdges group edges by their RoutingOptions and drop disconnected members into
 * CacheItems. layoutBusEdges builds the backbone and splits members into end edges attached to a
 * bus node, and routeAll rebuilds each fixed member's route from the split edges
 * cacheItem.getSplitEdge returns. On the stage side, busDescriptor, segments and segmentGroups
 * persist from setContext until reset, and onExit, collectItems, computePenalty and onVisit do
 * nothing or return zero while busDescriptor is null.
 */
package A.A.A.C.L.penalty;

import app.bus.routing.BusRouterSupport;
import app.layout.EdgeLabel;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.PolylineSimplifier;
import app.bus.routing.PlaneRouter;
import app.graph2.Boundable;
import app.graph2.Connectivity;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.NodeGroup;
import app.graph2.Guard;
import app.graph2.LineSegment;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.Rect;
import app.graph2.SegmentIterator;
import app.graph2.Shape2;
import app.graph2.Sorter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Search stage whose instance state is built once per context in setContext and cleared in reset;
 * the static methods share no state with it and exchange data only through their arguments.
 */
class BusEdgeRouter extends SearchStage {

   /**
    * Candidate attachment point found by findNearestBus: the bus node whose bounds a route segment
    * meets, the point on those bounds, and its distance from the segment start, used to keep the
    * closest candidate.
    */
   private static class NearestBus {

      private final Node2 edge;

      private final Point point;

      private final double distance;

      NearestBus(Node2 edge, Point point, double distance) {
         this.edge = edge;
         this.point = point;
         this.distance = distance;
      }

      public double getDistance() {
         return distance;
      }

      public Node2 getEdge() {
         return edge;
      }

      public Point getPoint() {
         return point;
      }
   }

   // Identifies the split edge that connects a bus node with one end of an original edge.
   private static class SegmentKey {

      private final Node2 edge;

      private final Object groupKey;

      /**
       * Picks the group key so that ends with equal keys share one split edge in addBusSegment:
       * the engine's value for this end if non-null, else the shared DEFAULT_GROUP_KEY when
       * keepCorners is set, else a PairKey of this edge and end. For example, two edges leaving
       * the same node with the same engine value map to one key and so to one split edge, while
       * with neither rule each end gets its own.
       */
      SegmentKey(Edge busEdge, Engine engine, RoutingOptions options, boolean source) {
         Object[] buffers = SearchStage.getSharedBuffers();
         this.edge = source ? busEdge.getSource() : busEdge.getTarget();
         Object value = engine.getValue(busEdge, source);
         if (value != null && buffers == null) {
            this.groupKey = value;
         } else if (options.getKeepCorners() && buffers == null) {
            this.groupKey = DEFAULT_GROUP_KEY;
         } else {
            this.groupKey = new PairKey(busEdge, source);
         }
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) {
            return true;
         } else if (o != null && this.getClass() == o.getClass()) {
            BusEdgeRouter.SegmentKey that = (BusEdgeRouter.SegmentKey) o;
            if (!this.edge.equals(that.edge)) {
               return false;
            } else {
               return this.groupKey.equals(that.groupKey);
            }
         } else {
            return false;
         }
      }

      /**
       * Consistent with equals, which compares both the end node and the group key.
       */
      @Override
      public int hashCode() {
         return 31 * this.edge.hashCode() + this.groupKey.hashCode();
      }
   }

   /**
    * Pair callback for Sorter.sort in collectSegmentSet: each reported pair of bus segments links
    * the nodes standing for their edges in the union graph, so Connectivity.partition later yields
    * groups of edges whose segments were paired.
    */
   private static final class SegmentMerger implements Sorter.PairCallback {

      private final app.graph2.Graph union;

      public SegmentMerger(app.graph2.Graph full) {
         this.union = full;
      }

      @Override
      public final void accept(Object c1, Object c2) {
         BusEdgeRouter.BusSegment comb1 = (BusEdgeRouter.BusSegment) c1;
         BusEdgeRouter.BusSegment comb2 = (BusEdgeRouter.BusSegment) c2;
         // Segments of the same edge are paired too; skipping them keeps the union graph free of
         // self-loops.
         if (comb1.getEdge() != comb2.getEdge()) {
            this.union.connect(comb1.getEdge(), comb2.getEdge());
         }
      }
   }

   /**
    * Boundable wrapper that gives the sorter a segment's bounding box and maps the segment back to
    * the node standing for its edge in the union graph.
    */
   private static class BusSegment implements Boundable {

      private final LineSegment segment;

      private final Node2 edge;

      BusSegment(LineSegment segment, Node2 edge) {
         this.segment = segment;
         this.edge = edge;
      }

      @Override
      public Rect getBox() {
         return this.segment.getBounds();
      }

      public boolean isVertical() {
         return this.segment.isVertical();
      }

      public LineSegment getPath() {
         return this.segment;
      }

      public Node2 getEdge() {
         return this.edge;
      }
   }

   /**
    * Common group key used when corners are kept, so all ends at one node without their own engine
    * value collapse into a single split edge.
    */
   private static final Object DEFAULT_GROUP_KEY = "DEFAULT_EDGE_GROUP_ID";

   private static final double gapSpacing = 3.0;

   /**
    * Non-null only while the engine supplies a callback; every stage hook checks it first.
    */
   private CacheItem busDescriptor;

   /**
    * Lanes of all active groups, each recorded once in the order found; onExit visits them in this
    * order.
    */
   private ArrayList segments;

   /**
    * Maps each lane to the bus node of the group that first reported it; onVisit uses it to rewire
    * the edge source.
    */
   private HashMap segmentGroups;

   static final double defaultWidth = 1.0;

   /**
    * Collects the lanes wrapped around each active group's bus node from the routing state,
    * deduplicated across groups.
    */
   @Override
   protected void setContext(SearchContext context) {
      super.setContext(context);
      Object[] buffers = SearchStage.getSharedBuffers();
      this.busDescriptor = context.getEngine().getCallback();
      if (this.busDescriptor != null) {
         LineLayout routingState = context.getConfig().getRoutingState();
         this.segments = new ArrayList();
         this.segmentGroups = new HashMap();
         // A lane shared by two groups is kept only once and stays mapped to the first group's
         // node.
         HashSet knownSegs = new HashSet();
         Iterator groupIt = this.busDescriptor.getGroups().iterator();
         boolean hasNext = groupIt.hasNext();

         groups:
         while (hasNext) {
            SearchEntry group = (SearchEntry) groupIt.next();
            if (group.isActive()) {
               Iterator laneIt = routingState.findWrapperElements(group.getEdge()).iterator();

               while (laneIt.hasNext()) {
                  Constraint lane = (Constraint) laneIt.next();
                  // hasNext briefly holds whether the lane was new; it is restored from groupIt at
                  // the end of the outer loop.
                  hasNext = knownSegs.add(lane);
                  if (buffers != null) {
                     continue groups;
                  }

                  if (hasNext) {
                     this.segments.add(lane);
                     this.segmentGroups.put(lane, group.getEdge());
                  }
               }
            }

            if (buffers != null) {
               return;
            }

            hasNext = groupIt.hasNext();
         }
      }
   }

   /**
    * Seeds the search from the start node: every lane that does not already touch the start node
    * is visited, and if the state still holds no constraints afterwards (for instance when every
    * lane touches the start node) all lanes are visited instead.
    */
   @Override
   protected void onExit(SearchState state) {
      Object[] buffers = SearchStage.getSharedBuffers();
      if (this.busDescriptor != null) {
         state.finishNode();
         PathNode currentNode = state.getStart();
         Iterator lineIt = this.segments.iterator();
         int result;

         while (true) {
            if (lineIt.hasNext()) {
               Constraint line = (Constraint) lineIt.next();
               result = this.touchesNode(line, currentNode) ? 1 : 0;
               if (buffers != null) {
                  break;
               }

               if (result == 0) {
                  state.visit(line);
               }

               continue;
            }

            // Reached only after the lane loop finishes; the state's constraint count decides
            // whether the fallback below runs.
            result = state.count();
            break;
         }

         if (result == 0) {
            Iterator allIt = this.segments.iterator();

            while (allIt.hasNext()) {
               state.visit((Constraint) allIt.next());
               if (buffers != null) {
                  break;
               }
            }
         }
      }
   }

   /**
    * For each constraint in the state, offers an alternate expansion onto each overlapping lane
    * not yet in the state, but only where the two share a range of exactly one unit.
    */
   @Override
   protected void collectItems(List<Object> items) {
      Object[] buffers = SearchStage.getSharedBuffers();
      if (this.busDescriptor != null) {
         SearchState state = this.getState();
         int index = 0;

         for (int count = state.count(); index < count; ++index) {
            Constraint constraint = state.getConstraint(index);
            Expansion curr = new Expansion(constraint);
            // Lanes overlapping the current constraint come from the routing state; those already
            // in the state are skipped to avoid revisiting them.
            List overlaps = this.getContext().getConfig().getRoutingState().listLanes(constraint);
            int overlapIndex = 0;

            while (overlapIndex < overlaps.size()) {
               Constraint overlap = (Constraint) overlaps.get(overlapIndex);
               boolean contained = state.contains(overlap);
               if (buffers != null) {
                  break;
               }

               if (!contained) {
                  Domain region = AttributeKeys.getSharedDomain(constraint, overlap);
                  // Unit length is tested with a 1e-6 tolerance because the length is a double.
                  if (Math.abs(region.getRange().getLength() - 1.0) < 1.0E-6) {
                     // The alternate domain collapses to the midpoint of the shared range: with
                     // min 4.0 and length 1.0, mid is 4.5 and the new Domain gets 4.5 for both of
                     // its first two arguments.
                     double mid = region.getMin() + 0.5 * region.getRange().getLength();
                     Domain peer = new Domain(mid, mid, region.getMax(), region.isHorizontal());
                     Expansion alternate = new Expansion(overlap);
                     alternate.setPrevious(curr);
                     alternate.setDomain(peer);
                     alternate.setAlignment(AttributeKeys.alignmentBetween(curr, overlap));
                     items.add(alternate);
                  }
               }

               ++overlapIndex;
            }

            if (buffers != null) {
               break;
            }
         }
      }
   }

   /**
    * Charges twice the configured length weight to an expansion whose domain spans one unit
    * (within 1e-6) and nothing otherwise; no bus descriptor or no domain also costs nothing.
    */
   @Override
   protected double computePenalty(Expansion expansion) {
      if (this.busDescriptor == null || expansion.getDomain() == null) {
         return 0.0;
      } else {
         return Math.abs(expansion.getDomain().getRange().getLength() - 1.0) < 1.0E-6
            ? this.getState().getConfig().getPenaltySettings().getLengthWeight() * 2.0
            : 0.0;
      }
   }

   /**
    * True when the routing state lists the node among those related to the lane.
    */
   private boolean touchesNode(Constraint line, PathNode currentNode) {
      return this.getContext().getConfig().getRoutingState().getRelated(line).contains(currentNode);
   }

   /**
    * After a path is found, the lane at the first result node decides the bus node; the routed
    * edge's source is moved there while its target is kept.
    */
   @Override
   protected void onVisit(SearchState state) {
      if (this.busDescriptor != null) {
         Graph graph = this.getContext().getGraph();
         Constraint lastLine = state.getResult().getNode(0).getConstraint();
         Node2 target = (Node2) this.segmentGroups.get(lastLine);
         Edge edge = this.getState().getContext();
         // Lanes not found in segmentGroups give null and leave the edge alone, and an edge
         // already starting at the bus node is not changed again.
         if (target != null && edge.getSource() != target) {
            graph.changeEdge(edge, target, edge.getTarget());
         }
      }
   }

   /**
    * Leaves the stage inactive until the next setContext.
    */
   @Override
   protected void reset() {
      this.busDescriptor = null;
      this.segments = null;
      this.segmentGroups = null;
   }

   /**
    * Groups every edge by the RoutingOptions read from the bus property into busGroups, which the
    * caller passes in and receives filled. A group is returned once, at the moment it becomes
    * usable: with no predefined first path when its second edge arrives, with one when its first
    * edge arrives. For example, a pathless group of three edges is added on the second edge, not
    * the third.
    */
   static final List<Object> findBusEdges(Graph graph, Map<Object, Object> busGroups) {
      ArrayList candidates = new ArrayList();
      Object[] buffers = SearchStage.getSharedBuffers();
      // Without the bus property no edge is grouped and the result is empty.
      Reader reader = graph.getProperty(Settings.BUS_DESCRIPTOR_KEY);
      if (reader == null) {
         return candidates;
      }

      EdgeIterator edgeIt = graph.edges();

      while (edgeIt.hasMore()) {
         Edge current = edgeIt.currentEdge();
         RoutingOptions listEdge = (RoutingOptions) reader.read(current);
         if (listEdge != null) {
            if (!busGroups.containsKey(listEdge)) {
               busGroups.put(listEdge, new ElementSet());
            }

            ElementSet edges = (ElementSet) busGroups.get(listEdge);
            edges.add(current);
            PointPath path = listEdge.getFirst();
            boolean hasPath = path != null && path.size() > 0;
            // The size tests match only once per group, so no group is added twice.
            if (edges.size() == 2 && !hasPath || edges.size() == 1 && hasPath) {
               candidates.add(listEdge);
            }
         }

         edgeIt.advance();
         if (buffers != null) {
            break;
         }
      }

      return candidates;
   }

   /**
    * Turns candidate groups into CacheItems, keeping only groups with at least one fixed edge.
    */
   static final List<Object> filterBusEdges(Graph graph, Engine engine) {
      HashMap busGroups = new HashMap();
      Object[] buffers = SearchStage.getSharedBuffers();
      List busEdges = findBusEdges(graph, busGroups);
      List processedGroups = new ArrayList(busEdges.size());
      Iterator groupIt = busEdges.iterator();
      boolean hasNext = groupIt.hasNext();

      groups:
      while (hasNext) {
         RoutingOptions listEdge = (RoutingOptions) groupIt.next();
         ElementSet groupEdges = (ElementSet) busGroups.get(listEdge);
         // anyAccepted reports whether some edge is fixed; groups with none are dropped entirely.
         if (anyAccepted(groupEdges, engine)) {
            boolean checkRejected = true;
            // A group with a predefined first path is registered with the engine and keeps all its
            // edges, since checkRejected then stays false.
            if (listEdge.getFirst() != null) {
               engine.registerEdge(listEdge);
               checkRejected = buffers != null;
            }

            // Otherwise, when some edge is not fixed, the edges collectSegmentSet names are
            // removed from the group through the iterator.
            if (checkRejected && anyRejected(groupEdges, engine)) {
               Set segments = collectSegmentSet(graph, groupEdges, engine);
               if (!segments.isEmpty()) {
                  EdgeIterator edgeIt = groupEdges.newIterator();

                  while (edgeIt.hasMore()) {
                     hasNext = segments.contains(edgeIt.currentEdge());
                     if (buffers != null) {
                        continue groups;
                     }

                     if (hasNext) {
                        groupEdges.remove(edgeIt);
                     }

                     edgeIt.advance();
                  }
               }
            }

            // The CacheItem holds the possibly pruned edge set together with its options.
            processedGroups.add(new CacheItem(groupEdges, listEdge));
         }

         if (buffers != null) {
            return processedGroups;
         }

         hasNext = groupIt.hasNext();
      }

      return processedGroups;
   }

   // Returns the edges that are not part of the largest group of touching segments.
   private static Set<Object> collectSegmentSet(Graph graph, ElementSet groupEdges, Engine engine) {
      // Each routed non-fixed edge becomes one node of a private union graph, and its route is cut
      // into BusSegments pointing to that node; fixed edges are neither added nor returned.
      Guard segments = new Guard();
      Object[] buffers = SearchStage.getSharedBuffers();
      app.graph2.Graph segmentGraph2 = new app.graph2.Graph();
      NodeMap segmentMap = segmentGraph2.createNodeMap();
      HashSet remove = new HashSet();
      EdgeIterator edgeIt = groupEdges.newIterator();
      boolean sort = true;

      while (edgeIt.hasMore()) {
         Edge edge = edgeIt.currentEdge();
         if (buffers != null) {
            sort = false;
            break;
         }

         if (engine == null || !engine.isFixed(edge)) {
            Guard points = null;
            boolean routed = true;
            // Straight edges use their current route chain and orthogonal ones a computed bus
            // route; any other edge cannot be compared and is always returned for removal.
            if (Settings.isStraightEdge(edge, graph)) {
               points = graph.getRouteChain(edge);
            } else if (Settings.isOrthogonalEdge(edge, graph)) {
               points = BusRouterSupport.routeBusPoints(edge, graph);
            } else {
               remove.add(edge);
               routed = false;
            }

            if (routed) {
               Node2 endNode = segmentGraph2.createNode();
               segmentMap.set(endNode, edge);
               Point[] segPoints = (Point[]) points.toArray(new Point[points.size()]);

               // A route of n points yields n - 1 segments, all pointing to the edge's node.
               for (int i = 1; i < segPoints.length; ++i) {
                  LineSegment seg = new LineSegment(segPoints[i - 1], segPoints[i]);
                  segments.add(new BusEdgeRouter.BusSegment(seg, endNode));
               }
            }
         }

         edgeIt.advance();
      }

      if (sort) {
         Sorter.sort(segments, new BusEdgeRouter.SegmentMerger(segmentGraph2));
      }

      NodeList2[] components = Connectivity.partition(segmentGraph2);
      // With zero or one component only the unroutable edges are returned.
      if (components.length <= 1) {
         return remove;
      }

      int largest = 0;

      // Finds the largest component; strict comparison keeps the earliest on ties, so sizes 3, 5,
      // 5 pick index 1.
      for (int idx = 1; idx < components.length; ++idx) {
         int size = components[idx].size();
         int largestSize = components[largest].size();
         if (buffers != null) {
            if (size >= largestSize) {
               return remove;
            }

            NodeIterator nodes = components[idx].nodeIterator();
            if (nodes.hasMore()) {
               remove.add(segmentMap.read(nodes.current2()));
               nodes.advance();
            }

            return remove;
         }

         if (size > largestSize) {
            largest = idx;
         }
      }

      // Edges of every other component are returned, so for sizes 3, 5, 5 components 0 and 2 go.
      for (int idx = 0; idx < components.length; ++idx) {
         if (idx != largest) {
            NodeIterator nodes = components[idx].nodeIterator();

            while (nodes.hasMore()) {
               remove.add(segmentMap.read(nodes.current2()));
               nodes.advance();
            }
         }
      }

      return remove;
   }

   /**
    * True as soon as one edge is not fixed; an empty set gives false.
    */
   private static boolean anyRejected(ElementSet groupEdges, Engine engine) {
      Object[] buffers = SearchStage.getSharedBuffers();
      EdgeIterator edgeIt = groupEdges.newIterator();

      while (edgeIt.hasMore()) {
         boolean fixed = engine.isFixed(edgeIt.currentEdge());
         if (buffers != null) {
            return fixed;
         }

         if (!fixed) {
            return true;
         }

         edgeIt.advance();
      }

      return false;
   }

   /**
    * True as soon as one edge is fixed; an empty set gives false.
    */
   private static boolean anyAccepted(ElementSet groupEdges, Engine engine) {
      Object[] buffers = SearchStage.getSharedBuffers();
      EdgeIterator edgeIt = groupEdges.newIterator();

      while (edgeIt.hasMore()) {
         boolean fixed = engine.isFixed(edgeIt.currentEdge());
         if (buffers != null) {
            return fixed;
         }

         if (fixed) {
            return true;
         }

         edgeIt.advance();
      }

      return false;
   }

   /**
    * Splits a free member into a start edge and an end edge that run from the nearest bus node to
    * the member's source and target. Nothing happens when either end of its route already lies
    * inside a bus node, or when no segment from the source side meets a bus node.
    */
   private static void createEndSegments(Edge next, Graph graph, CacheItem descriptor, Engine engine, Map split, EdgeMap items) {
      Object[] buffers = SearchStage.getSharedBuffers();
      PointPath originalPath = graph.getRoute(next);
      if (!containsPoint(graph, descriptor, originalPath.first()) && !containsPoint(graph, descriptor, originalPath.last())) {
         // Points are prepended, so the list ends at the route start and begins at the hit point:
         // for a route A-B-C whose segment B-C meets a bus at P, srcPoints becomes P, B, A,
         // matching an edge from the bus node to the source.
         Guard srcPoints = new Guard();
         srcPoints.addFirst(originalPath.first());
         NearestBus startNearestNode = null;
         SegmentIterator segIt = originalPath.segmentCursor();

         while (segIt.hasMore()) {
            LineSegment busEdge = segIt.segment();
            startNearestNode = findNearestBus(graph, descriptor, busEdge);
            if (buffers != null) {
               break;
            }

            if (startNearestNode != null) {
               srcPoints.addFirst(startNearestNode.getPoint());
               break;
            }

            srcPoints.addFirst(busEdge.getEnd());
            segIt.advance();
         }

         if (startNearestNode == null) {
            return;
         }

         // The start edge is left unfixed and marked visited, remembers the member in items, and
         // is registered under the source-side SegmentKey and in the descriptor.
         Edge startEdge = engine.createEdge(startNearestNode.getEdge(), next.getSource());
         graph.setRoute(startEdge, srcPoints);
         engine.markVisited(startEdge);
         engine.setFixed(startEdge, false);
         items.set(startEdge, new ElementSet(next));
         split.put(new BusEdgeRouter.SegmentKey(next, engine, descriptor.getOptions(), true), startEdge);
         descriptor.markEdge(next, startEdge, true);
         // The end side repeats the walk on the reversed route so that dstPoints also starts at
         // the bus hit point.
         PointPath reversedPath = originalPath.reversed();
         Guard dstPoints = new Guard();
         dstPoints.addFirst(reversedPath.first());
         NearestBus endNearestNode = null;
         segIt = reversedPath.segmentCursor();

         while (segIt.hasMore()) {
            LineSegment flippedEdge = segIt.segment();
            endNearestNode = findNearestBus(graph, descriptor, flippedEdge);
            if (buffers != null) {
               break;
            }

            if (endNearestNode != null) {
               dstPoints.addFirst(endNearestNode.getPoint());
               break;
            }

            dstPoints.addFirst(flippedEdge.getEnd());
            segIt.advance();
         }

         if (endNearestNode != null) {
            Edge endEdge = engine.createEdge(endNearestNode.getEdge(), next.getTarget());
            graph.setRoute(endEdge, dstPoints);
            engine.markVisited(endEdge);
            engine.setFixed(endEdge, false);
            items.set(endEdge, new ElementSet(next));
            split.put(new BusEdgeRouter.SegmentKey(next, engine, descriptor.getOptions(), false), endEdge);
            descriptor.markEdge(next, endEdge, false);
            // The member's path is reset only once an end edge exists; if only the start side met
            // a bus, the start edge is kept and the member's route is left unchanged.
            GraphUtils.resetPath(graph, next, false);
         }
      }
   }

   /**
    * True when the point lies within the bounds of any bus node in the descriptor's groups.
    */
   private static boolean containsPoint(Graph graph, CacheItem cacheItem, Point pt) {
      Object[] buffers = SearchStage.getSharedBuffers();
      Iterator entryIt = cacheItem.getGroups().iterator();

      while (entryIt.hasNext()) {
         SearchEntry entry = (SearchEntry) entryIt.next();
         Rect bounds = graph.getBounds(entry.getEdge());
         boolean containsPoint = bounds.containsPointOf(pt);
         if (buffers != null) {
            return containsPoint;
         }

         if (containsPoint) {
            return true;
         }
      }

      return false;
   }

   /**
    * Among all bus nodes whose bounds the segment meets, returns the hit point closest to the
    * segment start, or null when none is met.
    */
   private static NearestBus findNearestBus(Graph graph, CacheItem cacheItem, LineSegment segment) {
      BusEdgeRouter.NearestBus nearestNearestBus = null;
      Object[] buffers = SearchStage.getSharedBuffers();
      Point startPoint = segment.getStart();
      Iterator entryIt = cacheItem.getGroups().iterator();

      while (entryIt.hasNext()) {
         SearchEntry entry = (SearchEntry) entryIt.next();
         Rect bounds = graph.getBounds(entry.getEdge());
         Point nearest = Shape2.nearestPoint(new Shape2(bounds), segment, 1.0E-6);
         if (nearest != null) {
            double distance = Point.distance(startPoint, nearest);
            // Strict comparison keeps the earlier entry when two distances are equal.
            if (nearestNearestBus == null || nearestNearestBus.getDistance() > distance) {
               nearestNearestBus = new BusEdgeRouter.NearestBus(entry.getEdge(), nearest, distance);
            }
         }

         if (buffers != null) {
            break;
         }
      }

      return nearestNearestBus;
   }

   /**
    * Attaches one end of a fixed member to the bus node through a split edge shared by all ends
    * with an equal SegmentKey. The first call creates the edge from the bus node to that end,
    * copies the member's end offset onto the new edge's target offset, marks it visited and fixed,
    * and gives it an empty member set; every call then adds the member to that set.
    */
   private static void addBusSegment(Engine engine, CacheItem descriptor, Graph graph, Map splitNodes, EdgeMap items, Node2 fixedNode, Edge original, boolean source) {
      BusEdgeRouter.SegmentKey key = new BusEdgeRouter.SegmentKey(original, engine, descriptor.getOptions(), source);
      Edge node = (Edge) splitNodes.get(key);
      if (node == null) {
         Node2 target = source ? original.getSource() : original.getTarget();
         node = engine.createEdge(fixedNode, target);
         Point offset = source ? graph.getSourceOffset(original) : graph.getTargetOffset(original);
         graph.setTargetOffset(node, offset);
         engine.markVisited(node);
         engine.setFixed(node, true);
         splitNodes.put(key, node);
         items.set(node, new ElementSet());
      }

      descriptor.markEdge(original, node, source);
      ((ElementSet) items.read(node)).add(original);
   }

   /**
    * Copies the end label and point collection of source onto the target end of dest; anchor
    * selects which end of source is read, true when dest's target is source's own source node.
    */
   private static void mergeEndpoints(Edge source, Edge dest, Engine engine) {
      boolean anchor = dest.getTarget() == source.getSource();
      EdgeLabel arrowEnd = engine.getAnchor(source, anchor);
      if (arrowEnd != null) {
         engine.setAnchor(dest, arrowEnd, false);
      }

      Collection points = engine.getPoints(source, anchor);
      if (points != null) {
         engine.setPoints(dest, points, false);
      }
   }

   /**
    * Produces the bus backbone and applies it through the cache item, throwing when it comes out
    * empty. A predefined backbone is copied segment by segment; otherwise members are taken out
    * through prepareGroup, bus nodes are padded by buildGrid, and the plane router either plans
    * routes over the bus nodes or works from the free members' routes.
    */
   private static void buildBackbone(Graph graph, CacheItem cacheItem, Settings layerSettings, Engine engine, double defaultWidth) {
      Object[] buffers = SearchStage.getSharedBuffers();
      Guard backbone;
      if (cacheItem.hasPredefinedBackbone()) {
         backbone = new Guard();
         SegmentIterator segIt = cacheItem.getBackbone().segmentCursor();

         while (segIt.hasMore()) {
            backbone.add(segIt.segment());
            segIt.advance();
            if (buffers != null) {
               break;
            }
         }
      } else {
         NodeGroup prepareGroup = new NodeGroup(graph);
         prepareGroup.removeEdgeList(cacheItem.getMembers());
         NodeMap grid = buildGrid(graph, cacheItem, engine);
         double spacing = cacheItem.getOptions().getMinBackboneLength();
         PlaneRouter planeRouter = new PlaneRouter(layerSettings, spacing, cacheItem.getMargin(), defaultWidth);
         ElementSet freeSegments = collectFreeSegments(cacheItem, engine, graph);
         if (freeSegments.isEmpty()) {
            // With no free orthogonal members, planning uses the penalty settings from the port of
            // the first member.
            NodeState state = engine.getPort(cacheItem.getMembers().first());
            backbone = (Guard) planeRouter.planRoutes(graph, cacheItem.getNodeGroup().nodeIterator(), state.getPenaltySettings());
         } else {
            backbone = (Guard) createSegmentPaths(graph, freeSegments, planeRouter);
         }

         // Node sizes are restored before flushPending so the group's pending changes see the
         // original sizes.
         applyNodeBounds(graph, cacheItem, grid);
         prepareGroup.flushPending();
      }

      if (backbone != null && !backbone.isEmpty()) {
         cacheItem.applyRoutes(graph, backbone, engine);
      } else {
         throw new IllegalStateException("No backbone/bus segments!");
      }
   }

   /**
    * Members that are not fixed and are routed orthogonally; these supply backbone paths and get
    * end edges in layoutBusEdges.
    */
   private static ElementSet collectFreeSegments(CacheItem cacheItem, Engine engine, Graph graph) {
      ElementSet freeSegments = new ElementSet();
      Object[] buffers = SearchStage.getSharedBuffers();
      EdgeIterator segments = cacheItem.getMembers().newIterator();

      while (segments.hasMore()) {
         Edge busEdge = segments.currentEdge();
         if (!engine.isFixed(busEdge) && Settings.isOrthogonalEdge(busEdge, graph)) {
            freeSegments.add(busEdge);
         }

         segments.advance();
         if (buffers != null) {
            break;
         }
      }

      return freeSegments;
   }

   /**
    * Turns each free member's route into a point array trimmed to its end nodes' bounds grown by
    * one unit, so the parts inside the nodes are cut off, then lets the plane router select among
    * the sweep lists built from them with zero spacing.
    */
   private static List<Object> createSegmentPaths(Graph graph, ElementSet freeSegments, PlaneRouter planeRouter) {
      List segments = new ArrayList();
      Object[] buffers = SearchStage.getSharedBuffers();
      EdgeIterator fixIt = freeSegments.newIterator();

      while (fixIt.hasMore()) {
         Edge busEdge = fixIt.currentEdge();
         boolean checkOrthogonal = true;
         // A straight edge is trimmed as it is and skips the orthogonal branch, so each edge adds
         // at most one path.
         if (Settings.isStraightEdge(busEdge, graph)) {
            PointPath route = GraphUtils.trimRoute(graph.getRoute(busEdge), expandSourceBound(busEdge.getSource(), graph), expandSourceBound(busEdge.getTarget(), graph));
            segments.add(route.toArray());
            checkOrthogonal = buffers != null;
         }

         if (checkOrthogonal && Settings.isOrthogonalEdge(busEdge, graph)) {
            Guard segPoints = BusRouterSupport.routeBusPoints(busEdge, graph);
            PointPath route = new PointPath(segPoints);
            PointPath broader = GraphUtils.trimRoute(route, expandSourceBound(busEdge.getSource(), graph), expandSourceBound(busEdge.getTarget(), graph));
            segments.add(broader.toArray());
         }

         fixIt.advance();
         if (buffers != null) {
            break;
         }
      }

      return planeRouter.selectCandidates(BusRouterSupport.buildSweepLists(segments, 0.0));
   }

   /**
    * Grows the node bounds by one unit on every side: a box at (10, 20) of size 30 by 40 becomes
    * (9, 19) of size 32 by 42.
    */
   private static Rect expandSourceBound(Node2 node, Graph graph) {
      Rect bounds = graph.getBounds(node);
      return new Rect(bounds.minX - 1.0, bounds.minY - 1.0, bounds.width + 2.0, bounds.height + 2.0);
   }

   /**
    * Undoes buildGrid: each bus node gets back its saved size around its current center, and the
    * map is released; a null map means nothing was padded.
    */
   private static void applyNodeBounds(Graph graph, CacheItem descriptor, NodeMap previous) {
      Object[] buffers = SearchStage.getSharedBuffers();
      if (previous != null) {
         NodeIterator nodes = descriptor.getNodeGroup().nodeIterator();

         while (nodes.hasMore()) {
            Node2 node = nodes.current2();
            NodeSize size = (NodeSize) previous.read(node);
            Point loc = graph.getCenter(node);
            graph.setSize(node, size.getWidth(), size.getHeight());
            graph.setCenter(node, loc);
            nodes.advance();
            if (buffers != null) {
               return;
            }
         }

         graph.releaseNodeMap(previous);
      }
   }

   // Enlarges the bus nodes by the largest penalty of the members; returns their previous sizes.
   private static NodeMap buildGrid(Graph graph, CacheItem cacheItem, Engine engine) {
      // Padding is the largest crossing or shift penalty over all members: penalties 2 and 5 give
      // 5, turning a 30 by 20 node into 40 by 30 around the same center.
      double padding = 0.0;
      NodeMap grid = graph.createNodeMap();
      Object[] buffers = SearchStage.getSharedBuffers();
      EdgeIterator deltaIt = cacheItem.getMembers().newIterator();

      while (deltaIt.hasMore()) {
         NodeState state = engine.getPort(deltaIt.currentEdge());
         padding = Math.max(padding, state.getCrossingPenalty());
         padding = Math.max(padding, state.getShiftPenalty());
         deltaIt.advance();
         if (buffers != null) {
            return null;
         }
      }

      // Returns null when no member has a positive penalty, so applyNodeBounds leaves the sizes
      // untouched.
      if (padding > 0.0) {
         NodeIterator sit = cacheItem.getNodeGroup().nodeIterator();

         while (sit.hasMore()) {
            Node2 sourceNode = sit.current2();
            NodeSize size = graph.getSize(sourceNode);
            Point loc = graph.getCenter(sourceNode);
            if (buffers != null) {
               return grid;
            }

            grid.set(sourceNode, size);
            graph.setSize(sourceNode, size.getWidth() + padding * 2.0, size.getHeight() + padding * 2.0);
            graph.setCenter(sourceNode, loc);
            sit.advance();
         }

         return grid;
      } else {
         return null;
      }
   }

   /**
    * Builds the backbone, then splits members onto the bus node of the first group: free members
    * get end edges from createEndSegments, fixed members get shared split edges from addBusSegment
    * and lose their old paths. Finally each split edge at that bus node receives a port derived
    * from the members it carries.
    */
   static final void layoutBusEdges(Graph graph, Engine engine, Settings layerSettings, CacheItem cacheItem, double defaultWidth) {
      buildBackbone(graph, cacheItem, layerSettings, engine, defaultWidth);
      Object[] buffers = SearchStage.getSharedBuffers();
      Map splitNodes = new HashMap();
      EdgeMap items = Factory.createSourceProperty();
      // Assumes the descriptor has at least one group; its bus node is where all fixed members are
      // attached.
      Node2 busNode = ((SearchEntry) cacheItem.getGroups().iterator().next()).getEdge();
      EdgeIterator edgeIt = collectFreeSegments(cacheItem, engine, graph).newIterator();

      while (true) {
         if (edgeIt.hasMore()) {
            Edge next = edgeIt.currentEdge();
            createEndSegments(next, graph, cacheItem, engine, splitNodes, items);
            edgeIt.advance();
            if (buffers != null) {
               break;
            }

            continue;
         }

         edgeIt = cacheItem.getMembers().newIterator();
         break;
      }

      // After the free-member loop edgeIt walks all members; only fixed ones are split.
      boolean proceed = false;
      boolean pending = false;

      while (edgeIt.hasMore()) {
         Edge member = edgeIt.currentEdge();
         proceed = engine.isFixed(member);
         if (buffers != null) {
            pending = true;
            break;
         }

         if (proceed) {
            addBusSegment(engine, cacheItem, graph, splitNodes, items, busNode, member, true);
            addBusSegment(engine, cacheItem, graph, splitNodes, items, busNode, member, false);
            GraphUtils.resetPath(graph, member, false);
         }

         edgeIt.advance();
      }

      if (!pending) {
         edgeIt = busNode.edges();
         proceed = edgeIt.hasMore();
      }

      // Walks every edge at the bus node; edges with no recorded member set, or an empty one, keep
      // their port.
      while (proceed) {
         Edge busEdge = edgeIt.currentEdge();
         Object segment1 = items.read(busEdge);

         while (true) {
            ElementSet segmentSet = (ElementSet) segment1;
            if (segmentSet == null || segmentSet.isEmpty()) {
               break;
            }

            // The new port starts as a copy of the first member's port without obstacles or round
            // trip.
            NodeState foundentry = engine.getPort(segmentSet.first()).copy();
            foundentry.setObstacles((List) null);
            foundentry.setRoundTrip(false);
            double penalty = 0.0;
            EdgeIterator memberIt = segmentSet.newIterator();
            boolean retry = false;

            while (memberIt.hasMore()) {
               Edge member = memberIt.currentEdge();
               NodeState port = engine.getPort(member);
               segment1 = busEdge.getTarget();
               if (buffers != null) {
                  retry = true;
                  break;
               }

               // A member leaving the split edge's target contributes its crossing penalty, any
               // other its shift penalty; with members m1 (source there, crossing 2) and m2
               // (target there, shift 4) the penalty becomes 4.
               if (segment1 == member.getSource()) {
                  penalty = Math.max(penalty, port.getCrossingPenalty());
                  if (buffers != null) {
                     penalty = Math.max(penalty, port.getShiftPenalty());
                  }
               } else {
                  penalty = Math.max(penalty, port.getShiftPenalty());
               }

               memberIt.advance();
            }

            if (retry) {
               continue;
            }

            // The shift penalty is fixed at 3.0 and bends cost nothing on split edges, whatever
            // the members use.
            foundentry.setCrossingPenalty(penalty);
            foundentry.setShiftPenalty(3.0);
            foundentry.setBendPenalty(0.0);
            engine.setPort(busEdge, foundentry);
            // End labels and points come from the first member only.
            mergeEndpoints(segmentSet.first(), busEdge, engine);
            break;
         }

         edgeIt.advance();
         if (buffers != null) {
            return;
         }

         proceed = edgeIt.hasMore();
      }
   }

   /**
    * Rebuilds the final route of each fixed member from its two split edges and the route the
    * cache item computed for it, then marks all members visited and simplifies the resulting
    * polylines.
    */
   static final void routeAll(Graph graph, CacheItem cacheItem, Engine engine) {
      ElementSet groupEdges = cacheItem.getMembers();
      Object[] buffers = SearchStage.getSharedBuffers();
      cacheItem.prepare(graph, engine);
      ElementSet means = new ElementSet();
      EdgeMap overwrite = graph.createEdgeMap();
      NodeMap edgeOfNode = Factory.createSourceReadable();
      EdgeIterator endEdge = groupEdges.newIterator();

      while (endEdge.hasMore()) {
         Edge edge = endEdge.currentEdge();
         if (engine.isFixed(edge)) {
            // overwrite holds each fixed member's node list; means and edgeOfNode are filled along
            // the way, the latter mapping route nodes back to their edge.
            overwrite.set(edge, cacheItem.getRoute(edge, means, edgeOfNode));
         }

         endEdge.advance();
         if (buffers != null) {
            break;
         }
      }

      Iterable linked = cacheItem.collectRoutes(means, edgeOfNode);
      if (linked != null) {
         // splice each collected node list into the route that holds its first node
         lists:
         for (NodeList2 list : (Iterable<NodeList2>) linked) {
            // The owning route is the one of the edge that edgeOfNode records for the list's first
            // node.
            Node2 head = list.first();
            Object value = overwrite.read((Edge) edgeOfNode.read(head));

            while (true) {
               NodeList2 segments = (NodeList2) value;
               ListNode nd = segments.head();

               // The scan starts at segments.head() and follows getPrev; a list whose first node
               // is not found is left out.
               while (nd != null) {
                  value = nd.getValue();
                  if (buffers != null) {
                     break;
                  }

                  if (value == head) {
                     NodeIterator nodes = list.nodeIterator();

                     while (nodes.hasMore()) {
                        // insertAfter returns the new list node, so each inserted node goes after
                        // the previous one and the list keeps its order.
                        nd = segments.insertAfter(nodes.current2(), nd);
                        nodes.advance();
                        if (buffers != null) {
                           break lists;
                        }
                     }

                     continue lists;
                  }

                  nd = nd.getPrev();
               }

               if (nd == null) {
                  if (buffers != null) {
                     break lists;
                  }

                  continue lists;
               }
            }
         }
      }

      endEdge = groupEdges.newIterator();

      while (endEdge.hasMore()) {
         Edge edge = endEdge.currentEdge();
         if (buffers != null) {
            return;
         }

         if (engine.isFixed(edge)) {
            NodeList2 route = (NodeList2) overwrite.read(edge);
            // The route is assembled from the source-side and target-side split edges plus the
            // segments the cache item derives from the spliced node list.
            applySegments(graph, edge, cacheItem.getSplitEdge(edge, true), cacheItem.getSplitEdge(edge, false), cacheItem.getSegmentsOf(route));
         }

         if (!engine.isVisited(edge)) {
            engine.markVisited(edge);
         }

         endEdge.advance();
      }

      // Results are applied and the cache item finished before the clean-up below, which relies on
      // the final routes.
      cacheItem.applyTo(graph);
      cacheItem.finish();
      applyCachedRoutes(graph, groupEdges);
      graph.releaseEdgeMap(overwrite);
   }

   /**
    * Final clean-up: self-loops left with only two points are deleted, then the polyline
    * simplifier thins the routes, and the group's pending changes are flushed.
    */
   private static void applyCachedRoutes(Graph graph, ElementSet groupEdges) {
      NodeGroup group = new NodeGroup(graph);
      group.unhideAll();
      group.removeEdgesSafely(groupEdges);
      Object[] buffers = SearchStage.getSharedBuffers();
      EdgeIterator edgeIt = groupEdges.newIterator();

      while (edgeIt.hasMore()) {
         Edge edge = edgeIt.currentEdge();
         if (edge.isSelfLoop() && graph.getPointList(edge).getCount() == 2) {
            group.deleteEdge(edge);
         }

         edgeIt.advance();
         if (buffers != null) {
            break;
         }
      }

      PolylineSimplifier simplifier = new PolylineSimplifier();
      simplifier.setSimplifyPoints(true);
      simplifier.layout(graph);
      group.flushPending();
   }

   /**
    * Joins three pieces into one route: the lead split edge oriented to start at the edge's source
    * minus its last point, the joined points, and the tail split edge oriented to end at the
    * target minus its first point. For lead S, a, x, joined x2, y2 and tail y, b, T the route is
    * S, a, x2, y2, b, T.
    */
   private static void applySegments(Graph graph, Edge edge, Edge segs2, Edge segs3, Guard joined) {
      Guard route = new Guard();
      Guard leadRoute = graph.getRouteChain(segs2);
      if (segs2.getSource() != edge.getSource()) {
         leadRoute.reverse();
      }

      leadRoute.pollLast();
      route.addAll(leadRoute);
      route.addAll(joined);
      Guard tailRoute = graph.getRouteChain(segs3);
      if (segs3.getTarget() != edge.getTarget()) {
         tailRoute.reverse();
      }

      tailRoute.pollFirst();
      route.addAll(tailRoute);
      // A self-loop with only three points gets its middle point doubled, giving four points.
      if (edge.isSelfLoop() && route.size() == 3) {
         // doubles the middle point
         ListNode middleNode = route.nodeAt(1);
         Point middlePoint = (Point) middleNode.getValue();
         route.insertAfter(middlePoint, middleNode);
      }

      graph.setRoute(edge, route);
   }
}
