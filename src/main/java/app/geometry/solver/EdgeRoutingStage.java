/*
 * Collects the inputs for an edge routing run and registers them on a layout output when configure
 * is called. Each setting is held either as a node collection (NodeStore or NodeSet) or as a
 * CapacityMap keyed by node or by Component2. Each CapacityMap can be filled from a function, a
 * mapper, a single value or a Map. Getters create an empty container on first use and keep it, so
 * the add and set-from helpers always write into the container that configure later binds. The
 * port direction and edge group mappings are bound under the keys that OrthogonalEdgeRouter2 reads
 * back from the graph.
 */
package app.geometry.solver;

import app.layout.Bindings;
import app.layout.CapacityMap;
import app.layout.EdgeLabel;
import app.layout.EdgeType;
import app.layout.Attribute;
import app.layout.Keys;
import app.layout.Layouter;
import app.layout.NodeCopier;
import app.layout.NodeSet;
import app.layout.NodeStore;
import app.layout.Output;
import app.layout.GeometryConverter;
import app.layout.Canvas;
import app.graph2.CachedState;
import app.graph2.PointPath;
import app.geometry.AnchorLocation;
import app.geometry.PointView;
import app.util.Marker;
import app.util.Symbol;
import app.binding.Component2;
import app.binding.KeyValueAccess;
import app.binding.Node2;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Layout data for edge routing: holds node sets and per-item mappings and
 * binds them to their layout keys when the layout is configured.
 */
public class EdgeRoutingStage extends Bindings {

  private NodeStore<Node2> nodes;

  /**
   * Unlike most fields it has no lazy getter and stays null until set; configure binds it only
   * when it is non-null, after converting it with GeometryConverter.toRect.
   */
  private PointView portConstraints;

  /**
   * Per-item bend sequences; configure converts each value into a PointPath before binding it.
   */
  private CapacityMap<Component2, Iterable<AnchorLocation>> sourceBends;

  private NodeSet<Node2> selectedNodes;

  private NodeStore<Node2> targetNodes;

  private CapacityMap<Node2, Object> nodeData;

  private CapacityMap<Node2, EdgeType> nodePoints;

  private CapacityMap<Component2, EdgeLabel> sourceDirections;

  private CapacityMap<Component2, EdgeLabel> targetDirections;

  private CapacityMap<Component2, Collection<Attribute>> sourceEdgeGroups;

  private CapacityMap<Component2, Collection<Attribute>> targetEdgeGroups;

  /**
   * Bound under CachedState.KEY. Unlike the mapping fields, configure binds it without a null
   * check.
   */
  private CachedState labelLayout;

  /**
   * Not bound under a key; configure calls its own configure with the same arguments, and only
   * when the field is non-null.
   */
  private Canvas postProcessor;

  private CapacityMap<Component2, Object> sourceData;

  private CapacityMap<Component2, Object> targetData;

  private CapacityMap<Component2, Object> sourcePorts;

  private CapacityMap<Component2, Object> targetPorts;

  /**
   * configure passes this symbol to pointPathConverter. The converter compares by identity, so
   * only this exact instance selects the point path conversion.
   */
  static final Symbol POINT_PATH_SYMBOL = Symbol.intern("com.yworks.yfiles.layout.GeometryConverters#ToYPointPath(java.lang.Iterable)System.Collections.Generic.IEnumerable<yWorks.Geometry.IPoint>yWorks.Algorithms.Geometry.YPointPath");

  /**
   * Lazily creates and caches the store, so repeated calls return the same instance until setNodes
   * replaces it.
   */
  @Nonnull
  public final NodeStore<Node2> getNodes() {
    if (nodes != null) {
      return nodes;
    }
    else {
      nodes = new NodeStore<>();
      return nodes;
    }
  }

  public final void setNodes(@Nonnull NodeStore<Node2> set) {
    nodes = set;
  }

  /**
   * Goes through getNodes so the store exists before the add. After setNodes, later adds land in
   * the replacement store.
   */
  public final void addNode(@Nullable Node2 node) {
    getNodes().add(node);
  }

  /**
   * Passes the predicate itself to the store's add overload, not the nodes it matches.
   */
  public final void addNodesWhere(@Nullable Predicate<Node2> predicate) {
    getNodes().add(predicate);
  }

