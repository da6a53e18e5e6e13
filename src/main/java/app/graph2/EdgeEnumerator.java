package app.graph2;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The pairs of visible nodes that the graph joins: by an edge or by a path whose inner nodes are
 * all invisible.
 */
public final class EdgeEnumerator {

  private EdgeEnumerator() {
  }

  /**
   * Adds to graph one edge per pair of distinct visible nodes (visible reads true) joined by an
   * edge or by a path through invisible nodes only, and returns these edges. Directed follows the
   * edges' direction and gives ordered pairs; otherwise each pair is given once, from the node
   * that comes first in the graph.
   */
  @Nonnull
  public static ElementSet enumerate(@Nonnull Graph graph, @Nonnull Reader visible,
      boolean directed) {
    Node2[] nodes = graph.getNodeArray();
    Set<Long> pairs = new HashSet<Long>();
    ElementSet result = new ElementSet();
    for (Node2 u : nodes) {
      if (!visible.readBoolean(u)) {
        continue;
      }
      // A fresh marking per visible start node. Only invisible nodes join the queue, so a path
      // ends at the first visible node it reaches.
      boolean[] reached = new boolean[nodes.length];
      // Marking the start keeps a path that returns to u from pairing u with itself.
      reached[u.getIndex()] = true;
      NodeList2 queue = new NodeList2(u);
      while (!queue.isEmpty()) {
        Node2 x = queue.head2();
        for (EdgeIterator it = directed ? x.outEdges() : x.edges(); it.ok(); it.advance()) {
          Node2 w = it.edge().opposite(x);
          if (reached[w.getIndex()]) {
            continue;
          }
          reached[w.getIndex()] = true;
          if (!visible.readBoolean(w)) {
            queue.add(w);
            continue;
          }
          int a = u.getIndex();
          int b = w.getIndex();
          // The pair is keyed as a * n + b in a long. Undirected pairs put the smaller index
          // first, so with n = 10 both (3, 7) and (7, 3) give 37.
          long key = directed || a < b ? (long) a * nodes.length + b : (long) b * nodes.length + a;
          if (pairs.add(key)) {
            result.add(directed || a < b ? graph.createEdge(u, w) : graph.createEdge(w, u));
          }
        }
      }
    }
    return result;
  }
}
