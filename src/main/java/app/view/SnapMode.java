/*
 * Two snapping modes, each tied to an integer code; fromCode returns the constant with that code
 * and throws IllegalArgumentException for any other value, e.g. 2.
 */
package app.view;

public enum SnapMode
{
   STRICT(0),
   TOWARDS_LIMIT(1);

   private final int code;

   private SnapMode(int code)
   {
      this.code = code;
   }

   public int getCode()
   {
      return code;
   }

   public static final SnapMode fromCode(int code)
   {
      SnapMode[] types = values();
      for (SnapMode i : types)
      {
         if (code == i.code)
         {
            return i;
         }
      }
      throw new IllegalArgumentException("Enum has no value " + code);
   }
}