  public final void addAllNodes(@Nullable Iterable<Node2> nodes) {
    getNodes().addAll(nodes);
  }

  @Nullable
  public final PointView getPortConstraints() {
    return portConstraints;
  }

  public final void setPortConstraints(@Nullable PointView ports) {
    portConstraints = ports;
  }

  /**
   * Uses a raw CapacityMap because Iterable.class is a Class<Iterable>, which cannot name the
   * generic element type. The unchecked assignment is what lets the field keep its full generic
   * type.
   */
  @Nonnull
  public final CapacityMap<Component2, Iterable<AnchorLocation>> getSourceBends() {
    if (sourceBends != null) {
      return sourceBends;
    }
    else {
      sourceBends = new CapacityMap(Iterable.class);
      return sourceBends;
    }
  }

  public final void setSourceBends(@Nonnull CapacityMap<Component2, Iterable<AnchorLocation>> map) {
    sourceBends = map;
  }

  /**
   * The double cast through raw Function is needed: a Function with nested wildcards cannot be
   * cast straight to Function<Component2, Iterable<AnchorLocation>>. The raw step drops the type
   * check, so element types are not verified at this point.
   */
  public final void setSourceBendsFromFunction(@Nullable Function<Component2, ? extends Iterable<? extends AnchorLocation>> function) {
    getSourceBends().setFunction((Function<Component2, Iterable<AnchorLocation>>) (Function) function);
  }

  public final void setSourceBendsFromMapper(@Nonnull KeyValueAccess<Component2, ? extends Iterable<? extends AnchorLocation>> function) {
    getSourceBends().setMapper((KeyValueAccess<Component2, Iterable<AnchorLocation>>) (KeyValueAccess) function);
  }

  /**
   * Hands the whole list to setValue as one value; it is not added element by element.
   */
  public final void addAllSourceBends(@Nullable Iterable<AnchorLocation> list) {
    getSourceBends().setValue(list);
  }

  public final void setSourceBendsFromMap(@Nullable Map<Component2, ? extends Iterable<? extends AnchorLocation>> map) {
    getSourceBends().setMap((Map<Component2, Iterable<AnchorLocation>>) (Map) map);
  }

  /**
   * Same lazy pattern as getNodes, but for a NodeSet whose contents come from one of four setters:
   * matcher, predicate, iterable or single item.
   */
  @Nonnull
  public final NodeSet<Node2> getSelectedNodes() {
    if (selectedNodes != null) {
      return selectedNodes;
    }
    else {
      selectedNodes = new NodeSet<>();
      return selectedNodes;
    }
  }

  public final void setSelectedNodes(@Nonnull NodeSet<Node2> map) {
    selectedNodes = map;
  }

  /**
   * Despite the add prefix, each of these helpers calls a set method on the NodeSet rather than
   * appending to it.
   */
  public final void addSelectedNodesMatching(@Nullable KeyValueAccess<Node2, Boolean> function) {
    getSelectedNodes().setMatcher(function);
  }

  public final void addSelectedNodesWhere(@Nullable Predicate<Node2> predicate) {
    getSelectedNodes().setPredicate(predicate);
  }

  public final void addAllSelectedNodes(@Nullable Iterable<Node2> iterable) {
    getSelectedNodes().setIterable(iterable);
  }

  public final void addSelectedNode(@Nullable Node2 item) {
    getSelectedNodes().setItem(item);
  }

  @Nonnull
  public final NodeStore<Node2> getTargetNodes() {
    if (targetNodes != null) {
      return targetNodes;
    }
    else {
      targetNodes = new NodeStore<>();
      return targetNodes;
    }
  }

  public final void setTargetNodes(@Nonnull NodeStore<Node2> set) {
    targetNodes = set;
  }

  public final void addTargetNode(@Nullable Node2 node) {
    getTargetNodes().add(node);
  }

  public final void addTargetNodesWhere(@Nullable Predicate<Node2> predicate) {
    getTargetNodes().add(predicate);
  }

  public final void addAllTargetNodes(@Nullable Iterable<Node2> nodes) {
    getTargetNodes().addAll(nodes);
  }

  /**
   * Lazily creates an untyped CapacityMap; configure binds it under LayoutFactory.NODE_DATA.
   */
  @Nonnull
  public final CapacityMap<Node2, Object> getNodeData() {
    if (nodeData != null) {
      return nodeData;
    }
    else {
      nodeData = new CapacityMap<>(Object.class);
      return nodeData;
    }
  }

