package app.layout;

import app.binding.Component2;
import app.binding.KeyValueAccess;
import app.graph2.CachedState;
import app.graph2.Node2;
import app.util.Marker;

import java.util.Comparator;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Binds the grouping constraint, node styles, node selection, node weights, edge styles
 * and the node order to the layout output.
 */
public class StyleConfigurator extends Bindings {
  private CachedState groupingConstraint;
  private CapacityMap<app.binding.Node2, Metric> nodeStyles;
  private NodeSet<app.binding.Node2> nodeSelection;
  private CapacityMap<app.binding.Node2, Double> nodeWeights;
  private CapacityMap<Component2, LayoutFlags> edgeStyles;
  private Comparator<app.binding.Node2> nodeComparator;

  /**
   * Gets the grouping constraint, creating it on first access.
   */
  @Nullable
  public final CachedState getGroupingConstraint() {
    // This getter never returns null. After setGroupingConstraint(null), the next call creates a
    // fresh CachedState.
    if (groupingConstraint != null) {
      return groupingConstraint;
    } else {
      groupingConstraint = new CachedState();
      return groupingConstraint;
    }
  }
  
  /**
   * Sets the grouping constraint.
   */
  public final void setGroupingConstraint(@Nullable CachedState groupingConstraint) {
    this.groupingConstraint = groupingConstraint;
  }
  
  /**
   * Returns a map which associates node styles to particular nodes. 
   * The return value is never {@code null}.
   */
  @Nonnull
  public final CapacityMap<app.binding.Node2, Metric> getNodeStyles() {
    if (nodeStyles != null) {
      return nodeStyles;
    } else {
      nodeStyles = new CapacityMap<app.binding.Node2, Metric>(Metric.class);
      return nodeStyles;
    }
  }

  /**
   * Associates a map with particular styles to nodes.
   */
  public final void setNodeStyles(@Nonnull CapacityMap<app.binding.Node2, Metric> map) {
    this.nodeStyles = map;
  }

  /**
   * Associates styles to nodes by a function.
   * @param function a function or {@code null}
   */
  public final void setNodeStyleFunction(@Nullable Function<app.binding.Node2,? extends Metric> function) {
    // The cast only drops the wildcard. Every value of type ? extends Metric is read as a Metric.
    getNodeStyles().setFunction((Function<app.binding.Node2,Metric>) function);
  }

  /**
   * Associates styles to nodes by a mapping.
   * @param osp an associated mapping
   */
  public final void setNodeStyleMapping(@Nonnull KeyValueAccess<app.binding.Node2,? extends Metric> osp) {
    getNodeStyles().setMapper((KeyValueAccess<app.binding.Node2,Metric>) osp);
  }

  /**
   * Sets a single node style in the node style map.
   * @param style a node style
   */
  public final void addNodeStyle(@Nullable Metric style) {
    getNodeStyles().setValue(style);
  }
  
  /**
   * Sets a map with particular styles to nodes.
   * @param styles an associated map or {@code null}
   */
  public final void putNodeStyles(@Nullable Map<app.binding.Node2,? extends Metric> styles) {
    getNodeStyles().setMap((Map<app.binding.Node2,Metric>) styles);
  }

  /**
   * Returns a dynamic set for selected nodes. 
   * The return value is never {@code null}.
   */
  @Nonnull
  public final NodeSet<app.binding.Node2> getNodeSelection() {
    // Created on first access, so callers can add matchers without checking for null.
    if (nodeSelection != null) {
      return nodeSelection;
    } else {
      nodeSelection = new NodeSet<app.binding.Node2>();
      return nodeSelection;
    }
  }

  /**
   * Sets the node set used for the selection.
   */
  public final void setNodeSelection(@Nonnull NodeSet<app.binding.Node2> nodeSelection) {
    this.nodeSelection = nodeSelection;
  }
  
  /**
   * Sets a boolean selection matcher.
   * @param matcher a boolean selection matcher.
   */
  public final void addNodeSelection(@Nullable KeyValueAccess<app.binding.Node2, Boolean> matcher) {
    getNodeSelection().setMatcher(matcher);
  }
  
  /**
   * Sets a predicate that selects nodes.
   * @param predicate a predicate or {@code null}
   */
  public final void addNodeSelectionPredicate(@Nullable Predicate<app.binding.Node2> predicate) {
    getNodeSelection().setPredicate(predicate);
  }

  /**
   * Sets a list of selected nodes.
   * @param list a node list containing selected nodes
   */
  public final void addNodeSelections(@Nullable Iterable<app.binding.Node2> list) {
    getNodeSelection().setIterable(list);
  }
  
  /**
   * Sets a single selected node.
   * @param node a node
   */
  public final void addSelectedNode(@Nullable app.binding.Node2 node) {
    getNodeSelection().setItem(node);
  }

  /**
   * The 0.2 default is set only on the map created by getNodeWeights. A map passed to
   * setNodeWeights keeps its own default.
   */
  private static CapacityMap<app.binding.Node2, Double> withDefaultWeight(CapacityMap<app.binding.Node2, Double> map) {
    map.setDefaultValue(Double.valueOf(0.2));
    return map;
  }

