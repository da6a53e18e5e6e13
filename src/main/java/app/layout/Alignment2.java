/*
 * Maps four alignment constants to fixed ints from -1 to 2, and fromValue finds a constant by its
 * int, so fromValue(2) gives DISTRIBUTED and fromValue(3) throws.
 */
package app.layout;

public enum Alignment2 {
   LEADING(-1), CENTERED(0), TRAILING(1), DISTRIBUTED(2);

   Alignment2(int value) {
      this.value = value;
   }

   private final int value;

   public int getValue() {
      return value;
   }

   public static final Alignment2 fromValue(int value) {
      for (Alignment2 v : values()) {
         if (value == v.value) return v;
      }

      throw new IllegalArgumentException("Enum has no value " + value);
   }
}
