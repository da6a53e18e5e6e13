/*
 * Keeps one lazily created container per layout property: value maps keyed by node, component or
 * binding, three node sets, a group store, a cached state and a plain value accessor. Small put
 * and add helpers fetch the container through its getter and forward to one of its own setters. A
 * getter creates its container on first use and caches it, so every helper call reaches the same
 * instance until a setter swaps it. configure reads the fields directly rather than the getters,
 * so a property never touched is handed to the adapter as null.
 */
package app.graph.layout.options;

import app.binding.Binding;
import app.binding.Component2;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.CachedState;
import app.graph2.Edge;
import app.layout.Bindings;
import app.layout.CapacityMap;
import app.layout.EdgeLabel;
import app.layout.EdgeType;
import app.layout.FilterMode;
import app.layout.PathValue;
import app.layout.Layouter;
import app.layout.NodeCopier;
import app.layout.NodeStore;
import app.layout.NodeSet;
import app.layout.Output;
import app.layout.Keys;
import app.util.Marker;

import java.util.Comparator;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds lazily created property maps and sets and registers them with an
 * output adapter under their keys.
 */
public class LayoutProperties extends Bindings {
	/**
	 * Bound under the layout region key in configure; null until getNumbers or setNumbers runs.
	 */
	private CapacityMap<Node2, Link> numbers;
	private CapacityMap<Node2, NodeCallback> texts;
	private CapacityMap<Node2, Comparator<Component2>> orderings;
	private CapacityMap<Node2, EdgeType> shapes;
	private CapacityMap<Node2, Object> values;
	private CapacityMap<Component2, EdgeLabel> edgeStyles;
	private CapacityMap<Component2, EdgeLabel> portStyles;
	private NodeSet<Node2> nodeFilters;
	private NodeSet<Node2> hiddenNodes;
	private NodeSet<Node2> fixedNodes;
	private CapacityMap<Node2, Integer> levels;
	private CachedState bounds;
	private NodeStore<Node2> groups;
	private CapacityMap<Binding, PathValue> points;
	
	/**
	 * Unlike the other members it has no lazy creation; it stays null until setValueFunction is
	 * called.
	 */
	private KeyValueAccess<Node2, Object> valueFunction;

	private CapacityMap<Component2, Integer> edgeWeights;

	@Nonnull
	public final CapacityMap<Node2, Link> getNumbers() {
		// Returns the cached map, or builds one with Link.class as its value type and caches it,
		// so later helper calls write into that same map.
		CapacityMap<Node2, Link> result;
		if (numbers != null) {
			result = numbers;
		} else {
			result = new CapacityMap<Node2, Link>(Link.class);
			numbers = result;
		}
		return result;
	}

	/**
	 * Replaces the cached map; helpers called afterwards write into the new one. Passing null
	 * despite the annotation makes the next getter build a fresh empty map.
	 */
	public final void setNumbers(@Nonnull CapacityMap<Node2, Link> value) {
		numbers = value;
	}

	public final void putNumbersFunction(@Nullable Function<Node2, ? extends Link> function) {
		// The cast from a wildcard function to Function<Node2, Link> is unchecked; the compiler
		// only drops the wildcard and nothing is checked at runtime here.
		getNumbers().setFunction((Function<Node2, Link>) function);
	}

	
	public final void putNumbersProperty(@Nonnull KeyValueAccess<Node2, ? extends Link> mapper) {
		getNumbers().setMapper((KeyValueAccess<Node2, Link>) mapper);
	}
	
	public final void addNumber(@Nullable Link value) {
		// Hands a single value, with no node key, to the map's setValue.
		getNumbers().setValue(value);
	}

	public final void putAllNumbers(@Nullable Map<Node2, ? extends Link> map) {
		// The map is cast to the exact type parameters and forwarded as is, including null.
		getNumbers().setMap((Map<Node2, Link>) map);
	}

	
	@Nonnull
	public final CapacityMap<Node2, NodeCallback> getTexts() {
		CapacityMap<Node2, NodeCallback> result;
		if (texts != null) {
			result = texts;
		} else {
			// NodeCallback.class is the value type token for the text map.
			result = new CapacityMap<Node2, NodeCallback>(NodeCallback.class);
			texts = result;
		}
		return result;
	}

	public final void setTexts(@Nonnull CapacityMap<Node2, NodeCallback> value) {
		texts = value;
	}


	public final void putTextsFunction(@Nullable Function<Node2, ? extends NodeCallback> function) {
		getTexts().setFunction((Function<Node2, NodeCallback>) function);
	}


