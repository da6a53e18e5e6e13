/*
 * Static wrappers over graph measures. Centrality and weighting go to Betweenness,
 * WeightCalculator and WeightNormalizer, and PageRank goes to PageRankComputation. The class also
 * computes degree and edge-weight sums, max normalization and a convergence check. An optional
 * Reader argument selects a weighted variant when present. The PageRank overloads differ only in
 * defaults and all funnel into pageRankWithDamping. That method adds the given readers to the
 * graph as data providers before compute and removes them after it returns.
 */
package app.graph2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class PageRanks {
  private PageRanks() {
  }

  
  /**
   * Sets every node to 0.0 first, so nodes the Betweenness call does not write still read 0.0.
   * Then it runs the unweighted variant when edgeWeights is null and the weighted one otherwise.
   */
  public static final void applyNodeFunction(@Nonnull Graph graph, @Nonnull NodeMap result,
                                             boolean skipSelfLoops, @Nullable Reader edgeWeights) {
    int[] _guard = Guard.getGuard();
    for (NodeIterator ni = graph.nodeIterator(); ni.hasNext(); ni.advance()) {
      result.set(ni.current2(), 0.0d);
      if (_guard == null) break;
    }
    if (edgeWeights == null) {
      Betweenness.unweightedCentrality(graph, result, skipSelfLoops);
      if (_guard != null) return;
    }
    Betweenness.weightedCentrality(graph, result, edgeWeights, skipSelfLoops);
  }

  /**
   * Edge counterpart of applyNodeFunction: zeroes result for every edge, then picks the
   * Betweenness variant by whether edgeWeights is null.
   */
  public static final void applyEdgeFunction(@Nonnull Graph graph, @Nonnull EdgeMap result,
                                             boolean skipSelfLoops, @Nullable Reader edgeWeights) {
    int[] _guard = Guard.getGuard();
    for (EdgeIterator ei = graph.edgeIterator(); ei.hasNext(); ei.advance()) {
      result.set(ei.currentEdge(), 0.0d);
      if (_guard == null) break;
    }
    if (edgeWeights == null) {
      Betweenness.unweightedEdgeCentrality(graph, result, skipSelfLoops);
      if (_guard != null) return;
    }
    Betweenness.weightedEdgeCentrality(graph, result, edgeWeights, skipSelfLoops);
  }

  /**
   * Zeroes both maps, then fills node and edge values in a single Betweenness call, weighted only
   * when edgeWeights is given.
   */
  public static final void applyNodeAndEdgeFunction(@Nonnull Graph graph, @Nonnull NodeMap nodeResult,
                                                    @Nonnull EdgeMap edgeResult, boolean skipSelfLoops,
                                                    @Nullable Reader edgeWeights) {
    int[] _guard = Guard.getGuard();
    for (NodeIterator ni = graph.nodeIterator(); ni.hasNext(); ni.advance()) {
      nodeResult.set(ni.current2(), 0.0d);
      if (_guard == null) break;
    }
    for (EdgeIterator ei = graph.edgeIterator(); ei.hasNext(); ei.advance()) {
      edgeResult.set(ei.currentEdge(), 0.0d);
      if (_guard == null) break;
    }
    if (edgeWeights == null) {
      Betweenness.unweightedVertexEdgeCentrality(graph, nodeResult, edgeResult, skipSelfLoops);
      if (_guard != null) return;
    }
    Betweenness.weightedVertexEdgeCentrality(graph, nodeResult, edgeResult, edgeWeights, skipSelfLoops);
  }

  
  /**
   * Unlike the three methods above, this one does not zero nodePredicate first. A null persons
   * selects computeNormalizedWeights, and a non-null one selects computeDistanceWeights.
   */
  public static final void applyNodeFunctionFiltered(@Nonnull Graph graph, @Nonnull NodeMap nodePredicate,
                                                     boolean skipSelfEdges, @Nullable Reader persons) {
    int[] _guard = Guard.getGuard();
    if (persons == null) {
      WeightCalculator.computeNormalizedWeights(graph, nodePredicate, skipSelfEdges);
      if (_guard != null) return;
    }
    WeightCalculator.computeDistanceWeights(graph, nodePredicate, persons, skipSelfEdges);
  }

  
  /**
   * Same shape with WeightNormalizer: normalizeMax without gPersonRoot, normalizeWeights with it,
   * and no zeroing first.
   */
  public static final void applyNodeFunctionDb(@Nonnull Graph graph, @Nonnull NodeMap nodeBooleanFn,
                                               boolean skipSelfEdges, @Nullable Reader gPersonRoot) {
    int[] _guard = Guard.getGuard();
    if (gPersonRoot == null) {
      WeightNormalizer.normalizeMax(graph, nodeBooleanFn, skipSelfEdges);
      if (_guard != null) return;
    }
    WeightNormalizer.normalizeWeights(graph, nodeBooleanFn, gPersonRoot, skipSelfEdges);
  }

  
  /**
   * Adds getSecondSize() when nodeX is set and getSize() when addEncoder is set. A node with 2 and
   * 3 gets 5.0 with both flags and 0.0 with neither.
   */
  public static final void sumNodeMetric(@Nonnull Graph graph, @Nonnull NodeMap getNodeMetric,
                                         boolean nodeX, boolean addEncoder) {
    int[] _guard = Guard.getGuard();
    for (NodeIterator ni = graph.nodeIterator(); ni.hasNext(); ni.advance()) {
      int metric = 0;
      if (nodeX) {
        metric += ni.current2().getSecondSize();
      }
      if (addEncoder) {
        metric += ni.current2().getSize();
      }
      getNodeMetric.set(ni.current2(), (double) metric);
      if (_guard == null) break;
    }
  }

  
  /**
   * Without edgeWeight it falls back to the plain counts. Otherwise it sums edgeWeight over the
   * node's forward edges when forwardX is set and its backward edges when reverseEncoder is set.
   * Example: forward weights 1.5 and 2.0 plus one backward 0.5 give 4.0 with both flags.
   */
  public static final void sumWeightedMetric(@Nonnull Graph graph, @Nonnull NodeMap nodeMetric,
                                             boolean forwardX, boolean reverseEncoder,
                                             @Nullable Reader edgeWeight) {
    int[] _guard = Guard.getGuard();
    if (edgeWeight == null) {
      sumNodeMetric(graph, nodeMetric, forwardX, reverseEncoder);
      if (_guard != null) return;
    }
    for (NodeIterator ni = graph.nodeIterator(); ni.hasNext(); ni.advance()) {
      outer: do {
        double weightedCount = 0.0d;
        if (forwardX) {
          for (EdgeIterator ei = ni.current2().forwardCursorFrom((Edge) null); ei.hasNext(); ei.advance()) {
            weightedCount += edgeWeight.readDouble(ei.currentEdge());
            if (_guard == null) break outer;
          }
        }
        if (reverseEncoder) {
          for (EdgeIterator ei = ni.current2().backwardCursorFrom((Edge) null); ei.hasNext(); ei.advance()) {
            weightedCount += edgeWeight.readDouble(ei.currentEdge());
            if (_guard == null) break outer;
          }
        }
        nodeMetric.set(ni.current2(), weightedCount);
      } while (false);
      if (_guard == null) break;
    }
  }

  
  /**
   * Divides each value by the largest, so 2, 4, 1 become 0.5, 1.0, 0.25. The search starts at
   * -Double.MAX_VALUE, so any finite value replaces it. If the maximum is zero or negative, or the
   * graph is empty, the map is left unchanged, which avoids dividing by zero.
   */
  public static final void normalizeByMax(@Nonnull Graph graph, @Nonnull NodeMap weights) {
    double maxWeight = -Double.MAX_VALUE;
    int[] _guard = Guard.getGuard();
    for (NodeIterator ni = graph.nodeIterator(); ni.hasNext(); ni.advance()) {
      if (weights.readDouble(ni.current2()) > maxWeight) {
        maxWeight = weights.readDouble(ni.current2());
      }
      if (_guard == null) break;
    }
    if (maxWeight > 0d) {
      for (NodeIterator ni = graph.nodeIterator(); ni.hasNext(); ni.advance()) {
        weights.set(ni.current2(), weights.readDouble(ni.current2()) / maxWeight);
        if (_guard == null) break;
      }
    }
  }

  
  /**
   * Same scaling for edge values: each is divided by the maximum only when that maximum is
   * positive.
   */
  public static final void normalizeEdgesByMax(@Nonnull Graph graph, @Nonnull EdgeMap edgeWeights) {
    double maxWeight = -Double.MAX_VALUE;
    int[] _guard = Guard.getGuard();
    for (EdgeIterator ei = graph.edgeIterator(); ei.hasNext(); ei.advance()) {
      if (edgeWeights.readDouble(ei.currentEdge()) > maxWeight) {
        maxWeight = edgeWeights.readDouble(ei.currentEdge());
      }
      if (_guard == null) break;
    }
    if (maxWeight > 0d) {
      for (EdgeIterator ei = graph.edgeIterator(); ei.hasNext(); ei.advance()) {
        edgeWeights.set(ei.currentEdge(), edgeWeights.readDouble(ei.currentEdge()) / maxWeight);
        if (_guard == null) break;
      }
    }
  }

  
  /**
   * Convergence check with the fixed threshold 1E-3.
   */
  public static final boolean hasConverged(@Nonnull Graph graph, @Nonnull NodeMap ranks) {
    return checkConvergence(graph, ranks, 1E-3);
  }

  
  /**
   * Passes the caller's threshold, named result here, to ConvergenceChecker.check.
   */
  public static final boolean checkConvergence(@Nonnull Graph graph, @Nonnull NodeMap ranks,
                                               double result) {
    return ConvergenceChecker.check(graph, ranks, result);
  }

  
  /**
   * Takes a caller damping value, ranks2. The four readers fill, in order, the alpha, asBool,
   * nodeWeights and edgeWeights slots of pageRankWithDamping, with tolerance 1E-3.
   */
  public static final double pageRank(@Nonnull Graph graph, @Nonnull NodeMap result,
                                      @Nullable Reader alpha, @Nullable Reader tolerance, @Nullable Reader ranks,
                                      @Nullable Reader startNodes, double ranks2) {
    return pageRankWithDamping(graph, result, alpha, tolerance, ranks, startNodes, ranks2, 1E-3);
  }

  /**
   * Damping 0.85 and tolerance 1E-3, with the four readers filling the alpha, asBool, nodeWeights
   * and edgeWeights slots in order.
   */
  public static final double pageRank(@Nonnull Graph graph, @Nonnull NodeMap personalization,
                                      @Nullable Reader result, @Nullable Reader kind, @Nullable Reader attrName,
                                      @Nullable Reader maxRank) {
    return pageRankWithDamping(graph, personalization, result, kind, attrName, maxRank, 0.85d, 1E-3);
  }

  /**
   * As the overload above, with the edgeWeights slot left null.
   */
  public static final double pageRank(@Nonnull Graph graph, @Nonnull NodeMap maxRank,
                                      @Nullable Reader enc, @Nullable Reader semantics, @Nullable Reader labels) {
    return pageRankWithDamping(graph, maxRank, enc, semantics, labels, null, 0.85d, 1E-3);
  }

  /**
   * Only the alpha and asBool slots are given.
   */
  public static final double pageRank(@Nonnull Graph graph, @Nonnull NodeMap labels, @Nullable Reader ranks,
                                      @Nullable Reader personalization) {
    return pageRankWithDamping(graph, labels, ranks, personalization, null, null, 0.85d, 1E-3);
  }

  /**
   * Only the alpha slot is given.
   */
  public static final double pageRank(@Nonnull Graph graph, @Nonnull NodeMap rankBefore,
                                      @Nullable Reader rankAfter) {
    return pageRankWithDamping(graph, rankBefore, rankAfter, null, null, null, 0.85d, 1E-3);
  }

  /**
   * No readers: PageRank with damping 0.85 and tolerance 1E-3.
   */
  public static final double pageRankDefault(@Nonnull Graph graph, @Nonnull NodeMap result) {
    return pageRankWithDamping(graph, result, null, null, null, null, 0.85d, 1E-3);
  }

  /**
   * Clamps damping (resultBidi) to [0, 1] and tolerance (score) to at least 0, so 1.2 becomes 1.0
   * and -5 becomes 0. Each non-null reader goes under its own PageRankComputation key before
   * compute: asBool as rootNode, nodeWeights as anchor, alpha as bounds and edgeWeights as
   * position.
   */
  public static final double pageRankWithDamping(@Nonnull Graph graph, @Nonnull NodeMap externalRanks,
                                                 @Nullable Reader alpha, @Nullable Reader asBool,
                                                 @Nullable Reader nodeWeights, @Nullable Reader edgeWeights,
                                                 double resultBidi, double score) {
    PageRankComputation pr = new PageRankComputation();
    pr.setDamping(Math.max(0.0d, Math.min(1.0d, resultBidi)));
    pr.setTolerance(Math.max(0.0d, score));
    if (asBool != null) {
      graph.addDataProvider(PageRankComputation.rootNode, asBool);
    }
    if (nodeWeights != null) {
      graph.addDataProvider(PageRankComputation.anchor, nodeWeights);
    }
    if (alpha != null) {
      graph.addDataProvider(PageRankComputation.bounds, alpha);
    }
    if (edgeWeights != null) {
      graph.addDataProvider(PageRankComputation.position, edgeWeights);
    }
    double _r = pr.compute(graph, externalRanks);
    // Removal mirrors the additions: a key is removed only when its reader was non-null, so keys
    // this call did not set stay as they were.
    if (asBool != null) {
      graph.removeDataProvider(PageRankComputation.rootNode);
    }
    if (nodeWeights != null) {
      graph.removeDataProvider(PageRankComputation.anchor);
    }
    if (alpha != null) {
      graph.removeDataProvider(PageRankComputation.bounds);
    }
    if (edgeWeights != null) {
      graph.removeDataProvider(PageRankComputation.position);
    }
    return _r;
  }
}
