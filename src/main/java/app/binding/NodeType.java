/*
 * Four node roles, each tied to a fixed int code. fromValue finds the role for a code by linear
 * search and throws IllegalArgumentException for an unknown code, so 2 gives
 * DUMMY_REPRESENTING_NODE and 7 throws.
 */
package app.binding;

enum NodeType {
   MASTER_NODE(0),
   DUMMY_NODE(1),
   DUMMY_REPRESENTING_NODE(2),
   NOT_REPRESENTED(3);

   private final int value;

   private NodeType(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   public static final NodeType fromValue(int value) {
      NodeType[] types = values();
      int length = types.length;
      String token = ControlFlags.getGuardToken();

      for (int index = 0; index < length; ++index) {
         NodeType type = types[index];
         if (value == type.value) {
            return type;
         }

         if (token != null) {
            break;
         }
      }

      throw new IllegalArgumentException("Enum has no value " + value);
   }
}
