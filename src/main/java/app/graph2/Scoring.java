package app.graph2;

import java.util.HashMap;
import java.util.Map;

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
      double[] s = sums(byCluster, clusters.read(e.source()));
      double[] t = sums(byCluster, clusters.read(e.target()));
      s[1] += we;
      t[1] += we;
      if (s == t) {
        s[0] += we;
      }
    }
    if (total == 0) {
      return 0;
    }
    double q = 0;
    for (double[] c : byCluster.values()) {
      q += c[0] / total - (c[1] / (2 * total)) * (c[1] / (2 * total));
    }
    return q;
  }

  /** Same as {@link #score(Graph, Reader, Reader)}. */
  public static double computeScore(@Nonnull Graph graph, @Nonnull NodeMap clusters,
      @Nullable Reader weights) {
    return score(graph, clusters, weights);
  }

  /** Inner weight [0] and degree [1] of a cluster; a null id is a cluster of its own. */
  private static double[] sums(Map<Object, double[]> byCluster, Object id) {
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
    k = Math.min(k, n);
    if (k <= 0) {
      return 0;
    }
    Point[] p = new Point[n];
    for (int i = 0; i < n; i++) {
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
    for (int round = 0; round < Math.max(1, maxIterations); round++) {
      boolean moved = false;
      for (int i = 0; i < n; i++) {
        int best = 0;
        for (int c = 1; c < k; c++) {
          if (metric.distance(p[i], centre[c]) < metric.distance(p[i], centre[best])) {
            best = c;
          }
        }
        if (label[i] != best) {
          label[i] = best;
          moved = true;
        }
      }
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
    return k;
  }

  /** Same as {@link #cluster}, with the points given as a node map. */
  public static int selectClusterCount(@Nonnull Graph graph, @Nonnull NodeMap clusters,
      @Nonnull NodeMap points, @Nonnull DistanceMetric metric, int k, int maxIterations,
      @Nullable Point[] centroids) {
    return cluster(graph, clusters, points, metric, k, maxIterations, centroids);
  }
}