	public final void putTextsProperty(@Nonnull KeyValueAccess<Node2, ? extends NodeCallback> mapper) {
		getTexts().setMapper((KeyValueAccess<Node2, NodeCallback>) mapper);
	}
	
	public final void addText(@Nullable NodeCallback value) {
		getTexts().setValue(value);
	}

	public final void putAllTexts(@Nullable Map<Node2, ? extends NodeCallback> map) {
		getTexts().setMap((Map<Node2, NodeCallback>) map);
	}

	
	@Nonnull
	public final CapacityMap<Node2, Comparator<Component2>> getOrderings() {
		// A raw CapacityMap is used because Comparator<Component2> has no class literal;
		// Comparator.class is the nearest token, and the generic type returns only through the
		// unchecked assignment to the return type.
		CapacityMap result;
		if (orderings != null) {
			result = orderings;
		} else {
			result = new CapacityMap<>(Comparator.class);
			orderings = result;
		}
		return result;
	}

	public final void setOrderings(@Nonnull CapacityMap<Node2, Comparator<Component2>> value) {
		orderings = value;
	}


	public final void putOrderingsFunction(@Nullable Function<Node2, ? extends Comparator<? extends Component2>> function) {
		// The double cast through raw Function is needed because a Comparator<? extends
		// Component2> result cannot be cast directly to Comparator<Component2>; only the erased
		// type lets the compiler accept it.
		getOrderings().setFunction((Function<Node2, Comparator<Component2>>) (Function) function);
	}


	public final void putOrderingsProperty(@Nonnull KeyValueAccess<Node2, ? extends Comparator<? extends Component2>> mapper) {
		// Same raw intermediate cast as for the function, here for a key-value accessor.
		getOrderings().setMapper((KeyValueAccess<Node2, Comparator<Component2>>) (KeyValueAccess) mapper);
	}
	
	public final void addOrdering(@Nullable Comparator<Component2> value) {
		getOrderings().setValue(value);
	}

	public final void putAllOrderings(@Nullable Map<Node2, ? extends Comparator<? extends Component2>> map) {
		// Raw Map in the middle for the same reason as the function and accessor variants.
		getOrderings().setMap((Map<Node2, Comparator<Component2>>) (Map) map);
	}

	
	@Nonnull
	public final CapacityMap<Node2, EdgeType> getShapes() {
		CapacityMap<Node2, EdgeType> result;
		if (shapes != null) {
			result = shapes;
		} else {
			// EdgeType.class is the value type token; configure binds this map under EdgeType.KEY.
			result = new CapacityMap<Node2, EdgeType>(EdgeType.class);
			shapes = result;
		}
		return result;
	}

	public final void setShapes(@Nonnull CapacityMap<Node2, EdgeType> value) {
		shapes = value;
	}


	public final void putShapesFunction(@Nullable Function<Node2, ? extends EdgeType> function) {
		getShapes().setFunction((Function<Node2, EdgeType>) function);
	}


	public final void putShapesProperty(@Nonnull KeyValueAccess<Node2, ? extends EdgeType> mapper) {
		getShapes().setMapper((KeyValueAccess<Node2, EdgeType>) mapper);
	}
	
	public final void addShape(@Nullable EdgeType value) {
		getShapes().setValue(value);
	}

	public final void putAllShapes(@Nullable Map<Node2, ? extends EdgeType> map) {
		getShapes().setMap((Map<Node2, EdgeType>) map);
	}

	
	@Nonnull
	public final CapacityMap<Node2, Object> getValues() {
		CapacityMap<Node2, Object> result;
		if (values != null) {
			result = values;
		} else {
			// The Object.class token matches the map's Object value parameter.
			result = new CapacityMap<Node2, Object>(Object.class);
			values = result;
		}
		return result;
	}

	public final void setValues(@Nonnull CapacityMap<Node2, Object> value) {
		values = value;
	}


	/**
	 * A function over Node2 producing any subtype of Object is narrowed by an unchecked cast to
	 * Function<Node2, Object>.
	 */
	public final void putValuesFunction(@Nullable Function<Node2, ? extends Object> function) {
		getValues().setFunction((Function<Node2, Object>) function);
	}


	public final void putValuesProperty(@Nonnull KeyValueAccess<Node2, ? extends Object> mapper) {
		getValues().setMapper((KeyValueAccess<Node2, Object>) mapper);
	}
	
	public final void addValue(@Nullable Object value) {
		getValues().setValue(value);
	}