  public final void setNodeData(@Nonnull CapacityMap<Node2, Object> map) {
    nodeData = map;
  }

  /**
   * A cast from a wildcard Object function to Function<Node2, Object> compiles directly, with only
   * an unchecked warning, so no raw intermediate cast is needed here.
   */
  public final void setNodeDataFromFunction(@Nullable Function<Node2, ? extends Object> function) {
    getNodeData().setFunction((Function<Node2, Object>) function);
  }

  public final void setNodeDataFromMapper(@Nonnull KeyValueAccess<Node2, ? extends Object> function) {
    getNodeData().setMapper((KeyValueAccess<Node2, Object>) function);
  }

  public final void addNodeData(@Nullable Object value) {
    getNodeData().setValue(value);
  }

  public final void setNodeDataFromMap(@Nullable Map<Node2, ? extends Object> map) {
    getNodeData().setMap((Map<Node2, Object>) map);
  }

  /**
   * Maps each node to an EdgeType value; configure binds it under EdgeType.KEY, and the router
   * calls EdgeType.forNode when it computes end-to-end spacing.
   */
  @Nonnull
  public final CapacityMap<Node2, EdgeType> getNodePoints() {
    if (nodePoints != null) {
      return nodePoints;
    }
    else {
      nodePoints = new CapacityMap<>(EdgeType.class);
      return nodePoints;
    }
  }

  public final void setNodePoints(@Nonnull CapacityMap<Node2, EdgeType> map) {
    nodePoints = map;
  }

  public final void setNodePointsFromFunction(@Nullable Function<Node2, ? extends EdgeType> function) {
    getNodePoints().setFunction((Function<Node2, EdgeType>) function);
  }

  public final void setNodePointsFromMapper(@Nonnull KeyValueAccess<Node2, ? extends EdgeType> function) {
    getNodePoints().setMapper((KeyValueAccess<Node2, EdgeType>) function);
  }

  public final void addNodePoint(@Nullable EdgeType type) {
    getNodePoints().setValue(type);
  }

  public final void setNodePointsFromMap(@Nullable Map<Node2, ? extends EdgeType> map) {
    getNodePoints().setMap((Map<Node2, EdgeType>) map);
  }

  /**
   * Bound under Keys.SOURCE_PORT_CONSTRAINT_KEY. OrthogonalEdgeRouter2 skips its vertical hint for
   * an edge's source end when this mapping already gives it a direction.
   */
  @Nonnull
  public final CapacityMap<Component2, EdgeLabel> getSourceDirections() {
    if (sourceDirections != null) {
      return sourceDirections;
    }
    else {
      sourceDirections = new CapacityMap<>(EdgeLabel.class);
      return sourceDirections;
    }
  }

  public final void setSourceDirections(@Nonnull CapacityMap<Component2, EdgeLabel> map) {
    sourceDirections = map;
  }

  public final void setSourceDirectionsFromFunction(@Nullable Function<Component2, ? extends EdgeLabel> function) {
    getSourceDirections().setFunction((Function<Component2, EdgeLabel>) function);
  }

  public final void setSourceDirectionsFromMapper(@Nonnull KeyValueAccess<Component2, ? extends EdgeLabel> function) {
    getSourceDirections().setMapper((KeyValueAccess<Component2, EdgeLabel>) function);
  }

  public final void addSourceDirection(@Nullable EdgeLabel direction) {
    getSourceDirections().setValue(direction);
  }

  public final void setSourceDirectionsFromMap(@Nullable Map<Component2, ? extends EdgeLabel> map) {
    getSourceDirections().setMap((Map<Component2, EdgeLabel>) map);
  }

  /**
   * Target-side counterpart, bound under Keys.TARGET_PORT_CONSTRAINT_KEY.
   */
  @Nonnull
  public final CapacityMap<Component2, EdgeLabel> getTargetDirections() {
    if (targetDirections != null) {
      return targetDirections;
    }
    else {
      targetDirections = new CapacityMap<>(EdgeLabel.class);
      return targetDirections;
    }
  }

  public final void setTargetDirections(@Nonnull CapacityMap<Component2, EdgeLabel> map) {
    targetDirections = map;
  }

