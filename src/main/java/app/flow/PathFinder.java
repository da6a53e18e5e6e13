package app.flow;

import app.layout.CapacityMap;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.layout.NodeStore;
import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.NodeMap;
import app.graph2.Candidate;
import app.graph2.SlotNode;
import app.util.Errors;
import app.util.Promise;
import app.util.Stream2;
import app.binding.Component2;
import app.binding.DefaultValueMap;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.properties.DefaultValue;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 Computes shortest paths from a single source node to a set of sink nodes.
*/
public final class PathFinder
{

    /**
     * Per-call snapshot of the resolved inputs, so the synchronous and asynchronous searches each
     * work on their own copy of source, sinks and costs.
     */
    private static final class Spec
        extends Frame
    {
        /**
         The source node of all paths
        */
        public Node2 source;
        
        /**
         The sink nodes at which to end paths
        */
        public ArrayList<Node2> sinkList;
        
        /**
         A mapping from edges to costs
        */
        public KeyValueAccess<Component2, Double> costMap;
    

    }

    /**
     * Created lazily by getCosts; prepare reads this field directly, so it may still be null there
     * if no cost was ever added.
     */
    private CapacityMap<Component2, Double> costs;

    /**
     The source nodes
    */
    private NodeStore<Node2> sources;
    /**
     The sink nodes at which to end paths
    */
    private NodeSet<Node2> sinks;

    /**
     * Passed to improvePaths as relaxCosts; when false and some edge cost is negative, the search
     * reports failure instead of running the cost-aware relaxation.
     */
    private boolean enabled = true;

