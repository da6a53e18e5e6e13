/*
 * Computes a per-node closeness score for a graph. The graph can be limited by vertex and edge
 * filters and weighted by positive edge weights. Settings live on the instance. compute and
 * computeAsync first copy the selected vertices, edges and weight mapping into a fresh options
 * object and validate the weights. computeResult then runs the PageRanks routine on each part
 * returned by Connectivity.partition. The raw per-node values go into the result, together with a
 * copy scaled by the largest value and the observed minimum and maximum.
 */
package app.flow;

import app.properties.DefaultValue;
import app.binding.Component2;
import app.binding.DefaultValueMap;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.PageRanks;
import app.graph2.Connectivity;
import app.graph2.NodeGroup;
import app.layout.CapacityMap;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.util.Errors;
import app.util.Promise;
import app.util.Stream2;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ClosenessCentrality {
    /**
     * Built on first access by getEdgeWeights. checkEdgeWeights hands this field as it stands to
     * QueryMaps.buildValueMap, so whatever the add methods configured here becomes the weight
     * mapping for the next computation.
     */
    private CapacityMap<Component2, Double> edgeWeights;
    /**
     * Passed to every PageRanks call. It is read inside computeResult, not copied into the
     * options, so the value that counts is the one current when the computation runs.
     */
    private boolean normalized = true;
    private NodeSet<Node2> vertices;
    private NodeSet<Component2> edges;

    public ClosenessCentrality() {
    }

    @Nonnull
    public final CapacityMap<Component2, Double> getEdgeWeights() {
        if (edgeWeights != null)
            return edgeWeights;
        return edgeWeights = new CapacityMap<Component2, Double>(Double.class);
    }

    public final void setEdgeWeights(@Nonnull CapacityMap<Component2, Double> value) {
        // A null argument fails here with a named error instead of being stored.
        if (value == null) throw Errors.nullNamed("value");
        edgeWeights = value;
    }

    /**
     * The add methods only forward to the setters of the lazily created CapacityMap: function,
     * key-value mapper, single constant or explicit map.
     */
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

    /**
     * The annotation's default of true matches the field initializer, so both must change
     * together.
     */
    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE ,booleanValue = true)
    public final boolean getNormalized() {
        return normalized;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE ,booleanValue = true)
    public final void setNormalized(boolean value) {
        normalized = value;
    }

    @Nonnull
    public final ClosenessResult compute(@Nonnull final Graph graph) {
        final ClosenessOptions options = new ClosenessOptions();
        // Validation runs before any computing, so a non-positive edge weight throws
        // IllegalStateException straight out of compute.
        checkEdgeWeights(graph, options);
        return computeResult(graph, options);
    }

    @Nonnull
    public final CompletionStage<ClosenessResult> computeAsync(@Nonnull final Graph graph) {
        final ClosenessOptions options = new ClosenessOptions();
        // Selection and weight validation run here on the caller's thread. Only computeResult is
        // handed to Promise.supply, so a bad weight throws from computeAsync itself.
        checkEdgeWeights(graph, options);
        return Promise.supply(new Supplier<ClosenessResult>() {
            public ClosenessResult get() {
                return computeResult(graph, options);
            }
        });
    }

    private ClosenessResult computeResult(Graph graph, ClosenessOptions options) {
        try {
            // A filter set is passed only when the options report that one was selected; otherwise
            // null goes in its place.
            final Evaluator evaluator = new Evaluator(
                    graph
                    , options.hasVertexFilter ? options.vertices : null
                    , options.hasEdgeFilter ? options.edges : null
            );
            final app.graph2.Graph internal = evaluator.getGraph();

            // Holds the raw per-node values. nodeDistances wraps this map for the internal graph,
            // and the loops below read the results back from here.
            final DefaultValueMap distances = new DefaultValueMap<Node2, Double>(Double.class);
            final app.graph2.NodeMap nodeDistances = QueryMaps.entityMapper(evaluator, distances, null, false);
            final app.graph2.EdgeMap edgeWeights = QueryMaps.attributeTransform(evaluator, options.edgeWeightMapping);

            // Shortcut for trivial case.
            if (internal.nodeCount() == 1) {
                // A lone node gets the fixed value 1.0 without running PageRanks. A graph with
                // zero nodes takes the else branch instead.
                final app.graph2.Node2 node = internal.firstNode();
                distances.put2(evaluator.toNode(node), 1.0);
            } else {
                app.graph2.NodeList2[] subgraphs = Connectivity.partition(internal);
                // With zero or one part, the whole internal graph is processed in a single call.
                if (subgraphs.length <= 1) {
                    PageRanks.applyNodeFunctionFiltered(internal, nodeDistances, getNormalized(), edgeWeights);
                } else {
                    // Accumulate distances separately for each partition.
                    NodeGroup set = new NodeGroup(internal);
                    // Parts are handled one at a time on the same internal graph. Before each call
                    // the NodeGroup is cleared with removeAllNodes and then given the current part
                    // through removeNodesCascading, so these two steps must stay in this order.
                    for (app.graph2.NodeList2 subgraph : subgraphs) {
                        // A single-node part gets 1.0, matching the one-node shortcut above.
                        if (subgraph.size() == 1) {
                            distances.put2(evaluator.toNode(subgraph.first()), 1.0);
                        } else {
                            set.removeAllNodes();
                            set.removeNodesCascading(subgraph, true);
                            PageRanks.applyNodeFunctionFiltered(internal, nodeDistances, getNormalized(), edgeWeights);
                        }
                    }
                }
            }

            DefaultValueMap closenessDistances = new DefaultValueMap<Node2, Double>(Double.class);
            // Nodes missing from distances get the default -1.0 in the result.
            closenessDistances.setDefaultValue(-1.0);

            DefaultValueMap inverseCloseness = new DefaultValueMap<Node2, Double>(Double.class);
            inverseCloseness.setDefaultValue(-1.0);

            // The bounds start at the infinities so the first value sets both. If distances is
            // empty they stay at +Infinity and -Infinity in the result.
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;

            for (Map.Entry distance : (Set<Map.Entry>)distances.entries()) {
                closenessDistances.put2(distance.getKey(), (Double)distance.getValue());

                if (max < (Double)distance.getValue()) max = (Double)distance.getValue();
                if (min > (Double)distance.getValue()) min = (Double)distance.getValue();
            }

            // Each value is divided by the maximum; for example, values 2.0 and 4.0 give 0.5 and
            // 1.0. A maximum of exactly 0.0 leaves the values unscaled, which avoids dividing by
            // zero.
            for (Map.Entry entry : (Set<Map.Entry>)distances.entries()) {
                inverseCloseness.put2(entry.getKey(), max != 0.0
                        ? (Double)entry.getValue() / max
                        : (Double)entry.getValue());
             }

            ClosenessResult result = new ClosenessResult();
            result.setCloseness(new Binding<Node2, Double>(Double.class, closenessDistances));
            result.setInverseCloseness(new Binding<Node2, Double>(Double.class, inverseCloseness));
            result.setMinimum(min);
            result.setMaximum(max);
            return result;
        }
        catch (RuntimeException exception) {
            // Any runtime failure is rethrown as IllegalStateException with the same message and
            // cause, so callers see one exception type.
            throw new IllegalStateException(exception.getMessage(), exception);
        }
    }

    /**
     * Plain holder filled by computeResult. Its constructor and setters are package-private, so
     * only code in app.flow can build or change it.
     */
    public static final class ClosenessResult {
        private Binding<Node2, Double> closeness;
        private Binding<Node2, Double> inverseCloseness;
        private double minimum;
        private double maximum;

        ClosenessResult() {
        }

        @Nonnull
        public final Binding<Node2, Double> getCloseness() {
            return closeness;
        }
        final void setCloseness(@Nonnull Binding<Node2, Double> value) {
            closeness = value;
        }

        @Nonnull
        public final Binding<Node2, Double> getInverseCloseness() {
            return inverseCloseness;
        }
        final void setInverseCloseness(@Nonnull Binding<Node2, Double> value) {
            inverseCloseness = value;
        }

        public final double getMinimum() {
            return minimum;
        }
        final void setMinimum(double value) {
            minimum = value;
        }

        public final double getMaximum() {
            return maximum;
        }
        final void setMaximum(double value) {
            maximum = value;
        }
    }

    /**
     * Created on first access. checkEdgeWeights passes the field, not this getter, to
     * options.select, so a vertex selection exists only once one of these methods has run.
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
     * A snapshot for one call. Frame carries the selected vertices, edges and filter flags that
     * computeResult reads; this subclass adds the resolved weight mapping.
     */
    private static final class ClosenessOptions extends Frame {
        public KeyValueAccess<Component2, Double> edgeWeightMapping;
    }

    /**
     * When a weight mapping exists, each selected edge is checked, and the first weight at or
     * below zero aborts with IllegalStateException. With no mapping, nothing is checked.
     */
    private void checkEdgeWeights(Graph graph, ClosenessOptions options) {
        options.select(graph, vertices, edges);
        options.edgeWeightMapping = QueryMaps.buildValueMap(Double.class, edgeWeights, options.edges);
        if (options.edgeWeightMapping != null) {
            for (Component2 component : options.edges)
                if (options.edgeWeightMapping.get(component) <= 0)
                    throw new IllegalStateException("Edge weights for closeness centrality must be positive.");
        }
    }

    private static RuntimeException unwrap(RuntimeException e) {
        return e;
    }
}