  public final void setTargetDirectionsFromFunction(@Nullable Function<Component2, ? extends EdgeLabel> function) {
    getTargetDirections().setFunction((Function<Component2, EdgeLabel>) function);
  }

  public final void setTargetDirectionsFromMapper(@Nonnull KeyValueAccess<Component2, ? extends EdgeLabel> function) {
    getTargetDirections().setMapper((KeyValueAccess<Component2, EdgeLabel>) function);
  }

  public final void addTargetDirection(@Nullable EdgeLabel direction) {
    getTargetDirections().setValue(direction);
  }

  public final void setTargetDirectionsFromMap(@Nullable Map<Component2, ? extends EdgeLabel> map) {
    getTargetDirections().setMap((Map<Component2, EdgeLabel>) map);
  }

  /**
   * Bound under Keys.SOURCE_PORT_KEY, which the router reads back as the edge group provider; an
   * edge with a group here gets no automatic source direction.
   */
  @Nonnull
  public final CapacityMap<Component2, Collection<Attribute>> getSourceEdgeGroups() {
    if (sourceEdgeGroups != null) {
      return sourceEdgeGroups;
    }
    else {
      sourceEdgeGroups = new CapacityMap(Collection.class);
      return sourceEdgeGroups;
    }
  }

  public final void setSourceEdgeGroups(@Nonnull CapacityMap<Component2, Collection<Attribute>> map) {
    sourceEdgeGroups = map;
  }

  public final void setSourceEdgeGroupsFromFunction(@Nullable Function<Component2, ? extends Collection<? extends Attribute>> function) {
    getSourceEdgeGroups().setFunction((Function<Component2, Collection<Attribute>>) (Function) function);
  }

  public final void setSourceEdgeGroupsFromMapper(@Nonnull KeyValueAccess<Component2, ? extends Collection<? extends Attribute>> function) {
    getSourceEdgeGroups().setMapper((KeyValueAccess<Component2, Collection<Attribute>>) (KeyValueAccess) function);
  }

  public final void addSourceEdgeGroup(@Nullable Collection<Attribute> key) {
    getSourceEdgeGroups().setValue(key);
  }

  public final void setSourceEdgeGroupsFromMap(@Nullable Map<Component2, ? extends Collection<? extends Attribute>> map) {
    getSourceEdgeGroups().setMap((Map<Component2, Collection<Attribute>>) (Map) map);
  }

  /**
   * Target-side counterpart, bound under Keys.TARGET_PORT_KEY.
   */
  @Nonnull
  public final CapacityMap<Component2, Collection<Attribute>> getTargetEdgeGroups() {
    if (targetEdgeGroups != null) {
      return targetEdgeGroups;
    }
    else {
      targetEdgeGroups = new CapacityMap(Collection.class);
      return targetEdgeGroups;
    }
  }

  public final void setTargetEdgeGroups(@Nonnull CapacityMap<Component2, Collection<Attribute>> map) {
    targetEdgeGroups = map;
  }

  public final void setTargetEdgeGroupsFromFunction(@Nullable Function<Component2, ? extends Collection<? extends Attribute>> function) {
    getTargetEdgeGroups().setFunction((Function<Component2, Collection<Attribute>>) (Function) function);
  }

  public final void setTargetEdgeGroupsFromMapper(@Nonnull KeyValueAccess<Component2, ? extends Collection<? extends Attribute>> function) {
    getTargetEdgeGroups().setMapper((KeyValueAccess<Component2, Collection<Attribute>>) (KeyValueAccess) function);
  }

  public final void addTargetEdgeGroup(@Nullable Collection<Attribute> key) {
    getTargetEdgeGroups().setValue(key);
  }

  public final void setTargetEdgeGroupsFromMap(@Nullable Map<Component2, ? extends Collection<? extends Attribute>> map) {
    getTargetEdgeGroups().setMap((Map<Component2, Collection<Attribute>>) (Map) map);
  }

  /**
   * Creates a CachedState on first call. The setter accepts null, and configure reads the field
   * directly, so a null set here is what gets bound.
   */
  @Nullable
  public final CachedState getLabelLayout() {
    if (labelLayout != null) {
      return labelLayout;
    }
    else {
      labelLayout = new CachedState();
      return labelLayout;
    }
  }

  public final void setLabelLayout(@Nullable CachedState state) {
    labelLayout = state;
  }

