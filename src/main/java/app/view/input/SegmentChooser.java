/*
 * Picks the edge path segment closest to a location and inserts a bend there, returning the
 * segment index for the caller or -1 when the path has fewer than two points. When the context's
 * state is an orthogonal snap mode and the item flags report the edge as orthogonally edited on a
 * non-diagonal segment, two bends are inserted instead and the returned index is chosen by which
 * end may move.
 */
package app.view.input;

import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.Graph;
import app.geometry.AnchorLocation;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.util.ListEnumerable;
import javax.annotation.Nonnull;

public class SegmentChooser implements HitTester {

  static final HitTester create(){
    return new SegmentChooser();
  }

  @Override
  public final int hitTest(ToolContext canvasContext, Graph graph, Component2 edge, @Nonnull Point location) {
    int bestIndex = -1;
    ListEnumerable<AnchorLocation> path = ControlFlags.getEdgePath(edge);
    // Starting at the largest double guarantees the first segment always becomes the initial best.
    double bestDist = Double.MAX_VALUE;
    {
      int sign;
      int i = 0;
      // find the segment closest to the location
      while (i < path.size() - 1) {
        AnchorLocation anchor1 = path.getAt(i);
        AnchorLocation anchor2 = path.getAt(i + 1);
        double dist = location.distanceToSegment(PointUtils.toPoint(anchor1), PointUtils.toPoint(anchor2));
        // Ties keep the earlier segment because only a strictly smaller distance replaces the
        // best; a location equally near segments 0 and 1 of a three-point path yields 0.
        sign = dist < bestDist ? -1 : dist == bestDist ? 0 : 1;
        if (sign < 0) {
          bestDist = dist;
          bestIndex = i;
        }
        i++;
      }
    }
    // The bend goes at the point on the chosen segment nearest the location, not at the location
    // itself.
    if (bestIndex > - 1) {
      AnchorLocation anchor1 = path.getAt(bestIndex);
      AnchorLocation anchor2 = path.getAt(bestIndex + 1);
      Point point = location.closestPointOnSegment(PointUtils.toPoint(anchor1), PointUtils.toPoint(anchor2));
      if (canvasContext != null && canvasContext.getState() instanceof SnapMode && ((SnapMode) canvasContext.getState()).isOrthogonal() ) {
        ItemFlags handler = canvasContext.lookup(ItemFlags.class);
        if (handler != null && handler.isEnabled() && handler.isOrthogonallyEditedEdge(canvasContext, edge) ) {
          LineOrientation orientation = handler.getOrientation(edge, bestIndex);
          if (orientation != LineOrientation.NON_ORTHOGONAL) {
            // keep the segment orthogonal by inserting two anchors
            Point anchor1Int = PointUtils.toPoint(path.getAt(bestIndex));
            Point anchor2Int = PointUtils.toPoint(path.getAt(bestIndex + 1));
            if (orientation == LineOrientation.HORIZONTAL) {
              // Inserting at bestIndex and then bestIndex + 1 keeps the two new bends in path
              // order after the segment's start.
              graph.createBend(edge, new Point(point.x, anchor1Int.y), bestIndex);
              graph.createBend(edge, new Point(point.x, anchor2Int.y), bestIndex + 1);
              // The index moves past the first new bend when this is the first segment and its
              // start can't move; it stays when this is the last segment and its end can't move,
              // or when the location is nearer the first end; otherwise it moves.
              if (bestIndex == 0 && ! handler.canMove(edge, true) ) {
                bestIndex++;
              }
              else if(bestIndex == edge.getChildren().size() - 2 && ! handler.canMove(edge, false) ) {} else if (Math.abs(point.x - anchor1Int.x) < Math.abs(point.x - anchor2Int.x) ) {} else {
                bestIndex++;
              }
            }
            else {
              graph.createBend(edge, new Point(anchor1Int.x, point.y), bestIndex);
              graph.createBend(edge, new Point(anchor2Int.x, point.y), bestIndex + 1);
              if (bestIndex == 0 && ! handler.canMove(edge, true) ) {
                bestIndex++;
              }
              else if (bestIndex == edge.getChildren().size() - 2 && ! handler.canMove(edge, false) ) {
              } else if (Math.abs(point.y - anchor1Int.y) < Math.abs(point.y - anchor2Int.y) ) {} else {
                bestIndex++;
              }
            }
            // Returns here so the single-bend insertion below is skipped.
            return bestIndex;
          }
        }
      }
      // Ordinary case: one bend inserted at the chosen segment's index.
      graph.createBend(edge, point, bestIndex);
    }
    return bestIndex;
  }



}
