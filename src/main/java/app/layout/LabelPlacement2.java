package app.layout;

/**
 * Describes the placement for a label.
 */
public enum LabelPlacement2 {
   NONE (0),

   NODE_LABEL (1),

   EDGE_LABEL (2),

   AUTO (3);

   private final int value;

   private LabelPlacement2 (int value) {
      this.value = value;
   }

   /**
    * Returns the numeric code for this placement.
    */
   public int getValue () {
      return value;
   }

   /**
    * Returns the constant with the given numeric placement code.
    */
   public final static LabelPlacement2 fromValue (int value) {
      // Codes outside 0 to 3 throw IllegalArgumentException instead of returning null.
      for (LabelPlacement2 p : values()) {
         if (value == p.value)
            return p;
      }
      throw new IllegalArgumentException ("Enum has no value " + value);
   }
}
