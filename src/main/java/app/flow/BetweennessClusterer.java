package app.flow;

import app.binding.Component2;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.binding.DefaultValueMap;
import app.graph2.EdgeMap;
import app.graph2.NodeMap;
import app.graph2.Scoring;
import app.layout.CapacityMap;
import app.layout.NodeSet;
import app.layout.Evaluator;
import app.util.Errors;
import app.util.NumberUtils;
import app.util.Promise;
import app.util.Stream2;
import app.properties.DefaultValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/// <summary>
/// A class used to compute the clusters for a graph using edge betweenness centrality.
/// </summary>
public class BetweennessClusterer
{
    private CapacityMap<Component2, Double> edgeWeights;

    public BetweennessClusterer()
    {
        // Defaults are quality 1 (weighted path), no minimum, a maximum equal to the selected
        // vertex count, and directed edges.
        this.quality = 1;
        this.minClusters = 0;
        this.maxClusters = -1;

        this.directed = true;
    }

    /// <summary>
    /// Gets or sets a value indicating whether to treat the edges in the graph as directed.
    /// </summary>
    /// <value><c>true</c> if directed; otherwise, <c>false</c>.</value>
    @DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
    public final boolean isDirected()
    {
        return this.directed;
    }

    @DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
    public final void setDirected(final boolean value)
    {
        this.directed = value;
    }

    private boolean directed;

    /// <summary>
    /// The minimum number of clusters to output from the algorithm.
    /// </summary>
    @DefaultValue(intValue = 0, type = DefaultValue.AttributeType.INT_TYPE)
    public final int getMinClusters()
    {
        return this.minClusters;
    }

    @DefaultValue(intValue = 0, type = DefaultValue.AttributeType.INT_TYPE)
    public final void setMinClusters(final int value)
    {
        this.minClusters = value;
    }

    private int minClusters;

    /// <summary>
    /// The maximum number of clusters to output from the algorithm. If a negative number is
    /// specified, the number of selected nodes in the graph is used instead.
    /// </summary>
    @DefaultValue(intValue = -1, type = DefaultValue.AttributeType.INT_TYPE)
    public final int getMaxClusters()
    {
        return this.maxClusters;
    }

    @DefaultValue(intValue = -1, type = DefaultValue.AttributeType.INT_TYPE)
    public final void setMaxClusters(final int value)
    {
        this.maxClusters = value;
    }

    private int maxClusters;

    /// <summary>
    /// Gets the map of edge weights, creating it if it is not set.
    /// </summary>
    @Nonnull
    public final CapacityMap<Component2, Double> getCache()
    {
        // Created lazily and shared. The weight function, transform, default and map setters all
        // configure this same instance.
        if (this.edgeWeights != null) return this.edgeWeights;
        else return (this.edgeWeights = new CapacityMap<Component2, Double>(Double.class));
    }

    /// <summary>
    /// Sets the capacity map of edge weights.
    /// </summary>
    /// <param name="value">The value.</param>
    /// <exception cref="ArgumentNullException">value</exception>
    public final void setEdgeWeights(@Nonnull final CapacityMap<Component2, Double> value)
    {
        if (value == null) throw Errors.nullNamed("value");

        // Replaces the shared map, so weight settings made earlier through the other setters no
        // longer apply.
        this.edgeWeights = value;
    }

    /// <summary>
    /// Sets the weight function for edge betweenness centrality.
    /// </summary>
    /// <value>The weight function.</value>
    public final void setWeightFunction(@Nullable final Function<Component2, Double> value)
    {
        this.getCache().setFunction(value);
    }

    /// <summary>
    /// Sets a mapping from the weight data onto the weight of the edge.
    /// </summary>
    /// <param name="value">The value.</param>
    public final void putWeightTransform(@Nonnull final KeyValueAccess<Component2, Double> value)
    {
        this.getCache().setMapper(value);
    }

