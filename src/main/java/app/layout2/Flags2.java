package app.layout2;

/**
 * How the groups of leaves around a node are laid out. The codes share their numbers with
 * {@link CircularMode}, so that a circular mode and a group layout type compare by code.
 */
enum Flags2 {
  /**
   * Codes are fixed numbers, not ordinals, so they must match CircularMode's.
   */
  RADIAL(6),
  RADIAL_NESTED(7),
  SEPARATED_RADIAL(8),
  CIRCULAR_NESTED(9);

  private final int value;

  Flags2(int value) {
    this.value = value;
  }

  int getValue() {
    return value;
  }
}
