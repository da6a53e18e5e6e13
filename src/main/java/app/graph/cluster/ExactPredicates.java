/*
 * Implements geometry operations over points stored as rational coordinates, two big integer
 * numerators over one shared big integer denominator. Orientation tests and point comparators
 * first judge the sign on double approximations against an error bound, and switch to exact
 * BigInteger products when that bound cannot settle the answer. Points are built from doubles by
 * truncating to hundredths and putting both coordinates over one reduced denominator. The
 * clockwise, collinear and segment-side tests all reduce to the orientation sign. One shared
 * instance and one instance of each comparator live in static fields.
 */
package app.graph.cluster;

import java.math.BigInteger;
import java.util.Comparator;

import app.graph2.Point;
import app.graph2.Sorting;
import javax.annotation.Nonnull;

class ExactPredicates implements GeometryFactory {
   @Nonnull
   public static final ExactPredicates getInstance() {
      return INSTANCE;
   }

   @Override
   public boolean isBeyond(@Nonnull ExactPoint[] pts, @Nonnull ExactPoint p) {
      PointSequence seq = new PointSequence(pts, true, this);
      return seq.locate(p) > 0;
   }

   @Override
   public double getX(@Nonnull ExactPoint p) {
      double denominator = p.approxDenominator();
      return p.approxXNumerator() / denominator;
   }

   @Override
   public double getY(@Nonnull ExactPoint p) {
      double denominator = p.approxDenominator();
      return p.approxYNumerator() / denominator;
   }

   @Override
   @Nonnull
   public Comparator<Object> slopeComparator() {
      return SLOPE_ORDER;
   }

   @Override
   @Nonnull
   public Comparator<Object> lexicographicComparator() {
      return LEXICOGRAPHIC;
   }

   @Override
   @Nonnull
   public Comparator<Object> xComparator() {
      return X_ORDER;
   }

   @Override
   @Nonnull
   public Comparator<Object> yComparator() {
      return Y_ORDER;
   }

   // Floating point filter first; falls back to exact integer arithmetic when the result is uncertain.
   @Override
   public int orientation(@Nonnull ExactPoint p, @Nonnull ExactPoint q, @Nonnull ExactPoint r) {
      double ax = p.approxXNumerator();
      double ay = p.approxYNumerator();
      double aw = p.approxDenominator();
      double bx = q.approxXNumerator();
      double by = q.approxYNumerator();
      double bw = q.approxDenominator();
      double cx = r.approxXNumerator();
      double cy = r.approxYNumerator();
      double cw = r.approxDenominator();
      // These products bring the points to a common scale: x1/w1 and x2/w2 are compared as x1*w2
      // against x2*w1, so no division is needed.
      double by_aw = by * aw;
      double ay_bw = ay * bw;
      double cx_aw = cx * aw;
      double ax_cw = ax * cw;
      double ax_bw = ax * bw;
      double bx_aw = bx * aw;
      double ay_cw = ay * cw;
      double cy_aw = cy * aw;
      // det has the sign of the cross product (q - p) x (r - p) when denominators are positive.
      // For p=(0,0), q=(1,0), r=(0,1) with unit denominators it is (0-1)*(0-1) - 0*0 = 1, so
      // orientation returns 1 (counterclockwise).
      double det = (ax_bw - bx_aw) * (ay_cw - cy_aw) - (ay_bw - by_aw) * (ax_cw - cx_aw);
      // detSum bounds the rounding error of det as 40 times the summed term magnitudes times
      // EPSILON; a det outside plus or minus detSum decides the sign directly.
      double detSum = 40.0 * ((Math.abs(ay_bw) + Math.abs(by_aw)) * (Math.abs(ax_cw) + Math.abs(cx_aw)) + (Math.abs(ax_bw) + Math.abs(bx_aw)) * (Math.abs(ay_cw) + Math.abs(cy_aw))) * EPSILON;
      if (det > detSum) {
         return 1;
      } else if (det < -detSum) {
         return -1;
      } else if (detSum < 1.0) {
         return 0;
      } else {
         return this.exactOrientation(p, q, r);
      }
   }

   /**
    * Computes the filter's determinant exactly, written as a comparison of its two products: left
    * minus right equals det, so compareTo yields -1, 0 or 1 with the same sign convention as
    * orientation.
    */
   protected int exactOrientation(@Nonnull ExactPoint p, @Nonnull ExactPoint q, @Nonnull ExactPoint r) {
      BigInteger px = p.xNumerator();
      BigInteger py = p.yNumerator();
      BigInteger pw = p.denominator();
      BigInteger qx = q.xNumerator();
      BigInteger qy = q.yNumerator();
      BigInteger qw = q.denominator();
      BigInteger rx = r.xNumerator();
      BigInteger ry = r.yNumerator();
      BigInteger rw = r.denominator();
      return qy.multiply(pw).subtract(py.multiply(qw)).multiply(px.multiply(rw).subtract(rx.multiply(pw))).compareTo(qx.multiply(pw).subtract(px.multiply(qw)).multiply(py.multiply(rw).subtract(ry.multiply(pw))));
   }

