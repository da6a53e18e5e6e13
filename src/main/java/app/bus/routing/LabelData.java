package app.bus.routing;

/**
 * The label data that NodeValueComparator reads for a node: a wrapper around the node's label
 * value, whose offset orders the edges at a node.
 */
class LabelData {
  private LabelData() {
  }

  /** Holds the label value of one node. */
  static class LabelWrapper {
    private final Object value;

    LabelWrapper(Object value) {
      this.value = value;
    }

    Object getValue() {
      return value;
    }
  }

  /** The label value of a node: its offset. */
  static class LabelValue {
    final double offset;

    LabelValue(double offset) {
      this.offset = offset;
    }
  }
}
