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
   ExactSegment(@Nonnull ExactPoint start, @Nonnull ExactPoint end, @Nonnull GeometryFactory factory) {
      this.start = start;
      this.end = end;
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
      return end.xNumerator().multiply(start.denominator()).subtract(start.xNumerator().multiply(end.denominator()));
   }

   @Nonnull
   BigInteger getDy() {
      return end.yNumerator().multiply(start.denominator()).subtract(start.yNumerator().multiply(end.denominator()));
   }

   @Override
   public String toString() {
      return start + "-" + end;
   }
}
