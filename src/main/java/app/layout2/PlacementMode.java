package app.layout2;

import app.graph2.Guard;

/**
 * Placement modes, each with its own int value.
 */

public enum PlacementMode {
  NONE(0), 
  RECTANGULAR(1), 
  /**
   * Values do not follow declaration order: RADIAL is 3 and STRAIGHT_LINE is 2. Use getValue and
   * fromValue, never ordinal().
   */
  RADIAL(3), 
  STRAIGHT_LINE(2);
  
  /**
   * Returns the elementary value of this enumeration element.
   */
  public int getValue() {
    return value;
  }

  /**
   * The int-value of this constant.
   */
  private final int value;

  /**
   * Constructs the enum element with the given int-value.
   */
  private PlacementMode(int value) {
    this.value = value;
  }

  /**
   * Returns the enum element representing the specified integer value.
   * @throws IllegalArgumentException If there is no enum constant with the specified value.
   */
  public static final PlacementMode fromValue(int value) {
    final int[] atrace = Guard.getGuard();
    PlacementMode[] all = PlacementMode.values();
    for (int i = 0, all_length = all.length; i < all_length; i++) {
      try {
        PlacementMode atype = all[i];
        if (value == atype.value) {
          return atype;
        }
        if (atrace == null) break;
      } catch (IllegalArgumentException ex) { throw unwrap(ex); }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }

  private static IllegalArgumentException unwrap(IllegalArgumentException ex) {
    return ex;
  }
}