   @Override
   @Nonnull
   public ExactSegment createSegment(@Nonnull ExactPoint p, @Nonnull ExactPoint q) {
      return new ExactSegment(p, q, this);
   }

   @Override
   @Nonnull
   public ExactPoint fromRational(@Nonnull Point p) {
      // Goes through fromDoubles, so these coordinates are also truncated to hundredths.
      return this.fromDoubles(p.x, p.y);
   }

   @Override
   @Nonnull
   public ExactPoint fromDoubles(double x_, double y_) {
      long[] x = reduceFraction(scaleToLongs(x_, PRECISION));
      long[] y = reduceFraction(scaleToLongs(y_, PRECISION));
      // g divides both reduced denominators, so (x[1]/g)*y[1] is their least common multiple, and
      // each numerator is scaled by the other fraction's denominator divided by g.
      long g = gcd(x[1], y[1]);
      BigInteger xn = toBigInteger(x[0]);
      BigInteger xd = toBigInteger(x[1] / g);
      BigInteger yn = toBigInteger(y[0]);
      BigInteger yd = toBigInteger(y[1] / g);
      return new ExactPoint(xn.multiply(yd), yn.multiply(xd), xd.multiply(toBigInteger(y[1])));
   }

   @Nonnull
   private static BigInteger toBigInteger(long x) {
      // Converts through the decimal string form; the result equals the long's value.
      return new BigInteger(Long.toString(x));
   }

   @Override
   public int sideOfSegment(@Nonnull ExactSegment side, @Nonnull ExactPoint r) {
      // Uses the segment's start and end as p and q, so a positive result means start, end, r turn
      // counterclockwise.
      return this.orientation(side.getStart(), side.getEnd(), r);
   }

   @Override
   public boolean isClockwise(@Nonnull ExactPoint p, @Nonnull ExactPoint q, @Nonnull ExactPoint r) {
      return this.orientation(p, q, r) < 0;
   }

   @Override
   public boolean isCounterClockwise(@Nonnull ExactPoint p, @Nonnull ExactPoint q, @Nonnull ExactPoint r) {
      return this.orientation(p, q, r) > 0;
   }

   @Override
   public boolean isCollinear(@Nonnull ExactPoint p, @Nonnull ExactPoint q, @Nonnull ExactPoint r) {
      return this.orientation(p, q, r) == 0;
   }

   @Override
   @Nonnull
   public Point toRational(@Nonnull ExactPoint p) {
      // Converts back through the double approximations, so the result need not equal the exact
      // rational value.
      return new Point(this.getX(p), this.getY(p));
   }

   @Nonnull
   static final long[] reduceFraction(@Nonnull long[] frac) {
      long g = gcd(frac[0], frac[1]);
      frac[0] /= g;
      frac[1] /= g;
      return frac;
   }

   /**
    * Euclid's algorithm on longs; gcd(a, 0) returns |a|. The result is never negative, so a
    * reduced fraction keeps a positive denominator, as the predicates assume.
    */
   static final long gcd(long a, long b) {
      long n = a;
      int[] flags = Diagram.flags();
      long g = b;

      while (g != 0L) {
         long rem = n % g;
         n = g;
         if (flags == null) {
            return rem;
         }

         g = rem;
      }

      return Math.abs(n);
   }

   @Nonnull
   private static long[] scaleToLongs(double x, int f) {
      // Returns {x*f truncated toward zero, f}; the cast saturates out-of-range products at the
      // long limits and turns NaN into 0.
      return new long[]{(long)(x * (double)f), (long)f};
   }

   /**
    * 2^-52, the spacing of doubles just above 1.0, used as the unit of relative rounding error in
    * every filter bound.
    */
   private static final double EPSILON = Math.pow(0.5, 52.0);
   /**
    * Scale factor for fromDoubles, keeping two decimal digits per coordinate.
    */
   private static final int PRECISION = 100;
   @Nonnull
   private static final ExactPredicates INSTANCE = new ExactPredicates();
   @Nonnull
   private static final Comparator<Object> LEXICOGRAPHIC = new LexicographicComparator();
   @Nonnull
   private static final Comparator<Object> X_ORDER = new XComparator();
   @Nonnull
   private static final Comparator<Object> Y_ORDER = new YComparator();
   @Nonnull
   private static final Comparator<Object> SLOPE_ORDER = new SlopeComparator();

