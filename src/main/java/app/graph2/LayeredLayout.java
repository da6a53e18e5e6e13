package app.graph2;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Assigns integer ranks (layers) to the nodes of a graph so that each edge spans at least its
 * minimum length and the sum of weight times length over all edges is as small as the network
 * simplex method finds: a feasible tree of tight edges is improved by exchanging a tree edge of
 * negative cut value for the non-tree edge of least slack that reconnects the tree.
 */
class LayeredLayout {

  private int n;
  private int[] rank;
  private int[] minLen;
  private int[] weight;
  private Edge[] edges;
  private boolean[] inTree;
  private long deadline;

  /**
   * Ranks the nodes of graph. weights gives each edge's int weight (1 when null), minLengths its
   * least length (1 when null). The ranks go to ranks, the smallest being 0. treeEdges (optional)
   * receives true for the edges of the final tree. root and option are not used. Returns the
   * number of layers. The graph must not hold a directed cycle.
   */
  int compute(@Nonnull Graph graph, @Nonnull NodeMap ranks, @Nullable Reader weights,
      @Nullable Reader minLengths, @Nullable EdgeMap treeEdges, @Nullable Node2 root,
      boolean option, long limit) {
    n = graph.nodeCount();
    if (n == 0) {
      return 0;
    }
    // Long.MAX_VALUE means no deadline and is not added to the clock.
    deadline = limit == Long.MAX_VALUE ? Long.MAX_VALUE : System.currentTimeMillis() + limit;
    edges = graph.getEdgeArray();
    int m = edges.length;
    minLen = new int[m];
    weight = new int[m];
    inTree = new boolean[m];
    for (Edge e : edges) {
      minLen[e.getIndex()] = minLengths != null ? minLengths.readInt(e) : 1;
      weight[e.getIndex()] = weights != null ? weights.readInt(e) : 1;
    }
    rank = new int[n];
    initialRanks(graph);
    // Runs without a deadline: improve needs a tree that spans each component. The time limit
    // applies only to improve.
    feasibleTree(graph, rank, minLen, inTree, Long.MAX_VALUE);
    improve(graph);
    int min = Integer.MAX_VALUE;
    int max = Integer.MIN_VALUE;
    // The ranks are shifted so the smallest is 0. For example, ranks -2 to 3 become 0 to 5, which
    // is 6 layers.
    for (int r : rank) {
      min = Math.min(min, r);
      max = Math.max(max, r);
    }
    for (NodeIterator it = graph.nodes(); it.ok(); it.advance()) {
      Node2 v = it.node();
      ranks.set(v, rank[v.getIndex()] - min);
    }
    if (treeEdges != null) {
      for (Edge e : edges) {
        treeEdges.set(e, inTree[e.getIndex()]);
      }
    }
    return max - min + 1;
  }

  private int slack(Edge e) {
    return slack(rank, minLen, e);
  }

  static int slack(int[] rank, int[] minLen, Edge e) {
    return rank[e.target().getIndex()] - rank[e.source().getIndex()] - minLen[e.getIndex()];
  }