	public final void putAllValues(@Nullable Map<Node2, ? extends Object> map) {
		getValues().setMap((Map<Node2, Object>) map);
	}

	
	@Nonnull
	public final CapacityMap<Component2, EdgeLabel> getEdgeStyles() {
		// Edge styles and port styles are two separate maps of the same type; configure binds them
		// to the source and the target port constraint keys respectively.
		CapacityMap<Component2, EdgeLabel> result;
		if (edgeStyles != null) {
			result = edgeStyles;
		} else {
			result = new CapacityMap<Component2, EdgeLabel>(EdgeLabel.class);
			edgeStyles = result;
		}
		return result;
	}

	public final void setEdgeStyles(@Nonnull CapacityMap<Component2, EdgeLabel> value) {
		edgeStyles = value;
	}


	public final void putEdgeStylesFunction(@Nullable Function<Component2, ? extends EdgeLabel> function) {
		getEdgeStyles().setFunction((Function<Component2, EdgeLabel>) function);
	}


	public final void putEdgeStylesProperty(@Nonnull KeyValueAccess<Component2, ? extends EdgeLabel> mapper) {
		getEdgeStyles().setMapper((KeyValueAccess<Component2, EdgeLabel>) mapper);
	}
	
	public final void addEdgeStyle(@Nullable EdgeLabel value) {
		getEdgeStyles().setValue(value);
	}

	public final void putAllEdgeStyles(@Nullable Map<Component2, ? extends EdgeLabel> map) {
		getEdgeStyles().setMap((Map<Component2, EdgeLabel>) map);
	}

	
	@Nonnull
	public final CapacityMap<Component2, EdgeLabel> getPortStyles() {
		CapacityMap<Component2, EdgeLabel> result;
		if (portStyles != null) {
			result = portStyles;
		} else {
			result = new CapacityMap<Component2, EdgeLabel>(EdgeLabel.class);
			portStyles = result;
		}
		return result;
	}

	public final void setPortStyles(@Nonnull CapacityMap<Component2, EdgeLabel> value) {
		portStyles = value;
	}


	public final void putPortStylesFunction(@Nullable Function<Component2, ? extends EdgeLabel> function) {
		getPortStyles().setFunction((Function<Component2, EdgeLabel>) function);
	}


	public final void putPortStylesProperty(@Nonnull KeyValueAccess<Component2, ? extends EdgeLabel> mapper) {
		getPortStyles().setMapper((KeyValueAccess<Component2, EdgeLabel>) mapper);
	}
	
	public final void addPortStyle(@Nullable EdgeLabel value) {
		getPortStyles().setValue(value);
	}

	public final void putAllPortStyles(@Nullable Map<Component2, ? extends EdgeLabel> map) {
		getPortStyles().setMap((Map<Component2, EdgeLabel>) map);
	}

	
	@Nonnull
	public final NodeSet<Node2> getNodeFilters() {
		// Node sets are built empty, with no type token, unlike the maps.
		NodeSet<Node2> result;
		if (nodeFilters != null) {
			result = nodeFilters;
		} else {
			result = new NodeSet<Node2>();
			nodeFilters = result;
		}
		return result;
	}

	public final void setNodeFilters(@Nonnull NodeSet<Node2> value) {
		nodeFilters = value;
	}

	
	/**
	 * The four node-set helpers each forward to a distinct setter: a boolean accessor, a
	 * predicate, an iterable of nodes or a single node.
	 */
	public final void addNodeFilterProperty(@Nullable KeyValueAccess<Node2, Boolean> matcher) {
		getNodeFilters().setMatcher(matcher);
	}
	
	public final void addNodeFilterPredicate(@Nullable Predicate<Node2> p) {
		getNodeFilters().setPredicate(p);
	}
	
	public final void addNodeFilters(@Nullable Iterable<Node2> nodes) {
		getNodeFilters().setIterable(nodes);
	}
	
	public final void addNodeFilter(@Nullable Node2 element) {
		getNodeFilters().setItem(element);
	}
	
		
	@Nonnull
	public final NodeSet<Node2> getHiddenNodes() {
		NodeSet<Node2> result;
		if (hiddenNodes != null) {
			result = hiddenNodes;
		} else {
			result = new NodeSet<Node2>();
			hiddenNodes = result;
		}
		return result;
	}

	public final void setHiddenNodes(@Nonnull NodeSet<Node2> value) {
		hiddenNodes = value;
	}

	
	public final void addHiddenNodesProperty(@Nullable KeyValueAccess<Node2, Boolean> matcher) {
		// Same four routes as the filter set, here for the set bound under the partition
		// layouter's placer key.
		getHiddenNodes().setMatcher(matcher);
	}
	
