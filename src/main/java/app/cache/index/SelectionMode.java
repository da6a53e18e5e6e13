/*
 * Three selection modes with explicit integer codes from 0 to 2. fromValue returns the constant
 * whose code equals its argument and throws IllegalArgumentException for any other code, such as
 * 3.
 */
package app.cache.index;

public enum SelectionMode {
   IGNORE(0),
   ORIGINAL_NODES_ONLY(1),
   ALL_NODES(2);

   /**
    * Stored separately from the ordinal, so the codes stay fixed if the constants are reordered.
    */
   private final int value;

   private SelectionMode(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   public static final SelectionMode fromValue(int value) {
      SelectionMode[] modes = values();
      String[] table = GraphIndex.getStringTable();
      int length = modes.length;
      String[] flags = table;
      int i = 0;
      while(i < length) {
         SelectionMode e = modes[i];

         try {
            if(value == e.value) {
               return e;
            }
         } catch (IllegalArgumentException ex) {
            throw rethrow(ex);
         }

         ++i;
         if(flags != null) {
            break;
         }
      }

      // Reached for any code without a matching constant, including negative values.
      throw new IllegalArgumentException("Enum has no value " + value);
   }

   private static IllegalArgumentException rethrow(IllegalArgumentException ex) {
      return ex;
   }
}