  /** Longest paths from the sources, in topological order. */
  private void initialRanks(Graph graph) {
    // pending counts a node's unranked predecessors. A node becomes ready only when all of them
    // are ranked, so it gets its longest-path rank.
    int[] pending = new int[n];
    NodeList2 ready = new NodeList2();
    for (NodeIterator it = graph.nodes(); it.ok(); it.advance()) {
      Node2 v = it.node();
      pending[v.getIndex()] = v.inDegree();
      if (v.inDegree() == 0) {
        ready.add(v);
      }
    }
    while (!ready.isEmpty()) {
      Node2 v = ready.head2();
      for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        int t = e.target().getIndex();
        // Rank is the maximum over predecessors. For example, a predecessor at rank 2 with minLen
        // 1 and one at rank 0 with minLen 3 give rank 3.
        rank[t] = Math.max(rank[t], rank[v.getIndex()] + minLen[e.getIndex()]);
        if (--pending[t] == 0) {
          ready.add(e.target());
        }
      }
    }
  }

  /**
   * Grows a tree of tight edges over each component, shifting the tree while it cannot grow, and
   * marks its edges in inTree; stops early, ranks still feasible, at deadline (epoch ms).
   */
  static void feasibleTree(Graph graph, int[] rank, int[] minLen, boolean[] inTree, long deadline) {
    int n = graph.nodeCount();
    // Each component is grown once, from the first of its nodes met.
    boolean[] inSomeTree = new boolean[n];
    for (NodeIterator it = graph.nodes(); it.ok(); it.advance()) {
      Node2 start = it.node();
      if (inSomeTree[start.getIndex()]) {
        continue;
      }
      boolean[] member = new boolean[n];
      List<Node2> tree = new ArrayList<Node2>();
      member[start.getIndex()] = true;
      tree.add(start);
      while (true) {
        // Take every tight edge that leads out of the tree.
        for (int i = 0; i < tree.size(); i++) {
          Node2 v = tree.get(i);
          for (EdgeIterator ei = v.edges(); ei.ok(); ei.advance()) {
            Edge e = ei.currentEdge();
            Node2 w = e.opposite(v);
            if (!member[w.getIndex()] && slack(rank, minLen, e) == 0) {
              member[w.getIndex()] = true;
              inTree[e.getIndex()] = true;
              tree.add(w);
            }
          }
        }
        // The incident edge of least slack decides how far the tree moves.
        Edge best = null;
        for (Node2 v : tree) {
          for (EdgeIterator ei = v.edges(); ei.ok(); ei.advance()) {
            Edge e = ei.currentEdge();
            if (!member[e.opposite(v).getIndex()] && (best == null || slack(rank, minLen, e) < slack(rank, minLen, best))) {
              best = e;
            }
          }
        }
        // When best is null, no edge leaves the tree: it spans its component.
        if (best == null || System.currentTimeMillis() >= deadline) {
          break;
        }
        // The tree moves so that best becomes tight. Because best has the least slack, no other
        // edge falls below its minimum length. For example, a tree source at rank 2, target at
        // rank 5 and minLen 1 give slack 2, and the tree rises by 2.
        int delta = member[best.source().getIndex()] ? slack(rank, minLen, best) : -slack(rank, minLen, best);
        for (Node2 v : tree) {
          rank[v.getIndex()] += delta;
        }
      }
      for (Node2 v : tree) {
        inSomeTree[v.getIndex()] = true;
      }
    }
  }

  /** Marks in side the nodes that the tree reaches from start without using the edge cut. */
  private void treeSide(Node2 start, Edge cut, boolean[] side) {
    java.util.Arrays.fill(side, false);
    List<Node2> stack = new ArrayList<Node2>();
    side[start.getIndex()] = true;
    stack.add(start);
    while (!stack.isEmpty()) {
      Node2 v = stack.remove(stack.size() - 1);
      for (EdgeIterator ei = v.edges(); ei.ok(); ei.advance()) {
        Edge e = ei.currentEdge();
        if (e == cut || !inTree[e.getIndex()]) {
          continue;
        }
        Node2 w = e.opposite(v);
        if (!side[w.getIndex()]) {
          side[w.getIndex()] = true;
          stack.add(w);
        }
      }
    }
  }

  /** Exchanges tree edges of negative cut value while there are any (and time is left). */
  private void improve(Graph graph) {
    boolean[] tail = new boolean[n];
    int rounds = 0;
    // Bounds the number of exchanges so the loop always ends. For example, 4 nodes and 5 edges
    // give 100 rounds.
    int maxRounds = 10 * (n + edges.length) + 10;
    while (rounds++ < maxRounds && System.currentTimeMillis() < deadline) {
      Edge leave = null;
      for (Edge e : edges) {
        if (!inTree[e.getIndex()]) {
          continue;
        }
        // The tail side is the part holding the source of the tree edge.
        treeSide(e.source(), e, tail);
        // Cut value: weight from the tail side to the head side, less weight back.
        int cut = 0;
        for (Edge f : edges) {
          boolean s = tail[f.source().getIndex()];
          boolean t = tail[f.target().getIndex()];
          if (s && !t) {
            cut += weight[f.getIndex()];
          } else if (!s && t) {
            cut -= weight[f.getIndex()];
          }
        }
        // The first tree edge with a negative cut value leaves, not the most negative one.
        if (cut < 0) {
          leave = e;
          break;
        }
      }
      if (leave == null) {
        return;
      }
      // tail holds the tail side of leave; the entering edge runs from the head side back.
      Edge enter = null;
      for (Edge f : edges) {
        if (!tail[f.source().getIndex()] && tail[f.target().getIndex()]
            && (enter == null || slack(f) < slack(enter))) {
          enter = f;
        }
      }
      if (enter == null) {
        return;
      }
      // Raising the head side by the least slack makes enter tight, and no edge from the head side
      // to the tail side becomes infeasible.
      int delta = slack(enter);
      for (int i = 0; i < n; i++) {
        if (!tail[i]) {
          rank[i] += delta;
        }
      }
      inTree[leave.getIndex()] = false;
      inTree[enter.getIndex()] = true;
    }
  }
}
