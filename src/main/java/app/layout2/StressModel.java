package app.layout2;

import app.graph2.Node2;
import app.graph2.NodeIterator;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * The stress pass of the interactive force layout, run once before its first step: each round
 * moves every free node to where its distances to the other nodes of its component come closest
 * to their ideal distances (the number of edges between them times the preferred edge length;
 * the compactness shortens the part beyond the first edge, down to none at 1). It runs at least
 * the least and at most the most rounds, and stops earlier once a round lowers the stress by less
 * than the tolerance (a share).
 */
class StressModel implements Visitor {
  private double compactness;
  private double tolerance;
  private int minRounds;
  private int maxRounds;

  void setCompactness(double compactness) {
    this.compactness = compactness;
  }

  double getTolerance() {
    return tolerance;
  }

  void setTolerance(double tolerance) {
    this.tolerance = tolerance;
  }

  void setMinRounds(int rounds) {
    this.minRounds = rounds;
  }

  void setMaxRounds(int rounds) {
    this.maxRounds = rounds;
  }

  @Override
  public void apply(LayoutContext context, GraphView view) {
    Node2[] nodes = view.getGraph().getNodeArray();
    int n = nodes.length;
    // A single node has no pair to measure, and no rounds means the pass does nothing.
    if (maxRounds <= 0 || n < 2) {
      return;
    }
    // The entry is 0 on the diagonal and for unjoined pairs; those pairs are skipped below and add
    // no stress.
    double[][] ideal = idealDistances(nodes, context.getEdgeSpacing());
    GraphView.ScratchPool[] states = new GraphView.ScratchPool[n];
    for (int i = 0; i < n; i++) {
      states[i] = view.getNode(nodes[i]);
    }
    double stress = stress(states, ideal);
    // Stress 0 means every joined pair already sits at its ideal distance. maxRounds caps the loop
    // even when minRounds is larger.
    for (int round = 1; round <= maxRounds && stress > 0; round++) {
      for (int i = 0; i < n; i++) {
        GraphView.ScratchPool p = states[i];
        // These nodes keep their place but still count as anchors for the others.
        if (p.isFixed() || p.isLocked() || p.getWeight() >= 1) {
          continue;
        }
        double x = 0, y = 0, sum = 0;
        for (int j = 0; j < n; j++) {
          double d = ideal[i][j];
          if (j == i || d <= 0) {
            continue;
          }
          GraphView.ScratchPool q = states[j];
          double dx = p.getX() - q.getX();
          double dy = p.getY() - q.getY();
          double len = Math.sqrt(dx * dx + dy * dy);
          // A weight of 1/d² favours short ideal distances: a pair at twice the length counts a
          // quarter as much.
          double w = 1 / (d * d);
          // Each other node proposes the point at distance d from it in the current direction; for
          // two nodes on one spot the x axis is used instead, avoiding a division by zero.
          x += w * (q.getX() + (len > 0 ? d * dx / len : d));
          y += w * (q.getY() + (len > 0 ? d * dy / len : 0));
          sum += w;
        }
        if (sum > 0) {
          // Positions change in place, so later nodes in the same round already see the moved
          // ones.
          p.setX(x / sum);
          p.setY(y / sum);
        }
      }
      double next = stress(states, ideal);
      // Tolerance is a share of the current stress: at 0.01 and stress 200, a drop under 2 is
      // small. A rise also counts as small.
      boolean small = stress - next < tolerance * stress;
      stress = next;
      // Before minRounds a small change never ends the pass.
      if (round >= minRounds && small) {
        break;
      }
    }
  }

  /**
   * The ideal distances between the nodes; 0 between nodes that no path joins.
   */
  private double[][] idealDistances(Node2[] nodes, double edgeLength) {
    int n = nodes.length;
    Map<Node2, Integer> index = new HashMap<Node2, Integer>();
    for (int i = 0; i < n; i++) {
      index.put(nodes[i], i);
    }
    double[][] ideal = new double[n][n];
    // One breadth-first search per node: n searches over all edges, and an n-by-n table.
    for (int s = 0; s < n; s++) {
      int[] hops = new int[n];
      java.util.Arrays.fill(hops, -1);
      hops[s] = 0;
      ArrayDeque<Node2> queue = new ArrayDeque<Node2>();
      queue.add(nodes[s]);
      while (!queue.isEmpty()) {
        Node2 v = queue.poll();
        int h = hops[index.get(v)];
        for (NodeIterator it = v.neighbors(); it.hasNext(); it.advance()) {
          Integer w = index.get(it.current2());
          // Neighbours outside the node array are ignored; a negative count means not yet reached,
          // so each node keeps its shortest hop count.
          if (w != null && hops[w] < 0) {
            hops[w] = h + 1;
            queue.add(nodes[w]);
          }
        }
      }
      for (int t = 0; t < n; t++) {
        // Example: edge length 50 and compactness 0.5 give 100 at 3 hops; compactness 0 gives 150,
        // and 1 gives 50. The source (0) and unreached nodes (-1) get 0.
        ideal[s][t] = hops[t] <= 0 ? 0 : edgeLength * (1 + (hops[t] - 1) * (1 - compactness));
      }
    }
    return ideal;
  }

  private static double stress(GraphView.ScratchPool[] states, double[][] ideal) {
    double sum = 0;
    for (int i = 0; i < states.length; i++) {
      for (int j = i + 1; j < states.length; j++) {
        double d = ideal[i][j];
        if (d > 0) {
          double len = Math.hypot(states[i].getX() - states[j].getX(), states[i].getY() - states[j].getY());
          // Dividing by d² makes the error relative: an error of 10 at d 100 weighs the same as 1
          // at d 10.
          sum += (len - d) * (len - d) / (d * d);
        }
      }
    }
    return sum;
  }
}
