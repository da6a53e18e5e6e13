/*
 * Two orientations with fixed integer codes, and a lookup from a code back to its constant.
 */
package app.view.input;

public enum Orientation
{

  HORIZONTAL(0),
  VERTICAL(1);

  private final int value;

  public int getValue()
  {
    return value;
  }

  Orientation(int value)
  {
    this.value = value;
  }

  public static final Orientation fromValue(int value)
  {
    Orientation[] orientations = Orientation.values();
    int length = orientations.length;
    boolean flagsEnabled = FeatureFlags.enabled();
    int index = 0;
    // When FeatureFlags.enabled() is false only the first constant is checked: fromValue(0)
    // returns HORIZONTAL either way, while fromValue(1) returns VERTICAL with the flag on and
    // throws IllegalArgumentException with it off.
    boolean repeat = flagsEnabled;
    while (index < length) {
      Orientation orientation = orientations[index];
      try {
        if (value == orientation.value)
          return orientation;
      }
      catch (IllegalArgumentException ex) {
        throw Orientation.unwrapError(ex);
      }
      index++;
      if (!repeat)
        break;
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }

  private static IllegalArgumentException unwrapError(
    IllegalArgumentException ex)
  {
    return ex;
  }

}
