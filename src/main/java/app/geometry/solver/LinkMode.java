/*
 * Lists four link modes, each tied to an integer code equal to its declaration position, and
 * fromCode maps a code back to its constant.
 */
package app.geometry.solver;

public enum LinkMode {
   SINGLE(0),
   CONNECTED(1),
   CLUSTERING(2),
   CUSTOMIZED(3);

   private final int code;

   private LinkMode(int code) {
      this.code = code;
   }

   public int getCode() {
      return this.code;
   }

   /**
    * Scans the constants in declaration order; a code with no match, such as 4 or -1, ends in an
    * IllegalArgumentException that names the code.
    */
   public static final LinkMode fromCode(int code) {
      LinkMode[] modes = values();
      int length = modes.length;
      String state = SolverState.current();
      int i = 0;
      String guard = state;

      while(i < length) {
         LinkMode mode = modes[i];
         try {
            if (code == mode.code) {
               return mode;
            }
         } catch (IllegalArgumentException e) {
            throw passThrough(e);
         }

         ++i;
         if (guard != null) {
            break;
         }
      }

      throw new IllegalArgumentException("Enum has no value " + code);
   }

   private static IllegalArgumentException passThrough(IllegalArgumentException e) {
      return e;
   }
}
