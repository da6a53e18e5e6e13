/*
 * Turns rectangles, rotated rectangles, line segments and points into four Extent boundaries
 * ordered top, right, bottom, left, and tests two such sets for overlap. Rotated shapes are
 * slightly inflated and described by piecewise chains through their extreme corners, while
 * axis-aligned ones use their plain sides. Element2 wraps one shape, computes its boundaries once,
 * and folds the one matching an Alignment into a shared Extent. collectSideLine places that Extent
 * at a limit taken from the elements' bounds and then runs the fold over the elements, while
 * sideLine builds the same kind of Extent for one rectangle's side.
 */
package app.geometry.solver;

import app.graph2.Boundable;
import app.graph2.Extent;
import app.graph2.LineSegment;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.Rect;
import app.graph2.Shape2;
import app.graph2.Vector2D;
import app.layout.Alignment;

import java.util.Iterator;
import java.util.List;

class RegionGeometry {
   /**
    * Lengths and coordinate differences below this count as zero: shorter segments never
    * intersect, and slope and axis checks compare within it.
    */
   private static final double TOLERANCE = 0.001D;
   /**
    * Added on every side of a rotated shape before its boundaries are built, so a 10 by 0.001
    * figure becomes 10.2 by 0.201.
    */
   private static final double MARGIN = 0.1D;

   private RegionGeometry() {
   }

   /**
    * A segment of length 0.001 or less reports no intersection; longer ones are tested as a thin
    * rotated box.
    */
   static final boolean intersectsFigure(LineSegment segment, Extent[] region) {
      return segment.getLength() > TOLERANCE && overlaps(cornersOfFigure(segment), region);
   }

   static final boolean intersectsRotated(Shape2 shape, Extent[] region) {
      return overlaps(cornersOfRotated(shape), region);
   }

   /**
    * A point is tested as a 0.2 by 0.2 square centered on it.
    */
   static final boolean intersectsPoint(Point point, Extent[] region) {
      return overlaps(cornersOfRect(new Rect(point.getX() - 0.1D, point.getY() - 0.1D, 0.2D, 0.2D)), region);
   }

   /**
    * Folds each element's boundary for the alignment into extent; an element computes its corners
    * on first use.
    */
   static final void applyToElements(Extent extent, List<Object> elements, Alignment alignment) {
      String state = SolverState.current();
      Iterator iterator = elements.iterator();

      while(iterator.hasNext()) {
         ((RegionGeometry.Element2)iterator.next()).applyTo(extent, alignment);
         if (state != null) {
            break;
         }
      }

   }

   /**
    * RIGHT gives the rectangle's right side over its Y range, LEFT its left side, DOWN its bottom
    * over its X range and UP its top; any other alignment returns the unbounded starting Extent.
    */
   static final Extent sideLine(Rect rect, Alignment alignment) {
      String state = SolverState.current();
      // The start value is the most negative double for RIGHT and DOWN and the largest double for
      // the other alignments, over an unbounded range.
      Extent extent = new Extent(-1.7976931348623157E308D, Double.MAX_VALUE, isLowSide(alignment) ? -1.7976931348623157E308D : Double.MAX_VALUE);
      if (Alignment.RIGHT.equals(alignment)) {
         extent.setHorizontal(rect.y, rect.y + rect.height, rect.x + rect.width);
         if (state == null) {
            return extent;
         }
      }

      if (Alignment.LEFT.equals(alignment)) {
         extent.setVertical(rect.y, rect.y + rect.height, rect.x);
         if (state == null) {
            return extent;
         }
      }

      if (Alignment.DOWN.equals(alignment)) {
         extent.setHorizontal(rect.x, rect.x + rect.width, rect.y + rect.height);
         if (state == null) {
            return extent;
         }
      }

      if (Alignment.UP.equals(alignment)) {
         extent.setVertical(rect.x, rect.x + rect.width, rect.y);
      }

      return extent;
   }

