package A.A.A.C.I;

import app.layout.Graph;
import app.graph2.Edge;
import app.graph2.Node2;

import java.util.List;

/**
 * Builds the region of a series node of the decomposition: the region of its first child (from
 * the start vertex to the middle node) above, the middle node, and the region of its second child
 * (from the middle node to the end vertex) below. A child that stands for a single edge has no
 * region of its own; its edge then enters or leaves the series region at the middle node's port.
 */
class SplitRouteCreator extends EdgeRouting {
   @Override
   public Region createRealizer(Node2 vertex, OrthogonalRouter r) {
      Graph graph = r.getContext();
      Region above = r.loadRoutes(vertex.firstOutEdge().getTarget());
      Region below = r.loadRoutes(vertex.lastOutEdge().getTarget());
      // The child that ends at the other one's start vertex comes first.
      if (above.getEndVertex() != below.getStartVertex()) {
         Region first = below;
         below = above;
         above = first;
      }
      // After the swap, the middle node is where the first child ends and where the second child
      // starts.
      Node2 middle = above.getEndVertex();
      boolean aboveBuilt = above.isBuilt();
      boolean belowBuilt = below.isBuilt();

      Region nodeRegion = r.computeRoutes(middle);
      nodeRegion.addVertex(middle, graph);
      if (aboveBuilt) {
         // The node region is centred on the first child before labels are placed and bend spacing
         // is measured. The second child is centred on the node region later.
         nodeRegion.translate(above.centerX() - nodeRegion.centerX(), 0);
      }
      routeEdgeBetween(middle, above, below, r);
      if (r.isCompact()) {
         new EdgeLabelPlacer(middle, graph, r.getNodeNumbering(), r.getEdgeData())
               .placeLabels(nodeRegion, r, above.getEndPoints(), below.getStartPoints());
      }
      if (aboveBuilt) {
         double lineDepth = computeBendSpacing(above.getEndPoints(), graph, false, r, nodeRegion);
         double clearance = spacingBelow(above, lineDepth, r);
         // Moves the node region so its top sits one clearance below the first child. For example,
         // a first child reaching down to y 100, a clearance of 20 and a node region starting at y
         // 30 give a shift of 90, so the node region then starts at y 120.
         nodeRegion.translate(0, above.computeMaxY() + clearance - nodeRegion.computeMinY());
      }
      if (belowBuilt) {
         // This runs after the node region has moved, because it reads that region's final centre
         // and bottom.
         below.translate(nodeRegion.centerX() - below.centerX(), 0);
         double lineDepth = computeBendSpacing(below.getStartPoints(), graph, true, r, nodeRegion);
         double clearance = spacingAbove(below, lineDepth, r);
         below.translate(0, nodeRegion.computeMaxY() + clearance - below.computeMinY());
      }

      // The regions are merged top to bottom. routeByStyle and routeByStyleAlt run only after all
      // of them sit in their final places.
      Region global = r.loadRoutes(vertex);
      if (aboveBuilt) {
         global.mergeFrom(above, true);
      }
      global.addVertex(middle, graph);
      global.mergeFrom(nodeRegion, true);
      if (belowBuilt) {
         global.mergeFrom(below, true);
      }
      if (aboveBuilt) {
         routeByStyle(nodeRegion, above, global, r);
      }
      if (belowBuilt) {
         routeByStyleAlt(nodeRegion, below, global, r);
      }

      // The series region is entered where its first child is entered and left where its second
      // child is left; a single edge child enters or leaves at the middle node's port.
      List<Object> starts = global.getStartPoints();
      List<Object> ends = global.getEndPoints();
      starts.clear();
      ends.clear();
      if (aboveBuilt) {
         starts.addAll(above.getStartPoints());
      } else {
         // An unbuilt child stands for a single edge. Only its first start point is read, so that
         // list must not be empty.
         Edge edge = ((Region.Endpoint) above.getStartPoints().get(0)).getEdge();
         starts.add(new Region.Endpoint(edge, graph.getTargetPoint(edge)));
      }
      if (belowBuilt) {
         ends.addAll(below.getEndPoints());
      } else {
         Edge edge = ((Region.Endpoint) below.getEndPoints().get(0)).getEdge();
         ends.add(new Region.Endpoint(edge, graph.getSourcePoint(edge)));
      }

      // The root of the decomposition places its two terminals too.
      if (vertex.getSecondSize() == 0) {
         routeBetweenNodes(global, global.getStartVertex(), global.getEndVertex(), r);
      }
      return global;
   }
}
