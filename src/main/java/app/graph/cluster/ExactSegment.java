package app.graph.cluster;

import java.math.BigInteger;

import javax.annotation.Nonnull;

/**
 * A directed segment between two exact points. Its direction (dx, dy) is scaled by the product of
 * the end points' (positive) denominators, so it has the signs and the slope of the real one.
 */
final class ExactSegment {
   @Nonnull
   private final ExactPoint start;
   @Nonnull
   private final ExactPoint end;
   @Nonnull
   private final BigInteger dx;
   @Nonnull
   private final BigInteger dy;
   @Nonnull
   private final GeometryFactory factory;
   ExactSegment(@Nonnull ExactPoint start, @Nonnull ExactPoint end, @Nonnull GeometryFactory factory) {
      this.start = start;
      this.end = end;
      // This is the real difference times both denominators. Example: start (1, 0, 2), that is x =
      // 0.5, and end (3, 0, 1), that is x = 3, give dx = 3*2 - 1*1 = 5, which is 2.5 times 2.
      this.dx = end.xNumerator().multiply(start.denominator()).subtract(start.xNumerator().multiply(end.denominator()));
      this.dy = end.yNumerator().multiply(start.denominator()).subtract(start.yNumerator().multiply(end.denominator()));
      this.factory = factory;
   }

   /** True when the point lies on the segment, its ends included. */
   boolean contains(@Nonnull ExactPoint p) {
      return new PointSequence(new ExactPoint[] {start, end}, false, factory).locate(p) == 0;
   }

   /**
    * The one point that this segment and the other one share, null when they share none or lie
    * on one line.
    */
   ExactPoint intersect(@Nonnull ExactSegment other) {
      // A zero cross product means the segments are parallel or collinear, so there is no single
      // shared point.
      BigInteger cross = dx.multiply(other.dy).subtract(dy.multiply(other.dx));
      if (cross.signum() == 0) {
         return null;
      }
      // other's start less this one's start, over the product a of their denominators
      BigInteger w = start.denominator();
      BigInteger a = other.start.denominator().multiply(w);
      BigInteger ax = other.start.xNumerator().multiply(w).subtract(start.xNumerator().multiply(other.start.denominator()));
      BigInteger ay = other.start.yNumerator().multiply(w).subtract(start.yNumerator().multiply(other.start.denominator()));
      // the point is start + t (end - start), with t = n * (w * end's denominator) / d
      BigInteger n = ax.multiply(other.dy).subtract(ay.multiply(other.dx));
      BigInteger d = a.multiply(cross);
      BigInteger x = start.xNumerator().multiply(d).add(w.multiply(n).multiply(dx));
      BigInteger y = start.yNumerator().multiply(d).add(w.multiply(n).multiply(dy));
      BigInteger h = w.multiply(d);
      // h can be negative because cross can be. Negating all three keeps the point and gives the
      // positive denominator that ExactPoint requires.
      if (h.signum() < 0) {
         x = x.negate();
         y = y.negate();
         h = h.negate();
      }
      // Dividing by the gcd keeps the numbers small. h is nonzero here, since w, a and cross are
      // nonzero, so g is positive.
      BigInteger g = x.gcd(y).gcd(h);
      ExactPoint p = new ExactPoint(x.divide(g), y.divide(g), h.divide(g));
      // The crossing of the two lines may lie beyond either segment; contains checks both.
      return contains(p) && other.contains(p) ? p : null;
   }

   @Nonnull
   ExactPoint getStart() {
      return start;
   }

   @Nonnull
   ExactPoint getEnd() {
      return end;
   }

   @Nonnull
   BigInteger getDx() {
      return dx;
   }

   @Nonnull
   BigInteger getDy() {
      return dy;
   }

   @Override
   public String toString() {
      return start + "-" + end;
   }
}
