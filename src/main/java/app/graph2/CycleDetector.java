package app.graph2;

import javax.annotation.Nonnull;

/**
 * Tests and measures of the graph's structure: directed and undirected cycles, clustering, diameter.
 */
public final class CycleDetector {

  private CycleDetector() {
  }

  /** True when the graph has no directed cycle (a self-loop is a cycle). */
  public static boolean isAcyclic(@Nonnull Graph graph) {
    // Kahn's method: repeatedly take the nodes that have no unvisited incoming edge.
    int n = graph.nodeCount();
    // Indexed by node index, so the indices must run from 0 to n-1.
    int[] inDegree = new int[n];
    Node2[] nodes = graph.getNodeArray();
    NodeList2 ready = new NodeList2();
    for (Node2 v : nodes) {
      // Holds the count of incoming edges not yet passed; a node is ready once its count reaches
      // 0.
      inDegree[v.getIndex()] = v.inDegree();
      if (v.inDegree() == 0) {
        ready.add(v);
      }
    }
    int taken = 0;
    while (!ready.isEmpty()) {
      Node2 v = ready.head2();
      taken++;
      for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        int t = e.target().getIndex();
        if (--inDegree[t] == 0) {
          ready.add(e.target());
        }
      }
    }
    // Nodes on a cycle, or reachable only through one, never reach 0, so fewer than n are taken. A
    // self-loop keeps its own node's count above 0.
    return taken == n;
  }

  /** True when the graph has a directed cycle. */
  public static boolean hasCycle(@Nonnull Graph graph) {
    return !isAcyclic(graph);
  }

  /** True when the graph, taken as undirected, has no cycle (parallel edges and self-loops are cycles). */
  public static boolean isForest(@Nonnull Graph graph) {
    // Union-find over node indices: each node starts as its own root.
    int[] parent = new int[graph.nodeCount()];
    for (int i = 0; i < parent.length; i++) {
      parent[i] = i;
    }
    for (EdgeIterator it = graph.edges(); it.ok(); it.advance()) {
      Edge e = it.currentEdge();
      int a = find(parent, e.source().getIndex());
      int b = find(parent, e.target().getIndex());
      // Both ends are already joined, so this edge closes an undirected cycle. A self-loop, or the
      // second of two parallel edges, hits this at once.
      if (a == b) {
        return false;
      }
      // Joins the two trees; which root points to which does not change the answer.
      parent[a] = b;
    }
    return true;
  }

  /** True when the graph, taken as undirected, has a cycle. */
  public static boolean isNotForest(@Nonnull Graph graph) {
    return !isForest(graph);
  }

  /** The average local clustering coefficient of the nodes. */
  public static double clusteringCoefficient(@Nonnull Graph graph, boolean directed) {
    // Passes a fresh node map from the graph to hold the per-node values.
    return ClusteringCoefficients.averageClustering(graph, graph.createNodeMap(), directed);
  }

  /**
   * The longest of the shortest path lengths between two nodes that are joined by a path, the
   * edges' lengths read from weights (as doubles); 0 for a graph without such a pair.
   */
  public static double diameter(@Nonnull Graph graph, boolean directed, @Nonnull Reader weights) {
    // Edge costs are indexed by edge index and read once, not once per source node.
    double[] cost = new double[graph.edgeCount()];
    for (EdgeIterator it = graph.edges(); it.ok(); it.advance()) {
      cost[it.currentEdge().getIndex()] = weights.readDouble(it.currentEdge());
    }
    double[] dist = new double[graph.nodeCount()];
    double max = 0;
    for (NodeIterator it = graph.nodes(); it.ok(); it.advance()) {
      Candidate.computeDistancesPotential(graph, it.node(), directed, cost, dist);
      // Entries that are infinite or MAX_VALUE are skipped, so nodes the source did not reach
      // don't count. max starts at 0, so only positive distances raise it.
      for (double d : dist) {
        if (!Double.isInfinite(d) && d < Double.MAX_VALUE && d > max) {
          max = d;
        }
      }
    }
    return max;
  }

  /** The root of i's set in the union-find forest parent, halving the path on the way. */
  static int find(int[] parent, int i) {
    // Path halving points each visited node at its grandparent. Example: with parent {1, 2, 2},
    // find 0 sets parent[0] to 2 and returns 2.
    while (parent[i] != i) {
      parent[i] = parent[parent[i]];
      i = parent[i];
    }
    return i;
  }
}
