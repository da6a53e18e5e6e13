package app.graph2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Public entries of the node clusterings: Louvain communities, edge betweenness clustering,
 * connected components, k-means over node positions, and the modularity score of a clustering.
 * Cluster ids are written as ints from 0 on; a null weight reader weighs every edge 1.
 */
public final class Scoring {

  private Scoring() {
  }

  /** Louvain communities of the graph; returns their count. */
  public static int assignClusters(@Nonnull Graph graph, @Nonnull NodeMap clusters,
      @Nullable Reader weights) {
    // A null reader is replaced by constant weight 1 before Louvain sees it.
    return new Louvain().detectCommunities(graph, clusters, weightsOrOne(weights), null);
  }

  /**
   * Edge betweenness clustering with between min and max clusters, the grouping of best
   * modularity; returns the cluster count.
   */
  public static int clusterCount(@Nonnull Graph graph, @Nonnull NodeMap clusters,
      boolean directed, int min, int max, @Nullable Reader weights) {
    return new Partitions().search(graph, clusters, min, max, directed, weights);
  }

  /**
   * Edge betweenness clustering without weights. quality (0 to 1) bounds the effort the search
   * may save; this search always computes the exact betweenness, as for quality 1.
   */
  public static int clusterCount(@Nonnull Graph graph, @Nonnull NodeMap clusters, double quality,
      int min, int max, boolean directed) {
    return clusterCount(graph, clusters, directed, min, max, null);
  }

  /** Same as {@link #clusterCount(Graph, NodeMap, boolean, int, int, Reader)}. */
  public static int assign(@Nonnull Graph graph, @Nonnull NodeMap clusters, boolean directed,
      int min, int max, @Nullable Reader weights) {
    return clusterCount(graph, clusters, directed, min, max, weights);
  }

  /** The connected components as clusters; returns their count. */
  public static int assignComponents(@Nonnull Graph graph, @Nonnull NodeMap components) {
    return Connectivity.countComponents(graph, components);
  }

  /**
   * The modularity of the clustering (edges taken undirected): the share of edge weight inside
   * clusters less the share expected from the clusters' degrees. 0 for a graph without weight.
   */
  public static double score(@Nonnull Graph graph, @Nonnull Reader clusters,
      @Nullable Reader weights) {
    Reader w = weightsOrOne(weights);
    Map<Object, double[]> byCluster = new HashMap<Object, double[]>();
    double total = 0;
    for (EdgeIterator it = graph.edges(); it.ok(); it.advance()) {
      Edge e = it.edge();
      double we = w.readDouble(e);
      total += we;
      // When both ends are in the same cluster, s and t are the same array, and this is how inner
      // edges are recognised.
      double[] s = sums(byCluster, clusters.read(e.source()));
      double[] t = sums(byCluster, clusters.read(e.target()));
      // Each edge adds its weight to the degree of both ends' clusters, so the degrees sum to 2 *
      // total.
      s[1] += we;
      t[1] += we;
      // A self-loop counts its weight once as inner and twice towards the degree.
      if (s == t) {
        s[0] += we;
      }
    }
    // Guards the divisions below. Weights that cancel to 0 also return 0.
    if (total == 0) {
      return 0;
    }
    double q = 0;
    for (double[] c : byCluster.values()) {
      // Example: clusters {a1, a2} and {b1, b2}, edges a1-a2, b1-b2 and a2-b1, all of weight 1.
      // total is 3; each cluster has inner 1 and degree 3, so q = 2 * (1/3 - 1/4) = 1/6.
      q += c[0] / total - (c[1] / (2 * total)) * (c[1] / (2 * total));
    }
    return q;
  }

  /** Same as {@link #score(Graph, Reader, Reader)}. */
  public static double computeScore(@Nonnull Graph graph, @Nonnull NodeMap clusters,
      @Nullable Reader weights) {
    return score(graph, clusters, weights);
  }

