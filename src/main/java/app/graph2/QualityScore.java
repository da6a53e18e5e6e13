/*
 * Rates a non-empty graph with three scores and their 1:2:4 weighted mean. evaluate first strips
 * self-loops and repeated edges through a NodeGroup overlay, then builds a Context4 forest from
 * the graph and node weights. placementPenalty compares forest node sizes with the SearchState's
 * depth and count, computeSimilarity counts distinct leaf-pair links meeting at each forest node,
 * and computeRatio relates selection weight to forest level. Whether repeated edges are judged by
 * direction depends on hasUniformSign, and the same flag chooses ordered or sorted pairs in
 * computeSimilarity.
 */
package app.graph2;

import java.util.HashSet;
import java.util.Set;

class QualityScore {
  private static final int SINGLE_STEP = 1;

  private static final int QUAD_WEIGHT = 4;

  private static final int DOUBLE_WEIGHT = 2;

  private static final int WEIGHT_SUM = 7;

  private static final double PENALTY_SCALE = 1000.0;

  private static final int UNIT_WEIGHT = 1;

  /**
   * Score from placementPenalty, weight 1.
   */
  private final double first;

  /**
   * Score from computeSimilarity, weight 2.
   */
  private final double second;

  /**
   * Score from computeRatio, weight 4.
   */
  private final double third;

  private final double weighted;

  private QualityScore(final double first, final double second, final double third) {
    this.first = first;
    this.second = second;
    this.third = third;
    // Reader 1:2:4 over 7, so third dominates. Scores 1, 0.5 and 0.25 give (1 + 1 + 1) / 7 ≈
    // 0.43, and all 1 give 1.
    this.weighted = (UNIT_WEIGHT * first + DOUBLE_WEIGHT * second + QUAD_WEIGHT * third)
        / WEIGHT_SUM;
  }

  double getWeighted() {
    return this.weighted;
  }

  double getFirst() {
    return this.first;
  }

  double getSecond() {
    return this.second;
  }

  double getThird() {
    return this.third;
  }

  static final QualityScore evaluate(final Graph graph, final Reader nodeWeight,
      final SearchState walker) {
    // An empty graph yields null rather than a score, so callers must check for it.
    if (graph.nodeCount() == 0) {
      return null;
    }
    final NodeGroup overlay = new NodeGroup(graph);
    final boolean uniform = hasUniformSign(graph);
    // Loops and repeated edges go to overlay.deleteEdge before the Context4 is built. flushPending
    // runs only after all three scores are taken.
    recordEdges(graph, overlay, uniform);
    final Context4 build = new Context4(graph, nodeWeight);
    final double p1 = placementPenalty(graph, walker, build);
    final double u2 = computeSimilarity(graph, build, uniform);
    final double score = computeRatio(graph.getDataProvider(Property.WEIGHT), build);
    build.clearMaps();
    overlay.flushPending();
    return new QualityScore(p1, u2, score);
  }

  private static double placementPenalty(final Graph graph, final SearchState walker,
      final Context4 build) {
    double penalty = 0.0;
    // A walker at depth 1 or less that has counted at least every node scores 1 without the forest
    // being examined.
    if (walker.getDepth() <= 1 && walker.getCount() >= graph.nodeCount()) {
      return 1.0;
    }
    final Graph tree = build.getForest();
    final boolean done = walker.isDone();
    NodeIterator elements = tree.nodes();
    // Summing stops once the penalty reaches PENALTY_SCALE, since any total at or above it maps to
    // 0 anyway.
    while (elements.hasMore() && Double.compare(penalty, PENALTY_SCALE) < 0) {
      final Node2 node = elements.current2();
      final int treeSize = node.getSize();
      // Empty forest nodes are skipped, and once the walker is done only nodes with a nonzero
      // second size count.
      if (treeSize != 0 && (! done || node.getSecondSize() != 0)) {
        // Sizes below depth - 1 or above count + 1 add their squared distance: with depth 10 and
        // count 2, a size of 3 adds (10 - 3 - 1)^2 = 36 and nothing on the lower side, giving
        // (1000 - 36) / 1000 = 0.964.
        final int upper = walker.getDepth() - treeSize - 1;
        if (upper > 0) {
          penalty += upper * upper;
        }
        final int lower = treeSize - walker.getCount() - 1;
        if (lower > 0) {
          penalty += lower * lower;
        }
      }
      elements.advance();
    }
    if (Double.compare(penalty, 0.0) == 0) {
      return 1.0;
    }
    if (Double.compare(penalty, PENALTY_SCALE) >= 0) {
      return 0.0;
    }
    return (PENALTY_SCALE - penalty) / PENALTY_SCALE;
  }

