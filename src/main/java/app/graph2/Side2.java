package app.graph2;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Edge betweenness for the groups of a partition: the betweenness of each given edge is added to
 * its weight. Paths do not leave a connected group, so the graph's betweenness is the group's.
 */
final class Side2 {

  private Side2() {
  }

  /** Adds the unweighted edge betweenness of each of edges to its entry in weights. */
  static void assign(@Nonnull Graph graph, @Nonnull List group, @Nonnull List edges,
      @Nonnull EdgeMap weights, boolean directed) {
    EdgeMap centrality = graph.createEdgeMap();
    // Betweenness is computed over the whole graph; by the class rule it equals the group's, since
    // no path leaves a connected group.
    Betweenness.unweightedEdgeCentrality(graph, centrality, directed);
    addTo(edges, centrality, weights);
    // Disposed only after addTo has read it. If addTo throws, the map is not disposed.
    graph.disposeEdgeMap(centrality);
  }

  /** Adds the edge betweenness under the given edge lengths of each of edges to weights. */
  static void assign(@Nonnull Graph graph, @Nonnull List group, @Nonnull List edges,
      @Nonnull EdgeMap weights, boolean directed, @Nonnull Reader lengths) {
    EdgeMap centrality = graph.createEdgeMap();
    Betweenness.weightedEdgeCentrality(graph, centrality, lengths, directed);
    addTo(edges, centrality, weights);
    graph.disposeEdgeMap(centrality);
  }

  private static void addTo(List edges, EdgeMap centrality, EdgeMap weights) {
    for (Object e : edges) {
      // Adds to the value already there, so calling assign twice for an edge counts its
      // betweenness twice.
      weights.set(e, weights.readDouble(e) + centrality.readDouble(e));
    }
  }
}