  /**
   * Label propagation: each node starts with its initial label (none when the reader gives a
   * negative one; its own when there is no reader) and, in node order and round after round, takes
   * the label that weighs most among its neighbours: each neighbour adds the weight of the edge
   * (1 without a reader) times its own node weight (1 without a reader). An edge with a positive
   * direction carries labels from its source to its target only, a negative one the other way, 0
   * or no reader both ways. A tie keeps the node's label, else takes the smallest. Stops when a
   * round changes nothing. The labels are written as they are (the caller renumbers them); a node
   * that never gets one keeps -1. Returns the number of labels.
   */
  public static int computeCount(@Nonnull Graph graph, @Nonnull NodeMap labels,
      @Nullable Reader initialLabels, @Nullable Reader nodeWeights, @Nullable Reader edgeWeights,
      @Nullable Reader edgeDirections) {
    Node2[] nodes = graph.getNodeArray();
    int[] label = new int[nodes.length];
    for (Node2 v : nodes) {
      // Labels are indexed by getIndex. Any negative initial label becomes -1, meaning no label.
      label[v.getIndex()] = initialLabels == null ? v.getIndex() : Math.max(-1, initialLabels.readInt(v));
    }
    boolean changed = true;
    // 100 + n rounds bound the work even when labels keep changing.
    for (int round = 0; changed && round < 100 + nodes.length; round++) {
      changed = false;
      for (Node2 v : nodes) {
        Map<Integer, Double> weight = new HashMap<Integer, Double>();
        for (EdgeIterator it = v.edges(); it.ok(); it.advance()) {
          Edge e = it.edge();
          Node2 u = e.opposite(v);
          double direction = edgeDirections == null ? 0 : edgeDirections.readDouble(e);
          // Skips self-loops and unlabelled neighbours. With a positive direction only the source
          // passes its label on; with a negative one only the target does.
          if (u == v || label[u.getIndex()] < 0 || direction > 0 && e.source() != u
              || direction < 0 && e.target() != u) {
            continue;
          }
          double w = (edgeWeights == null ? 1 : edgeWeights.readDouble(e))
              * (nodeWeights == null ? 1 : nodeWeights.readDouble(u));
          // Labels change in place within a round, so nodes later in the order already see the new
          // labels.
          weight.merge(label[u.getIndex()], w, Double::sum);
        }
        int own = label[v.getIndex()];
        int best = own;
        // held starts at the weight of the node's own label, or -infinity when no neighbour
        // carries it. Equal weights then keep the own label, and among other labels the smallest
        // wins.
        double held = weight.getOrDefault(own, Double.NEGATIVE_INFINITY);
        for (Map.Entry<Integer, Double> entry : weight.entrySet()) {
          if (entry.getValue() > held || entry.getValue() == held && best != own && entry.getKey() < best) {
            best = entry.getKey();
            held = entry.getValue();
          }
        }
        if (best != own) {
          label[v.getIndex()] = best;
          changed = true;
        }
      }
    }
    Set<Integer> distinct = new HashSet<Integer>();
    for (Node2 v : nodes) {
      int l = label[v.getIndex()];
      if (l >= 0) {
        distinct.add(l);
      }
      // A node with no labelled neighbour keeps its label as it was, -1 when it had none.
      labels.set(v, l);
    }
    return distinct.size();
  }

  /** Inner weight [0] and degree [1] of a cluster; a null id is a cluster of its own. */
  private static double[] sums(Map<Object, double[]> byCluster, Object id) {
    // A fresh key for each null id makes every unclustered end a cluster of its own, so such an
    // edge never counts as inner.
    Object key = id != null ? id : new Object();
    double[] s = byCluster.get(key);
    if (s == null) {
      s = new double[2];
      byCluster.put(key, s);
    }
    return s;
  }

  private static Reader weightsOrOne(@Nullable Reader weights) {
    return weights != null ? weights : Accessors.constant(1.0);
  }

