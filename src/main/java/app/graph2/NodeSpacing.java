/*
 * Immutable four-sided spacing with value equality; the constructor takes top, right, bottom,
 * left, while create takes top, left, bottom, right and reorders them.
 */
package app.graph2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.util.ClassNames;

public class NodeSpacing implements Cloneable {
   public final double top;
   public final double left;
   public final double bottom;
   public final double right;

   public NodeSpacing(double top, double right, double bottom, double left) {
      this.top = top;
      this.left = left;
      this.bottom = bottom;
      this.right = right;
   }

   @Nonnull
   public static final NodeSpacing create(double top, double left, double bottom, double right) {
      // The argument order differs from the constructor's; swapping the two calls would exchange
      // left and right.
      return new NodeSpacing(top, right, bottom, left);
   }

   @Override
   public int hashCode() {
      // Each step casts to int and drops fractions: top 1.5, left 2, bottom 0, right 0 gives 1,
      // then 33, 1023 and finally 31713.
      return (int)(31 * (int)(31 * (int)(31 * (int)this.top + this.left) + this.bottom) + this.right);
   }

   @Override
   public boolean equals(@Nullable Object o) {
      try {
         if (o == this) {
            return true;
         } else if (o instanceof NodeSpacing) {
            NodeSpacing other;
            boolean result;
            done: {
               differs: {
                  other = (NodeSpacing)o;
                  // Doubles compare with !=, so NaN in any field makes an equal-valued copy
                  // unequal, while 0.0 and -0.0 match.
                  if (other.left != this.left) {
                     break differs;
                  }

                  if (other.bottom != this.bottom) {
                     break differs;
                  }

                  if (other.right != this.right) {
                     break differs;
                  }

                  if (other.top != this.top) {
                     break differs;
                  }

                  result = true;
                  break done;
               }

               result = false;
            }

            return result;
         } else {
            return false;
         }
      } catch (RuntimeException e) {
         // unwrap returns its argument, so the exception propagates unchanged.
         throw unwrap(e);
      }
   }

   @Nonnull
   @Override
   public NodeSpacing clone() {
      try {
         // The class implements Cloneable, so Object.clone succeeds and returns a shallow copy of
         // the four doubles; the catch only satisfies the checked exception.
         return (NodeSpacing)super.clone();
      } catch (CloneNotSupportedException e) {
         throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
      }
   }

   @Nonnull
   @Override
   public String toString() {
      return ClassNames.nameOf(this.getClass()) + "[top=" + this.top + ";left=" + this.left + ";bottom=" + this.bottom + ";right=" + this.right + ']';
   }

   private static RuntimeException unwrap(RuntimeException e) {
      return e;
   }
}
