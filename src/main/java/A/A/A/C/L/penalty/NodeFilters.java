/*
 * Collects the inputs for one layout stage in containers that are built lazily, then hands them to
 * that stage when configure runs. Each container field stays null until its getter first builds it
 * or its setter replaces it. Every add method goes through the getter, so the first add creates
 * the container and later adds reach that same instance. Filter lists and the path set take
 * matchers, predicates, iterables or single items. Each CapacityMap takes a function, a key-value
 * accessor, one constant or a map. configure reads the fields directly and binds each one under
 * its layout key, so it publishes only what has been set up by then.
 */
package A.A.A.C.L.penalty;

import app.binding.Binding;
import app.binding.Component2;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.CachedState;
import app.graph2.TypeKey;
import app.layout.Attribute;
import app.layout.Bindings;
import app.layout.CapacityMap;
import app.layout.EdgeLabel;
import app.layout.EdgeLabel2;
import app.layout.EdgeType;
import app.layout.EntryList;
import app.layout.FilterMode;
import app.layout.Keys;
import app.layout.Layouter;
import app.layout.NodeCacheMap;
import app.layout.NodeCopier;
import app.layout.NodeSet;
import app.layout.Output;
import app.layout.PathKind;
import app.layout.PathValue;
import app.layout.Canvas;
import app.util.Marker;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extends Bindings, whose bindWithDefault, bindItems, bindMapping and bindValue helpers configure
 * uses. Every public accessor is final, so subclasses cannot change how the containers are built
 * or filled.
 */
public class NodeFilters extends Bindings {
	/**
	 * Component2 filter list. When its getter creates it, the list is flagged with
	 * FilterMode.affectedEdgesKey, and configure binds it under that same key.
	 */
	private EntryList<Component2> nodeFilters;
	/**
	 * Node2 filter list, flagged and bound under FilterMode.affectedNodesKey in the same way.
	 */
	private EntryList<Node2> edgeFilters;
	private NodeSet<Binding>             pathFilters;
	/**
	 * Per-component NodeState values, bound under Settings.EDGE_LAYOUT_KEY.
	 */
	private CapacityMap<Component2, NodeState>        nodeLabels;
	/**
	 * Per-Binding Double weights, bound under Settings.WEIGHT_KEY.
	 */
	private CapacityMap<Binding, Double>                pathWeights;
	private CapacityMap<Node2, EdgeType>               edgeTypes;
	/**
	 * nodeStyles and nodeColors are published under the source and target port constraint keys.
	 * nodeGroups and nodeTags go under the source and target port keys.
	 */
	private CapacityMap<Component2, EdgeLabel> nodeStyles;
	private CapacityMap<Component2, EdgeLabel> nodeColors;
	private CapacityMap<Component2, Collection<Attribute>>       nodeGroups;
	private CapacityMap<Component2, Collection<Attribute>>       nodeTags;

	/**
	 * The four Object maps have the same shape. configure binds nodeData to SOURCE_GROUP_KEY,
	 * nodeExtras to TARGET_GROUP_KEY, nodeValues to SOURCE_PORT_GROUP and nodeMeta to
	 * TARGET_PORT_GROUP, so the order they are declared in is not the order they are bound in.
	 */
	private CapacityMap<Component2, Object> nodeData;
	private CapacityMap<Component2, Object> nodeValues;
	private CapacityMap<Component2, Object> nodeExtras;
	private CapacityMap<Component2, Object> nodeMeta;
	/**
	 * Not bound like the maps. configure asks it to collect its indexed values under
	 * Settings.BUS_DESCRIPTOR_KEY, and only if it has been created.
	 */
	private NodeCacheMap<Component2, RoutingOptions> nodeCaches;

	/**
	 * Bound as a single value under CachedState.KEY, not as a per-item mapping.
	 */
	private CachedState style;
	private CapacityMap<Node2, EdgeLabel2> edgeLabels;
	/**
	 * Not bound under a key. configure passes it the same three arguments so it can configure
	 * itself, and only if it exists.
	 */
	private Canvas              context;

	private CapacityMap<Binding, PathValue> pathValues;
	