  /**
   * k-means over the nodes' points (read as {@link Point}): at most k clusters, labels 0 on
   * written to clusters. centroids (length k, may be null or hold nulls) gives the starting
   * centres where set, else they are spread over the points, each the point farthest from those
   * chosen; it receives the final centres. Stops after maxIterations rounds or when no node moves.
   * Returns the number of clusters.
   */
  public static int cluster(@Nonnull Graph graph, @Nonnull NodeMap clusters,
      @Nonnull Reader points, @Nonnull DistanceMetric metric, int k, int maxIterations,
      @Nullable Point[] centroids) {
    Node2[] nodes = graph.getNodeArray();
    int n = nodes.length;
    // k is capped at the node count. An empty graph or k <= 0 returns 0 without writing clusters.
    k = Math.min(k, n);
    if (k <= 0) {
      return 0;
    }
    Point[] p = new Point[n];
    for (int i = 0; i < n; i++) {
      // A value that is not a Point throws ClassCastException.
      p[i] = (Point) points.read(nodes[i]);
    }
    Point[] centre = new Point[k];
    for (int c = 0; c < k; c++) {
      if (centroids != null && c < centroids.length && centroids[c] != null) {
        centre[c] = centroids[c];
      } else if (c == 0) {
        centre[c] = p[0];
      } else {
        int far = 0;
        double farDist = -1;
        for (int i = 0; i < n; i++) {
          // d is the distance to the nearest centre chosen so far. farDist starts at -1 so that a
          // point is picked even when all distances are 0, and ties go to the lowest index.
          double d = Double.MAX_VALUE;
          for (int j = 0; j < c; j++) {
            d = Math.min(d, metric.distance(p[i], centre[j]));
          }
          if (d > farDist) {
            farDist = d;
            far = i;
          }
        }
        centre[c] = p[far];
      }
    }
    int[] label = new int[n];
    java.util.Arrays.fill(label, -1);
    // At least one round runs, so every node gets a label even when maxIterations <= 0.
    for (int round = 0; round < Math.max(1, maxIterations); round++) {
      boolean moved = false;
      for (int i = 0; i < n; i++) {
        int best = 0;
        double bestDistance = metric.distance(p[i], centre[0]);
        for (int c = 1; c < k; c++) {
          double d = metric.distance(p[i], centre[c]);
          // Strict < gives ties to the lower centre.
          if (d < bestDistance) {
            best = c;
            bestDistance = d;
          }
        }
        if (label[i] != best) {
          label[i] = best;
          moved = true;
        }
      }
      // The loop breaks before recomputing, so the centres are those that gave the final labels.
      if (!moved) {
        break;
      }
      double[] sx = new double[k];
      double[] sy = new double[k];
      int[] count = new int[k];
      for (int i = 0; i < n; i++) {
        sx[label[i]] += p[i].x;
        sy[label[i]] += p[i].y;
        count[label[i]]++;
      }
      for (int c = 0; c < k; c++) {
        // An empty cluster keeps its previous centre.
        if (count[c] > 0) {
          centre[c] = new Point(sx[c] / count[c], sy[c] / count[c]);
        }
      }
    }
    for (int i = 0; i < n; i++) {
      clusters.setInt(nodes[i], label[i]);
    }
    if (centroids != null) {
      System.arraycopy(centre, 0, centroids, 0, Math.min(k, centroids.length));
    }
    // Returns the capped k, even when some clusters end up empty.
    return k;
  }

  /** Same as {@link #cluster}, with the points given as a node map. */
  public static int selectClusterCount(@Nonnull Graph graph, @Nonnull NodeMap clusters,
      @Nonnull NodeMap points, @Nonnull DistanceMetric metric, int k, int maxIterations,
      @Nullable Point[] centroids) {
    return cluster(graph, clusters, points, metric, k, maxIterations, centroids);
  }

  /** The distance of two nodes, for {@link #score(Graph, DistanceFunction, Linkage)}. */
  public interface DistanceFunction {
    double distance(@Nonnull Node2 u, @Nonnull Node2 v);
  }

