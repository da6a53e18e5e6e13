/*
 * Finds groups of nodes in a graph up to a configurable maximum path length, after leaving out
 * excluded nodes and edges. Optional node values and edge weights go along as readers. prepare
 * selects the nodes and edges and builds value maps for them. buildResult then restricts the graph
 * through an Evaluator and calls Substructures.collectGroups. Each PathSet it returns is turned
 * back into source nodes and edges as a ClusterData. executeAsync splits the work like execute:
 * prepare runs right away and buildResult runs in the supplier.
 */
package app.flow;

import app.properties.DefaultValue;
import app.properties.DefaultValue.AttributeType;
import app.binding.Component2;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.Edge;
import app.graph2.PathSet;
import app.graph2.Reader;
import app.graph2.Substructures;
import app.layout.CapacityMap;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.util.Errors;
import app.util.Promise;
import app.util.Stream2;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Identify the substructures of a graph up to a maximum path length.
 * 
 */
public class CycleQuery
{
	/**
	 * The allowed depth of paths to consider.
	 * 
	 */
	@DefaultValue(intValue = 2, type = AttributeType.INT_TYPE)
	public final int getMaxDepth()
	{
		// The default of 2 is written in both annotations and in the field initializer; keep all
		// three equal.
		return this.maxDepth;
	}

	@DefaultValue(intValue = 2, type = AttributeType.INT_TYPE)
	public final void setMaxDepth(int value)
	{
		// Not range-checked; buildResult reads the field and passes it unchanged to collectGroups.
		this.maxDepth = value;
	}

	private int maxDepth = 2;

	/**
	 * The node values.
	 * 
	 */
	@Nonnull
	public final CapacityMap<Node2, Object> getNodeProperties()
	{
		// Ensure not null.
		if (this.nodeProperties == null)
		{
			// Created on first use and typed to Object, so node values may be of any type.
			this.nodeProperties = new CapacityMap<>(Object.class);
		}

		return this.nodeProperties;
	}

	public final void setNodeProperties(@Nonnull CapacityMap<Node2, Object> value)
	{
		// Validate object.
		if (value == null)
		{
			// Unlike the exclusion setters, this setter rejects null through Errors.nullNamed.
			throw Errors.nullNamed("value");
		}

		this.nodeProperties = value;
	}

	public final void filterNodeProperties(@Nullable Function<Node2, ? extends Object> filter)
	{
		// The unchecked cast drops the wildcard so that a function with any result type fits the
		// Object-typed map.
		this.getNodeProperties().setFunction((Function<Node2, Object>) filter);
	}

	public final void addNodeProperties(@Nonnull KeyValueAccess<Node2, ? extends Object> vma)
	{
		this.getNodeProperties().setMapper((KeyValueAccess<Node2, Object>) vma);
	}

	public final void addNodeProperty(@Nullable Object item)
	{
		this.getNodeProperties().setValue(item);
	}

	public final void putNodeProperties(@Nullable Map<Node2, ? extends Object> map)
	{
		this.getNodeProperties().setMap((Map<Node2, Object>) map);
	}

	/**
	 * Passed as it is to buildValueMap in prepare; it is null if never touched.
	 */
	private CapacityMap<Node2, Object> nodeProperties;

	/**
	 * The edge values.
	 * 
	 */
	@Nonnull
	public final CapacityMap<Component2, Double> getEdgeWeights()
	{
		// Ensure not null.
		if (this.edgeWeights == null)
		{
			// Created on first use and typed to Double for edge weights.
			this.edgeWeights = new CapacityMap<>(Double.class);
		}

		return this.edgeWeights;
	}

	public final void setEdgeWeights(@Nonnull CapacityMap<Component2, Double> value)
	{
		// Validate object.
		if (value == null)
		{
			throw Errors.nullNamed("value");
		}

		this.edgeWeights = value;
	}

	public final void filterEdgeWeights(@Nullable Function<Component2, Double> filter)
	{
		this.getEdgeWeights().setFunction(filter);
	}

