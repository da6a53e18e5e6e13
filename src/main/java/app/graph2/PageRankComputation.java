package app.graph2;

import javax.annotation.Nonnull;

/**
 * PageRank by power iteration. Readers registered on the graph under the keys below adjust it:
 * {@link #bounds} the start rank of each node, {@link #rootNode} whether an edge is followed only
 * forwards (true, the default) or both ways, {@link #anchor} the weight with which the random jump
 * lands on each node (the same for all by default), {@link #position} the weight of each edge (1
 * by default). The ranks add up to 1.
 */
class PageRankComputation {

  static final TypeKey<Reader> bounds = new TypeKey<Reader>(Reader.class, PageRankComputation.class, "StartRank");
  static final TypeKey<Reader> rootNode = new TypeKey<Reader>(Reader.class, PageRankComputation.class, "EdgeDirected");
  static final TypeKey<Reader> anchor = new TypeKey<Reader>(Reader.class, PageRankComputation.class, "JumpWeight");
  static final TypeKey<Reader> position = new TypeKey<Reader>(Reader.class, PageRankComputation.class, "EdgeWeight");

  private double damping = 0.85;
  private double tolerance = 1E-3;
  private int maxIterations = 1000;

  void setDamping(double damping) {
    this.damping = damping;
  }

  void setTolerance(double tolerance) {
    this.tolerance = tolerance;
  }

  /**
   * Writes each node's rank to ranks and returns the change of the last round (the sum of the
   * absolute rank changes), which is below the tolerance unless the round limit was reached.
   */
  double compute(@Nonnull Graph graph, @Nonnull NodeMap ranks) {
    int n = graph.nodeCount();
    if (n == 0) {
      return 0;
    }
    Reader start = graph.getDataProvider(bounds);
    Reader directed = graph.getDataProvider(rootNode);
    Reader jump = graph.getDataProvider(anchor);
    Reader weights = graph.getDataProvider(position);
    Node2[] nodes = graph.getNodeArray();
    double[] r = new double[n];
    double[] tele = new double[n];
    double[] outWeight = new double[n];
    double startSum = 0;
    double teleSum = 0;
    for (Node2 v : nodes) {
      int i = v.getIndex();
      // Negative start values and jump weights are clamped to 0.
      r[i] = start != null ? Math.max(0, start.readDouble(v)) : 1;
      tele[i] = jump != null ? Math.max(0, jump.readDouble(v)) : 1;
      startSum += r[i];
      teleSum += tele[i];
    }
    for (int i = 0; i < n; i++) {
      // When all values are 0, the start is uniform. For example, 4 nodes get 0.25 each.
      r[i] = startSum > 0 ? r[i] / startSum : 1.0 / n;
      tele[i] = teleSum > 0 ? tele[i] / teleSum : 1.0 / n;
    }
    Edge[] edges = graph.getEdgeArray();
    for (Edge e : edges) {
      double w = weights != null ? weights.readDouble(e) : 1;
      outWeight[e.source().getIndex()] += w;
      // Without the directedness reader every edge runs forward only. An edge read as false also
      // spreads weight from its target.
      if (directed != null && !directed.readBoolean(e)) {
        outWeight[e.target().getIndex()] += w;
      }
    }
    double change = Double.POSITIVE_INFINITY;
    // change starts at infinity, so at least one round runs.
    for (int round = 0; round < maxIterations && change >= tolerance; round++) {
      double[] next = new double[n];
      double dangling = 0;
      for (int i = 0; i < n; i++) {
        // Nodes without outgoing weight pass nothing along edges. Their rank is spread by the jump
        // weights instead, which keeps the sum at 1.
        if (outWeight[i] == 0) {
          dangling += r[i];
        }
      }
      for (Edge e : edges) {
        double w = weights != null ? weights.readDouble(e) : 1;
        int s = e.source().getIndex();
        int t = e.target().getIndex();
        // The guard skips division by zero for nodes with no outgoing weight.
        if (outWeight[s] > 0) {
          next[t] += damping * r[s] * w / outWeight[s];
        }
        if (directed != null && !directed.readBoolean(e) && outWeight[t] > 0) {
          next[s] += damping * r[t] * w / outWeight[t];
        }
      }
      change = 0;
      for (int i = 0; i < n; i++) {
        // For example, with damping 0.85, dangling 0.2 and jump weight 0.25, the node gains (0.15
        // + 0.17) * 0.25 = 0.08.
        next[i] += (1 - damping + damping * dangling) * tele[i];
        change += Math.abs(next[i] - r[i]);
      }
      r = next;
    }
    for (Node2 v : nodes) {
      ranks.set(v, r[v.getIndex()]);
    }
    return change;
  }
}
