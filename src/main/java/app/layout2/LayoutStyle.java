/*
 * Maps each layout style to a fixed integer code; fromValue scans the constants for a matching
 * code and otherwise throws IllegalArgumentException, so fromValue(7) fails with "Enum has no
 * value 7", and checkedError hands the caught exception back unchanged.
 */
package app.layout2;

import app.graph2.Guard;

public enum LayoutStyle {
  NONE(0),
  BALLOON(1),
  ORIENTED(2),
  RADIAL(3);

  private final int value;

  private LayoutStyle(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static final LayoutStyle fromValue(int value) {
    LayoutStyle[] values = values();
    int[] flags = Guard.getGuard();
    for (int i = 0, len = values.length; i < len; i++) {
      LayoutStyle enu = values[i];
      try {
        if (value == enu.value) {
          return enu;
        }
      } catch (IllegalArgumentException e) {
        throw checkedError(e);
      }
      if (flags == null) break;
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }

  private static IllegalArgumentException checkedError(IllegalArgumentException e) {
    return e;
  }
}