	public final void addHiddenNodesPredicate(@Nullable Predicate<Node2> p) {
		getHiddenNodes().setPredicate(p);
	}
	
	public final void addHiddenNodesAll(@Nullable Iterable<Node2> nodes) {
		getHiddenNodes().setIterable(nodes);
	}
	
	public final void addHiddenNode(@Nullable Node2 element) {
		getHiddenNodes().setItem(element);
	}
	
		
	@Nonnull
	public final NodeSet<Node2> getFixedNodes() {
		NodeSet<Node2> result;
		if (fixedNodes != null) {
			result = fixedNodes;
		} else {
			result = new NodeSet<Node2>();
			fixedNodes = result;
		}
		return result;
	}

	public final void setFixedNodes(@Nonnull NodeSet<Node2> value) {
		fixedNodes = value;
	}

	
	public final void addFixedNodesProperty(@Nullable KeyValueAccess<Node2, Boolean> matcher) {
		// Same four routes again, for the set bound under the left-right key in configure.
		getFixedNodes().setMatcher(matcher);
	}
	
	public final void addFixedNodesPredicate(@Nullable Predicate<Node2> p) {
		getFixedNodes().setPredicate(p);
	}
	
	public final void addFixedNodesAll(@Nullable Iterable<Node2> nodes) {
		getFixedNodes().setIterable(nodes);
	}
	
	public final void addFixedNode(@Nullable Node2 element) {
		getFixedNodes().setItem(element);
	}
	
		
	@Nonnull
	public final CapacityMap<Node2, Integer> getLevels() {
		CapacityMap<Node2, Integer> result;
		if (levels != null) {
			result = levels;
		} else {
			result = new CapacityMap<Node2, Integer>(Integer.class);
			levels = result;
		}
		return result;
	}

	public final void setLevels(@Nonnull CapacityMap<Node2, Integer> value) {
		levels = value;
	}

	/**
	 * No wildcard here, so no cast is needed; the function must already produce Integer.
	 */
	public final void putLevelsFunction(@Nullable Function<Node2, Integer> function) {
		getLevels().setFunction(function);
	}
	
	public final void putLevelsProperty(@Nonnull KeyValueAccess<Node2, Integer> mapper) {
		getLevels().setMapper(mapper);
	}

	public final void addLevel(int value) {
		// The int is boxed to Integer for setValue.
		getLevels().setValue(value);
	}

	public final void putAllLevels(@Nullable Map<Node2, Integer> map) {
		getLevels().setMap(map);
	}

	
	@Nullable
	public final CachedState getBounds() {
		// Creates a CachedState on first call like the other getters, yet configure reads the
		// field, which stays null if this getter was never called.
		CachedState result;
		if (bounds != null) {
			result = bounds;
		} else {
			result = new CachedState();
			bounds = result;
		}
		return result;
	}

	/**
	 * Accepts null; the next getBounds call then builds a fresh state, while configure would bind
	 * null.
	 */
	public final void setBounds(@Nullable CachedState value) {
		bounds = value;
	}


	@Nonnull
	public final NodeStore<Node2> getGroups() {
		// Groups live in a NodeStore, which takes nodes through add and addAll plus a predicate,
		// not through the single-value setters the node sets use.
		NodeStore<Node2> result;
		if (groups != null) {
			result = groups;
		} else {
			result = new NodeStore<Node2>();
			groups = result;
		}
		return result;
	}

	public final void setGroups(@Nonnull NodeStore<Node2> value) {
		groups = value;
	}


	public final void addGroup(@Nullable Node2 node) {
		// Adds one node to the store, whereas the set helpers above pass their argument to a
		// setter.
		getGroups().add(node);
	}
	
	public final void addGroupPredicate(@Nullable Predicate<Node2> p) {
		getGroups().setPredicate(p);
	}
	
	public final void addGroupsAll(@Nullable Iterable<Node2> nodes) {
		getGroups().addAll(nodes);
	}
	
	
	@Nonnull
	public final CapacityMap<Binding, PathValue> getPoints() {
		CapacityMap<Binding, PathValue> result;
		if (points != null) {
			result = points;
		} else {
			// Keyed by Binding rather than by node or component, with PathValue values; configure
			// binds it under the output labels key.
			result = new CapacityMap<Binding, PathValue>(PathValue.class);
			points = result;
		}
		return result;
	}

	public final void setPoints(@Nonnull CapacityMap<Binding, PathValue> value) {
		points = value;
	}

