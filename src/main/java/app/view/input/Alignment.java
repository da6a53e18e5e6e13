/*
 * Defines a set of compass-style alignment flags, each a distinct bit from 0x01 to 0x100, plus
 * composite values built by OR-ing those bits, on top of the Combiner base class. Combiner reaches
 * the instances through getValues and byValue. byValue maps an integer mask back to a shared
 * constant through forValue, and mask exposes the stored integer. parse looks constants up by
 * their string form.
 */
package app.view.input;

import app.util.Combiner;
import app.util.Attributes;

@Attributes(nullable = false, required = true, deprecated = false)
public final class Alignment extends Combiner<Alignment> {

  @Attributes( required = true, nullable = false)
  public static final Alignment NONE = new Alignment(0x00, "None");
  @Attributes( required = true, nullable = false)
  public static final Alignment NORTH_WEST = new Alignment(0x01, "NorthWest");
  @Attributes( required = true, nullable = false)
  public static final Alignment NORTH = new Alignment(0x02, "North");
  @Attributes( required = true, nullable = false)
  public static final Alignment NORTH_EAST = new Alignment(0x04, "NorthEast");
  @Attributes( required = true, nullable = false)
  public static final Alignment WEST = new Alignment(0x08, "West");
  @Attributes( required = true, nullable = false)
  public static final Alignment CENTER = new Alignment(0x10, "Center");
  @Attributes( required = true, nullable = false)
  public static final Alignment EAST = new Alignment(0x20, "East");
  @Attributes( required = true, nullable = false)
  public static final Alignment SOUTH_WEST = new Alignment(0x40, "SouthWest");
  @Attributes( required = true, nullable = false)
  public static final Alignment SOUTH = new Alignment(0x80, "South");
  @Attributes( required = true, nullable = false)
  public static final Alignment SOUTH_EAST = new Alignment(0x100, "SouthEast");
  @Attributes( required = true, nullable = false)
  public static final Alignment CORNERS =
      new Alignment(Alignment.NORTH_EAST.mask() | Alignment.NORTH_WEST.mask()
          | Alignment.SOUTH_EAST.mask() | Alignment.SOUTH_WEST.mask(), "CORNERS");
  @Attributes( required = true, nullable = false)
  public static final Alignment HORIZONTAL =
      new Alignment(Alignment.EAST.mask() | Alignment.WEST.mask(), "HORIZONTAL");
  @Attributes( required = true, nullable = false)
  public static final Alignment VERTICAL =
      new Alignment(Alignment.NORTH.mask() | Alignment.SOUTH.mask(), "VERTICAL");
  @Attributes( required = true, nullable = false)
  public static final Alignment BORDER =
      new Alignment(Alignment.CORNERS.mask() | Alignment.HORIZONTAL.mask()
          | Alignment.VERTICAL.mask(), "BORDER");
  @Attributes( required = true, nullable = false)
  public static final Alignment ALL =
      new Alignment(Alignment.BORDER.mask() | Alignment.CENTER.mask(), "ALL");

  /**
   * VALUES must follow all fifteen constants for the same initialisation-order reason, and its
   * order is the order in which parse searches.
   */
  private static final Alignment[] VALUES = {NONE, NORTH_WEST, NORTH, NORTH_EAST, WEST, CENTER, EAST,
      SOUTH_WEST, SOUTH, SOUTH_EAST, CORNERS, HORIZONTAL, VERTICAL, BORDER, ALL};

  @Override
  protected final Alignment[] getValues() {
    return VALUES;
  }

  private Alignment(int value, String name) {
    super(value, name);
  }

  @Override
  protected final Alignment byValue(int value) {
    return forValue(value);
  }

  public static final Alignment forValue(int value) {
    switch (value) {
      case 0:
        return Alignment.NONE;
      case 1:
        return Alignment.NORTH_WEST;
      case 2:
        return Alignment.NORTH;
      case 4:
        return Alignment.NORTH_EAST;
      case 8:
        return Alignment.WEST;
      case 16:
        return Alignment.CENTER;
      case 32:
        return Alignment.EAST;
      case 64:
        return Alignment.SOUTH_WEST;
      case 128:
        return Alignment.SOUTH;
      case 256:
        return Alignment.SOUTH_EAST;
      case 40:
        return Alignment.HORIZONTAL;
      case 130:
        return Alignment.VERTICAL;
      case 325:
        return Alignment.CORNERS;
      case 495:
        return Alignment.BORDER;
      case 511:
        return Alignment.ALL;
    }

    // Only the fifteen listed masks map to shared constants. Any other mask, such as 3 for
    // NORTH_WEST|NORTH, reaches this line and gets a fresh instance with a null name on every
    // call.
    return new Alignment(value, null);
  }

  /**
   * Returns an instance corresponding to the specified string.
   * @param str the string to parse
   * @return an instance corresponding to the specified string.
   */
  public static final Alignment parse(String str) {
    // Returns the first entry of VALUES whose toString matches str ignoring case, or null when
    // none does; a null str makes compareToIgnoreCase throw NullPointerException.
    for ( Alignment e : VALUES ) {
      if ( e.toString().compareToIgnoreCase(str) == 0 ) {
        return e;
      }
    }
    return null;
  }

  public int mask() {
    return getValue();
  }
}
