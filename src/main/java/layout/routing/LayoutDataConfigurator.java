/*
 * Gathers per-node and per-edge layout data and, in configure, hands each piece to a Bindings
 * helper under a layout key on the Output builder. Most properties are CapacityMap or NodeSet
 * holders. The getter creates and stores a holder on its first call, and each setter overload
 * either swaps the whole holder or forwards a function, mapper, single value or map to the lazily
 * created one. configure reads most fields directly, so a holder that was never touched is passed
 * as null, while a few are read through getters and so are created on demand. One derived binding
 * for the edge crossing cost key combines nodeLayers with edgeSpacings when the enabled flag is
 * on, and several nested objects configure themselves against the same builder, layouter and
 * copier.
 */
package layout.routing;

import app.binding.EditableItem;
import app.graph2.Graph;
import app.layout.Attribute;
import app.layout.Bindings;
import app.layout.EdgeLabel;
import app.layout.EdgeLabel2;
import app.layout.EdgeType;
import app.layout.FilterMode;
import app.layout.Layouter;
import app.layout.NodeCopier;
import app.layout.Output;
import app.layout.PathValue;
import app.layout.Canvas;

/**
 * Instances only accumulate state until configure runs. configure writes no field itself, except
 * that the getters it calls can create the settings cache, nodeSelection and nodeIndices. The bind
 * helpers called in configure (bindMapping, bindItems, bindValue, bindStore, bindMappedValues,
 * bindWithContext, bindComparator) are not declared here and come from the Bindings side of the
 * hierarchy.
 */
public class LayoutDataConfigurator extends Bindings {
  /**
   * Created on first use by getSettingsCache. The deprecated layoutContext and portModel getters
   * take their defaults from it, and configure draws the layer data provider for dataMapping from
   * it.
   */
  private Anchor settingsCache;

  /**
   * Point sequences per Component2. configure converts them through toNodesFunction and passes
   * them to bindMappedValues with Anchor.alternativeEdgePathKey. The field stays null until the
   * getter, or any setter overload, is called.
   */
  private app.layout.CapacityMap<app.binding.Component2, java.lang.Iterable<app.geometry.AnchorLocation>> edgeLabelProviders;

  /**
   * PointView per node. configure converts each one to an app.graph2.Rect through toPathFunction
   * and binds the result with Anchor.alternativeGroupBoundsKey.
   */
  private app.layout.CapacityMap<app.binding.Node2, app.geometry.PointView> nodeLocations;

  /**
   * Integer per Component2, bound with Anchor.criticalEdgePriorityKey. When enabled is true, the
   * same values are also read as layers for the derived crossing cost map.
   */
  private app.layout.CapacityMap<app.binding.Component2, Integer> nodeLayers;

  /**
   * Java's default false applies here, so the derived crossing cost map is built only after
   * setEnabled(true), and only when nodeLayers is also non-null.
   */
  private boolean enabled;

  /**
   * Node set handed to bindItems with Anchor.folderNodesKey.
   */
  private app.layout.NodeSet<app.binding.Node2> nodeFilter;

  /**
   * RouterSettings per Component2, bound with LayoutConstants.edgeDescriptorKey.
   */
  private app.layout.CapacityMap<app.binding.Component2, RouterSettings> edgeStyles;

  /**
   * NodeParent per node, bound with LayoutConstants.nodeDescriptorKey.
   */
  private app.layout.CapacityMap<app.binding.Node2, NodeParent> nodeStyles;

  /**
   * EdgeType per node, bound with EdgeType.KEY.
   */
  private app.layout.CapacityMap<app.binding.Node2, EdgeType> nodeLabels;

  /**
   * Arbitrary object per node, bound with FilterMode.nodeTypeKey.
   */
  private app.layout.CapacityMap<app.binding.Node2, java.lang.Object> nodeTags;

  /**
   * NodeCacheMap with no value overloads. configure lets it write its own entries through
   * collectIndexedValues with Anchor.subcomponentDescriptorKey.
   */
  private app.layout.NodeCacheMap<app.binding.Node2, LayoutOptions> nodeRoutes;

  /**
   * EdgeLabel per Component2, bound with app.layout.Keys.SOURCE_PORT_CONSTRAINT_KEY.
   */
  private app.layout.CapacityMap<app.binding.Component2, EdgeLabel> edgePorts;

  /**
   * EdgeLabel per Component2, bound with app.layout.Keys.TARGET_PORT_CONSTRAINT_KEY, not with a
   * source key.
   */
  private app.layout.CapacityMap<app.binding.Component2, EdgeLabel> edgeSourcePorts;

  /**
   * Attribute collection per Component2, bound with app.layout.Keys.SOURCE_PORT_KEY.
   */
  private app.layout.CapacityMap<app.binding.Component2, java.util.Collection<Attribute>> edgePaths;

  /**
   * Attribute collection per Component2, bound with app.layout.Keys.TARGET_PORT_KEY.
   */
  private app.layout.CapacityMap<app.binding.Component2, java.util.Collection<Attribute>> edgeSegments;

  /**
   * EdgeLabel2 per node, bound with EdgeLabel2.NODE_CANDIDATES_KEY.
   */
  private app.layout.CapacityMap<app.binding.Node2, EdgeLabel2> nodeGroups;

  /**
   * Bound with app.layout.Keys.SOURCE_GROUP_KEY.
   */
  private app.layout.CapacityMap<app.binding.Component2, java.lang.Object> edgeTags;

  /**
   * Bound with app.layout.Keys.SOURCE_PORT_GROUP.
   */
  private app.layout.CapacityMap<app.binding.Component2, java.lang.Object> edgeData;

  /**
   * Bound with app.layout.Keys.TARGET_GROUP_KEY.
   */
  private app.layout.CapacityMap<app.binding.Component2, java.lang.Object> edgeValues;

  /**
   * Bound with app.layout.Keys.TARGET_PORT_GROUP.
   */
  private app.layout.CapacityMap<app.binding.Component2, java.lang.Object> edgeAttributes;

  /**
   * NodeCacheMap for BusOptions. configure lets it collect its values with
   * Anchor.busDescriptorKey.
   */
  private app.layout.NodeCacheMap<app.binding.Component2, BusOptions> edgeCustomizers;

  /**
   * Integer per node, bound with BusOptions.ROOT_OFFSET_KEY. configure reads it through its
   * getter, so it is created if absent.
   */
  private app.layout.CapacityMap<app.binding.Node2, Integer> nodeIndices;

  /**
   * Node set bound with BusOptions.PLACE_BEFORE_BUS_KEY. Like nodeIndices, configure reaches it
   * through its getter.
   */
  private app.layout.NodeSet<app.binding.Node2> nodeSelection;

  /**
   * When present, configure delegates to its own configure. When flag1 is also true, this
   * suppresses the layoutContext memento.
   */
  private OrderingConstraints groupingData;

  /**
   * When present, configure delegates to its own configure. When flag1 is also true, this
   * suppresses the portModel memento.
   */
  private NodeOrdering edgeLayout;

  /**
   * Deprecated. createContext() of this object is bound with Anchor.layerConstraintsMementoKey,
   * unless groupingData is set and flag1 is true.
   */
  private PathBuilder layoutContext;

  /**
   * Deprecated. read() of this object is bound with Anchor.sequenceConstraintsMementoKey, unless
   * edgeLayout is set and flag1 is true.
   */
  private EntryTable portModel;

  /**
   * Bound through bindWithContext with Anchor.optionalLayoutKey, with the settings cache's layer
   * data provider as context.
   */
  private GraphFilter dataMapping;

  /**
   * Plain nullable accessor with no lazy default. It goes to bindStore with Anchor.mirrorMaskKey
   * and may be null there.
   */
  private app.binding.KeyValueAccess<app.binding.Node2, Integer> nodeOrder;

  /**
   * Plain nullable accessor, typed by Node2 like nodeOrder, and bound through bindStore with
   * Anchor.portOrderKey.
   */
  private app.binding.KeyValueAccess<app.binding.Node2, Integer> edgeOrder;

  /**
   * configure binds this field directly with CachedState.KEY, so it is null there unless the
   * getter or the setter has run.
   */
  private app.graph2.CachedState graphProvider;

  /**
   * Configures itself in configure when non-null.
   */
  private Canvas graphInfo;

  /**
   * Configures itself in configure when non-null.
   */
  private ValueLayerer graphSettings;

  /**
   * Integer per Component2, bound with ConstraintIncrementalLayerer.ADDITIONAL_EDGE_WEIGHT_KEY.
   */
  private app.layout.CapacityMap<app.binding.Component2, Integer> edgeIndices;

  /**
   * Node set bound with CoreLayerer.BFS_LAYERER_KEY.
   */
  private app.layout.NodeSet<app.binding.Node2> nodeMarks;

  /**
   * Integer per node, bound with Optimizer.RANK_KEY.
   */
  private app.layout.CapacityMap<app.binding.Node2, Integer> nodeWeights;

  /**
   * Double per Component2 with default 1.0 when created by its getter, bound with
   * Anchor.edgeDirectednessKey.
   */
  private app.layout.CapacityMap<app.binding.Component2, Double> edgeThicknesses;

  /**
   * Double per Component2 with no default set, bound with Anchor.edgeThicknessKey.
   */
  private app.layout.CapacityMap<app.binding.Component2, Double> edgeLengths;

  /**
   * Double per Component2 with default 1.0 when created by its getter. It feeds
   * Anchor.edgeCrossingCostKey, either directly or inside the derived map.
   */
  private app.layout.CapacityMap<app.binding.Component2, Double> edgeSpacings;

  /**
   * Double per node with default 5.0 when created by its getter, bound with
   * Anchor.groupBorderCrossingCostKey.
   */
  private app.layout.CapacityMap<app.binding.Node2, Double> nodeSpacings;

  /**
   * PathValue keyed by app.binding.Binding rather than by node or edge, bound with
   * Output.LABELS_KEY.
   */
  private app.layout.CapacityMap<app.binding.Binding, PathValue> portGeometry;

  /**
   * Node set bound with Anchor.uniformPortAssignmentGroupsKey.
   */
  private app.layout.NodeSet<app.binding.Node2> nodeFixed;

  /**
   * Node set bound with Anchor.tabularGroupsKey.
   */
  private app.layout.NodeSet<app.binding.Node2> nodeHidden;

