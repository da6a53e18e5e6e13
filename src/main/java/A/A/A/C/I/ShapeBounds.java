/*
 * Turns a shape into one-sided outlines, each an Extent over an x or y range. Shapes that are
 * axis-aligned or have zero width or height fall back to a flat outline taken from the bounding
 * box. For other shapes the Extremes helper finds the corners with the smallest and largest x and
 * y. The outline then spans the range between two of them, plus two straight segments meeting at a
 * third corner. Outlines indexed by y store slopes as dx/dy, so slopes from slopeBetween go
 * through reciprocal.
 */
package A.A.A.C.I;

import app.graph2.Extent;
import app.graph2.Point;
import app.graph2.Rect;
import app.graph2.Shape2;

class ShapeBounds {
   private static final double EPSILON = 0.001D;

   private ShapeBounds() {
   }

   /**
    * This outline runs over x from the leftmost to the rightmost corner, through the corner with
    * the smallest y.
    */
   static final Extent leftBounds(Shape2 shape) {
      if(isDegenerate(shape)) {
         Rect box = shape.getBox();
         return new Extent(box.getMinX(), box.getMinX() + box.getWidth(), box.getMinY());
      } else {
         ShapeBounds.Extremes extremes = new ShapeBounds.Extremes(shape);
         Point left = extremes.getLeft();
         Point right = extremes.getRight();
         Point bottom = extremes.getBottom();
         Extent extent = new Extent(left.x, right.x, Math.max(left.y, right.y));
         extent.addSegment(left.x, bottom.x, left.y, slopeBetween(left, bottom));
         extent.addSegment(bottom.x, right.x, bottom.y, slopeBetween(bottom, right));
         return extent;
      }
   }

   /**
    * Runs over y from the lowest to the highest corner, through the leftmost corner, with inverted
    * slopes.
    */
   static final Extent topBounds(Shape2 shape) {
      if(isDegenerate(shape)) {
         Rect box = shape.getBox();
         return new Extent(box.getMinY(), box.getMinY() + box.getHeight(), box.getMinX());
      } else {
         ShapeBounds.Extremes extremes = new ShapeBounds.Extremes(shape);
         Point left = extremes.getLeft();
         Point top = extremes.getTop();
         Point bottom = extremes.getBottom();
         Extent extent = new Extent(bottom.y, top.y, Math.max(bottom.x, top.x));
         extent.addSegment(bottom.y, left.y, bottom.x, reciprocal(slopeBetween(bottom, left)));
         extent.addSegment(left.y, top.y, left.x, reciprocal(slopeBetween(left, top)));
         return extent;
      }
   }

   /**
    * Like topBounds but through the rightmost corner, starting from the smaller x of the bottom
    * and top corners.
    */
   static final Extent rightBounds(Shape2 shape) {
      if(isDegenerate(shape)) {
         Rect box = shape.getBox();
         return new Extent(box.getMinY(), box.getMinY() + box.getHeight(), box.getMinX() + box.getWidth());
      } else {
         ShapeBounds.Extremes extremes = new ShapeBounds.Extremes(shape);
         Point right = extremes.getRight();
         Point top = extremes.getTop();
         Point bottom = extremes.getBottom();
         Extent extent = new Extent(bottom.y, top.y, Math.min(bottom.x, top.x));
         extent.addSegment(bottom.y, right.y, bottom.x, reciprocal(slopeBetween(bottom, right)));
         extent.addSegment(right.y, top.y, right.x, reciprocal(slopeBetween(right, top)));
         return extent;
      }
   }

   private static double reciprocal(double value) {
      // Swaps the two markers slopeBetween uses, 0 for horizontal and MAX_VALUE for vertical, so a
      // vertical dy/dx becomes a horizontal dx/dy; otherwise it returns 1/value, so 2 becomes 0.5.
      return value == 0.0D?Double.MAX_VALUE:(value == Double.MAX_VALUE?0.0D:1.0D / value);
   }