	public final void addEdgeWeights(@Nonnull KeyValueAccess<Component2, Double> vma)
	{
		this.getEdgeWeights().setMapper(vma);
	}

	public final void addEdgeWeight(double item)
	{
		// The primitive is boxed to Double when it is stored.
		this.getEdgeWeights().setValue(item);
	}

	public final void putEdgeWeights(@Nullable Map<Component2, Double> map)
	{
		this.getEdgeWeights().setMap(map);
	}

	private CapacityMap<Component2, Double> edgeWeights;

	/**
	 * The nodes to exclude from consideration.
	 * 
	 */
	@Nonnull
	public final NodeSet<Node2> getNodeSources()
	{
		// Ensure not null.
		if (this.excludedNodes == null)
		{
			// The set returned here is the one prepare passes to select as the node exclusion
			// criteria.
			this.excludedNodes = new NodeSet<>();
		}

		return this.excludedNodes;
	}

	public final void setNodeSources(@Nonnull NodeSet<Node2> value)
	{
		this.excludedNodes = value;
	}

	public final void addNodeSourceFilter(@Nullable KeyValueAccess<Node2, Boolean> predicate)
	{
		this.getNodeSources().setMatcher(predicate);
	}

	public final void removeNodeSources(@Nullable Predicate<Node2> predicate)
	{
		this.getNodeSources().setPredicate(predicate);
	}

	public final void addAllNodeSources(@Nullable Iterable<Node2> set)
	{
		this.getNodeSources().setIterable(set);
	}

	public final void addNodeSource(@Nullable Node2 item)
	{
		this.getNodeSources().setItem(item);
	}

	private NodeSet<Node2> excludedNodes;

	/**
	 * The edges to exclude from consideration.
	 * 
	 */
	@Nonnull
	public final NodeSet<Component2> getEdgeSources()
	{
		// Ensure not null.
		if (this.excludedEdges == null)
		{
			// The set returned here is the one prepare passes to select as the edge exclusion
			// criteria.
			this.excludedEdges = new NodeSet<>();
		}

		return this.excludedEdges;
	}

	public final void setEdgeSources(@Nonnull NodeSet<Component2> value)
	{
		this.excludedEdges = value;
	}

	public final void addEdgeSourceFilter(@Nullable KeyValueAccess<Component2, Boolean> predicate)
	{
		this.getEdgeSources().setMatcher(predicate);
	}

	public final void removeEdgeSources(@Nullable Predicate<Component2> predicate)
	{
		this.getEdgeSources().setPredicate(predicate);
	}

	public final void addAllEdgeSources(@Nullable Iterable<Component2> set)
	{
		this.getEdgeSources().setIterable(set);
	}

	public final void addEdgeSource(@Nullable Component2 item)
	{
		this.getEdgeSources().setItem(item);
	}

	private NodeSet<Component2> excludedEdges;

	@Nonnull
	public final Result execute(@Nonnull Graph graph)
	{
		// Runs selection and building on the calling thread with one shared Input.
		Input i = new Input();

		this.prepare(graph, i);

		return this.buildResult(graph, i);
	}

	@Nonnull
	public final CompletionStage<Result> executeAsync(@Nonnull final Graph graph)
	{
		// Selection and value maps are built now; only the substructure search is deferred.
		final Input input = new Input();
		this.prepare(graph, input);

		return Promise.supply(new Supplier<Result>()
		{
			@Override
			public Result get()
			{
				return buildResult(graph, input);
			}
		});
	}

	/**
	 * select must run first, because both value maps are limited to the input.vertices and
	 * input.edges it produces.
	 */
	private void prepare(Graph graph, Input input)
	{
		// Identify all relevant nodes and edges.
		input.select(graph, this.excludedNodes, this.excludedEdges);

		// Build the node value map.
		input.nodeValueMap = QueryMaps.buildValueMap(Object.class, this.nodeProperties, input.vertices);

		// Build the edge value map.
		input.edgeValueMap = QueryMaps.buildValueMap(Double.class, this.edgeWeights, input.edges);
	}