  /**
   * Comparator per node, handed to bindComparator. configure supplies a function that maps
   * compared items back through the node copier.
   */
  private app.layout.CapacityMap<app.binding.Node2, java.util.Comparator<app.binding.Node2>> nodeComparators;

  /**
   * Token compared by reference inside toNodesFunction. The converter works only when it is given
   * this same instance, as configure does.
   */
  static final app.util.Symbol yPointPathSymbol = app.util.Symbol.intern("com.yworks.yfiles.layout.GeometryConverters#ToYPointPath(java.lang.Iterable)System.Collections.Generic.IEnumerable<yWorks.Geometry.IPoint>yWorks.Algorithms.Geometry.YPointPath");

  /**
   * Token compared by reference inside toPathFunction, which converts only when handed this same
   * instance.
   */
  static final app.util.Symbol yRectangleSymbol = app.util.Symbol.intern("com.yworks.yfiles.layout.GeometryConverters#ToYRectangle(com.yworks.yfiles.geometry.IRectangle)yWorks.Geometry.IRectangleyWorks.Algorithms.Geometry.YRectangle");

  /**
   * The chained assignment stores the new Anchor and returns it in one step, so later calls, and
   * the deprecated getters that build on it, share one instance.
   */
  private Anchor getSettingsCache() {
    Anchor settings;
    if (this.settingsCache != null) {
      settings = this.settingsCache;
    } else {
      this.settingsCache = settings = new Anchor();
    }
    return settings;
  }

  /**
   * Creates and stores an empty holder on the first call. The raw Class cast is needed because a
   * class literal cannot carry the Iterable<AnchorLocation> type argument. After this call,
   * configure passes this holder instead of null.
   */
  public final app.layout.CapacityMap<app.binding.Component2, java.lang.Iterable<app.geometry.AnchorLocation>> getEdgeLabelProviders() {
    app.layout.CapacityMap<app.binding.Component2, java.lang.Iterable<app.geometry.AnchorLocation>> edgeLabelProviders;
    if (this.edgeLabelProviders != null) {
      edgeLabelProviders = this.edgeLabelProviders;
    } else {
      this.edgeLabelProviders = edgeLabelProviders = new app.layout.CapacityMap<>((java.lang.Class) java.lang.Iterable.class);
    }
    return edgeLabelProviders;
  }

  public final void setEdgeLabelProviders(@javax.annotation.Nonnull app.layout.CapacityMap<app.binding.Component2, java.lang.Iterable<app.geometry.AnchorLocation>> edgeLabelProviders) {
    this.edgeLabelProviders = edgeLabelProviders;
  }

  /**
   * Creates the holder if needed and hands it the function through setFunction. The raw cast drops
   * the wildcard bounds, so a function returning any Iterable subtype of AnchorLocation subtypes
   * is accepted where the holder expects its exact type, which is why the unchecked warning is
   * suppressed.
   */
  @SuppressWarnings("unchecked")
  public final void setEdgeLabelProviders(@javax.annotation.Nullable java.util.function.Function<app.binding.Component2, ? extends java.lang.Iterable<? extends app.geometry.AnchorLocation>> map) {
    getEdgeLabelProviders().setFunction((java.util.function.Function)map);
  }

  /**
   * Same wildcard-dropping cast as the Function overload, but the KeyValueAccess goes to
   * setMapper.
   */
  @SuppressWarnings("unchecked")
  public final void setEdgeLabelProviders(@javax.annotation.Nonnull app.binding.KeyValueAccess<app.binding.Component2, ? extends java.lang.Iterable<? extends app.geometry.AnchorLocation>> map) {
    getEdgeLabelProviders().setMapper((app.binding.KeyValueAccess)map);
  }

  /**
   * Exact-typed value, so setValue takes it without a cast.
   */
  public final void setEdgeLabelProviders(@javax.annotation.Nullable java.lang.Iterable<app.geometry.AnchorLocation> value) {
    getEdgeLabelProviders().setValue(value);
  }

  /**
   * Forwards the map to setMap with the same raw cast. A null map is allowed by the annotation and
   * is passed on as is.
   */
  @SuppressWarnings("unchecked")
  public final void setEdgeLabelProviders(@javax.annotation.Nullable java.util.Map<app.binding.Component2, ? extends java.lang.Iterable<? extends app.geometry.AnchorLocation>> map) {
    getEdgeLabelProviders().setMap((java.util.Map)map);
  }

  /**
   * Same lazy creation as the other holders. PointView.class is a plain literal here, so no cast
   * is needed.
   */
  public final app.layout.CapacityMap<app.binding.Node2, app.geometry.PointView> getNodeLocations() {
    app.layout.CapacityMap<app.binding.Node2, app.geometry.PointView> nodeLocations;
    if (this.nodeLocations != null) {
      nodeLocations = this.nodeLocations;
    } else {
      this.nodeLocations = nodeLocations = new app.layout.CapacityMap<>(app.geometry.PointView.class);
    }
    return nodeLocations;
  }

  public final void setNodeLocations(@javax.annotation.Nonnull app.layout.CapacityMap<app.binding.Node2, app.geometry.PointView> nodeLocations) {
    this.nodeLocations = nodeLocations;
  }

  /**
   * Each overload first creates the holder through getNodeLocations, so none of them writes to a
   * null field.
   */
  @SuppressWarnings("unchecked")
  public final void setNodeLocations(@javax.annotation.Nullable java.util.function.Function<app.binding.Node2, ? extends app.geometry.PointView> map) {
    getNodeLocations().setFunction((java.util.function.Function)map);
  }

  @SuppressWarnings("unchecked")
  public final void setNodeLocations(@javax.annotation.Nonnull app.binding.KeyValueAccess<app.binding.Node2, ? extends app.geometry.PointView> map) {
    getNodeLocations().setMapper((app.binding.KeyValueAccess)map);
  }

  public final void setNodeLocations(@javax.annotation.Nullable app.geometry.PointView value) {
    getNodeLocations().setValue(value);
  }

  @SuppressWarnings("unchecked")
  public final void setNodeLocations(@javax.annotation.Nullable java.util.Map<app.binding.Node2, ? extends app.geometry.PointView> map) {
    getNodeLocations().setMap((java.util.Map)map);
  }

  /**
   * Lazy Integer holder with no default value, unlike the Double holders further down.
   */
  public final app.layout.CapacityMap<app.binding.Component2, Integer> getNodeLayers() {
    app.layout.CapacityMap<app.binding.Component2, Integer> nodeLayers;
    if (this.nodeLayers != null) {
      nodeLayers = this.nodeLayers;
    } else {
      this.nodeLayers = nodeLayers = new app.layout.CapacityMap<>(Integer.class);
    }
    return nodeLayers;
  }

  public final void setNodeLayers(@javax.annotation.Nonnull app.layout.CapacityMap<app.binding.Component2, Integer> nodeLayers) {
    this.nodeLayers = nodeLayers;
  }

  /**
   * The Function type matches the holder exactly, so this group of overloads needs neither a cast
   * nor warning suppression.
   */
  public final void setNodeLayers(@javax.annotation.Nullable java.util.function.Function<app.binding.Component2, Integer> map) {
    getNodeLayers().setFunction(map);
  }

  public final void setNodeLayers(@javax.annotation.Nonnull app.binding.KeyValueAccess<app.binding.Component2, Integer> map) {
    getNodeLayers().setMapper(map);
  }

  /**
   * The int is boxed to Integer before it reaches setValue.
   */
  public final void setNodeLayers(int value) {
    getNodeLayers().setValue(value);
  }

  public final void setNodeLayers(@javax.annotation.Nullable java.util.Map<app.binding.Component2, Integer> map) {
    getNodeLayers().setMap(map);
  }

  /**
   * Read only by configure, at the moment it runs.
   */
  public final boolean isEnabled() {
    return this.enabled;
  }

  /**
   * Takes effect on the next configure call; an earlier call is not undone.
   */
  public final void setEnabled(boolean value) {
    this.enabled = value;
  }

  /**
   * Lazy NodeSet. Its four membership overloads below (matcher, predicate, iterable, single item)
   * each go to a matching NodeSet setter.
   */
  public final app.layout.NodeSet<app.binding.Node2> getNodeFilter() {
    app.layout.NodeSet<app.binding.Node2> nodeFilter;
    if (this.nodeFilter != null) {
      nodeFilter = this.nodeFilter;
    } else {
      this.nodeFilter = nodeFilter = new app.layout.NodeSet<>();
    }
    return nodeFilter;
  }

  public final void setNodeFilter(@javax.annotation.Nonnull app.layout.NodeSet<app.binding.Node2> nodeFilter) {
    this.nodeFilter = nodeFilter;
  }

  /**
   * A KeyValueAccess from node to Boolean, given to setMatcher.
   */
  public final void setNodeFilter(@javax.annotation.Nullable app.binding.KeyValueAccess<app.binding.Node2, java.lang.Boolean> predicate) {
    getNodeFilter().setMatcher(predicate);
  }

  /**
   * A java.util.function.Predicate, given to setPredicate.
   */
  public final void setNodeFilter(@javax.annotation.Nullable java.util.function.Predicate<app.binding.Node2> predicate) {
    getNodeFilter().setPredicate(predicate);
  }

  /**
   * An explicit collection of nodes, given to setIterable.
   */
  public final void setNodeFilter(@javax.annotation.Nullable java.lang.Iterable<app.binding.Node2> items) {
    getNodeFilter().setIterable(items);
  }

  /**
   * A single node, given to setItem.
   */
  public final void setNodeFilter(@javax.annotation.Nullable app.binding.Node2 item) {
    getNodeFilter().setItem(item);
  }

  /**
   * Lazy holder for RouterSettings. It is created as soon as any overload below is called.
   */
  public final app.layout.CapacityMap<app.binding.Component2, RouterSettings> getEdgeStyles() {
    app.layout.CapacityMap<app.binding.Component2, RouterSettings> edgeStyles;
    if (this.edgeStyles != null) {
      edgeStyles = this.edgeStyles;
    } else {
      this.edgeStyles = edgeStyles = new app.layout.CapacityMap<>(RouterSettings.class);
    }
    return edgeStyles;
  }

  public final void setEdgeStyles(@javax.annotation.Nonnull app.layout.CapacityMap<app.binding.Component2, RouterSettings> edgeStyles) {
    this.edgeStyles = edgeStyles;
  }

