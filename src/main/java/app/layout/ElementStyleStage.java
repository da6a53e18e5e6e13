/*
 * Collects per-element settings for a layout stage and hands them to the output in configure: a
 * node selection plus four mappings from Component2 items, two to EdgeLabel styles and two to
 * plain objects. Each holder is created lazily by its getter, and every add and put method goes
 * through that getter, so calling any of them creates the holder. configure reads the fields
 * rather than the getters, so what it binds depends on which getters, setters or add methods ran
 * before it.
 */
package app.layout;

import app.binding.Component2;
import app.binding.KeyValueAccess;
import app.util.Marker;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ElementStyleStage extends Bindings {
    /**
     * Selection of Component2 items; configure binds it under an edge-related key from
     * ReverseEdgesStage, not a node key.
     */
    private NodeSet<Component2> nodeSelection;

    /**
     * Both label style maps hold EdgeLabel values, even the one keyed for nodes, because each is
     * created with EdgeLabel.class.
     */
    private CapacityMap<Component2, EdgeLabel> nodeLabelStyles;
    private CapacityMap<Component2, EdgeLabel> edgeLabelStyles;

    /**
     * The property maps are created with Object.class, so they accept any value type.
     */
    private CapacityMap<Component2, Object> nodeProperties;
    private CapacityMap<Component2, Object> edgeProperties;

    /**
     * Access the node selection, creating it on first access.
     *
     * @return the node selection of this stage
     * @see #addAllSelectedNodes(Iterable)
     */
    @Nonnull
    public final NodeSet<Component2> getNodeSelection() {
        // The assignment inside the conditional stores the new NodeSet, so later calls return the
        // same instance.
        return nodeSelection != null ? nodeSelection : (nodeSelection = new NodeSet<>());
    }

    /**
     * Replaces the current holder outright; matchers or items added to a previously created one
     * are not carried over.
     */
    public final void setNodeSelection(@Nonnull NodeSet<Component2> nodeSelection) {
        this.nodeSelection = nodeSelection;
    }

    /**
     * Despite the add prefix this forwards to setMatcher on the selection, so how repeated calls
     * combine is decided by NodeSet; a null matcher is passed through unchanged.
     */
    public final void addNodeSelectionFilter(@Nullable KeyValueAccess<Component2, Boolean> matcher) {
        getNodeSelection().setMatcher(matcher);
    }

    public final void addNodeSelectionPredicate(@Nullable Predicate<Component2> predicate) {
        getNodeSelection().setPredicate(predicate);
    }

    /**
     * Calling this also creates the selection if needed, even when nodes is null.
     */
    public final void addAllSelectedNodes(@Nullable Iterable<Component2> nodes) {
        getNodeSelection().setIterable(nodes);
    }

    public final void addSelectedNode(@Nullable Component2 item) {
        getNodeSelection().setItem((item));
    }

    /**
     * Access the node label style mapping, creating it on first access.
     *
     * @return the node label style mapping
     */
    @Nonnull
    public final CapacityMap<Component2, EdgeLabel> getNodeLabelStyles() {
        // Same lazy pattern as the selection; the map is keyed by Component2 and typed to
        // EdgeLabel.
        return nodeLabelStyles != null ? nodeLabelStyles : (nodeLabelStyles = new CapacityMap<>(EdgeLabel.class));
    }

    /**
     * Replaces the lazily created map; earlier functions, mappers or values set on the old map are
     * not copied over.
     */
    public final void setNodeLabelStyles(@Nonnull CapacityMap<Component2, EdgeLabel> nodeStyles) {
        this.nodeLabelStyles = nodeStyles;
    }

    public final void addNodeLabelStyleFunction(@Nullable Function<Component2, ? extends EdgeLabel> style) {
        // The unchecked cast treats a function returning a subtype of EdgeLabel as one returning
        // EdgeLabel, which holds for every value it yields; because of erasure no check happens at
        // runtime.
        getNodeLabelStyles().setFunction((Function<Component2, EdgeLabel>) style);
    }

    public final void addNodeLabelStyleFilter(@Nonnull KeyValueAccess<Component2, ? extends EdgeLabel> styles) {
        // Unlike the other add methods, styles is marked non-null here, but the value is passed on
        // without a check.
        getNodeLabelStyles().setMapper((KeyValueAccess<Component2, EdgeLabel>) styles);
    }

    public final void addNodeLabelStyle(@Nullable EdgeLabel style) {
        getNodeLabelStyles().setValue(style);
    }

    /**
     * A map typed to a subtype of EdgeLabel is cast the same way; a null map is forwarded to
     * setMap as is.
     */
    public final void putNodeLabelStyles(@Nullable Map<Component2, ? extends EdgeLabel> styles) {
        getNodeLabelStyles().setMap((Map<Component2, EdgeLabel>) styles);
    }

    /**
     * Access the edge label style mapping, creating it on first access.
     *
     * @return the edge label style mapping
     */
    @Nonnull
    public final CapacityMap<Component2, EdgeLabel> getEdgeLabelStyles() {
        // Created exactly like the node label style map, with EdgeLabel.class as the value type.
        return edgeLabelStyles != null ? edgeLabelStyles : (edgeLabelStyles = new CapacityMap<>(EdgeLabel.class));
    }

    public final void setEdgeLabelStyles(@Nonnull CapacityMap<Component2, EdgeLabel> edgeStyles) {
        this.edgeLabelStyles = edgeStyles;
    }

    public final void addEdgeLabelStyleFunction(@Nullable Function<Component2, ? extends EdgeLabel> style) {
        getEdgeLabelStyles().setFunction((Function<Component2, EdgeLabel>) style);
    }

    public final void addEdgeLabelStyleFilter(@Nonnull KeyValueAccess<Component2, ? extends EdgeLabel> styles) {
        getEdgeLabelStyles().setMapper((KeyValueAccess<Component2, EdgeLabel>) styles);
    }

    public final void addEdgeLabelStyle(@Nullable EdgeLabel style) {
        getEdgeLabelStyles().setValue(style);
    }

    public final void putEdgeLabelStyles(@Nullable Map<Component2, ? extends EdgeLabel> styles) {
        getEdgeLabelStyles().setMap((Map<Component2, EdgeLabel>) styles);
    }

    /**
     * Access the node property mapping, creating it on first access.
     *
     * @return the node property mapping
     */
    @Nonnull
    public final CapacityMap<Component2, Object> getNodeProperties() {
        // Uses Object.class where the label style maps use EdgeLabel.class.
        return nodeProperties != null ? nodeProperties : (nodeProperties = new CapacityMap<>(Object.class));
    }

    public final void setNodeProperties(@Nonnull CapacityMap<Component2, Object> nodeStyles) {
        this.nodeProperties = nodeStyles;
    }

    /**
     * The wildcard cast is a formality here, since every value is already an Object.
     */
    public final void addNodePropertyFunction(@Nullable Function<Component2, ? extends Object> style) {
        getNodeProperties().setFunction((Function<Component2, Object>) style);
    }

    public final void addNodePropertyFilter(@Nonnull KeyValueAccess<Component2, ? extends Object> styles) {
        getNodeProperties().setMapper((KeyValueAccess<Component2, Object>) styles);
    }

    public final void addNodeProperty(@Nullable Object item) {
        getNodeProperties().setValue((item));
    }

    public final void putNodeProperties(@Nullable Map<Component2, ? extends Object> styles) {
        getNodeProperties().setMap((Map<Component2, Object>) styles);
    }

    /**
     * Access the edge property mapping, creating it on first access.
     *
     * @return the edge property mapping
     */
    @Nonnull
    public final CapacityMap<Component2, Object> getEdgeProperties() {
        // Lazily created like the other property map, with Object.class.
        return edgeProperties != null ? edgeProperties : (edgeProperties = new CapacityMap<>(Object.class));
    }

    public final void setEdgeProperties(@Nonnull CapacityMap<Component2, Object> edgeStyles) {
        this.edgeProperties = edgeStyles;
    }

    public final void addEdgePropertyFunction(@Nullable Function<Component2, ? extends Object> style) {
        getEdgeProperties().setFunction((Function<Component2, Object>) style);
    }

    public final void addEdgePropertyFilter(@Nonnull KeyValueAccess<Component2, ? extends Object> styles) {
        getEdgeProperties().setMapper((KeyValueAccess<Component2, Object>) styles);
    }

    public final void addEdgeProperty(@Nullable Object item) {
        getEdgeProperties().setValue((item));
    }

    /**
     * Forwards the map to setMap; a null map is passed through.
     */
    public final void putEdgeProperties(@Nullable Map<Component2, ? extends Object> styles) {
        getEdgeProperties().setMap((Map<Component2, Object>) styles);
    }

    /**
     * Binds the fields as they stand, so a mapping never accessed is passed as null. Node label
     * styles (source port constraints) go to Keys.SOURCE_PORT_CONSTRAINT_KEY, edge label styles
     * (target port constraints) to Keys.TARGET_PORT_CONSTRAINT_KEY, and the selection to
     * ReverseEdgesStage.affectedEdgesKey.
     */
    @Deprecated
    @Marker
    @Override
    protected void configure(Output output, Layouter prev, NodeCopier ctx) {
        // Passes the raw field, not getNodeSelection(), so configure itself never creates a
        // holder.
        bindItems(output, ReverseEdgesStage.affectedEdgesKey, nodeSelection);
        bindMapping(output, Keys.SOURCE_PORT_CONSTRAINT_KEY, nodeLabelStyles);
        bindMapping(output, Keys.TARGET_PORT_CONSTRAINT_KEY, edgeLabelStyles);

        // Node properties go under the source group key and edge properties under the target group
        // key.
        bindMapping(output, Keys.SOURCE_GROUP_KEY, nodeProperties);

        bindMapping(output, Keys.TARGET_GROUP_KEY, edgeProperties);
    }
}
