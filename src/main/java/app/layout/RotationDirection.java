/*
 * Defines two rotation directions with the values 1 and 2, and looks them up by value or by name.
 */
package app.layout;

import app.util.Combiner;

public final class RotationDirection extends Combiner<RotationDirection> {

   public static final RotationDirection CLOCKWISE = new RotationDirection(1, "CLOCKWISE");


   public static final RotationDirection COUNTER_CLOCKWISE = new RotationDirection(2, "COUNTER_CLOCKWISE");

   /**
    * These are the only instances that forName searches.
    */
   private static final RotationDirection[] ALL = new RotationDirection[]{CLOCKWISE, COUNTER_CLOCKWISE};

   private RotationDirection(int value, String label) {
      super(value, label);
   }

   @Override
   protected final RotationDirection[] getValues() {
      return ALL;
   }

   @Override
   protected final RotationDirection byValue(int value) {
      return forValue(value);
   }


   /**
    * Values other than 1 and 2 produce a new unnamed instance rather than an error.
    */
   public static final RotationDirection forValue(int value) {
      switch (value) {
         case 1:
            return CLOCKWISE;

         case 2:
            return COUNTER_CLOCKWISE;

      }


      return new RotationDirection(value, null);
   }

   /**
    * Matches each constant's toString without regard to case and returns null if none matches.
    */
   public static final RotationDirection forName(String name) {

      for (RotationDirection item : ALL) {
         if (item.toString().compareToIgnoreCase(name) == 0) {
            return item;
         }
      }

      return null;
   }

}