  /**
   * Raw Function cast so that subtypes of RouterSettings are accepted.
   */
  @SuppressWarnings("unchecked")
  public final void setEdgeStyles(@javax.annotation.Nullable java.util.function.Function<app.binding.Component2, ? extends RouterSettings> map) {
    getEdgeStyles().setFunction((java.util.function.Function)map);
  }

  @SuppressWarnings("unchecked")
  public final void setEdgeStyles(@javax.annotation.Nonnull app.binding.KeyValueAccess<app.binding.Component2, ? extends RouterSettings> map) {
    getEdgeStyles().setMapper((app.binding.KeyValueAccess)map);
  }

  public final void setEdgeStyles(@javax.annotation.Nullable RouterSettings value) {
    getEdgeStyles().setValue(value);
  }

  @SuppressWarnings("unchecked")
  public final void setEdgeStyles(@javax.annotation.Nullable java.util.Map<app.binding.Component2, ? extends RouterSettings> map) {
    getEdgeStyles().setMap((java.util.Map)map);
  }

  /**
   * Lazy holder for NodeParent values.
   */
  public final app.layout.CapacityMap<app.binding.Node2, NodeParent> getNodeStyles() {
    app.layout.CapacityMap<app.binding.Node2, NodeParent> nodeStyles;
    if (this.nodeStyles != null) {
      nodeStyles = this.nodeStyles;
    } else {
      this.nodeStyles = nodeStyles = new app.layout.CapacityMap<>(NodeParent.class);
    }
    return nodeStyles;
  }

  public final void setNodeStyles(@javax.annotation.Nonnull app.layout.CapacityMap<app.binding.Node2, NodeParent> nodeStyles) {
    this.nodeStyles = nodeStyles;
  }

  @SuppressWarnings("unchecked")
  public final void setNodeStyles(@javax.annotation.Nullable java.util.function.Function<app.binding.Node2, ? extends NodeParent> map) {
    getNodeStyles().setFunction((java.util.function.Function)map);
  }

  @SuppressWarnings("unchecked")
  public final void setNodeStyles(@javax.annotation.Nonnull app.binding.KeyValueAccess<app.binding.Node2, ? extends NodeParent> map) {
    getNodeStyles().setMapper((app.binding.KeyValueAccess)map);
  }

  public final void setNodeStyles(@javax.annotation.Nullable NodeParent value) {
    getNodeStyles().setValue(value);
  }

  @SuppressWarnings("unchecked")
  public final void setNodeStyles(@javax.annotation.Nullable java.util.Map<app.binding.Node2, ? extends NodeParent> map) {
    getNodeStyles().setMap((java.util.Map)map);
  }

  /**
   * Lazy holder whose value type is EdgeType even though its keys are nodes.
   */
  public final app.layout.CapacityMap<app.binding.Node2, EdgeType> getNodeLabels() {
    app.layout.CapacityMap<app.binding.Node2, EdgeType> nodeLabels;
    if (this.nodeLabels != null) {
      nodeLabels = this.nodeLabels;
    } else {
      this.nodeLabels = nodeLabels = new app.layout.CapacityMap<>(EdgeType.class);
    }
    return nodeLabels;
  }

  public final void setNodeLabels(@javax.annotation.Nonnull app.layout.CapacityMap<app.binding.Node2, EdgeType> nodeLabels) {
    this.nodeLabels = nodeLabels;
  }

  @SuppressWarnings("unchecked")
  public final void setNodeLabels(@javax.annotation.Nullable java.util.function.Function<app.binding.Node2, ? extends EdgeType> map) {
    getNodeLabels().setFunction((java.util.function.Function)map);
  }

  @SuppressWarnings("unchecked")
  public final void setNodeLabels(@javax.annotation.Nonnull app.binding.KeyValueAccess<app.binding.Node2, ? extends EdgeType> map) {
    getNodeLabels().setMapper((app.binding.KeyValueAccess)map);
  }

  public final void setNodeLabels(@javax.annotation.Nullable EdgeType value) {
    getNodeLabels().setValue(value);
  }

  @SuppressWarnings("unchecked")
  public final void setNodeLabels(@javax.annotation.Nullable java.util.Map<app.binding.Node2, ? extends EdgeType> map) {
    getNodeLabels().setMap((java.util.Map)map);
  }

  /**
   * Holder over Object. The wildcard overloads still cast, because ? extends Object is not the
   * same type as Object to the compiler.
   */
  public final app.layout.CapacityMap<app.binding.Node2, java.lang.Object> getNodeTags() {
    app.layout.CapacityMap<app.binding.Node2, java.lang.Object> nodeTags;
    if (this.nodeTags != null) {
      nodeTags = this.nodeTags;
    } else {
      this.nodeTags = nodeTags = new app.layout.CapacityMap<>(java.lang.Object.class);
    }
    return nodeTags;
  }

  public final void setNodeTags(@javax.annotation.Nonnull app.layout.CapacityMap<app.binding.Node2, java.lang.Object> nodeTags) {
    this.nodeTags = nodeTags;
  }

  @SuppressWarnings("unchecked")
  public final void setNodeTags(@javax.annotation.Nullable java.util.function.Function<app.binding.Node2, ? extends java.lang.Object> map) {
    getNodeTags().setFunction((java.util.function.Function)map);
  }

  @SuppressWarnings("unchecked")
  public final void setNodeTags(@javax.annotation.Nonnull app.binding.KeyValueAccess<app.binding.Node2, ? extends java.lang.Object> map) {
    getNodeTags().setMapper((app.binding.KeyValueAccess)map);
  }

  public final void setNodeTags(@javax.annotation.Nullable java.lang.Object value) {
    getNodeTags().setValue(value);
  }

  @SuppressWarnings("unchecked")
  public final void setNodeTags(@javax.annotation.Nullable java.util.Map<app.binding.Node2, ? extends java.lang.Object> map) {
    getNodeTags().setMap((java.util.Map)map);
  }

  /**
   * Lazy NodeCacheMap. It has only the holder setter and no per-item overloads, and it fills the
   * builder itself in configure.
   */
  public final app.layout.NodeCacheMap<app.binding.Node2, LayoutOptions> getNodeRoutes() {
    app.layout.NodeCacheMap<app.binding.Node2, LayoutOptions> nodeRoutes;
    if (this.nodeRoutes != null) {
      nodeRoutes = this.nodeRoutes;
    } else {
      this.nodeRoutes = nodeRoutes = new app.layout.NodeCacheMap<>();
    }
    return nodeRoutes;
  }

  public final void setNodeRoutes(@javax.annotation.Nonnull app.layout.NodeCacheMap<app.binding.Node2, LayoutOptions> nodeRoutes) {
    this.nodeRoutes = nodeRoutes;
  }

  /**
   * Lazy EdgeLabel holder whose values reach the source port constraint key.
   */
  public final app.layout.CapacityMap<app.binding.Component2, EdgeLabel> getEdgePorts() {
    app.layout.CapacityMap<app.binding.Component2, EdgeLabel> edgePorts;
    if (this.edgePorts != null) {
      edgePorts = this.edgePorts;
    } else {
      this.edgePorts = edgePorts = new app.layout.CapacityMap<>(EdgeLabel.class);
    }
    return edgePorts;
  }

  public final void setEdgePorts(@javax.annotation.Nonnull app.layout.CapacityMap<app.binding.Component2, EdgeLabel> edgePorts) {
    this.edgePorts = edgePorts;
  }

  @SuppressWarnings("unchecked")
  public final void setEdgePorts(@javax.annotation.Nullable java.util.function.Function<app.binding.Component2, ? extends EdgeLabel> map) {
    getEdgePorts().setFunction((java.util.function.Function)map);
  }

  @SuppressWarnings("unchecked")
  public final void setEdgePorts(@javax.annotation.Nonnull app.binding.KeyValueAccess<app.binding.Component2, ? extends EdgeLabel> map) {
    getEdgePorts().setMapper((app.binding.KeyValueAccess)map);
  }

  public final void setEdgePorts(@javax.annotation.Nullable EdgeLabel value) {
    getEdgePorts().setValue(value);
  }

  @SuppressWarnings("unchecked")
  public final void setEdgePorts(@javax.annotation.Nullable java.util.Map<app.binding.Component2, ? extends EdgeLabel> map) {
    getEdgePorts().setMap((java.util.Map)map);
  }

  /**
   * Lazy EdgeLabel holder whose values reach the target port constraint key.
   */
  public final app.layout.CapacityMap<app.binding.Component2, EdgeLabel> getEdgeSourcePorts() {
    app.layout.CapacityMap<app.binding.Component2, EdgeLabel> edgeSourcePorts;
    if (this.edgeSourcePorts != null) {
      edgeSourcePorts = this.edgeSourcePorts;
    } else {
      this.edgeSourcePorts = edgeSourcePorts = new app.layout.CapacityMap<>(EdgeLabel.class);
    }
    return edgeSourcePorts;
  }

  public final void setEdgeSourcePorts(@javax.annotation.Nonnull app.layout.CapacityMap<app.binding.Component2, EdgeLabel> edgeSourcePorts) {
    this.edgeSourcePorts = edgeSourcePorts;
  }

  @SuppressWarnings("unchecked")
  public final void setEdgeSourcePorts(@javax.annotation.Nullable java.util.function.Function<app.binding.Component2, ? extends EdgeLabel> map) {
    getEdgeSourcePorts().setFunction((java.util.function.Function)map);
  }

  @SuppressWarnings("unchecked")
  public final void setEdgeSourcePorts(@javax.annotation.Nonnull app.binding.KeyValueAccess<app.binding.Component2, ? extends EdgeLabel> map) {
    getEdgeSourcePorts().setMapper((app.binding.KeyValueAccess)map);
  }

  public final void setEdgeSourcePorts(@javax.annotation.Nullable EdgeLabel value) {
    getEdgeSourcePorts().setValue(value);
  }

  @SuppressWarnings("unchecked")
  public final void setEdgeSourcePorts(@javax.annotation.Nullable java.util.Map<app.binding.Component2, ? extends EdgeLabel> map) {
    getEdgeSourcePorts().setMap((java.util.Map)map);
  }

  /**
   * Raw Collection.class cast for the same generic-literal reason as the Iterable holder.
   */
  public final app.layout.CapacityMap<app.binding.Component2, java.util.Collection<Attribute>> getEdgePaths() {
    app.layout.CapacityMap<app.binding.Component2, java.util.Collection<Attribute>> edgePaths;
    if (this.edgePaths != null) {
      edgePaths = this.edgePaths;
    } else {
      this.edgePaths = edgePaths = new app.layout.CapacityMap<>((java.lang.Class) java.util.Collection.class);
    }
    return edgePaths;
  }