	// Sets the lookup key on a freshly created list and hands the same list back.
	private static EntryList<Component2> withNodeFilter(final EntryList<Component2> list, final TypeKey<Boolean> key) {
		// Attaches the key while the list is still empty, before any caller can add to it.
		list.setFlag(key);
		return list;
	}
	
	@Nonnull
	public final EntryList<Component2> getNodeFilters() {
		// The assignment inside the argument runs first, so the field already holds the new list
		// when withNodeFilter flags it. A list given to setNodeFilters is used as it is and never
		// gets FilterMode.affectedEdgesKey from here.
		return nodeFilters != null ? nodeFilters
				: withNodeFilter(nodeFilters = new EntryList<>(), FilterMode.affectedEdgesKey);
	}
	
	/**
	 * Replaces the list outright. Anything added to the previous list, including through add
	 * methods called earlier, is no longer seen by configure.
	 */
	public final void setNodeFilters(final @Nonnull EntryList<Component2> filters) {
		this.nodeFilters = filters;
	}
	
	/**
	 * Goes through getNodeFilters, so on a fresh object this call creates and flags the list
	 * first. Whether setMatcher replaces earlier entries or adds to them is decided by EntryList.
	 */
	public final void addNodeFilterValue(final @Nullable KeyValueAccess<Component2, Boolean> access) {
		getNodeFilters().setMatcher(access);
	}
	
	public final void addNodeFilterPredicate(final @Nullable Predicate<Component2> predicate) {
		getNodeFilters().setPredicate(predicate);
	}
	
	public final void addNodeFilters(final @Nullable Iterable<Component2> items) {
		getNodeFilters().setIterable(items);
	}
	
	public final void addNodeFilter(final @Nullable Component2 component) {
		getNodeFilters().setItem(component);
	}
	
	/**
	 * Same shape as withNodeFilter, typed for Node2 lists. getEdgeFilters passes
	 * FilterMode.affectedNodesKey.
	 */
	private static EntryList<Node2> withEdgeFilter(final EntryList<Node2> list, final TypeKey<Boolean> key) {
		list.setFlag(key);
		return list;
	}
	
	@Nonnull public final EntryList<Node2> getEdgeFilters() {
		// Same lazy rule as the node filters: FilterMode.affectedNodesKey is attached only to a list
		// this getter creates, not to one given to setEdgeFilters.
		return edgeFilters != null ? edgeFilters
				: withEdgeFilter(edgeFilters = new EntryList<>(), FilterMode.affectedNodesKey);
	}
	
	/**
	 * As with setNodeFilters, anything added to the replaced list beforehand is lost.
	 */
	public final void setEdgeFilters(final @Nonnull EntryList<Node2> filters) {
		this.edgeFilters = filters;
	}
	
	public final void addEdgeFilterValue(final @Nullable KeyValueAccess<Node2, Boolean> access) {
		getEdgeFilters().setMatcher(access);
	}
	
	public final void addEdgeFilterPredicate(final @Nullable Predicate<Node2> predicate) {
		getEdgeFilters().setPredicate(predicate);
	}
	
	public final void addEdgeFilters(final @Nullable Iterable<Node2> items) { getEdgeFilters().setIterable(items); }
	
	public final void addEdgeFilter(final @Nullable Node2 step) {
		getEdgeFilters().setItem(step);
	}
	
	@Nonnull
	public final NodeSet<Binding> getPathFilters() {
		// Unlike the two filter lists, this set gets no key here; configure supplies
		// PathKind.ignoredLabelsKey when binding it.
		return pathFilters != null ? pathFilters
				: (pathFilters = new NodeSet<>());
	}
	
	/**
	 * A set installed here is bound under PathKind.ignoredLabelsKey by configure exactly like one
	 * the getter creates, because no key is attached at creation time.
	 */
	public final void setPathFilters(final @Nonnull NodeSet<Binding> filters) {
		this.pathFilters = filters;
	}
	
	public final void addPathFilterValue(final @Nullable KeyValueAccess<Binding, Boolean> access) {
		getPathFilters().setMatcher(access);
	}
	
