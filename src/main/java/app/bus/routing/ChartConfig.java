package app.bus.routing;

import app.binding.Binding;
import app.binding.Component2;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.CachedState;
import app.graph2.TypeKey;
import app.layout.Bindings;
import app.layout.CapacityMap;
import app.layout.EdgeType;
import app.layout.EntryList;
import app.layout.FilterMode;
import app.layout.Keys;
import app.layout.Layouter;
import app.layout.NodeCopier;
import app.layout.Output;
import app.layout.PathValue;
import app.layout.Canvas;
import app.util.Marker;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The {@code ChartConfig} holds lazily created filters, styles and data maps that are bound to the
 * layout output in {@link #configure}.
 */
public class ChartConfig extends Bindings {

  /**
   * Node and edge filter lists are created on first use and tagged with a FilterMode key.
   * configure binds each list under that same key, so the tag and the binding key must stay
   * matched.
   */
  private EntryList<Component2> nodeFilters;
  private EntryList<Node2> edgeFilters;

  private CapacityMap<Component2, EdgeRouteSettings> nodeStyles;

  private CachedState labelStyle;
  private Canvas legend;

  private CapacityMap<Node2, EdgeType> edgeStyles;
  private CapacityMap<Binding, PathValue> portStyles;

  private CapacityMap<Component2, Object> nodeData;
  private CapacityMap<Component2, Object> nodeExtras;

  /**
   * Tags the list with the given key and returns the same list, so a new list is created and
   * tagged in one expression.
   */
  private static EntryList<Component2> withNodeCondition(
      EntryList<Component2> behaviour, TypeKey<Boolean> affectedKey) {
    behaviour.setFlag(affectedKey);
    return behaviour;
  }

  /** Gets the node predicates of this config. */
  @Nonnull
  public final EntryList<Component2> getNodeFilters() {
    if (nodeFilters != null) {
      return nodeFilters;
    }
    // Node filters carry the affected-edges key, the mirror of the edge filters below.
    return nodeFilters = withNodeCondition(new EntryList<Component2>(), FilterMode.affectedEdgesKey);
  }

  /**
   * Sets the node predicates of this config.
   *
   * @param behaviour the node predicates to be set
   */
  public final void setNodeFilters(@Nonnull EntryList<Component2> behaviour) {
    // Stores the list as given. Only a list created by the getter gets the
    // FilterMode.affectedEdgesKey tag.
    nodeFilters = behaviour;
  }

  /**
   * Adds the given predicate to the list of node predicates.
   *
   * @param predicate the predicate to add
   */
  public final void addNodeFilter(@Nullable KeyValueAccess<Component2, Boolean> predicate) {
    // Goes through the getter, so the first add creates and tags the list; every add overload
    // works on that one list.
    getNodeFilters().setMatcher(predicate);
  }

  /**
   * Adds the given predicate to the list of node predicates.
   *
   * @param predicate the predicate to add
   */
  public final void addNodePredicate(@Nullable Predicate<Component2> predicate) {
    getNodeFilters().setPredicate(predicate);
  }

  /**
   * Adds the given nodes to the list of node predicates.
   *
   * @param nodes the nodes to add
   */
  public final void addNodeFilters(@Nullable Iterable<Component2> nodes) {
    getNodeFilters().setIterable(nodes);
  }

  /**
   * Adds the given node to the list of node predicates.
   *
   * @param node the node to add
   */
  public final void addNode(@Nullable Component2 node) {
    getNodeFilters().setItem(node);
  }

  private static EntryList<Node2> withEdgeCondition(
      EntryList<Node2> behaviour, TypeKey<Boolean> affectedKey) {
    behaviour.setFlag(affectedKey);
    return behaviour;
  }

  /** Gets the edge predicates of this config. */
  @Nonnull
  public final EntryList<Node2> getEdgeFilters() {
    if (edgeFilters != null) {
      return edgeFilters;
    }
    // Edge filters carry the affected-nodes key, which configure uses to bind them.
    return edgeFilters = withEdgeCondition(new EntryList<Node2>(), FilterMode.affectedNodesKey);
  }

  /**
   * Sets the edge predicates of this config.
   *
   * @param behaviour the edge predicates to be set
   */
  public final void setEdgeFilters(@Nonnull EntryList<Node2> behaviour) {
    // Stores the list as given. Only a list created by the getter gets the
    // FilterMode.affectedNodesKey tag.
    edgeFilters = behaviour;
  }

  /**
   * Adds the given predicate to the list of edge predicates.
   *
   * @param predicate the predicate to add
   */
  public final void addEdgeFilter(@Nullable KeyValueAccess<Node2, Boolean> predicate) {
    getEdgeFilters().setMatcher(predicate);
  }

  /**
   * Adds the given predicate to the list of edge predicates.
   *
   * @param predicate the predicate to add
   */
  public final void addEdgePredicate(@Nullable Predicate<Node2> predicate) {
    getEdgeFilters().setPredicate(predicate);
  }

  /**
   * Adds the given edges to the list of edge predicates.
   *
   * @param edges the edges to add
   */
  public final void addEdgeFilters(@Nullable Iterable<Node2> edges) {
    getEdgeFilters().setIterable(edges);
  }

  /**
   * Adds the given edge to the list of edge predicates.
   *
   * @param edge the edge to add
   */
  public final void addEdge(@Nullable Node2 edge) {
    getEdgeFilters().setItem(edge);
  }

  /** Gets the node styles for this config. */
  @Nonnull
  public final CapacityMap<Component2, EdgeRouteSettings> getNodeStyles() {
    if (nodeStyles != null) {
      return nodeStyles;
    }
    // Generic types are erased at runtime, so the value class is passed explicitly.
    return nodeStyles = new CapacityMap<>(EdgeRouteSettings.class);
  }

  /**
   * Sets the node styles for this config.
   *
   * @param styleSheet the stylesheet to set
   */
  public final void setNodeStyles(@Nonnull CapacityMap<Component2, EdgeRouteSettings> styleSheet) {
    nodeStyles = styleSheet;
  }

  /**
   * Sets the function that computes node styles.
   *
   * @param function the function computing node styles
   */
  public final void addNodeStyleFunction(
      @Nullable Function<Component2, ? extends EdgeRouteSettings> function) {
    // Unchecked cast that only drops the wildcard. Generics are erased, so no type check happens
    // here.
    @SuppressWarnings("unchecked")
    Function<Component2, EdgeRouteSettings> rawFunction =
        (Function<Component2, EdgeRouteSettings>) function;
    getNodeStyles().setFunction(rawFunction);
  }

  /**
   * Adds the given rule for computing node styles.
   *
   * @param mapper the rule for computing node styles
   */
  public final void addNodeStyleMapper(
      @Nonnull KeyValueAccess<Component2, ? extends EdgeRouteSettings> mapper) {
    @SuppressWarnings("unchecked")
    KeyValueAccess<Component2, EdgeRouteSettings> rawMapper =
        (KeyValueAccess<Component2, EdgeRouteSettings>) mapper;
    getNodeStyles().setMapper(rawMapper);
  }

  /**
   * Adds the given node style for all nodes.
   *
   * @param style the style to add
   */
  public final void addNodeStyle(@Nullable EdgeRouteSettings style) {
    getNodeStyles().setValue(style);
  }

  /**
   * Adds the given node styles according to the given node map.
   *
   * @param nodeStyles the node styles to add
   */
  public final void addNodeStyles(
      @Nullable Map<Component2, ? extends EdgeRouteSettings> nodeStyles) {
    @SuppressWarnings("unchecked")
    Map<Component2, EdgeRouteSettings> castMap = (Map<Component2, EdgeRouteSettings>) nodeStyles;
    getNodeStyles().setMap(castMap);
  }

  /** Gets the label style for this config. */
  @Nullable
  public final CachedState getLabelStyle() {
    // Never returns null: a null field, including one set through setLabelStyle(null), is replaced
    // by a new CachedState.
    if (labelStyle != null) {
      return labelStyle;
    }
    return labelStyle = new CachedState();
  }

  /**
   * Sets the label style for this config.
   *
   * @param labelStyle the label style to set
   */
  public final void setLabelStyle(@Nullable CachedState labelStyle) {
    // Null is accepted. configure then reads null for the label style unless the getter runs again
    // before it.
    this.labelStyle = labelStyle;
  }

  /** Gets the legend layer of this config. */
  @Nonnull
  public final Canvas getLegend() {
    if (legend != null) {
      return legend;
    }
    return legend = new Canvas();
  }

  /**
   * Sets the legend layer of this config.
   *
   * @param legend the legend layer to set
   */
  public final void setLegend(@Nonnull Canvas legend) {
    this.legend = legend;
  }

  /** Gets the edge styles for this config. */
  @Nonnull
  public final CapacityMap<Node2, EdgeType> getEdgeStyles() {
    if (edgeStyles != null) {
      return edgeStyles;
    }
    return edgeStyles = new CapacityMap<>(EdgeType.class);
  }

  /**
   * Sets the edge styles for this config.
   *
   * @param styleSheet the stylesheet to set
   */
  public final void setEdgeStyles(@Nonnull CapacityMap<Node2, EdgeType> styleSheet) {
    edgeStyles = styleSheet;
  }

  /**
   * Sets the function that computes edge styles.
   *
   * @param function the function computing edge styles
   */
  public final void addEdgeStyleFunction(
      @Nullable Function<Node2, ? extends EdgeType> function) {
    @SuppressWarnings("unchecked")
    Function<Node2, EdgeType> rawFunction = (Function<Node2, EdgeType>) function;
    getEdgeStyles().setFunction(rawFunction);
  }

  /**
   * Adds the given rule for computing edge styles.
   *
   * @param mapper the rule for computing edge styles
   */
  public final void addEdgeStyleMapper(
      @Nonnull KeyValueAccess<Node2, ? extends EdgeType> mapper) {
    @SuppressWarnings("unchecked")
    KeyValueAccess<Node2, EdgeType> rawMapper = (KeyValueAccess<Node2, EdgeType>) mapper;
    getEdgeStyles().setMapper(rawMapper);
  }

  /**
   * Adds the given edge style for all edges.
   *
   * @param style the style to add
   */
  public final void addEdgeStyle(@Nullable EdgeType style) {
    getEdgeStyles().setValue(style);
  }

  /**
   * Adds the given edge styles according to the given edge map.
   *
   * @param edgeStyles the edge styles to add
   */
  public final void addEdgeStyles(@Nullable Map<Node2, ? extends EdgeType> edgeStyles) {
    @SuppressWarnings("unchecked")
    Map<Node2, EdgeType> castMap = (Map<Node2, EdgeType>) edgeStyles;
    getEdgeStyles().setMap(castMap);
  }

  /** Gets the ports styles for this config. */
  @Nonnull
  public final CapacityMap<Binding, PathValue> getPortStyles() {
    if (portStyles != null) {
      return portStyles;
    }
    return portStyles = new CapacityMap<>(PathValue.class);
  }

  /**
   * Sets the port styles for this config.
   *
   * @param styleSheet the stylesheet to set
   */
  public final void setPortStyles(@Nonnull CapacityMap<Binding, PathValue> styleSheet) {
    portStyles = styleSheet;
  }

  /**
   * Sets the function that computes port styles.
   *
   * @param function the function computing port styles
   */
  public final void addPortStyleFunction(
      @Nullable Function<Binding, ? extends PathValue> function) {
    @SuppressWarnings("unchecked")
    Function<Binding, PathValue> rawFunction = (Function<Binding, PathValue>) function;
    getPortStyles().setFunction(rawFunction);
  }

  /**
   * Adds the given rule for computing ports styles.
   *
   * @param mapper the rule for computing ports styles
   */
  public final void addPortStyleMapper(
      @Nonnull KeyValueAccess<Binding, ? extends PathValue> mapper) {
    @SuppressWarnings("unchecked")
    KeyValueAccess<Binding, PathValue> rawMapper = (KeyValueAccess<Binding, PathValue>) mapper;
    getPortStyles().setMapper(rawMapper);
  }

  /**
   * Adds the given path value for all ports.
   *
   * @param style the style to add
   */
  public final void addPortStyle(@Nullable PathValue style) {
    getPortStyles().setValue(style);
  }

  /**
   * Adds the given port styles according to the given port map.
   *
   * @param portStyles the port styles to add
   */
  public final void addPortStyles(@Nullable Map<Binding, ? extends PathValue> portStyles) {
    @SuppressWarnings("unchecked")
    Map<Binding, PathValue> castMap = (Map<Binding, PathValue>) portStyles;
    getPortStyles().setMap(castMap);
  }

  /** Gets the node data of this config. */
  @Nonnull
  public final CapacityMap<Component2, Object> getNodeData() {
    if (nodeData != null) {
      return nodeData;
    }
    // Object.class because node data values may be of any type.
    return nodeData = new CapacityMap<Component2, Object>(Object.class);
  }

  /**
   * Sets the node data of this config.
   *
   * @param nodeData the node data to set
   */
  public final void setNodeData(@Nonnull CapacityMap<Component2, Object> nodeData) {
    this.nodeData = nodeData;
  }

  /**
   * Sets the function that computes node data.
   *
   * @param function the function computing node data
   */
  public final void addNodeDataFunction(@Nullable Function<Component2, ? extends Object> function) {
    @SuppressWarnings("unchecked")
    Function<Component2, Object> rawFunction = (Function<Component2, Object>) function;
    getNodeData().setFunction(rawFunction);
  }

  /**
   * Adds the given rule for computing node data.
   *
   * @param mapper the rule for computing node data
   */
  public final void addNodeDataMapper(
      @Nonnull KeyValueAccess<Component2, ? extends Object> mapper) {
    @SuppressWarnings("unchecked")
    KeyValueAccess<Component2, Object> rawMapper = (KeyValueAccess<Component2, Object>) mapper;
    getNodeData().setMapper(rawMapper);
  }

  /**
   * Adds the given node datum for all nodes.
   *
   * @param datum the node datum to add
   */
  public final void addNodeDatum(@Nullable Object datum) {
    getNodeData().setValue(datum);
  }

  /**
   * Adds the given node data according to the given node map.
   *
   * @param nodeData the nodeData to add
   */
  public final void addNodeData(@Nullable Map<Component2, ? extends Object> nodeData) {
    @SuppressWarnings("unchecked")
    Map<Component2, Object> castMap = (Map<Component2, Object>) nodeData;
    getNodeData().setMap(castMap);
  }

  /** Gets the node extras of this config. */
  @Nonnull
  public final CapacityMap<Component2, Object> getNodeExtras() {
    if (nodeExtras != null) {
      return nodeExtras;
    }
    return nodeExtras = new CapacityMap<Component2, Object>(Object.class);
  }

  /**
   * Sets the node extras of this config.
   *
   * @param nodeExtras the node extras to set
   */
  public final void setNodeExtras(@Nonnull CapacityMap<Component2, Object> nodeExtras) {
    this.nodeExtras = nodeExtras;
  }

  /**
   * Sets the function that computes node extras.
   *
   * @param function the function computing node extras
   */
  public final void addNodeExtrasFunction(
      @Nullable Function<Component2, ? extends Object> function) {
    @SuppressWarnings("unchecked")
    Function<Component2, Object> rawFunction = (Function<Component2, Object>) function;
    getNodeExtras().setFunction(rawFunction);
  }

  /**
   * Adds the given rule for computing node extras.
   *
   * @param mapper the rule for computing node extras
   */
  public final void addNodeExtrasMapper(
      @Nonnull KeyValueAccess<Component2, ? extends Object> mapper) {
    @SuppressWarnings("unchecked")
    KeyValueAccess<Component2, Object> rawMapper = (KeyValueAccess<Component2, Object>) mapper;
    getNodeExtras().setMapper(rawMapper);
  }

  /**
   * Adds the given node extra for all nodes.
   *
   * @param extra the node extra to add
   */
  public final void addNodeExtra(@Nullable Object extra) {
    getNodeExtras().setValue(extra);
  }

  /**
   * Adds the given node extras according to the given node map.
   *
   * @param nodeExtras the node extras to add
   */
  public final void addNodeExtras(@Nullable Map<Component2, ? extends Object> nodeExtras) {
    @SuppressWarnings("unchecked")
    Map<Component2, Object> castMap = (Map<Component2, Object>) nodeExtras;
    getNodeExtras().setMap(castMap);
  }

  /**
   * configure reads the fields directly, not through the getters. Anything never requested or set
   * is passed as null, and no empty collection is created here.
   */
  @Override
  @Deprecated
  @Marker
  protected void configure(Output target, Layouter layout, NodeCopier nodes) {
    // These keys must match the ones each filter list was tagged with in getNodeFilters and
    // getEdgeFilters.
    bindWithDefault(target, FilterMode.affectedEdgesKey, nodeFilters);
    bindWithDefault(target, FilterMode.affectedNodesKey, edgeFilters);

    // Node styles are bound under CurveEdgeRouter.KEY.
    bindMapping(target, CurveEdgeRouter.KEY, nodeStyles);

    bindValue(target, CachedState.KEY, labelStyle);

    // The legend configures itself against the same target, layout and copier. This runs only if a
    // legend was created through the getter or set.
    if (legend != null) {
      legend.configure(target, layout, nodes);
    }

    bindMapping(target, EdgeType.KEY, edgeStyles);
    bindMapping(target, Output.LABELS_KEY, portStyles);

    bindMapping(target, Keys.NODE_BOUNDS, nodeData);
    bindMapping(target, Keys.NODE_COSTS, nodeExtras);
  }
}
