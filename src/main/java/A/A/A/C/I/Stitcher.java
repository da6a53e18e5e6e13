/*
 * Joins the routed regions of a vertex's outgoing edges side by side into the vertex's own region.
 * createRealizer first sorts the outgoing edges by indexEdges, then loads each child region and
 * checks that it starts and ends at the same vertices as the growing region. A child without a
 * shape is first given one by joinRegions, which inserts a 1×1 join node, routes it and merges the
 * result. Each child is lifted by its height, pushed right past the facing outlines built by
 * buildLeftSpan and buildRightSpan plus a spacing from computeSpan, then merged in.
 */
package A.A.A.C.I;

import app.layout.Graph;
import app.layout.EdgeLabel;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.EntryStore;
import app.graph2.Extent;
import app.graph2.Factory;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.Placement;
import app.graph2.Sorting;

import java.util.Comparator;
import java.util.Iterator;

class Stitcher extends EdgeRouting {
   @Override
   public Region createRealizer(Node2 vertex, OrthogonalRouter r) {
      // Must run first so the children are visited in the order their edges leave the shared start
      // vertex.
      indexEdges(vertex, r);
      boolean guard = SegmentLengths.needsInitialization();

      try {
         Region global = r.loadRoutes(vertex);

         Node2 startVertex;
         scan: {
            for(Edge edge = vertex.getHead(); edge != null; edge = edge.getNext()) {
               Region local = r.loadRoutes(edge.getTarget());
               startVertex = global.getStartVertex();
               if(guard) {
                  break scan;
               }

               // A null start vertex on the combined region accepts any child. Otherwise both the
               // start and the end vertices must match, or the stitching fails.
               if((startVertex == null || global.getStartVertex() == local.getStartVertex()) && (global.getEndVertex() == null || global.getEndVertex() == local.getEndVertex())) {
                  boolean targetRegion = false;
                  if(!local.isBuilt()) {
                     joinRegions(local, r);
                     targetRegion = true;
                  }

                  double bendCost = r.getBendCost();
                  Region.Bounds lb = local.getBounds();
                  Region.Bounds gb = global.getBounds();
                  // Moves the child up by its own top plus height times the bend cost. Example:
                  // minY 20, height 40, bendCost 0.5 gives an offset of -40.
                  local.translate(0.0D, -lb.getMinY() - lb.height() * bendCost);
                  double spanX = 0.0D;
                  double span = computeSpan(r, global.isClipped(), targetRegion);
                  if(gb != null) {
                     Extent leftSpan = buildLeftSpan(global, span, r);
                     Extent rightSpan = buildRightSpan(local, targetRegion, span, r);
                     // gapTo measures between the combined region's facing outline and the
                     // child's. Negating it gives the x shift that closes the gap, and the spacing
                     // is added on top.
                     spanX = -leftSpan.gapTo(rightSpan);
                  }

                  local.translate(spanX + span, 0.0D);
                  global.mergeFrom(local, true);
                  // Records whether the latest child needed a join node; the next child's spacing
                  // and left outline depend on it.
                  global.setClipped(targetRegion);
                  if(guard) {
                     throw new IllegalStateException("Sources and Sinks don't match");
                  }

                  if(guard) {
                     break;
                  }
               } else {
                  throw new IllegalStateException("Sources and Sinks don't match");
               }
            }

            startVertex = vertex;
         }

         // When this vertex's getSecondSize is zero, a route is also laid between the combined
         // start and end vertices.
         if(startVertex.getSecondSize() == 0) {
            routeBetweenNodes(global, global.getStartVertex(), global.getEndVertex(), r);
         }

         return global;
      } catch (IllegalStateException e) {
         throw wrapError(e);
      }
   }

   /**
    * Outline facing right: a step line over all y whose default value is the region's min x. Above
    * the top connection point it is set to that point's x, and below the bottom one to the bottom
    * point's x.
    */
   private Extent buildLeftSpan(Region r, double margin, OrthogonalRouter sweepRouter) {
      Point start = maxYPoint(r, true);
      Point end = maxYPoint(r, false);
      Extent span = new Extent(-1.7976931348623157E308D, Double.MAX_VALUE, r.computeMinX());

      try {
         span.put(-1.7976931348623157E308D, start.getY(), start.getX());
         span.put(end.getY(), Double.MAX_VALUE, end.getX());
      } catch (IllegalStateException e) {
         throw wrapError(e);
      }

      if(!r.isClipped() || sweepRouter.isCompact()) {
         // Unless the region is clipped and the router is not compact, the right side shifted by
         // the margin is folded in with expandTo.
         Extent extra = r.getSide(1).copy(false, false);
         extra.shift(margin);
         span.expandTo(extra);
      }

      return span;
   }

