package app.graph.cluster;

import java.math.BigInteger;

import javax.annotation.Nonnull;

/**
 * A point with exact rational coordinates in homogeneous form: (x / w, y / w) with a positive
 * denominator w, as {@link ExactPredicates#fromDoubles(double, double)} makes them. The double
 * approximations feed the floating point filters of the predicates.
 */
final class ExactPoint {
   @Nonnull
   private final BigInteger x;
   @Nonnull
   private final BigInteger y;
   @Nonnull
   private final BigInteger w;
   private final double approxX;
   private final double approxY;
   private final double approxW;

   ExactPoint(@Nonnull BigInteger x, @Nonnull BigInteger y, @Nonnull BigInteger w) {
      this.x = x;
      this.y = y;
      this.w = w;
      // The approximations are computed once, here. doubleValue rounds, and gives infinity for
      // values past the double range.
      this.approxX = x.doubleValue();
      this.approxY = y.doubleValue();
      this.approxW = w.doubleValue();
   }

   @Nonnull
   BigInteger xNumerator() {
      return x;
   }

   @Nonnull
   BigInteger yNumerator() {
      return y;
   }

   @Nonnull
   BigInteger denominator() {
      return w;
   }

   double approxXNumerator() {
      return approxX;
   }

   double approxYNumerator() {
      return approxY;
   }

   double approxDenominator() {
      return approxW;
   }

   @Override
   public String toString() {
      // Shows the quotient of the rounded values, not the exact point.
      return "(" + approxX / approxW + ", " + approxY / approxW + ")";
   }
}
