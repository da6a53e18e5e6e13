/*
 * Computes Euclidean distances between rectangles, oriented shapes, line segments and points. A
 * shape whose direction is one of the four unit axes is turned into a plain rectangle. Rectangle
 * pairs are measured by their x and y interval gaps. Any other shape is taken as its corner
 * polygon and measured edge by edge. An intersection or containment test within EPSILON returns 0
 * early. The edge-wise measurements all reduce to pointToSegmentDistance, which measures to the
 * nearest point of a segment.
 */
package app.graph.layout.options;

import app.graph2.LineSegment;
import app.graph2.Point;
import app.graph2.Rect;
import app.graph2.Shape2;

final class DistanceUtil {
   /**
    * Tolerance for the shape intersection and containment tests.
    */
   private static final double EPSILON = 0.001;

   private DistanceUtil() {
   }

   /**
    * True only for the four exact unit directions; any other direction, even a slight rotation,
    * goes through the polygon path.
    */
   private static boolean isAxisAligned(Shape2 shape) {
      return shape.getDirectionX() == 0.0D && shape.getDirectionY() == -1.0D
            || shape.getDirectionX() == 0.0D && shape.getDirectionY() == 1.0D
            || shape.getDirectionX() == -1.0D && shape.getDirectionY() == 0.0D
            || shape.getDirectionX() == 1.0D && shape.getDirectionY() == 0.0D;
   }

   // Converts an axis-aligned shape into the rectangle it covers, or null.
   private static Rect toAxisRect(Shape2 shape) {
      boolean strict = AbstractLayouter.isStrictMode();
      double x;
      double y;
      double rectHeight;
      double rectWidth;
      // Direction (0,-1): the rectangle spans anchorX to anchorX+width and anchorY-height to
      // anchorY.
      if (shape.getDirectionX() == 0.0D && shape.getDirectionY() == -1.0D) {
         x = shape.getAnchorX();
         y = shape.getAnchorY() - shape.getHeight();
         rectHeight = shape.getHeight();
         rectWidth = shape.getWidth();
         if (!strict) {
            return new Rect(x, y, rectWidth, rectHeight);
         }
      }

      // Direction (0,1): the rectangle spans anchorX-width to anchorX and anchorY to
      // anchorY+height.
      if (shape.getDirectionX() == 0.0D && shape.getDirectionY() == 1.0D) {
         x = shape.getAnchorX() - shape.getWidth();
         y = shape.getAnchorY();
         rectHeight = shape.getHeight();
         rectWidth = shape.getWidth();
         if (!strict) {
            return new Rect(x, y, rectWidth, rectHeight);
         }
      }

      // Direction (1,0): width and height swap because the shape's length runs along x, giving
      // anchorX to anchorX+height by anchorY to anchorY+width.
      if (shape.getDirectionX() == 1.0D && shape.getDirectionY() == 0.0D) {
         x = shape.getAnchorX();
         y = shape.getAnchorY();
         rectHeight = shape.getWidth();
         rectWidth = shape.getHeight();
         if (!strict) {
            return new Rect(x, y, rectWidth, rectHeight);
         }
      }

      // Any direction other than the four axes yields null.
      if (shape.getDirectionX() != -1.0D || shape.getDirectionY() != 0.0D) {
         return null;
      }

      // Direction (-1,0): sizes swap as for (1,0), and the rectangle lies before the anchor on
      // both axes.
      x = shape.getAnchorX() - shape.getHeight();
      y = shape.getAnchorY() - shape.getWidth();
      rectHeight = shape.getWidth();
      rectWidth = shape.getHeight();
      if (strict) {
         return null;
      }

      return new Rect(x, y, rectWidth, rectHeight);
   }

   /**
    * Axis-aligned shapes use the rectangle gap. Other shapes return 0 when they overlap rect
    * within EPSILON, otherwise the smallest distance between rect's sides and the shape's edges.
    */
   static final double rectToShapeDistance(Rect rect, Shape2 shape) {
      if (isAxisAligned(shape)) {
         return rectToRectDistance(rect, toAxisRect(shape));
      } else {
         return Shape2.intersectsRect(shape, rect, EPSILON) ? 0.0D : rectToPolygonDistance(rect, Shape2.getCorners(shape));
      }
   }

