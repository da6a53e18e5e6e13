/*
 * Gives four directions plus ANY as single-bit ints, with ANY as 0; fromValue matches only exact
 * values, so a combined value such as 5 (NORTH plus EAST) throws.
 */
package app.layout;

public enum Compass {
   ANY(0), NORTH(1), SOUTH(2), EAST(4), WEST(8);

   Compass(int value) {
      this.value = value;
   }

   private final int value;

   public int getValue() {
      return value;
   }

   public static final Compass fromValue(int value) {
      for (Compass v : values()) {
         if (value == v.value) return v;
      }

      throw new IllegalArgumentException("Enum has no value " + value);
   }
}
