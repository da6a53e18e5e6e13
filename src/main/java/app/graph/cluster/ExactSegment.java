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
   ExactSegment(@Nonnull ExactPoint start, @Nonnull ExactPoint end, @Nonnull GeometryFactory factory) {
      this.start = start;
      this.end = end;
      this.dx = end.xNumerator().multiply(start.denominator()).subtract(start.xNumerator().multiply(end.denominator()));
      this.dy = end.yNumerator().multiply(start.denominator()).subtract(start.yNumerator().multiply(end.denominator()));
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
