package app.layout2;

import app.graph2.TypeKey;

/**
 * Keys of the node data that the force layout's group stages read.
 */
final class Bounds2 {
  /** Group nodes whose value is true get the boxes that keep their children inside; without this data every group node does. */
  static final TypeKey<Boolean> LABEL_KEY = new TypeKey<>(Boolean.class, Bounds2.class, "Bounds2", "LabeledGroupDpKey");

  /** Group nodes whose value is true get their content fitted into them by the circular placer. */
  static final TypeKey<Boolean> FILTER_KEY = new TypeKey<>(Boolean.class, Bounds2.class, "Bounds2", "FittedGroupDpKey");

  /**
   * The class only holds keys; the private constructor keeps it from being instantiated.
   */
  private Bounds2() {
  }
}
