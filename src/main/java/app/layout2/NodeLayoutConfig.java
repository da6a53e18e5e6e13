/*
 * Collects node and component settings for a layout and hands them to an Output in configure. Each
 * setting is held in a CapacityMap, a NodeSet, a CachedState or a Canvas, and its getter creates
 * that holder on first use. The add* and put* methods go through that getter and pass a function,
 * a KeyValueAccess mapping, a constant or a plain map to the matching setter of the holder. The
 * set* methods swap in a whole holder. configure then binds each holder to its own key and passes
 * its Output, Layouter and NodeCopier on to the nested Canvas when one exists.
 */
package app.layout2;

import app.binding.Component2;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.cache.index.NodeType;
import app.graph2.CachedState;
import app.layout.Bindings;
import app.layout.Canvas;
import app.layout.CapacityMap;
import app.layout.EdgeType;
import app.layout.FilterMode;
import app.layout.Keys;
import app.layout.Layouter;
import app.layout.NodeCopier;
import app.layout.NodeSet;
import app.layout.Output;
import app.util.Marker;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NodeLayoutConfig extends Bindings {
    /**
     * This is the only setting without a lazy getter: it stays null until setNodeMapping is
     * called, and configure binds it with bindStore rather than bindMapping.
     */
    private KeyValueAccess<Node2, Double> nodeMapping;
    private CapacityMap<Node2, NodeType> nodeTypes;
    private CapacityMap<Node2, EdgeType> nodeStyles;
    private CapacityMap<Node2, Object> nodeTags;
    private CapacityMap<Node2, Double> nodeWeights;
    private CapacityMap<Node2, Double> nodeRadii;
    private CapacityMap<Node2, Double> nodeScales;
    private CapacityMap<Node2, Object> nodeData;
    /**
     * The xOffsets, xTags, xLabels and xScales holders are keyed by Component2 rather than Node2.
     */
    private CapacityMap<Component2, Double> xOffsets;
    private CapacityMap<Component2, Object> xTags;
    private CapacityMap<Component2, Object> xLabels;
    private CapacityMap<Component2, Double> xScales;
    private CachedState config;
    private NodeSet<Node2> nodes;
    private Canvas layoutParams;
    
    @Nonnull
    public final NodeSet<Node2> getNodes() {
        // Creates the set on the first call and keeps it, so every later add* call works on that
        // same set until setNodes replaces it.
        return this.nodes != null ? this.nodes : (this.nodes = new NodeSet<>());
    }

    /**
     * Replacing the set drops whatever earlier add* calls put into the previous one, because
     * configure binds only the current field.
     */
    public final void setNodes(@Nonnull NodeSet<Node2> nodes) {
        this.nodes = nodes;
    }

    /**
     * These four helpers each call a different NodeSet setter (matcher, predicate, iterable,
     * single item) on the same lazily created set.
     */
    public final void addNodesWhere(@Nullable KeyValueAccess<Node2, Boolean> matcher) {
        getNodes().setMatcher(matcher);
    }

    public final void addNodesMatching(@Nullable Predicate<Node2> predicate) {
        getNodes().setPredicate(predicate);
    }
    
    public final void addNodeCollection(@Nullable Iterable<Node2> nodes) {
        getNodes().setIterable(nodes);
    }
    
    public final void addNode(@Nullable Node2 node) {
        getNodes().setItem(node);
    }

    @Nonnull
    public final CapacityMap<Component2, Double> getXScales() {
        // Uses the same lazy pattern as getNodes and sets no default value on the new map, unlike
        // the node type and radius getters.
        return this.xScales != null ? this.xScales : (this.xScales = new CapacityMap<>(Double.class));
    }

    public final void setXScales(@Nonnull CapacityMap<Component2, Double> scales) {
        this.xScales = scales;
    }

    public final void addXScaleFunction(@Nullable Function<Component2, Double> function) {
        getXScales().setFunction(function);
    }

    public final void addXScaleMapping(@Nonnull KeyValueAccess<Component2, Double> mapping) {
        getXScales().setMapper(mapping);
    }

    /**
     * The double is boxed to a Double before it reaches setValue, matching the Double value type
     * the map was built with.
     */
    public final void addXScale(double value) {
        getXScales().setValue(value);
    }

    public final void putXScales(@Nullable Map<Component2, Double> map) {
        getXScales().setMap(map);
    }

    @Nonnull
    public final CapacityMap<Node2, Double> getNodeScales() {
        return this.nodeScales != null ? this.nodeScales : (this.nodeScales = new CapacityMap<>(Double.class));
    }

    public final void setNodeScales(@Nonnull CapacityMap<Node2, Double> scales) {
        this.nodeScales = scales;
    }

    public final void addNodeScaleFunction(@Nullable Function<Node2, Double> function) {
        getNodeScales().setFunction(function);
    }

    public final void addNodeScaleMapping(@Nonnull KeyValueAccess<Node2, Double> mapping) {
        getNodeScales().setMapper(mapping);
    }

    public final void addNodeScale(double value) {
        getNodeScales().setValue(value);
    }

    public final void putNodeScales(@Nullable Map<Node2, Double> map) {
        getNodeScales().setMap(map);
    }

    /**
     * Sets the default on the given map and returns that same map, so the lazy assignment in
     * getNodeTypes stays a single expression.
     */
    private static CapacityMap<Node2, NodeType> withNodeType(CapacityMap<Node2, NodeType> types, NodeType type) {
        types.setDefaultValue(type);
        return types;
    }

    @Nonnull
    public final CapacityMap<Node2, NodeType> getNodeTypes() {
        // NORMAL is applied only to a map created here; a map passed to setNodeTypes keeps
        // whatever default it already has.
        return this.nodeTypes != null
                ? this.nodeTypes
                : (this.nodeTypes = withNodeType(new CapacityMap<Node2, NodeType>(NodeType.class), NodeType.NORMAL));
    }

    public final void setNodeTypes(@Nonnull CapacityMap<Node2, NodeType> nodeTypes) {
        this.nodeTypes = nodeTypes;
    }

    public final void addNodeTypeFunction(@Nullable Function<Node2, ? extends NodeType> function) {
        // The unchecked cast lets a function that returns a NodeType subtype be stored in the
        // NodeType map; the style, tag, label and data helpers repeat the same pattern.
        getNodeTypes().setFunction((Function<Node2, NodeType>) function);
    }

    public final void addNodeTypeMapping(@Nonnull KeyValueAccess<Node2, ? extends NodeType> mapping) {
        getNodeTypes().setMapper((KeyValueAccess<Node2, NodeType>) mapping);
    }

    public final void addNodeType(@Nullable NodeType type) {
        getNodeTypes().setValue(type);
    }

    public final void putNodeTypes(@Nullable Map<Node2, ? extends NodeType> map) {
        // The map is cast, not copied, so the holder receives the caller's own map object.
        getNodeTypes().setMap((Map<Node2, NodeType>) map);
    }

    @Nonnull
    public final CapacityMap<Node2, EdgeType> getNodeStyles() {
        return this.nodeStyles != null ? this.nodeStyles : (this.nodeStyles = new CapacityMap<>(EdgeType.class));
    }

    public final void setNodeStyles(@Nonnull CapacityMap<Node2, EdgeType> styles) {
        this.nodeStyles = styles;
    }

    public final void addNodeStyleFunction(@Nullable Function<Node2, ? extends EdgeType> function) {
        getNodeStyles().setFunction((Function<Node2, EdgeType>) function);
    }

    public final void addNodeStyleMapping(@Nonnull KeyValueAccess<Node2, ? extends EdgeType> mapping) {
        getNodeStyles().setMapper((KeyValueAccess<Node2, EdgeType>) mapping);
    }

    public final void addNodeStyle(@Nullable EdgeType style) {
        getNodeStyles().setValue(style);
    }

    public final void putNodeStyles(@Nullable Map<Node2, ? extends EdgeType> map) {
        getNodeStyles().setMap((Map<Node2, EdgeType>) map);
    }

    @Nonnull
    public final CapacityMap<Node2, Object> getNodeTags() {
        return this.nodeTags != null ? this.nodeTags : (this.nodeTags = new CapacityMap<>(Object.class));
    }

    public final void setNodeTags(@Nonnull CapacityMap<Node2, Object> tags) {
        this.nodeTags = tags;
    }

    public final void addNodeTagFunction(@Nullable Function<Node2, ? extends Object> function) {
        getNodeTags().setFunction((Function<Node2, Object>) function);
    }

    public final void addNodeTagMapping(@Nonnull KeyValueAccess<Node2, ? extends Object> mapping) {
        getNodeTags().setMapper((KeyValueAccess<Node2, Object>) mapping);
    }

    public final void addNodeTag(@Nullable Object value) {
        getNodeTags().setValue(value);
    }

    public final void putNodeTags(@Nullable Map<Node2, ? extends Object> map) {
        getNodeTags().setMap((Map<Node2, Object>) map);
    }

    @Nullable
    public final CachedState getConfig() {
        // Creates a CachedState on the first call, and after setConfig(null) the next call creates
        // a fresh one, so this getter does not return null.
        return this.config != null ? this.config : (this.config = new CachedState());
    }

    public final void setConfig(@Nullable CachedState config) {
        this.config = config;
    }

    @Nonnull
    public final Canvas getLayoutParams() {
        // Calling this getter is what makes configure forward to the nested parameters, because
        // configure tests the field itself for null.
        return this.layoutParams != null ? this.layoutParams : (this.layoutParams = new Canvas());
    }

    public final void setLayoutParams(@Nonnull Canvas layoutParams) {
        this.layoutParams = layoutParams;
    }

    @Nonnull
    public final CapacityMap<Component2, Double> getXOffsets() {
        return this.xOffsets != null ? this.xOffsets : (this.xOffsets = new CapacityMap<>(Double.class));
    }

    public final void setXOffsets(@Nonnull CapacityMap<Component2, Double> offsets) {
        this.xOffsets = offsets;
    }

    public final void addXOffsetFunction(@Nullable Function<Component2, Double> function) {
        getXOffsets().setFunction(function);
    }

    public final void addXOffsetMapping(@Nonnull KeyValueAccess<Component2, Double> mapping) {
        getXOffsets().setMapper(mapping);
    }

    public final void addXOffset(double value) {
        getXOffsets().setValue(value);
    }

    public final void putXOffsets(@Nullable Map<Component2, Double> map) {
        getXOffsets().setMap(map);
    }

    @Nonnull
    public final CapacityMap<Component2, Object> getXTags() {
        return this.xTags != null ? this.xTags : (this.xTags = new CapacityMap<>(Object.class));
    }

    public final void setXTags(@Nonnull CapacityMap<Component2, Object> xTags) {
        this.xTags = xTags;
    }

    public final void addXTagFunction(@Nullable Function<Component2, ? extends Object> function) {
        getXTags().setFunction((Function<Component2, Object>) function);
    }

    public final void addXTagMapping(@Nonnull KeyValueAccess<Component2, ? extends Object> mapping) {
        getXTags().setMapper((KeyValueAccess<Component2, Object>) mapping);
    }

    public final void addXTag(@Nullable Object value) {
        getXTags().setValue(value);
    }

    public final void putXTags(@Nullable Map<Component2, ? extends Object> map) {
        getXTags().setMap((Map<Component2, Object>) map);
    }

    @Nonnull
    public final CapacityMap<Component2, Object> getXLabels() {
        return this.xLabels != null ? this.xLabels : (this.xLabels = new CapacityMap<>(Object.class));
    }

    public final void setXLabels(@Nonnull CapacityMap<Component2, Object> xLabels) {
        this.xLabels = xLabels;
    }

    public final void addXLabelFunction(@Nullable Function<Component2, ? extends Object> function) {
        getXLabels().setFunction((Function<Component2, Object>) function);
    }

    public final void addXLabelMapping(@Nonnull KeyValueAccess<Component2, ? extends Object> mapping) {
        getXLabels().setMapper((KeyValueAccess<Component2, Object>) mapping);
    }

    public final void addXLabel(@Nullable Object value) {
        getXLabels().setValue(value);
    }

    public final void putXLabels(@Nullable Map<Component2, ? extends Object> map) {
        getXLabels().setMap((Map<Component2, Object>) map);
    }

    @Nonnull
    public final CapacityMap<Node2, Double> getNodeWeights() {
        return this.nodeWeights != null ? this.nodeWeights : (this.nodeWeights = new CapacityMap<>(Double.class));
    }

    public final void setNodeWeights(@Nonnull CapacityMap<Node2, Double> nodeWeights) {
        this.nodeWeights = nodeWeights;
    }

    public final void addNodeWeightFunction(@Nullable Function<Node2, Double> function) {
        getNodeWeights().setFunction(function);
    }

    public final void addNodeWeightMapping(@Nonnull KeyValueAccess<Node2, Double> mapping) {
        getNodeWeights().setMapper(mapping);
    }

    public final void addNodeWeight(double value) {
        getNodeWeights().setValue(value);
    }

    public final void putNodeWeights(@Nullable Map<Node2, Double> map) {
        getNodeWeights().setMap(map);
    }

    /**
     * Sets 1.0 as the default and returns the same map; within this class only getNodeRadii calls
     * it.
     */
    private static CapacityMap<Node2, Double> withUnitScale(CapacityMap<Node2, Double> scales) {
        scales.setDefaultValue(1.0);
        return scales;
    }

    @Nonnull
    public final CapacityMap<Node2, Double> getNodeRadii() {
        // A radius map given to setNodeRadii keeps its own default instead of 1.0.
        return this.nodeRadii != null ? this.nodeRadii : (this.nodeRadii = withUnitScale(new CapacityMap<Node2, Double>(Double.class)));
    }

    public final void setNodeRadii(@Nonnull CapacityMap<Node2, Double> nodeRadii) {
        this.nodeRadii = nodeRadii;
    }

    public final void addNodeRadiusFunction(@Nullable Function<Node2, Double> function) {
        getNodeRadii().setFunction(function);
    }

    public final void addNodeRadiusMapping(@Nonnull KeyValueAccess<Node2, Double> mapping) {
        getNodeRadii().setMapper(mapping);
    }

    public final void addNodeRadius(double value) {
        getNodeRadii().setValue(value);
    }

    public final void putNodeRadii(@Nullable Map<Node2, Double> map) {
        getNodeRadii().setMap(map);
    }

    @Nonnull
    public final CapacityMap<Node2, Object> getNodeData() {
        return this.nodeData != null ? this.nodeData : (this.nodeData = new CapacityMap<>(Object.class));
    }

    public final void setNodeData(@Nonnull CapacityMap<Node2, Object> nodeData) {
        this.nodeData = nodeData;
    }

    public final void addNodeDataFunction(@Nullable Function<Node2, ? extends Object> function) {
        getNodeData().setFunction((Function<Node2, Object>) function);
    }

    public final void addNodeDataMapping(@Nonnull KeyValueAccess<Node2, ? extends Object> mapping) {
        getNodeData().setMapper((KeyValueAccess<Node2, Object>) mapping);
    }

    public final void addNodeData(@Nullable Object value) {
        getNodeData().setValue(value);
    }

    public final void putNodeData(@Nullable Map<Node2, ? extends Object> map) {
        getNodeData().setMap((Map<Node2, Object>) map);
    }

    @Nullable
    public final KeyValueAccess<Node2, Double> getNodeMapping() {
        // Returns the field directly, so the value is null until setNodeMapping is called;
        // configure reads it through this getter.
        return this.nodeMapping;
    }

    public final void setNodeMapping(@Nullable KeyValueAccess<Node2, Double> nodeMapping) {
        this.nodeMapping = nodeMapping;
    }
    
    /**
     * Reads the fields at the moment it is called, so a holder that is created or replaced
     * afterwards is not bound.
     */
    @Marker @Deprecated @Override protected void configure(Output output, Layouter layouter, NodeCopier copier) {
        // Fields are passed directly rather than through the lazy getters, so any setting that was
        // never touched is handed over as null.
        bindItems(output, Attribute.nodesKey, nodes);
        bindMapping(output, Attribute.xScalesKey, xScales);
        // Node scales are bound under ShuffleLayout.minimumDistanceKey, not under an Attribute
        // key.
        bindMapping(output, ShuffleLayout.minimumDistanceKey, nodeScales);
        bindMapping(output, Attribute.nodeTypesKey, nodeTypes);
        // Node styles go under EdgeType.KEY and node tags go under FilterMode.nodeTypeKey.
        bindMapping(output, EdgeType.KEY, nodeStyles);
        bindMapping(output, FilterMode.nodeTypeKey, nodeTags);
        bindMapping(output, Attribute.nodeWeightsKey, nodeWeights);
        bindMapping(output, Attribute.nodeRadiiKey, nodeRadii);
        bindMapping(output, Attribute.nodeDataKey, nodeData);
        // The config is bound as a single value with bindValue, unlike the per-item maps around
        // it.
        bindValue(output, CachedState.KEY, config);
        bindMapping(output, Attribute.xOffsetsKey, xOffsets);
        // Component tags are bound under the source group key and component labels under the
        // target group key.
        bindMapping(output, Keys.SOURCE_GROUP_KEY, xTags);
        bindMapping(output, Keys.TARGET_GROUP_KEY, xLabels);
        
        bindStore(output, Attribute.nodeMappingKey, getNodeMapping());
        
        // Nested parameters are configured only when a Canvas was created or set; this method
        // never creates one.
        if (layoutParams != null) {
            layoutParams.configure(output, layouter, copier);
        }
    }
}
