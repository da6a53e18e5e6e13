package app.layout2;

import app.graph2.TypeKey;

/**
 * Keys of the node data that the partition grid fitting reads.
 */
final class LayoutKeys {
  /** Nodes whose value is true may be moved into their cells; the others pin the grid. */
  static final TypeKey<Boolean> SELECTED_NODES_KEY = new TypeKey<>(Boolean.class, LayoutKeys.class, "LayoutKeys", "SelectedNodesDpKey");

  /**
   * Only constants; none is ever made.
   */
  private LayoutKeys() {
  }
}