	public final void addPathFilterPredicate(final @Nullable Predicate<Binding> predicate) {
		getPathFilters().setPredicate(predicate);
	}
	
	public final void addPathFilters(final @Nullable Iterable<Binding> items) { getPathFilters().setIterable(items); }
	
	public final void addPathFilter(final @Nullable Binding path) {
		getPathFilters().setItem(path);
	}
	
	@Nonnull
	public final CapacityMap<Component2, NodeState> getNodeLabels() {
		// The first call creates the map with NodeState.class as its value type, and every later
		// call returns that same instance. So a function set through one reference is the one
		// configure binds.
		return nodeLabels != null ? nodeLabels
				: (nodeLabels = new CapacityMap<>(NodeState.class));
	}
	
	public final void setNodeLabels(final @Nonnull CapacityMap<Component2, NodeState> labels) {
		this.nodeLabels = labels;
	}
	
	public final void addNodeLabelFunction(final @Nullable Function<Component2, ? extends NodeState> function) {
		// The unchecked cast only narrows the wildcard. A function that returns a NodeState
		// subtype still returns NodeState values, so reads through the map stay type-correct.
		getNodeLabels().setFunction((Function<Component2, NodeState>) function);
	}
	
	public final void addNodeLabelValue(final @Nonnull KeyValueAccess<Component2, ? extends NodeState> access) {
		getNodeLabels().setMapper((KeyValueAccess<Component2, NodeState>) access);
	}
	
	public final void addNodeLabel(final @Nullable NodeState label) {
		getNodeLabels().setValue(label);
	}
	
	public final void addNodeLabelMap(final @Nullable Map<Component2, ? extends NodeState> map) {
		getNodeLabels().setMap((Map<Component2, NodeState>) map);
	}
	
	@Nonnull public final CapacityMap<Binding, Double> getPathWeights() {
		return pathWeights != null ? pathWeights
				: (pathWeights = new CapacityMap<>(Double.class));
	}
	
	public final void setPathWeights(
			final @Nonnull CapacityMap<Binding, Double> weights) {
		this.pathWeights = weights;
	}
	
	/**
	 * No cast is needed because the parameter type already matches the map exactly. As a result, a
	 * function typed with a Double subtype result is not accepted here.
	 */
	public final void addPathWeightFunction(final @Nullable Function<Binding, Double> function) {
		getPathWeights().setFunction(function);
	}
	
	public final void addPathWeightValue(final @Nonnull KeyValueAccess<Binding, Double> access) {
		getPathWeights().setMapper(access);
	}
	
	/**
	 * The primitive is boxed before it reaches setValue. For example, addPathWeight(2.5) hands
	 * Double.valueOf(2.5) to the weight map.
	 */
	public final void addPathWeight(final double weight) { getPathWeights().setValue(weight); }
	
	public final void addPathWeightMap(final @Nullable Map<Binding, Double> map) {
		getPathWeights().setMap(map);
	}
	
	@Nonnull
	public final CapacityMap<Node2, EdgeType> getEdgeTypes() {
		// Keyed by Node2, like the edge filters, and bound under EdgeType.KEY.
		return edgeTypes != null ? edgeTypes
				: (edgeTypes = new CapacityMap<>(EdgeType.class));
	}
	
	public final void setEdgeTypes(final @Nonnull CapacityMap<Node2, EdgeType> types) {
		this.edgeTypes = types;
	}
	
	public final void addEdgeTypeFunction(final @Nullable Function<Node2, ? extends EdgeType> function) {
		// Same unchecked wildcard narrowing as the node label function. The map only ever reads
		// EdgeType values from it.
		getEdgeTypes().setFunction((Function<Node2, EdgeType>) function);
	}
	
	public final void addEdgeTypeValue(final @Nonnull KeyValueAccess<Node2, ? extends EdgeType> access) {
		getEdgeTypes().setMapper((KeyValueAccess<Node2, EdgeType>) access);
	}
	
	public final void addEdgeType(final @Nullable EdgeType type) {
		getEdgeTypes().setValue(type);
	}
	
	public final void addEdgeTypeMap(final @Nullable Map<Node2, ? extends EdgeType> map) {
		getEdgeTypes().setMap((Map<Node2, EdgeType>) map);
	}
	
