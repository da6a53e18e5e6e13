/*
 * Finds which side of its node an edge's route leaves or enters through, for each end of each
 * edge, and records that side as an EdgeLabel. placeEdgeLabelsOn walks a cursor and fills two
 * maps, one for source ends and one for target ends. resolveLabelSide does the test for one end
 * against the node's slightly enlarged box.
 */
package app.layout;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Geometry;
import app.graph2.LineSegment;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.PointPath;

import javax.annotation.Nonnull;

public class EdgeLabelPlacer {
   @Nonnull
   public EdgeLabel resolveLabelSide(@Nonnull Graph graph, @Nonnull Edge edge, boolean sourceSide, boolean mirrorX) {
      Node2 node;
      if (sourceSide) {
         node = edge.source();
      } else {
         node = edge.target();
      }

      // node bounds enlarged by 2 on every side
      double left = graph.getX(node) - 2.0D;
      double top = graph.getY(node) - 2.0D;
      double right = left + graph.getWidth(node) + 4.0D;
      double bottom = top + graph.getHeight(node) + 4.0D;

      PointPath route = graph.getRoute(edge);

      // first segment at the source, last segment at the target
      LineSegment sgm;
      if (sourceSide) {
         sgm = route.segmentAt(0);
      } else {
         // A route of n points has n - 1 segments, so the last one has index n - 2; the route
         // needs at least two points.
         sgm = route.segmentAt(route.size() - 2);
      }

      Point start = sgm.getStart();
      Point end = sgm.getEnd();
      // Sides are tried in the order west, north, south, east, and the first hit wins, so a
      // segment that crosses near the top-left corner yields WEST. Example: a node at (10, 20) of
      // size 30 x 40 gives a box from 8 to 42 across and 18 to 62 down.
      if (Geometry.segmentsIntersect(left, top, left, bottom, start.x, start.y, end.x, end.y)) {
         return EdgeLabel.of(Compass.WEST, mirrorX);
      }

      if (Geometry.segmentsIntersect(left, top, right, top, start.x, start.y, end.x, end.y)) {
         return EdgeLabel.of(Compass.NORTH, mirrorX);
      }

      if (Geometry.segmentsIntersect(right, bottom, left, bottom, start.x, start.y, end.x, end.y)) {
         return EdgeLabel.of(Compass.SOUTH, mirrorX);
      }

      if (Geometry.segmentsIntersect(right, bottom, right, top, start.x, start.y, end.x, end.y)) {
         return EdgeLabel.of(Compass.EAST, mirrorX);
      }

      // No side was crossed, for example when the segment lies wholly inside the box.
      return EdgeLabel.of(Compass.ANY, mirrorX);
   }


   public void placeEdgeLabels(@Nonnull Graph graph, @Nonnull EdgeMap sources, @Nonnull EdgeMap targets) {
      // Covers every edge of the graph, with no mirroring at either end.
      placeEdgeLabelsOn(graph, graph.edgeIterator(), sources, false, targets, false);
   }


   public void placeEdgeLabelsOn(@Nonnull Graph graph, @Nonnull EdgeIterator cursor, @Nonnull EdgeMap sources, boolean mirrorXSource, @Nonnull EdgeMap targets, boolean mirrorXTarget) {
      while (cursor.hasNext()) {
         Edge e = cursor.currentEdge();

         sources.put(e, resolveLabelSide(graph, e, true, mirrorXSource));
         targets.put(e, resolveLabelSide(graph, e, false, mirrorXTarget));
         cursor.next();
      }
   }
}
