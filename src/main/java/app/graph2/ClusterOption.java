package app.graph2;

/**
 * How the substructure search treats groups of nodes (clusters) that a hierarchy gives: ignore
 * them, separate the substructures at the group's root, or at its leaves.
 */
public enum ClusterOption {

  /**
   * getValue and value return the codes 0, 1 and 2; keep these codes if the order of the constants
   * changes.
   */
  IGNORE(0), SEPARATE_AT_ROOT(1), SEPARATE_AT_LEAVES(2);

  private final int value;

  ClusterOption(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /** Same as {@link #getValue()}. */
  public int value() {
    return value;
  }
}