  /**
   * Agglomerative clustering: starting from one cluster per node, merges the two closest
   * clusters until one is left, the distance of two clusters taken by linkage (the least, the
   * greatest or the mean distance of their nodes). Returns the merge tree.
   */
  @Nonnull
  public static Result score(@Nonnull Graph graph, @Nonnull DistanceFunction distances,
      @Nonnull Linkage linkage) {
    Node2[] nodes = graph.getNodeArray();
    int n = nodes.length;
    Result result = new Result();
    double[][] d = new double[n][n];
    for (int i = 0; i < n; i++) {
      for (int j = i + 1; j < n; j++) {
        // d is symmetric. The diagonal is never read, because pairs always have j > i.
        d[i][j] = d[j][i] = distances.distance(nodes[i], nodes[j]);
      }
    }
    Node2[] cluster = new Node2[n];
    int[] size = new int[n];
    boolean[] active = new boolean[n];
    for (int i = 0; i < n; i++) {
      cluster[i] = result.add(nodes[i], 0, -1, new NodeList2(nodes[i]));
      size[i] = 1;
      active[i] = true;
    }
    for (int step = 0; step < n - 1; step++) {
      int a = -1;
      int b = -1;
      for (int i = 0; i < n; i++) {
        // Strict < keeps the first closest pair in row order.
        for (int j = i + 1; active[i] && j < n; j++) {
          if (active[j] && (a < 0 || d[i][j] < d[a][b])) {
            a = i;
            b = j;
          }
        }
      }
      // The merged list holds a's nodes first, then b's.
      NodeList2 covered = new NodeList2(result.covered.get(cluster[a]));
      covered.addAll(result.covered.get(cluster[b]));
      Node2 merged = result.add(null, d[a][b], step, covered);
      result.tree.createEdge(cluster[a], merged);
      result.tree.createEdge(cluster[b], merged);
      // The merged cluster takes slot a; slot b is dropped.
      for (int k = 0; k < n; k++) {
        if (active[k] && k != a && k != b) {
          double v;
          if (linkage == Linkage.SINGLE) {
            v = Math.min(d[a][k], d[b][k]);
          } else if (linkage == Linkage.COMPLETE) {
            v = Math.max(d[a][k], d[b][k]);
          } else {
            // Size-weighted mean, which equals the mean over all node pairs. Example: a of size 2
            // at 1 and b of size 1 at 4 give (2 + 4) / 3 = 2.
            v = (d[a][k] * size[a] + d[b][k] * size[b]) / (size[a] + size[b]);
          }
          d[a][k] = d[k][a] = v;
        }
      }
      cluster[a] = merged;
      // Must come after the distance update, because the average linkage above needs the old
      // sizes.
      size[a] += size[b];
      active[b] = false;
    }
    // For n >= 1 exactly one slot stays active; for n = 0 root stays null.
    for (int i = 0; i < n; i++) {
      if (active[i]) {
        result.root = cluster[i];
      }
    }
    return result;
  }

  /**
   * The merge tree of {@link #score(Graph, DistanceFunction, Linkage)}: one node per input node
   * (a leaf) and per merge, each merge with an edge from either merged cluster.
   */
  public static final class Result {

    /**
     * Tree edges point from each merged cluster to its merge, so a merge's in-edges are its
     * children.
     */
    final Graph tree = new Graph();

    private final Map<Node2, Node2> nodeOf = new HashMap<Node2, Node2>();

    private final Map<Node2, Double> distanceOf = new HashMap<Node2, Double>();

    private final Map<Node2, Integer> indexOf = new HashMap<Node2, Integer>();

    final Map<Node2, NodeList2> covered = new HashMap<Node2, NodeList2>();

    private Node2 root;

    Result() {
    }

    Node2 add(@Nullable Node2 of, double distance, int index, NodeList2 nodes) {
      Node2 t = tree.createNode();
      nodeOf.put(t, of);
      distanceOf.put(t, distance);
      indexOf.put(t, index);
      covered.put(t, nodes);
      return t;
    }

    /** The nodes of the tree: leaves and merges. */
    @Nonnull
    public NodeIterator nodes() {
      return tree.nodes();
    }

    /** The top merge (the only node for a one-node graph); null for an empty graph. */
    @Nullable
    public Node2 root() {
      return root;
    }

    /** The graph node of a leaf; null for a merge. */
    @Nullable
    public Node2 nodeOf(@Nonnull Node2 treeNode) {
      return nodeOf.get(treeNode);
    }

    /** The distance at which a merge joined its clusters; 0 for a leaf. */
    public double distanceOf(@Nonnull Node2 treeNode) {
      // A node not in this tree unboxes null and throws NullPointerException.
      return distanceOf.get(treeNode);
    }

    /** The step of a merge, from 0 for the first; -1 for a leaf. */
    public int clusterIndexOf(@Nonnull Node2 treeNode) {
      return indexOf.get(treeNode);
    }

    /** The two clusters a merge joined; empty for a leaf. */
    @Nonnull
    public NodeList2 incomingEdges(@Nonnull Node2 treeNode) {
      NodeList2 children = new NodeList2();
      for (Edge e = treeNode.firstInEdge(); e != null; e = e.nextInEdge()) {
        children.add(e.source());
      }
      return children;
    }

    /** The graph nodes a tree node covers, as one list. */
    @Nonnull
    public java.util.List<NodeList2> outgoingEdges(@Nonnull Node2 treeNode) {
      return java.util.Collections.singletonList(new NodeList2(covered.get(treeNode)));
    }
  }
}
