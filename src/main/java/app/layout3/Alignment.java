/*
 * Vertical alignment with integer codes -1, 0 and 1; fromValue maps a code back by linear search
 * and throws IllegalArgumentException for any other code.
 */
package app.layout3;

public enum Alignment
{
   TOP     ( -1 ),
   CENTER( 0  ),
   BOTTOM( 1  )

   ;

   private final int value;

   private Alignment(  int value  )
   {
      this.value = value;
   }

   public int getValue()
   {
      return value;
   }

   public static final Alignment fromValue(  final int value  )
   {
      for (final Alignment element : Alignment.values()) {
         if (value == element.getValue())  return element;
      }

      throw new IllegalArgumentException( "Enum has no value " + value );
   }


}
