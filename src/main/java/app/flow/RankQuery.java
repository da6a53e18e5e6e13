/*
 * Computes a damped rank score for each node of a Graph, with optional incoming and outgoing
 * weights per node and per edge and optional node and edge filters. Callers fill the lazily
 * created weight maps and filters, then call compute or computeAsync. prepare turns each
 * configured weight source into a KeyValueAccess resolved against the selected vertices or edges.
 * run wraps those accessors in Evaluator readers and calls PageRanks.pageRankWithDamping with
 * damping and precision. It returns the per-node values together with the single number that call
 * returns.
 */
package app.flow;

import app.binding.Component2;
import app.binding.DefaultValueMap;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.PageRanks;
import app.layout.CapacityMap;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.properties.DefaultValue;
import app.util.Errors;
import app.util.Promise;

import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Weights and filters are fixed by prepare, but damping and precision are read inside run. For
 * computeAsync, a change to those two made after the call can still reach the computation.
 */
public class RankQuery {

    /**
     * Passed as the last argument to pageRankWithDamping; setPrecision rejects negative values but
     * accepts zero.
     */
    private double precision = 0.001;
    /**
     * Must stay within 0 to 1 inclusive: setDamping accepts 1.0 and 0.0 but throws for 1.01 or
     * -0.1.
     */
    private double damping = 0.85;
    private CapacityMap<Node2, Double> nodeOutWeights;
    private CapacityMap<Node2, Double> nodeInWeights;
    private CapacityMap<Component2, Double> edgeOutWeights;
    private CapacityMap<Component2, Double> edgeInWeights;
    private NodeSet<Node2> nodeFilter;
    private NodeSet<Component2> edgeFilter;

    public RankQuery() {
        super();
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0.001)
    public final double getPrecision() {
        return precision;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0.001)
    public final void setPrecision(final double value) {
        // Only values below zero are rejected, so 0 itself is allowed.
        if ((value < 0)) {
            throw Errors.illegalValue("value", value, "Precision must not be negative.");
        }
        precision = value;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0.85)
    public final double getDamping() {
        return damping;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0.85)
    public final void setDamping(final double value) {
        // Both bounds are inclusive, so exactly 0 and exactly 1 pass this check.
        if (((value > 1) || (value < 0))) {
            throw Errors.illegalValue("value", value, "Value must lie between 0 and 1");
        }
        damping = value;
    }

    @Nonnull
    public final CapacityMap<Node2, Double> getNodeOutWeights() {
        // Created on first access; a weight map never touched stays null, and prepare then hands
        // null to buildValueMap for it.
        return (nodeOutWeights != null) ? nodeOutWeights : (nodeOutWeights = new CapacityMap<>(Double.class));
    }

    public final void setNodeOutWeights(@Nonnull final CapacityMap<Node2, Double> value) {
        if (value == null) {
            throw Errors.nullNamed("value");
        }
        nodeOutWeights = value;
    }

    /**
     * Each add or put method forwards to setFunction, setMapper, setValue or setMap of the lazily
     * created map.
     */
    public final void addNodeOutWeightFunction(@Nullable final Function<Node2, Double> value) {
        getNodeOutWeights().setFunction(value);
    }

    public final void addNodeOutWeightMapper(@Nonnull final KeyValueAccess<Node2, Double> value) {
        getNodeOutWeights().setMapper(value);
    }

    public final void addNodeOutWeight(final double value) {
        getNodeOutWeights().setValue(value);
    }

    public final void putAllNodeOutWeights(@Nullable final Map<Node2, Double> value) {
        getNodeOutWeights().setMap(value);
    }

    @Nonnull
    public final CapacityMap<Node2, Double> getNodeInWeights() {
        // Incoming node weights, resolved against the selected vertices in prepare.
        return (nodeInWeights != null) ? nodeInWeights : (nodeInWeights = new CapacityMap<>(Double.class));
    }

