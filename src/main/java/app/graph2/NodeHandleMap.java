package app.graph2;

import javax.annotation.Nonnull;

/**
 * Disjoint sets of the nodes of a graph (union-find with path halving and union by size). Each
 * node starts in a set of its own.
 */
public class NodeHandleMap {

  private final int[] parent;
  private final int[] size;

  public NodeHandleMap(@Nonnull Graph graph) {
    int n = graph.nodeCount();
    parent = new int[n];
    size = new int[n];
    for (int i = 0; i < n; i++) {
      parent[i] = i;
      size[i] = 1;
    }
  }

  private int find(int i) {
    while (parent[i] != i) {
      // Path halving: each visited node is pointed at its grandparent, which shortens later finds.
      parent[i] = parent[parent[i]];
      i = parent[i];
    }
    return i;
  }

  /** True when a and b are in the same set. */
  public boolean sameSet(@Nonnull Node2 a, @Nonnull Node2 b) {
    return find(a.getIndex()) == find(b.getIndex());
  }

  /** Joins the sets of a and b. */
  public void link(@Nonnull Node2 a, @Nonnull Node2 b) {
    int ra = find(a.getIndex());
    int rb = find(b.getIndex());
    if (ra == rb) {
      return;
    }
    // The smaller set is hung under the larger root, which keeps tree depth logarithmic.
    if (size[ra] < size[rb]) {
      int t = ra;
      ra = rb;
      rb = t;
    }
    parent[rb] = ra;
    // size is only meaningful at roots.
    size[ra] += size[rb];
  }
}
