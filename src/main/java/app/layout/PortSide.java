package app.layout;

import app.util.Combiner;

/**
 * The constants use the values 0, 1, 2, 4 and 8, so each named side other than NONE has a single
 * bit set. Only these exact values map back to a shared constant.
 */
public final class PortSide extends Combiner<PortSide> {
   public static final PortSide NONE = new PortSide (0, "NONE");

   public static final PortSide TOP_TO_BOTTOM = new PortSide (1, "TOP_TO_BOTTOM");

   public static final PortSide RIGHT_TO_LEFT = new PortSide (2, "RIGHT_TO_LEFT");

   public static final PortSide BOTTOM_TO_TOP = new PortSide (4, "BOTTOM_TO_TOP");

   public static final PortSide LEFT_TO_RIGHT = new PortSide (8, "LEFT_TO_RIGHT");

   private static final PortSide[] SIDES = new PortSide[] {NONE, TOP_TO_BOTTOM, RIGHT_TO_LEFT, BOTTOM_TO_TOP, LEFT_TO_RIGHT};

   @Override
   protected final PortSide[] getValues () {
      return SIDES;
   }

   private PortSide (int value, String name) {
      super (value, name);
   }

   @Override
   protected final PortSide byValue (int value) {
      return fromValue (value);
   }

   /**
    * Returns the PortSide object associated with the given integer value.
    * Unknown values get a new, unnamed instance.
    */
   public static final PortSide fromValue (int value) {
      switch (value) {
      case 0:
         return NONE;
      case 1:
         return TOP_TO_BOTTOM;
      case 2:
         return RIGHT_TO_LEFT;
      case 4:
         return BOTTOM_TO_TOP;
      case 8:
         return LEFT_TO_RIGHT;

      }
      // Any other value, such as 3, gets a new unnamed instance. Two calls with the same unknown
      // value therefore return two distinct objects.
      return new PortSide (value, null);
   }

   /**
    * Returns the PortSide object with the given name, or <code>null</code>.
    */
   public static final PortSide forName (String name) {
      // Only the five named constants are searched, ignoring case, so unnamed instances are never
      // found. A null name throws NullPointerException from compareToIgnoreCase.
      for (PortSide type : SIDES) {
         if (type.toString().compareToIgnoreCase (name) == 0)
            return type;
      }
      return null;
   }

   /**
    * Returns the numeric value of this direction.
    */
   public int getIndex () {
      return getValue();
   }
}
