package app.layout2;

/**
 * The stop criterion of the iterative layout: asked once an iteration whether the loop ends and how
 * far the layout has come.
 */
interface EdgeList {
  /**
   * The progress of the run in [0, 1]; 1 only once the criterion is met.
   */
  double estimate(LayoutContext context);

  /**
   * True ends the loop; estimate should then give 1.
   */
  boolean isTerminal(LayoutContext context);
}
