/*
 * Five node kinds with explicit integer codes from 0 to 4, mapped back by fromValue through a scan
 * of values(). Any code without a constant throws IllegalArgumentException. SimpleEdgeBuilder
 * casts these codes to byte and passes them to getSizeForType, where 4, 3 and 2 choose the
 * connector, proxy-reference and proxy sizes.
 */
package app.cache.index;

public enum NodeType {
   NORMAL(0),
   GROUP(1),
   PROXY(2),
   PROXY_REFERENCE(3),
   CONNECTOR(4);

   /**
    * An explicit code, independent of the ordinal; it does not line up with the code of the
    * same-named constant in NodeRole.
    */
   private final int value;

   private NodeType(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   public static final NodeType fromValue(int value) {
      NodeType[] types = values();
      String[] table = GraphIndex.getStringTable();
      int length = types.length;
      int i = 0;
      String[] flags = table;
      while(i < length) {
         NodeType e = types[i];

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

      // Reached for any code outside 0 to 4, for example 7.
      throw new IllegalArgumentException("Enum has no value " + value);
   }

   private static IllegalArgumentException rethrow(IllegalArgumentException ex) {
      return ex;
   }
}