   /**
    * With unbounded set, the line sits at the extreme value for the alignment; otherwise it sits
    * at the elements' limit, for RIGHT the smallest left edge, so rectangles at x 10 and 40 give
    * 10. The element boundaries are then folded into it.
    */
   static final Extent collectSideLine(List<Object> elements, Alignment alignment, boolean unbounded) {
      String state = SolverState.current();
      double value = 0.0D;

      compute: {
         if (unbounded) {
            value = isLowSide(alignment) ? -1.7976931348623157E308D : Double.MAX_VALUE;
            if (state == null) {
               break compute;
            }
         }

         // Starts at the opposite extreme so the first element sets the limit; an empty list
         // leaves the largest double for RIGHT and DOWN and the most negative for LEFT and UP.
         double limit = isLowSide(alignment) ? Double.MAX_VALUE : -1.7976931348623157E308D;
         Iterator iterator = elements.iterator();

         while(true) {
            if (iterator.hasNext()) {
               Rect bounds = ((RegionGeometry.Element2)iterator.next()).getBounds();
               if (state != null) {
                  break;
               }

               update: {
                  if (Alignment.RIGHT.equals(alignment)) {
                     limit = Math.min(limit, bounds.x);
                     if (state == null) {
                        break update;
                     }
                  }

                  if (Alignment.LEFT.equals(alignment)) {
                     limit = Math.max(limit, bounds.x + bounds.width);
                     if (state == null) {
                        break update;
                     }
                  }

                  if (Alignment.DOWN.equals(alignment)) {
                     limit = Math.min(limit, bounds.y);
                     if (state == null) {
                        break update;
                     }
                  }

                  if (Alignment.UP.equals(alignment)) {
                     limit = Math.max(limit, bounds.y + bounds.height);
                  }
               }

               if (state == null) {
                  continue;
               }
            }

            value = limit;
            break;
         }
      }

      Extent extent = new Extent(-1.7976931348623157E308D, Double.MAX_VALUE, value);
      applyToElements(extent, elements, alignment);
      return extent;
   }

   /**
    * RIGHT and DOWN are the sides whose unbounded value is the most negative double.
    */
   private static boolean isLowSide(Alignment alignment) {
      return Alignment.RIGHT.equals(alignment) || Alignment.DOWN.equals(alignment);
   }

   private static boolean overlaps(Extent[] first, Extent[] second) {
      Extent firstTop = first[0];
      Extent secondTop = second[0];
      Extent firstRight = first[1];
      Extent secondRight = second[1];
      Extent firstLeft = first[3];
      Extent secondLeft = second[3];
      Extent firstBottom = first[2];
      Extent secondBottom = second[2];
      // All four distances must be negative, so a single non-negative distance on either axis
      // means the two shapes do not overlap.
      return firstBottom.distanceTo(secondTop) < 0.0D && secondBottom.distanceTo(firstTop) < 0.0D && firstRight.distanceTo(secondLeft) < 0.0D && secondRight.distanceTo(firstLeft) < 0.0D;
   }

   /**
    * A segment becomes a rotated box as long as the segment and 0.001 high, placed at its start,
    * using its direction turned by minus a quarter turn as the up vector.
    */
   static final Extent[] cornersOfFigure(LineSegment segment) {
      Vector2D normal = segment.getDirection().rotate(-1.5707963267948966D);
      return cornersOfRotated(new Shape2(segment.getStart(), new NodeSize(segment.getLength(), 0.001D), normal));
   }

   /**
    * After inflation, axis-aligned or zero-sized shapes fall back to their bounding rectangle;
    * other shapes get chains through the extreme corners found by QuadBounds.
    */
   static final Extent[] cornersOfRotated(Shape2 shape) {
      Shape2 inflated = inflate(shape, MARGIN);
      if (isDegenerate(inflated)) {
         return cornersOfRect(inflated.getBounds());
      } else {
         RegionGeometry.QuadBounds bounds = new RegionGeometry.QuadBounds(inflated);
         Extent top = topChain(bounds);
         Extent bottom = bottomChain(bounds);
         Extent left = leftChain(bounds);
         Extent right = rightChain(bounds);
         return new Extent[]{top, right, bottom, left};
      }
   }