   /**
    * Runs over x through the corner with the largest y, starting from the smaller y of the
    * leftmost and rightmost corners.
    */
   static final Extent bottomBounds(Shape2 shape) {
      if(isDegenerate(shape)) {
         Rect box = shape.getBox();
         return new Extent(box.getMinX(), box.getMinX() + box.getWidth(), box.getMinY() + box.getHeight());
      } else {
         ShapeBounds.Extremes extremes = new ShapeBounds.Extremes(shape);
         Point left = extremes.getLeft();
         Point right = extremes.getRight();
         Point top = extremes.getTop();
         Extent extent = new Extent(left.x, right.x, Math.min(left.y, right.y));
         extent.addSegment(left.x, top.x, left.y, slopeBetween(left, top));
         extent.addSegment(top.x, right.x, top.y, slopeBetween(top, right));
         return extent;
      }
   }

   private static boolean isDegenerate(Shape2 shape) {
      return isAxisAligned(shape)?true:shape.getWidth() == 0.0D || shape.getHeight() == 0.0D;
   }

   private static double slopeBetween(Point from, Point to) {
      // The y test comes first, so coinciding points count as horizontal with slope 0; (0,0) to
      // (2,4) gives 2.
      return nearlyEqual(from.y, to.y)?0.0D:(nearlyEqual(from.x, to.x)?Double.MAX_VALUE:(to.y - from.y) / (to.x - from.x));
   }

   private static boolean nearlyEqual(double a, double b) {
      return Math.abs(a - b) < 0.001D;
   }

   private static boolean isAxisAligned(Shape2 shape) {
      double dirX = shape.getDirectionX();
      double dirY = shape.getDirectionY();
      // A direction counts as axis-aligned when each component is within 0.001 of (0, ±1) or of
      // (±1, 0).
      return nearlyEqual(dirX, 0.0D) && (nearlyEqual(dirY, 1.0D) || nearlyEqual(dirY, -1.0D))?true:nearlyEqual(dirY, 0.0D) && (nearlyEqual(dirX, 1.0D) || nearlyEqual(dirX, -1.0D));
   }

   // Corner points of a shape with the smallest and largest x and y.
   private static class Extremes {
      private Point rightPoint;
      private Point topPoint;
      private Point bottomPoint;
      private Point leftPoint;

      Extremes(Shape2 shape) {
         Point[] corners = Shape2.corners(shape);
         // All four start at the first corner, so an empty corner array throws
         // ArrayIndexOutOfBoundsException here.
         this.leftPoint = corners[0];
         this.rightPoint = corners[0];
         this.topPoint = corners[0];
         this.bottomPoint = corners[0];
         boolean guard = SegmentLengths.isInitialized();
         int index = 1;

         for(int count = corners.length; index < count; ++index) {
            Point corner = corners[index];
            vertical: {
               // Strict comparisons keep the earliest corner on ties. Since topPoint.y never falls
               // below bottomPoint.y, a corner that raises the top can't lower the bottom, so
               // skipping that test loses nothing; the same holds for left and right.
               if(corner.y > this.topPoint.y) {
                  this.topPoint = corner;
                  if(guard) {
                     break vertical;
                  }
               }

               if(corner.y < this.bottomPoint.y) {
                  this.bottomPoint = corner;
               }
            }

            horizontal: {
               if(corner.x < this.leftPoint.x) {
                  this.leftPoint = corner;
                  if(guard) {
                     break horizontal;
                  }
               }

               if(corner.x > this.rightPoint.x) {
                  this.rightPoint = corner;
               }
            }

            if(!guard) {
               break;
            }
         }

      }

      public Point getBottom() {
         return this.bottomPoint;
      }

      public Point getTop() {
         return this.topPoint;
      }

      public Point getLeft() {
         return this.leftPoint;
      }

      public Point getRight() {
         return this.rightPoint;
      }
   }
}
