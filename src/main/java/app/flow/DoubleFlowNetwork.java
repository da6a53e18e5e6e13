/*
 * Finds groups of nodes in a graph and reports each group as its member nodes, boundary edges and
 * internal edges, using a configurable precision plus optional per-node values and per-edge double
 * capacities. Configuration lives in lazily created holders. compute and computeAsync both call
 * prepareInputs first, which hands the sources and sinks sets to Inputs.select to fix the vertex
 * and edge collections, then resolves values and capacities over those collections. buildResult
 * then wraps the graph in an Evaluator, calls Substructures.collectPatterns, and turns every
 * returned PathSet back into binding-level nodes and edges through buildPaths.
 */
package app.flow;

import app.properties.DefaultValue;
import app.binding.Component2;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.Edge;
import app.graph2.Substructures;
import app.graph2.PathSet;
import app.layout.CapacityMap;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.util.Errors;
import app.util.Promise;
import app.util.Stream2;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DoubleFlowNetwork {

    /**
     * Defaults to 3, the same value the DefaultValue annotations on its accessors declare. It is
     * passed unchanged to Substructures.collectPatterns.
     */
    private int precision = 3;
    private CapacityMap<Node2, Object> values;
    private CapacityMap<Component2, Double> capacities;
    private NodeSet<Node2> sources;
    private NodeSet<Component2> sinks;

    @DefaultValue(intValue = 3, type = DefaultValue.AttributeType.INT_TYPE)
    public final int precision() {
        return precision;
    }

    @DefaultValue(intValue = 3, type = DefaultValue.AttributeType.INT_TYPE)
    public final void setPrecision(int value) {
        precision = value;
    }

    /**
     * Creates the holder on first access and keeps it, so this getter never returns null and all
     * the value setters below share one instance.
     */
    @Nonnull
    public final CapacityMap<Node2, Object> values() {
        if (values != null) {
            return values;
        }

        return values = new CapacityMap<Node2, Object>(Object.class);
    }

    /**
     * Rejects null explicitly, so replacing the holder cannot undo the non-null guarantee of
     * values().
     */
    public final void setValues(@Nonnull CapacityMap<Node2, Object> value) {
        if (value == null) {
            throw Errors.nullNamed("value");
        }

        values = value;
    }

    /**
     * The wildcard function is cast to the Object-typed signature the holder stores. The cast is
     * unchecked, and values are only read back as plain Object.
     */
    public final void setValueFunction(@Nullable Function<Node2, ? extends Object> value) {
        values().setFunction((Function<Node2, Object>) value);
    }

    public final void setValueRule(@Nonnull KeyValueAccess<Node2, ? extends Object> value) {
        values().setMapper((KeyValueAccess<Node2, Object>) value);
    }

    public final void setValue(@Nullable Object value) {
        values().setValue(value);
    }

    public final void setValueMap(@Nullable Map<Node2, ? extends Object> value) {
        values().setMap((Map<Node2, Object>) value);
    }

    /**
     * Same lazy creation as values(), but typed to Double.
     */
    @Nonnull
    public final CapacityMap<Component2, Double> capacities() {
        if (capacities != null) {
            return capacities;
        }

        return capacities = new CapacityMap<Component2, Double>(Double.class);
    }

    public final void setCapacities(@Nonnull CapacityMap<Component2, Double> value) {
        if (value == null) {
            throw Errors.nullNamed("value");
        }

        capacities = value;
    }

    public final void setCapacityFunction(@Nullable Function<Component2, Double> value) {
        capacities().setFunction(value);
    }

    public final void setCapacityRule(@Nonnull KeyValueAccess<Component2, Double> value) {
        capacities().setMapper(value);
    }

    public final void setCapacity(double value) {
        capacities().setValue(value);
    }

    public final void setCapacityMap(@Nullable Map<Component2, Double> value) {
        capacities().setMap(value);
    }

    /**
     * Runs both stages on the calling thread. A RuntimeException from the analysis stage comes out
     * as IllegalStateException.
     */
    @Nonnull
    public final Result compute(@Nonnull Graph graph) {
        final Inputs inputs = new Inputs();
        prepareInputs(graph, inputs);
        return buildResult(graph, inputs);
    }

    /**
     * Inputs are prepared on the calling thread before Promise.supply is reached, so failures
     * there are thrown directly rather than through the returned stage. Only buildResult goes into
     * the supplier, and it reads the precision field when it runs.
     */
    @Nonnull
    public final CompletionStage<Result> computeAsync(@Nonnull final Graph graph) {
        final Inputs inputs = new Inputs();
        prepareInputs(graph, inputs);

        return Promise.supply(new Supplier<Result>() {
            @Override
            public Result get() {
                return buildResult(graph, inputs);
            }
        });
    }

    private Result buildResult(Graph graph, Inputs inputs) {
        try {
            // The vertex and edge collections are handed over only when Inputs marked them as
            // filtered, and null otherwise.
            final Evaluator evaluator = new Evaluator(graph,
                    inputs.hasVertexFilter ? inputs.vertices : null,
                    inputs.hasEdgeFilter ? inputs.edges : null);

            // A missing value or capacity map becomes a null reader rather than an empty one.
            final List<PathSet> pathSets = Substructures.collectPatterns(
                    evaluator.getGraph(),
                    precision,
                    inputs.nodeValues != null ? evaluator.createReader(Node2.class, inputs.nodeValues) : null,
                    inputs.edgeCapacities != null ? evaluator.createReader(Component2.class, inputs.edgeCapacities) : null);

            // Each PathSet becomes one ClusterData, in the order collectPatterns returned them.
            return new Result(Stream2.select(pathSets, new Function<PathSet, ClusterData>() {
                @Override
                public ClusterData apply(PathSet pathSet) {
                    return buildPaths(pathSet, evaluator);
                }
            }));
        } catch (RuntimeException e) {
            // Keeps the original message and cause while changing the exception type callers have
            // to catch.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Maps the three PathSet collections from internal graph elements back to binding nodes and
     * components, using the same evaluator that produced the graph the PathSet came from.
     */
    private ClusterData buildPaths(PathSet pathSet, final Evaluator evaluator) {
        return new ClusterData(
                LazySequence.fromIterable(Stream2.select((Iterable) pathSet.getNodes(), new Function<app.graph2.Node2, Node2>() {
                    @Override
                    public Node2 apply(app.graph2.Node2 item) {
                        return evaluator.toNode(item);
                    }
                })),
                LazySequence.fromIterable(Stream2.select((Iterable) pathSet.getBoundaryEdges(), new Function<Edge, Component2>() {
                    @Override
                    public Component2 apply(Edge item) {
                        return evaluator.toEdge(item);
                    }
                })),
                LazySequence.fromIterable(Stream2.select((Iterable) pathSet.getInternalEdges(), new Function<Edge, Component2>() {
                    @Override
                    public Component2 apply(Edge item) {
                        return evaluator.toEdge(item);
                    }
                })));
    }

    /**
     * Lazily created like values(). The setter below stores whatever it is given.
     */
    @Nonnull
    public final NodeSet<Node2> sources() {
        if (sources != null) {
            return sources;
        }

        return sources = new NodeSet<Node2>();
    }

    public final void setSources(@Nonnull NodeSet<Node2> value) {
        sources = value;
    }

    public final void filterSources(@Nullable KeyValueAccess<Node2, Boolean> value) {
        sources().setMatcher(value);
    }

    public final void removeSources(@Nullable Predicate<Node2> value) {
        sources().setPredicate(value);
    }

    public final void addSources(@Nullable Iterable<Node2> value) {
        sources().setIterable(value);
    }

    public final void addSource(@Nullable Node2 value) {
        sources().setItem(value);
    }

    @Nonnull
    public final NodeSet<Component2> sinks() {
        if (sinks != null) {
            return sinks;
        }

        return sinks = new NodeSet<Component2>();
    }

    public final void setSinks(@Nonnull NodeSet<Component2> value) {
        sinks = value;
    }

    public final void filterSinks(@Nullable KeyValueAccess<Component2, Boolean> value) {
        sinks().setMatcher(value);
    }

    public final void removeSinks(@Nullable Predicate<Component2> value) {
        sinks().setPredicate(value);
    }

    public final void addSinks(@Nullable Iterable<Component2> value) {
        sinks().setIterable(value);
    }

    public final void addSink(@Nullable Component2 value) {
        sinks().setItem(value);
    }

    /**
     * Reads the fields directly instead of through the getters, so a set, value map or capacity
     * map that was never touched arrives as null. select must run first because both value maps
     * are built over inputs.vertices and inputs.edges.
     */
    private void prepareInputs(Graph graph, Inputs inputs) {
        inputs.select(graph, sources, sinks);
        inputs.nodeValues = QueryMaps.buildValueMap(Object.class, values, inputs.vertices);
        inputs.edgeCapacities = QueryMaps.buildValueMap(Double.class, capacities, inputs.edges);
    }

    /**
     * Read-only from outside: its only setter is private and is called by the constructor.
     */
    public static final class Result {
        private LazySequence<ClusterData> paths;

        Result(Iterable<ClusterData> paths) {
            setPaths(LazySequence.fromIterable(paths));
        }

        @Nonnull
        public final LazySequence<ClusterData> paths() {
            return paths;
        }

        private void setPaths(@Nonnull LazySequence<ClusterData> value) {
            paths = value;
        }
    }

    /**
     * Per-call state. The Frame part holds the selected vertices and edges with their filter
     * flags, and the two fields hold the resolved value and capacity maps.
     */
    private static final class Inputs extends Frame {
        public KeyValueAccess<Node2, Object> nodeValues;
        public KeyValueAccess<Component2, Double> edgeCapacities;
    }
}