   // Extents are ordered top, right, bottom, left.
   static final Extent[] cornersOfRect(Rect rect) {
      Extent top = topEdge(rect);
      Extent bottom = bottomEdge(rect);
      Extent left = leftEdge(rect);
      Extent right = rightEdge(rect);
      return new Extent[]{top, right, bottom, left};
   }

   private static Extent topEdge(Rect rect) {
      return new Extent(rect.getX(), rect.getX() + rect.getWidth(), rect.getY());
   }

   /**
    * The top chain runs from the leftmost corner through the min-Y corner to the rightmost. For a
    * diamond with corners (0,5), (5,0), (10,5) and (5,10) it spans x 0 to 10 at value 5, with one
    * piece from x 0 starting at y 5 with slope -1 and one from x 5 starting at y 0 with slope 1.
    */
   private static Extent topChain(RegionGeometry.QuadBounds bounds) {
      Point minX = bounds.getMinX();
      Point maxX = bounds.getMaxX();
      Point minY = bounds.getMinY();
      Extent extent = new Extent(minX.x, maxX.x, Math.max(minX.y, maxX.y));
      extent.addSegment(minX.x, minY.x, minX.y, slope(minX, minY));
      extent.addSegment(minY.x, maxX.x, minY.y, slope(minY, maxX));
      return extent;
   }

   private static Extent leftEdge(Rect rect) {
      return new Extent(rect.getY(), rect.getY() + rect.getHeight(), rect.getX());
   }

   /**
    * The left chain spans the Y range from the min-Y corner through the min-X corner to the max-Y
    * corner, with each slope given as X change per unit of Y.
    */
   private static Extent leftChain(RegionGeometry.QuadBounds bounds) {
      Point minX = bounds.getMinX();
      Point maxY = bounds.getMaxY();
      Point minY = bounds.getMinY();
      Extent extent = new Extent(minY.y, maxY.y, Math.max(minY.x, maxY.x));
      extent.addSegment(minY.y, minX.y, minY.x, reciprocal(slope(minY, minX)));
      extent.addSegment(minX.y, maxY.y, minX.x, reciprocal(slope(minX, maxY)));
      return extent;
   }

   private static Extent rightEdge(Rect rect) {
      return new Extent(rect.getY(), rect.getY() + rect.getHeight(), rect.getX() + rect.getWidth());
   }

   /**
    * Like the left chain but through the max-X corner, with the start value taken as the smaller X
    * of the two end corners.
    */
   private static Extent rightChain(RegionGeometry.QuadBounds bounds) {
      Point maxX = bounds.getMaxX();
      Point maxY = bounds.getMaxY();
      Point minY = bounds.getMinY();
      Extent extent = new Extent(minY.y, maxY.y, Math.min(minY.x, maxY.x));
      extent.addSegment(minY.y, maxX.y, minY.x, reciprocal(slope(minY, maxX)));
      extent.addSegment(maxX.y, maxY.y, maxX.x, reciprocal(slope(maxX, maxY)));
      return extent;
   }

   /**
    * Turns a Y-per-X slope into X-per-Y while keeping the markers: 0 (flat) becomes
    * Double.MAX_VALUE (vertical) and the other way round, and a slope of 2 gives 0.5.
    */
   private static double reciprocal(double value) {
      return value == 0.0D ? Double.MAX_VALUE : (value == Double.MAX_VALUE ? 0.0D : 1.0D / value);
   }

   private static Extent bottomEdge(Rect rect) {
      return new Extent(rect.getX(), rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight());
   }