    /// <summary>
    /// Sets the default weight for edge betweenness centrality calculations.
    /// </summary>
    /// <value>The default weight.</value>
    public final void setDefaultWeight(final double value)
    {
        this.getCache().setValue(value);
    }

    /// <summary>
    /// Sets the weights for the corresponding edges.
    /// </summary>
    /// <param name="value">The weights.</param>
    /// <remarks>Each edge's weight must be finite and positive!</remarks>
    public final void putWeights(@Nullable final Map<Component2, Double> value)
    {
        this.getCache().setMap(value);
    }

    /// <summary>
    /// Gets the quality used when clustering. Must be between 0 and 1 (inclusive).
    /// </summary>
    @DefaultValue(doubleValue = 1.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
    public final double getQuality()
    {
        return this.quality;
    }

    @DefaultValue(doubleValue = 1.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
    public final void setQuality(final double value)
    {
        // Both bounds are inclusive, so 0 and 1 are accepted.
        if (value > 1 || value < 0) throw Errors.illegalNamed("value", "Quality must be between 0 and 1 (inclusive).");

        this.quality = value;
    }

    private double quality;

    /// <summary>
    /// Clusters the specified graph.
    /// </summary>
    /// <param name="graph">The graph.</param>
    @Nonnull
    public final ClusterResult cluster(@Nonnull final Graph graph)
    {
        ClusterParams params = new ClusterParams();
        this.prepareParams(graph, params);
        return this.computeClusters(graph, params);
    }

    /// <summary>
    /// Asynchronously clusters the specified graph.
    /// </summary>
    /// <param name="graph">The graph.</param>
    @Nonnull
    public final CompletionStage<ClusterResult> clusterAsync(@Nonnull final Graph graph)
    {
        ClusterParams params = new ClusterParams();
        // Parameters are prepared on the calling thread, so selection and validation errors throw
        // directly from clusterAsync instead of failing the returned stage.
        this.prepareParams(graph, params);
        return Promise.supply(new Supplier<ClusterResult>()
        {
            @Override
            public ClusterResult get()
            {
                return computeClusters(graph, params);
            }
        });
    }

    // performs the main computations required to cluster the graph
    private ClusterResult computeClusters(final Graph graph, final ClusterParams params)
    {
        try
        {
            // A filter is passed only when its selection had criteria. Null tells the evaluator to
            // use the whole graph.
            Evaluator evaluator = new Evaluator(graph, params.hasVertexFilter ? params.vertices : null, params.hasEdgeFilter ? params.edges : null);

            // -1 is the default cluster index
            DefaultValueMap<Node2, Integer> output = new DefaultValueMap<Node2, Integer>(Integer.class);
            // Vertices the evaluator does not assign keep -1 as their cluster index.
            output.setDefaultValue(-1);
            NodeMap clusters = QueryMaps.entityMapper(evaluator, output, null, false);

            int clusterCount;
            double score;
            // Below 1, the count depends on quality, and both weights and the directed flag are
            // ignored. At exactly 1, the directed flag and the weight map drive both the count and
            // the score.
            if (this.getQuality() < 1)
            {
                clusterCount = Scoring.clusterCount(evaluator.getGraph(), clusters, this.getQuality(), params.effectiveMinClusters, params.effectiveMaxClusters, false);
                score = Scoring.score(evaluator.getGraph(), clusters, null); // score without edge weights
            }
            else
            {
                EdgeMap wMap = QueryMaps.attributeTransform(evaluator, params.weightAccess);
                clusterCount = Scoring.clusterCount(evaluator.getGraph(), clusters, this.isDirected(), params.effectiveMinClusters, params.effectiveMaxClusters, wMap);
                score = Scoring.score(evaluator.getGraph(), clusters, wMap);
            }

            // transform the data index into an actual array of lists of nodes
            return new ClusterResult(clusterCount, new Binding<Node2, Integer>(Integer.class, output), score);
        }
        catch (RuntimeException e)
        {
            // any error gets wrapped
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /// <summary>
    /// Gets the vertex selection, creating it if it is not set.
    /// </summary>
    @Nonnull
    public final NodeSet<Node2> getVertexFilter()
    {
        // Created on first use so the selector, predicate and item setters always have a selection
        // to configure.
        if (this.vertexFilter != null) return this.vertexFilter;
        else return (this.vertexFilter = new NodeSet<Node2>());
    }

    public final void setVertexFilter(@Nonnull final NodeSet<Node2> value)
    {
        this.vertexFilter = value;
    }

    public final void setVertexSelector(@Nullable final KeyValueAccess<Node2, Boolean> value)
    {
        this.getVertexFilter().setMatcher(value);
    }

    public final void setVertexPredicate(@Nullable final Predicate<Node2> value)
    {
        this.getVertexFilter().setPredicate(value);
    }

    public final void selectVertices(@Nullable final Iterable<Node2> value)
    {
        this.getVertexFilter().setIterable(value);
    }

    public final void selectVertex(@Nullable final Node2 value)
    {
        this.getVertexFilter().setItem(value);
    }

    private NodeSet<Node2> vertexFilter;

    /// <summary>
    /// Gets the edge selection, creating it if it is not set.
    /// </summary>
    @Nonnull
    public final NodeSet<Component2> getEdgeFilter()
    {
        // Created on first use so the selector, predicate and item setters always have a selection
        // to configure.
        if (this.edgeFilter != null) return this.edgeFilter;
        else return (this.edgeFilter = new NodeSet<Component2>());
    }

    public final void setEdgeFilter(@Nonnull final NodeSet<Component2> value)
    {
        this.edgeFilter = value;
    }

    public final void setEdgeSelector(@Nullable final KeyValueAccess<Component2, Boolean> value)
    {
        this.getEdgeFilter().setMatcher(value);
    }

    public final void setEdgePredicate(@Nullable final Predicate<Component2> value)
    {
        this.getEdgeFilter().setPredicate(value);
    }

    public final void selectEdges(@Nullable final Iterable<Component2> value)
    {
        this.getEdgeFilter().setIterable(value);
    }

    public final void selectEdge(@Nullable final Component2 value)
    {
        this.getEdgeFilter().setItem(value);
    }

    private NodeSet<Component2> edgeFilter;

    // fills the parameters for a run from the current settings and validates them
    private void prepareParams(final Graph graph, final ClusterParams params)
    {
        // Uses the fields, not the lazy getters, so an unset filter stays null and selects the
        // whole graph.
        params.select(graph, this.vertexFilter, this.edgeFilter);

        int nodeCount = Stream2.count(params.vertices);
        // The minimum is clamped into [0, nodeCount]. For example, 10 with 4 selected vertices
        // gives 4, and -3 gives 0.
        params.effectiveMinClusters = Math.max(0, Math.min(nodeCount, this.minClusters));
        // A negative maximum means "one cluster per selected vertex". For example, -1 with 7
        // selected vertices gives 7.
        params.effectiveMaxClusters = this.maxClusters < 0 ? nodeCount : this.maxClusters;

        // This compares the raw settings, not the effective ones. A negative maximum skips the
        // check, so a minimum of 5 with a maximum of -1 is accepted.
        if (this.getMinClusters() > this.getMaxClusters() && this.getMaxClusters() >= 0)
            throw new IllegalStateException("MinimumClusterCount may not be greater then MaximumClusterCount.");

        params.weightAccess = QueryMaps.buildValueMap(Double.class, this.edgeWeights, params.edges);
        // Weights are checked only when an accessor exists. A zero, negative, NaN or infinite
        // weight on any selected edge aborts before clustering starts.
        if (params.weightAccess != null)
        {
            for (Component2 edge : params.edges)
            {
                double weight = params.weightAccess.get(edge).doubleValue();
                if (weight <= 0 || !Double.isFinite(weight))
                    throw new IllegalStateException("Edge weights for edge betweenness centrality must be finite and positive.");
            }
        }
    }

    // holds all the parameters and information for a given run through the algorithm.
    private static final class ClusterParams extends Frame
    {
        public int effectiveMinClusters;
        public int effectiveMaxClusters;

        public KeyValueAccess<Component2, Double> weightAccess;
    }

    /// <summary>
    /// Contains a structured result from clustering the graph.
    /// </summary>
    public static final class ClusterResult
    {
        ClusterResult(final int clusterCount, final Binding<Node2, Integer> clusterIndex, final double score)
        {
            this.setClusterIndex(clusterIndex);

            // Creates one empty list per cluster index 0..clusterCount-1 so that an index can
            // address its list by position.
            List<List<Node2>> tmpClusters = new ArrayList<List<Node2>>(clusterCount);
            for (int i = 0; i < clusterCount; ++i)
            {
                tmpClusters.add(new ArrayList<Node2>());
            }

            // With zero clusters the index is never read, so the result has no cluster lists and
            // an empty vertex map.
            if (clusterCount > 0)
            {
                for (Map.Entry<Node2, Integer> kvp : clusterIndex)
                {
                    // Each vertex is appended to the list at its cluster index.
                    tmpClusters.get(kvp.getValue()).add(kvp.getKey());
                }
            }

            List<EdgeListHolder> clusters = Stream2.copyToList(Stream2.select(tmpClusters, new Function<List<Node2>, EdgeListHolder>()
            {
                @Override public EdgeListHolder apply(final List<Node2> items)
                {
                    EdgeListHolder el = new EdgeListHolder();
                    el.setEdgeList(LazySequence.fromList(items));
                    return el;
                }
            }));

            // The map stores the same holder instances as the clusters list, so a vertex's entry
            // and the corresponding cluster are one object.
            DefaultValueMap<Node2, EdgeListHolder> vMap = new DefaultValueMap<Node2, EdgeListHolder>(EdgeListHolder.class);
            if (clusterCount > 0)
            {
                for (Map.Entry<Node2, Integer> kvp : clusterIndex)
                {
                    vMap.put2(kvp.getKey(), clusters.get(kvp.getValue()));
                }
            }

            this.setClusterMap(new Binding<Node2, EdgeListHolder>(EdgeListHolder.class, vMap));
            this.setClusters(LazySequence.fromList(clusters));
            this.setScore(score);
        }

        /// <summary>
        /// Gets the data index of clusters.
        /// </summary>
        /// <value>The data index.</value>
        @Nonnull
        public final Binding<Node2, Integer> getClusterIndex()
        {
            return this.clusterIndex;
        }

        final void setClusterIndex(@Nonnull final Binding<Node2, Integer> value)
        {
            this.clusterIndex = value;
        }

        private Binding<Node2, Integer> clusterIndex;

        /// <summary>
        /// Gets the array of clusters.
        /// </summary>
        /// <value>The clusters.</value>
        @Nonnull
        public final LazySequence<EdgeListHolder> getClusters()
        {
            return this.clusters;
        }

        final void setClusters(@Nonnull final LazySequence<EdgeListHolder> value)
        {
            this.clusters = value;
        }

        private LazySequence<EdgeListHolder> clusters;

        /// <summary>
        /// Gets the clusters keyed by vertex.
        /// </summary>
        /// <value>The cluster map.</value>
        @Nonnull
        public final Binding<Node2, EdgeListHolder> getClusterMap()
        {
            return this.clusterMap;
        }

        final void setClusterMap(@Nonnull final Binding<Node2, EdgeListHolder> value)
        {
            this.clusterMap = value;
        }

        private Binding<Node2, EdgeListHolder> clusterMap;

        /// <summary>
        /// Gets the score of the clustering.
        /// </summary>
        public final double getScore()
        {
            return this.score;
        }

        final void setScore(final double value)
        {
            this.score = value;
        }

        private double score;
    }
}
