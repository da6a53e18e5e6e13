package app.graph;

/**
 * The curve styles of RoutingOptions; each constant's int is its stored form, so the values must
 * stay unique.
 */
public enum Probe {
   /**
    * The int is the stored form; renumbering a constant changes how stored values read back.
    */
   STRAIGHT(0),
   CURVED(1),
   ON_CIRCLE(2);

   private final int value;

   Probe(int aValue) {
      value = aValue;
   }

   public int getValue() {
      return value;
   }

   /**
    * Linear search by stored value; an unknown value throws IllegalArgumentException.
    */
   public static final Probe fromValue(int i) {
      for (Probe v : values()) {
         if (i == v.value)
            return v;
      }
      throw new IllegalArgumentException("Enum has no value " + i);
   }
}