  public final void setEdgePaths(@javax.annotation.Nonnull app.layout.CapacityMap<app.binding.Component2, java.util.Collection<Attribute>> edgePaths) {
    this.edgePaths = edgePaths;
  }

  @SuppressWarnings("unchecked")
  public final void setEdgePaths(@javax.annotation.Nullable java.util.function.Function<app.binding.Component2, ? extends java.util.Collection<? extends Attribute>> map) {
    getEdgePaths().setFunction((java.util.function.Function)map);
  }

  @SuppressWarnings("unchecked")
  public final void setEdgePaths(@javax.annotation.Nonnull app.binding.KeyValueAccess<app.binding.Component2, ? extends java.util.Collection<? extends Attribute>> map) {
    getEdgePaths().setMapper((app.binding.KeyValueAccess)map);
  }

  public final void setEdgePaths(@javax.annotation.Nullable java.util.Collection<Attribute> value) {
    getEdgePaths().setValue(value);
  }

  @SuppressWarnings("unchecked")
  public final void setEdgePaths(@javax.annotation.Nullable java.util.Map<app.binding.Component2, ? extends java.util.Collection<? extends Attribute>> map) {
    getEdgePaths().setMap((java.util.Map)map);
  }

  /**
   * Same shape as getEdgePaths but a separate instance, bound with the target port key.
   */
  public final app.layout.CapacityMap<app.binding.Component2, java.util.Collection<Attribute>> getEdgeSegments() {
    app.layout.CapacityMap<app.binding.Component2, java.util.Collection<Attribute>> edgeSegments;
    if (this.edgeSegments != null) {
      edgeSegments = this.edgeSegments;
    } else {
      this.edgeSegments = edgeSegments = new app.layout.CapacityMap<>((java.lang.Class) java.util.Collection.class);
    }
    return edgeSegments;
  }

  public final void setEdgeSegments(@javax.annotation.Nonnull app.layout.CapacityMap<app.binding.Component2, java.util.Collection<Attribute>> edgeSegments) {
    this.edgeSegments = edgeSegments;
  }

  @SuppressWarnings("unchecked")
  public final void setEdgeSegments(@javax.annotation.Nullable java.util.function.Function<app.binding.Component2, ? extends java.util.Collection<? extends Attribute>> map) {
    getEdgeSegments().setFunction((java.util.function.Function)map);
  }

  @SuppressWarnings("unchecked")
  public final void setEdgeSegments(@javax.annotation.Nonnull app.binding.KeyValueAccess<app.binding.Component2, ? extends java.util.Collection<? extends Attribute>> map) {
    getEdgeSegments().setMapper((app.binding.KeyValueAccess)map);
  }

  public final void setEdgeSegments(@javax.annotation.Nullable java.util.Collection<Attribute> value) {
    getEdgeSegments().setValue(value);
  }

  @SuppressWarnings("unchecked")
  public final void setEdgeSegments(@javax.annotation.Nullable java.util.Map<app.binding.Component2, ? extends java.util.Collection<? extends Attribute>> map) {
    getEdgeSegments().setMap((java.util.Map)map);
  }

  /**
   * Lazy EdgeLabel2 holder keyed by node.
   */
  public final app.layout.CapacityMap<app.binding.Node2, EdgeLabel2> getNodeGroups() {
    app.layout.CapacityMap<app.binding.Node2, EdgeLabel2> nodeGroups;
    if (this.nodeGroups != null) {
      nodeGroups = this.nodeGroups;
    } else {
      this.nodeGroups = nodeGroups = new app.layout.CapacityMap<>(EdgeLabel2.class);
    }
    return nodeGroups;
  }

  public final void setNodeGroups(@javax.annotation.Nonnull app.layout.CapacityMap<app.binding.Node2, EdgeLabel2> nodeGroups) {
    this.nodeGroups = nodeGroups;
  }

  @SuppressWarnings("unchecked")
  public final void setNodeGroups(@javax.annotation.Nullable java.util.function.Function<app.binding.Node2, ? extends EdgeLabel2> map) {
    getNodeGroups().setFunction((java.util.function.Function)map);
  }

  @SuppressWarnings("unchecked")
  public final void setNodeGroups(@javax.annotation.Nonnull app.binding.KeyValueAccess<app.binding.Node2, ? extends EdgeLabel2> map) {
    getNodeGroups().setMapper((app.binding.KeyValueAccess)map);
  }

  public final void setNodeGroups(@javax.annotation.Nullable EdgeLabel2 value) {
    getNodeGroups().setValue(value);
  }

  @SuppressWarnings("unchecked")
  public final void setNodeGroups(@javax.annotation.Nullable java.util.Map<app.binding.Node2, ? extends EdgeLabel2> map) {
    getNodeGroups().setMap((java.util.Map)map);
  }

  /**
   * Lazy Object holder for the source group key.
   */
  public final app.layout.CapacityMap<app.binding.Component2, java.lang.Object> getEdgeTags() {
    app.layout.CapacityMap<app.binding.Component2, java.lang.Object> edgeTags;
    if (this.edgeTags != null) {
      edgeTags = this.edgeTags;
    } else {
      this.edgeTags = edgeTags = new app.layout.CapacityMap<>(java.lang.Object.class);
    }
    return edgeTags;
  }

  public final void setEdgeTags(@javax.annotation.Nonnull app.layout.CapacityMap<app.binding.Component2, java.lang.Object> edgeTags) {
    this.edgeTags = edgeTags;
  }

  @SuppressWarnings("unchecked")
  public final void setEdgeTags(@javax.annotation.Nullable java.util.function.Function<app.binding.Component2, ? extends java.lang.Object> map) {
    getEdgeTags().setFunction((java.util.function.Function)map);
  }

  @SuppressWarnings("unchecked")
  public final void setEdgeTags(@javax.annotation.Nonnull app.binding.KeyValueAccess<app.binding.Component2, ? extends java.lang.Object> map) {
    getEdgeTags().setMapper((app.binding.KeyValueAccess)map);
  }

  public final void setEdgeTags(@javax.annotation.Nullable java.lang.Object value) {
    getEdgeTags().setValue(value);
  }

  @SuppressWarnings("unchecked")
  public final void setEdgeTags(@javax.annotation.Nullable java.util.Map<app.binding.Component2, ? extends java.lang.Object> map) {
    getEdgeTags().setMap((java.util.Map)map);
  }

  /**
   * Lazy Object holder for the source port group key.
   */
  public final app.layout.CapacityMap<app.binding.Component2, java.lang.Object> getEdgeData() {
    app.layout.CapacityMap<app.binding.Component2, java.lang.Object> edgeData;
    if (this.edgeData != null) {
      edgeData = this.edgeData;
    } else {
      this.edgeData = edgeData = new app.layout.CapacityMap<>(java.lang.Object.class);
    }
    return edgeData;
  }

  public final void setEdgeData(@javax.annotation.Nonnull app.layout.CapacityMap<app.binding.Component2, java.lang.Object> edgeData) {
    this.edgeData = edgeData;
  }

  @SuppressWarnings("unchecked")
  public final void setEdgeData(@javax.annotation.Nullable java.util.function.Function<app.binding.Component2, ? extends java.lang.Object> map) {
    getEdgeData().setFunction((java.util.function.Function)map);
  }

  @SuppressWarnings("unchecked")
  public final void setEdgeData(@javax.annotation.Nonnull app.binding.KeyValueAccess<app.binding.Component2, ? extends java.lang.Object> map) {
    getEdgeData().setMapper((app.binding.KeyValueAccess)map);
  }

  public final void setEdgeData(@javax.annotation.Nullable java.lang.Object value) {
    getEdgeData().setValue(value);
  }

  @SuppressWarnings("unchecked")
  public final void setEdgeData(@javax.annotation.Nullable java.util.Map<app.binding.Component2, ? extends java.lang.Object> map) {
    getEdgeData().setMap((java.util.Map)map);
  }

  /**
   * Lazy Object holder for the target group key.
   */
  public final app.layout.CapacityMap<app.binding.Component2, java.lang.Object> getEdgeValues() {
    app.layout.CapacityMap<app.binding.Component2, java.lang.Object> edgeValues;
    if (this.edgeValues != null) {
      edgeValues = this.edgeValues;
    } else {
      this.edgeValues = edgeValues = new app.layout.CapacityMap<>(java.lang.Object.class);
    }
    return edgeValues;
  }

  public final void setEdgeValues(@javax.annotation.Nonnull app.layout.CapacityMap<app.binding.Component2, java.lang.Object> edgeValues) {
    this.edgeValues = edgeValues;
  }

  @SuppressWarnings("unchecked")
  public final void setEdgeValues(@javax.annotation.Nullable java.util.function.Function<app.binding.Component2, ? extends java.lang.Object> map) {
    getEdgeValues().setFunction((java.util.function.Function)map);
  }

  @SuppressWarnings("unchecked")
  public final void setEdgeValues(@javax.annotation.Nonnull app.binding.KeyValueAccess<app.binding.Component2, ? extends java.lang.Object> map) {
    getEdgeValues().setMapper((app.binding.KeyValueAccess)map);
  }

  public final void setEdgeValues(@javax.annotation.Nullable java.lang.Object value) {
    getEdgeValues().setValue(value);
  }

  @SuppressWarnings("unchecked")
  public final void setEdgeValues(@javax.annotation.Nullable java.util.Map<app.binding.Component2, ? extends java.lang.Object> map) {
    getEdgeValues().setMap((java.util.Map)map);
  }

  /**
   * Lazy Object holder for the target port group key.
   */
  public final app.layout.CapacityMap<app.binding.Component2, java.lang.Object> getEdgeAttributes() {
    app.layout.CapacityMap<app.binding.Component2, java.lang.Object> edgeAttributes;
    if (this.edgeAttributes != null) {
      edgeAttributes = this.edgeAttributes;
    } else {
      this.edgeAttributes = edgeAttributes = new app.layout.CapacityMap<>(java.lang.Object.class);
    }
    return edgeAttributes;
  }

  public final void setEdgeAttributes(@javax.annotation.Nonnull app.layout.CapacityMap<app.binding.Component2, java.lang.Object> edgeAttributes) {
    this.edgeAttributes = edgeAttributes;
  }