    public final void setNodeInWeights(@Nonnull final CapacityMap<Node2, Double> value) {
        if (value == null) {
            throw Errors.nullNamed("value");
        }
        nodeInWeights = value;
    }

    public final void addNodeInWeightFunction(@Nullable final Function<Node2, Double> value) {
        getNodeInWeights().setFunction(value);
    }

    public final void addNodeInWeightMapper(@Nonnull final KeyValueAccess<Node2, Double> value) {
        getNodeInWeights().setMapper(value);
    }

    public final void addNodeInWeight(final double value) {
        getNodeInWeights().setValue(value);
    }

    public final void putAllNodeInWeights(@Nullable final Map<Node2, Double> value) {
        getNodeInWeights().setMap(value);
    }

    @Nonnull
    public final CapacityMap<Component2, Double> getEdgeOutWeights() {
        // Outgoing edge weights, resolved against the selected edges in prepare.
        return (edgeOutWeights != null) ? edgeOutWeights : (edgeOutWeights = new CapacityMap<>(Double.class));
    }

    public final void setEdgeOutWeights(@Nonnull final CapacityMap<Component2, Double> value) {
        if (value == null) {
            throw Errors.nullNamed("value");
        }
        edgeOutWeights = value;
    }

    public final void addEdgeOutWeightFunction(@Nullable final Function<Component2, Double> value) {
        getEdgeOutWeights().setFunction(value);
    }

    public final void addEdgeOutWeightMapper(@Nonnull final KeyValueAccess<Component2, Double> value) {
        getEdgeOutWeights().setMapper(value);
    }

    public final void addEdgeOutWeight(final double value) {
        getEdgeOutWeights().setValue(value);
    }

    public final void putAllEdgeOutWeights(@Nullable final Map<Component2, Double> value) {
        getEdgeOutWeights().setMap(value);
    }

    @Nonnull
    public final CapacityMap<Component2, Double> getEdgeInWeights() {
        // Incoming edge weights, resolved against the selected edges in prepare.
        return (edgeInWeights != null) ? edgeInWeights : (edgeInWeights = new CapacityMap<>(Double.class));
    }

    public final void setEdgeInWeights(@Nonnull final CapacityMap<Component2, Double> value) {
        if (value == null) {
            throw Errors.nullNamed("value");
        }
        edgeInWeights = value;
    }

    public final void addEdgeInWeightFunction(@Nullable final Function<Component2, Double> value) {
        getEdgeInWeights().setFunction(value);
    }

    public final void addEdgeInWeightMapper(@Nonnull final KeyValueAccess<Component2, Double> value) {
        getEdgeInWeights().setMapper(value);
    }

    public final void addEdgeInWeight(final double value) {
        getEdgeInWeights().setValue(value);
    }

    public final void putAllEdgeInWeights(@Nullable final Map<Component2, Double> value) {
        getEdgeInWeights().setMap(value);
    }

    @Nonnull
    public final NodeSet<Node2> getNodeFilter() {
        // Passed to select in prepare, which reads the field directly and so sees null until this
        // getter or the setter has been used.
        return (nodeFilter != null) ? nodeFilter : (nodeFilter = new NodeSet<>());
    }

