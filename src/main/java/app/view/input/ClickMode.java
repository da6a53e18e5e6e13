/*
 * Click modes with fixed integer codes, and a lookup from a code back to its constant.
 */
package app.view.input;

public enum ClickMode
{

  DOUBLE_CLICK_ONLY(0),
  INITIAL_SINGLE_AND_DOUBLE_CLICK(1),
  BOTH_SINGLE_CLICKS_AND_DOUBLE_CLICK(2);

  private final int value;

  public int getValue()
  {
    return value;
  }

  ClickMode(int value)
  {
    this.value = value;
  }

  public static final ClickMode fromValue(int value)
  {
    ClickMode[] modes = ClickMode.values();
    int length = modes.length;
    boolean flagsEnabled = FeatureFlags.enabled();
    int index = 0;
    // When FeatureFlags.enabled() is false the loop stops after the first constant, so only code 0
    // resolves: fromValue(2) returns BOTH_SINGLE_CLICKS_AND_DOUBLE_CLICK with the flag on and
    // throws IllegalArgumentException with it off.
    boolean repeat = flagsEnabled;
    while (index < length) {
      ClickMode mode = modes[index];
      try {
        if (value == mode.value)
          return mode;
      }
      catch (IllegalArgumentException ex) {
        throw ClickMode.unwrapError(ex);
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
