package app.layout;

import app.graph2.AttributeMap;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Key;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.Reader;
import app.graph2.Sorting;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Normalizes the order of elements in the data structures of a graph.
 */
public class ProgressMonitor extends ChainLink {
  @Nonnull
  public static final Key<Comparable> NODE_COMPARABLE_DP_KEY =
          new Key<>(Comparable.class, ProgressMonitor.class, "NormalizeGraphElementOrderStage", "NodeComparableDpKey");
  @Nonnull
  public static final Key<Comparable> EDGE_COMPARABLE_DP_KEY =
          new Key<>(Comparable.class, ProgressMonitor.class, "NormalizeGraphElementOrderStage", "EdgeComparableDpKey");

  public ProgressMonitor() {
    this(null);
  }

  public ProgressMonitor(@Nullable Layouter coreLayouter) {
    super(coreLayouter);
  }

  /**
   * Sorts the graph's node and edge arrays by the comparables from the two registered providers,
   * then walks the sorted arrays so each order call receives elements in that order. Both
   * providers must be registered with the graph.
   */
  @Override
  public void layout(@Nonnull Graph graph) {
    // intercept, sort, & delegate
    final Node2[] nodes = graph.getNodeArray();
    final Edge[] edges = graph.getEdgeArray();
    final Reader nc = graph.getDataProvider(NODE_COMPARABLE_DP_KEY);
    final Reader ec = graph.getDataProvider(EDGE_COMPARABLE_DP_KEY);

    // Both checks run before any sorting or reordering, so a missing provider throws and leaves
    // the graph's order untouched.
    if (nc == null) {
      throw new IllegalStateException("Required DataProvider not registered with graph using key COMPARABLE_NODE_DPKEY.");
    }
    if (ec == null) {
      throw new IllegalStateException("Required DataProvider not registered with graph using key COMPARABLE_EDGE_DPKEY.");
    }

    Sorting.sortArrayWith(nodes, Sorting.comparingByKey(nc));
    Sorting.sortArrayWith(edges, Sorting.comparingByKey(ec));

    for (int i = 0; i < edges.length; i++) {
      graph.removeEdge(edges[i]);
    }
    // The five passes run one after another, each over the whole sorted array.
    for (int i = 0; i < nodes.length; i++) {
      graph.removeNode(nodes[i]);
    }
    for (int i = 0; i < nodes.length; i++) {
      graph.reinsertNode(nodes[i]);
    }
    for (int i = 0; i < edges.length; i++) {
      graph.reinsertEdge(edges[i]);
    }
    for (int i = 0; i < edges.length; i++) {
      graph.moveToLast(edges[i]);
    }

    // delegate
    propagate(graph);
  }

  /**
   * Assigns the node and edge index attributes according to the current order
   * of the nodes and edges in the graph.
   *
   * @param graph       the graph for which to assign the indices
   * @param nodeIndices the map in which to store the new node indices
   * @param edgeIndices the map in which to store the new edge indices
   */
  public static final void assignIndices(@Nonnull app.graph2.Graph graph, @Nonnull AttributeMap nodeIndices, @Nonnull AttributeMap edgeIndices) {
    for (NodeIterator nc = graph.nodeIterator(); nc.hasMore(); nc.advance()) {
      final Node2 n = nc.current2();
      nodeIndices.set(n, n.getIndex());
    }
    for (EdgeIterator ec = graph.edgeIterator(); ec.hasMore(); ec.advance()) {
      final Edge e = ec.currentEdge();
      edgeIndices.set(e, e.getIndex());
    }
  }
}
