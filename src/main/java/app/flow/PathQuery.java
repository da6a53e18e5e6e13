/*
 * Finds paths between a set of start nodes and a set of end nodes in a graph, with optional node
 * and edge filters, and returns them lazily. Callers fill the lazily created NodeSet properties
 * and then call findPaths. That call first runs validateRequest, which selects filtered vertices
 * into a PathRequest and resolves the starts and ends. resolveNodes then builds an Evaluator and
 * pairs every start with every end. Each pair gets a PathIterable that searches only when
 * iterated, and PathResult exposes both the chained sequence of all pairs and a per-pair index.
 */
package app.flow;

import app.properties.DefaultValue;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.graph2.Container2;
import app.graph2.Cursor2;
import app.graph2.ElementSet;
import app.graph2.NodeIterator;
import app.util.Errors;
import app.util.Holder;
import app.util.MapUtils;
import app.util.QueryIterable;
import app.util.Stream2;
import app.binding.Component2;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class PathQuery {

    //region Start

    private NodeSet<Node2> startNodes;

    /**
     * Creates the start set on first access and caches it, so every add method below works on one
     * shared instance.
     */
    @Nonnull
    public final NodeSet<Node2> getStartNodes() {
        if ((this.startNodes == null)) {
            var set = new NodeSet<Node2>();
            this.startNodes = set;
            return set;
        } else {
            return this.startNodes;
        }
    }

    /**
     * Replaces the whole start set; null is rejected with an error naming the parameter.
     */
    public final void setStartNodes(
            @Nonnull
            NodeSet<Node2> value) {
        if ((value == null)) {
            throw Errors.nullNamed("value");
        } else {
            this.startNodes = value;
        }
    }

    /**
     * Each add method hands its argument to one setter on the lazily created start set; findPaths
     * throws unless that set reports criteria by then.
     */
    public final void addStartNodesMatching(
            @Nullable
            KeyValueAccess<Node2, Boolean> matchingValues) {
        this.getStartNodes().setMatcher(matchingValues);
    }

    public final void addStartNodesWhere(
            @Nullable
            Predicate<Node2> predicate) {
        this.getStartNodes().setPredicate(predicate);
    }

    public final void addAllStartNodes(
            @Nullable
            Iterable<Node2> elements) {
        this.getStartNodes().setIterable(elements);
    }

    public final void addStartNode(
            @Nullable
            Node2 element) {
        this.getStartNodes().setItem(element);
    }

    //endregion

    //region End

    private NodeSet<Node2> endNodes;

    /**
     * Same lazy creation as the start set, so the end-node add methods never see null.
     */
    @Nonnull
    public final NodeSet<Node2> getEndNodes() {
        if ((this.endNodes == null)) {
            var set = new NodeSet<Node2>();
            this.endNodes = set;
            return set;
        } else {
            return this.endNodes;
        }
    }

    /**
     * Replaces the whole end set; null is rejected with an error naming the parameter.
     */
    public final void setEndNodes(
            @Nonnull
            NodeSet<Node2> value) {
        if ((value == null)) {
            throw Errors.nullNamed("value");
        } else {
            this.endNodes = value;
        }
    }

    /**
     * The end-node add methods delegate like the start-node ones; findPaths throws if the end set
     * has no criteria.
     */
    public final void addEndNodesMatching(
            @Nullable
            KeyValueAccess<Node2, Boolean> matchingValues) {
        this.getEndNodes().setMatcher(matchingValues);
    }

    public final void addEndNodesWhere(
            @Nullable
            Predicate<Node2> predicate) {
        this.getEndNodes().setPredicate(predicate);
    }

    public final void addAllEndNodes(
            @Nullable
            Iterable<Node2> elements) {
        this.getEndNodes().setIterable(elements);
    }

    public final void addEndNode(
            @Nullable
            Node2 element) {
        this.getEndNodes().setItem(element);
    }

    //endregion

    //region AllowCycles

    private boolean allowCycles;

    /**
     * The annotated default of true is matched by the instance initializer below; the value is
     * read when each PathIterable is created.
     */
    @DefaultValue(
            booleanValue = true,
            type = DefaultValue.AttributeType.BOOLEAN_TYPE)
    public final boolean isAllowCycles() {
        return this.allowCycles;
    }

    @DefaultValue(
            booleanValue = true,
            type = DefaultValue.AttributeType.BOOLEAN_TYPE)
    public final void setAllowCycles(
            boolean value) {
        this.allowCycles = value;
    }

    {
        // Runs before any constructor body, so a new query allows cycles unless
        // setAllowCycles(false) is called.
        this.allowCycles = true;
    }

    //endregion

    @Nonnull
    public final PathResult findPaths(
            @Nonnull
            Graph graph) {
        // Each call builds a fresh PathRequest, so later changes to the sets only affect later
        // calls.
        return runQuery(graph, this);
    }

    private static PathResult runQuery(
            Graph graph,
            PathQuery query) {
        // Validation must come first: it fills request.vertices and the resolved start and end
        // lists that resolveNodes reads.
        var request = new PathRequest();
        query.validateRequest(graph, request);
        return query.resolveNodes(graph, request);
    }

    //region resolving nodes

    private PathResult resolveNodes(
            Graph graph,
            PathRequest request) {
        try {
            // A selected vertex or edge collection is handed to the Evaluator only when the
            // request flags that filter as active; otherwise the Evaluator gets null instead of
            // request.vertices or request.edges.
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

            // Requested binding nodes are mapped to the Evaluator's graph nodes, which are what
            // the node iterators and path searches work on.
            var startNodes = evaluator.toGraphNodes(request.resolvedStarts);
            var endNodes = evaluator.toGraphNodes(request.resolvedEnds);
            // Keys are pairs of evaluator-side Node2 values, the same type callers later pass to
            // the PathResult lookups.
            HashMap<Map.Entry<Node2, Node2>, Iterable<PathInfo>> pathIndex = new HashMap<>();
            // Starts empty and grows by concatenation, so with no starts or no ends the result
            // holds no paths.
            QueryIterable<PathInfo> allPaths = QueryIterable.EMPTY;
            // pairs every start node with every end node
            {
                // Example: 2 starts and 3 ends give 6 PathIterables, chained start by start with
                // the ends in order, and 6 index entries. No search runs in this loop.
                NodeIterator loop_hidden = startNodes.nodeIterator();
                var current_start = (app.graph2.Node2) null;
                while (loop_hidden.hasNext()) {
                    // node() reads the current position, so it has to come before advance() at the
                    // end of the body.
                    current_start = loop_hidden.node();
                    {
                        NodeIterator loop_hidden_0 = endNodes.nodeIterator();
                        var current_end = (app.graph2.Node2) null;
                        while (loop_hidden_0.hasNext()) {
                            current_end = loop_hidden_0.node();
                            // The same PathIterable goes into both allPaths and the index, so
                            // iterating either one starts a new search for that pair.
                            var found_paths =
                                    new PathIterable(
                                            evaluator,
                                            current_start,
                                            current_end,
                                            that().isAllowCycles());
                            allPaths = Stream2.concat(allPaths, found_paths);
                            {
                                var evalCurrStart = evaluator.toNode(current_start);
                                var evalCurrEnd = evaluator.toNode(current_end);
                                // An entry whose key equals an earlier one replaces it in the
                                // index, while allPaths keeps both iterables.
                                pathIndex.put(MapUtils.entry(evalCurrStart, evalCurrEnd), found_paths);
                            }
                            loop_hidden_0.advance();
                        }
                    }
                    loop_hidden.advance();
                }
            }
            var result = new PathResult(pathIndex);
            // Wrapped lazily, so the path searches only run when the caller iterates.
            var paths = LazySequence.fromIterable(allPaths);
            result.setPaths(paths);
            return result;
        } catch (RuntimeException oops) {
            throw new IllegalStateException(oops.getMessage(), oops);
        }
    }

    private PathQuery that() {
        return this;
    }

    //endregion

    // region filters
    //region NodeFilter

    private NodeSet<Node2> nodeFilter;

    /**
     * validateRequest reads the field itself, not this getter, so a filter that was never touched
     * reaches select as null.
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
     * Stores value as given; a null here reaches select the same way as a filter that was never
     * created.
     */
    public final void setNodeFilter(
            @Nonnull NodeSet<Node2> value) {
        this.nodeFilter = value;
    }

    /**
     * The node-filter add methods delegate to setters on the lazily created filter set.
     */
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
     * Created on first access like the node filter; validateRequest reads the raw field, so an
     * unused edge filter stays null.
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

    /**
     * Stores value as given; a null reaches select like an unused filter.
     */
    public final void setEdgeFilter(
            @Nonnull NodeSet<Component2> value) {
        this.edgeFilter = value;
    }

    /**
     * The edge-filter add methods delegate to setters on the lazily created edge set.
     */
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

    //region validation
    private void validateRequest(
            Graph graph,
            PathRequest request) {
        var stateParam = request;
        // select runs before the checks, so request.vertices is ready when starts and ends are
        // resolved below.
        stateParam.select(graph, this.nodeFilter, this.edgeFilter);
        // The start set is checked before the end set, so when both are missing the start message
        // is the one thrown.
        if (((this.startNodes == null) || (!this.startNodes.hasCriteria()))) {
            throw new IllegalStateException("StartNodes has to be specified.");
        } else {
            if (((this.endNodes == null) || (!this.endNodes.hasCriteria()))) {
                throw new IllegalStateException("EndNodes has to be specified.");
            } else {
                // Starts and ends are matched only against the selected vertices and collected
                // into lists that resolveNodes reads later.
                request.resolvedStarts = Stream2.toList(this.startNodes.filter(request.vertices));
                request.resolvedEnds = Stream2.toList(this.endNodes.filter(request.vertices));
            }
        }
    }

    //endregion validation

    // region results
    public static final class PathResult {
        /**
         * Built in resolveNodes and only read afterwards by the three lookup methods.
         */
        @Nonnull
        private final HashMap<Map.Entry<Node2, Node2>, Iterable<PathInfo>> pathsByEndpoints;
        /**
         * Set by resolveNodes right after construction, before the result is returned.
         */
        private LazySequence<PathInfo> paths;

        PathResult(
                HashMap<Map.Entry<Node2, Node2>, Iterable<PathInfo>> byEndpoints) {
            this.pathsByEndpoints = byEndpoints;
        }

        @Nonnull
        public final LazySequence<PathInfo> getPaths() {
            return this.paths;
        }

        final void setPaths(@Nonnull
                            LazySequence<PathInfo> paths) {
            this.paths = paths;
        }

        /**
         * A pair missing from the index yields EMPTY2 rather than null. A known pair yields a lazy
         * view whose iteration runs that pair's search again.
         */
        @Nonnull
        public final LazySequence<PathInfo> getPathsBetween(
                @Nonnull
                Node2 start,
                @Nonnull
                Node2 end) {
            var holder = new Holder<Iterable<PathInfo>>();
            if (MapUtils.lookup(this.pathsByEndpoints, MapUtils.entry(start, end), holder)) {
                return LazySequence.fromIterable(holder.value);
            } else {
                return LazySequence.EMPTY2;
            }
        }

        /**
         * Returns null for a pair missing from the index; otherwise it returns the first path of
         * that pair's search.
         */
        @Nullable
        public final PathInfo getPathBetween(
                @Nonnull
                Node2 start,
                @Nonnull
                Node2 end) {
            var holder = new Holder<Iterable<PathInfo>>();
            if (MapUtils.lookup(this.pathsByEndpoints, MapUtils.entry(start, end), holder)) {
                return Stream2.first(holder.value);
            } else {
                return null;
            }
        }

        /**
         * A pair missing from the index is false without any search. A known pair starts its
         * search and only asks whether it yields anything.
         */
        public final boolean hasPathBetween(
                @Nonnull
                Node2 start,
                @Nonnull
                Node2 end) {
            var holder = new Holder<Iterable<PathInfo>>();
            if (MapUtils.lookup(this.pathsByEndpoints, MapUtils.entry(start, end), holder)) {
                return Stream2.any(holder.value);
            } else {
                return false;
            }
        }

    }
    // endregion results

    // region paths query
    static final PathInfo createPathInfo(
            Evaluator evaluator,
            ElementSet elements,
            Node2 start,
            Node2 end) {
        {
            // A null or empty element set becomes a null PathInfo, so PathIterator.current can
            // return null.
            if ((elements == null || elements.isEmpty())) {
                return null;
            } else {
                // Graph edges are mapped back to binding components, and ScanSequence derives the
                // node sequence from those edges and the start node. The element count of the set
                // becomes the PathInfo size.
                var edges = evaluator.toEdges(elements.edges());
                var nodes = new ScanSequence(edges, start);
                return new PathInfo(elements.size(),
                        LazySequence.fromIterable(edges),
                        LazySequence.fromIterable(nodes),
                        start, end);
            }
        }

    }

    /**
     * Holds one start and end pair together with the cycle flag fixed when the query ran.
     */
    static class PathIterable
            implements QueryIterable<PathInfo> {
        private final Evaluator finder;
        private final app.graph2.Node2 start;
        private final app.graph2.Node2 end;
        private final boolean allowCycles;

        public PathIterable(
                Evaluator parent,
                app.graph2.Node2 s,
                app.graph2.Node2 e,
                boolean allowCycles) {
            this.finder = parent;
            this.start = s;
            this.end = e;
            this.allowCycles = allowCycles;
        }

        /**
         * Every call runs Container2.findPathsBetween again on the evaluator's graph, so the
         * sequence can be iterated more than once.
         */
        @Override
        public final app.util.Cursor2<PathInfo> iterator2() {
            return new PathIterator(
                    Container2.findPathsBetween(this.finder.getGraph(), this.start, this.end, this.allowCycles),
                    this.finder, this.start, this.end);
        }

        /**
         * Serves two protocols over one cursor: moveNext and current, and hasNext and next. The
         * advanced flag stops the first moveNext from skipping the cursor's first position. The
         * peeked flag and hasNextValue cache one moveNext result so repeated hasNext calls don't
         * skip paths.
         */
        private static class PathIterator
                implements app.util.Cursor2<PathInfo>,
                Iterator<PathInfo> {
            private final Evaluator finder;
            private final app.graph2.Node2 start;
            private final app.graph2.Node2 end;
            private Cursor2 cursor;
            private boolean advanced;
            private boolean peeked;
            private boolean hasNextValue;

            public PathIterator(
                    Cursor2 cursor,
                    Evaluator finder,
                    app.graph2.Node2 start,
                    app.graph2.Node2 end) {
                this.cursor = cursor;
                this.finder = finder;
                this.start = start;
                this.end = end;
                // Resetting here clears advanced, so the first moveNext reads the cursor's initial
                // position.
                this.reset();
            }

            @Override
            public final void dispose() {
                this.cursor = null;
            }

            @Override
            public final boolean moveNext() {
                // Trace over a cursor holding paths A and B: the first call returns true on A
                // without advancing. The second advances to B and returns true. The third advances
                // past B and returns false.
                if (this.advanced) {
                    this.cursor.advance();
                }
                this.advanced = true;
                return this.cursor.hasNext();
            }

            @Override
            public final void reset() {
                this.cursor.reset();
                this.advanced = false;
            }

            @Override
            public final PathInfo current() {
                // Builds a new PathInfo on each call from the cursor's element set, with both
                // endpoints mapped to binding nodes.
                return PathQuery.createPathInfo(this.finder, (ElementSet) this.cursor.current(), this.finder.toNode(this.start), this.finder.toNode(this.end));
            }

            public final Object currentObject() {
                return this.current();
            }

            @Override
            public PathInfo next() {
                // Example: hasNext calls moveNext once and sets peeked. next then reuses
                // hasNextValue, returns current and clears peeked, so the following hasNext moves
                // on.
                if (!this.peeked) {
                    this.peeked = true;
                    this.hasNextValue = this.moveNext();
                }
                if (this.hasNextValue) {
                    this.peeked = false;
                    return this.current();
                } else {
                    throw new NoSuchElementException();
                }
            }

            @Override
            public boolean hasNext() {
                if (!this.peeked) {
                    this.peeked = true;
                    this.hasNextValue = this.moveNext();
                }
                return this.hasNextValue;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        }
    }
    // endregion paths query

    private static final class PathRequest
            extends Frame {
        /**
         * Filled by validateRequest and read by resolveNodes; the selected vertices, edges and
         * filter flags come from Frame.
         */
        public ArrayList<
                Node2> resolvedStarts;
        public ArrayList<
                Node2> resolvedEnds;
    }

}
