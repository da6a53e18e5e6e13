package app.bus.routing;

/**
 * The label data that NodeValueComparator reads for a node: a wrapper around the node's label
 * value, whose offset orders the edges at a node.
 */
class LabelData {
  /** Holds the label value of one node. */
  static class LabelWrapper {
    Object value;

    Object getValue() {
      return value;
    }
  }

  /** The label value of a node: its offset. */
  static class LabelValue {
    /**
     * Defaults to 0, so a value whose offset was never set orders as 0.
     */
    double offset;
  }
}
