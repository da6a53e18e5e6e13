/*
 * Holds three minimum segment lengths, first and last defaulting to 15 and inner to 0; each setter
 * throws IllegalArgumentException for a negative value. copy goes through the setters, so the copy
 * passes the same checks. It also owns a static flag shared by every caller in the package: the
 * static initializer sets it, and several classes branch on isInitialized or needsInitialization.
 */
package A.A.A.C.I;

import javax.annotation.Nonnull;

public class SegmentLengths {
   private double minInnerSegment;
   private double minFirstSegment;
   private double minLastSegment;
   /**
    * Global, not per instance: setInitialized changes behavior everywhere the flag is read.
    */
   private static boolean _$isInitialized;

   public SegmentLengths() {
      this.minInnerSegment = 0.0D;
      this.minFirstSegment = 15.0D;
      this.minLastSegment = 15.0D;
   }

   public double getMinInnerSegment() {
      return this.minInnerSegment;
   }

   public void setMinInnerSegment(double value) {
      byte negative = 0;
      // Zero is accepted; NaN is not below zero and passes too.
      if (value < 0.0D) {
         negative = 1;
      }

      if (negative != 0) {
         throw new IllegalArgumentException();
      } else {
         this.minInnerSegment = value;
      }
   }

   public double getMinFirstSegment() {
      return this.minFirstSegment;
   }

   public void setMinFirstSegment(double value) {
      byte negative = 0;
      if (value < 0.0D) {
         negative = 1;
      }

      if (negative != 0) {
         throw new IllegalArgumentException("Negative minimum first segment length: " + value);
      } else {
         this.minFirstSegment = value;
      }
   }

   public double getMinLastSegment() {
      return this.minLastSegment;
   }

   public void setMinLastSegment(double value) {
      byte negative = 0;
      if (value < 0.0D) {
         negative = 1;
      }

      if (negative != 0) {
         throw new IllegalArgumentException("Negative minimum last segment length: " + value);
      } else {
         this.minLastSegment = value;
      }
   }

   @Nonnull
   public SegmentLengths copy() {
      SegmentLengths copy = new SegmentLengths();
      copy.setMinFirstSegment(this.getMinFirstSegment());
      copy.setMinLastSegment(this.getMinLastSegment());
      copy.setMinInnerSegment(this.getMinInnerSegment());
      return copy;
   }

   public static void setInitialized(boolean value) {
      _$isInitialized = value;
   }

   public static boolean isInitialized() {
      return _$isInitialized;
   }

   public static boolean needsInitialization() {
      return !isInitialized();
   }

   static {
      // Runs once at class load, so the flag reads true until setInitialized(false) is called.
      if(needsInitialization()) {
         setInitialized(true);
      }

   }
}