  @SuppressWarnings("unchecked")
  public final void setEdgeAttributes(@javax.annotation.Nullable java.util.function.Function<app.binding.Component2, ? extends java.lang.Object> map) {
    getEdgeAttributes().setFunction((java.util.function.Function)map);
  }

  @SuppressWarnings("unchecked")
  public final void setEdgeAttributes(@javax.annotation.Nonnull app.binding.KeyValueAccess<app.binding.Component2, ? extends java.lang.Object> map) {
    getEdgeAttributes().setMapper((app.binding.KeyValueAccess)map);
  }

  public final void setEdgeAttributes(@javax.annotation.Nullable java.lang.Object value) {
    getEdgeAttributes().setValue(value);
  }

  @SuppressWarnings("unchecked")
  public final void setEdgeAttributes(@javax.annotation.Nullable java.util.Map<app.binding.Component2, ? extends java.lang.Object> map) {
    getEdgeAttributes().setMap((java.util.Map)map);
  }

  /**
   * Lazy NodeCacheMap over Component2. Like nodeRoutes, it has only the holder setter.
   */
  public final app.layout.NodeCacheMap<app.binding.Component2, BusOptions> getEdgeCustomizers() {
    app.layout.NodeCacheMap<app.binding.Component2, BusOptions> edgeCustomizers;
    if (this.edgeCustomizers != null) {
      edgeCustomizers = this.edgeCustomizers;
    } else {
      this.edgeCustomizers = edgeCustomizers = new app.layout.NodeCacheMap<>();
    }
    return edgeCustomizers;
  }

  public final void setEdgeCustomizers(@javax.annotation.Nonnull app.layout.NodeCacheMap<app.binding.Component2, BusOptions> edgeCustomizers) {
    this.edgeCustomizers = edgeCustomizers;
  }

  /**
   * Lazy Integer holder. configure calls this getter, so the root offset key always receives a
   * holder, possibly an empty one.
   */
  public final app.layout.CapacityMap<app.binding.Node2, Integer> getNodeIndices() {
    app.layout.CapacityMap<app.binding.Node2, Integer> nodeIndices;
    if (this.nodeIndices != null) {
      nodeIndices = this.nodeIndices;
    } else {
      this.nodeIndices = nodeIndices = new app.layout.CapacityMap<>(Integer.class);
    }
    return nodeIndices;
  }

  public final void setNodeIndices(@javax.annotation.Nonnull app.layout.CapacityMap<app.binding.Node2, Integer> nodeIndices) {
    this.nodeIndices = nodeIndices;
  }

  public final void setNodeIndices(@javax.annotation.Nullable java.util.function.Function<app.binding.Node2, Integer> map) {
    getNodeIndices().setFunction(map);
  }

  public final void setNodeIndices(@javax.annotation.Nonnull app.binding.KeyValueAccess<app.binding.Node2, Integer> map) {
    getNodeIndices().setMapper(map);
  }

  public final void setNodeIndices(int value) {
    getNodeIndices().setValue(value);
  }

  public final void setNodeIndices(@javax.annotation.Nullable java.util.Map<app.binding.Node2, Integer> map) {
    getNodeIndices().setMap(map);
  }

  /**
   * Lazy NodeSet. configure calls this getter, so the place-before-bus key always receives a set,
   * possibly an empty one.
   */
  public final app.layout.NodeSet<app.binding.Node2> getNodeSelection() {
    app.layout.NodeSet<app.binding.Node2> nodeSelection;
    if (this.nodeSelection != null) {
      nodeSelection = this.nodeSelection;
    } else {
      this.nodeSelection = nodeSelection = new app.layout.NodeSet<>();
    }
    return nodeSelection;
  }

  public final void setNodeSelection(@javax.annotation.Nonnull app.layout.NodeSet<app.binding.Node2> nodeSelection) {
    this.nodeSelection = nodeSelection;
  }

  public final void setNodeSelection(@javax.annotation.Nullable app.binding.KeyValueAccess<app.binding.Node2, java.lang.Boolean> predicate) {
    getNodeSelection().setMatcher(predicate);
  }

  public final void setNodeSelection(@javax.annotation.Nullable java.util.function.Predicate<app.binding.Node2> predicate) {
    getNodeSelection().setPredicate(predicate);
  }

  public final void setNodeSelection(@javax.annotation.Nullable java.lang.Iterable<app.binding.Node2> items) {
    getNodeSelection().setIterable(items);
  }

  public final void setNodeSelection(@javax.annotation.Nullable app.binding.Node2 item) {
    getNodeSelection().setItem(item);
  }

  /**
   * Creating this object through the getter is enough to make configure delegate to it. When flag1
   * is true, that also stops the layoutContext memento from being bound.
   */
  public final OrderingConstraints getGroupingData() {
    OrderingConstraints groupingData;
    if (this.groupingData != null) {
      groupingData = this.groupingData;
    } else {
      this.groupingData = groupingData = new OrderingConstraints();
    }
    return groupingData;
  }

  public final void setGroupingData(@javax.annotation.Nonnull OrderingConstraints groupingData) {
    this.groupingData = groupingData;
  }

  /**
   * Lazy NodeOrdering. Its presence gates the portModel memento in the same way groupingData gates
   * layoutContext.
   */
  public final NodeOrdering getEdgeLayout() {
    NodeOrdering edgeLayout;
    if (this.edgeLayout != null) {
      edgeLayout = this.edgeLayout;
    } else {
      this.edgeLayout = edgeLayout = new NodeOrdering();
    }
    return edgeLayout;
  }

  public final void setEdgeLayout(@javax.annotation.Nonnull NodeOrdering edgeLayout) {
    this.edgeLayout = edgeLayout;
  }

  /**
   * Deprecated getter whose default comes from the settings cache's getLabelLayout with a null
   * graph, which also creates the cache. The (Graph) cast fixes which overload receives the null.
   */
  @java.lang.Deprecated
  public final PathBuilder getLayoutContext() {
    PathBuilder layoutContext;
    if (this.layoutContext != null) {
      layoutContext = this.layoutContext;
    } else {
      this.layoutContext = layoutContext = getSettingsCache().getLabelLayout((Graph) null);
    }
    return layoutContext;
  }

  @java.lang.Deprecated
  public final void setLayoutContext(@javax.annotation.Nonnull PathBuilder layoutContext) {
    this.layoutContext = layoutContext;
  }

  /**
   * Deprecated getter whose default comes from the settings cache's getNodeLayout with a null
   * argument. Once created, it makes configure bind read() with the sequence constraints memento
   * key, unless edgeLayout and flag1 suppress it.
   */
  @java.lang.Deprecated
  public final EntryTable getPortModel() {
    EntryTable portModel;
    if (this.portModel != null) {
      portModel = this.portModel;
    } else {
      this.portModel = portModel = getSettingsCache().getNodeLayout(null);
    }
    return portModel;
  }

  @java.lang.Deprecated
  public final void setPortModel(@javax.annotation.Nonnull EntryTable portModel) {
    this.portModel = portModel;
  }

  /**
   * Lazy GraphFilter. Its setter overloads mirror the CapacityMap ones and add a BiFunction form.
   */
  public final GraphFilter getDataMapping() {
    GraphFilter dataMapping;
    if (this.dataMapping != null) {
      dataMapping = this.dataMapping;
    } else {
      this.dataMapping = dataMapping = new GraphFilter();
    }
    return dataMapping;
  }

  public final void setDataMapping(@javax.annotation.Nonnull GraphFilter dataMapping) {
    this.dataMapping = dataMapping;
  }

  /**
   * Keys here are EditableItem, not nodes or edges.
   */
  @SuppressWarnings("unchecked")
  public final void setDataMapping(@javax.annotation.Nullable java.util.function.Function<EditableItem, ? extends java.lang.Object> map) {
    getDataMapping().setFunction((java.util.function.Function)map);
  }

  @SuppressWarnings("unchecked")
  public final void setDataMapping(@javax.annotation.Nonnull app.binding.KeyValueAccess<EditableItem, ? extends java.lang.Object> map) {
    getDataMapping().setMapper((app.binding.KeyValueAccess)map);
  }

  public final void setDataMapping(@javax.annotation.Nullable java.lang.Object value) {
    getDataMapping().setValue(value);
  }

  @SuppressWarnings("unchecked")
  public final void setDataMapping(@javax.annotation.Nullable java.util.Map<EditableItem, ? extends java.lang.Object> map) {
    getDataMapping().setMap((java.util.Map)map);
  }

  /**
   * The BiFunction also receives an ObjectMapper for each item. It is passed on with a raw cast to
   * setBiFunction.
   */
  @SuppressWarnings("unchecked")
  public final void setDataMapping(@javax.annotation.Nullable java.util.function.BiFunction<EditableItem, ObjectMapper, ? extends java.lang.Object> map) {
    getDataMapping().setBiFunction((java.util.function.BiFunction)map);
  }

  /**
   * Unlike most getters this creates nothing, so it returns null until setNodeOrder is called, and
   * configure then passes null to bindStore.
   */
  public final app.binding.KeyValueAccess<app.binding.Node2, Integer> getNodeOrder() {
    return this.nodeOrder;
  }

  public final void setNodeOrder(@javax.annotation.Nullable app.binding.KeyValueAccess<app.binding.Node2, Integer> value) {
    this.nodeOrder = value;
  }

  /**
   * Also creates nothing, so it can return null for configure.
   */
  public final app.binding.KeyValueAccess<app.binding.Node2, Integer> getEdgeOrder() {
    return this.edgeOrder;
  }

  public final void setEdgeOrder(@javax.annotation.Nullable app.binding.KeyValueAccess<app.binding.Node2, Integer> value) {
    this.edgeOrder = value;
  }

  /**
   * Lazy CachedState. configure ignores this getter and reads the field, so calling it is what
   * makes a non-null value reach CachedState.KEY.
   */
  public final app.graph2.CachedState getGraphProvider() {
    app.graph2.CachedState graphProvider;
    if (this.graphProvider != null) {
      graphProvider = this.graphProvider;
    } else {
      this.graphProvider = graphProvider = new app.graph2.CachedState();
    }
    return graphProvider;
  }

  /**
   * Accepts null. After a null, the next getter call creates a fresh CachedState, but configure
   * would bind null if no getter call comes in between.
   */
  public final void setGraphProvider(@javax.annotation.Nullable app.graph2.CachedState value) {
    this.graphProvider = value;
  }

