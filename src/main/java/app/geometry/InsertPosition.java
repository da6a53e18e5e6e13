package app.geometry;

/**
 * Position at which an element is inserted.
 */
public enum InsertPosition {
  PREPEND(0),
  APPEND(1);
  private final int value;
  private InsertPosition(int value) {
    this.value = value;
  }
  /**
   * Gets the integer value associated with the enumeration.
   * @return the value
   */
  public int getValue() {
    return this.value;
  }
  /**
   * Gets the enumeration given an integer value.
   * @param value the value
   * @return the enumeration
   */
  public static final InsertPosition fromValue(int value) {
    // Linear search over all constants. An unknown value throws IllegalArgumentException.
    for (InsertPosition e1 : InsertPosition.values()) { try { if (value == e1.value) return e1; } catch (IllegalArgumentException ex1) { throw ex1; } }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