  // True when there is no signed weight, or every edge weight is nonzero and of one sign.
  private static boolean hasUniformSign(final Graph graph) {
    final Reader signedWeight = graph.getDataProvider(Property.SIGNED_WEIGHT);
    return signedWeight == null || walk(signedWeight, graph);
  }

  /**
   * Returns false at the first zero weight or at the first edge whose sign differs from an earlier
   * one; a graph with no edges passes.
   */
  private static boolean walk(final Reader signedWeight, final Graph graph) {
    boolean hasPositive = false;
    boolean hasNegative = false;
    EdgeIterator edges = graph.edges();
    while (edges.hasMore()) {
      final double weight = signedWeight.readDouble(edges.currentEdge());
      if (weight == 0.0) {
        return false;
      } else if (weight > 0.0) {
        hasPositive = true;
        if (hasNegative) {
          return false;
        }
      } else {
        hasNegative = true;
        if (hasPositive) {
          return false;
        }
      }
      edges.advance();
    }
    return true;
  }

  private static void recordEdges(final Graph graph, final NodeGroup overlay,
      final boolean keepReverse) {
    final HashSet<EdgeKey> seen = new HashSet<EdgeKey>();
    // Every self-loop and every later edge whose key was already seen goes to deleteEdge; the
    // first edge met for each key stays.
    for (EdgeIterator cursor = graph.edges(); cursor.hasMore(); cursor.advance()) {
      final Edge edge = cursor.currentEdge();
      if (edge.isSelfLoop()) {
        overlay.deleteEdge(edge);
      } else {
        final EdgeKey key = makeEdgeKey(edge, keepReverse);
        if (! seen.add(key)) {
          overlay.deleteEdge(edge);
        }
      }
    }
  }

  private static QualityScore.EdgeKey makeEdgeKey(final Edge edge, final boolean keepReverse) {
    final int source = edge.getSource().getIndex();
    final int target = edge.getTarget().getIndex();
    // With keepReverse the key keeps direction, so 3→5 and 5→3 both survive; otherwise both become
    // (3, 5) and the second one met is deleted.
    if (keepReverse) {
      return new EdgeKey(source, target);
    }
    return new EdgeKey(Math.min(source, target), Math.max(source, target));
  }

  private static double computeRatio(final Reader selections, final Context4 build) {
    final Graph tree = build.getForest();
    // With no WEIGHT data or a forest without edges the ratio defaults to 1.
    if (selections != null && tree.edgeCount() != 0) {
      final NodeList2[] levels = RankBuilder.layers(tree, new NodeList2(build.getRoot()));
      double numerator = 0.0;
      double denominator = 0.0;
      // Level 0, holding the root, is skipped; each leaf adds its weight to the numerator and
      // weight times level to the denominator, so the result is one over the weighted mean level:
      // weights 2 at level 1 and 2 at level 3 give 4 / 8 = 0.5.
      for (int i = 1; i < levels.length; i ++) {
        final NodeIterator members = levels[i].iterator4();
        while (members.hasMore()) {
          final Node2 leaf = build.findLeaf(members.current2());
          if (leaf != null) {
            final double selected = selections.readDouble(leaf);
            if (selected < 0.0) {
              throw new IllegalStateException();
            }
            denominator += selected * i;
            numerator += selected;
          }
          members.advance();
        }
      }
      // All-zero weights leave the denominator at 0, which is treated as a perfect score.
      if (Double.compare(denominator, 0.0) == 0) {
        return 1.0;
      }
      return numerator / denominator;
    }
    return 1.0;
  }

