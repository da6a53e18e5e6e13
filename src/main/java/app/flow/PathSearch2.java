/*
 * Collects depth-limited path patterns from a graph through Substructures.collectPatterns and
 * returns each one as a ClusterData of its nodes, boundary edges and internal edges. Vertex
 * values, edge weights and vertex and edge filters are set on the instance. prepare turns the
 * selection and both value maps into a per-call Options snapshot. computeResult builds an
 * Evaluator, creates readers for the mappings that exist, runs the collection and maps internal
 * nodes and edges back to the caller's Node2 and Component2 objects.
 */
package app.flow;

import app.properties.DefaultValue;
import app.binding.Component2;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.PathSet;
import app.graph2.Reader;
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

public class PathSearch2 {
    /**
     * Maximum depth handed to collectPatterns. computeResult reads it when it runs, not when
     * prepare runs.
     */
    private int depth = 3;
    private CapacityMap<Node2, Object> vertexValues;
    /**
     * Created lazily. prepare passes this field as it stands to buildValueMap, so a map never
     * reached through the accessors goes in as null.
     */
    private CapacityMap<Component2, Double> edgeWeights;
    private NodeSet<Node2> vertices;
    private NodeSet<Component2> edges;

    public PathSearch2() {
    }

    @DefaultValue(type = DefaultValue.AttributeType.INT_TYPE ,intValue = 3)
    public final int getDepth() {
        return depth;
    }

    @DefaultValue(type = DefaultValue.AttributeType.INT_TYPE ,intValue = 3)
    public final void setDepth(int value) {
        depth = value;
    }

    @Nonnull
    public final CapacityMap<Node2, Object> getVertexValues() {
        if (vertexValues != null)
            return vertexValues;
        return vertexValues = new CapacityMap<Node2, Object>(Object.class);
    }

    public final void setVertexValues(@Nonnull CapacityMap<Node2, Object> value) {
        // A null argument fails here with a named error instead of being stored.
        if (value == null) throw Errors.nullNamed("value");
        vertexValues = value;
    }

    public final void addVertexFunction(@Nullable Function<Node2, ? extends Object> fn) {
        // The unchecked cast widens the function's result type to Object. This holds because the
        // values are only ever read as Object.
        getVertexValues().setFunction((Function<Node2, Object>) fn);
    }

    public final void addVertexMapping(@Nonnull KeyValueAccess<Node2, ? extends Object> access) {
        getVertexValues().setMapper((KeyValueAccess<Node2, Object>) access);
    }

    public final void addVertexValue(@Nullable Object value) {
        getVertexValues().setValue(value);
    }

    public final void addVertexValues(@Nullable Map<Node2, ? extends Object> values) {
        getVertexValues().setMap((Map<Node2, Object>) values);
    }

    @Nonnull
    public final CapacityMap<Component2, Double> getEdgeWeights() {
        if (edgeWeights != null)
            return edgeWeights;
        return edgeWeights = new CapacityMap<Component2, Double>(Double.class);
    }

    public final void setEdgeWeights(@Nonnull CapacityMap<Component2, Double> value) {
        if (value == null) throw Errors.nullNamed("value");
        edgeWeights = value;
    }

    public final void addEdgeFunction(@Nullable Function<Component2, Double> fn) {
        getEdgeWeights().setFunction(fn);
    }

    public final void addEdgeMapping(@Nonnull KeyValueAccess<Component2, Double> access) {
        getEdgeWeights().setMapper(access);
    }

    public final void addEdgeWeight(double value) {
        getEdgeWeights().setValue(value);
    }

    public final void addEdgeWeights(@Nullable Map<Component2, Double> values) {
        getEdgeWeights().setMap(values);
    }

    @Nonnull
    public final Result compute(@Nonnull final Graph graph) {
        // prepare must run before computeResult, because it fills the selection and mappings that
        // computeResult reads.
        final Options options = new Options();
        prepare(graph, options);
        return computeResult(graph, options);
    }

    @Nonnull
    public final CompletionStage<Result> computeAsync(@Nonnull final Graph graph) {
        final Options options = new Options();
        // The selection and mappings are fixed here on the caller's thread; only the search itself
        // runs in the supplied task.
        prepare(graph, options);
        return Promise.supply(new Supplier<Result>() {
            public Result get() {
                return computeResult(graph, options);
            }
        });
    }