  /**
   * Lazy Canvas. Once created, configure lets it configure the builder itself.
   */
  public final Canvas getGraphInfo() {
    Canvas graphInfo;
    if (this.graphInfo != null) {
      graphInfo = this.graphInfo;
    } else {
      this.graphInfo = graphInfo = new Canvas();
    }
    return graphInfo;
  }

  public final void setGraphInfo(@javax.annotation.Nonnull Canvas graphInfo) {
    this.graphInfo = graphInfo;
  }

  /**
   * Lazy ValueLayerer that configures itself in configure once created.
   */
  public final ValueLayerer getGraphSettings() {
    ValueLayerer graphSettings;
    if (this.graphSettings != null) {
      graphSettings = this.graphSettings;
    } else {
      this.graphSettings = graphSettings = new ValueLayerer();
    }
    return graphSettings;
  }

  public final void setGraphSettings(@javax.annotation.Nonnull ValueLayerer graphSettings) {
    this.graphSettings = graphSettings;
  }

  /**
   * Lazy Integer holder bound with the additional edge weight key.
   */
  public final app.layout.CapacityMap<app.binding.Component2, Integer> getEdgeIndices() {
    app.layout.CapacityMap<app.binding.Component2, Integer> edgeIndices;
    if (this.edgeIndices != null) {
      edgeIndices = this.edgeIndices;
    } else {
      this.edgeIndices = edgeIndices = new app.layout.CapacityMap<>(Integer.class);
    }
    return edgeIndices;
  }

  public final void setEdgeIndices(@javax.annotation.Nonnull app.layout.CapacityMap<app.binding.Component2, Integer> edgeIndices) {
    this.edgeIndices = edgeIndices;
  }

  public final void setEdgeIndices(@javax.annotation.Nullable java.util.function.Function<app.binding.Component2, Integer> map) {
    getEdgeIndices().setFunction(map);
  }

  public final void setEdgeIndices(@javax.annotation.Nonnull app.binding.KeyValueAccess<app.binding.Component2, Integer> map) {
    getEdgeIndices().setMapper(map);
  }

  public final void setEdgeIndices(int value) {
    getEdgeIndices().setValue(value);
  }

  public final void setEdgeIndices(@javax.annotation.Nullable java.util.Map<app.binding.Component2, Integer> map) {
    getEdgeIndices().setMap(map);
  }

  /**
   * Lazy NodeSet bound with the BFS layerer key.
   */
  public final app.layout.NodeSet<app.binding.Node2> getNodeMarks() {
    app.layout.NodeSet<app.binding.Node2> nodeMarks;
    if (this.nodeMarks != null) {
      nodeMarks = this.nodeMarks;
    } else {
      this.nodeMarks = nodeMarks = new app.layout.NodeSet<>();
    }
    return nodeMarks;
  }

  public final void setNodeMarks(@javax.annotation.Nonnull app.layout.NodeSet<app.binding.Node2> nodeMarks) {
    this.nodeMarks = nodeMarks;
  }

  public final void setNodeMarks(@javax.annotation.Nullable app.binding.KeyValueAccess<app.binding.Node2, java.lang.Boolean> predicate) {
    getNodeMarks().setMatcher(predicate);
  }

  public final void setNodeMarks(@javax.annotation.Nullable java.util.function.Predicate<app.binding.Node2> predicate) {
    getNodeMarks().setPredicate(predicate);
  }

  public final void setNodeMarks(@javax.annotation.Nullable java.lang.Iterable<app.binding.Node2> items) {
    getNodeMarks().setIterable(items);
  }

  public final void setNodeMarks(@javax.annotation.Nullable app.binding.Node2 item) {
    getNodeMarks().setItem(item);
  }

  /**
   * Lazy Integer holder bound with the rank key.
   */
  public final app.layout.CapacityMap<app.binding.Node2, Integer> getNodeWeights() {
    app.layout.CapacityMap<app.binding.Node2, Integer> nodeWeights;
    if (this.nodeWeights != null) {
      nodeWeights = this.nodeWeights;
    } else {
      this.nodeWeights = nodeWeights = new app.layout.CapacityMap<>(Integer.class);
    }
    return nodeWeights;
  }

  public final void setNodeWeights(@javax.annotation.Nonnull app.layout.CapacityMap<app.binding.Node2, Integer> nodeWeights) {
    this.nodeWeights = nodeWeights;
  }

  public final void setNodeWeights(@javax.annotation.Nullable java.util.function.Function<app.binding.Node2, Integer> map) {
    getNodeWeights().setFunction(map);
  }

  public final void setNodeWeights(@javax.annotation.Nonnull app.binding.KeyValueAccess<app.binding.Node2, Integer> map) {
    getNodeWeights().setMapper(map);
  }

  public final void setNodeWeights(int value) {
    getNodeWeights().setValue(value);
  }

  public final void setNodeWeights(@javax.annotation.Nullable java.util.Map<app.binding.Node2, Integer> map) {
    getNodeWeights().setMap(map);
  }

  /**
   * Sets a default of 1.0 and returns the same map, so a constructor call can be wrapped in one
   * expression. Only getEdgeThicknesses uses it.
   */
  private static app.layout.CapacityMap<app.binding.Component2, java.lang.Double> createDefaultDoubleProperty(app.layout.CapacityMap<app.binding.Component2, java.lang.Double> result) {
    result.setDefaultValue(1.0);
    return result;
  }

  /**
   * The default of 1.0 applies only to a holder created here; a holder passed to the setter keeps
   * whatever default it already has.
   */
  public final app.layout.CapacityMap<app.binding.Component2, java.lang.Double> getEdgeThicknesses() {
    app.layout.CapacityMap<app.binding.Component2, java.lang.Double> edgeThicknesses;
    if (this.edgeThicknesses != null) {
      edgeThicknesses = this.edgeThicknesses;
    } else {
      this.edgeThicknesses = edgeThicknesses = createDefaultDoubleProperty(new app.layout.CapacityMap<>(java.lang.Double.class));
    }
    return edgeThicknesses;
  }

  public final void setEdgeThicknesses(@javax.annotation.Nonnull app.layout.CapacityMap<app.binding.Component2, java.lang.Double> edgeThicknesses) {
    this.edgeThicknesses = edgeThicknesses;
  }

  public final void setEdgeThicknesses(@javax.annotation.Nullable java.util.function.Function<app.binding.Component2, java.lang.Double> map) {
    getEdgeThicknesses().setFunction(map);
  }

  public final void setEdgeThicknesses(@javax.annotation.Nonnull app.binding.KeyValueAccess<app.binding.Component2, java.lang.Double> map) {
    getEdgeThicknesses().setMapper(map);
  }

  /**
   * The double is boxed to Double before setValue.
   */
  public final void setEdgeThicknesses(double value) {
    getEdgeThicknesses().setValue(value);
  }

  public final void setEdgeThicknesses(@javax.annotation.Nullable java.util.Map<app.binding.Component2, java.lang.Double> map) {
    getEdgeThicknesses().setMap(map);
  }

  /**
   * No default is set here, unlike thicknesses and spacings.
   */
  public final app.layout.CapacityMap<app.binding.Component2, java.lang.Double> getEdgeLengths() {
    app.layout.CapacityMap<app.binding.Component2, java.lang.Double> edgeLengths;
    if (this.edgeLengths != null) {
      edgeLengths = this.edgeLengths;
    } else {
      this.edgeLengths = edgeLengths = new app.layout.CapacityMap<>(java.lang.Double.class);
    }
    return edgeLengths;
  }

  public final void setEdgeLengths(@javax.annotation.Nonnull app.layout.CapacityMap<app.binding.Component2, java.lang.Double> edgeLengths) {
    this.edgeLengths = edgeLengths;
  }

  public final void setEdgeLengths(@javax.annotation.Nullable java.util.function.Function<app.binding.Component2, java.lang.Double> map) {
    getEdgeLengths().setFunction(map);
  }

  public final void setEdgeLengths(@javax.annotation.Nonnull app.binding.KeyValueAccess<app.binding.Component2, java.lang.Double> map) {
    getEdgeLengths().setMapper(map);
  }

  public final void setEdgeLengths(double value) {
    getEdgeLengths().setValue(value);
  }

  public final void setEdgeLengths(@javax.annotation.Nullable java.util.Map<app.binding.Component2, java.lang.Double> map) {
    getEdgeLengths().setMap(map);
  }

  /**
   * Same body as createDefaultDoubleProperty, setting a default of 1.0. getEdgeSpacings is its
   * only caller.
   */
  private static app.layout.CapacityMap<app.binding.Component2, java.lang.Double> createDefaultEdgeLengths(app.layout.CapacityMap<app.binding.Component2, java.lang.Double> result) {
    result.setDefaultValue(1.0);
    return result;
  }

  /**
   * With default 1.0, a holder created here agrees with the 1.0 that configure falls back to when
   * edgeSpacings is null.
   */
  public final app.layout.CapacityMap<app.binding.Component2, java.lang.Double> getEdgeSpacings() {
    app.layout.CapacityMap<app.binding.Component2, java.lang.Double> edgeSpacings;
    if (this.edgeSpacings != null) {
      edgeSpacings = this.edgeSpacings;
    } else {
      this.edgeSpacings = edgeSpacings = createDefaultEdgeLengths(new app.layout.CapacityMap<app.binding.Component2, java.lang.Double>(java.lang.Double.class));
    }
    return edgeSpacings;
  }

  public final void setEdgeSpacings(@javax.annotation.Nonnull app.layout.CapacityMap<app.binding.Component2, java.lang.Double> edgeSpacings) {
    this.edgeSpacings = edgeSpacings;
  }

  public final void setEdgeSpacings(@javax.annotation.Nullable java.util.function.Function<app.binding.Component2, java.lang.Double> map) {
    getEdgeSpacings().setFunction(map);
  }

  public final void setEdgeSpacings(@javax.annotation.Nonnull app.binding.KeyValueAccess<app.binding.Component2, java.lang.Double> map) {
    getEdgeSpacings().setMapper(map);
  }

  public final void setEdgeSpacings(double value) {
    getEdgeSpacings().setValue(value);
  }

  public final void setEdgeSpacings(@javax.annotation.Nullable java.util.Map<app.binding.Component2, java.lang.Double> map) {
    getEdgeSpacings().setMap(map);
  }

