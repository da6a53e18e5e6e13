package app.view;

import app.util.Combiner;

import java.awt.event.MouseEvent;

/**
 * The mouse buttons as flags; several held buttons combine into one value.
 */
public final class MouseButton extends Combiner<MouseButton>
{
  public static final MouseButton NONE = new MouseButton(0, "NONE");
  public static final MouseButton LEFT = new MouseButton(1, "LEFT");
  public static final MouseButton RIGHT = new MouseButton(2, "RIGHT");
  public static final MouseButton MIDDLE = new MouseButton(4, "MIDDLE");
  public static final MouseButton X1 = new MouseButton(8, "X1");
  public static final MouseButton X2 = new MouseButton(16, "X2");
  /**
   * 31 is the union of the five button flags (1+2+4+8+16).
   */
  public static final MouseButton ANY = new MouseButton(31, "ANY");

  /**
   * NONE and ANY are listed so that fromValue(0) and fromValue(31) return the shared constants.
   */
  private static final MouseButton[] VALUES = {NONE, LEFT, RIGHT, MIDDLE, X1, X2, ANY};

  private MouseButton(int value, String name)
  {
    super(value, name);
  }

  @Override
  protected MouseButton[] getValues()
  {
    return VALUES;
  }

  @Override
  protected MouseButton byValue(int value)
  {
    return fromValue(value);
  }

  public static MouseButton fromValue(int value)
  {
    for (MouseButton b : VALUES)
    {
      if (b.getValue() == value) return b;
    }
    // A combination with no constant, such as 3 for LEFT and RIGHT, gets a new unnamed instance on
    // every call. Compare such values by value, not by identity.
    return new MouseButton(value, null);
  }

  /**
   * The named value, ignoring case, as the flag parser asks for it; null for an unknown name.
   */
  public static MouseButton fromName(String name)
  {
    for (MouseButton b : VALUES)
    {
      if (b.toString().equalsIgnoreCase(name)) return b;
    }
    return null;
  }

  /**
   * The flag of an AWT button number (MouseEvent.BUTTON1 is the left button, BUTTON2 the middle
   * and BUTTON3 the right one; 4 and 5 are the extra buttons), 0 for NOBUTTON.
   */
  public static int toFlag(int awtButton)
  {
    switch (awtButton)
    {
      case MouseEvent.BUTTON1:
        return LEFT.getValue();
      case MouseEvent.BUTTON2:
        return MIDDLE.getValue();
      case MouseEvent.BUTTON3:
        return RIGHT.getValue();
      // AWT has no named constants for buttons 4 and 5, so they are matched by number.
      case 4:
        return X1.getValue();
      case 5:
        return X2.getValue();
      default:
        return NONE.getValue();
    }
  }
}
