/*
 * Holds the configuration of a Bindings subclass in eleven fields: three node sets, six capacity
 * maps, a cached settings state and a canvas of extras. Each getter creates its holder on first
 * use, and the add and put methods fill it through that getter with matchers, predicates,
 * iterables, single items, functions, mappers, constant values or maps. configure later reads the
 * fields directly and registers each one with the Output under a fixed key, while the canvas
 * configures itself. All configuration therefore has to happen before configure runs, and only the
 * holders that were created or set by then carry content.
 */
package app.geometry.solver;

import app.binding.Component2;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.CachedState;
import app.layout.Attribute;
import app.layout.Bindings;
import app.layout.CapacityMap;
import app.layout.EdgeLabel;
import app.layout.EdgeType;
import app.layout.Keys;
import app.layout.Layouter;
import app.layout.NodeCopier;
import app.layout.NodeSet;
import app.layout.Output;
import app.layout.Canvas;
import app.util.Marker;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FeatureSelector extends Bindings {

    /**
     * Every field starts null and is either created by its getter or replaced by its setter;
     * configure passes these references as they stand.
     */
    private NodeSet<Node2> items;
    private NodeSet<Component2> nodes;
    private NodeSet<Component2> edges;
    private CapacityMap<Node2, Object> itemAttributes;
    private CapacityMap<Node2, EdgeType> itemLocations;
    private CapacityMap<Component2, EdgeLabel> nodeValues;
    private CapacityMap<Component2, EdgeLabel> edgeValues;
    private CapacityMap<Component2, Collection<Attribute>> nodeAttributes;
    private CapacityMap<Component2, Collection<Attribute>> edgeAttributes;
    private CachedState settings;
    private Canvas extras;

    /**
     * Lazy creation: the first call stores a new empty NodeSet, and later calls return that same
     * instance until setItems replaces it.
     */
    @Nonnull
    public final NodeSet<Node2> getItems() {
        if (items != null) return items;
        else {
            items = new NodeSet<Node2>();
            return items;
        }
    }

    public final void setItems(@Nonnull NodeSet<Node2> items) {
        this.items = items;
    }

    /**
     * Like the other add methods in this class, this forwards to a setter on the holder obtained
     * from the lazy getter, so the holder exists after the call. Whether a second call adds to or
     * replaces an earlier entry depends on NodeSet.
     */
    public final void addItemFilter(@Nullable KeyValueAccess<Node2, Boolean> filter) {
        getItems().setMatcher(filter);
    }

    public final void addItemsMatching(@Nullable Predicate<Node2> filter) {
        getItems().setPredicate(filter);
    }

    public final void addItems(@Nullable Iterable<Node2> values) {
        getItems().setIterable(values);
    }

    public final void addItem(@Nullable Node2 value) {
        getItems().setItem(value);
    }

    /**
     * Same lazy pattern as getItems, applied to the set of nodes.
     */
    @Nonnull
    public final NodeSet<Component2> getNodes() {
        if (nodes != null) return nodes;
        else {
            nodes = new NodeSet<Component2>();
            return nodes;
        }
    }

    public final void setNodes(@Nonnull NodeSet<Component2> nodes) {
        this.nodes = nodes;
    }

    /**
     * Item-style forwarding for nodes: a KeyValueAccess matcher, a Predicate, an Iterable and a
     * single value each go to their own NodeSet setter.
     */
    public final void addNodeFilter(@Nullable KeyValueAccess<Component2, Boolean> filter) {
        getNodes().setMatcher(filter);
    }

    public final void addNodesMatching(@Nullable Predicate<Component2> filter) {
        getNodes().setPredicate(filter);
    }

    public final void addNodes(@Nullable Iterable<Component2> values) {
        getNodes().setIterable(values);
    }

    public final void addNode(@Nullable Component2 value) {
        getNodes().setItem(value);
    }

    /**
     * Same lazy pattern for edges; the edge methods below mirror the node methods one for one.
     */
    @Nonnull
    public final NodeSet<Component2> getEdges() {
        if (edges != null) return edges;
        else {
            edges = new NodeSet<Component2>();
            return edges;
        }
    }

    public final void setEdges(@Nonnull NodeSet<Component2> edges) {
        this.edges = edges;
    }

    public final void addEdgeFilter(@Nullable KeyValueAccess<Component2, Boolean> filter) {
        getEdges().setMatcher(filter);
    }

    public final void addEdgesMatching(@Nullable Predicate<Component2> filter) {
        getEdges().setPredicate(filter);
    }

    public final void addEdges(@Nullable Iterable<Component2> values) {
        getEdges().setIterable(values);
    }

    public final void addEdge(@Nullable Component2 value) {
        getEdges().setItem(value);
    }

    /**
     * The map is built with Object.class as its value class; the other maps pass EdgeType,
     * EdgeLabel or Collection in the same position.
     */
    @Nonnull
    public final CapacityMap<Node2, Object> getItemAttributes() {
        if (itemAttributes != null) return itemAttributes;
        else {
            itemAttributes = new CapacityMap<Node2, Object>(Object.class);
            return itemAttributes;
        }
    }

    public final void setItemAttributes(@Nonnull CapacityMap<Node2, Object> itemAttributes) {
        this.itemAttributes = itemAttributes;
    }

    public final void addItemAttributeFunction(@Nullable Function<Node2, ? extends Object> mapping) {
        // Unchecked cast from the wildcard type to Function<Node2, Object>. Generics are erased at
        // run time, so the cast cannot fail here.
        getItemAttributes().setFunction((Function<Node2, Object>) mapping);
    }

    public final void addItemAttributeFilter(@Nonnull KeyValueAccess<Node2, ? extends Object> filter) {
        // Same unchecked widening as above, applied to a mapper.
        getItemAttributes().setMapper((KeyValueAccess<Node2, Object>) filter);
    }

    public final void addItemAttribute(@Nullable Object value) {
        getItemAttributes().setValue(value);
    }

    public final void putItemAttributes(@Nullable Map<Node2, ? extends Object> from) {
        // A map of any subtype is stored as Map<Node2, Object> through an unchecked cast; the
        // setMap call receives the same reference.
        getItemAttributes().setMap((Map<Node2, Object>) from);
    }

    /**
     * Lazily creates a map from items to EdgeType values; configure binds it under EdgeType.KEY.
     */
    @Nonnull
    public final CapacityMap<Node2, EdgeType> getItemLocations() {
        if (itemLocations != null) return itemLocations;
        else {
            itemLocations = new CapacityMap<Node2, EdgeType>(EdgeType.class);
            return itemLocations;
        }
    }

    public final void setItemLocations(@Nonnull CapacityMap<Node2, EdgeType> itemLocations) {
        this.itemLocations = itemLocations;
    }

    public final void addItemLocationFunction(@Nullable Function<Node2, ? extends EdgeType> mapping) {
        getItemLocations().setFunction((Function<Node2, EdgeType>) mapping);
    }

    public final void addItemLocationFilter(@Nonnull KeyValueAccess<Node2, ? extends EdgeType> filter) {
        getItemLocations().setMapper((KeyValueAccess<Node2, EdgeType>) filter);
    }

    public final void addItemLocation(@Nullable EdgeType value) {
        getItemLocations().setValue(value);
    }

    public final void putItemLocations(@Nullable Map<Node2, ? extends EdgeType> from) {
        getItemLocations().setMap((Map<Node2, EdgeType>) from);
    }

    /**
     * Node values are bound under Keys.SOURCE_PORT_CONSTRAINT_KEY and edge values under
     * Keys.TARGET_PORT_CONSTRAINT_KEY, so the node and edge names fix only which key each map
     * reaches.
     */
    @Nonnull
    public final CapacityMap<Component2, EdgeLabel> getNodeValues() {
        if (nodeValues != null) return nodeValues;
        else {
            nodeValues =
                new CapacityMap<Component2, EdgeLabel>(EdgeLabel.class);
            return nodeValues;
        }
    }

    public final void setNodeValues(@Nonnull CapacityMap<Component2, EdgeLabel> nodeValues) {
        this.nodeValues = nodeValues;
    }

    public final void addNodeValueFunction(@Nullable Function<Component2, ? extends EdgeLabel> mapping) {
        getNodeValues().setFunction((Function<Component2, EdgeLabel>) mapping);
    }

    public final void addNodeValueFilter(@Nonnull KeyValueAccess<Component2, ? extends EdgeLabel> filter) {
        getNodeValues().setMapper((KeyValueAccess<Component2, EdgeLabel>) filter);
    }

    public final void addNodeValue(@Nullable EdgeLabel value) {
        getNodeValues().setValue(value);
    }

    public final void putNodeValues(@Nullable Map<Component2, ? extends EdgeLabel> from) {
        getNodeValues().setMap((Map<Component2, EdgeLabel>) from);
    }

    @Nonnull
    public final CapacityMap<Component2, EdgeLabel> getEdgeValues() {
        if (edgeValues != null) return edgeValues;
        else {
            edgeValues = new CapacityMap<Component2, EdgeLabel>(EdgeLabel.class);
            return edgeValues;
        }
    }

    public final void setEdgeValues(@Nonnull CapacityMap<Component2, EdgeLabel> edgeValues) {
        this.edgeValues = edgeValues;
    }

    public final void addEdgeValueFunction(@Nullable Function<Component2, ? extends EdgeLabel> mapping) {
        getEdgeValues().setFunction((Function<Component2, EdgeLabel>) mapping);
    }

    public final void addEdgeValueFilter(@Nonnull KeyValueAccess<Component2, ? extends EdgeLabel> filter) {
        getEdgeValues().setMapper((KeyValueAccess<Component2, EdgeLabel>) filter);
    }

    public final void addEdgeValue(@Nullable EdgeLabel value) {
        getEdgeValues().setValue(value);
    }

    public final void putEdgeValues(@Nullable Map<Component2, ? extends EdgeLabel> from) {
        getEdgeValues().setMap((Map<Component2, EdgeLabel>) from);
    }

    @Nonnull
    public final CapacityMap<Component2, Collection<Attribute>> getNodeAttributes() {
        if (nodeAttributes != null) return nodeAttributes;
        else {
            // The raw Class cast lets Collection.class stand in for the generic value type
            // Collection<Attribute>, which has no class literal of its own.
            nodeAttributes =
                new CapacityMap<Component2, Collection<Attribute>>((Class) Collection.class);
            return nodeAttributes;
        }
    }

    public final void setNodeAttributes(@Nonnull CapacityMap<Component2, Collection<Attribute>> nodeAttributes) {
        this.nodeAttributes = nodeAttributes;
    }

    public final void addNodeAttributeFunction(@Nullable Function<Component2, ? extends Collection<? extends Attribute>> mapping) {
        // The raw Function cast accepts any collection of Attribute subtypes; the element type is
        // not checked when the mapping is stored.
        getNodeAttributes().setFunction((Function)mapping);
    }

    public final void addNodeAttributeFilter(@Nonnull KeyValueAccess<Component2, ? extends Collection<? extends Attribute>> filter) {
        getNodeAttributes().setMapper((KeyValueAccess)filter);
    }

    public final void addNodeAttribute(@Nullable Collection<Attribute> value) {
        getNodeAttributes().setValue(value);
    }

    public final void putNodeAttributes(@Nullable Map<Component2, ? extends Collection<? extends Attribute>> from) {
        getNodeAttributes().setMap((Map)from);
    }

    /**
     * Same as getNodeAttributes, but configure binds this map under Keys.TARGET_PORT_KEY instead
     * of Keys.SOURCE_PORT_KEY.
     */
    @Nonnull
    public final CapacityMap<Component2, Collection<Attribute>> getEdgeAttributes() {
        if (edgeAttributes != null) return edgeAttributes;
        else {
            edgeAttributes =
                new CapacityMap<Component2, Collection<Attribute>>((Class) Collection.class);
            return edgeAttributes;
        }
    }

    public final void setEdgeAttributes(@Nonnull CapacityMap<Component2, Collection<Attribute>> edgeAttributes) {
        this.edgeAttributes = edgeAttributes;
    }

    public final void addEdgeAttributeFunction(@Nullable Function<Component2, ? extends Collection<? extends Attribute>> mapping) {
        getEdgeAttributes().setFunction((Function)mapping);
    }

    public final void addEdgeAttributeFilter(@Nonnull KeyValueAccess<Component2, ? extends Collection<? extends Attribute>> filter) {
        getEdgeAttributes().setMapper((KeyValueAccess)filter);
    }

    public final void addEdgeAttribute(@Nullable Collection<Attribute> value) {
        getEdgeAttributes().setValue(value);
    }

    public final void putEdgeAttributes(@Nullable Map<Component2, ? extends Collection<? extends Attribute>> from) {
        getEdgeAttributes().setMap((Map)from);
    }

    /**
     * Marked nullable, although the getter itself always returns an instance: after
     * setSettings(null) the next call creates a fresh CachedState.
     */
    @Nullable
    public final CachedState getSettings() {
        if (settings != null) return settings;
        else {
            settings = new CachedState();
            return settings;
        }
    }

    /**
     * Accepts null, which only resets the lazy state; configure binds whatever reference is stored
     * at that moment.
     */
    public final void setSettings(@Nullable CachedState settings) {
        this.settings = settings;
    }

    /**
     * Lazily creates the canvas, whose own configure is invoked at the end of this class's
     * configure.
     */
    @Nonnull
    public final Canvas getExtras() {
        if (extras != null) return extras;
        else {
            extras = new Canvas();
            return extras;
        }
    }

    public final void setExtras(@Nonnull Canvas extras) {
        this.extras = extras;
    }

    // Registers every configured value under its key; extras configure themselves.
    @Deprecated
    @Marker
    @Override
    protected void configure(Output output, Layouter layouter,
        NodeCopier nodeCopier) {
        // Reads the fields, not the getters, so a holder never requested or set reaches bindItems
        // or bindMapping as null.
        bindItems(output, FieldNames.ITEMS_KEY, items);
        bindItems(output, FieldNames.NODES_KEY, nodes);
        bindItems(output, FieldNames.EDGES_KEY, edges);
        bindMapping(output, FieldNames.ITEM_ATTRIBUTES_KEY, itemAttributes);
        // The mapping from field to key is fixed here: item locations go under EdgeType.KEY, and
        // the four Component2 maps go under the source and target port keys.
        bindMapping(output, EdgeType.KEY, itemLocations);
        bindMapping(output, Keys.SOURCE_PORT_CONSTRAINT_KEY, nodeValues);
        bindMapping(output, Keys.TARGET_PORT_CONSTRAINT_KEY, edgeValues);
        bindMapping(output, Keys.SOURCE_PORT_KEY, nodeAttributes);
        bindMapping(output, Keys.TARGET_PORT_KEY, edgeAttributes);
        // Settings are bound as a single value under CachedState.KEY rather than as a mapping.
        bindValue(output, CachedState.KEY, settings);
        // The canvas receives the same output, layouter and node copier and configures itself
        // after every other binding.
        if (extras != null) extras.configure(output, layouter, nodeCopier);
    }
}
