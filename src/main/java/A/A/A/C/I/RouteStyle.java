/*
 * Route styles with fixed int codes; fromValue maps a code back by linear search and throws
 * IllegalArgumentException naming the value when no style matches, for example 3.
 */
package A.A.A.C.I;

public enum RouteStyle {
   ORTHOGONAL(0),
   OCTILINEAR(1),
   POLYLINE(2);

   private final int value;

   private RouteStyle(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   public static final RouteStyle fromValue(int value) {
      RouteStyle[] styles = values();
      boolean guard = SegmentLengths.isInitialized();
      int index = 0;

      for(int count = styles.length; index < count; ++index) {
         RouteStyle style = styles[index];

         // The catch rethrows the caught exception unchanged through unwrap.
         try {
            if(value == style.value) {
               return style;
            }
         } catch (IllegalArgumentException e) {
            throw unwrap(e);
         }

         if(!guard) {
            break;
         }
      }

      throw new IllegalArgumentException("Enum has no value " + value);
   }

   private static IllegalArgumentException unwrap(IllegalArgumentException e) {
      return e;
   }
}