    public final void setNodeFilter(@Nonnull final NodeSet<Node2> value) {
        // Accepts null without a check; the getter then creates a new empty set on its next call.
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
    public final Scores compute(@Nonnull final Graph gc) {
        // A fresh Inputs per call means separate computations share no resolved weight accessors.
        final var c = new Inputs();
        prepare(gc, c);
        return run(gc, c);
    }

    @Nonnull
    public final CompletionStage<Scores> computeAsync(@Nonnull final Graph gc) {
        final var c = new Inputs();
        // prepare runs on the calling thread before the task goes to Promise.supply, so selection
        // and weight resolution errors surface from this call, and only run happens in the
        // returned stage.
        prepare(gc, c);
        return Promise.supply(new Supplier<>() {
            @Override
            public Scores get() {
                return run(gc, c);
            }
        });
    }

    private void prepare(Graph gc, Inputs c) {
        // Selection has to come first, because the four weight maps below are built over the
        // c.edges and c.vertices that select fills.
        c.select(gc, nodeFilter, edgeFilter);
        // Any of the four maps may be null; run creates a reader only for the non-null ones and
        // passes null for the rest.
        c.edgeOutInputs = QueryMaps.buildValueMap(Double.class, edgeOutWeights, c.edges);
        c.nodeInInputs = QueryMaps.buildValueMap(Double.class, nodeInWeights, c.vertices);
        c.nodeOutInputs = QueryMaps.buildValueMap(Double.class, nodeOutWeights, c.vertices);
        c.edgeInInputs = QueryMaps.buildValueMap(Double.class, edgeInWeights, c.edges);
    }

    private Scores run(Graph gc, Inputs c) {
        try {
            try {
                // The selected vertex and edge sets restrict the evaluator only when the matching
                // filter flag is set.
                final var s = new Evaluator(gc, c.hasVertexFilter ? c.vertices : null, c.hasEdgeFilter ? c.edges : null);
                final var values = new DefaultValueMap<Node2, Double>(Double.class);
                final var g = s.getGraph();
                // values backs the ranks mapper passed to the computation, and the node-score
                // binding returned below wraps that same map.
                final var ranks = QueryMaps.entityMapper(s, values, null, false);
                final var nout = (c.nodeOutInputs != null) ? s.createReader(Node2.class, c.nodeOutInputs) : null;
                final var nin = (c.nodeInInputs != null) ? s.createReader(Node2.class, c.nodeInInputs) : null;
                final var eout = (c.edgeOutInputs != null) ? s.createReader(Component2.class, c.edgeOutInputs) : null;
                final var ein = (c.edgeInInputs != null) ? s.createReader(Component2.class, c.edgeInInputs) : null;
                // j becomes the single score of the result, while per-node scores come from
                // values.
                final var j = PageRanks.pageRankWithDamping(g, ranks, nout, nin, eout, ein, damping, precision);
                final var scores = new Scores();
                scores.setNodeScores(new Binding<>(Double.class, values));
                scores.setScore(j);
                return scores;
            } catch (RuntimeException ex) {
                throw passThrough(ex);
            }
        } catch (RuntimeException ex) {
            // Any runtime failure in the computation leaves run as a new IllegalStateException
            // with the original message and cause; prepare has no such wrapping, so its exceptions
            // pass unchanged.
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    /**
     * Returns its argument, so the inner catch rethrows the same exception to the outer one.
     */
    private static RuntimeException passThrough(RuntimeException ex) {
        return ex;
    }

    /**
     * Only this package can create or fill it; run sets both the node scores and the score before
     * returning it.
     */
    public static final class Scores {
        private Binding<Node2, Double> scoresByNode;
        private double scoreValue;

        Scores() {
            super();
        }

        @Nonnull
        public final Binding<Node2, Double> getNodeScores() {
            return scoresByNode;
        }

        final void setNodeScores(@Nonnull final Binding<Node2, Double> value) {
            scoresByNode = value;
        }

        public final double getScore() {
            return scoreValue;
        }

        final void setScore(final double value) {
            scoreValue = value;
        }
    }

    /**
     * Carries the four resolved weight accessors from prepare to run, next to the vertex and edge
     * selections inherited from Frame; any of the four may be null.
     */
    private static final class Inputs extends Frame {
        public KeyValueAccess<Component2, Double> edgeOutInputs;
        public KeyValueAccess<Node2, Double> nodeInInputs;
        public KeyValueAccess<Node2, Double> nodeOutInputs;
        public KeyValueAccess<Component2, Double> edgeInInputs;

    }
}
