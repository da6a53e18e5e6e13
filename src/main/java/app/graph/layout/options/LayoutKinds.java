package app.graph.layout.options;

import app.graph2.Node2;

/**
 * Defines the kinds of placement strategies.
 */
class LayoutKinds {
  static final int KIND_ZERO = 0;
  static final int KIND_ONE = 1;
  static final int KIND_TWO = 2;
  static final int KIND_THREE = 3;
  static final int KIND_FOUR = 4;
  static final int KIND_FIVE = 5;
  static final int KIND_SIX = 6;

  private LayoutKinds() {
    // nothing to initialize
  }

  /**
   * Determines whether placement mode is valid.
   * 
   * @param base graph entity to test
   * @param kind placement mode flag identifier
   * @return true when mode is valid
   */
  static final boolean isValidPlacement(Node2 base, int kind) {
    // Kinds outside 0 to 6 are invalid. KIND_TWO is valid only when every node counted by getSize
    // is unlinked.
    switch (kind) {
      default: return false;
      case KIND_TWO: return EdgeRouter2.countUnlinked(base) // compute unlinked nodes
          == base.getSize(); // all nodes are unlinked
      case KIND_ZERO:
      case KIND_ONE:
      case KIND_THREE:
      case KIND_FOUR:
      case KIND_FIVE:
      case KIND_SIX: return true; // accept either value
    }
  }

  /**
   * Each call returns a new strategy instance; a kind outside 0 to 6 throws
   * IllegalArgumentException without a message.
   */
  static final SlotAssigner createStrategy(int kind) {
    switch (kind) {
      default: break;
      case KIND_ZERO: return new SweepArranger();
      case KIND_ONE: return new StretchLayoutPass();
      case KIND_TWO: return new CenteredSlotAssigner();
      case KIND_THREE: return new WrapLayoutPass();
      case KIND_FOUR: return new NodePlacer();
      case KIND_FIVE: return new BoundRouter();
      case KIND_SIX: return new EdgeRouter3();
    }
    throw new IllegalArgumentException(); // no strategy for this kind
  }
}
