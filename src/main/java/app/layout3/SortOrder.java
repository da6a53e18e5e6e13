/*
 * Sort orders with integer codes 0 to 4; fromValue scans values() for the matching code, so 3
 * yields MALE_FIRST, and any unmatched code throws IllegalArgumentException.
 */
package app.layout3;

public enum SortOrder
{
   NO_SORTING          ( 0 ),
   FEMALE_FIRST            ( 1 ),
   FEMALE_ALWAYS_FIRST( 2 ),
   MALE_FIRST          ( 3 ),
   MALE_ALWAYS_FIRST( 4 )

   ;

   private final int value;

   private SortOrder(  int value  )
   {
      this.value = value;
   }

   public int getValue()
   {
      return value;
   }

   public static final SortOrder fromValue(  final int value  )
   {
      for (final SortOrder element : SortOrder.values()) {
         if (value == element.getValue())  return element;
      }

      throw new IllegalArgumentException( "Enum has no value " + value );
   }


}