    /**
     The nodes to use
    */
    private NodeSet<Node2> nodeFilter;
    /**
     The edges to use
    */
    private NodeSet<Component2> edgeFilter;

/**
 The source nodes
*/
@Nonnull
public final NodeStore<Node2> getSources()
{
    // Lazy creation means a fresh finder never returns null here, and the first add call allocates
    // the store.
    if (this.sources == null)
    {
        return this.sources = new NodeStore();
    }
    
    return this.sources;
}

/**
 The source nodes
*/
public final void setSources(@Nonnull NodeStore<Node2> value)
{
    // Unlike setNodeFilter and setEdgeFilter, this setter rejects null, so the field can only
    // become null before first use.
    if (value == null)
    {
        throw Errors.nullNamed("value");
    }
    
    this.sources = value;
}

/**
 The source nodes
*/
public final void addSource(@Nullable Node2 item)
{
    this.getSources().add(item);
}

public final void addSourcesMatching(@Nullable Predicate<Node2> predicate)
{
    this.getSources().add(predicate);
}

public final void addSources(@Nullable Iterable<Node2> items)
{
    this.getSources().addAll(items);
}

/**
 The sink nodes at which to end paths
*/
@Nonnull
public final NodeSet<Node2> getSinks()
{
    if (this.sinks == null)
    {
        return this.sinks = new NodeSet();
    }
    
    return this.sinks;
}

/**
 The sink nodes at which to end paths
*/
public final void setSinks(@Nonnull NodeSet<Node2> value)
{
    if (value == null)
    {
        throw Errors.nullNamed("value");
    }
    
    this.sinks = value;
}

/**
 The sink nodes at which to end paths
*/
public final void addSinksWhere(@Nullable KeyValueAccess<Node2, Boolean> mapping)
{
    this.getSinks().setMatcher(mapping);
}

public final void addSinksMatching(@Nullable Predicate<Node2> predicate)
{
    this.getSinks().setPredicate(predicate);
}

public final void addSinks(@Nullable Iterable<Node2> items)
{
    this.getSinks().setIterable(items);
}

public final void addSink(@Nullable Node2 item)
{
    this.getSinks().setItem(item);
}

/**
 A mapping from edges to costs
*/
@Nonnull
public final CapacityMap<Component2, Double> getCosts()
{
    // The map is typed to Double so that added constants and functions yield edge costs as
    // doubles.
    if (this.costs == null)
    {
        return this.costs = new CapacityMap(Double.class);
    }
    
    return this.costs;
}

/**
 A mapping from edges to costs
*/
public final void setCosts(@Nonnull CapacityMap<Component2, Double> value)
{
    if (value == null)
    {
        throw Errors.nullNamed("value");
    }
    
    this.costs = value;
}

/**
 A mapping from edges to costs
*/
public final void addCostFunction(@Nullable Function<Component2, Double> mapping)
{
    this.getCosts().setFunction(mapping);
}

public final void addCostMapping(@Nonnull KeyValueAccess<Component2, Double> mapping)
{
    this.getCosts().setMapper(mapping);
}

public final void addCost(double value)
{
    this.getCosts().setValue(value);
}

public final void putCosts(@Nullable Map<Component2, Double> items)
{
    this.getCosts().setMap(items);
}

@DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
public final boolean isEnabled()
{
    return this.enabled;
}

@DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
public final void setEnabled(boolean value)
{
    this.enabled = value;
}

/**
 The nodes to use
*/
@Nonnull
public final NodeSet<Node2> getNodeFilter()
{
    if (this.nodeFilter == null)
    {
        return this.nodeFilter = new NodeSet();
    }
    
    return this.nodeFilter;
}

/**
 The nodes to use
*/
public final void setNodeFilter(@Nonnull NodeSet<Node2> value)
{
    // Accepts null without a check; prepare then passes the null filter on to spec.setup.
    this.nodeFilter = value;
}

/**
 The nodes to use
*/
public final void addNodeFilterWhere(@Nullable KeyValueAccess<Node2, Boolean> mapping)
{
    this.getNodeFilter().setMatcher(mapping);
}

public final void addNodeFilterMatching(@Nullable Predicate<Node2> predicate)
{
    this.getNodeFilter().setPredicate(predicate);
}

public final void addNodeFilters(@Nullable Iterable<Node2> items)
{
    this.getNodeFilter().setIterable(items);
}

public final void addNodeFilter(@Nullable Node2 item)
{
    this.getNodeFilter().setItem(item);
}

/**
 The edges to use
*/
@Nonnull
public final NodeSet<Component2> getEdgeFilter()
{
    if (this.edgeFilter == null)
    {
        return this.edgeFilter = new NodeSet();
    }
    
    return this.edgeFilter;
}

/**
 The edges to use
*/
public final void setEdgeFilter(@Nonnull NodeSet<Component2> value)
{
    // Accepts null without a check, like setNodeFilter.
    this.edgeFilter = value;
}

/**
 The edges to use
*/
public final void addEdgeFilterWhere(@Nullable KeyValueAccess<Component2, Boolean> mapping)
{
    this.getEdgeFilter().setMatcher(mapping);
}

public final void addEdgeFilterMatching(@Nullable Predicate<Component2> predicate)
{
    this.getEdgeFilter().setPredicate(predicate);
}

public final void addEdgeFilters(@Nullable Iterable<Component2> items)
{
    this.getEdgeFilter().setIterable(items);
}

public final void addEdgeFilter(@Nullable Component2 item)
{
    this.getEdgeFilter().setItem(item);
}

@Nonnull
public final PathFinder.PathResult findPaths(@Nonnull Graph graph)
{
    Spec spec = new Spec();
    // Validation runs on the calling thread, so a missing source or sink throws here and never
    // reaches the returned stage.
    this.prepare(graph, spec);
    return this.computePaths(graph, spec);
}

@Nonnull
public final CompletionStage<PathFinder.PathResult> findPathsAsync(@Nonnull final Graph graph)
{
    final Spec frame = new Spec();
    // Prepared before the supplier is built, so the background task only reads this frame and the
    // graph.
    this.prepare(graph, frame);
    return Promise.supply(new Supplier<PathFinder.PathResult>()
        {
            @Override
            public PathFinder.PathResult get()
            {
                // Runs later on another thread; changes to the graph made after the call returns
                // can still affect the result.
                return PathFinder.this.computePaths(graph, frame);
            }
        }
    );
}

private void prepare(Graph graph, Spec spec)
{
    spec.select(graph, this.nodeFilter, this.edgeFilter);
    // Only a single source is resolved even though the store can hold several; an empty store or a
    // null store yields null and fails below.
    Node2 source = this.sources == null ? null : this.sources.lookup(spec.vertices);
    
    spec.source = source;
    if (spec.source == null)
    {
        throw new IllegalStateException("SourceNode has to be specified.");
    }

    // An empty sink set is rejected outright, so every result describes at least one requested
    // sink.
    if (this.sinks == null || !this.sinks.hasCriteria())
    {
        throw new IllegalStateException("SinkNodes have to be specified.");
    }

    // Copied into a list now, so sinks added to this finder afterwards do not affect a running
    // computation.
    spec.sinkList = Stream2.toList(this.sinks.filter(spec.vertices));
    spec.costMap = QueryMaps.buildValueMap(Double.class, this.costs, spec.edges);
}

private PathFinder.PathResult computePaths(Graph graph, Spec spec)
{
    try
    {
        // Null tells the evaluator to use every node; the filter applies only when the frame
        // marked it as in use.
        Iterable<Node2> nodes = spec.hasVertexFilter ? spec.vertices : null;
        Evaluator evaluator = new Evaluator(graph, nodes, spec.hasEdgeFilter ? spec.edges : null);
        app.graph2.Node2 root = evaluator.toGraphNode(spec.source);
        EdgeMap edgeCosts = QueryMaps.attributeTransform(evaluator, spec.costMap);
        
        DefaultValueMap<Node2, Double> distances = new DefaultValueMap(Double.class);
        // Default 0.0 while relaxing, so unseen nodes read as distance zero to the relaxer;
        // switched to infinity afterwards for callers.
        distances.setDefaultValue(0.0);
        NodeMap distanceMap = QueryMaps.entityMapper(evaluator, distances, null, false);
        DefaultValueMap<Node2, Component2> predecessorEdges = new DefaultValueMap(Component2.class);
        NodeMap predecessorMap = QueryMaps.entityMapper(evaluator, new PathCostQuery.MapperAdapter<>(predecessorEdges, evaluator), null, false);
        boolean success = improvePaths(evaluator, root, this.enabled, edgeCosts, distanceMap, predecessorMap);
		// Any failure here, including relaxCosts being false with a negative cost, is reported as
		// a negative-cost cycle.
		if (!success)
            throw new IllegalStateException("Graph contains a negative-costs cycle");
		
		// After the search, a node never reached reads as infinitely far and as having no
		// predecessor edge.
		distances.setDefaultValue(Double.POSITIVE_INFINITY);
		predecessorEdges.setDefaultValue(null);
		
		Binding<Node2, Component2> predecessors = new Binding(Component2.class, predecessorEdges);
		
		Node2 sourceItem = evaluator.toNode(root);
		DefaultValueMap<Node2, PathInfo> allPaths = new DefaultValueMap(PathInfo.class);
		ArrayList<PathInfo> paths = new ArrayList<PathInfo>();
		
        for(Node2 sink : spec.sinkList)
        {
            LazySequence<Component2> seq = LazySequence.fromIterable(PathInfo.ancestorChain(sink, predecessorEdges));
            
            // A sink with no predecessor edge gets no route; this also drops a sink equal to the
            // source, whose path has zero edges.
            if(seq.size() > 0)
            {
                PathInfo route = new PathInfo(
                    (distances.get(sink)),
                    seq,
                    LazySequence.fromIterable(PathInfo.descendantChain(sink, predecessorEdges)),
                    sourceItem,
                    sink
                );

                // Routes are stored by sink so pathTo can find them; unreached sinks stay absent
                // and pathTo returns the map default for them.
                allPaths.put2(sink, route);
                paths.add(route);
            }
        }

        PathResult result = new PathResult();
        result.setPredecessors(predecessors);
        result.setDistances(new Binding(Double.class, distances));
        result.setPaths(LazySequence.fromList(paths));
        result.setPathsByNode(allPaths);
        return result;
	}
    catch (RuntimeException exception)
    {
        // Every runtime failure, including the negative-cycle check above, reaches callers as an
        // IllegalStateException with the original as its cause.
        throw new IllegalStateException(exception.getMessage(), exception);
    }
}

/**
 Fills the distance and predecessor maps starting at the specified root node.

 @return false if the paths could not be computed because of negative edge costs; true otherwise.
*/
static final boolean improvePaths(Evaluator evaluator, @Nonnull final app.graph2.Node2 rootNode, boolean relaxCosts, @Nullable EdgeMap edgeCosts, @Nonnull NodeMap distanceMap, @Nonnull NodeMap predecessorMap)
{
    // Without a cost map every edge is relaxed with the same unit treatment and negative cycles
    // cannot arise.
    if (edgeCosts == null)
    {
        Candidate.distancesAndPredecessors(evaluator.getGraph(), rootNode, relaxCosts, distanceMap, predecessorMap);
        return true;
    }
    
	// Check if there is anything negative.
	int nonNegative = 1;
	// Scans every edge of the evaluator's graph, not only edges reachable from the root, so one
	// unreachable negative edge forces the slower path.
	for (Edge edge : evaluator.getGraph().getEdgeArray())
	{
		if (edgeCosts.readDouble(edge) < 0.0)
		{
			nonNegative = 0;
			break;
		}
	}
    
	// All costs are zero or more, so the nonnegative relaxation is used and always succeeds.
	if (nonNegative != 0)
	{
		Candidate.computeDistancesPotentialMaps(evaluator.getGraph(), rootNode, relaxCosts, edgeCosts, distanceMap, predecessorMap);
        return true;
	}
    
    // Negative costs exist but relaxation with costs is disabled, so the call fails without
    // searching.
    if (!relaxCosts)
        return false;

    return Candidate.findAugmentingPathMaps(evaluator.getGraph(), rootNode, relaxCosts, edgeCosts, distanceMap, predecessorMap);
}

/**
 This class holds the result of the findPaths method.
*/
public static final class PathResult
{

