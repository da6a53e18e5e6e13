package app.graph2;

import javax.annotation.Nonnull;

/**
 * The hierarchical node clustering that the analysis part's HierarchyBuilder runs. Its settings
 * go into a {@link SearchState}, which the clustering stages read: the deadline is the timeout,
 * the depth the minimum and the count the maximum cluster size, the phase the mode and the policy
 * the separation. {@link #attach} runs the stages and writes each node's {@link Label} (a tree of
 * labels: {@link Label#getParent()}) into the given map.
 * <p>
 * The core is the Louvain modularity hierarchy ({@link Louvain#detectCommunities} with an entry
 * store) over the edge weights registered under {@link Property#EDGE_WEIGHT}; around it run
 * {@link RouteBuilder} (cluster sizes within the bounds) and {@link PartlySeparateAggregation}
 * (leaves regrouped by node attribute). The node attributes ({@link Property#NODE_ATTRIBUTE}) and
 * the leaf-node filter ({@link Property#NODE_FILTER}) are handed to those stages under the keys
 * they read, for the run only.
 */
public class NodeAggregation {

  private long timeout = Long.MAX_VALUE;
  private int minClusterSize;
  private int maxClusterSize = Integer.MAX_VALUE;
  private LayoutKind mode = LayoutKind.STRUCTURAL;
  private ClusterOption separation = ClusterOption.IGNORE;

  /** Time limit in milliseconds; Long.MAX_VALUE means none. */
  public void setTimeout(long timeout) {
    this.timeout = timeout;
  }

  public void setMinClusterSize(int minClusterSize) {
    this.minClusterSize = minClusterSize;
  }

  public void setMaxClusterSize(int maxClusterSize) {
    this.maxClusterSize = maxClusterSize;
  }

  /** No stage of the clustering reads this setting. */
  public void setIncludeLeaves(boolean includeLeaves) {
  }

  /** No stage of the clustering reads this setting. */
  public void setOrdered(boolean ordered) {
  }

  public void setMode(@Nonnull LayoutKind mode) {
    this.mode = mode;
  }

  public void setSeparation(@Nonnull ClusterOption separation) {
    this.separation = separation;
  }

  /**
   * Clusters the nodes of graph into a hierarchy and writes each node's label into labels.
   */
  public void attach(@Nonnull Graph graph, @Nonnull NodeMap labels) {
    SearchState state = new SearchState(graph);
    // The timeout becomes the deadline; the default Long.MAX_VALUE means no limit.
    state.setDeadline(timeout);
    state.setDepth(minClusterSize);
    state.setCount(maxClusterSize);
    // mode and separation values are narrowed to bytes for the state.
    state.setPhase((byte) mode.getValue());
    state.setPolicy((byte) separation.getValue());
    // The readers already under these keys are saved first, so the finally block can put them
    // back.
    Reader attributes = graph.getDataProvider(Property.NODE_ATTRIBUTE);
    Reader filter = graph.getDataProvider(Property.NODE_FILTER);
    Reader types = graph.getDataProvider(Property.NODE_TYPE);
    Reader groups = graph.getDataProvider(Property.NODE_GROUP);
    Reader marks = graph.getDataProvider(Property.NODE_MARK);
    if (attributes != null) {
      // The attribute reader is registered under both keys, because the stages read the type and
      // group keys, not NODE_ATTRIBUTE.
      graph.addDataProvider(Property.NODE_TYPE, attributes);
      graph.addDataProvider(Property.NODE_GROUP, attributes);
    }
    if (filter != null) {
      graph.addDataProvider(Property.NODE_MARK, filter);
    }
    // The finally block restores the keys even when a stage throws.
    try {
      new RecursiveGroupAggregation(new PartlySeparateAggregation(new RouteBuilder(new Hierarchy())))
          .accept(graph, labels, state);
    } finally {
      restore(graph, Property.NODE_TYPE, types);
      restore(graph, Property.NODE_GROUP, groups);
      restore(graph, Property.NODE_MARK, marks);
    }
  }

  private static void restore(Graph graph, Object key, Reader previous) {
    // With no earlier reader the key is removed, so no overlay reader outlives the run.
    if (previous != null) {
      graph.addDataProvider(key, previous);
    } else {
      graph.removeDataProvider(key);
    }
  }

  /**
   * The core stage: the Louvain community hierarchy, one unflagged leaf label per node under the
   * flagged labels of its communities.
   */
  private static final class Hierarchy implements Clustering {

    @Override
    public boolean accept(SearchState state) {
      // This stage accepts every state.
      return true;
    }

    @Override
    public boolean accept(Graph graph, NodeMap labels, SearchState state) {
      Louvain louvain = new Louvain();
      // Louvain gets only the time left of the run's deadline.
      louvain.setMaxDuration(state.remainingTime());
      NodeMap communities = graph.createNodeMap();
      try {
        louvain.detectCommunities(graph, communities, graph.getDataProvider(Property.EDGE_WEIGHT), labels);
      } finally {
        graph.disposeNodeMap(communities);
      }
      return true;
    }

    @Override
    public String toString() {
      return "LouvainHierarchy";
    }
  }
}