	@Nonnull
	public final CapacityMap<Component2, EdgeLabel> getNodeStyles() {
		// Bound under Keys.SOURCE_PORT_CONSTRAINT_KEY even though its values are EdgeLabel.
		return nodeStyles != null ? nodeStyles
				: (nodeStyles = new CapacityMap<>(EdgeLabel.class));
	}
	
	public final void setNodeStyles(final @Nonnull CapacityMap<Component2, EdgeLabel> styles) {
		this.nodeStyles = styles;
	}
	
	public final void addNodeStyleFunction(final @Nullable Function<Component2, ? extends EdgeLabel> function) {
		getNodeStyles().setFunction((Function<Component2, EdgeLabel>) function);
	}
	
	public final void addNodeStyleValue(final @Nonnull KeyValueAccess<Component2, ? extends EdgeLabel> access) {
		getNodeStyles().setMapper((KeyValueAccess<Component2, EdgeLabel>) access);
	}
	
	public final void addNodeStyle(final @Nullable EdgeLabel label) {
		getNodeStyles().setValue(label);
	}
	
	public final void addNodeStyleMap(final @Nullable Map<Component2, ? extends EdgeLabel> map) {
		getNodeStyles().setMap((Map<Component2, EdgeLabel>) map);
	}

	@Nonnull public final CapacityMap<Component2, EdgeLabel> getNodeColors() {
		// Same value type as nodeStyles, but bound under Keys.TARGET_PORT_CONSTRAINT_KEY.
		return nodeColors != null ? nodeColors
				: (nodeColors = new CapacityMap<>(EdgeLabel.class));
	}

	public final void setNodeColors(final @Nonnull CapacityMap<Component2, EdgeLabel> colors) {
		this.nodeColors = colors;
	}

	public final void addNodeColorFunction(final @Nullable Function<Component2, ? extends EdgeLabel> function) {
		getNodeColors().setFunction((Function<Component2, EdgeLabel>) function);
	}
	
	public final void addNodeColorValue(final @Nonnull KeyValueAccess<Component2, ? extends EdgeLabel> access) {
		getNodeColors().setMapper((KeyValueAccess<Component2, EdgeLabel>) access);
	}
	
	public final void addNodeColor(final @Nullable EdgeLabel label) {
		getNodeColors().setValue(label);
	}
	
	public final void addNodeColorMap(final @Nullable Map<Component2, ? extends EdgeLabel> map) {
		getNodeColors().setMap((Map<Component2, EdgeLabel>) map);
	}
	
	@Nonnull
	public final CapacityMap<Component2, Collection<Attribute>> getNodeGroups() {
		// Java has no way to write Collection<Attribute>.class, so the raw Collection class is
		// passed. The map therefore records only Collection as its value type, not the element
		// type.
		return nodeGroups != null ? nodeGroups
				: (nodeGroups = new CapacityMap<>((Class) Collection.class));
	}

	public final void setNodeGroups(final @Nonnull CapacityMap<Component2, Collection<Attribute>> groups) {
		this.nodeGroups = groups;
	}
	
	public final void addNodeGroupFunction(final @Nullable Function<Component2, ? extends Collection<? extends Attribute>> function) {
		// A function with a Collection<? extends Attribute> result cannot be cast straight to one
		// with a Collection<Attribute> result, so the cast goes through the raw Function type. The
		// elements are not checked at runtime.
		getNodeGroups().setFunction((Function<Component2, Collection<Attribute>>) (Function) function);
	}
	
	public final void addNodeGroupValue(final @Nonnull KeyValueAccess<Component2, ? extends Collection<? extends Attribute>> access) {
		getNodeGroups().setMapper((KeyValueAccess<Component2, Collection<Attribute>>) (KeyValueAccess) access);
	}
	
	/**
	 * Takes exactly Collection<Attribute>, not a wildcard, unlike the function, accessor and map
	 * variants.
	 */
	public final void addNodeGroup(final @Nullable Collection<Attribute> group) {
		getNodeGroups().setValue(group);
	}
	
