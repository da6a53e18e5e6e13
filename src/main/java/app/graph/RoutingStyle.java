/*
 * Defines two routing styles with codes 0 and 1. fromValue returns the constant with a matching
 * code and throws IllegalArgumentException otherwise, so a stored 2 cannot be read back.
 */
package app.graph;

import app.graph2.Guard;

public enum RoutingStyle {
   STRAIGHT(0),
   CURVED(1);

   private final int value;

   RoutingStyle(int aValue) {
      value = aValue;
   }

   public int getValue() {
      return value;
   }

   public static final RoutingStyle fromValue(int i) {
      RoutingStyle[] values = values();
      int length = values.length;
      int[] guard = Guard.getGuard();
      int i1 = 0;
      while (i1 < length) {
         RoutingStyle v = values[i1];
         if (i == v.value)
            return v;
         i1++;
         if (guard == null)
            break;
      }
      throw new IllegalArgumentException("Enum has no value " + i);
   }
}