  /**
   * Gets the node weights. The default weight is 0.2.
   * The return value is never {@code null}
   */
  @Nonnull
  public final CapacityMap<app.binding.Node2, Double> getNodeWeights() {
    if (nodeWeights != null) {
      return nodeWeights;
    } else {
      // Default value is 0.2
      nodeWeights = withDefaultWeight(new CapacityMap<app.binding.Node2, Double>(Double.class));
      return nodeWeights;
    }
  }

  /**
   * Sets the node weights.
   */
  public final void setNodeWeights(@Nonnull CapacityMap<app.binding.Node2, Double> map) {
    this.nodeWeights = map;
  }

  /**
   * Sets the node weights by a function.
   * @param osp an associated function or {@code null}
   */
  public final void setNodeWeightFunction(@Nullable Function<app.binding.Node2, Double> osp) {
    getNodeWeights().setFunction(osp);
  }

  /**
   * Sets the node weights by a mapping.
   * @param osp an associated mapping
   */
  public final void setNodeWeightMapping(@Nonnull KeyValueAccess<app.binding.Node2, Double> osp) {
    getNodeWeights().setMapper(osp);
  }
  
  /**
   * Sets a single node weight in the weight map.
   * @param weight a node weight
   */
  public final void addNodeWeight(double weight) {
    // The weight is boxed because the map stores Double values.
    getNodeWeights().setValue(Double.valueOf(weight));
  }

  /**
   * Sets the node weights by a map.
   */
  public final void putNodeWeights(@Nullable Map<app.binding.Node2, Double> weights) {
    getNodeWeights().setMap(weights);
  }
  
  /**
   * Gets the map which associates a style to each edge.
   * The return value is never {@code null}.
   */
  @Nonnull
  public final CapacityMap<Component2, LayoutFlags> getEdgeStyles() {
    if (edgeStyles != null) {
      return edgeStyles;
    } else {
      edgeStyles = new CapacityMap<Component2, LayoutFlags>(LayoutFlags.class);
      return edgeStyles;
    }
  }
  
  /**
   * Sets the map which associates a style to each edge.
   */
  public final void setEdgeStyles(@Nonnull CapacityMap<Component2, LayoutFlags> map) {
    this.edgeStyles = map;
  }

  /**
   * Configures the {@linkplain #getEdgeStyles() edge style map} with a function.
   * @param osp an associated function or {@code null}
   */
  public final void setEdgeStyleFunction(@Nullable Function<Component2, ? extends LayoutFlags> osp) {
    getEdgeStyles().setFunction((Function<Component2, LayoutFlags>) osp);
  }

  /**
   * Configures the {@linkplain #getEdgeStyles() edge style map} with a mapping.
   * @param osp an associated mapping
   */
  public final void setEdgeStyleMapping(@Nonnull KeyValueAccess<Component2, ? extends LayoutFlags> osp) {
    getEdgeStyles().setMapper((KeyValueAccess<Component2, LayoutFlags>) osp);
  }
  
  /**
   * Sets a single style in the edge style map.
   * @param flags a layout flag combination
   */
  public final void addEdgeStyle(@Nullable LayoutFlags flags) {
    getEdgeStyles().setValue(flags);
  }

  /**
   * Configures the {@linkplain #getEdgeStyles() edge style map} with a map.
   */
  public final void putEdgeStyles(@Nullable Map<Component2, ? extends LayoutFlags> flags) {
    getEdgeStyles().setMap((Map<Component2,LayoutFlags>) flags);
  }
  
  /**
   * Gets the desired order of nodes. The default is {@code null}. 
   */
  @Nullable
  public final Comparator<app.binding.Node2> getNodeComparator() {
    return nodeComparator;
  }
  
  /**
   * Sets the desired order of nodes.
   */
  public final void setNodeComparator(@Nullable Comparator<app.binding.Node2> comp) {
    nodeComparator = comp;
  }
  
  /**
   * Binds the configured values to the output.
   * @param output the core output graph model
   * @param layouter the configured layouter
   * @param nodeCopier the node copier
   */
  @Override
  @Deprecated
  @Marker
  protected void configure(Output output, Layouter layouter, NodeCopier nodeCopier) {
    // These read the fields, not the getters, so nothing is created here. A setting that was never
    // accessed is passed on as null.
    bindValue(output, CachedState.KEY, groupingConstraint);
    bindMapping(output, Metric.styleKey, nodeStyles);
    bindItems(output, LayoutContext.nodeSelectionKey, nodeSelection);
    bindMapping(output, LayoutContext.nodeWeightKey, nodeWeights);
    bindMapping(output, Keys.EDGE_BUNDLE_DESCRIPTOR_KEY, edgeStyles);
    // The anonymous function below captures this copy.
    final NodeCopier copier = nodeCopier;
    Comparator nc = getNodeComparator();
    // When no comparator is set, no node order is bound.
    if (nc != null) {
      // The comparator is held as the single value of a map so it can be bound like the other
      // mapped settings.
      CapacityMap nomap = new CapacityMap();
      nomap.setValue(nc);
      bindComparator(output, LayoutContext.nodeComparatorKey, nomap, new Function<Object,app.binding.Node2>() {
        @Override
        public app.binding.Node2 apply(Object key) {
          // Keys that are not Node2 are passed to getOriginal as null.
          return (app.binding.Node2) copier.getOriginal(key instanceof Node2 ? (Node2) key : null);
        }
      });
    }
  }

}
