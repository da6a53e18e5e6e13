/*
 * Computes an integer maximum flow between configured source and sink nodes of a graph. It reports
 * the total flow, the flow on each edge, which vertices end on the source side and which on the
 * sink side, and the edges of the resulting cut. Capacities, sources, sinks and blocked nodes and
 * edges live in lazily created holders. compute and computeAsync first run prepareInputs, which
 * selects vertices and edges using the blocked sets and validates the configuration. buildResult
 * then joins several sources or sinks through added helper nodes, runs MaxFlowSolver, and maps its
 * output back onto the input edges and vertices.
 */
package app.flow;

import app.binding.ControlFlags;
import app.binding.Component2;
import app.binding.DefaultValueMap;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.EdgeMap;
import app.graph2.MaxFlowSolver;
import app.graph2.NodeMap;
import app.layout.CapacityMap;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.util.Errors;
import app.util.Promise;
import app.util.Stream2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FlowNetwork {

    /**
     * Integer capacity per edge. prepareInputs refuses to run when this resolves to no capacity
     * map.
     */
    private CapacityMap<Component2, Integer> capacities;
    private NodeSet<Node2> sources;
    private NodeSet<Node2> sinks;
    private NodeSet<Node2> blockedNodes;
    private NodeSet<Component2> blockedEdges;

    /**
     * Created on first access and kept, so this getter never returns null.
     */
    @Nonnull
    public final CapacityMap<Component2, Integer> capacities() {
        if (capacities != null) {
            return capacities;
        }

        return capacities = new CapacityMap<Component2, Integer>(Integer.class);
    }

    /**
     * Null is rejected, so this setter cannot clear the holder once it exists.
     */
    public final void setCapacities(@Nonnull CapacityMap<Component2, Integer> value) {
        if (value == null) {
            throw Errors.nullNamed("value");
        }

        capacities = value;
    }

    public final void setCapacityFunction(@Nullable Function<Component2, Integer> value) {
        capacities().setFunction(value);
    }

    public final void setCapacityRule(@Nonnull KeyValueAccess<Component2, Integer> value) {
        capacities().setMapper(value);
    }

    /**
     * Forwards to the holder, creating it first if needed. The function, rule and map setters
     * around it work the same way.
     */
    public final void setCapacity(int value) {
        capacities().setValue(value);
    }

    public final void setCapacityMap(@Nullable Map<Component2, Integer> value) {
        capacities().setMap(value);
    }

    @Nonnull
    public final NodeSet<Node2> sources() {
        if (sources != null) {
            return sources;
        }

        return sources = new NodeSet<Node2>();
    }

    /**
     * Null is rejected here. Sources can still be absent if neither sources() nor this setter was
     * ever called, and prepareInputs reports that case.
     */
    public final void setSources(@Nonnull NodeSet<Node2> value) {
        if (value == null) {
            throw Errors.nullNamed("value");
        }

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
    public final NodeSet<Node2> sinks() {
        if (sinks != null) {
            return sinks;
        }

        return sinks = new NodeSet<Node2>();
    }

    public final void setSinks(@Nonnull NodeSet<Node2> value) {
        if (value == null) {
            throw Errors.nullNamed("value");
        }

        sinks = value;
    }

    public final void filterSinks(@Nullable KeyValueAccess<Node2, Boolean> value) {
        sinks().setMatcher(value);
    }

    public final void removeSinks(@Nullable Predicate<Node2> value) {
        sinks().setPredicate(value);
    }

    public final void addSinks(@Nullable Iterable<Node2> value) {
        sinks().setIterable(value);
    }

    public final void addSink(@Nullable Node2 value) {
        sinks().setItem(value);
    }

    /**
     * Validation failures from prepareInputs surface as IllegalStateException before any graph
     * work starts.
     */
    @Nonnull
    public final Result compute(@Nonnull Graph graph) {
        final Inputs inputs = new Inputs();
        prepareInputs(graph, inputs);
        return buildResult(graph, inputs);
    }

    /**
     * prepareInputs runs on the calling thread, so configuration errors are thrown here rather
     * than through the returned stage. buildResult is static and works only from the graph and the
     * prepared inputs.
     */
    @Nonnull
    public final CompletionStage<Result> computeAsync(@Nonnull Graph graph) {
        final Inputs inputs = new Inputs();
        prepareInputs(graph, inputs);

        return Promise.supply(new Supplier<Result>() {
            @Override
            public Result get() {
                return buildResult(graph, inputs);
            }
        });
    }

    private static Result buildResult(Graph graph, Inputs inputs) {
        // Both counts are taken after filtering against the selected vertices, so a configured
        // source outside them does not count.
        int sourceCount = inputs.sourceNodes.size();
        int sinkCount = inputs.sinkNodes.size();

        // Example: sources match two vertices but sinks match none, so sinkCount is 0. The result
        // then has flow 0, no cuts and empty side lists, and no Evaluator is built.
        if (sourceCount == 0 || sinkCount == 0) {
            final Result result = new Result();
            result.setEdgeFlows(Binding.create(Integer.class));
            result.setSourceFlows(LazySequence.EMPTY2);
            result.setSinkFlows(LazySequence.EMPTY2);
            result.setCuts(LazySequence.EMPTY2);
            result.setFlow(0);
            return result;
        }

        try {
            // The vertex and edge collections are passed only when Inputs marked them as filtered,
            // and null otherwise.
            final Evaluator evaluator = new Evaluator(graph,
                    inputs.hasVertexFilter ? inputs.vertices : null,
                    inputs.hasEdgeFilter ? inputs.edges : null);

            // These flags record whether a helper node was added, which decides the capacity
            // fallback further down.
            boolean makeSuperSource = false;
            boolean makeSuperSink = false;

            app.graph2.Node2 superSourceNode;
            app.graph2.Node2 superSinkNode;

            // Several sources are joined through one extra node linked to each of them.
            if (sourceCount == 1) {
                // A single source is used as is, with no helper node.
                superSourceNode = evaluator.toGraphNode(Stream2.first(inputs.sourceNodes));
            } else {
                makeSuperSource = true;

                final Iterable<app.graph2.Node2> sources = Stream2.select(inputs.sourceNodes, new Function<Node2, app.graph2.Node2>() {
                    @Override
                    public app.graph2.Node2 apply(Node2 listener) {
                        return evaluator.toGraphNode(listener);
                    }
                });

                // The helper node is created in the evaluator's graph after inputs.vertices was
                // fixed. It therefore has no binding-level counterpart and is not among
                // inputs.vertices.
                superSourceNode = evaluator.getGraph().newNode();

                for (app.graph2.Node2 node : sources) {
                    // Example: sources A and B give helper edges S to A and S to B, so flow
                    // leaving S can split across both sources.
                    evaluator.getGraph().addEdge(superSourceNode, node);
                }
            }

            // Several sinks are joined through one extra node each of them links to.
            if (sinkCount == 1) {
                superSinkNode = evaluator.toGraphNode(Stream2.first(inputs.sinkNodes));
            } else {
                makeSuperSink = true;

                final Iterable<app.graph2.Node2> sinks = Stream2.select(inputs.sinkNodes, new Function<Node2, app.graph2.Node2>() {
                    @Override
                    public app.graph2.Node2 apply(Node2 listener) {
                        return evaluator.toGraphNode(listener);
                    }
                });

                superSinkNode = evaluator.getGraph().newNode();

                for (app.graph2.Node2 node : sinks) {
                    // These edges point from each sink into the helper node, the reverse of the
                    // source side, so flow can leave through every sink.
                    evaluator.getGraph().addEdge(node, superSinkNode);
                }
            }

            EdgeMap edgeCapacities;

            // The helper edges are created after inputs.edgeCapacities was built, so they have no
            // configured capacity. When any helper node exists, Integer.MAX_VALUE is passed to the
            // mapper in place of null.
            if (makeSuperSource || makeSuperSink) {
                edgeCapacities = QueryMaps.attributeMapper(evaluator,
                        inputs.edgeCapacities, Integer.MAX_VALUE, false);
            } else {
                edgeCapacities = QueryMaps.attributeMapper(evaluator, inputs.edgeCapacities, null, false);
            }

            // Receives the solver's flow per input edge through the edgeFlows mapper.
            final DefaultValueMap<Component2, Integer> flowEdges = new DefaultValueMap<Component2, Integer>(Integer.class);
            final EdgeMap edgeFlows = QueryMaps.attributeMapper(evaluator, flowEdges, null, false);
            // Defaults to false, so a vertex the solver never flags reads as sink side.
            final DefaultValueMap<Node2, Boolean> sourceSide = new DefaultValueMap<Node2, Boolean>(Boolean.class);
            sourceSide.setDefaultValue(false);
            final NodeMap nodeFlags = QueryMaps.entityMapper(evaluator, sourceSide, false, true);

            // Runs on the evaluator's graph, including any helper nodes and edges.
            final int flow = MaxFlowSolver.evaluate(
                    evaluator.getGraph(), superSourceNode, superSinkNode,
                    edgeCapacities, edgeFlows, nodeFlags);

            final KeyValueAccess<Node2, Boolean> source2 = sourceSide;

            // Defaults to -1, so an edge outside inputs.edges reads -1 rather than a real flow
            // value such as 0.
            final DefaultValueMap<Component2, Integer> edgeFlows2 = new DefaultValueMap<Component2, Integer>(Integer.class);
            edgeFlows2.setDefaultValue(-1);

            // Only input edges are copied, so helper edges never appear in the result.
            for (Component2 item : inputs.edges) {
                edgeFlows2.put2(item, flowEdges.get(item));
            }

            final Binding<Component2, Integer> binding = new Binding<Component2, Integer>(Integer.class, edgeFlows2, inputs.edges);

            final Result result = new Result();
            result.setEdgeFlows(binding);
            // Keeps the vertices flagged true, in inputs.vertices order. Helper nodes are never
            // included.
            result.setSourceFlows(LazySequence.filterEager(source2, inputs.vertices));
            // Complement of sourceFlows over the same vertices, so the two lists together hold
            // each vertex of inputs.vertices exactly once.
            result.setSinkFlows(LazySequence.fromList(Stream2.toList(Stream2.where(inputs.vertices, new Function<Node2, Boolean>() {
                @Override
                public Boolean apply(Node2 listener) {
                    return !source2.get(listener);
                }
            }))));

            // An edge belongs to the cut when its ends lie on different sides.
            result.setCuts(LazySequence.fromList(Stream2.toList(Stream2.where(inputs.edges, new Function<Component2, Boolean>() {
                @Override
                public Boolean apply(Component2 item) {
                    // Uses inequality, so edge direction does not matter: an edge from a sink-side
                    // vertex back to a source-side one also counts. Example: with source side {A},
                    // edge A to B with B unflagged gives true.
                    return source2.get(ControlFlags.getSourceNode(item)) != source2.get(ControlFlags.getTargetNode(item));
                }
            }))));

            result.setFlow(flow);
            return result;
        } catch (RuntimeException e) {
            // Keeps the message and cause but changes the type to IllegalStateException, the same
            // type the validation errors use.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Lazily created like the other sets. The blocked sets go straight to Inputs.select.
     */
    @Nonnull
    public final NodeSet<Node2> blockedNodes() {
        if (blockedNodes != null) {
            return blockedNodes;
        }

        return blockedNodes = new NodeSet<Node2>();
    }

    public final void setBlockedNodes(@Nonnull NodeSet<Node2> value) {
        blockedNodes = value;
    }

    public final void filterBlockedNodes(@Nullable KeyValueAccess<Node2, Boolean> value) {
        blockedNodes().setMatcher(value);
    }

    public final void removeBlockedNodes(@Nullable Predicate<Node2> value) {
        blockedNodes().setPredicate(value);
    }

    public final void addBlockedNodes(@Nullable Iterable<Node2> value) {
        blockedNodes().setIterable(value);
    }

    public final void addBlockedNode(@Nullable Node2 value) {
        blockedNodes().setItem(value);
    }

    @Nonnull
    public final NodeSet<Component2> blockedEdges() {
        if (blockedEdges != null) {
            return blockedEdges;
        }

        return blockedEdges = new NodeSet<Component2>();
    }

    public final void setBlockedEdges(@Nonnull NodeSet<Component2> value) {
        blockedEdges = value;
    }

    public final void filterBlockedEdges(@Nullable KeyValueAccess<Component2, Boolean> value) {
        blockedEdges().setMatcher(value);
    }

    public final void removeBlockedEdges(@Nullable Predicate<Component2> value) {
        blockedEdges().setPredicate(value);
    }

    public final void addBlockedEdges(@Nullable Iterable<Component2> value) {
        blockedEdges().setIterable(value);
    }

    public final void addBlockedEdge(@Nullable Component2 value) {
        blockedEdges().setItem(value);
    }

    private void prepareInputs(Graph graph, Inputs inputs) {
        // Must run first, because inputs.vertices and inputs.edges are needed by every step below.
        inputs.select(graph, blockedNodes, blockedEdges);

        // Fails when sources was never created or holds no criteria, for example when sources()
        // was only read and nothing was added.
        if (sources == null || !sources.hasCriteria()) {
            throw new IllegalStateException("Sources has to be specified.");
        }

        if (sinks == null || !sinks.hasCriteria()) {
            throw new IllegalStateException("Sinks has to be specified.");
        }

        // Reads the capacities field directly, so a holder that was never touched arrives as null.
        inputs.edgeCapacities = QueryMaps.buildValueMap(Integer.class, capacities, inputs.edges);

        // A null capacity map stops the computation before sources and sinks are resolved.
        if (inputs.edgeCapacities == null) {
            throw new IllegalStateException("Capacities has to be specified.");
        }

        // Both sets are materialized to lists so the counts in buildResult match what is iterated.
        // Each set is matched only against the vertices that select kept.
        inputs.sourceNodes = Stream2.toList(sources.filter(inputs.vertices));
        inputs.sinkNodes = Stream2.toList(sinks.filter(inputs.vertices));

        // This local set shadows the field of the same name and gives constant-time lookups for
        // the overlap check. Example: a node A matched by both sets throws.
        final HashSet<Node2> sources = Stream2.toHashSet(inputs.sourceNodes);

        for (Node2 node : inputs.sinkNodes) {
            if (sources.contains(node)) {
                throw new IllegalStateException("There must be no intersection between sources and sinks.");
            }
        }
    }

    /**
     * Filled only inside this package, because its constructor and setters are package-private.
     */
    public static final class Result {
        private int flow;
        private Binding<Component2, Integer> edgeFlows;
        private LazySequence<Node2> sourceFlows;
        private LazySequence<Node2> sinkFlows;
        private LazySequence<Component2> cuts;

        Result() {
        }

        public final int flow() {
            return flow;
        }

        final void setFlow(int value) {
            flow = value;
        }

        @Nonnull
        public final Binding<Component2, Integer> edgeFlows() {
            return edgeFlows;
        }

        final void setEdgeFlows(@Nonnull Binding<Component2, Integer> value) {
            edgeFlows = value;
        }

        @Nonnull
        public final LazySequence<Node2> sourceFlows() {
            return sourceFlows;
        }

        final void setSourceFlows(@Nonnull LazySequence<Node2> value) {
            sourceFlows = value;
        }

        @Nonnull
        public final LazySequence<Node2> sinkFlows() {
            return sinkFlows;
        }

        final void setSinkFlows(@Nonnull LazySequence<Node2> value) {
            sinkFlows = value;
        }

        @Nonnull
        public final LazySequence<Component2> cuts() {
            return cuts;
        }

        final void setCuts(@Nonnull LazySequence<Component2> value) {
            cuts = value;
        }
    }

    /**
     * Per-call state. The Frame part holds the selected vertices and edges with their filter
     * flags, and these fields add the resolved sources, sinks and capacities.
     */
    private static final class Inputs extends Frame {
        public ArrayList<Node2> sourceNodes;
        public ArrayList<Node2> sinkNodes;
        public KeyValueAccess<Component2, Integer> edgeCapacities;
    }
}
