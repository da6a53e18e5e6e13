package app.graph2;

import javax.annotation.Nonnull;

/**
 * Maximum flow by shortest augmenting paths (Edmonds and Karp): each round finds a path with the
 * fewest edges in the residual network (forward along an edge while it has capacity left, backward
 * against an edge while it carries flow) and pushes as much as the path allows.
 */
class DistanceCalculator {

  /**
   * Computes a maximum flow from source to target under the edges' int capacities, writes each
   * edge's flow (an int) to flow and returns the flow's value.
   */
  int compute(@Nonnull Graph graph, @Nonnull Node2 source, @Nonnull Node2 target,
      @Nonnull Reader capacity, @Nonnull EdgeMap flow) {
    int m = graph.edgeCount();
    int n = graph.nodeCount();
    // cap and f are indexed by edge index; f starts at 0 for every edge.
    int[] cap = new int[m];
    int[] f = new int[m];
    for (EdgeIterator it = graph.edges(); it.ok(); it.advance()) {
      Edge e = it.currentEdge();
      cap[e.getIndex()] = capacity.readInt(e);
    }
    int value = 0;
    // When source equals target, the value is 0 and every edge gets a flow of 0.
    if (source != target) {
      // via holds the edge that reached each node in the current search. queue can hold n nodes
      // because seen lets each node in only once.
      Edge[] via = new Edge[n];
      Node2[] queue = new Node2[n];
      while (true) {
        java.util.Arrays.fill(via, null);
        boolean[] seen = new boolean[n];
        int head = 0;
        int tail = 0;
        queue[tail++] = source;
        seen[source.getIndex()] = true;
        // Stops as soon as the target is reached, so its path has the fewest edges.
        while (head < tail && !seen[target.getIndex()]) {
          Node2 v = queue[head++];
          for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            Node2 w = e.target();
            // An edge is used forward only while its flow is below capacity, so a capacity of 0 or
            // less is never used forward.
            if (!seen[w.getIndex()] && f[e.getIndex()] < cap[e.getIndex()]) {
              seen[w.getIndex()] = true;
              via[w.getIndex()] = e;
              queue[tail++] = w;
            }
          }
          for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
            Node2 w = e.source();
            // Going backward undoes flow, so only edges that carry some qualify.
            if (!seen[w.getIndex()] && f[e.getIndex()] > 0) {
              seen[w.getIndex()] = true;
              via[w.getIndex()] = e;
              queue[tail++] = w;
            }
          }
        }
        if (!seen[target.getIndex()]) {
          break;
        }
        // The bottleneck of the path, walked back from the target.
        int push = Integer.MAX_VALUE;
        for (Node2 w = target; w != source;) {
          Edge e = via[w.getIndex()];
          // An edge that reached w at its target was used forward; otherwise it was used backward,
          // and the walk moves on to its target.
          if (e.target() == w) {
            push = Math.min(push, cap[e.getIndex()] - f[e.getIndex()]);
            w = e.source();
          } else {
            push = Math.min(push, f[e.getIndex()]);
            w = e.target();
          }
        }
        // Walks the same path again, adding push on forward edges and taking it off backward ones,
        // so each flow stays between 0 and its capacity.
        for (Node2 w = target; w != source;) {
          Edge e = via[w.getIndex()];
          if (e.target() == w) {
            f[e.getIndex()] += push;
            w = e.source();
          } else {
            f[e.getIndex()] -= push;
            w = e.target();
          }
        }
        value += push;
      }
    }
    for (EdgeIterator it = graph.edges(); it.ok(); it.advance()) {
      Edge e = it.currentEdge();
      // Every edge gets its flow written as an int, with 0 for unused edges.
      flow.set(e, f[e.getIndex()]);
    }
    return value;
  }
}