  /**
   * Creates a Canvas on first call. Even a read through this getter therefore makes configure run
   * that Canvas's own configure.
   */
  @Nonnull
  public final Canvas getPostProcessor() {
    if (postProcessor != null) {
      return postProcessor;
    }
    else {
      postProcessor = new Canvas();
      return postProcessor;
    }
  }

  public final void setPostProcessor(@Nonnull Canvas layer) {
    postProcessor = layer;
  }

  /**
   * Bound under Keys.SOURCE_GROUP_KEY. The target variant goes to Keys.TARGET_GROUP_KEY.
   */
  @Nonnull
  public final CapacityMap<Component2, Object> getSourceData() {
    if (sourceData != null) {
      return sourceData;
    }
    else {
      sourceData = new CapacityMap<>(Object.class);
      return sourceData;
    }
  }

  public final void setSourceData(@Nonnull CapacityMap<Component2, Object> map) {
    sourceData = map;
  }

  public final void setSourceDataFromFunction(@Nullable Function<Component2, ? extends Object> function) {
    getSourceData().setFunction((Function<Component2, Object>) function);
  }

  public final void setSourceDataFromMapper(@Nonnull KeyValueAccess<Component2, ? extends Object> function) {
    getSourceData().setMapper((KeyValueAccess<Component2, Object>) function);
  }

  public final void addSourceData(@Nullable Object value) {
    getSourceData().setValue(value);
  }

  public final void setSourceDataFromMap(@Nullable Map<Component2, ? extends Object> map) {
    getSourceData().setMap((Map<Component2, Object>) map);
  }

  @Nonnull
  public final CapacityMap<Component2, Object> getTargetData() {
    if (targetData != null) {
      return targetData;
    }
    else {
      targetData = new CapacityMap<>(Object.class);
      return targetData;
    }
  }

  public final void setTargetData(@Nonnull CapacityMap<Component2, Object> map) {
    targetData = map;
  }

  public final void setTargetDataFromFunction(@Nullable Function<Component2, ? extends Object> function) {
    getTargetData().setFunction((Function<Component2, Object>) function);
  }

  public final void setTargetDataFromMapper(@Nonnull KeyValueAccess<Component2, ? extends Object> function) {
    getTargetData().setMapper((KeyValueAccess<Component2, Object>) function);
  }

  public final void addTargetData(@Nullable Object value) {
    getTargetData().setValue(value);
  }

  public final void setTargetDataFromMap(@Nullable Map<Component2, ? extends Object> map) {
    getTargetData().setMap((Map<Component2, Object>) map);
  }

  /**
   * Bound under Keys.SOURCE_PORT_GROUP. The target variant goes to Keys.TARGET_PORT_GROUP.
   */
  @Nonnull
  public final CapacityMap<Component2, Object> getSourcePorts() {
    if (sourcePorts != null) {
      return sourcePorts;
    }
    else {
      sourcePorts = new CapacityMap<>(Object.class);
      return sourcePorts;
    }
  }

  public final void setSourcePorts(@Nonnull CapacityMap<Component2, Object> map) {
    sourcePorts = map;
  }

  public final void setSourcePortsFromFunction(@Nullable Function<Component2, ? extends Object> function) {
    getSourcePorts().setFunction((Function<Component2, Object>) function);
  }

  public final void setSourcePortsFromMapper(@Nonnull KeyValueAccess<Component2, ? extends Object> function) {
    getSourcePorts().setMapper((KeyValueAccess<Component2, Object>) function);
  }

  public final void addSourcePort(@Nullable Object between) {
    getSourcePorts().setValue(between);
  }

  public final void setSourcePortsFromMap(@Nullable Map<Component2, ? extends Object> map) {
    getSourcePorts().setMap((Map<Component2, Object>) map);
  }

  @Nonnull
  public final CapacityMap<Component2, Object> getTargetPorts() {
    if (targetPorts != null) {
      return targetPorts;
    }
    else {
      targetPorts = new CapacityMap<>(Object.class);
      return targetPorts;
    }
  }

  public final void setTargetPorts(@Nonnull CapacityMap<Component2, Object> map) {
    targetPorts = map;
  }

  public final void setTargetPortsFromFunction(@Nullable Function<Component2, ? extends Object> function) {
    getTargetPorts().setFunction((Function<Component2, Object>) function);
  }