	public final void putPointsFunction(@Nullable Function<Binding, ? extends PathValue> function) {
		getPoints().setFunction((Function<Binding, PathValue>) function);
	}

	public final void putPointsProperty(@Nonnull KeyValueAccess<Binding, ? extends PathValue> mapper) {
		getPoints().setMapper((KeyValueAccess<Binding, PathValue>) mapper);
	}

	public final void addPoint(@Nullable PathValue value) {
		getPoints().setValue(value);
	}

	public final void putAllPoints(@Nullable Map<Binding, ? extends PathValue> map) {
		getPoints().setMap((Map<Binding, PathValue>) map);
	}

	@Nullable
	public final KeyValueAccess<Node2, Object> getValueFunction() {
		return valueFunction;
	}

	
	/**
	 * Stores the accessor directly; configure reads it back through getValueFunction.
	 */
	public final void setValueFunction(@Nullable KeyValueAccess<Node2, Object> function) {
		valueFunction = function;
	}

	@Nonnull
	public final CapacityMap<Component2, Integer> getEdgeWeights() {
		CapacityMap<Component2, Integer> result;
		if (edgeWeights != null) {
			result = edgeWeights;
		} else {
			// Keyed by Component2 with Integer values, built with Integer.class as its token like
			// the levels map.
			result = new CapacityMap<Component2, Integer>(Integer.class);
			edgeWeights = result;
		}
		return result;
	}

	public final void setEdgeWeights(@Nonnull CapacityMap<Component2, Integer> value) {
		edgeWeights = value;
	}

	public final void putEdgeWeightsFunction(@Nullable Function<Component2, Integer> function) {
		getEdgeWeights().setFunction(function);
	}

	public final void putEdgeWeightsProperty(@Nonnull KeyValueAccess<Component2, Integer> mapper) {
		getEdgeWeights().setMapper(mapper);
	}

	public final void addEdgeWeight(int value) {
		// The int is boxed to Integer before reaching setValue.
		getEdgeWeights().setValue(value);
	}

	public final void putAllEdgeWeights(@Nullable Map<Component2, Integer> map) {
		getEdgeWeights().setMap(map);
	}

	/**
	 * Registers every property with the adapter under its key.
	 */
	@Override
	@Deprecated
	@Marker
	protected void configure(Output adapter, Layouter layouter, NodeCopier copier) {
		bindMapping(adapter, Layout.REGION_KEY, numbers);
		bindMapping(adapter, Layout.PLACER_KEY, texts);
		// Groups are bound together with the adapter graph's nodes, which bindIterable receives
		// alongside the store.
		bindIterable(adapter, Layout.ROOT_NODE_OPTION, groups, adapter.getGraph().getNodes());
		// The key is cast to a graph2 TypeKey for bindComparator. The function maps each item back
		// through the copier: an Edge goes to getOriginal and the result is cast to Component2,
		// while any other item passes null to getOriginal.
		bindComparator(adapter, (app.graph2.TypeKey) Layout.COMPARATOR_KEY, orderings, new Function<Object, Component2>() {
			@Override
			public Component2 apply(Object item) {
				return (Component2) copier.getOriginal((item instanceof Edge) ? ((Edge) item) : null);
			}
		});
		bindMapping(adapter, EdgeType.KEY, shapes);
		bindMapping(adapter, FilterMode.nodeTypeKey, values);
		bindMapping(adapter, Keys.SOURCE_PORT_CONSTRAINT_KEY, edgeStyles);
		bindMapping(adapter, Keys.TARGET_PORT_CONSTRAINT_KEY, portStyles);
		bindItems(adapter, AssistantNodePlacer.assistantKey, nodeFilters);
		bindItems(adapter, PartitionLayouter.PLACER_KEY, hiddenNodes);
		// Fully qualified because this package's own Binding class is meant here, not the imported
		// app.binding.Binding.
		bindItems(adapter, app.graph.layout.options.Binding.LEFT_RIGHT_DP_KEY, fixedNodes);
		bindMapping(adapter, NodeOrderComparer.NODE_ORDER_KEY, levels);
		// Bounds go through bindValue as one object rather than a per-element mapping.
		bindValue(adapter, CachedState.KEY, bounds);
		bindMapping(adapter, Output.LABELS_KEY, points);
		// Bound through bindStore; the getter returns null when no value function was set.
		bindStore(adapter, Alignment.verticalAlignmentKey, getValueFunction());
		bindMapping(adapter, Layout.edgeWeightsKey, edgeWeights);
	}
}