    private Result computeResult(Graph graph, Options options) {
        try {
            // A filter set is passed only when the options flag one as selected; otherwise null is
            // passed.
            final Evaluator evaluator = new Evaluator(
                    graph
                    , options.hasVertexFilter ? options.vertices : null
                    , options.hasEdgeFilter ? options.edges : null
            );

            final app.graph2.Graph internal = evaluator.getGraph();
            final int depth = this.depth;
            // A reader is created only when prepare produced a mapping. Otherwise collectPatterns
            // receives null for that input, and likewise for edge weights below.
            final Reader nodeValues = options.vertexMapping != null
                    ? evaluator.createReader(Node2.class, options.vertexMapping)
                    : null;
            final Reader edgeWeights = options.edgeMapping != null
                    ? evaluator.createReader(Component2.class, options.edgeMapping)
                    : null;

            // Each returned PathSet becomes one ClusterData, in the same order, through
            // convertResult.
            List<PathSet> paths = app.graph2.Substructures.collectPatterns(internal, depth, nodeValues, edgeWeights);
            // The mapping function captures the evaluator because converting a cluster needs it to
            // translate internal nodes and edges back to Node2 and Component2.
            return new Result(Stream2.select(paths, new Function<PathSet,ClusterData>() {
                public ClusterData apply(PathSet cluster) {
                    return convertResult(cluster, evaluator);
                }
            }));
        }
        catch (RuntimeException exception) {
            throw new IllegalStateException(exception.getMessage(), exception);
        }
    }

    /**
     * Builds the three sequences in the order the ClusterData constructor takes them: nodes,
     * boundary edges, then internal edges. The raw Iterable casts let Stream2.select map the
     * cluster's collections element by element.
     */
    private ClusterData convertResult(PathSet cluster, final Evaluator evaluator) {
        return new ClusterData(
                LazySequence.<Node2>fromIterable(Stream2.select((Iterable) cluster.getNodes(), new Function<app.graph2.Node2,Node2>() {
                    public Node2 apply(app.graph2.Node2 node) {
                        return evaluator.toNode(node);
                    }
                }))
                , LazySequence.<Component2>fromIterable(Stream2.select((Iterable) cluster.getBoundaryEdges(), new Function<app.graph2.Edge,Component2>() {
                    public Component2 apply(app.graph2.Edge edge) {
                        return evaluator.toEdge(edge);
                    }
                }))
                , LazySequence.<Component2>fromIterable(Stream2.select((Iterable) cluster.getInternalEdges(), new Function<app.graph2.Edge,Component2>() {
                    public Component2 apply(app.graph2.Edge edge) {
                        return evaluator.toEdge(edge);
                    }
                }))
        );
    }

    /**
     * Wraps the converted clusters as a LazySequence. The package-private constructor keeps its
     * creation inside app.flow.
     */
    public static final class Result {
        private LazySequence<ClusterData> paths;

        Result(Iterable<ClusterData> paths) {
            setPaths(LazySequence.fromIterable(paths));
        }

        @Nonnull
        public final LazySequence<ClusterData> getPaths() {
            return paths;
        }
        private final void setPaths(@Nonnull LazySequence<ClusterData> value) {
            paths = value;
        }
    }

    /**
     * Created on first access. prepare passes the field itself to options.select, so a vertex
     * selection applies only after one of these methods has run.
     */
    @Nonnull
    public final NodeSet<Node2> getVertices() {
        if (vertices != null)
            return vertices;
        return vertices = new NodeSet<Node2>();
    }

    public final void setVertices(@Nonnull NodeSet<Node2> value) {
        vertices = value;
    }

    public final void addVertexFilter(@Nullable KeyValueAccess<Node2, Boolean> matcher) {
        getVertices().setMatcher(matcher);
    }

    public final void addVertexPredicate(@Nullable Predicate<Node2> predicate) {
        getVertices().setPredicate(predicate);
    }

    public final void addVertices(@Nullable Iterable<Node2> items) {
        getVertices().setIterable(items);
    }

    public final void addVertex(@Nullable Node2 item) {
        getVertices().setItem(item);
    }

    @Nonnull
    public final NodeSet<Component2> getEdges() {
        if (edges != null)
            return edges;
        return edges = new NodeSet<Component2>();
    }

    public final void setEdges(@Nonnull NodeSet<Component2> value) {
        edges = value;
    }

    public final void addEdgeFilter(@Nullable KeyValueAccess<Component2, Boolean> matcher) {
        getEdges().setMatcher(matcher);
    }

    public final void addEdgePredicate(@Nullable Predicate<Component2> predicate) {
        getEdges().setPredicate(predicate);
    }

    public final void addEdges(@Nullable Iterable<Component2> items) {
        getEdges().setIterable(items);
    }

    public final void addEdge(@Nullable Component2 item) {
        getEdges().setItem(item);
    }

    /**
     * A snapshot for one call that adds to the Frame selection the two value mappings resolved by
     * prepare.
     */
    private static final class Options extends Frame {
        public KeyValueAccess<Node2, Object> vertexMapping;
        public KeyValueAccess<Component2, Double> edgeMapping;
    }

    /**
     * select must run first, because both mappings are built against options.vertices and
     * options.edges, which it fills in.
     */
    private void prepare(Graph graph, Options options) {
        options.select(graph, vertices, edges);
        options.vertexMapping = QueryMaps.buildValueMap(Object.class, vertexValues, options.vertices);
        options.edgeMapping = QueryMaps.buildValueMap(Double.class, edgeWeights, options.edges);
    }

    private static RuntimeException unwrap(RuntimeException e) {
        return e;
    }
}
