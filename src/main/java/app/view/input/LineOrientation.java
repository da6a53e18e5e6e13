/*
 * Three line orientations, each with a fixed integer code (1, 2 or 3) that fromValue maps back to
 * the constant.
 */
package app.view.input;

public enum LineOrientation {
  HORIZONTAL(1),
  VERTICAL(2),
  NON_ORTHOGONAL(3);

  private final int value;

  private LineOrientation(int value) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }

  /**
   * fromValue(2) scans the constants and returns VERTICAL; any other code, such as 0, throws
   * IllegalArgumentException.
   */
  public static final LineOrientation fromValue(int value) {
    LineOrientation[] values = values();
    LineOrientation[] t = values;
    int len = values.length;

    for(int i = 0; i < len; ++i) {
      LineOrientation orientation = t[i];
      if (value == orientation.value) {
        return orientation;
      }
    }

    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
