package app.layout2;

/**
 * Supplies the position that a layout found for a node: the layout state under the node's id, or
 * null for a node it does not hold.
 */
interface ElementFinder {
  /**
   * Callers must handle null for ids without a layout state.
   */
  LayoutNode findNode(Object id);
}