  private static double computeSimilarity(final Graph graph, final Context4 build,
      final boolean reversed) {
    final Graph tree = build.getForest();
    final NodeMap roots = tree.createNodeMap();
    final Set<VertexPair> visited = new HashSet<VertexPair>();
    // Each graph edge's endpoints are mapped to forest leaves; when the path between them has both
    // a left and a right node, that pair is counted once at their lowest common node, keyed in
    // visited by given or sorted order as reversed says.
    for (EdgeIterator edges = graph.edges(); edges.hasMore(); edges.advance()) {
      final Edge currentEdge = edges.currentEdge();
      final Node2 srcInLookup = build.mapToLeaf(currentEdge.getSource());
      final Node2 tgtInLookup = build.mapToLeaf(currentEdge.getTarget());
      final Context4.PathBetween path = build.pathBetween(srcInLookup, tgtInLookup);
      final Node2 leftRoot = path.getLeft();
      final Node2 rightRoot = path.getRight();
      if (leftRoot != null && rightRoot != null
          && visited.add(VertexPair.ordered(leftRoot, rightRoot, reversed))) {
        final int setCount = roots.readInt(path.getLca());
        roots.set(path.getLca(), setCount + 1);
      }
    }
    double accum = 0.0;
    NodeIterator cursors = tree.nodes();
    while (cursors.hasMore()) {
      final Node2 node = cursors.current2();
      accum += normalizedDegree(node, reversed, roots);
      cursors.advance();
    }
    // The mean over forest nodes is capped at 1.
    accum /= tree.nodeCount();
    tree.disposeNodeMap(roots);
    return Math.min(1.0, accum);
  }

  private static double normalizedDegree(final Node2 contracted, final boolean undirected,
      final Reader roots) {
    final int neighbors = contracted.getSize();
    // A forest node of size 0 or 1 has no pairs to compare and scores 1.
    if (neighbors <= 1) {
      return 1.0;
    }
    // With the flag set, ordered pairs are counted, so n(n - 1) are possible, otherwise n(n - 1) /
    // 2: size 4 without the flag allows 6 pairs, and 3 counted links give 0.5.
    final double possible = undirected ? neighbors * (neighbors - 1)
        : neighbors * (neighbors - 1) * 0.5;
    return roots.readInt(contracted) / possible;
  }

  /**
   * Pair of forest node indices that lets computeSimilarity count each side pair only once.
   */
  private static class VertexPair {
    private final int low;

    private final int high;

    private VertexPair(final int low, final int high) {
      this.low = low;
      this.high = high;
    }

    static final VertexPair ordered(final Node2 first, final Node2 second,
        final boolean undirected) {
      final int firstIndex = first.getIndex();
      final int secondIndex = second.getIndex();
      // When undirected is true the given order is kept, so (a, b) and (b, a) stay distinct;
      // otherwise the lower index goes first.
      if (undirected || firstIndex < secondIndex) {
        return new VertexPair(firstIndex, secondIndex);
      }
      return new VertexPair(secondIndex, firstIndex);
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || this.getClass() != o.getClass()) {
        return false;
      }
      final VertexPair key = (VertexPair) o;
      return this.low != key.low ? false : this.high == key.high;
    }

    @Override
    public int hashCode() {
      return 31 * this.low + this.high;
    }
  }

  /**
   * Index pair identifying an edge in recordEdges; with keepReverse min holds the source and max
   * the target, so min may exceed max.
   */
  private static class EdgeKey {
    final int min;

    final int max;

    EdgeKey(final int min, final int max) {
      this.min = min;
      this.max = max;
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || this.getClass() != o.getClass()) {
        return false;
      }
      final EdgeKey key = (EdgeKey) o;
      return this.min != key.min ? false : this.max == key.max;
    }

    @Override
    public int hashCode() {
      return 31 * this.min + this.max;
    }
  }
}
