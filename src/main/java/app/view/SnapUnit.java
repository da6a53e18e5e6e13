/*
 * Two snapping units, each tied to an integer code; fromCode returns the constant with that code
 * and throws IllegalArgumentException for any other value, e.g. 2.
 */
package app.view;

public enum SnapUnit
{
   UNIT(0),
   BLOCK(1);

   private final int code;

   private SnapUnit(int code)
   {
      this.code = code;
   }

   public int getCode()
   {
      return code;
   }

   public static final SnapUnit fromCode(int code)
   {
      SnapUnit[] types = values();
      for (SnapUnit i : types)
      {
         if (code == i.code)
         {
            return i;
         }
      }
      throw new IllegalArgumentException("Enum has no value " + code);
   }
}
