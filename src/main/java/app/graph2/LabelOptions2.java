package app.graph2;

import javax.annotation.Nonnull;

/**
 * The feasible start of the ranking solver ({@link ShapeNodeData}): shifts feasible ranks until
 * the tight edges (rank difference equal to the minimum length) join every connected part of the
 * graph, so that a spanning tree can be grown from them.
 */
class LabelOptions2 {

  /**
   * Adjusts rank (indexed by node index, feasible: no edge shorter than its minimum length) in
   * place, by {@link LayeredLayout#feasibleTree}. Stops early, with the ranks still feasible, once
   * t milliseconds have passed.
   */
  void compute(@Nonnull Graph graph, @Nonnull int[] rank, @Nonnull int[] minLengths, long t) {
    // now + t would overflow for a large t such as Long.MAX_VALUE, so the deadline is clamped.
    // Only the ranks are kept: the tree marks go to a throwaway array.
    long now = System.currentTimeMillis();
    LayeredLayout.feasibleTree(graph, rank, minLengths, new boolean[graph.edgeCount()],
        t > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + t);
  }
}
