package app.graph2;

import javax.annotation.Nonnull;

/**
 * Graph centrality: each node's value is the inverse of its largest distance to a node it
 * reaches (its eccentricity); a node that reaches no other gets infinity.
 */
final class WeightNormalizer {

  private WeightNormalizer() {
  }

  /** Distances count edges. undirected: edges are followed both ways. */
  static void normalizeMax(@Nonnull Graph graph, @Nonnull NodeMap result, boolean undirected) {
    double[] dist = new double[graph.nodeCount()];
    for (NodeIterator it = graph.nodes(); it.ok(); it.advance()) {
      Node2 v = it.node();
      // The flag is negated, so undirected=true asks for a walk that ignores direction.
      Candidate.distancesFrom(graph, v, !undirected, dist);
      result.set(v, inverseOfMax(dist));
    }
  }

  /** Distances add up the edge lengths that lengths gives. */
  static void normalizeWeights(@Nonnull Graph graph, @Nonnull NodeMap result,
      @Nonnull Reader lengths, boolean undirected) {
    // Indexed by edge index, so edge indices must run from 0 to edgeCount-1.
    double[] cost = new double[graph.edgeCount()];
    for (EdgeIterator it = graph.edges(); it.ok(); it.advance()) {
      cost[it.currentEdge().getIndex()] = lengths.readDouble(it.currentEdge());
    }
    double[] dist = new double[graph.nodeCount()];
    for (NodeIterator it = graph.nodes(); it.ok(); it.advance()) {
      Node2 v = it.node();
      Candidate.computeDistancesPotential(graph, v, !undirected, cost, dist);
      result.set(v, inverseOfMax(dist));
    }
  }

  private static double inverseOfMax(double[] dist) {
    double max = 0;
    for (double d : dist) {
      // Infinity and MAX_VALUE mark nodes not reached, so they do not count.
      if (!Double.isInfinite(d) && d < Double.MAX_VALUE && d > max) {
        max = d;
      }
    }
    // Example: distances {0, 2, 5} give 1/5 = 0.2. Only zeros and unreached nodes leave max at 0,
    // which gives infinity.
    return max == 0 ? Double.POSITIVE_INFINITY : 1 / max;
  }
}
