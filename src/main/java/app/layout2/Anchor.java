package app.layout2;

/**
 * Moves a node by the force summed for it in the current step.
 */
interface Anchor {
  /**
   * Moves node and returns the length of the move as a fraction of the largest move a step
   * allows.
   */
  double measure(GraphView.ScratchPool node, LayoutContext context);
}