  /**
   * Sets a default of 5.0 and returns the same map. getNodeSpacings is its only caller.
   */
  private static app.layout.CapacityMap<app.binding.Node2, java.lang.Double> createDefaultNodeSpacings(app.layout.CapacityMap<app.binding.Node2, java.lang.Double> result) {
    result.setDefaultValue(5.0);
    return result;
  }

  /**
   * The 5.0 default reaches the group border crossing cost key only when the holder was created by
   * this getter.
   */
  public final app.layout.CapacityMap<app.binding.Node2, java.lang.Double> getNodeSpacings() {
    app.layout.CapacityMap<app.binding.Node2, java.lang.Double> nodeSpacings;
    if (this.nodeSpacings != null) {
      nodeSpacings = this.nodeSpacings;
    } else {
      this.nodeSpacings = nodeSpacings = createDefaultNodeSpacings(new app.layout.CapacityMap<app.binding.Node2, java.lang.Double>(java.lang.Double.class));
    }
    return nodeSpacings;
  }

  public final void setNodeSpacings(@javax.annotation.Nonnull app.layout.CapacityMap<app.binding.Node2, java.lang.Double> nodeSpacings) {
    this.nodeSpacings = nodeSpacings;
  }

  public final void setNodeSpacings(@javax.annotation.Nullable java.util.function.Function<app.binding.Node2, java.lang.Double> map) {
    getNodeSpacings().setFunction(map);
  }

  public final void setNodeSpacings(@javax.annotation.Nonnull app.binding.KeyValueAccess<app.binding.Node2, java.lang.Double> map) {
    getNodeSpacings().setMapper(map);
  }

  public final void setNodeSpacings(double value) {
    getNodeSpacings().setValue(value);
  }

  public final void setNodeSpacings(@javax.annotation.Nullable java.util.Map<app.binding.Node2, java.lang.Double> map) {
    getNodeSpacings().setMap(map);
  }

  /**
   * Lazy PathValue holder keyed by Binding.
   */
  public final app.layout.CapacityMap<app.binding.Binding, PathValue> getPortGeometry() {
    app.layout.CapacityMap<app.binding.Binding, PathValue> portGeometry;
    if (this.portGeometry != null) {
      portGeometry = this.portGeometry;
    } else {
      this.portGeometry = portGeometry = new app.layout.CapacityMap<>(PathValue.class);
    }
    return portGeometry;
  }

  public final void setPortGeometry(@javax.annotation.Nonnull app.layout.CapacityMap<app.binding.Binding, PathValue> portGeometry) {
    this.portGeometry = portGeometry;
  }

  @SuppressWarnings("unchecked")
  public final void setPortGeometry(@javax.annotation.Nullable java.util.function.Function<app.binding.Binding, ? extends PathValue> map) {
    getPortGeometry().setFunction((java.util.function.Function)map);
  }

  @SuppressWarnings("unchecked")
  public final void setPortGeometry(@javax.annotation.Nonnull app.binding.KeyValueAccess<app.binding.Binding, ? extends PathValue> map) {
    getPortGeometry().setMapper((app.binding.KeyValueAccess)map);
  }

  public final void setPortGeometry(@javax.annotation.Nullable PathValue value) {
    getPortGeometry().setValue(value);
  }

  @SuppressWarnings("unchecked")
  public final void setPortGeometry(@javax.annotation.Nullable java.util.Map<app.binding.Binding, ? extends PathValue> map) {
    getPortGeometry().setMap((java.util.Map)map);
  }

  /**
   * Lazy NodeSet bound with the uniform port assignment groups key.
   */
  public final app.layout.NodeSet<app.binding.Node2> getNodeFixed() {
    app.layout.NodeSet<app.binding.Node2> nodeFixed;
    if (this.nodeFixed != null) {
      nodeFixed = this.nodeFixed;
    } else {
      this.nodeFixed = nodeFixed = new app.layout.NodeSet<>();
    }
    return nodeFixed;
  }

  public final void setNodeFixed(@javax.annotation.Nonnull app.layout.NodeSet<app.binding.Node2> nodeFixed) {
    this.nodeFixed = nodeFixed;
  }

  public final void setNodeFixed(@javax.annotation.Nullable app.binding.KeyValueAccess<app.binding.Node2, java.lang.Boolean> predicate) {
    getNodeFixed().setMatcher(predicate);
  }

  public final void setNodeFixed(@javax.annotation.Nullable java.util.function.Predicate<app.binding.Node2> predicate) {
    getNodeFixed().setPredicate(predicate);
  }

  public final void setNodeFixed(@javax.annotation.Nullable java.lang.Iterable<app.binding.Node2> items) {
    getNodeFixed().setIterable(items);
  }

  public final void setNodeFixed(@javax.annotation.Nullable app.binding.Node2 item) {
    getNodeFixed().setItem(item);
  }

  /**
   * Lazy NodeSet bound with the tabular groups key.
   */
  public final app.layout.NodeSet<app.binding.Node2> getNodeHidden() {
    app.layout.NodeSet<app.binding.Node2> nodeHidden;
    if (this.nodeHidden != null) {
      nodeHidden = this.nodeHidden;
    } else {
      this.nodeHidden = nodeHidden = new app.layout.NodeSet<>();
    }
    return nodeHidden;
  }

  public final void setNodeHidden(@javax.annotation.Nonnull app.layout.NodeSet<app.binding.Node2> nodeHidden) {
    this.nodeHidden = nodeHidden;
  }

  public final void setNodeHidden(@javax.annotation.Nullable app.binding.KeyValueAccess<app.binding.Node2, java.lang.Boolean> predicate) {
    getNodeHidden().setMatcher(predicate);
  }

  public final void setNodeHidden(@javax.annotation.Nullable java.util.function.Predicate<app.binding.Node2> predicate) {
    getNodeHidden().setPredicate(predicate);
  }

  public final void setNodeHidden(@javax.annotation.Nullable java.lang.Iterable<app.binding.Node2> items) {
    getNodeHidden().setIterable(items);
  }

  public final void setNodeHidden(@javax.annotation.Nullable app.binding.Node2 item) {
    getNodeHidden().setItem(item);
  }

  /**
   * Raw Comparator.class cast, because the literal cannot carry the Node2 type argument.
   */
  public final app.layout.CapacityMap<app.binding.Node2, java.util.Comparator<app.binding.Node2>> getNodeComparators() {
    app.layout.CapacityMap<app.binding.Node2, java.util.Comparator<app.binding.Node2>> nodeComparators;
    if (this.nodeComparators != null) {
      nodeComparators = this.nodeComparators;
    } else {
      this.nodeComparators = nodeComparators = new app.layout.CapacityMap<>((java.lang.Class) java.util.Comparator.class);
    }
    return nodeComparators;
  }

  public final void setNodeComparators(@javax.annotation.Nonnull app.layout.CapacityMap<app.binding.Node2, java.util.Comparator<app.binding.Node2>> nodeComparators) {
    this.nodeComparators = nodeComparators;
  }

  /**
   * The nested wildcard Comparator<? extends Node2> is erased by the raw cast before it reaches
   * setFunction.
   */
  @SuppressWarnings("unchecked")
  public final void setNodeComparators(@javax.annotation.Nullable java.util.function.Function<app.binding.Node2, ? extends java.util.Comparator<? extends app.binding.Node2>> map) {
    getNodeComparators().setFunction((java.util.function.Function)map);
  }

  @SuppressWarnings("unchecked")
  public final void setNodeComparators(@javax.annotation.Nonnull app.binding.KeyValueAccess<app.binding.Node2, ? extends java.util.Comparator<? extends app.binding.Node2>> map) {
    getNodeComparators().setMapper((app.binding.KeyValueAccess)map);
  }

  public final void setNodeComparators(@javax.annotation.Nullable java.util.Comparator<app.binding.Node2> value) {
    getNodeComparators().setValue(value);
  }

  @SuppressWarnings("unchecked")
  public final void setNodeComparators(@javax.annotation.Nullable java.util.Map<app.binding.Node2, ? extends java.util.Comparator<? extends app.binding.Node2>> map) {
    getNodeComparators().setMap((java.util.Map)map);
  }

