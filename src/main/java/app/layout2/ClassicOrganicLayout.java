package app.layout2;

import app.graph2.TypeKey;

/**
 * Keys of the data that the organic layouts read from the graph.
 */
final class ClassicOrganicLayout {
  /** Edge weights: the preferred length of each edge. */
  static final TypeKey<Double> preferredEdgeLengthKey = new TypeKey<>(Double.class, ClassicOrganicLayout.class, "ClassicOrganicLayout", "PreferredEdgeLengthDpKey");

  private ClassicOrganicLayout() {
  }
}