	/**
	 * An instance method, because it reads maxDepth when it runs; on the async path a change made
	 * after executeAsync returns may therefore be seen.
	 */
	private Result buildResult(Graph source, Input input)
	{
		try
		{
			// Create the domain tracker.
			Iterable<Node2> nodeFilter = null;
			Iterable<Component2> edgeFilter = null;

			if (input.hasVertexFilter)
			{
				nodeFilter = input.vertices;
			}

			if (input.hasEdgeFilter)
			{
				edgeFilter = input.edges;
			}

			final Evaluator tracker = new Evaluator(source, nodeFilter, edgeFilter);

			// Get the isolated group.
			app.graph2.Graph graph = tracker.getGraph();

			// Get the maximum path length.
			int maximumLength = this.maxDepth;

			// Build the readers.
			Reader nodeReader = null;
			
			// Each reader is created only when its value map exists; otherwise collectGroups
			// receives null for it.
			Reader edgeReader = null;

			if (input.nodeValueMap != null)
			{
				nodeReader = tracker.createReader(Node2.class, input.nodeValueMap);
			}

			if (input.edgeValueMap != null)
			{
				edgeReader = tracker.createReader(Component2.class, input.edgeValueMap);
			}

			// Collect the substructures.
			List<PathSet> output = Substructures.collectGroups(graph, maximumLength, nodeReader, edgeReader);

			// Map each result back to the source nodes and edges.
			Iterable<ClusterData> map = Stream2.select(output, new Function<Object, ClusterData>()
			{
				// The function is typed on Object, so each element is cast back to the PathSet it
				// is.
				@Override
				public ClusterData apply(Object item)
				{
					return routeOf((PathSet) item, tracker);
				}
			});

			return new Result(map);
		}
		catch (RuntimeException e)
		{
			// Failures reach the caller as IllegalStateException with the same message and the
			// original as its cause.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Builds three sequences in this order: nodes, boundary edges and internal edges. Each element
	 * is mapped from the isolated graph back to the source graph through the same Evaluator that
	 * built it. The raw Iterable casts let the select functions take the element types directly.
	 */
	private ClusterData routeOf(PathSet solution, final Evaluator tracker)
	{
		return new ClusterData(LazySequence.fromIterable(Stream2.select((Iterable) solution.getNodes(), new Function<app.graph2.Node2, Node2>()
				{
					@Override
					public Node2 apply(app.graph2.Node2 item)
					{
						return tracker.toNode(item);
					}
				}
			)),
				LazySequence.fromIterable(Stream2.select((Iterable) solution.getBoundaryEdges(), new Function<Edge, Component2>()
				{
					@Override
					public Component2 apply(Edge item)
					{
						return tracker.toEdge(item);
					}
				}
			)),
				LazySequence.fromIterable(Stream2.select((Iterable) solution.getInternalEdges(), new Function<Edge, Component2>()
				{
					@Override
					public Component2 apply(Edge item)
					{
						return tracker.toEdge(item);
					}
				}
			)));
	}

	private static RuntimeException wrapException(RuntimeException exception)
	{
		return exception;
	}

	/**
	 * Adds the two value maps that prepare fills after select.
	 */
	private static final class Input extends Frame
	{
		/**
		 * The node values for the selected nodes.
		 * 
		 */
		public KeyValueAccess<Node2, Object> nodeValueMap;

		/**
		 * The edge values for the selected edges.
		 * 
		 */
		public KeyValueAccess<Component2, Double> edgeValueMap;
	}

	/**
	 * Wraps the mapped groups in a lazy sequence; only the constructor sets it.
	 */
	public static final class Result
	{
		/**
		 * The path nodes.
		 * 
		 */
		@Nonnull
		public final LazySequence<ClusterData> getPaths()
		{
			return this.paths;
		}

		private void setPaths(@Nonnull LazySequence<ClusterData> value)
		{
			this.paths = value;
		}

		private LazySequence<ClusterData> paths;

		/**
		 * Creates the result from the given paths.
		 */
		Result(Iterable<ClusterData> list)
		{
			setPaths(LazySequence.fromIterable(list));
		}
	}
}