   /**
    * Outline facing left, built the same way from the smallest-x connection points, with max x as
    * the default. The left side is unioned in unless this is a joined region on a non-compact
    * router.
    */
   private Extent buildRightSpan(Region r, boolean targetRegion, double margin, OrthogonalRouter sweepRouter) {
      Point start = minYPoint(r, true);
      Point end = minYPoint(r, false);
      Extent span = new Extent(-1.7976931348623157E308D, Double.MAX_VALUE, r.computeMaxX());

      try {
         span.put(-1.7976931348623157E308D, start.getY(), start.getX());
         span.put(end.getY(), Double.MAX_VALUE, end.getX());
      } catch (IllegalStateException e) {
         throw wrapError(e);
      }

      if(!targetRegion || sweepRouter.isCompact()) {
         Extent extra = r.getSide(3).copy(false, false);
         span.union(extra);
      }

      return span;
   }

   /**
    * Despite the name, selection is by x: it keeps the connection point with the smallest x, and
    * on ties the first one stays. Returns null when the chosen list is empty.
    */
   private static Point minYPoint(Region r, boolean source) {
      boolean guard = SegmentLengths.isInitialized();

      Point result;
      try {
         Iterable list = source?r.getStartPoints():r.getEndPoints();
         Region.Endpoint min = null;
         Iterator it = list.iterator();

         while(it.hasNext()) {
            Region.Endpoint p = (Region.Endpoint)it.next();
            if(!guard) {
               break;
            }

            if(min == null || min.getX() > p.getX()) {
               min = p;
            }
         }

         result = min != null?min.toPoint():null;
      } catch (IllegalStateException e) {
         throw wrapError(e);
      }

      return result;
   }

   /**
    * Keeps the connection point with the largest x, with the earliest winning ties; null for an
    * empty list.
    */
   private static Point maxYPoint(Region r, boolean sources) {
      boolean guard = SegmentLengths.needsInitialization();

      Point result;
      try {
         Iterable list = sources?r.getStartPoints():r.getEndPoints();
         Region.Endpoint max = null;
         Iterator it = list.iterator();

         while(it.hasNext()) {
            Region.Endpoint p = (Region.Endpoint)it.next();
            if(guard) {
               break;
            }

            if(max == null || max.getX() < p.getX()) {
               max = p;
            }
         }

         result = max != null?max.toPoint():null;
      } catch (IllegalStateException e) {
         throw wrapError(e);
      }

      return result;
   }

   /**
    * The spacing shrinks as more of the two neighbours are joined regions. Example: edge spacing
    * 10, node margin 5, port spacing 3 gives 10 when neither is joined, 5 when one is, and 3 when
    * both are.
    */
   private static double computeSpan(OrthogonalRouter r, boolean behindSource, boolean behindTarget) {
      try {
         if(behindSource && behindTarget) {
            return r.getPortSpacing();
         } else {
            return behindSource || behindTarget?Math.max(r.getNodeMargin(), r.getPortSpacing()):Math.max(r.getEdgeSpacing(), Math.max(r.getNodeMargin(), r.getPortSpacing()));
         }
      } catch (IllegalStateException e) {
         throw wrapError(e);
      }
   }

   private static void indexEdges(Node2 vertex, OrthogonalRouter r) {
      // Needs at least one outgoing edge; the shared start vertex is read from the region of the
      // first edge's target.
      Node2 nd = r.loadRoutes(vertex.getHead().getTarget()).getStartVertex();
      boolean guard = SegmentLengths.isInitialized();
      EdgeMap indexer = Factory.createSourceProperty();
      int index = 0;
      EdgeIterator it = nd.backwardCursorFrom((Edge)null);

      while(it.hasMore()) {
         Edge e = it.currentEdge();
         try {
            // Numbers the start vertex's edges 0, 1, 2… in backward cursor order so the comparator
            // can rank by position.
            indexer.set(e, index++);
            it.advance();
            if(!guard) {
               return;
            }
         } catch (IllegalStateException ex) {
            throw wrapError(ex);
         }
      }

      vertex.sortPrimary(new Stitcher.OrderComparator(r, indexer));
   }

