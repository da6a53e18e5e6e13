/*
 * For each selected source node, runs a path search over the filtered graph with per-edge costs
 * and records, for each selected sink it reaches, the path cost and its edge chains. Settings live
 * in lazily created node sets and a cost map. prepare turns them into a SolveInput holding the
 * vertex and edge selection, a cost accessor over the selected edges, and the source and sink
 * lists. computeFlow then runs the search. FlowResult exposes the paths as a flat sequence and,
 * per source, a predecessor-edge binding and a sink-to-path map used by getFlow and getCost.
 */
package app.flow;

import app.properties.DefaultValue;
import app.binding.Component2;
import app.binding.DefaultValueMap;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.layout.CapacityMap;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.util.Errors;
import app.util.Promise;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class MinCostFlow {

    /**
     * Filled only by computeFlow. Both maps are keyed first by source node; pairFlows is then
     * keyed by sink node.
     */
    public static final class FlowResult {

        private DefaultValueMap<Node2, DefaultValueMap<Node2, PathInfo>> pairFlows;

        private DefaultValueMap<Node2, Binding<Node2, Component2>> pairArcs;

        private LazySequence<PathInfo> flows;

        FlowResult() {
        }

        final DefaultValueMap<Node2, DefaultValueMap<Node2, PathInfo>> getPairFlows() {
            return pairFlows;
        }

        final void setPairFlows(DefaultValueMap<Node2, DefaultValueMap<Node2, PathInfo>> value) {
            pairFlows = value;
        }

        final DefaultValueMap<Node2, Binding<Node2, Component2>> getPairArcs() {
            return pairArcs;
        }

        final void setPairArcs(DefaultValueMap<Node2, Binding<Node2, Component2>> value) {
            pairArcs = value;
        }

        @Nonnull
        public final LazySequence<PathInfo> getFlows() {
            return flows;
        }

        final void setFlows(@Nonnull LazySequence<PathInfo> value) {
            flows = value;
        }

        /**
         * Returns the predecessor-edge binding built during this source's search. computeFlow
         * never sets a default on the outer map, so a node that was not a source gets whatever
         * that map returns for a missing key.
         */
        @Nullable
        public final Binding<Node2, Component2> getArcs(@Nonnull Node2 source) {
            return getPairArcs().get(source);
        }

        /**
         * Two lookups, source then sink. A missing source entry is caught by the null check, and a
         * sink that was skipped for an empty chain has no PathInfo, so both cases give null.
         */
        @Nullable
        public final PathInfo getFlow(@Nonnull Node2 source, @Nonnull Node2 target) {
            var pairs = getPairFlows().get(source);
            PathInfo info;
            if (pairs != null)
                info = pairs.get(target);
            else
                info = null;
            return info;
        }

        /**
         * A node to itself always costs 0.0, even without a stored path. Any other pair without a
         * PathInfo costs positive infinity. For example, with a stored path of weight 7.5 from s
         * to t, getCost(s, t) is 7.5, getCost(s, s) is 0.0, and getCost(t, s) is infinity unless t
         * was a source that reached s.
         */
        public final double getCost(@Nonnull Node2 source, @Nonnull Node2 target) {
            double cost;
            if (source == target)
                cost = 0.0d;
            else {
                var pairs = getPairFlows().get(source);
                PathInfo info;
                if (pairs != null && (info = pairs.get(target)) != null)
                    cost = info.getWeight();
                else
                    cost = Double.POSITIVE_INFINITY;
            }
            return cost;
        }
    }

    private NodeSet<Node2> sources;

    private NodeSet<Node2> sinks;

    /**
     * prepare turns these settings into input.costFn over the selected edges, and computeFlow maps
     * that onto graph edges for the search.
     */
    private CapacityMap<Component2, Double> costs;

    /**
     * Starts true in the constructor and is passed unchanged to PathFinder.improvePaths for every
     * source.
     */
    private boolean enabled;

    /**
     * Intermediates and targets, not sources and sinks, supply the selection given to
     * input.select. Sources and sinks are then resolved as lists within the selected vertices.
     */
    private NodeSet<Node2> intermediates;

    private NodeSet<Component2> targets;

    public MinCostFlow() {
        enabled = true;
    }

    @Nonnull
    public final NodeSet<Node2> getSources() {
        if (sources == null)
            sources = new NodeSet<Node2>();
        return sources;
    }

    /**
     * Unlike setIntermediates and setTargets, this setter rejects null with the error from
     * Errors.nullNamed.
     */
    public final void setSources(@Nonnull NodeSet<Node2> value) {
        if (value == null)
            throw Errors.nullNamed("value");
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
    public final NodeSet<Node2> getSinks() {
        if (sinks == null)
            sinks = new NodeSet<Node2>();
        return sinks;
    }

    public final void setSinks(@Nonnull NodeSet<Node2> value) {
        if (value == null)
            throw Errors.nullNamed("value");
        sinks = value;
    }

    public final void filterSinks(@Nullable KeyValueAccess<Node2, Boolean> value) {
        getSinks().setMatcher(value);
    }

    public final void filterSinks(@Nullable Predicate<Node2> value) {
        getSinks().setPredicate(value);
    }

    public final void addSinks(@Nullable Iterable<Node2> value) {
        getSinks().setIterable(value);
    }

    public final void addSink(@Nullable Node2 value) {
        getSinks().setItem(value);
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

    @DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
    public final boolean isEnabled() {
        return enabled;
    }

    @DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
    public final void setEnabled(boolean value) {
        enabled = value;
    }

    @Nonnull
    public final NodeSet<Node2> getIntermediates() {
        if (intermediates == null)
            intermediates = new NodeSet<Node2>();
        return intermediates;
    }

    public final void setIntermediates(@Nonnull NodeSet<Node2> value) {
        intermediates = value;
    }

    public final void filterIntermediates(@Nullable KeyValueAccess<Node2, Boolean> value) {
        getIntermediates().setMatcher(value);
    }

    public final void filterIntermediates(@Nullable Predicate<Node2> value) {
        getIntermediates().setPredicate(value);
    }

    public final void addIntermediates(@Nullable Iterable<Node2> value) {
        getIntermediates().setIterable(value);
    }

    public final void addIntermediate(@Nullable Node2 value) {
        getIntermediates().setItem(value);
    }

    @Nonnull
    public final NodeSet<Component2> getTargets() {
        if (targets == null)
            targets = new NodeSet<Component2>();
        return targets;
    }

    public final void setTargets(@Nonnull NodeSet<Component2> value) {
        targets = value;
    }

    public final void filterTargets(@Nullable KeyValueAccess<Component2, Boolean> value) {
        getTargets().setMatcher(value);
    }

    public final void filterTargets(@Nullable Predicate<Component2> value) {
        getTargets().setPredicate(value);
    }

    public final void addTargets(@Nullable Iterable<Component2> value) {
        getTargets().setIterable(value);
    }

    public final void addTarget(@Nullable Component2 value) {
        getTargets().setItem(value);
    }

    @Nonnull
    public final FlowResult solve(@Nonnull Graph graph) {
        var input = new SolveInput();
        prepare(graph, input);
        return computeFlow(graph, input);
    }

    @Nonnull
    public final CompletionStage<FlowResult> solveAsync(@Nonnull Graph graph) {
        var input = new SolveInput();
        prepare(graph, input);
        return Promise.supply(new Supplier<FlowResult>() {
            @Override
            public FlowResult get() {
                return MinCostFlow.this.computeFlow(graph, input);
            }
        });
    }

    /**
     * select must run first, because the cost accessor and both lists are built from input.edges
     * and input.vertices. The criteria checks come after the lists are built.
     */
    private void prepare(Graph graph, SolveInput input) {
        // build individual selections
        input.select(graph, intermediates, targets);

        // build value maps afterwards
        input.costFn = QueryMaps.buildValueMap(Double.class, costs, input.edges);

        input.sourceList = QueryMaps.toList(sources, input.vertices);
        input.sinkList = QueryMaps.toList(sinks, input.vertices);

        // The checks go through the getters, so an untouched set is created here and then reported
        // as missing. These exceptions are thrown directly, outside computeFlow's wrapping.
        if (!getSources().hasCriteria())
            throw new IllegalStateException("Sources have to be specified.");
        if (!getSinks().hasCriteria())
            throw new IllegalStateException("Sinks have to be specified.");
    }

    private FlowResult computeFlow(Graph graph, SolveInput input) {
        try {
            // create evaluator
            var evaluator = new Evaluator(graph,
                    input.hasVertexFilter ? input.vertices : null,
                    input.hasEdgeFilter ? input.edges : null);

            var sourceList = input.sourceList;
            var sinkList = input.sinkList;
            var costFn = input.costFn;

            // costFn is keyed by the caller's edges; attributeTransform re-expresses it against
            // the evaluator's graph, which is the graph PathFinder walks.
            var costMap = QueryMaps.attributeTransform(evaluator, costFn);

            DefaultValueMap arcs = new DefaultValueMap<>(Binding.class); // source : predecessor edges

            // one map per source
            DefaultValueMap pairFlows = new DefaultValueMap<>(DefaultValueMap.class); // source : (sink : path)
            var flows = new ArrayList<PathInfo>();

            for (Node2 source : sourceList) {
                // path costs, default value is 0
                var weights = new DefaultValueMap<Node2, Double>(Double.class);
                weights.setDefaultValue(0d);
                var weightMap = QueryMaps.entityMapper(evaluator, weights, null, false);

                var edgePredecessor = new DefaultValueMap<Node2, Component2>(Component2.class);
                var predecessor = new PathCostQuery.MapperAdapter<>(edgePredecessor, evaluator);
                var predecessorMap = QueryMaps.entityMapper(evaluator, predecessor, null, false);

                // improvePaths fills weights and edgePredecessor through the two mappers, starting
                // from the source's graph node. A false return is reported as a negative-cost
                // cycle, and the catch below rewraps that exception in another
                // IllegalStateException with the same message.
                if (!PathFinder.improvePaths(evaluator, evaluator.toGraphNode(source), isEnabled(),
                        costMap, weightMap, predecessorMap))
                    throw new IllegalStateException("Graph contains a negative-costs cycle");

                // Reset after the search so that a node with no recorded predecessor reads null
                // through the binding stored in arcs.
                edgePredecessor.setDefaultValue(null);
                arcs.put2(source, new Binding<>(Component2.class, edgePredecessor, input.vertices));

                // build path data per sink for the currently considered source
                var edgeFlows = new DefaultValueMap<Node2, PathInfo>(PathInfo.class);
                for (var sink : sinkList) {
                    // construct path chain from sink backward to source; sinks without a path are skipped
                    var pathEdges = PathInfo.ancestorChain(sink, edgePredecessor);
                    var predecessors = LazySequence.fromList(pathEdges);
                    // A skipped sink leaves no entry for the pair, which is why getCost falls back
                    // to infinity and getFlow to null.
                    if (!(predecessors.size() > 0)) continue;
                    var successors = LazySequence.fromList(PathInfo.descendantChain(sink, edgePredecessor));
                    // The cost comes from the weights written during this source's search, not
                    // from summing the chain's edges.
                    var pathCost = weights.get(sink);
                    var info = new PathInfo(pathCost, predecessors, successors, source, sink);
                    edgeFlows.put2(sink, info);
                    // flows keeps source-major order: every path from the first source in
                    // sink-list order, then the next source's paths.
                    flows.add(info);
                }
                // Stored even when empty, so a source that reached no sink still has an inner map,
                // and getFlow gets null from the sink lookup.
                pairFlows.put2(source, edgeFlows);
            }

            // build result
            var result = new FlowResult();
            result.setPairFlows(pairFlows);
            result.setPairArcs(arcs);
            result.setFlows(LazySequence.fromList(flows));
            return result;
        }
        catch (RuntimeException e) {
            // Every RuntimeException from the search, including the negative-cycle report, leaves
            // as IllegalStateException with the original as cause.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    // the algorithm's input arguments
    private static final class SolveInput extends Frame
    {
        /**
         * Set by prepare from the costs settings over input.edges and read by computeFlow through
         * attributeTransform.
         */
        public KeyValueAccess<Component2, Double> costFn;

        public ArrayList<Node2> sourceList;

        public ArrayList<Node2> sinkList;
    }
}
