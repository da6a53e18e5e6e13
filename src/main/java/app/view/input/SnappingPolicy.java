/*
 * Four snapping modes with integer codes 0 to 3; fromValue maps a code back to its constant.
 */
package app.view.input;

public enum SnappingPolicy {
  NO_SNAPPING(0),
  TO_NEAREST(1),
  TO_GREATER(2),
  TO_SMALLER(3);

  private final int value;

  private SnappingPolicy(int value) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }

  /**
   * fromValue(1) returns TO_NEAREST; a code outside 0 to 3, such as 4, throws
   * IllegalArgumentException.
   */
  public static final SnappingPolicy fromValue(int value) {
    SnappingPolicy[] values = values();
    SnappingPolicy[] t = values;
    int len = values.length;

    for(int i = 0; i < len; ++i) {
      SnappingPolicy policy = t[i];
      if (value == policy.value) {
        return policy;
      }
    }

    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
