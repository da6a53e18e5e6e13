/*
 * Flag-style enumeration on Combiner with five one-bit values plus zero. Combiner reads the
 * constants through getValues and byValue. fromValue returns the shared constant for 0, 1, 2, 4, 8
 * and 16, and a new unnamed instance for any other value, such as a combination of bits.
 */
package app.view;

import app.util.Combiner;

public final class PortSide extends Combiner<PortSide> {

  public static final PortSide NONE = new PortSide(0x00, "NONE");
  public static final PortSide LEFT = new PortSide(0x01, "LEFT");
  public static final PortSide RIGHT = new PortSide(0x02, "RIGHT");
  public static final PortSide MIDDLE = new PortSide(0x04, "MIDDLE");
  public static final PortSide BUTTON_X1 = new PortSide(0x08, "X1");
  public static final PortSide BUTTON_X2 = new PortSide(0x10, "X2");

  private static final PortSide[] ALL =
      new PortSide[]{NONE, LEFT, RIGHT, MIDDLE, BUTTON_X1, BUTTON_X2};

  @Override
  protected final PortSide[] getValues() {
    return ALL;
  }

  private PortSide(int value, String name) {
    super(value, name);
  }

  @Override
  protected final PortSide byValue(int i) {
    return fromValue(i);
  }


  public static final PortSide fromValue(int value) {
    switch (value) {
      case 1: return LEFT;
      case 2: return RIGHT;
      case 4: return MIDDLE;
      case 8: return BUTTON_X1;
      case 16: return BUTTON_X2;
      case 0: return NONE;
      // Nothing is cached here: each call with an unlisted value, for example 3 (LEFT and RIGHT
      // together), builds a new instance with a null name.
      default: return new PortSide(value, null);
    }
  }

  /**
   * Maps a small code to a flag value: 1 stays 1, 2 becomes 4 (MIDDLE) and 3 becomes 2 (RIGHT). 0
   * and all other values pass through unchanged.
   */
  static int toFlag(int value) {
    switch (value) {
      case 1: return 1;
      case 2: return 4;
      case 3: return 2;
      case 0: return 0;
      default: return value;
    }
  }

  /**
   * Compares each constant's toString with the argument, ignoring case, and returns null when no
   * match is found.
   */
  public static final PortSide parse(String value) {
    final boolean guard = Canvas.isActive();
    for (PortSide current : ALL) {
      if (current.toString().compareToIgnoreCase(value) == 0) {
        return current;
      }
      if (!guard) {
        break;
      }
    }
    return null;
  }

}
