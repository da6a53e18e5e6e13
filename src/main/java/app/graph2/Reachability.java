package app.graph2;

import javax.annotation.Nonnull;

/**
 * Reachability from a node.
 */
public final class Reachability {

  private Reachability() {
  }

  /**
   * Marks in reached (by node index) every node that start reaches without using the edges marked
   * in skipEdge (by edge index). A directed walk follows outgoing edges only.
   */
  public static void markReach(@Nonnull Graph graph, @Nonnull Node2 start, boolean directed,
      @Nonnull boolean[] skipEdge, @Nonnull boolean[] reached) {
    NodeList2 queue = new NodeList2();
    reached[start.getIndex()] = true;
    queue.add(start);
    while (!queue.isEmpty()) {
      Node2 v = queue.head2();
      for (EdgeIterator it = directed ? v.outEdges() : v.edges(); it.ok(); it.advance()) {
        Edge e = it.currentEdge();
        if (skipEdge[e.getIndex()]) {
          continue;
        }
        Node2 w = e.opposite(v);
        if (!reached[w.getIndex()]) {
          reached[w.getIndex()] = true;
          queue.add(w);
        }
      }
    }
  }
}
