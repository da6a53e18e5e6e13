package app.flow;

import app.properties.DefaultValue;
import app.binding.Component2;
import app.binding.DefaultValueMap;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.Connectivity;
import app.graph2.EdgeMap;
import app.graph2.NodeList2;
import app.graph2.NodeGroup;
import app.graph2.NodeMap;
import app.graph2.PageRanks;
import app.graph2.SlotNode;
import app.layout.CapacityMap;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.util.Errors;
import app.util.Promise;
import app.util.Stream2;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Computes a centrality score for every node through PageRanks, over the graph after vertex and
 * edge filters. Edge weights, vertex and edge sets are kept here and copied into a
 * ComputationState for each run, so a later change does not affect a run already prepared.
 */
public class CentralityCalculator {
    private CapacityMap<Component2, Double> edgeWeights;

    /**
     * This flag only goes to PageRanks. The result's normalized map, which divides by the maximum
     * raw score, is built whatever its value.
     */
    private boolean normalized = true;

    private NodeSet<Node2> vertices;

    private NodeSet<Component2> edges;

    /*
    Creates an instance with default settings.
     */
    public CentralityCalculator() {
    }

    /*
    Gets the edge weights for the centrality computation.

    Note: Edge weights must be positive.
     */
    @Nonnull
    public final CapacityMap<Component2, Double> getCache() {
        // Created on first access so the add methods always have a map to write to. setEdgeWeights
        // replaces it as a whole.
        CapacityMap<Component2, Double> uValue = this.edgeWeights;
        if (uValue != null) {
            return uValue;
        }

        this.edgeWeights = uValue = new CapacityMap<Component2, Double>(Double.class);
        return uValue;
    }

    /*
    Sets the edge weights for the centrality computation.

    Note: Edge weights must be positive.
     */
    public final void setEdgeWeights(@Nonnull CapacityMap<Component2, Double> value) {
        // Rejected explicitly, with the parameter name, instead of storing null.
        if (value == null) {
            throw Errors.nullNamed("value");
        }

        this.edgeWeights = value;
    }

    /*
    Adds edge weights for the centrality computation.

    Note: Edge weights must be positive.
     */
    public final void addEdgeWeights(@Nullable Function<Component2, Double> value) {
        getCache().setFunction(value);
    }

    /*
    Adds an edge weight for the centrality computation.

    Note: Edge weights must be positive.
     */
    public final void addEdgeWeight(@Nonnull KeyValueAccess<Component2, Double> value) {
        getCache().setMapper(value);
    }

    /*
    Adds a constant weight across all edges for the centrality computation.

    Note: Edge weights must be positive.
     */
    public final void addUniformWeight(double value) {
        getCache().setValue(value);
    }

    /*
    Adds edge weights for the centrality computation.

    Note: Edge weights must be positive.
     */
    public final void addEdgeWeightMap(@Nullable Map<Component2, Double> value) {
        getCache().setMap(value);
    }

    /*
    Gets whether the scores are normalized.
     */

    @DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
    public final boolean isNormalized() {
        return this.normalized;
    }

    /*
    Sets whether the scores are normalized.
     */

    @DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
    public final void setNormalized(boolean value) {
        this.normalized = value;
    }

    /*
    Computes the centrality of all nodes in a graph synchronously.
     */
    @Nonnull
    public final CentralityResult compute(
            @Nonnull Graph gc) {
        // Preparation comes first, so a non-positive edge weight throws before any scoring work.
        ComputationState state = new ComputationState();
        this.prepareState(gc, state);
        return this.computeScores(gc, state);
    }

    /*
    Computes the centrality of all nodes in a graph asynchronously.
     */
    @Nonnull
    public final CompletionStage<CentralityResult> computeAsync(
            @Nonnull final Graph gc) {
        // Preparation runs on the calling thread. A non-positive weight therefore throws from
        // computeAsync itself rather than failing the returned stage, and the filters are taken as
        // they are at call time.
        final ComputationState state = new ComputationState();
        this.prepareState(gc, state);
        return Promise.supply(
                new Supplier<CentralityResult>() {
                    @Override
                    public CentralityResult get() {
                        return CentralityCalculator.this.computeScores(gc, state);
                    }
                });
    }

