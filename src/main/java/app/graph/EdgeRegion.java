/*
 * Maps each edge region to a fixed integer code and back. fromValue scans the constants in order
 * and throws IllegalArgumentException for a code none of them has, such as 4.
 */
package app.graph;

import app.graph2.Guard;

public enum EdgeRegion {
   INTERIOR(0),
   AUTOMATIC(1),
   EXTERIOR(2),
   MARKED_EXTERIOR(3);

   private final int value;

   EdgeRegion(int aValue) {
      value = aValue;
   }

   public int getValue() {
      return value;
   }

   public static final EdgeRegion fromValue(int i) {
      EdgeRegion[] values = values();
      int[] guard = Guard.getGuard();
      int length = values.length;
      int i1 = 0;
      while (i1 < length) {
         EdgeRegion v = values[i1];
         if (i == v.value)
            return v;
         i1++;
         if (guard == null)
            break;
      }
      throw new IllegalArgumentException("Enum has no value " + i);
   }
}
