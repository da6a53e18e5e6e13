package app.layout;

public enum Link {
   /**
    * The numeric codes are explicit, so reordering the constants does not change the values
    * returned by getValue or accepted by fromValue.
    */
   KEEP_PORT (0),

   ORGANIC (1);

   private final int value;

   /**
    * Create a new instance.
    */
   private Link (int value) {
      this.value = value;
   }

   /**
    * Returns the numeric value for this constant.
    */
   public int getValue () {
      return value;
   }

   /**
    * Returns the constant with the given numeric value.
    * 
    * @param value
    *           a "raw" value
    * @return an enum value
    * @throws IllegalArgumentException
    *            if the enumeration has no such value.
    */
   public final static Link fromValue (int value) {
      // Only 0 and 1 are valid, and anything else throws IllegalArgumentException.
      for (Link val : values()) {
         if (value == val.value) {
            return val;
         }
      }
      throw new IllegalArgumentException ("Enum has no value " + value);
   }
}
