/*
 * Computes the cost of a path from one source node to one sink node of a Graph, optionally limited
 * to filtered nodes and edges, and returns that cost with a node-to-edge trace. Callers fill the
 * lazily created endpoint stores, weight map and filters, then call compute or computeAsync. Both
 * calls build a fresh QueryState and let prepare resolve the selection, both endpoints and the
 * edge weights into it before run reads it. run wraps the graph in an Evaluator and picks one or
 * more Candidate shortest-path routines. The choice depends on whether a cost function, edge
 * weights and a frame cache are present, and the distance and trace are packaged into a Result.
 */
package app.flow;

import app.binding.Component2;
import app.binding.DefaultValueMap;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.Edge;
import app.graph2.Candidate;
import app.layout.CapacityMap;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.layout.NodeStore;
import app.properties.DefaultValue;
import app.util.Errors;
import app.util.Promise;

import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Endpoints and weights are resolved once in prepare, but directed and the cost function are read
 * inside run. For computeAsync, a change to those two made after the call can still reach the
 * deferred search.
 */
public final class PathCostQuery {

    /**
     * prepare reads this field directly rather than through the getter, so a store that was never
     * set or touched is null and makes prepare throw.
     */
    private NodeStore<Node2> source;
    private NodeStore<Node2> sink;
    private CapacityMap<Component2, Double> edgeWeights;
    /**
     * Handed to every Candidate routine in run and defaults to true.
     */
    private boolean directed = true;
    /**
     * When non-null, run wraps it in a FunctionAdapter whose second argument is fixed to the sink
     * node.
     */
    private BiFunction<Node2, Node2, Double> costFunction;
    private NodeSet<Node2> nodeFilter;
    private NodeSet<Component2> edgeFilter;

    public PathCostQuery() {
        super();
    }

    @Nonnull
    public final NodeStore<Node2> getSource() {
        // Created on first access so the add methods always have a store to write into; the field
        // itself stays null until this getter or the setter is used.
        return (source != null) ? source : (source = new NodeStore<Node2>());
    }

    public final void setSource(@Nonnull final NodeStore<Node2> value) {
        if (value == null) {
            throw Errors.nullNamed("value");
        }
        source = value;
    }

    public final void addSource(@Nullable final Node2 value) {
        getSource().add(value);
    }

    public final void addSourceFilter(@Nullable final Predicate<Node2> value) {
        getSource().addPredicate(value);
    }

    public final void addSources(@Nullable final Iterable<Node2> value) {
        getSource().addAll(value);
    }

    @Nonnull
    public final NodeStore<Node2> getSink() {
        return (sink != null) ? sink : (sink = new NodeStore<>());
    }

    public final void setSink(@Nonnull final NodeStore<Node2> value) {
        if (value == null) {
            throw Errors.nullNamed("value");
        }
        sink = value;
    }

    public final void addSink(@Nullable final Node2 value) {
        getSink().add(value);
    }

    public final void addSinkFilter(@Nullable final Predicate<Node2> value) {
        getSink().addPredicate(value);
    }

    public final void addSinks(@Nullable final Iterable<Node2> value) {
        getSink().addAll(value);
    }

    @Nonnull
    public final CapacityMap<Component2, Double> getEdgeWeights() {
        // The add and put methods below forward to setFunction, setMapper, setValue and setMap of
        // this same Double-typed map.
        return (edgeWeights != null) ? edgeWeights : (edgeWeights = new CapacityMap<>(Double.class));
    }

    public final void setEdgeWeights(@Nonnull final CapacityMap<Component2, Double> value) {
        if (value == null) {
            throw Errors.nullNamed("value");
        }
        edgeWeights = value;
    }

    public final void addEdgeWeightFunction(@Nullable final Function<Component2, Double> value) {
        getEdgeWeights().setFunction(value);
    }

    public final void addEdgeWeightMapper(@Nonnull final KeyValueAccess<Component2, Double> value) {
        getEdgeWeights().setMapper(value);
    }

    public final void addEdgeWeight(final double value) {
        getEdgeWeights().setValue(value);
    }

    public final void putAllEdgeWeights(@Nullable final Map<Component2, Double> value) {
        getEdgeWeights().setMap(value);
    }

    @Nullable
    public final BiFunction<Node2, Node2, Double> getCostFunction() {
        return costFunction;
    }

