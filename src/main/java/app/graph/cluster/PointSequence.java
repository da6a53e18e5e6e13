package app.graph.cluster;

import java.util.Comparator;

import javax.annotation.Nonnull;

/**
 * A sequence of exact points, the border of a polygon when closed (the last point joins the
 * first). It locates points against the border with the exact predicates of its geometry.
 */
final class PointSequence {
   @Nonnull
   private final ExactPoint[] points;
   private final boolean closed;
   @Nonnull
   private final GeometryFactory geometry;

   PointSequence(@Nonnull ExactPoint[] points, boolean closed, @Nonnull GeometryFactory geometry) {
      this.points = points;
      this.closed = closed;
      this.geometry = geometry;
   }

   /**
    * Returns 0 when p lies on the border, -1 when it lies inside (a nonzero winding number) and 1
    * when it lies beyond the border.
    */
   int locate(@Nonnull ExactPoint p) {
      Comparator<Object> byX = geometry.xComparator();
      Comparator<Object> byY = geometry.yComparator();
      int winding = 0;
      int n = points.length;
      // An open sequence has no closing segment from the last point back to the first.
      int last = closed ? n : n - 1;
      for (int i = 0; i < last; i++) {
         ExactPoint a = points[i];
         // The modulo wraps only for the closing segment of a closed sequence.
         ExactPoint b = points[(i + 1) % n];
         int side = geometry.orientation(a, b, p);
         // Collinear with the segment and inside both of its coordinate ranges means p lies on it.
         if (side == 0 && between(byX, a, b, p) && between(byY, a, b, p)) {
            return 0;
         }
         // Upward segments with a positive orientation add one and downward ones with a negative
         // orientation subtract one; the half-open bounds count a vertex at p's height only once.
         if (byY.compare(a, p) <= 0) {
            if (byY.compare(b, p) > 0 && side > 0) {
               winding++;
            }
         } else if (byY.compare(b, p) <= 0 && side < 0) {
            winding--;
         }
      }
      return winding != 0 ? -1 : 1;
   }

   private static boolean between(@Nonnull Comparator<Object> order, @Nonnull ExactPoint a, @Nonnull ExactPoint b, @Nonnull ExactPoint p) {
      // The product is zero or negative when p lies between a and b in this order, the ends
      // included.
      return order.compare(a, p) * order.compare(b, p) <= 0;
   }
}
