package app.view.input;

/**
 * Every mode carries a unique int code used by fromCode.
 */
public enum PortSelectionMode {

  START_AT_SOURCE(0),

  START_AT_TARGET(1),

  KEEP_DIRECTION(2),

  DETERMINE_FROM_PORT_CANDIDATES(3);

  private final int code;

  /**
   * Creates a new {@link PortSelectionMode} for the given code.
   *
   * @param code the code of the mode.
   */
  PortSelectionMode(int code) {
    this.code = code;
  }

  /**
   * Gets the code of the mode.
   *
   * @return the code of the mode.
   */
  public int getCode() {
    return code;
  }

  /**
   * Returns the mode for the given code.
   *
   * @param code the code of the mode to be returned.
   * @return the mode for the code.
   * @throws IllegalArgumentException if no mode exists for the specified code.
   */
  public static final PortSelectionMode fromCode(int code) {
    // Linear search over the constants in declaration order.
    PortSelectionMode[] values = values();
    int len = values.length;
    boolean fastPath = FeatureFlags.isFastPath();

    for (int i = 0; i < len; ++i) {
      PortSelectionMode m = null;

      try {
        m = values[i];

        if (code == m.code) {
          return m;
        }
      } catch (IllegalArgumentException ex) {
        throw PortSelectionMode.unwrapError(ex);
      }

      // With fast path on, only the first constant is checked, so fromCode returns START_AT_SOURCE
      // for code 0 and throws for every other code.
      if (fastPath) {
        break;
      }
    }
    // Reached for any code that has no mode, for example -1 or 4.
    throw new IllegalArgumentException("Enum has no value " + code);
  }

  /**
   * Returns the given exception unchanged.
   *
   * @param ex the exception.
   * @return the same exception.
   */
  private static IllegalArgumentException unwrapError(IllegalArgumentException ex) {
    return ex;
  }
}
