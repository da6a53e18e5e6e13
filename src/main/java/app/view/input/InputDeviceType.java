package app.view.input;

/**
 * An enumeration of canonical input device/mechanism types.
 */
public enum InputDeviceType
{

  /**
   * The value, when the mechanism is unknown.
   */
  UNKNOWN(0),

  /**
   * The value, when the mechanism is mouse.
   */
  MOUSE(1),

  /**
   * The value, when the mechanism is keyboard.
   */
  KEYBOARD(2),

  /**
   * The value, when the mechanism is a touch.
   */
  TOUCH(3),

  /**
   * The value, when the mechanism is a stylus.
   */
  STYLUS(4);

  /**
   * The codes are fixed in the declarations and do not come from ordinal(), so reordering the
   * constants keeps them.
   */
  private final int value;

  /**
   * Initializes a new instance of the InputDeviceType class.
   * @param value the value.
   */
  InputDeviceType(
    final int value)
  {
    this.value = value;
  }

  public int getValue()
  {
    return this.value;
  }

  /**
   * Gets the InputDeviceType with given value.
   * @param value the value.
   * @return the InputDeviceType matching the given value.
   */
  public static final InputDeviceType fromValue(
    final int value)
  {
    InputDeviceType[] arr = InputDeviceType.values();
    boolean slowPath = FeatureFlags.isSlowPathEnabled();

    int i = 0;
    int n = arr.length;

    while (i < n)
    {
      InputDeviceType inputDeviceType = arr[i];

      if (value == inputDeviceType.value)
      {
        return inputDeviceType;
      }

      i++;

      if (slowPath)
      {
        break;
      }

    }

    // An unknown code throws instead of mapping to UNKNOWN. UNKNOWN has its own code, 0.
    throw new IllegalArgumentException("Enum has no value " + value);
  }

}
