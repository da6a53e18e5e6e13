package app.layout2;

import app.graph2.TypeKey;

/**
 * Keys of the data that the organic layouts read from the graph.
 */
final class ClassicOrganicLayout {
  /** Edge weights: the preferred length of each edge. */
  static final TypeKey<Double> preferredEdgeLengthKey = new TypeKey<>(Double.class, ClassicOrganicLayout.class, "ClassicOrganicLayout", "PreferredEdgeLengthDpKey");

  /** Nodes whose value is false stay where they are. */
  static final TypeKey<Boolean> affectedNodesKey = new TypeKey<>(Boolean.class, ClassicOrganicLayout.class, "ClassicOrganicLayout", "AffectedNodesDpKey");

  /**
   * Only a holder of keys; the private constructor keeps it from being instantiated.
   */
  private ClassicOrganicLayout() {
  }
}