	public final void addNodeGroupMap(final @Nullable Map<Component2, ? extends Collection<? extends Attribute>> map) {
		// Same double cast through the raw Map type, for the same generic reason as the function
		// variant.
		getNodeGroups().setMap((Map<Component2, Collection<Attribute>>) (Map) map);
	}
	
	@Nonnull
	public final CapacityMap<Component2, Collection<Attribute>> getNodeTags() {
		// Uses the same raw class token as getNodeGroups, for the same reason. It is bound under
		// Keys.TARGET_PORT_KEY.
		return nodeTags != null ? nodeTags
				: (nodeTags = new CapacityMap<>((Class) Collection.class));
	}

	public final void setNodeTags(final @Nonnull CapacityMap<Component2, Collection<Attribute>> tags) {
		this.nodeTags = tags;
	}
	
	public final void addNodeTagFunction(final @Nullable Function<Component2, ? extends Collection<? extends Attribute>> function) {
		getNodeTags().setFunction((Function<Component2, Collection<Attribute>>) (Function) function);
	}
	
	public final void addNodeTagValue(final @Nonnull KeyValueAccess<Component2, ? extends Collection<? extends Attribute>> access) {
		getNodeTags().setMapper((KeyValueAccess<Component2, Collection<Attribute>>) (KeyValueAccess) access);
	}
	
	public final void addNodeTag(final @Nullable Collection<Attribute> tag) {
		getNodeTags().setValue(tag);
	}
	
	public final void addNodeTagMap(final @Nullable Map<Component2, ? extends Collection<? extends Attribute>> map) {
		getNodeTags().setMap((Map<Component2, Collection<Attribute>>) (Map) map);
	}
	
	@Nonnull
	public final CapacityMap<Node2, EdgeLabel2> getEdgeLabels() {
		// Keyed by Node2 and bound under EdgeLabel2.NODE_CANDIDATES_KEY.
		return edgeLabels != null ? edgeLabels
				: (edgeLabels = new CapacityMap<>(EdgeLabel2.class));
	}
	
	public final void setEdgeLabels(final @Nonnull CapacityMap<Node2, EdgeLabel2> labels) {
		this.edgeLabels = labels;
	}
	
	public final void addEdgeLabelFunction(final @Nullable Function<Node2, ? extends EdgeLabel2> function) {
		getEdgeLabels().setFunction((Function<Node2, EdgeLabel2>) function);
	}
	
	public final void addEdgeLabelValue(final @Nonnull KeyValueAccess<Node2, ? extends EdgeLabel2> access) {
		getEdgeLabels().setMapper((KeyValueAccess<Node2, EdgeLabel2>) access);
	}
	
	public final void addEdgeLabel(final @Nullable EdgeLabel2 label) {
		getEdgeLabels().setValue(label);
	}
	
	public final void addEdgeLabelMap(final @Nullable Map<Node2, ? extends EdgeLabel2> map) {
		getEdgeLabels().setMap((Map<Node2, EdgeLabel2>) map);
	}
	
	@Nonnull
	public final CapacityMap<Component2, Object> getNodeData() {
		// Object.class as the value type means any value, including null, can be stored. Bound
		// under Keys.SOURCE_GROUP_KEY.
		return nodeData != null ? nodeData
				: (nodeData = new CapacityMap<>(Object.class));
	}
	
	public final void setNodeData(final @Nonnull CapacityMap<Component2, Object> data) {
		this.nodeData = data;
	}
	
	public final void addNodeDataFunction(final @Nullable Function<Component2, ? extends Object> function) {
		getNodeData().setFunction((Function<Component2, Object>) function);
	}
	
	public final void addNodeDataValue(final @Nonnull KeyValueAccess<Component2, ? extends Object> access) {
		getNodeData().setMapper((KeyValueAccess<Component2, Object>) access);
	}
	
	public final void addNodeDatum(final @Nullable Object datum) {
		getNodeData().setValue(datum);
	}
	
	public final void addNodeDataMap(final @Nullable Map<Component2, ? extends Object> map) {
		getNodeData().setMap((Map<Component2, Object>) map);
	}
	
