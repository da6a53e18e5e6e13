package app.graph.layout.options;

/**
 * Defines alignment of port on corresponding target.
 */
public enum PortAlignment {
  LEADING_OFFSET(0),
  LEADING(1),
  CENTER(2),
  MEDIAN(3),
  TRAILING(4),
  TRAILING_OFFSET(5),
  TRAILING_ON_BUS(6),
  /**
   * Values follow declaration order, from 0 up to 7.
   */
  LEADING_ON_BUS(7);

  private final int value;

  PortAlignment(int number) {
    this.value = number;
  }

  /**
   * Returns integer value of this enum.
   * 
   * @return integer representation.
   */
  public int getValue() {
    return this.value;
  }

  /**
   * Gets enum for integer value.
   * 
   * @param i integer to resolve
   * @return enum representing the integer value
   * @throws IllegalArgumentException when integer is associated with no enum
   */
  public static final PortAlignment fromValue(int i) {
    // In strict mode only LEADING_OFFSET is compared, so any value other than 0 throws.
    boolean strict = AbstractLayouter.isStrictMode();
    for (PortAlignment temp : values()) {
      try {
        if (i == temp.value) {
          return temp;
        }
      } catch (IllegalArgumentException e) {
        throw rethrow(e);
      }
      if (strict) {
        break;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + i);
  }

  /**
   * Returns the same exception unchanged, so the caller rethrows the original.
   */
  private static IllegalArgumentException rethrow(IllegalArgumentException e) {
    return e;
  }
}
