package app.graph2;

import javax.annotation.Nonnull;

/**
 * Independent node sets: nodes no two of which are joined by an edge.
 */
public final class IndependentSets {

  private IndependentSets() {
  }

  /**
   * A maximal independent set of the graph's nodes (every other node has a neighbour in it),
   * picked greedily: the node of least degree among those left first (ties in node order), then
   * its neighbours are left out. Self-loops do not keep a node out.
   */
  @Nonnull
  public static NodeList2 findIndependentSet(@Nonnull Graph graph) {
    NodeList2 result = new NodeList2();
    Node2[] nodes = graph.getNodeArray();
    boolean[] decided = new boolean[nodes.length];
    int[] degree = new int[nodes.length];
    for (Node2 v : nodes) {
      degree[v.getIndex()] = v.degree();
    }
    while (true) {
      Node2 best = null;
      for (Node2 v : nodes) {
        // Strict < keeps the earliest node in node order on ties.
        if (!decided[v.getIndex()] && (best == null || degree[v.getIndex()] < degree[best.getIndex()])) {
          best = v;
        }
      }
      // Every node is decided: in the set or next to it.
      if (best == null) {
        return result;
      }
      result.add(best);
      decided[best.getIndex()] = true;
      for (EdgeIterator it = best.edges(); it.ok(); it.advance()) {
        Node2 w = it.currentEdge().opposite(best);
        if (!decided[w.getIndex()]) {
          // A neighbour is decided out once. A self-loop leads back to best, which is already
          // decided, so it is skipped.
          decided[w.getIndex()] = true;
          // the nodes that lose w as a neighbour left to decide
          for (EdgeIterator wt = w.edges(); wt.ok(); wt.advance()) {
            // Degrees count neighbours still to decide and only steer which node is picked next.
            degree[wt.currentEdge().opposite(w).getIndex()]--;
          }
        }
      }
    }
  }
}
