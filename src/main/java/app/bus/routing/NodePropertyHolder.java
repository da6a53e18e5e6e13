/*
 * Holds a node set and four component mappings that this binding registers with an output. Each
 * getter creates its holder on first use, and the add and single-value methods all go through
 * those getters, so they never meet a null holder. The set methods replace a holder outright.
 * configure reads the fields, not the getters, binding the node set to the affected-edges key and
 * the mappings to the source and target port constraint and port keys.
 */
package app.bus.routing;

import app.graph2.CachedState;
import app.layout.Attribute;
import app.layout.Bindings;
import app.layout.CapacityMap;
import app.layout.Layouter;
import app.layout.EdgeLabel;
import app.layout.NodeCopier;
import app.layout.Output;
import app.layout.NodeSet;
import app.layout.Keys;
import app.binding.Component2;
import app.binding.KeyValueAccess;
import app.util.Marker;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NodePropertyHolder extends Bindings {

    /**
     * Each holder stays null until its getter or setter runs.
     */
    private NodeSet<Component2> nodeSet;
    private CachedState bounds;
    private CapacityMap<Component2, EdgeLabel> nodeStyles;
    private CapacityMap<Component2, EdgeLabel> nodeStyleFunctions;
    private CapacityMap<Component2, Collection<Attribute>> nodeLabels;
    private CapacityMap<Component2, Collection<Attribute>> edgeLabels;

    // .................................................................
    // Node Set Specification
    // .................................................................

    @Nonnull
    public final NodeSet<Component2> getNodeSet() {
        // The first call stores a new empty NodeSet; later calls return that same instance until
        // setNodeSet replaces it.
        return (this.nodeSet != null) ? this.nodeSet : (this.nodeSet = new NodeSet<Component2>());
    }

    public final void setNodeSet(@Nonnull NodeSet<Component2> nodeSet) {
        this.nodeSet = nodeSet;
    }

    /**
     * Each node-set add method calls one setter on the lazily created NodeSet. Whether a second
     * call replaces or joins the first depends on NodeSet.
     */
    public final void addNodeSetFilter(@Nullable KeyValueAccess<Component2, Boolean> x) {
        getNodeSet().setMatcher(x);
    }

    public final void addNodePredicate(@Nullable Predicate<Component2> p) {
        getNodeSet().setPredicate(p);
    }

    public final void addNodes(@Nullable Iterable<Component2> s) {
        getNodeSet().setIterable(s);
    }

    public final void addNode(@Nullable Component2 n) {
        getNodeSet().setItem(n);
    }

    @Nullable
    public final CachedState getBounds() {
        // After setBounds(null), the next call here creates a fresh CachedState.
        return (bounds != null) ? bounds : (bounds = new CachedState());
    }

    public final void setBounds(@Nullable CachedState c) {
        this.bounds = c;
    }

    // Node Style Mapping ------------------------------------------------------------------------------

    @Nonnull
    public final CapacityMap<Component2, EdgeLabel> getNodeStyles() {
        return (this.nodeStyles != null) ? this.nodeStyles
                : (this.nodeStyles = new CapacityMap<Component2, EdgeLabel>(EdgeLabel.class));
    }

    public final void setNodeStyles(@Nonnull CapacityMap<Component2, EdgeLabel> map) {
        this.nodeStyles = map;
    }

    public final void addNodeStyleFunction(@Nullable Function<Component2, ? extends EdgeLabel> fn) {
        // The unchecked cast checks nothing at runtime about the function's result type.
        getNodeStyles().setFunction((Function<Component2, EdgeLabel>) fn);
    }

    public final void addNodeStyleFilter(@Nonnull KeyValueAccess<Component2, ? extends EdgeLabel> xb) {
        getNodeStyles().setMapper((KeyValueAccess<Component2, EdgeLabel>) xb);
    }

    public final void addNodeStyle(@Nullable EdgeLabel s) {
        getNodeStyles().setValue(s);
    }

    public final void addNodeStyleMap(@Nullable Map<Component2, ? extends EdgeLabel> source) {
        getNodeStyles().setMap((Map<Component2, EdgeLabel>) source);
    }

    @Nonnull
    public final CapacityMap<Component2, EdgeLabel> getNodeStyleFunctions() {
        // Same shape as the node styles, but bound to the target port constraint key instead of
        // the source one.
        return (nodeStyleFunctions != null) ? nodeStyleFunctions
                : (nodeStyleFunctions = new CapacityMap<Component2, EdgeLabel>(EdgeLabel.class));
    }

    public final void setNodeStyleFunctions(@Nonnull CapacityMap<Component2, EdgeLabel> map) {
        this.nodeStyleFunctions = map;
    }

    public final void addNodeStyleFunctionEntry(@Nullable Function<Component2, ? extends EdgeLabel> fn) {
        getNodeStyleFunctions().setFunction((Function<Component2, EdgeLabel>) fn);
    }

    public final void addNodeStyleFunctionFilter(@Nonnull KeyValueAccess<Component2, ? extends EdgeLabel> xb) {
        getNodeStyleFunctions().setMapper((KeyValueAccess<Component2, EdgeLabel>) xb);
    }

    /**
     * Writes the single value into nodeStyleFunctions, the mapping bound to
     * TARGET_PORT_CONSTRAINT_KEY.
     */
    public final void setNodeStyle(@Nullable EdgeLabel s) {
        getNodeStyleFunctions().setValue(s);
    }

    public final void addNodeStyleFunctionMap(@Nullable Map<Component2, ? extends EdgeLabel> source) {
        getNodeStyleFunctions().setMap((Map<Component2, EdgeLabel>) source);
    }

    // -------------------------------------------------------------------------------------------------
    // NODE LABEL MAPPINGS
    // -------------------------------------------------------------------------------------------------

    @Nonnull
    public final CapacityMap<Component2, Collection<Attribute>> getNodeLabels() {
        // Collection.class is typed Class<Collection>, so it goes through a raw Class cast to
        // match the parameterized element type.
        return (nodeLabels != null) ? nodeLabels : (nodeLabels = new CapacityMap<Component2, Collection<Attribute>>((Class) Collection.class));
    }

    public final void setNodeLabels(@Nonnull CapacityMap<Component2, Collection<Attribute>> map) {
        this.nodeLabels = map;
    }

    public final void addNodeLabelFunction(@Nullable Function<Component2, ? extends Collection<? extends Attribute>> fn) {
        // The cast through the raw Function type drops the nested wildcards unchecked, so element
        // types are not verified here.
        getNodeLabels().setFunction((Function<Component2, Collection<Attribute>>) (Function) fn);
    }

    public final void addNodeLabelFilter(@Nonnull KeyValueAccess<Component2, ? extends Collection<? extends Attribute>> xb) {
        getNodeLabels().setMapper((KeyValueAccess<Component2, Collection<Attribute>>) (KeyValueAccess) xb);
    }

    public final void addNodeLabel(@Nullable Collection<Attribute> s) {
        getNodeLabels().setValue(s);
    }

    public final void addNodeLabelMap(@Nullable Map<Component2, ? extends Collection<? extends Attribute>> sourceMap) {
        getNodeLabels().setMap((Map<Component2, Collection<Attribute>>) (Map) sourceMap);
    }

    // -------------------------------------------------------------------------------------------------
    // LABEL MAPPINGS
    // -------------------------------------------------------------------------------------------------

    @Nonnull
    public final CapacityMap<Component2, Collection<Attribute>> getEdgeLabels() {
        // Same shape as the source candidate mapping, but registered under the target candidates key.
        return (edgeLabels != null) ? edgeLabels : (edgeLabels = new CapacityMap<Component2, Collection<Attribute>>((Class) Collection.class));
    }

    public final void setEdgeLabels(@Nonnull CapacityMap<Component2, Collection<Attribute>> map) {
        this.edgeLabels = map;
    }

    public final void addEdgeLabelFunction(@Nullable Function<Component2, ? extends Collection<? extends Attribute>> fn) {
        getEdgeLabels().setFunction((Function<Component2, Collection<Attribute>>) (Function) fn);
    }

    public final void addEdgeLabelFilter(@Nonnull KeyValueAccess<Component2, ? extends Collection<? extends Attribute>> xb) {
        getEdgeLabels().setMapper((KeyValueAccess<Component2, Collection<Attribute>>) (KeyValueAccess) xb);
    }

    public final void addEdgeLabel(@Nullable Collection<Attribute> s) {
        getEdgeLabels().setValue(s);
    }

    public final void addEdgeLabelMap(@Nullable Map<Component2, ? extends Collection<? extends Attribute>> sourceMap) {
        getEdgeLabels().setMap((Map<Component2, Collection<Attribute>>) (Map) sourceMap);
    }

    /**
     * Registers the node set and the mappings with the output under their keys.
     */
    @Override
    @Deprecated
    @Marker
    protected void configure(Output output, Layouter layouter, NodeCopier copier) {
        // The fields are read directly, so any holder never touched through its getter or setter
        // is passed as null.
        bindItems(output, ConnectorRouter.affectedEdgesDpKey, this.nodeSet);
        // nodeStyles and nodeStyleFunctions go to the source and target port constraint keys;
        // nodeLabels and edgeLabels go to the source and target port keys.
        bindMapping(output, Keys.SOURCE_PORT_CONSTRAINT_KEY, this.nodeStyles);
        bindMapping(output, Keys.TARGET_PORT_CONSTRAINT_KEY, this.nodeStyleFunctions);
        bindMapping(output, Keys.SOURCE_PORT_KEY, this.nodeLabels);
        bindMapping(output, Keys.TARGET_PORT_KEY, this.edgeLabels);
    }
}