   /**
    * Mirror of the top chain through the max-Y corner, with the start value taken as the smaller Y
    * of its end corners.
    */
   private static Extent bottomChain(RegionGeometry.QuadBounds bounds) {
      Point minX = bounds.getMinX();
      Point maxX = bounds.getMaxX();
      Point maxY = bounds.getMaxY();
      Extent extent = new Extent(minX.x, maxX.x, Math.min(minX.y, maxX.y));
      extent.addSegment(minX.x, maxY.x, minX.y, slope(minX, maxY));
      extent.addSegment(maxY.x, maxX.x, maxY.y, slope(maxY, maxX));
      return extent;
   }

   /**
    * Axis-aligned or zero-sized shapes are handled as plain rectangles.
    */
   private static boolean isDegenerate(Shape2 shape) {
      if (isAxisAligned(shape)) {
         return true;
      }

      return shape.getHeight() == 0.0D || shape.getWidth() == 0.0D;
   }

   /**
    * A margin of 0 returns the same shape; otherwise a copy grows by the margin on each side and
    * is set back to the original center.
    */
   private static Shape2 inflate(Shape2 shape, double margin) {
      if (margin == 0.0D) {
         return shape;
      } else {
         Shape2 inflated = new Shape2(shape);
         inflated.setSize(shape.getWidth() + 2.0D * margin, shape.getHeight() + 2.0D * margin);
         inflated.setCenter(shape.getCenter().getX(), shape.getCenter().getY());
         return inflated;
      }
   }

   /**
    * Equal Y is checked first, so coincident points give 0; equal X gives Double.MAX_VALUE as the
    * marker for vertical.
    */
   private static double slope(Point from, Point to) {
      if (nearlyEqual(from.y, to.y)) {
         return 0.0D;
      }

      if (nearlyEqual(from.x, to.x)) {
         return Double.MAX_VALUE;
      }

      return (to.y - from.y) / (to.x - from.x);
   }

   private static boolean nearlyEqual(double first, double second) {
      return Math.abs(first - second) < TOLERANCE;
   }

   /**
    * True when the up vector is within 0.001 of (0, 1), (0, -1), (1, 0) or (-1, 0).
    */
   private static boolean isAxisAligned(Shape2 shape) {
      double upX = shape.getUpX();
      double upY = shape.getUpY();
      return nearlyEqual(upX, 0.0D) && (nearlyEqual(upY, 1.0D) || nearlyEqual(upY, -1.0D)) || nearlyEqual(upY, 0.0D) && (nearlyEqual(upX, 1.0D) || nearlyEqual(upX, -1.0D));
   }

   /**
    * Element for a line segment, tested as the thin inflated box built by cornersOfFigure.
    */
   private static class FigureElement extends RegionGeometry.Element2 {
      private final LineSegment figure;

      FigureElement(LineSegment figure) {
         this.figure = figure;
      }

      @Override
      Extent[] corners() {
         return RegionGeometry.cornersOfFigure(this.figure);
      }

      @Override
      public Rect getBounds() {
         return this.figure.getBounds();
      }
   }

   /**
    * Element for a rotated rectangle, whose boundaries come from cornersOfRotated.
    */
   private static class RotatedRectElement extends RegionGeometry.Element2 {
      private final Shape2 figure;

      RotatedRectElement(Shape2 figure) {
         this.figure = figure;
      }

      @Override
      Extent[] corners() {
         return RegionGeometry.cornersOfRotated(this.figure);
      }

      @Override
      public Rect getBounds() {
         return this.figure.getBounds();
      }
   }

   /**
    * Element for an axis-aligned rectangle, whose bounds are the rectangle itself.
    */
   private static class RectElement extends RegionGeometry.Element2 {
      private final Rect rect;

      RectElement(Rect rect) {
         this.rect = rect;
      }

      @Override
      Extent[] corners() {
         return RegionGeometry.cornersOfRect(this.rect);
      }

