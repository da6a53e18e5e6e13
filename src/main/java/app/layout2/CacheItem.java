package app.layout2;

import app.graph2.Node2;
import app.graph2.Sorting;
import app.layout.Graph;

/**
 * The innermost node order comparator of a node group layout: the order of the nodes in the
 * layout graph. It is never wrapped around another one, so it has no secondary.
 */
class CacheItem extends Box {
  /**
   * Nodes are matched to this graph by identity, so nodes of any other graph never get an order.
   */
  private final Graph graph;

  CacheItem(Graph graph) {
    this.graph = graph;
  }

  @Override
  public int compare(Object o1, Object o2) {
    Node2 n1 = (Node2) o1;
    Node2 n2 = (Node2) o2;
    // Only nodes of the layout graph have an order in it; others count as equal.
    return n1.getGraph() == graph && n2.getGraph() == graph ? Sorting.compareInts(n1.index(), n2.index()) : 0;
  }
}
