/*
 * Resolves vertex and edge selections and optional edge weights, runs a connected-edges routine
 * over the filtered graph, and returns the edges read back from a Boolean edge map. Weights come
 * from a lazily created CapacityMap that the apply* and setUniformWeight methods configure.
 * prepare resolves the selections into a per-call config, turns the weight map into edgeCosts for
 * the selected edges, and rejects negative costs. solve then builds an Evaluator, runs
 * ConnectedEdges.augmentWeighted when costs exist and pruneOrder otherwise, and builds the result
 * from the Boolean map handed to that routine.
 */
package app.flow;

import app.binding.Component2;
import app.binding.DefaultValueMap;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.ConnectedEdges;
import app.graph2.EdgeMap;
import app.layout.CapacityMap;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.util.Errors;
import app.util.Promise;

import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class FeedbackEdgeSetSolver {

    /**
     * edgeSet stays null until solve calls setEdgeSet.
     */
    public static final class FeedbackEdgeSetResult {

        private LazySequence<Component2> edgeSet;

        FeedbackEdgeSetResult() {
        }

        @Nonnull
        public final LazySequence<Component2> getEdgeSet() {
            return edgeSet;
        }

        final void setEdgeSet(@Nonnull LazySequence<Component2> value) {
            edgeSet = value;
        }
    }

    /**
     * Created on first access by getWeightMap; prepare passes the raw field, so it reaches
     * QueryMaps.buildValueMap as null when no weight method was ever called.
     */
    private CapacityMap<Component2, Double> weightMap;
    private NodeSet<Node2> vertexSelection;
    private NodeSet<Component2> edgeSelection;

    @Nonnull
    public final CapacityMap<Component2, Double> getWeightMap() {
        if (weightMap == null) {
            weightMap = new CapacityMap<>(Double.class);
        }
        return weightMap;
    }

    public final void setWeightMap(@Nonnull CapacityMap<Component2, Double> value) {
        // Checked explicitly because the @Nonnull annotation does not stop a null argument at run
        // time.
        if (value == null) {
            throw Errors.nullNamed("value");
        }
        weightMap = value;
    }

    public final void applyWeightFunction(@Nullable Function<Component2, Double> func) {
        getWeightMap().setFunction(func);
    }

    public final void applyWeightComputation(@Nonnull KeyValueAccess<Component2, Double> mapper) {
        getWeightMap().setMapper(mapper);
    }

    public final void setUniformWeight(double value) {
        getWeightMap().setValue(value);
    }

    public final void applyWeightMap(@Nullable Map<Component2, Double> map) {
        getWeightMap().setMap(map);
    }

    @Nonnull
    public final FeedbackEdgeSetResult computeFeedbackEdgeSet(@Nonnull Graph gc) {
        FeedbackEdgeSetConfig config = new FeedbackEdgeSetConfig();
        prepare(gc, config);
        return solve(gc, config);
    }

    @Nonnull
    public final CompletionStage<FeedbackEdgeSetResult> computeFeedbackEdgeSetAsync(@Nonnull Graph canvas) {
        FeedbackEdgeSetConfig config = new FeedbackEdgeSetConfig();
        // Selections and costs are resolved on the calling thread, so a negative cost throws here
        // before any asynchronous task is created.
        prepare(canvas, config);
        return Promise.supply(new Supplier<FeedbackEdgeSetResult>() {
            @Override
            public FeedbackEdgeSetResult get() {
                return solve(canvas, config);
            }
        });
    }

    private FeedbackEdgeSetResult solve(Graph gc, FeedbackEdgeSetConfig config) {
        try {
            // An unfiltered side is passed to the Evaluator as null rather than as the resolved
            // collection.
            Iterable<Node2> filteredVertices = config.hasVertexFilter ? config.vertices : null;
            Iterable<Component2> filteredEdges = config.hasEdgeFilter ? config.edges : null;
            Evaluator eval = new Evaluator(gc, filteredVertices, filteredEdges);

            // With the default false, every edge reads as unmarked until written; the graph
            // routine reaches this map only through the order wrapper, and the result is later
            // built from edgeSet, so both must refer to the same map.
            DefaultValueMap<Component2, Boolean> edgeSet = new DefaultValueMap<>(Boolean.class);
            edgeSet.setDefaultValue(false);
            EdgeMap order = QueryMaps.attributeMapper(eval, edgeSet, null, false);
            // edgeCosts is null when buildValueMap returned null in prepare, and then the
            // unweighted pruneOrder path runs; otherwise the costs are wrapped into an EdgeMap
            // over the evaluator and passed to augmentWeighted.
            if (config.edgeCosts != null) {
                EdgeMap edgeCosts = QueryMaps.attributeMapper(eval, config.edgeCosts, null, false);
                ConnectedEdges.augmentWeighted(eval.getGraph(), order, edgeCosts);
            } else {
                ConnectedEdges.pruneOrder(eval.getGraph(), order);
            }

            FeedbackEdgeSetResult result = new FeedbackEdgeSetResult();
            result.setEdgeSet(LazySequence.where(edgeSet));
            return result;
        } catch (RuntimeException ex) {
            // Wraps any runtime failure from the evaluator or graph routine into
            // IllegalStateException, keeping its message and cause.
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    @Nonnull
    public final NodeSet<Component2> getEdgeSelection() {
        if (edgeSelection == null) {
            edgeSelection = new NodeSet<>();
        }
        return edgeSelection;
    }

    public final void setEdgeSelection(@Nonnull NodeSet<Component2> value) {
        edgeSelection = value;
    }

    public final void addEdgeFilter(@Nullable KeyValueAccess<Component2, Boolean> filter) {
        getEdgeSelection().setMatcher(filter);
    }

    public final void addEdgePredicate(@Nullable Predicate<Component2> predicate) {
        getEdgeSelection().setPredicate(predicate);
    }

    public final void addEdges(@Nullable Iterable<Component2> edges) {
        getEdgeSelection().setIterable(edges);
    }

    public final void addEdge(@Nullable Component2 edge) {
        getEdgeSelection().setItem(edge);
    }

    @Nonnull
    public final NodeSet<Node2> getVertexSelection() {
        if (vertexSelection == null) {
            vertexSelection = new NodeSet<>();
        }
        return vertexSelection;
    }

    public final void setVertexSelection(@Nonnull NodeSet<Node2> value) {
        vertexSelection = value;
    }

    public final void addVertexFilter(@Nullable KeyValueAccess<Node2, Boolean> filter) {
        getVertexSelection().setMatcher(filter);
    }

    public final void addVertexPredicate(@Nullable Predicate<Node2> predicate) {
        getVertexSelection().setPredicate(predicate);
    }

    public final void addVertices(@Nullable Iterable<Node2> vertices) {
        getVertexSelection().setIterable(vertices);
    }

    public final void addVertex(@Nullable Node2 vertex) {
        getVertexSelection().setItem(vertex);
    }

    private void prepare(Graph gc, FeedbackEdgeSetConfig config) {
        config.select(gc, vertexSelection, edgeSelection);

        // buildValueMap receives the resolved selected edges, and the check below walks those same
        // edges, only when a map came back.
        config.edgeCosts = QueryMaps.buildValueMap(
                Double.class, weightMap, config.edges
        );
        if (config.edgeCosts != null) {
            // Only strictly negative costs fail, so 0.0 passes while -0.5 throws; because this
            // runs in prepare, the async method fails on the calling thread.
            for (Component2 edge : config.edges) {
                double weight = config.edgeCosts.get(edge);
                if (weight < 0) {
                    throw new IllegalStateException(
                            "Edge costs for feedback edge set must not be negative."
                    );
                }
            }
        }
    }

    private static final class FeedbackEdgeSetConfig extends Frame {

        /**
         * Set by prepare and left null when buildValueMap returns null, which solve reads as the
         * signal to take the unweighted path.
         */
        public KeyValueAccess<Component2, Double> edgeCosts;

    }

}