  public final void setTargetPortsFromMapper(@Nonnull KeyValueAccess<Component2, ? extends Object> function) {
    getTargetPorts().setMapper((KeyValueAccess<Component2, Object>) function);
  }

  public final void addTargetPort(@Nullable Object between) {
    getTargetPorts().setValue(between);
  }

  public final void setTargetPortsFromMap(@Nullable Map<Component2, ? extends Object> map) {
    getTargetPorts().setMap((Map<Component2, Object>) map);
  }

  /**
   * Registers the configured sets and mappings under their layout keys.
   */
  @Override
  @Deprecated
  @Marker
  protected void configure(Output output, Layouter currentLayouter, NodeCopier currentCopier) {
    // Reads fields directly instead of through the lazy getters, so configuring creates no empty
    // containers. A collection never touched is passed on as null. NODES and TARGET_NODES are each
    // bound together with the output graph's node list.
    bindIterable(output, LayoutFactory.NODES, nodes, output.getGraph().getNodes());
    if (portConstraints != null) {
      // The conversion to a rectangle happens here, at bind time, so later changes to the
      // PointView before configure are still picked up.
      bindValue(output, LayoutFactory.PORT_CONSTRAINTS, GeometryConverter.toRect(portConstraints));
    }
    // Each bend sequence is turned into a PointPath by the converter built for POINT_PATH_SYMBOL.
    // If that conversion throws, the IllegalArgumentException surfaces from the converter.
    bindMappedValues(output, LayoutFactory.SOURCE_BENDS, sourceBends, pointPathConverter(POINT_PATH_SYMBOL));
    bindIterable(output, LayoutFactory.TARGET_NODES, targetNodes, output.getGraph().getNodes());
    // SelectedNodes is bound as items without the graph's node list, unlike NODES and
    // TARGET_NODES.
    bindItems(output, LayoutFactory.SELECTED_NODES, selectedNodes);
    bindMapping(output, LayoutFactory.NODE_DATA, nodeData);
    bindMapping(output, EdgeType.KEY, nodePoints);
    bindMapping(output, Keys.SOURCE_PORT_CONSTRAINT_KEY, sourceDirections);
    bindMapping(output, Keys.TARGET_PORT_CONSTRAINT_KEY, targetDirections);
    bindMapping(output, Keys.SOURCE_PORT_KEY, sourceEdgeGroups);
    bindMapping(output, Keys.TARGET_PORT_KEY, targetEdgeGroups);
    // Bound unconditionally, so a null set through setLabelLayout reaches bindValue as null.
    bindValue(output, CachedState.KEY, labelLayout);
    if (postProcessor != null) {
      // The post processor is configured between the port constraint mappings and the group
      // mappings. Moving this call changes the order in which it sees the output.
      postProcessor.configure(output, currentLayouter, currentCopier);
    }
    bindMapping(output, Keys.SOURCE_GROUP_KEY, sourceData);
    bindMapping(output, Keys.SOURCE_PORT_GROUP, sourcePorts);
    bindMapping(output, Keys.TARGET_GROUP_KEY, targetData);
    bindMapping(output, Keys.TARGET_PORT_GROUP, targetPorts);
  }

  /**
   * Converts bend point sequences into point paths; only the point path symbol is supported.
   */
  static Function<Iterable<AnchorLocation>, PointPath> pointPathConverter(Symbol symbol) {
    // Returns a converter whose behaviour is fixed by the captured symbol. For POINT_PATH_SYMBOL
    // each call delegates to GeometryConverter.toPointPath; for any other symbol every call
    // throws.
    return new Function<Iterable<AnchorLocation>, PointPath>() {
      @Override
      public PointPath apply(Iterable<AnchorLocation> w) {
        try {
          // Reference comparison: a different Symbol instance with the same text does not match
          // and falls through to the throw below.
          if (symbol == POINT_PATH_SYMBOL) {
            return GeometryConverter.toPointPath(w);
          }
        } catch (IllegalArgumentException iae) {
          // rethrow returns the same exception object, so a failure from toPointPath propagates
          // unchanged.
          throw rethrow(iae);
        }
        // Reached only when the symbol did not match; the exception carries no message.
        throw new IllegalArgumentException();
      }

      private static IllegalArgumentException rethrow(IllegalArgumentException e) {
        return e;
      }
    };
  }
}
