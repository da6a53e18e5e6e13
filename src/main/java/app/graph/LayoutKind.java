/*
 * Pairs each layout kind with an integer code from 0 to 3 and turns a code back into its constant
 * by a linear scan; any other code, such as -1, makes fromValue throw IllegalArgumentException.
 */
package app.graph;

import app.graph2.Guard;

public enum LayoutKind {
   CYCLE(0),
   DISK(1),
   ORGANIC(2),
   COMPACT_DISK(3);

   private final int value;

   LayoutKind(int aValue) {
      value = aValue;
   }

   public int getValue() {
      return value;
   }

   public static final LayoutKind fromValue(int i) {
      LayoutKind[] values = values();
      int[] guard = Guard.getGuard();
      int length = values.length;
      int i1 = 0;
      while (i1 < length) {
         LayoutKind v = values[i1];
         if (i == v.value)
            return v;
         i1++;
         if (guard == null)
            break;
      }
      throw new IllegalArgumentException("Enum has no value " + i);
   }
}