	@Nonnull
	public final CapacityMap<Component2, Object> getNodeValues() {
		// Bound under Keys.SOURCE_PORT_GROUP, not under a group key like nodeData.
		return nodeValues != null ? nodeValues
				: (nodeValues = new CapacityMap<>(Object.class));
	}
	
	public final void setNodeValues(final @Nonnull CapacityMap<Component2, Object> values) {
		this.nodeValues = values;
	}
	
	public final void addNodeValueFunction(final @Nullable Function<Component2, ? extends Object> function) {
		getNodeValues().setFunction((Function<Component2, Object>) function);
	}
	
	public final void addNodeValueValue(final @Nonnull KeyValueAccess<Component2, ? extends Object> access) {
		getNodeValues().setMapper((KeyValueAccess<Component2, Object>) access);
	}
	
	public final void addNodeValue(final @Nullable Object value) {
		getNodeValues().setValue(value);
	}
	
	public final void addNodeValueMap(
			final @Nullable Map<Component2, ? extends Object> map) {
		getNodeValues().setMap((Map<Component2, Object>) map);
	}
	
	@Nonnull
	public final CapacityMap<Component2, Object> getNodeExtras() {
		// Bound under Keys.TARGET_GROUP_KEY.
		return nodeExtras != null ? nodeExtras
				: (nodeExtras = new CapacityMap<>(Object.class));
	}
	
	public final void setNodeExtras(final @Nonnull CapacityMap<Component2, Object> extras) {
		this.nodeExtras = extras;
	}
	
	public final void addNodeExtraFunction(final @Nullable Function<Component2, ? extends Object> function) {
		getNodeExtras().setFunction((Function<Component2, Object>) function);
	}
	
	public final void addNodeExtraValue(final @Nonnull KeyValueAccess<Component2, ? extends Object> access) {
		getNodeExtras().setMapper((KeyValueAccess<Component2, Object>) access);
	}
	
	public final void addNodeExtra(final @Nullable Object extra) {
		getNodeExtras().setValue(extra);
	}
	
	public final void addNodeExtraMap(
			final @Nullable Map<Component2, ? extends Object> map) {
		getNodeExtras().setMap((Map<Component2, Object>) map);
	}
	
	@Nonnull
	public final CapacityMap<Component2, Object> getNodeMeta() {
		// Bound under Keys.TARGET_PORT_GROUP.
		return nodeMeta != null ? nodeMeta
				: (nodeMeta = new CapacityMap<>(Object.class));
	}
	
	public final void setNodeMeta(final @Nonnull CapacityMap<Component2, Object> meta) {
		this.nodeMeta = meta;
	}
	
	public final void addNodeMetaFunction(final @Nullable Function<Component2, ? extends Object> function) {
		getNodeMeta().setFunction((Function<Component2, Object>) function);
	}
	
	public final void addNodeMetaValue(final @Nonnull KeyValueAccess<Component2, ? extends Object> access) {
		getNodeMeta().setMapper((KeyValueAccess<Component2, Object>) access);
	}
	
	public final void addNodeMeta(final @Nullable Object meta) {
		getNodeMeta().setValue(meta);
	}
	
	public final void addNodeMetaMap(
			final @Nullable Map<Component2, ? extends Object> map) {
		getNodeMeta().setMap((Map<Component2, Object>) map);
	}
	
	@Nonnull
	public final NodeCacheMap<Component2, RoutingOptions> getNodeCaches() {
		// Built without a class token, and this class has no add methods for it. It is filled only
		// through the instance this getter returns, or replaced through setNodeCaches.
		return nodeCaches != null ? nodeCaches
				: (nodeCaches = new NodeCacheMap<>());
	}
	
	public final void setNodeCaches(
			final @Nonnull NodeCacheMap<Component2, RoutingOptions> caches) {
		this.nodeCaches = caches;
	}

	@Nullable public final CachedState getStyle() {
		// setStyle(null) only clears the field. The next call here builds a fresh CachedState, but
		// if no getter runs before configure, null is what gets bound.
		return style != null ? style
				: (style = new CachedState());
	}
	
