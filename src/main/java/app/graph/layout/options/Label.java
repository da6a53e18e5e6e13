package app.graph.layout.options;

import app.graph2.TypeKey;

/**
 * The label {@link EdgeRouter2} gives a routing node: its width and the spec of the neighbor it is
 * anchored at.
 */
class Label {

  /** Data key that marks the nodes whose parent's other children EdgeRouter2 moves below a routing node. */
  static final TypeKey<Boolean> MARKER_KEY =
      new TypeKey<Boolean>(Boolean.class, Label.class, "Label", "MarkerDpKey");

  private double width;
  private Spec anchor;

  /**
   * The setters are package-private, so only classes of this package set the width and anchor.
   */
  void setWidth(double width) {
    this.width = width;
  }

  void setAnchor(Spec anchor) {
    this.anchor = anchor;
  }
}
