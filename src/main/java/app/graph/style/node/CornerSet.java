package app.graph.style.node;

import app.util.Combiner;
import app.util.Attributes;

/**
 * Set of the four corners of a rectangle that allows to distinguish them and to compose them by their bits.
 */
@Attributes(nullable = false, required = true, deprecated = false)
public final class CornerSet extends Combiner<CornerSet> {

  /**
   * No corner.
   */
  @Attributes(required = true, nullable = false)
  public static final CornerSet NONE = new CornerSet(0, "NONE");

  /**
   * The top left corner.
   */
  @Attributes(required = true, nullable = false)
  public static final CornerSet TOP_LEFT = new CornerSet(1, "TOP_LEFT");

  /**
   * The top right corner.
   */
  @Attributes(required = true, nullable = false)
  public static final CornerSet TOP_RIGHT = new CornerSet(2, "TOP_RIGHT");

  /**
   * The bottom left corner.
   */
  @Attributes(required = true, nullable = false)
  public static final CornerSet BOTTOM_LEFT = new CornerSet(4, "BOTTOM_LEFT");

  /**
   * The bottom right corner.
   */
  @Attributes(required = true, nullable = false)
  public static final CornerSet BOTTOM_RIGHT = new CornerSet(8, "BOTTOM_RIGHT");

  /**
   * Both top corners.
   */
  @Attributes(required = true, nullable = false)
  public static final CornerSet TOP = new CornerSet(TOP_LEFT.getBits() | TOP_RIGHT.getBits(), "TOP");

  /**
   * Both bottom corners.
   */
  @Attributes(required = true, nullable = false)
  public static final CornerSet BOTTOM = new CornerSet(BOTTOM_LEFT.getBits() | BOTTOM_RIGHT.getBits(), "BOTTOM");

  /**
   * Both left corners.
   */
  @Attributes(required = true, nullable = false)
  public static final CornerSet LEFT = new CornerSet(TOP_LEFT.getBits() | BOTTOM_LEFT.getBits(), "LEFT");

  /**
   * Both right corners.
   */
  @Attributes(required = true, nullable = false)
  public static final CornerSet RIGHT = new CornerSet(TOP_RIGHT.getBits() | BOTTOM_RIGHT.getBits(), "RIGHT");

  /**
   * All four corners.
   */
  @Attributes(required = true, nullable = false)
  public static final CornerSet ALL = new CornerSet(TOP_LEFT.getBits() | TOP_RIGHT.getBits() | BOTTOM_LEFT.getBits() | BOTTOM_RIGHT.getBits(), "ALL");

  /**
   * Gets values of this enumeration type.
   */
  @Override
  protected final CornerSet[] getValues() {
    return VALUES;
  }

  /**
   * The order here is the search order of fromName. A combination missing from this array cannot
   * be found by name.
   */
  private static final CornerSet[] VALUES =
    {NONE, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, TOP, BOTTOM, LEFT, RIGHT, ALL};

  /**
   * Initializes a new instance of CornerSet.
   * @param corner the corner bits.
   * @param name the name, or null for combinations without a name.
   */
  private CornerSet(int corner, String name) {
    super(corner, name);
  }

  @Override
  protected final CornerSet byValue(int bits) {
    // Combined results go through fromBits, so named combinations come back as their shared
    // constants.
    return fromBits(bits);
  }

  /**
   * Gets the element for the given corner bits; combinations without a name get a new element.
   * @param corner the corner bits
   * @return the enum element
   */
  public static final CornerSet fromBits(int corner) {
    // The single corners are bits 1, 2, 4 and 8, and the named cases are their unions. Examples:
    // TOP is 1|2 = 3, LEFT is 1|4 = 5, RIGHT is 2|8 = 10, BOTTOM is 4|8 = 12, ALL is 15.
    switch (corner) {
      case 0:
        return NONE;
      case 1:
        return TOP_LEFT;
      case 2:
        return TOP_RIGHT;
      case 3:
        return TOP;
      case 4:
        return BOTTOM_LEFT;
      case 5:
        return LEFT;
      case 8:
        return BOTTOM_RIGHT;
      case 10:
        return RIGHT;
      case 12:
        return BOTTOM;
      case 15:
        return ALL;
      default:
        // Unnamed combinations, such as 6 for top right plus bottom left, get a new instance on
        // every call. Compare them by bits, not by identity.
        return new CornerSet(corner, null);
    }
  }

  /**
   * Gets the enum element with a specific name.
   * @param name Name of the enum element.
   * @return corresponding enum element or null if no such element exists.
   */
  public static final CornerSet fromName(String name) {
    CornerSet[] values = CornerSet.VALUES;
    String[] strings = StringTable.getStrings();

    for (CornerSet item : values) {
      // Names match ignoring case. A null name throws NullPointerException from
      // compareToIgnoreCase.
      if (item.toString().compareToIgnoreCase(name) == 0) {
        return item;
      }
      if (strings != null) {
        break;
      }
    }
    // When no element matches, the result is null and not NONE.
    return null;
  }

  /**
   * Gets the bit value for this enum element.
   */
  public int getBits() {
    return getValue();
  }
}
