package app.binding;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The nodes of a grouped graph in hierarchy order: each group node comes before the nodes it
 * contains, so that drawing them in this order puts children above their group.
 */
public final class NodeSelection {
  private NodeSelection() {
  }

  /**
   * The nodes of the graph in hierarchy order, or empty when the graph has no grouping.
   */
  public static Optional<? extends Iterable<Node2>> wrap(Graph source) {
    // Without a GroupGraph there is no hierarchy to order.
    if (source.lookup(GroupGraph.class) == null) {
      return Optional.empty();
    }
    List<Node2> nodes = new ArrayList<>();
    // Breadth-first walk: the list grows while it is read, and i = -1 stands for the root, asked
    // as null, so top-level nodes come first.
    for (int i = -1; i < nodes.size(); i++) {
      for (Node2 child : source.getChildren(i < 0 ? null : nodes.get(i))) {
        nodes.add(child);
      }
    }
    return Optional.of(nodes);
  }
}
