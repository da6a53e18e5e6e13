/*
 * Defines three flow policies with the bit values 1, 2 and 4, and looks them up by value or by
 * name.
 */
package app.layout;

import app.util.Combiner;

public final class FlowPolicy extends Combiner<FlowPolicy> {

   public static final FlowPolicy RELATIVE_TO_EDGE_FLOW = new FlowPolicy(1, "RELATIVE_TO_EDGE_FLOW");


   public static final FlowPolicy ABSOLUTE_WITH_LEFT_IN_NORTH = new FlowPolicy(2, "ABSOLUTE_WITH_LEFT_IN_NORTH");


   public static final FlowPolicy ABSOLUTE_WITH_RIGHT_IN_NORTH = new FlowPolicy(4, "ABSOLUTE_WITH_RIGHT_IN_NORTH");

   private static final FlowPolicy[] ALL = new FlowPolicy[]{RELATIVE_TO_EDGE_FLOW, ABSOLUTE_WITH_LEFT_IN_NORTH, ABSOLUTE_WITH_RIGHT_IN_NORTH};

   private FlowPolicy(int value, String label) {
      super(value, label);
   }

   @Override
   protected final FlowPolicy[] getValues() {
      return ALL;
   }

   @Override
   protected final FlowPolicy byValue(int value) {
      return forValue(value);
   }


   /**
    * Known values give the shared constants. Any other value, such as 3, gets a new unnamed
    * instance, so lookups of an unknown value do not return the same object twice.
    */
   public static final FlowPolicy forValue(int value) {
      switch (value) {
         case 1:
            return RELATIVE_TO_EDGE_FLOW;

         case 2:
            return ABSOLUTE_WITH_LEFT_IN_NORTH;

         case 4:
            return ABSOLUTE_WITH_RIGHT_IN_NORTH;

      }


      return new FlowPolicy(value, null);
   }

   /**
    * Matches each constant's toString without regard to case and returns null when none matches;
    * instances made for unknown values are never found here.
    */
   public static final FlowPolicy forName(String name) {

      for (FlowPolicy item : ALL) {
         if (item.toString().compareToIgnoreCase(name) == 0) {
            return item;
         }
      }

      return null;
   }

}