   private void joinRegions(Region local, OrthogonalRouter r) {
      Graph graph = r.getContext();
      NodeMap coords = r.getNodeNumbering();
      EdgeMap data = r.getEdgeData();
      // The child's single end point edge is the one being split around a new join node.
      Edge incomingEdge = ((Region.Endpoint)local.getEndPoints().get(0)).getEdge();
      Node2 joinNode = graph.createNode();
      NodeMap nm = (NodeMap)r.getGridCalculator().getNodeIdAssignment(graph).getMap();
      nm.set(joinNode, joinNode);
      graph.setSize(joinNode, 1.0D, 1.0D);
      coords.set(joinNode, new SeriesParallelLayout.EdgeEndWrapper(incomingEdge));
      local.addVertex(joinNode, graph);
      r.getGridCalculator().addEdge(joinNode, incomingEdge);
      Node2 upperSource = local.getStartVertex();
      local.getStartPoints().clear();
      // Replaces the child's start with an edge from the old start vertex to the join node. That
      // edge keeps the incoming edge's source point and source-side label.
      Edge startEdge = graph.createEdge(upperSource, incomingEdge, joinNode, null, Placement.AFTER, Placement.AFTER);
      graph.setSourcePoint(startEdge, graph.getSourcePoint(incomingEdge));
      EntryStore sourceSides = r.getSourceSides();

      try {
         if(sourceSides != null) {
            sourceSides.set(startEdge, EdgeLabel.forSource(graph, incomingEdge));
         }
      } catch (IllegalStateException e) {
         throw wrapError(e);
      }

      local.getStartPoints().add(new Region.Endpoint(startEdge, graph.getCenter(joinNode)));
      Node2 lowerSink = incomingEdge.getTarget();
      local.getEndPoints().clear();
      // Likewise, the end becomes an edge from the join node to the old target, keeping the target
      // point and target-side label.
      Edge endEdge = graph.createEdge(joinNode, lowerSink);
      graph.setTargetPoint(endEdge, graph.getTargetPoint(incomingEdge));
      EntryStore targetSides = r.getTargetSides();

      try {
         if(targetSides != null) {
            targetSides.set(endEdge, EdgeLabel.forTarget(graph, incomingEdge));
         }
      } catch (IllegalStateException e) {
         throw wrapError(e);
      }

      local.getEndPoints().add(new Region.Endpoint(endEdge, graph.getCenter(joinNode)));
      // Stores the split in the edge data so the two new edges can later be tied back to the
      // incoming edge.
      data.set(incomingEdge, new SeriesParallelLayout.EdgeSides(true, startEdge, endEdge));
      Region result = r.computeRoutes(joinNode);
      if(r.isCompact()) {
         (new EdgeLabelPlacer(joinNode, graph, coords, data)).placeLabels(result, r, null, null);
      }

      local.mergeFrom(result, true);
      // The incoming edge's route is applied to both new edges.
      r.applyEdgeRoute(incomingEdge, r.getRouteOf(incomingEdge), startEdge);
      r.applyEdgeRoute(incomingEdge, r.getRouteOf(incomingEdge), endEdge);
   }

   /**
    * Hands back the same exception, so callers rethrow it unchanged.
    */
   private static IllegalStateException wrapError(IllegalStateException e) {
      return e;
   }

   /**
    * Orders outgoing edges by the index, from indexEdges, of the edge in the first start point of
    * each target's region.
    */
   private static final class OrderComparator implements Comparator<Object> {
      private final OrthogonalRouter context;
      private final EdgeMap indexer;

      public OrderComparator(OrthogonalRouter router, EdgeMap indexer) {
         this.context = router;
         this.indexer = indexer;
      }

      @Override
      public final int compare(Object a, Object b) {
         Edge ga = (Edge)a;
         Edge gb = (Edge)b;
         Region ra = this.context.loadRoutes(ga.getTarget());
         Region rb = this.context.loadRoutes(gb.getTarget());
         Edge ea = ((Region.Endpoint)ra.getStartPoints().get(0)).getEdge();
         Edge eb = ((Region.Endpoint)rb.getStartPoints().get(0)).getEdge();
         return Sorting.compareInts(this.indexer.getInt(ea), this.indexer.getInt(eb));
      }
   }
}