  /**
   * Binds every configured property onto builder in a fixed order and lets the nested
   * configurators write to the same builder. LayoutFlags.isSet() is read once, partway through.
   * Its copy, flag1, decides the derived crossing cost path and whether the two memento bindings
   * run. Most bindings pass fields as they stand, so unset properties arrive as null. The getters
   * called here may create the settings cache, nodeSelection and nodeIndices as a side effect.
   */
  @Override
  @java.lang.Deprecated
  @app.util.Marker
  protected void configure(Output builder, Layouter layouter, NodeCopier copier) {
    // The converter is built with yPointPathSymbol, the one symbol it accepts, so it does not
    // throw when it converts a value.
    bindMappedValues(builder, Anchor.alternativeEdgePathKey, this.edgeLabelProviders, toNodesFunction(yPointPathSymbol));
    // Built with yRectangleSymbol, the one symbol toPathFunction accepts.
    bindMappedValues(builder, Anchor.alternativeGroupBoundsKey, this.nodeLocations, toPathFunction(yRectangleSymbol));
    bindItems(builder, Anchor.folderNodesKey, this.nodeFilter);
    // nodeLayers goes to the critical edge priority key here, whatever the enabled flag is. The
    // derived crossing cost below reads it again.
    bindMapping(builder, Anchor.criticalEdgePriorityKey, this.nodeLayers);
    // nodeSpacings is bound with the group border crossing cost key and takes no part in the edge
    // crossing cost computation.
    bindMapping(builder, Anchor.groupBorderCrossingCostKey, this.nodeSpacings);
    bindMapping(builder, LayoutConstants.edgeDescriptorKey, this.edgeStyles);
    bindMapping(builder, LayoutConstants.nodeDescriptorKey, this.nodeStyles);
    bindMapping(builder, EdgeType.KEY, this.nodeLabels);
    bindMapping(builder, FilterMode.nodeTypeKey, this.nodeTags);
    bindMapping(builder, app.layout.Keys.SOURCE_PORT_CONSTRAINT_KEY, this.edgePorts);
    bindMapping(builder, app.layout.Keys.TARGET_PORT_CONSTRAINT_KEY, this.edgeSourcePorts);
    bindMapping(builder, app.layout.Keys.SOURCE_PORT_KEY, this.edgePaths);
    // Evaluated once at this point. flag1 copies it, and every later branch tests that copy, so
    // the flag cannot change part way through this call.
    boolean flag0 = LayoutFlags.isSet();
    bindMapping(builder, app.layout.Keys.TARGET_PORT_KEY, this.edgeSegments);
    bindMapping(builder, EdgeLabel2.NODE_CANDIDATES_KEY, this.nodeGroups);
    bindMapping(builder, app.layout.Keys.SOURCE_GROUP_KEY, this.edgeTags);
    boolean flag1 = flag0;
    bindMapping(builder, app.layout.Keys.TARGET_GROUP_KEY, this.edgeValues);
    // When enabled, binds max(layer + 1, spacing) per item instead of the plain spacings.
    crossingCost:
    do {
      // The derived path needs both the flag and a nodeLayers holder. Otherwise control drops
      // straight to the plain edgeSpacings binding.
      if (this.isEnabled() && (this.nodeLayers != null)) {
        // A new map per call. Its mapper is replaced with a DefaultValueMap of Double, and put2
        // below writes the entries into that mapper.
        final app.layout.CapacityMap<app.binding.Component2, java.lang.Double> result = new app.layout.CapacityMap<>(java.lang.Double.class);
        result.setMapper(new app.binding.DefaultValueMap(java.lang.Double.class));
        // Layers are read through the holder's mapper view rather than the holder itself.
        final app.binding.KeyValueAccess<app.binding.Component2, Integer> baseMap = this.nodeLayers.toMapper();
        // null when edgeSpacings was never touched; the loop then uses 1.0 for every edge.
        final app.binding.KeyValueAccess<app.binding.Component2, java.lang.Double> spacings = this.edgeSpacings != null ? this.edgeSpacings.toMapper() : null;
        // Iterates the edges of the builder's graph, so the derived map holds entries for exactly
        // the edges handed to this call.
        final java.util.Iterator<app.binding.Component2> iterator = builder.getGraph().getEdges().iterator();
        while (true) {
          if (iterator.hasNext()) {
            final app.binding.Component2 cur = iterator.next();
            // The layer is unboxed to int. The mapper must therefore yield a non-null Integer for
            // every edge of the builder graph, or configure stops with a NullPointerException.
            final int layer = baseMap.get(cur);
            // When flag1 is false, the first edge's layer has still been read and unboxed above,
            // so a missing layer fails here too, but nothing is written to result.
            if (flag1) {
              // layer + 1 is int arithmetic. For layer Integer.MAX_VALUE it wraps to
              // Integer.MIN_VALUE, so Math.max returns the spacing.
              final double spacing = spacings != null ? spacings.get(cur) : 1.0;
              // Each edge gets the larger of its layer plus one and its spacing, as a double. For
              // example, layer 2 with spacing 1.0 gives 3.0, and layer 0 with spacing 4.5 gives
              // 4.5.
              result.getMapper().put2(cur, java.lang.Math.max(layer + 1, spacing));
              // flag1 is already known to be true here, so the loop always moves on to the next
              // edge. The derived map is bound only once the iterator is exhausted.
              if (flag1) {
                continue;
              }
              bindMapping(builder, Anchor.edgeCrossingCostKey, result);
            }
          } else {
            // Runs once, after the last edge, and binds the derived map under the edge crossing
            // cost key. With an empty edge set the bound map has no entries.
            bindMapping(builder, Anchor.edgeCrossingCostKey, result);
          }
          // When flag1 is false, the loop stops after at most one edge and control falls through
          // to the plain edgeSpacings binding.
          if (!flag1) {
            break;
          }
          // With flag1 true, this leaves the whole crossingCost block after the derived map is
          // bound, so the plain edgeSpacings binding is skipped.
          break crossingCost;
        }
      }
      // Reached when enabled is false, when nodeLayers is null, or when flag1 is false. In the
      // last case with an empty edge set, the empty derived map was bound under the same key just
      // before this call.
      bindMapping(builder, Anchor.edgeCrossingCostKey, this.edgeSpacings);
    } while (false);
    // do/while(false) acts as a breakable block. If groupingData is set and flag1 is true, the
    // break skips the layoutContext memento. Otherwise that memento is bound whenever
    // layoutContext exists, which happens after its getter or setter has run.
    do {
      if (this.groupingData != null) {
        this.groupingData.configure(builder, layouter, copier);
        if (flag1) {
          break;
        }
      }
      if (this.layoutContext != null) {
        bindValue(builder, Anchor.layerConstraintsMementoKey, this.layoutContext.createContext());
      }
    } while (false);
    // Same pattern as the block above: edgeLayout configures itself, and when flag1 is true the
    // portModel memento is skipped.
    do {
      if (this.edgeLayout != null) {
        this.edgeLayout.configure(builder, layouter, copier);
        if (flag1) {
          break;
        }
      }
      if (this.portModel != null) {
        bindValue(builder, Anchor.sequenceConstraintsMementoKey, this.portModel.read());
      }
    } while (false);
    // getSettingsCache creates the Anchor here if no deprecated getter created it earlier.
    if (this.dataMapping != null) {
      bindWithContext(builder, Anchor.optionalLayoutKey, this.dataMapping, this.getSettingsCache().getLayerDataProvider());
    }
    // The NodeCacheMap writes its own values into the builder, with a null third argument and the
    // subcomponent descriptor key.
    if (this.nodeRoutes != null) {
      this.nodeRoutes.collectIndexedValues(builder, layouter, null, Anchor.subcomponentDescriptorKey);
    }
    // Same collection step for BusOptions, with the bus descriptor key.
    if (this.edgeCustomizers != null) {
      this.edgeCustomizers.collectIndexedValues(builder, layouter, null, Anchor.busDescriptorKey);
    }
    // These two calls go through getters, so the bindings always receive holders, possibly empty
    // ones, unlike the field-based bindings around them.
    bindItems(builder, BusOptions.PLACE_BEFORE_BUS_KEY, this.getNodeSelection());
    bindMapping(builder, BusOptions.ROOT_OFFSET_KEY, this.getNodeIndices());
    // These getters create nothing, so bindStore can receive null for either key.
    bindStore(builder, Anchor.mirrorMaskKey, this.getNodeOrder());
    bindStore(builder, Anchor.portOrderKey, this.getEdgeOrder());
    // Field read, not getter, so null unless the graph provider was set or fetched earlier.
    bindValue(builder, app.graph2.CachedState.KEY, this.graphProvider);
    // The nested configurators run after the bus and order bindings and before the remaining
    // mappings.
    if (this.graphInfo != null) {
      this.graphInfo.configure(builder, layouter, copier);
    }
    if (this.graphSettings != null) {
      this.graphSettings.configure(builder, layouter, copier);
    }
    bindMapping(builder, ConstraintIncrementalLayerer.ADDITIONAL_EDGE_WEIGHT_KEY, this.edgeIndices);
    bindItems(builder, CoreLayerer.BFS_LAYERER_KEY, this.nodeMarks);
    bindMapping(builder, Optimizer.RANK_KEY, this.nodeWeights);
    // edgeThicknesses feeds the edge directedness key and edgeLengths feeds the edge thickness
    // key.
    bindMapping(builder, Anchor.edgeDirectednessKey, this.edgeThicknesses);
    bindMapping(builder, Anchor.edgeThicknessKey, this.edgeLengths);
    bindMapping(builder, app.layout.Keys.SOURCE_PORT_GROUP, this.edgeData);
    bindMapping(builder, app.layout.Keys.TARGET_PORT_GROUP, this.edgeAttributes);
    // portGeometry, keyed by Binding, is bound with Output.LABELS_KEY.
    bindMapping(builder, Output.LABELS_KEY, this.portGeometry);
    bindItems(builder, Anchor.uniformPortAssignmentGroupsKey, this.nodeFixed);
    bindItems(builder, Anchor.tabularGroupsKey, this.nodeHidden);
    // Compared inputs are first mapped through the node copier. An input that is not an
    // app.graph2.Node2 reaches getOriginal as null.
    bindComparator(builder, Anchor.tabularGroupChildComparerKey, this.nodeComparators, new java.util.function.Function<java.lang.Object, app.binding.Node2>() {
      public app.binding.Node2 apply(java.lang.Object input) {
        return (app.binding.Node2) copier.getOriginal((input instanceof app.graph2.Node2) ? ((app.graph2.Node2)input) : null);
      }
    });
  }

  /**
   * Returns a converter that checks the symbol each time it is applied, not when it is created.
   * Only the identical yPointPathSymbol instance leads to GeometryConverter.toPointPath; any other
   * symbol throws IllegalArgumentException at apply time. An IllegalArgumentException from the
   * conversion itself also passes through the catch unchanged.
   */
  static java.util.function.Function<java.lang.Iterable<app.geometry.AnchorLocation>, app.graph2.PointPath> toNodesFunction(final app.util.Symbol symbol) {
    return new java.util.function.Function<java.lang.Iterable<app.geometry.AnchorLocation>, app.graph2.PointPath>() {
      public app.graph2.PointPath apply(java.lang.Iterable<app.geometry.AnchorLocation> points) {
        try {
          if (symbol == yPointPathSymbol) {
            return app.layout.GeometryConverter.toPointPath(points);
          }
          throw new java.lang.IllegalArgumentException();
        } catch (java.lang.IllegalArgumentException t) {
          // rethrow returns the same instance, so the original exception and its stack trace
          // propagate.
          throw rethrow(t);
        }
      }
    };
  }

  /**
   * Same shape as toNodesFunction. Only the identical yRectangleSymbol leads to
   * GeometryConverter.toRect; any other symbol fails with IllegalArgumentException when the
   * function is applied.
   */
  static java.util.function.Function<app.geometry.PointView, app.graph2.Rect> toPathFunction(final app.util.Symbol symbol) {
    return new java.util.function.Function<app.geometry.PointView, app.graph2.Rect>() {
      public app.graph2.Rect apply(app.geometry.PointView bounds) {
        try {
          if (symbol == yRectangleSymbol) {
            return app.layout.GeometryConverter.toRect(bounds);
          }
          throw new java.lang.IllegalArgumentException();
        } catch (java.lang.IllegalArgumentException t) {
          throw rethrow(t);
        }
      }
    };
  }

  /**
   * Identity helper that returns its argument, letting callers write throw rethrow(t) inside the
   * catch blocks.
   */
  private static java.lang.IllegalArgumentException rethrow(java.lang.IllegalArgumentException t) {
    return t;
  }
}
