/*
 * Describes a subgraph through a node filter and an edge filter, then in configure resolves them
 * against the output graph and binds the resulting element lists. Each filter is an EntryList
 * created lazily and flagged with a FilterMode key, and the add methods route matchers,
 * predicates, iterables or single items into it. configure builds a Frame from the graph and both
 * filters, copies each filter's flag onto a fresh list holding the Frame's vertices or edges, and
 * binds those lists under the same FilterMode keys.
 */
package app.layout;

import app.binding.Component2;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.flow.Frame;
import app.graph2.TypeKey;
import app.util.Marker;

import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stage for applying filters on elements, describing a subgraph.
 */
public class FilteredElementsStage extends Bindings {
    private EntryList<Node2> nodeFilter;
    private EntryList<Component2> edgeFilter;

    /**
     * Sets the flag and returns the same list, so creating and flagging fit in one expression
     * inside the getter.
     */
    private static EntryList<Node2> withNodeFilter(EntryList<Node2> nodeFilter, TypeKey<Boolean> filterType) {
        nodeFilter.setFlag(filterType);
        return nodeFilter;
    }

    @Nonnull
    public final EntryList<Node2> getNodeFilter() {
        return nodeFilter != null ? nodeFilter :
            (nodeFilter = withNodeFilter(new EntryList<>(), FilterMode.affectedNodesKey));
    }

    /**
     * A list set here keeps whatever flag it already has; only the lazy path in the getter assigns
     * FilterMode.affectedNodesKey.
     */
    public final void setNodeFilter(@Nonnull EntryList<Node2> nodeFilter) {
        this.nodeFilter = nodeFilter;
    }

    /**
     * Forwards to setMatcher despite the add prefix, so how repeated calls combine depends on
     * EntryList.
     */
    public final void addNodeFilter(@Nullable KeyValueAccess<Node2, Boolean> matcher) {
        getNodeFilter().setMatcher(matcher);
    }

    public final void addNodePredicate(@Nullable Predicate<Node2> predicate) {
        getNodeFilter().setPredicate(predicate);
    }

    public final void addAllNodes(@Nullable Iterable<Node2> nodes) {
        getNodeFilter().setIterable(nodes);
    }

    public final void addNode(@Nullable Node2 item) {
        getNodeFilter().setItem(item);
    }

    private static EntryList<Component2> withEdgeFilter(EntryList<Component2> edgeFilter, TypeKey<Boolean> filterType) {
        edgeFilter.setFlag(filterType);
        return edgeFilter;
    }

    @Nonnull
    public final EntryList<Component2> getEdgeFilter() {
        // Created on first access, flagged with FilterMode.affectedEdgesKey.
        return edgeFilter != null ? edgeFilter :
            (edgeFilter = withEdgeFilter(new EntryList<>(), FilterMode.affectedEdgesKey));
    }

    /**
     * As with the node filter, a list set here is not flagged by this class.
     */
    public final void setEdgeFilter(@Nonnull EntryList<Component2> edgeFilter) {
        this.edgeFilter = edgeFilter;
    }

    public final void addEdgeFilter(@Nullable KeyValueAccess<Component2, Boolean> matcher) {
        getEdgeFilter().setMatcher(matcher);
    }

    public final void addEdgePredicate(@Nullable Predicate<Component2> predicate) {
        getEdgeFilter().setPredicate(predicate);
    }

    public final void addAllEdges(@Nullable Iterable<Component2> edges) {
        getEdgeFilter().setIterable(edges);
    }

    public final void addEdge(@Nullable Component2 item) {
        getEdgeFilter().setItem(item);
    }

    @Deprecated
    @Marker
    @Override
    protected void configure(Output output, Layouter prev, NodeCopier ctx) {
        // Reads the fields directly, so a filter that was never accessed or set reaches Frame as
        // null.
        final Frame cf = new Frame(
                output.getGraph(),
                nodeFilter,
                edgeFilter);

        EntryList<Node2> nf = new EntryList<>();
        // Takes the configured filter's flag, or null when there is no filter; the entries come
        // from the Frame's vertices, not from the filter's own matchers or items.
        nf.setFlag(nodeFilter != null ? nodeFilter.getFlag() : null);
        nf.setIterable(cf.vertices);

        EntryList<Component2> ef = new EntryList<>();
        ef.setFlag(edgeFilter != null ? edgeFilter.getFlag() : null);
        ef.setIterable(cf.edges);

        // Both lists are bound even when neither filter was configured.
        bindWithDefault(output, FilterMode.affectedNodesKey, nf);
        bindWithDefault(output, FilterMode.affectedEdgesKey, ef);
    }
}