    public final void setCostFunction(@Nullable final BiFunction<Node2, Node2, Double> value) {
        costFunction = value;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
    public final boolean isDirected() {
        return directed;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
    public final void setDirected(final boolean value) {
        directed = value;
    }

    @Nonnull
    public final NodeSet<Node2> getNodeFilter() {
        return (nodeFilter != null) ? nodeFilter : (nodeFilter = new NodeSet<>());
    }

    public final void setNodeFilter(@Nonnull final NodeSet<Node2> value) {
        nodeFilter = value;
    }

    public final void addNodeFilterMapper(@Nullable final KeyValueAccess<Node2, Boolean> value) {
        getNodeFilter().setMatcher(value);
    }

    public final void addNodeFilter(@Nullable final Predicate<Node2> value) {
        getNodeFilter().setPredicate(value);
    }

    public final void addNodeFilters(@Nullable final Iterable<Node2> value) {
        getNodeFilter().setIterable(value);
    }

    public final void addNode(@Nullable final Node2 value) {
        getNodeFilter().setItem(value);
    }

    @Nonnull
    public final NodeSet<Component2> getEdgeFilter() {
        return (edgeFilter != null) ? edgeFilter : (edgeFilter = new NodeSet<>());
    }

    public final void setEdgeFilter(@Nonnull final NodeSet<Component2> value) {
        edgeFilter = value;
    }

    public final void addEdgeFilterMapper(@Nullable final KeyValueAccess<Component2, Boolean> value) {
        getEdgeFilter().setMatcher(value);
    }

    public final void addEdgeFilter(@Nullable final Predicate<Component2> value) {
        getEdgeFilter().setPredicate(value);
    }

    public final void addEdgeFilters(@Nullable final Iterable<Component2> value) {
        getEdgeFilter().setIterable(value);
    }

    public final void addEdge(@Nullable final Component2 value) {
        getEdgeFilter().setItem(value);
    }

    @Nonnull
    public final Result compute(@Nonnull final Graph gc) {
        // Each call gets its own QueryState, so concurrent computations from one query object do
        // not share resolved endpoints.
        final var c = new QueryState();
        prepare(gc, c);
        return run(gc, c);
    }

    @Nonnull
    public final CompletionStage<Result> computeAsync(@Nonnull final Graph gc) {
        final var c = new QueryState();
        // prepare runs on the calling thread, so a missing source or sink throws from this method
        // directly; only run is deferred into the stage returned by Promise.supply.
        prepare(gc, c);
        return Promise.supply(new Supplier<>() {
            @Override
            public Result get() {
                return run(gc, c);
            }
        });
    }

    private void prepare(Graph gc, QueryState c) {
        try {
            // select fills c.vertices and c.edges, which the endpoint lookups and the weight map
            // below are resolved against.
            c.select(gc, nodeFilter, edgeFilter);
            try {
                // lookup only sees the vertices chosen by select; a null answer, or a null store,
                // ends the query with an IllegalStateException before any search runs.
                c.sourceNode = (source != null) ? source.lookup(c.vertices) : null;
                if (c.sourceNode == null) {
                    throw new IllegalStateException("Source has to specify a node.");
                }
                c.sinkNode = (sink != null) ? sink.lookup(c.vertices) : null;
                if (c.sinkNode == null) {
                    throw new IllegalStateException("Sink has to specify a node.");
                }
                // Built over the selected edges and may be null, in which case run ends up with no
                // edge weight map.
                c.weightMapper = QueryMaps.buildValueMap(Double.class, edgeWeights, c.edges);
            } catch (RuntimeException ex) {
                // passThrough returns its argument, so both catch blocks rethrow the original
                // exception unchanged.
                throw passThrough(ex);
            }
        } catch (RuntimeException ex) {
            throw passThrough(ex);
        }
    }

    private Result run(Graph gc, QueryState c) {
        try {
            // Whether this cache is null decides below if a later strategy still runs after an
            // earlier one has produced a distance.
            final var cbs = Frame.getCache();
            try {
                // The selected vertex and edge sets restrict the evaluator only when the matching
                // filter flag is set; otherwise null is passed for them.
                final var s = new Evaluator(gc, c.hasVertexFilter ? c.vertices : null, c.hasEdgeFilter ? c.edges : null);
                final var src = s.toGraphNode(c.sourceNode);
                final var snk = s.toGraphNode(c.sinkNode);
                // May be null, and the branch choice below depends on that.
                final var weights = QueryMaps.attributeTransform(s, c.weightMapper);
                final var trace = new DefaultValueMap<Node2, Component2>(Component2.class);
                // Edges that the search records through n are converted by MapperAdapter into
                // Component2 values and kept in trace, which later feeds the path chains and the
                // returned binding.
                final var n = QueryMaps.entityMapper(s, new MapperAdapter(trace, s), null, false);
                double d = 0;
                // a computed distance is kept only when the cache is present; otherwise the next strategy runs too
                boolean resolved = false;
                if ((getCostFunction() != null)) {
                    final var cost = s.createReader(Node2.class, new FunctionAdapter(getCostFunction(), c.sinkNode));
                    // When weights is null, a new edge map from the evaluator's graph is passed in
                    // its place.
                    d = Candidate.shortestPathCostMapped(s.getGraph(), src, snk, directed, (weights != null) ? weights : s.getGraph().newEdgeMap(), cost, n);
                    resolved = cbs != null;
                }
                // Example: with a cost function, non-null weights and a null cache, the first
                // branch sets d and leaves resolved false. This branch is skipped because weights
                // is non-null, and the recording branch below then runs and replaces d.
                if (!resolved && weights == null) {
                    final var m = s.getGraph().newNodeMap();
                    // Distances from src are written into m for the whole graph, and only the
                    // sink's entry is read back as the cost.
                    Candidate.distancesAndPredecessors(s.getGraph(), src, directed, m, n);
                    d = m.readDouble(snk);
                    resolved = cbs != null;
                }
                if (!resolved) {
                    d = Candidate.shortestPathCostRecording(s.getGraph(), src, snk, directed, weights, n);
                }
                // Double.isInfinite matches either sign. In that case the Result gets no PathInfo,
                // so its getters report empty node and edge sequences and a positive infinite
                // distance.
                if (Double.isInfinite(d)) {
                    final var empty = new Result();
                    empty.setTrace(Binding.create(Component2.class));
                    return empty;
                }
                final var first = c.sourceNode;
                final var last = c.sinkNode;
                // Both chains are built from the sink node and the trace map; PathInfo also keeps
                // the distance and both endpoints.
                final var path = new PathInfo(
                        d,
                        LazySequence.fromList(PathInfo.ancestorChain(last, trace)),
                        LazySequence.fromList(PathInfo.descendantChain(last, trace)),
                        first,
                        last);
                trace.setDefaultValue(null);
                final var result = new Result();
                result.setResult(path);
                // The returned trace binding is scoped to c.vertices, the vertices chosen in
                // prepare.
                result.setTrace(new Binding<>(Component2.class, trace, c.vertices));
                return result;
            } catch (RuntimeException ex) {
                throw passThrough(ex);
            }
        } catch (RuntimeException ex) {
            // Any runtime failure in the search leaves run as a new IllegalStateException carrying
            // the original message and cause, even if it already was an IllegalStateException;
            // prepare does no such wrapping.
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    private static RuntimeException passThrough(RuntimeException ex) {
        return ex;
    }

    /**
     * Only this package can create or fill it. A null result means the sink was not reached, and
     * the getters translate that into empty sequences and an infinite distance.
     */
    public static final class Result {
        private PathInfo result;
        private Binding<Node2, Component2> trace;

        Result() {
            super();
        }

        @Nullable
        public final PathInfo getResult() {
            return result;
        }

        final void setResult(@Nullable final PathInfo value) {
            result = value;
        }

        @Nonnull
        public final LazySequence<Node2> getNodes() {
            return (getResult() != null) ? getResult().getSources() : LazySequence.EMPTY2;
        }

        @Nonnull
        public final LazySequence<Component2> getEdges() {
            return (getResult() != null) ? getResult().getTargets() : LazySequence.EMPTY2;
        }

        public final double getDistance() {
            // Positive infinity here matches the unreachable case detected in run.
            return (getResult() != null) ? getResult().getWeight() : +Double.POSITIVE_INFINITY;
        }

        @Nonnull
        public final Binding<Node2, Component2> getTrace() {
            // run sets the trace on both of its return paths, so a Result it produced never has a
            // null trace.
            return trace;
        }

        final void setTrace(@Nonnull final Binding<Node2, Component2> value) {
            trace = value;
        }
    }

    /**
     * Bridges a Component2-valued map to the Edge type the search writes. Reads turn a stored
     * Component2 into a graph edge, and writes turn a graph edge back into a Component2, both
     * through the same Evaluator.
     */
    static class MapperAdapter<K> implements KeyValueAccess<K, Edge> {
        private final KeyValueAccess<K, Component2> mapper;
        private final Evaluator session;

        public MapperAdapter(KeyValueAccess<K, Component2> mapper, Evaluator session) {
            super();
            this.session = session;
            this.mapper = mapper;
        }

        @Override
        public final Edge get(K key) {
            return session.toGraphEdge(mapper.get(key));
        }

        @Override
        public final void put2(K key, Edge value) {
            mapper.put2(key, session.toEdge(value));
        }
    }

    /**
     * Turns a two-argument cost into a per-node value by fixing the second argument. Writes
     * through put2 are ignored, so the search can only read from it.
     */
    private static class FunctionAdapter implements KeyValueAccess<Node2, Double> {
        private final BiFunction<Node2, Node2, Double> function;
        private final Node2 fixedNode;

        public FunctionAdapter(BiFunction<Node2, Node2, Double> function, Node2 fixedNode) {
            super();
            this.fixedNode = fixedNode;
            this.function = function;
        }

        @Override
        public final Double get(Node2 key) {
            return function.apply(key, fixedNode);
        }

        @Override
        public final void put2(Node2 key, Double value) {
        }
    }

    /**
     * Carries the resolved endpoints and weight mapper from prepare to run, next to the vertex and
     * edge selections inherited from Frame.
     */
    private static final class QueryState extends Frame {
        public Node2 sourceNode;
        public Node2 sinkNode;
        public KeyValueAccess<Component2, Double> weightMapper;
    }
}
