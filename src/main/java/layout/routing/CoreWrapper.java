package layout.routing;

import app.graph2.Bucket;
import app.graph2.Connectivity;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Reader;
import app.graph2.Sorting;
import app.layout.Graph;

import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A multi component layerer that invokes a custom {@link EdgeVisitor} per single component and uses
 * a custom {@link EdgeRouter} to combine the resulting layers into a layering that spans all
 * components of the input graph.
 */
public class CoreWrapper implements EdgeVisitor {
  /**
   * The single component layerer being invoked for each component.
   */
  private EdgeVisitor layerer;

  /**
   * The merger instance to combine the single component layerings into one layering.
   */
  private EdgeRouter merger;

  /**
   * The component comparator.
   */
  private Comparator<Object> comparator;

  /**
   * Creates a new instance that uses a {@link MergeStrategy} and no component comparator.
   *
   * @param layerer the instance that is invoked for each component.
   */
  public CoreWrapper(@Nonnull EdgeVisitor layerer) {
    // With no comparator, sortComponents leaves the buckets in component id order.
    this(layerer, new MergeStrategy(), null);
  }

  /**
   * Creates a new instance using the given {@link EdgeVisitor} and {@link EdgeRouter}
   * instances.
   *
   * @param layerer  the instance that lays out each component individually
   * @param merger   the instance that joins the single-component layers of each component into one
   *                 layering for the whole input
   * @param comparator the comparator to sort the components (may be {@code null})
   */
  public CoreWrapper(@Nonnull EdgeVisitor layerer,
                     @Nonnull EdgeRouter merger,
                     @Nullable Comparator<Object> comparator) {
    //region Precondition Checking
    try {
      // Both collaborators are required. The comparator may stay null.
      if (layerer == null || merger == null) {
        throw new IllegalArgumentException(
            "Single component layerer and merger instance must not be null");
      }
    } catch(IllegalArgumentException ex) {
      // wrap returns the exception unchanged, so callers receive the original
      // IllegalArgumentException.
      throw wrap(ex);
    }
    //endregion

    this.comparator = comparator;
    this.merger = merger;
    this.layerer = layerer;
  }

  /**
   * Splits the graph into its connected components, invokes the current {@link EdgeVisitor} for
   * each component on a copy of the given section and combines the results using the current
   * {@link EdgeRouter} instance. A graph with a single component is visited directly.
   *
   * @param graph   {@inheritDoc}
   * @param section {@inheritDoc}
   * @param lookup  {@inheritDoc}
   */
  @Override
  public void visit(Graph graph, EdgeSection section, Lookup lookup) {
    // retrieve the current single layerer for each component
    EdgeVisitor singleLayerer = getLayerer();
    // The flag is read once per visit, so every check below sees the same value.
    boolean guard = LayoutFlags.isInactive();

    // retrieve the merger
    EdgeRouter lcMerger = getMerger();

    // This map is handed back through graph.release after the try block, and in the catch before
    // rethrowing.
    NodeMap componentIds = graph.createNodeMap();
    components:
    try {
      // Partition the graph into connected components.
      int componentCount = Connectivity.countComponents(graph, componentIds);
      // With one component there is nothing to split or merge. When the flag is off, the labelled
      // break skips all per-component work.
      if (componentCount == 1) {
        // Immediately visit the full graph.
        singleLayerer.visit(graph, section, lookup);
        if (!guard) {
          break components;
        }
      }

      // Sort nodes into buckets.
      NodeList2[] buckets = new NodeList2[componentCount];
      for (int i = 0; i < buckets.length; i++) {
        buckets[i] = new NodeList2();
        if (guard) {
          return;
        }
      }

      // Add all nodes, then sort the components according to the chosen component comparator.
      collect:
      {
        for (NodeIterator nodes = graph.nodeIterator(); nodes.hasMore(); ) {
          Node2 v = nodes.current2();
          // The component id is used as the bucket index, so each id must lie between 0 and
          // componentCount - 1.
          buckets[componentIds.readInt(v)].add(v);
          nodes.advance();
          if (guard) {
            break collect;
          }
        }
        // Sorting runs only after every node is in its bucket, so the comparator sees complete
        // components.
        sortComponents(buckets, componentIds);
      }

      Bucket tmpRestrictions = new Bucket(graph, componentIds);
      for (int i = 0; i < componentCount; i++) {
        // restrict the bucket to the current component before visiting it
        tmpRestrictions.removeUnmatched(componentIds.read(buckets[i].first()));

        // Each component gets a fresh copy of the section, so layers from one component do not
        // reach the next visit. The merger then combines the copy into section.
        EdgeSection cl = section.copyLayer();
        singleLayerer.visit(graph, cl, lookup);
        lcMerger.route(graph, lookup, cl, section);
        if (guard) {
          return;
        }
      }

      tmpRestrictions.clear();
    } catch (Throwable t) {
      graph.disposeNodeMap(componentIds);
      throw t;
    }
    graph.disposeNodeMap(componentIds);
  }

  /**
   * Sorts the component buckets with the current comparator, if one is set.
   */
  protected void sortComponents(@Nonnull NodeList2[] components, @Nonnull Reader rank) {
    Comparator<Object> compr = getComparator();
    try {
      if (compr != null) {
        // A null comparator keeps bucket order, which is component id order.
        Sorting.sortArrayWith(components, compr);
      }
    } catch(IllegalArgumentException ex) {
      throw wrap(ex);
    }
  }

  @Nonnull
  public EdgeVisitor getLayerer() {
    return layerer;
  }

  public void setLayerer(@Nonnull EdgeVisitor layerer) {
    //region Precondition Checking
    try {
      if (layerer == null)
        throw new IllegalArgumentException(
            "SingleComponentLayerer must not be null");
    } catch(IllegalArgumentException ex) {
      throw wrap(ex);
    }
    //endregion
    this.layerer = layerer;
  }

  @Nonnull
  public EdgeRouter getMerger() {
    return merger;
  }

  public void setMerger(@Nonnull EdgeRouter merger) {
    //region Precondition Checking
    try {
      if (merger == null) throw new IllegalArgumentException(
          "LayeredComponentsMerger must not be null");
    } catch(IllegalArgumentException ex) {
      throw wrap(ex);
    }
    //endregion
    this.merger = merger;
  }

  @Nullable
  public Comparator<Object> getComparator() {
    return comparator;
  }

  public void setComparator(@Nullable Comparator<Object> comparator) {this.comparator = comparator;}

  /**
   * Every precondition failure in this class passes through here before it is thrown.
   */
  private static IllegalArgumentException wrap(IllegalArgumentException ex) {
    return ex;
  }
}