    /**
     A binding of Node2 -> Component2. The appropriate predecessor edges, or null if no valid predecessor edge was found for a node.
    */
    private Binding<Node2, Component2> predecessors;
    /**
     A binding of Node2 -> Double. The distance from the source node to the appropriate node.
    */
    private Binding<Node2, Double> distances;
    /**
     The generated paths.
    */
    private LazySequence<PathInfo> paths;

    /**
     * Package-private; callers use pathTo for lookups by sink.
     */
    private DefaultValueMap<Node2, PathInfo> pathsByNode;

    /**
     Initializes a new instance of the PathFinder.PathResult class.
    */
    PathResult()
    {
    }
    
    /**
     Returns the predecessors result.
    @return
    The predecessors result.
    */
    @Nonnull
    public final Binding<Node2, Component2> getPredecessors()
    {
        return predecessors;
    }
    
    final void setPredecessors(@Nonnull Binding<Node2, Component2> value)
    {
        predecessors = value;
    }

    /**
     Returns the distances result.
    @return
    The distances result.
    */
    @Nonnull
    public final Binding<Node2, Double> getDistances()
    {
        return distances;
    }
    
    final void setDistances(@Nonnull Binding<Node2, Double> value)
    {
        distances = value;
    }

    /**
     Returns the paths result.
    @return
    The paths result.
    */
    @Nonnull
    public final LazySequence<PathInfo> getPaths()
    {
        return paths;
    }
    
    final void setPaths(@Nonnull LazySequence<PathInfo> value)
    {
        paths = value;
    }

    final DefaultValueMap<Node2, PathInfo> getPathsByNode()
    {
        return this.pathsByNode;
    }

    final void setPathsByNode(DefaultValueMap<Node2, PathInfo> value)
    {
        this.pathsByNode = value;
    }

    @Nullable
    public final PathInfo pathTo(@Nonnull Node2 node)
    {
        // Returns the map default for sinks with no route; that default is never set explicitly
        // here.
        return this.getPathsByNode().get(node);
    }
}
}
