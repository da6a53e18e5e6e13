/*
 * Four roles with explicit integer codes from 0 to 3. fromValue scans values() for the constant
 * whose code equals its argument and throws IllegalArgumentException for a code it does not find,
 * for example 5. The codes differ from NodeType for constants with the same name: CONNECTOR is 1
 * here and 4 there.
 */
package app.cache.index;

public enum NodeRole {
   NORMAL(0),
   CONNECTOR(1),
   PROXY_REFERENCE(2),
   PROXY(3);

   /**
    * The code is stored separately from the ordinal, so reordering the constants does not change
    * the code that fromValue matches.
    */
   private final int value;

   private NodeRole(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   public static final NodeRole fromValue(int value) {
      NodeRole[] roles = values();
      String[] table = GraphIndex.getStringTable();
      int length = roles.length;
      String[] flags = table;
      int i = 0;
      while(i < length) {
         NodeRole e = roles[i];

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

      // Reached for any code that no constant carries, including negative values.
      throw new IllegalArgumentException("Enum has no value " + value);
   }

   private static IllegalArgumentException rethrow(IllegalArgumentException ex) {
      return ex;
   }
}
