/*
 * Checks whether the PageRanks convergence routine settles within a tolerance on a graph, which
 * can be limited by vertex and edge filters. compute and computeAsync copy the selection into a
 * fresh options object on the caller's thread. computeResult then builds an Evaluator and runs
 * PageRanks.checkConvergence, which writes per-node values into a map. Those values are returned
 * only when the check reports convergence.
 */
package app.flow;

import app.properties.DefaultValue;
import app.binding.Component2;
import app.binding.DefaultValueMap;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.PageRanks;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.util.Promise;

import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Convergence {
    /**
     * Read through getTolerance inside computeResult, not stored in the options, so the value that
     * counts is the one current when the computation runs.
     */
    private double tolerance = 0.001;
    private NodeSet<Node2> vertices;
    private NodeSet<Component2> edges;

    public Convergence() {
    }

    /**
     * The annotation's default must stay equal to the field initializer of 0.001.
     */
    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE ,doubleValue = 0.001)
    public final double getTolerance() {
        return tolerance;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE ,doubleValue = 0.001)
    public final void setTolerance(double value) {
        tolerance = value;
    }

    @Nonnull
    public final NodeSet<Node2> getVertices() {
        // Created lazily. prepare passes the field itself to options.select, so a vertex selection
        // applies only after one of these accessors or setVertices has run.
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

    @Nonnull
    public final ConvergenceResult compute(@Nonnull final Graph graph) {
        final ConvergenceOptions options = new ConvergenceOptions();
        prepare(graph, options);
        return computeResult(graph, options);
    }

    @Nonnull
    public final CompletionStage<ConvergenceResult> computeAsync(@Nonnull final Graph graph) {
        final ConvergenceOptions options = new ConvergenceOptions();
        // Only the selection happens before Promise.supply; building the Evaluator and the
        // convergence check run in the supplied task.
        prepare(graph, options);
        return Promise.supply(new Supplier<ConvergenceResult>() {
            public ConvergenceResult get() {
                return computeResult(graph, options);
            }
        });
    }

    private void prepare(Graph graph, ConvergenceOptions options) {
        options.select(graph, vertices, edges);
    }

    private ConvergenceResult computeResult(Graph graph, ConvergenceOptions options) {
        try {
            // A filter set is passed only when the options flag one as selected; otherwise null is
            // passed.
            final Evaluator evaluator = new Evaluator(
                    graph
                    , options.hasVertexFilter ? options.vertices : null
                    , options.hasEdgeFilter ? options.edges : null
            );

            // Filled through the entity mapper handed to checkConvergence, and exposed only when
            // the check succeeds.
            final DefaultValueMap distances = new DefaultValueMap<Node2, Double>(Double.class);
            boolean converged = PageRanks.checkConvergence(
                    evaluator.getGraph(),
                    QueryMaps.entityMapper(evaluator, distances, null, false),
                    getTolerance());

            ConvergenceResult result = new ConvergenceResult();
            // When the check fails, the partial values are dropped and an empty binding from
            // Binding.create is returned instead.
            result.setDistances(converged
                    ? new Binding<Node2, Double>(Double.class, distances)
                    : Binding.<Node2, Double>create(Double.class));
            result.setConverged(converged);
            return result;
        }
        catch (RuntimeException exception) {
            // Runtime failures are rethrown as IllegalStateException with the original message and
            // cause.
            throw new IllegalStateException(exception.getMessage(), exception);
        }
    }

    /**
     * Result holder whose package-private constructor and setters keep its creation inside
     * app.flow.
     */
    public static final class ConvergenceResult {
        private Binding<Node2, Double> distances;
        private boolean converged;

        ConvergenceResult() {
        }

        @Nonnull
        public final Binding<Node2, Double> getDistances() {
            return distances;
        }
        final void setDistances(@Nonnull Binding<Node2, Double> value) {
            distances = value;
        }

        public final boolean getConverged() {
            return converged;
        }
        final void setConverged(boolean value) {
            converged = value;
        }
    }

    /**
     * Adds nothing to Frame; it lets prepare and computeResult share the selection made for one
     * call.
     */
    private static final class ConvergenceOptions extends Frame {
    }

    private static RuntimeException unwrap(RuntimeException e) {
        return e;
    }
}