   /**
    * Orders points by x, then by y, each compared as numerator times the other point's
    * denominator, so the fractions need no division.
    */
   static class LexicographicComparator implements Comparator<Object>, Sorting.NaturalMarker {
      @Override
      public int compare(@Nonnull Object op, @Nonnull Object oq) {
         ExactPoint p = (ExactPoint)op;
         ExactPoint q = (ExactPoint)oq;
         double px = p.approxXNumerator() * q.approxDenominator();
         double qx = q.approxXNumerator() * p.approxDenominator();
         double dx = px - qx;
         // The tolerance covers rounding in the two products and their difference; a dx outside it
         // returns its sign directly.
         double tolerance = 4.0 * (Math.abs(px) + Math.abs(qx)) * ExactPredicates.EPSILON;
         if (dx > tolerance) {
            return 1;
         } else if (dx < -tolerance) {
            return -1;
         } else {
            // With x tolerance below 1.0 the x values are taken as equal and y decides by the same
            // filter. Otherwise, or when the y test is inconclusive with a bound of 1.0 or more,
            // both coordinates are compared exactly.
            if (tolerance < 1.0) {
               double py = p.approxYNumerator() * q.approxDenominator();
               double qy = q.approxYNumerator() * p.approxDenominator();
               double dy = py - qy;
               double toleranceY = 4.0 * (Math.abs(py) + Math.abs(qy)) * ExactPredicates.EPSILON;
               if (dy > toleranceY) {
                  return 1;
               } else if (dy < -toleranceY) {
                  return -1;
               } else if (toleranceY < 1.0) {
                  return 0;
               }
            }

            // Exact BigInteger cross products, x first and y only on an x tie; this relies on
            // positive denominators.
            int cx = p.xNumerator().multiply(q.denominator()).compareTo(q.xNumerator().multiply(p.denominator()));
            if (cx != 0) {
               return cx;
            } else {
               return p.yNumerator().multiply(q.denominator()).compareTo(q.yNumerator().multiply(p.denominator()));
            }
         }
      }
   }

   /**
    * Applies the x step of the lexicographic filter to y alone: equal within a tolerance below 1.0
    * returns 0, otherwise the exact cross products decide.
    */
   static class YComparator implements Comparator<Object>, Sorting.NaturalMarker {
      @Override
      public int compare(@Nonnull Object op, @Nonnull Object oq) {
         ExactPoint p = (ExactPoint)op;
         ExactPoint q = (ExactPoint)oq;
         double py = p.approxYNumerator() * q.approxDenominator();
         double qy = q.approxYNumerator() * p.approxDenominator();
         double dy = py - qy;
         double tolerance = 4.0 * (Math.abs(py) + Math.abs(qy)) * ExactPredicates.EPSILON;
         if (dy > tolerance) {
            return 1;
         } else if (dy < -tolerance) {
            return -1;
         } else if (tolerance < 1.0) {
            return 0;
         } else {
            return p.yNumerator().multiply(q.denominator()).compareTo(q.yNumerator().multiply(p.denominator()));
         }
      }
   }

   /**
    * Mirror of YComparator on x coordinates.
    */
   static class XComparator implements Comparator<Object>, Sorting.NaturalMarker {
      @Override
      public int compare(@Nonnull Object op, @Nonnull Object oq) {
         ExactPoint p = (ExactPoint)op;
         ExactPoint q = (ExactPoint)oq;
         double px = p.approxXNumerator() * q.approxDenominator();
         double qx = q.approxXNumerator() * p.approxDenominator();
         double dx = px - qx;
         double tolerance = 4.0 * (Math.abs(px) + Math.abs(qx)) * ExactPredicates.EPSILON;
         if (dx > tolerance) {
            return 1;
         } else if (dx < -tolerance) {
            return -1;
         } else if (tolerance < 1.0) {
            return 0;
         } else {
            return p.xNumerator().multiply(q.denominator()).compareTo(q.xNumerator().multiply(p.denominator()));
         }
      }
   }

   /**
    * Orders segments by slope dy/dx without division; vertical segments sort after all others and
    * compare equal to each other.
    */
   static class SlopeComparator implements Comparator<Object>, Sorting.NaturalMarker {
      @Override
      public int compare(@Nonnull Object os, @Nonnull Object ot) {
         ExactSegment s = (ExactSegment)os;
         ExactSegment t = (ExactSegment)ot;
         BigInteger sx = s.getDx();
         BigInteger tx = t.getDx();
         BigInteger sy = s.getDy();
         BigInteger ty = t.getDy();
         boolean sIsVertical = sx.signum() == 0;
         boolean tIsVertical = tx.signum() == 0;
         if (!tIsVertical && !sIsVertical) {
            // Comparing sy*tx to ty*sx matches the slope order only when sx*tx is positive, so the
            // sign is flipped for opposite dx signs. For s=(dx 2, dy 1), t=(dx -1, dy -1):
            // cy=compare(-1,-2)=1, signs differ, result -1, matching slope 0.5 < 1.
            int cy = sy.multiply(tx).compareTo(ty.multiply(sx));
            int cx = sx.signum() * tx.signum();
            return cx < 0 ? -cy : cy;
         } else if (tIsVertical && sIsVertical) {
            return 0;
         } else {
            return tIsVertical ? -1 : 1;
         }
      }
   }
}
