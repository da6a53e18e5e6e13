package app.graph2;

import javax.annotation.Nonnull;

/**
 * The feasible start of the ranking solver ({@link ShapeNodeData}): shifts feasible ranks until
 * the tight edges (rank difference equal to the minimum length) join every connected part of the
 * graph, so that a spanning tree can be grown from them.
 */
class LabelOptions2 {

  private Graph graph;

  private int[] rank;

  private int[] minLengths;

  private boolean[] inTree;

  /**
   * Adjusts rank (indexed by node index, feasible: no edge shorter than its minimum length) in
   * place. Stops early, with the ranks still feasible, once t milliseconds have passed.
   */
  void compute(@Nonnull Graph graph, @Nonnull int[] rank, @Nonnull int[] minLengths, long t) {
    long t0 = System.currentTimeMillis();
    this.graph = graph;
    this.rank = rank;
    this.minLengths = minLengths;
    this.inTree = new boolean[graph.nodeCount()];
    boolean[] done = new boolean[graph.nodeCount()];
    for (NodeIterator it = graph.nodes(); it.ok(); it.next()) {
      Node2 start = it.node();
      if (done[start.index()]) {
        continue;
      }
      NodeList2 tree = growTightTree(start);
      while (System.currentTimeMillis() - t0 < t) {
        // The edge leaving the tree with the least slack decides the shift that makes it tight.
        Edge best = null;
        int bestSlack = Integer.MAX_VALUE;
        for (NodeIterator ti = tree.nodes(); ti.ok(); ti.next()) {
          for (EdgeIterator ei = ti.node().edges(); ei.ok(); ei.next()) {
            Edge e = ei.edge();
            if (inTree[e.source().index()] != inTree[e.target().index()] && slack(e) < bestSlack) {
              best = e;
              bestSlack = slack(e);
            }
          }
        }
        if (best == null) {
          break;
        }
        int delta = inTree[best.source().index()] ? bestSlack : -bestSlack;
        for (NodeIterator ti = tree.nodes(); ti.ok(); ti.next()) {
          rank[ti.node().index()] += delta;
        }
        tree = growTightTree(start);
      }
      for (NodeIterator ti = tree.nodes(); ti.ok(); ti.next()) {
        done[ti.node().index()] = true;
      }
    }
  }

  private int slack(Edge e) {
    return rank[e.target().index()] - rank[e.source().index()] - minLengths[e.index()];
  }

  /** Marks and returns the nodes reached from start over tight edges, either way. */
  private NodeList2 growTightTree(Node2 start) {
    NodeList2 tree = new NodeList2(start);
    java.util.Arrays.fill(inTree, false);
    inTree[start.index()] = true;
    NodeList2 queue = new NodeList2(start);
    while (!queue.isEmpty()) {
      Node2 v = queue.head2();
      for (EdgeIterator ei = v.edges(); ei.ok(); ei.next()) {
        Edge e = ei.edge();
        Node2 w = e.opposite(v);
        if (!inTree[w.index()] && slack(e) == 0) {
          inTree[w.index()] = true;
          tree.add(w);
          queue.add(w);
        }
      }
    }
    return tree;
  }
}