	public final void setStyle(final @Nullable CachedState style) {
		this.style = style;
	}

	@Nonnull public final Canvas getContext() {
		// Creating the Canvas here also makes configure pass its arguments on to it. Until then,
		// configure skips the context entirely.
		return context != null ? context
				: (context = new Canvas());
	}
	
	public final void setContext(final @Nonnull Canvas context) {
		this.context = context;
	}

	@Nonnull public final CapacityMap<Binding, PathValue> getPathValues() {
		// Bound under Output.LABELS_KEY, keyed by Binding like the path weights and path filters.
		return pathValues != null ? pathValues
				: (pathValues = new CapacityMap<>(PathValue.class));
	}

	public final void setPathValues(
			final @Nonnull CapacityMap<Binding, PathValue> values) {
		this.pathValues = values;
	}

	public final void addPathValueFunction(
			final @Nullable Function<Binding, ? extends PathValue> function) {
		// The unchecked cast narrows the wildcard result type to PathValue, in the same way as the
		// other function setters.
		getPathValues().setFunction((Function<Binding, PathValue>) function);
	}

	public final void addPathValueValue(final @Nonnull KeyValueAccess<Binding, ? extends PathValue> access) {
		getPathValues().setMapper((KeyValueAccess<Binding, PathValue>) access);
	}

	public final void addPathValue(final @Nullable PathValue value) {
		getPathValues().setValue(value);
	}

	public final void addPathValueMap(final @Nullable Map<Binding, ? extends PathValue> map) {
		getPathValues().setMap((Map<Binding, PathValue>) map);
	}

	// Registers every field under its key; fields never created are passed on as null.
	@Override@Deprecated@Marker
	protected void configure(final Output layer, final Layouter buffer, final NodeCopier model) {
		// The two filter lists go through bindWithDefault with the same keys their getters attach
		// as flags.
		bindWithDefault(layer, FilterMode.affectedEdgesKey, nodeFilters);
		bindWithDefault(layer, FilterMode.affectedNodesKey, edgeFilters);
		// The path set goes through bindItems instead, with the key it never received when it was
		// created.
		bindItems(layer, PathKind.ignoredLabelsKey, pathFilters);
		// Each CapacityMap is bound with bindMapping, and the field is read directly, not through
		// its getter. An untouched map therefore reaches bindMapping as null and is not created by
		// this call.
		bindMapping(layer, Settings.EDGE_LAYOUT_KEY, nodeLabels);
		bindMapping(layer, Settings.WEIGHT_KEY, pathWeights);
		bindMapping(layer, EdgeType.KEY, edgeTypes);
		bindMapping(layer, Keys.SOURCE_PORT_CONSTRAINT_KEY, nodeStyles);
		bindMapping(layer, Keys.TARGET_PORT_CONSTRAINT_KEY, nodeColors);
		bindMapping(layer, Keys.SOURCE_PORT_KEY, nodeGroups);
		bindMapping(layer, Keys.TARGET_PORT_KEY, nodeTags);
		bindMapping(layer, EdgeLabel2.NODE_CANDIDATES_KEY, edgeLabels);
		bindMapping(layer, Keys.SOURCE_GROUP_KEY, nodeData);
		bindMapping(layer, Keys.TARGET_GROUP_KEY, nodeExtras);
		bindMapping(layer, Keys.SOURCE_PORT_GROUP, nodeValues);
		bindMapping(layer, Keys.TARGET_PORT_GROUP, nodeMeta);
		bindMapping(layer, Output.LABELS_KEY, pathValues);
		// nodeCaches is asked to collect values only once it exists. It gets null as its third
		// argument, and the key is cast to raw TypeKey so its generic type does not have to match.
		if(nodeCaches != null) {
			nodeCaches.collectIndexedValues(layer, buffer, null, (TypeKey) Settings.BUS_DESCRIPTOR_KEY);
		}
		// The style is bound with bindValue whether or not it is null.
		bindValue(layer, CachedState.KEY, style);
		if(context != null) {
			// The context receives the same layer, buffer and model, so its own bindings go onto
			// the same Output as the ones above.
			context.configure(layer, buffer, model);
		}
	}

}