      @Override
      public Rect getBounds() {
         return this.rect;
      }
   }

   /**
    * Wraps one shape for the side-line fold; subclasses supply the four boundaries and the
    * axis-aligned bounds that serve as its Boundable box.
    */
   abstract static class Element2 implements Boundable {
      /**
       * Boundaries computed on the first applyTo call and reused by later calls.
       */
      private Extent[] cachedCorners;

      abstract Extent[] corners();

      /**
       * UP and LEFT merge with union, and RIGHT and DOWN with expandTo, each using the matching
       * boundary; any other alignment, null included, throws IllegalStateException.
       */
      void applyTo(Extent extent, Alignment alignment) {
         String state = SolverState.current();
         try {
            if (this.cachedCorners == null) {
               this.cachedCorners = this.corners();
            }
         } catch (IllegalStateException e) {
            throw passThrough(e);
         }

         try {
            if (Alignment.UP.equals(alignment)) {
               extent.union(this.cachedCorners[0]);
               if (state == null) {
                  return;
               }
            }

            if (Alignment.RIGHT.equals(alignment)) {
               extent.expandTo(this.cachedCorners[1]);
               if (state == null) {
                  return;
               }
            }

            if (Alignment.DOWN.equals(alignment)) {
               extent.expandTo(this.cachedCorners[2]);
               if (state == null) {
                  return;
               }
            }

            if (Alignment.LEFT.equals(alignment)) {
               extent.union(this.cachedCorners[3]);
               if (state == null) {
                  return;
               }
            }

            throw new IllegalStateException();
         } catch (IllegalStateException e) {
            throw passThrough(e);
         }
      }

      static final RegionGeometry.Element2 fromRect(Rect rect) {
         return new RegionGeometry.RectElement(rect);
      }

      static final RegionGeometry.Element2 fromRotated(Shape2 shape) {
         return new RegionGeometry.RotatedRectElement(shape);
      }

      static final RegionGeometry.Element2 fromFigure(LineSegment segment) {
         return new RegionGeometry.FigureElement(segment);
      }

      static final RegionGeometry.Element2 fromSegment(Point start, Point end) {
         return new RegionGeometry.FigureElement(new LineSegment(start, end));
      }

      @Override
      public Rect getBox() {
         return getBounds();
      }

      public abstract Rect getBounds();

      private static IllegalStateException passThrough(IllegalStateException e) {
         return e;
      }
   }

   /**
    * Extreme corners of a shape, used as the end and turning points of its boundary chains.
    */
   private static class QuadBounds {
      private Point minY;
      private Point maxY;
      private Point minX;
      private Point maxX;

      /**
       * Ties keep the earlier corner because the comparisons are strict; a corner that sets a new
       * max Y or min X skips the opposite check, which it could not also pass.
       */
      QuadBounds(Shape2 shape) {
         Point[] corners = Shape2.getCorners(shape);
         String state = SolverState.current();
         this.minY = corners[0];
         this.maxY = corners[0];
         this.minX = corners[0];
         this.maxX = corners[0];
         int i = 1;

         while(i < corners.length) {
            Point corner = corners[i];
            updateY: {
               if (corner.y > this.maxY.y) {
                  this.maxY = corner;
                  if (state == null) {
                     break updateY;
                  }
               }

               if (corner.y < this.minY.y) {
                  this.minY = corner;
               }
            }

            updateX: {
               if (corner.x < this.minX.x) {
                  this.minX = corner;
                  if (state == null) {
                     break updateX;
                  }
               }

               if (corner.x > this.maxX.x) {
                  this.maxX = corner;
               }
            }

            ++i;
            if (state != null) {
               break;
            }
         }

      }

      Point getMinY() {
         return this.minY;
      }

      Point getMaxY() {
         return this.maxY;
      }

      Point getMinX() {
         return this.minX;
      }

      Point getMaxX() {
         return this.maxX;
      }
   }
}
