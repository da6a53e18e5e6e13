package app.layout2;

import app.graph2.DefaultReader;
import app.graph2.Node2;
import app.graph2.Reader;

/**
 * Readers of the hints that a group layout hands to its copy: for a node, the value that the
 * node's own graph holds for it under a key.
 */
final class HintProviders {

  private HintProviders() {
  }

  /**
   * A reader that answers for a node what the node's graph holds under key, or null where the
   * graph holds nothing under it.
   */
  static Reader forKey(final Object key) {
    return new DefaultReader() {
      @Override
      public Object read(Object node) {
        // Every node passed must be a Node2. The key is looked up anew in the node's own graph at
        // each read, so nodes of different graphs get their own graph's value.
        final Reader hints = ((Node2) node).getGraph().getDataProvider(key);
        return hints == null ? null : hints.read(node);
      }
    };
  }
}