   /**
    * Overlapping rectangles are at distance 0. Otherwise the x and y gaps are combined by
    * Pythagoras: gaps 3 and 4 give 5, and a zero gap on one axis leaves the plain distance along
    * the other.
    */
   static final double rectToRectDistance(Rect first, Rect second) {
      if (Rect.intersects(first, second)) {
         return 0.0D;
      } else {
         double gapY = rectGapDistance(first, second, false);
         double gapX = rectGapDistance(first, second, true);
         return Math.sqrt(gapY * gapY + gapX * gapX);
      }
   }

   /**
    * The four corners are taken in cyclic order, so getCorners must return at least four points;
    * the result is the minimum over the four edges.
    */
   static final double shapeToSegmentDistance(Shape2 shape, LineSegment segment) {
      Point[] corners = Shape2.getCorners(shape);
      return Math.min(
            Math.min(
                  Math.min(
                        segmentToSegmentDistance(new LineSegment(corners[0], corners[1]), segment),
                        segmentToSegmentDistance(new LineSegment(corners[1], corners[2]), segment)
                  ),
                  segmentToSegmentDistance(new LineSegment(corners[2], corners[3]), segment)
            ),
            segmentToSegmentDistance(new LineSegment(corners[3], corners[0]), segment)
      );
   }

   /**
    * horizontal picks the x extents of both rectangles; otherwise the y extents are compared.
    */
   private static double rectGapDistance(Rect first, Rect second, boolean horizontal) {
      return intervalGap(
            horizontal ? first.getX() : first.getY(),
            horizontal ? first.getX() + first.getWidth() : first.getY() + first.getHeight(),
            horizontal ? second.getX() : second.getY(),
            horizontal ? second.getX() + second.getWidth() : second.getY() + second.getHeight()
      );
   }

   /**
    * Returns 0 for overlapping or touching intervals. [0,2] and [5,6] give 3, while [5,6] and
    * [0,2] give -3; the sign does not matter because rectToRectDistance squares the result.
    */
   private static double intervalGap(double start1, double end1, double start2, double end2) {
      if (end2 < start1) {
         return end2 - start1;
      } else {
         return end1 < start2 ? start2 - end1 : 0.0D;
      }
   }

   /**
    * Distance from segment (x1,y1)-(x2,y2) to segment (x3,y3)-(x4,y4), taken as the smallest
    * endpoint-to-other-segment distance. Crossing is not tested here; rectToShapeDistance rules
    * out intersection before reaching this path.
    */
   private static double crossGapDistance(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
      return Math.min(
            Math.min(
                  Math.min(
                        pointToSegmentDistance(x1, x2, y1, y2, x3, y3),
                        pointToSegmentDistance(x1, x2, y1, y2, x4, y4)
                  ),
                  pointToSegmentDistance(x3, x4, y3, y4, x1, y1)
            ),
            pointToSegmentDistance(x3, x4, y3, y4, x2, y2)
      );
   }

   /**
    * Crossing segments are at distance 0. Otherwise the closest pair of points always includes an
    * endpoint, so the minimum of the four endpoint-to-segment distances is exact.
    */
   private static double segmentToSegmentDistance(LineSegment first, LineSegment second) {
      return LineSegment.intersection(first, second) != null
            ? 0.0D
            : Math.min(
                  Math.min(
                        Math.min(
                              segmentToPointDistance(first, second.getStart()),
                              segmentToPointDistance(first, second.getEnd())
                        ),
                        segmentToPointDistance(second, first.getStart())
                  ),
                  segmentToPointDistance(second, first.getEnd())
            );
   }

   /**
    * Compares every polygon edge with the rectangle's left, right, top and bottom sides and keeps
    * the running minimum in best.
    */
   private static double rectToPolygonDistance(Rect rect, Point[] corners) {
      double right = rect.x + rect.getWidth();
      double bottom = rect.y + rect.getHeight();
      boolean strict = AbstractLayouter.isStrictMode();
      double best = Double.MAX_VALUE;
      int index = 0;

      while (index < corners.length) {
         Point current = corners[index];
         // The modulo wraps the last corner to corners[0], so the closing edge is measured too.
         Point next = corners[(index + 1) % corners.length];
         double distance = Math.min(
               Math.min(
                     Math.min(
                           Math.min(
                                 best,
                                 crossGapDistance(current.x, current.y, next.x, next.y, rect.x, rect.y, rect.x, bottom)
                           ),
                           crossGapDistance(current.x, current.y, next.x, next.y, right, rect.y, right, bottom)
                     ),
                     crossGapDistance(current.x, current.y, next.x, next.y, rect.x, rect.y, right, rect.y)
               ),
               crossGapDistance(current.x, current.y, next.x, next.y, rect.x, bottom, right, bottom)
         );
         if (strict) {
            return distance;
         }

         best = distance;
         ++index;
         if (strict) {
            break;
         }
      }

      return best;
   }

