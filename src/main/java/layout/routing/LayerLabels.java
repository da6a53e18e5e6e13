package layout.routing;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.NodeMap;

import javax.annotation.Nonnull;

/**
 * Reads a layering of the nodes of a graph.
 */
final class LayerLabels {

  private LayerLabels() {
  }

  /**
   * Reverses the edges that point against the given layering (their source lies in a higher layer
   * than their target) and returns them, so that the caller can turn them back.
   */
  @Nonnull
  static ElementSet labelFrom(@Nonnull Graph graph, @Nonnull NodeMap layers) {
    final ElementSet reversed = new ElementSet();
    for (EdgeIterator it = graph.edges(); it.hasMore(); it.advance()) {
      final Edge edge = it.currentEdge();
      // Only a strictly higher source layer counts, so edges within one layer keep their direction
      // and are not returned.
      if (layers.readInt(edge.source()) > layers.readInt(edge.target())) {
        reversed.add(edge);
        graph.reverseEdge(edge);
      }
    }
    return reversed;
  }
}
