/*
 * Builds a spanning tree over the filtered part of a graph and reports its edges and total cost.
 * prepare fills a PathInput with the vertex and edge selection from the sources and sinks node
 * sets, plus a cost accessor over the selected edges. computeFlow uses SpanningTree.kruskal when
 * every selected edge costs the same or no accessor exists, and SpanningTree.minimumSpanningTree
 * with a cost map otherwise. solveAsync runs prepare at call time and defers only computeFlow.
 */
package app.flow;

import app.binding.Component2;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.SpanningTree;
import app.layout.CapacityMap;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.util.Errors;
import app.util.Promise;
import app.util.Stream2;

import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ShortestPath {

    public static final class PathResult {

        /**
         * Holds the tree's edges, converted back to the caller's graph by the evaluator.
         */
        private LazySequence<Component2> pathNodes;

        private double totalCost;

        PathResult() {
        }

        @Nonnull
        public final LazySequence<Component2> getPathNodes() {
            return pathNodes;
        }

        final void setPathNodes(@Nonnull LazySequence<Component2> value) {
            pathNodes = value;
        }

        final void setTotalCost(double value) {
            totalCost = value;
        }

        public final double getTotalCost() {
            return totalCost;
        }
    }

    /**
     * Created on first getCosts call; prepare reads the field itself, so it stays null until a
     * cost setter or getter has run.
     */
    private CapacityMap<Component2, Double> costs;

    private NodeSet<Node2> sources;

    private NodeSet<Component2> sinks;

    public ShortestPath() {
    }

    @Nonnull
    public final CapacityMap<Component2, Double> getCosts() {
        if (costs == null)
            costs = new CapacityMap<Component2, Double>(Double.class);
        return costs;
    }

    public final void setCosts(@Nonnull CapacityMap<Component2, Double> value) {
        if (value == null)
            throw Errors.nullNamed("value");
        costs = value;
    }

    public final void setCostFunction(@Nullable Function<Component2, Double> value) {
        getCosts().setFunction(value);
    }

    public final void addCostFilter(@Nonnull KeyValueAccess<Component2, Double> value) {
        getCosts().setMapper(value);
    }

    public final void addCost(double value) {
        getCosts().setValue(value);
    }

    public final void putCosts(@Nullable Map<Component2, Double> value) {
        getCosts().setMap(value);
    }

    @Nonnull
    public final PathResult solve(@Nonnull Graph graph) {
        var input = new PathInput();
        prepare(graph, input);
        return computeFlow(graph, input);
    }

    @Nonnull
    public final CompletionStage<PathResult> solveAsync(@Nonnull Graph graph) {
        var input = new PathInput();
        prepare(graph, input);
        return Promise.supply(new Supplier<PathResult>() {
            @Override
            public PathResult get() {
                return ShortestPath.this.computeFlow(graph, input);
            }
        });
    }

    private PathResult computeFlow(Graph graph, PathInput input) {
        try {
            // create evaluator
            var evaluator = new Evaluator(graph,
                    input.hasVertexFilter ? input.vertices : null,
                    input.hasEdgeFilter ? input.edges : null);

            // if all edge costs are the same, the tree is built without the cost map
            if (hasUniformCosts(input, input.costFn)) {
                // Equal costs cannot change which tree is minimal, so the unweighted Kruskal tree
                // is used without any cost lookup.
                var tree = SpanningTree.kruskal(evaluator.getGraph());

                // The shared cost is read from the first selected edge, or is 1.0 with no accessor
                // or no edges. The total is tree.size() times it, so a tree of size 4 with every
                // edge costing 2.5 totals 10.0.
                var cost = input.costFn != null && Stream2.any(input.edges) ? input.costFn.get(Stream2.first(input.edges)) : 1.0d;

                var result = new PathResult();
                result.setPathNodes(LazySequence.fromIterable(evaluator.toEdges(tree.edges())));
                result.setTotalCost(tree.size() * cost);
                return result;
            } else {
                var costMap = QueryMaps.attributeTransform(evaluator, input.costFn);

                // Costs differ, so the tree is built with the cost accessor re-expressed against
                // the evaluator's graph.
                var tree = SpanningTree.minimumSpanningTree(evaluator.getGraph(), costMap);

                var sumCost = 0.0d;
                // Only the tree's own edges are summed, so selected edges left out of the tree
                // never count.
                for (var it = tree.newIterator(); it.hasMore(); it.advance())
                    sumCost += costMap.readDouble(it.currentEdge());

                var result = new PathResult();
                result.setPathNodes(LazySequence.fromIterable(evaluator.toEdges(tree.edges())));
                result.setTotalCost(sumCost);
                return result;
            }
        }
        catch (RuntimeException e) {
            // Any RuntimeException is rethrown as IllegalStateException with the original as
            // cause. This includes a NullPointerException from unboxing a null cost in
            // hasUniformCosts.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Compares every selected edge's cost with the first one's, the first edge included. A NaN
     * cost makes both > and == false, so the comparison yields -1 and the costs count as
     * non-uniform, which sends computeFlow to the cost-map branch.
     */
    private boolean hasUniformCosts(@Nonnull PathInput input, KeyValueAccess<Component2, Double> costFn) {
        if (costFn == null || !Stream2.any(input.edges))
            return true;
        var costEdge = costFn.get(Stream2.first(input.edges)).doubleValue();
        for (var edge : input.edges) {
            var cost = costFn.get(edge).doubleValue();
            var comparison = cost > costEdge ? 1 : cost == costEdge ? 0 : -1;
            if (comparison != 0)
                return false;
        }
        return true;
    }

    @Nonnull
    public final NodeSet<Node2> getSources() {
        if (sources == null)
            sources = new NodeSet<Node2>();
        return sources;
    }

    public final void setSources(@Nonnull NodeSet<Node2> value) {
        sources = value;
    }

    public final void filterSources(@Nullable KeyValueAccess<Node2, Boolean> value) {
        getSources().setMatcher(value);
    }

    public final void filterSources(@Nullable Predicate<Node2> value) {
        getSources().setPredicate(value);
    }

    public final void addSources(@Nullable Iterable<Node2> value) {
        getSources().setIterable(value);
    }

    public final void addSource(@Nullable Node2 value) {
        getSources().setItem(value);
    }

    @Nonnull
    public final NodeSet<Component2> getSinks() {
        if (sinks == null)
            sinks = new NodeSet<Component2>();
        return sinks;
    }

    public final void setSinks(@Nonnull NodeSet<Component2> value) {
        sinks = value;
    }

    public final void filterSinks(@Nullable KeyValueAccess<Component2, Boolean> value) {
        getSinks().setMatcher(value);
    }

    public final void filterSinks(@Nullable Predicate<Component2> value) {
        getSinks().setPredicate(value);
    }

    public final void addSinks(@Nullable Iterable<Component2> value) {
        getSinks().setIterable(value);
    }

    public final void addSink(@Nullable Component2 value) {
        getSinks().setItem(value);
    }

    private void prepare(Graph graph, PathInput input) {
        // select must run before buildValueMap, which works over input.edges; no check that
        // sources or sinks have criteria is made here.
        input.select(graph, sources, sinks);
        input.costFn = QueryMaps.buildValueMap(Double.class, costs, input.edges);
    }

    // the algorithm's input arguments
    private static final class PathInput extends Frame
    {
        /**
         * When this is null, hasUniformCosts returns true and computeFlow uses a per-edge cost of
         * 1.0.
         */
        public KeyValueAccess<Component2, Double> costFn;
    }
}
