/*
 * Collects the edges that Walker gathers from a graph limited by optional node and edge filters,
 * and returns them as a lazy sequence. findPaths and findPathsAsync both apply the filters to a
 * fresh PathCollector through select. buildResult then wraps the filtered graph in an Evaluator,
 * lets Walker fill an ElementSet and maps that set's edges back to binding components. There are
 * no start or end sets and no cycle setting here.
 */
package app.flow;

import app.layout.Evaluator;
import app.layout.NodeSet;
import app.graph2.ElementSet;
import app.graph2.Walker;
import app.util.Promise;
import app.binding.Component2;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;

import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PathSearch {

    @Nonnull
    public final SearchResult findPaths(
            @Nonnull
            Graph graph) {
        return runSearch(graph, this);
    }

    private static SearchResult runSearch(
            Graph graph,
            PathSearch query) {
        // select must run first, since buildResult reads the vertices, edges and flags it stores
        // on the collector.
        var request = new PathCollector();
        query.collectPaths(graph, request);
        return buildResult(graph, request);
    }

    @Nonnull
    public final CompletionStage<SearchResult> findPathsAsync(
            @Nonnull
            Graph graph) {
        return runSearchAsync(graph, this);
    }

    private static CompletionStage<SearchResult> runSearchAsync(
            Graph graph,
            PathSearch query) {
        var request = new PathCollector();
        // select runs on the calling thread, so filter errors are thrown directly. Only
        // buildResult runs through Promise.supply.
        query.collectPaths(graph, request);
        return Promise.supply(() -> buildResult(graph, request));
    }


    private static SearchResult buildResult(
            Graph graph,
            PathCollector request) {
        try {
            // Selected vertices or edges reach the Evaluator only when that filter is flagged as
            // active; otherwise null is passed.
            Iterable vertexFilter;
            if (request.hasVertexFilter) {
                vertexFilter = request.vertices;
            } else {
                vertexFilter = null;
            }
            var evaluator =
                    new Evaluator(
                            graph,
                            vertexFilter,
                            (request.hasEdgeFilter) ? (request.edges)
                                    : (null));
            // Walker.walk fills this set from the evaluator's graph, which already reflects the
            // filters.
            var all = new ElementSet();
            Walker.walk(evaluator.getGraph(), all);
            var result = new SearchResult();
            // Graph edges are mapped back to binding components and wrapped lazily.
            result.setPaths(LazySequence.fromIterable(evaluator.toEdges(all.edges())));
            return result;
        } catch (RuntimeException oops) {
            throw new IllegalStateException(oops.getMessage(), oops);
        }

    }

    // region filters
    //region NodeFilter

    private NodeSet<Node2> nodeFilter;

    /**
     * Created on first access; collectPaths reads the raw field, so a filter that was never
     * touched reaches select as null.
     */
    @Nonnull
    public final NodeSet<Node2> getNodeFilter() {
        if ((this.nodeFilter == null)) {
            var set = new NodeSet<Node2>();
            this.nodeFilter = set;
            return set;
        } else {
            return this.nodeFilter;
        }
    }

    /**
     * Stores value as given; a null reaches select like a filter that was never created.
     */
    public final void setNodeFilter(
            @Nonnull NodeSet<Node2> value) {
        this.nodeFilter = value;
    }

    public final void addNodeFilterMatching(
            @Nullable
            KeyValueAccess<Node2, Boolean> matchingValues) {
        this.getNodeFilter().setMatcher(matchingValues);
    }

    public final void addNodeFilterWhere(
            @Nullable
            Predicate<Node2> predicate) {
        this.getNodeFilter().setPredicate(predicate);
    }

    public final void addAllNodeFilter(
            @Nullable
            Iterable<Node2> elements) {
        this.getNodeFilter().setIterable(elements);
    }

    public final void addNodeFilter(
            @Nullable
            Node2 element) {
        this.getNodeFilter().setItem(element);
    }

    //endregion

    //region EdgeFilter

    private NodeSet<Component2> edgeFilter;

    /**
     * Created on first access like the node filter; an unused edge filter reaches select as null.
     */
    @Nonnull
    public final NodeSet<Component2> getEdgeFilter() {
        if ((this.edgeFilter == null)) {
            var set = new NodeSet<Component2>();
            this.edgeFilter = set;
            return set;
        } else {
            return this.edgeFilter;
        }
    }

    public final void setEdgeFilter(
            @Nonnull NodeSet<Component2> value) {
        this.edgeFilter = value;
    }

    public final void addEdgeFilterMatching(
            @Nullable
            KeyValueAccess<Component2, Boolean> matchingValues) {
        this.getEdgeFilter().setMatcher(matchingValues);
    }

    public final void addEdgeFilterWhere(
            @Nullable
            Predicate<Component2> predicate) {
        this.getEdgeFilter().setPredicate(predicate);
    }

    public final void addAllEdgeFilter(
            @Nullable
            Iterable<Component2> elements) {
        this.getEdgeFilter().setIterable(elements);
    }

    public final void addEdgeFilter(
            @Nullable
            Component2 element) {
        this.getEdgeFilter().setItem(element);
    }

    //endregion
    // endregion filters

    //region collecting

    private void collectPaths(
            Graph graph,
            PathCollector request) {
        // Passes the raw filter fields, either of which may be null, straight to select.
        request.select(graph, this.nodeFilter, this.edgeFilter);
    }

    //endregion collecting

    public static final class SearchResult {
        /**
         * Stays null until buildResult calls setPaths.
         */
        private LazySequence<Component2> paths;

        SearchResult() {
        }

        @Nonnull
        public final LazySequence<Component2> getPaths() {
            return this.paths;
        }

        final void setPaths(@Nonnull
                            LazySequence<Component2> paths) {
            this.paths = paths;
        }

    }

    /**
     * Adds no members; it carries Frame's selected vertices, edges and filter flags from
     * collectPaths to buildResult.
     */
    private static final class PathCollector
            extends Frame {
    }


}