    private CentralityResult computeScores(
            Graph gc,
            ComputationState state) {
        SlotNode[] activeCache = Frame.getCache();
        try {
            // A null iterable tells the Evaluator not to filter, so an unused vertex or edge set
            // does not shrink the graph to nothing.
            Iterable<Node2> vertexFilter = null;
            if (state.hasVertexFilter) {
                vertexFilter = state.vertices;
            }

            Iterable<Component2> edgeFilter = null;
            if (state.hasEdgeFilter) {
                edgeFilter = state.edges;
            }

            Evaluator evaluator = new Evaluator(gc, vertexFilter, edgeFilter);
            app.graph2.Graph graph2 = evaluator.getGraph();
            // Nodes that never get a score read as 0.0.
            DefaultValueMap<Node2, Double> nodeScores = new DefaultValueMap<Node2, Double>(Double.class);
            nodeScores.setDefaultValue(0.0);
            NodeMap scores = QueryMaps.entityMapper(evaluator, nodeScores, null, false);
            EdgeMap weights = QueryMaps.attributeTransform(
                    evaluator,
                    state.edgeWeightFunction);
            ranking:
            {
                // A graph with a single node scores 1.0 without running PageRanks.
                if (graph2.nodeCount() == 1) {
                    nodeScores.put2(evaluator.toNode(graph2.firstNode()), 1.0);
                    if (activeCache != null) {
                        break ranking;
                    }
                }

                // With at most one connected part, PageRanks runs once over the whole graph.
                NodeList2 getsOnlyTheGob[] = Connectivity.partition(graph2);
                if (getsOnlyTheGob.length <= 1) {
                    PageRanks.applyNodeFunctionDb(graph2, scores, isNormalized(), weights);
                    if (activeCache != null) {
                        break ranking;
                    }
                }

                NodeGroup nodeSet = new NodeGroup(graph2);
                for (NodeList2 edgeList : getsOnlyTheGob) {
                    // A part with a single node scores 1.0 directly.
                    if (edgeList.size() == 1) {
                        nodeScores.put2(evaluator.toNode(edgeList.first()), 1.0);
                        if (activeCache != null) {
                            continue;
                        }
                    }

                    // The group is cleared before each part so nodes from the previous part do not
                    // carry over.
                    nodeSet.removeAllNodes();
                    nodeSet.removeNodesCascading(edgeList, true);
                    PageRanks.applyNodeFunctionDb(graph2, scores, isNormalized(), weights);
                    if (activeCache == null) {
                        break;
                    }
                }
            }

            // Default -1.0 in both result maps, so a node with no entry reads as -1 and is
            // distinguishable from a computed 0.
            DefaultValueMap<Node2, Double> rawScores = new DefaultValueMap<Node2, Double>(Double.class);
            rawScores.setDefaultValue(-1.0);
            DefaultValueMap<Node2, Double> normalizedScores = new DefaultValueMap<Node2, Double>(Double.class);
            normalizedScores.setDefaultValue(-1.0);
            // Start at the opposite infinities so the first score replaces both. With no scores
            // they stay infinite and are returned that way.
            double minScore = Double.POSITIVE_INFINITY;
            double maxScore = Double.NEGATIVE_INFINITY;
            Iterator<Map.Entry<Node2, Double>> entries = nodeScores.entries().iterator();
            // Holds the comparison with the maximum, later whether another entry remains
            int maxCompare = 0;
            boolean normalizing;
            while (true) {
                if (entries.hasNext()) {
                    Map.Entry<Node2, Double> entry = entries.next();
                    rawScores.put2(entry.getKey(), entry.getValue());
                    double score = entry.getValue();

                    maxCompare = (maxScore < score ? -1 : (maxScore == score ? 0 : 1));
                    if (activeCache == null) {
                        normalizing = true;
                        break;
                    }

                    if (maxCompare < 0) {
                        maxScore = entry.getValue();
                    }

                    if (minScore > entry.getValue()) {
                        minScore = entry.getValue();
                    }

                    if (activeCache != null) {
                        continue;
                    }
                }

                // Second pass over the same entries, because normalizing needs the final maximum.
                entries = nodeScores.entries().iterator();
                normalizing = false;
                break;
            }

            while (true) {
                if (normalizing) {
                    if (maxCompare != 0) {
                        Map.Entry<Node2, Double> entry = entries.next();
                        // Divides by the maximum, e.g. 0.1 with maximum 0.4 gives 0.25. A maximum
                        // of 0 keeps the raw score to avoid dividing by zero.
                        Double normalizedScore = (maxScore != 0.0 ? entry.getValue() / maxScore : entry.getValue());
                        normalizedScores.put2(entry.getKey(), normalizedScore);
                        if (activeCache != null) {
                            normalizing = false;
                            continue;
                        }
                    }

                    CentralityResult result = new CentralityResult();
                    result.setRawScores(new Binding<Node2, Double>(Double.class, rawScores));
                    result.setNormalizedScores(new Binding<Node2, Double>(Double.class, normalizedScores));
                    result.setMinScore(minScore);
                    result.setMaxScore(maxScore);
                    return result;
                }

                // 1 while another entry remains, 0 once the iterator is exhausted, which ends with
                // building the result.
                maxCompare = (entries.hasNext() ? 1 : 0);
                normalizing = true;
            }
        } catch (RuntimeException ex) {
            // Any runtime failure reaches the caller as an IllegalStateException keeping the
            // original message and cause.
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    /*
    Gets the vertices to be considered in the algorithm.
     */
    @Nonnull
    public final NodeSet<Node2> getVertices() {
        NodeSet<Node2> uValue = this.vertices;
        if (uValue != null) {
            return uValue;
        }

        this.vertices = uValue = new NodeSet<Node2>();
        return uValue;
    }

    /*
    Sets the vertices to be considered in the algorithm.
     */
    public final void setVertices(@Nonnull NodeSet<Node2> value) {
        this.vertices = value;
    }

    /*
    Adds a filter implementation for the vertices to be considered in the algorithm.
     */
    public final void filterVertices(@Nullable KeyValueAccess<Node2, Boolean> value) {
        getVertices().setMatcher(value);
    }

    /*
    Adds a filter implementation for the vertices to be considered in the algorithm.
     */
    public final void filterVertices(@Nullable Predicate<Node2> value) {
        getVertices().setPredicate(value);
    }

    /*
    Adds values to the vertices to be considered in the algorithm.
     */
    public final void addVertices(@Nullable Iterable<Node2> value) {
        getVertices().setIterable(value);
    }

    /*
    Adds a value to the vertices to be considered in the algorithm.
     */
    public final void addVertex(@Nullable Node2 value) {
        getVertices().setItem(value);
    }

    /*
    Gets the edges to be considered in the algorithm.
     */
    @Nonnull
    public final NodeSet<Component2> getEdges() {
        NodeSet<Component2> uValue = this.edges;
        if (uValue != null) {
            return uValue;
        }

        this.edges = uValue = new NodeSet<Component2>();
        return uValue;
    }

    /*
    Sets the edges to be considered in the algorithm.
     */
    public final void setEdges(@Nonnull NodeSet<Component2> value) {
        this.edges = value;
    }

    /*
    Adds a filter implementation for the edges to be considered in the algorithm.
     */
    public final void filterEdges(@Nullable KeyValueAccess<Component2, Boolean> value) {
        getEdges().setMatcher(value);
    }

    /*
    Adds a filter implementation for the edges to be considered in the algorithm.
     */
    public final void filterEdges(@Nullable Predicate<Component2> value) {
        getEdges().setPredicate(value);
    }

    /*
    Adds values to the edges to be considered in the algorithm.
     */
    public final void addEdges(@Nullable Iterable<Component2> value) {
        getEdges().setIterable(value);
    }

    /*
    Adds a value to the edges to be considered in the algorithm.
     */
    public final void addEdge(@Nullable Component2 value) {
        getEdges().setItem(value);
    }

    /**
     * Captures the vertex and edge selection, then builds the weight accessor over the selected
     * edges only. Each selected edge must have a weight above 0, and 0 or a negative value throws.
     * With no accessor the check is skipped.
     */
    private void prepareState(
            Graph gc,
            ComputationState state) {
        state
                .select(
                        gc,
                        this.vertices,
                        this.edges);

        SlotNode[] activeCache = Frame.getCache();
        state.edgeWeightFunction = QueryMaps.buildValueMap(
                Double.class,
                this.edgeWeights,
                state.edges);

        if (state.edgeWeightFunction != null) {
            Iterator<Component2> edges = state.edges.iterator();
            do {
                if (!edges.hasNext()) {
                    return;
                }

                Component2 value = edges.next();
                double edgeWeight = state.edgeWeightFunction.get(value);
                if (edgeWeight <= 0.0) {
                    throw new IllegalStateException("Edge weights for graph centrality must be positive.");
                }
            } while (activeCache != null);
        }
    }

    /*
    Contains the result of a centrality computation.
     */
    public static final class CentralityResult {
        /**
         * Minimum and maximum refer to the raw scores, not the normalized ones.
         */
        private Binding<Node2, Double> rawScores;
        private Binding<Node2, Double> normalizedScores;
        private double minScore;
        private double maxScore;

        CentralityResult() {
        }

        /*
        Gets the centrality scores before normalization.
         */
        @Nonnull
        public final Binding<Node2, Double> getRawScores() {
            return this.rawScores;
        }

        final void setRawScores(@Nonnull Binding<Node2, Double> value) {
            this.rawScores = value;
        }

        /*
        Gets the centrality scores divided by the maximum raw score.
         */
        @Nonnull
        public final Binding<Node2, Double> getNormalizedScores() {
            return this.normalizedScores;
        }

        final void setNormalizedScores(@Nonnull Binding<Node2, Double> value) {
            this.normalizedScores = value;
        }

        /*
        Gets the minimum of the raw scores.
         */
        public final double getMinScore() {
            return this.minScore;
        }

        final void setMinScore(double value) {
            this.minScore = value;
        }

        /*
        Gets the maximum of the raw scores.
         */
        public final double getMaxScore() {
            return this.maxScore;
        }

        final void setMaxScore(double value) {
            this.maxScore = value;
        }
    }

    /**
     * Adds the edge weight accessor to the selection Frame holds.
     */
    private static final class ComputationState extends Frame {
        public KeyValueAccess<Component2, Double> edgeWeightFunction;
    }
}
