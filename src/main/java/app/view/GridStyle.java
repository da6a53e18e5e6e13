/*
 * Lists the grid drawing styles, each with a fixed integer code; fromCode scans values() and
 * throws IllegalArgumentException for a code no constant carries, e.g. 5.
 */
package app.view;

public enum GridStyle
{
   DOTS(0),
   CROSSES(1),
   LINES(2),
   HORIZONTAL_LINES(3),
   VERTICAL_LINES(4);

   private final int code;

   private GridStyle(int code)
   {
      this.code = code;
   }

   public int getCode()
   {
      return code;
   }

   public static final GridStyle fromCode(int code)
   {
      GridStyle[] types = values();

      for (GridStyle i : types)
      {
         if (code == i.code)
         {
            return i;
         }
      }
      throw new IllegalArgumentException("Enum has no value " + code);
   }
}
