package app.graph2;

/**
 * Whether a grouping follows the graph's structure alone or also the nodes' positions.
 */
public enum LayoutKind {

  /**
   * The values are narrowed to a byte for SearchState's phase in NodeAggregation, so they must fit
   * a byte.
   */
  STRUCTURAL(0), GEOMETRIC(1);

  private final int value;

  LayoutKind(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