   /**
    * Axis-aligned shapes reuse the rectangle test. Other shapes return 0 when the point lies
    * inside within EPSILON, otherwise the distance to the nearest edge.
    */
   static final double shapeToPointDistance(Shape2 shape, Point point) {
      boolean strict = AbstractLayouter.isStrictMode();
      if (isAxisAligned(shape)) {
         return rectToPointDistance(toAxisRect(shape), point);
      } else {
         if (Shape2.contains(shape, point, EPSILON)) {
            return 0.0D;
         } else {
            Point[] corners = Shape2.getCorners(shape);
            double best = Double.MAX_VALUE;
            int index = 0;

            while (index < corners.length) {
               Point current = corners[index];
               Point next = corners[(index + 1) % corners.length];
               double distance = Math.min(
                     best,
                     pointToSegmentDistance(current.x, next.x, current.y, next.y, point.x, point.y)
               );
               if (strict) {
                  return distance;
               }

               best = distance;
               ++index;
               if (strict) {
                  break;
               }
            }

            return best;
         }
      }
   }

   /**
    * A point inside the rectangle is at 0. Otherwise the result is the minimum over the left,
    * right, top and bottom edges: rect (0,0,2,2) and point (5,2) give 3 from the right edge.
    */
   private static double rectToPointDistance(Rect rect, Point point) {
      if (rect.containsPointOf(point)) {
         return 0.0D;
      } else {
         double best = Double.MAX_VALUE;
         best = Math.min(best, pointToSegmentDistance(rect.x, rect.x, rect.y, rect.y + rect.getHeight(), point.x, point.y));
         best = Math.min(
               best,
               pointToSegmentDistance(rect.x + rect.getWidth(), rect.x + rect.getWidth(), rect.y, rect.y + rect.getHeight(), point.x, point.y)
         );
         best = Math.min(best, pointToSegmentDistance(rect.x, rect.x + rect.getWidth(), rect.y, rect.y, point.x, point.y));
         return Math.min(best, pointToSegmentDistance(rect.x, rect.x + rect.getWidth(), rect.y + rect.getHeight(), rect.y + rect.getHeight(), point.x, point.y));
      }
   }

   /**
    * Arguments arrive as x1, x2, y1, y2 and then the point, not as two (x, y) pairs. When dot <= 0
    * the point lies before the start, and the plain distance to the start is returned.
    */
   static final double pointToSegmentDistance(double x1, double x2, double y1, double y2, double px, double py) {
      double segmentX = x2 - x1;
      double segmentY = y2 - y1;
      double offsetX = px - x1;
      double offsetY = py - y1;
      double projectionSq = 0.0D;
      boolean lenient = AbstractLayouter.isLenient();
      double dot = offsetX * segmentX + offsetY * segmentY;
      if (dot > 0.0D) {
         // The offset is re-taken from the point to the segment end, so the same formula then
         // measures from the far end.
         offsetX = segmentX - offsetX;
         offsetY = segmentY - offsetY;
         double reverseDot = offsetX * segmentX + offsetY * segmentY;
         if (reverseDot <= 0.0D) {
            projectionSq = 0.0D;
            if (!lenient) {
               projectionSq = reverseDot * reverseDot / (segmentX * segmentX + segmentY * segmentY);
            }
         } else {
            // The point projects inside the segment, so subtracting the squared projection leaves
            // the perpendicular distance. Segment (0,0)-(4,0) and point (1,3) give 9 + 9 - 9, so
            // the result is 3.
            projectionSq = reverseDot * reverseDot / (segmentX * segmentX + segmentY * segmentY);
         }
      }

      double distanceSq = offsetX * offsetX + offsetY * offsetY - projectionSq;
      // Rounding can push the difference slightly below 0, so it is clamped before the square
      // root.
      return distanceSq < 0.0D ? 0.0D : Math.sqrt(distanceSq);
   }

   /**
    * Unpacks the segment into the x1, x2, y1, y2 order that pointToSegmentDistance expects.
    */
   static final double segmentToPointDistance(LineSegment segment, Point point) {
      return pointToSegmentDistance(
            segment.getStart().x,
            segment.getEnd().x,
            segment.getStart().y,
            segment.getEnd().y,
            point.getX(),
            point.getY()
      );
   }
}
