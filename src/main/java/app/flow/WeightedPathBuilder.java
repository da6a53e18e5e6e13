/*
 * Finds a path in a graph with Container2.weightedPaths under configurable integer edge weights
 * and reports its edges, nodes, end nodes and total weight. Weights come from a lazily created
 * CapacityMap that can be fed a function, a key-value mapper, a constant or a map. prepare hands
 * the node and edge selections to a fresh WeightedSource and resolves the weights through
 * QueryMaps.buildValueMap. buildLayout then converts these into an EdgeMap, runs the search and
 * wraps the result in a PathInfo inside a WeightedOutput.
 */
package app.flow;

import app.binding.Component2;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.EdgeMap;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Container2;
import app.layout.CapacityMap;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.util.Errors;
import app.util.ListEnumerable;
import app.util.Promise;
import app.util.Stream2;

import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final
class WeightedPathBuilder
{
	/**
	 * Null until getWeights or setWeights runs; prepare passes the field directly, so
	 * buildValueMap can receive null when no weight was configured.
	 */
	private CapacityMap<Component2, Integer> weights;
	private NodeSet<Node2> nodes;
	private NodeSet<Component2> edges;
	
	@Nonnull
	public final CapacityMap<Component2, Integer> getWeights( )
	{
		if (weights != null)
			return weights;
		return weights = new CapacityMap<Component2, Integer>(Integer.class);
	}

	public final void setWeights(@Nonnull final CapacityMap<Component2, Integer> value)
	{
		// The @Nonnull annotation is not enforced at run time, so null is rejected explicitly
		// here; setNodes and setEdges have no such check.
		if (value == null)
		{
			throw Errors.nullNamed("value");
		}
		weights = value;
	}

	public final void applyWeightFunction(@Nullable final Function<Component2, Integer> value)
	{
			getWeights( ).setFunction(value);
	}
	
	public final void applyWeightFilter(@Nonnull final KeyValueAccess<Component2, Integer> value)
	{
			getWeights( ).setMapper(value);
	}
	
	/*
	 * Uses the same weight for every edge.
	 */
	public final void addWeight(final int value)
	{
		getWeights( ).setValue(value);
	}

	public final void putWeights(@Nullable final Map<Component2, Integer> value)
	{
			getWeights( ).setMap(value);
	}

	@Nonnull
	public final WeightedOutput computeLayout( @Nonnull final Graph graph )
	{
		// Safe-initialize the component graph
		WeightedSource source = new WeightedSource();
		prepare(graph, source);

		// Execute the algorithm
		return buildLayout(graph, source);
	}
	
	@Nonnull
	public final CompletionStage<WeightedOutput> computeLayoutAsync( @Nonnull final Graph graph )
	{
		// Safe-initialize the component graph
		WeightedSource source = new WeightedSource();
		// prepare, including weight resolution, runs here on the caller's thread, so anything it
		// throws propagates from this call rather than through the returned stage.
		prepare(graph, source);

		// Run asynchonously
		return Promise.supply(
			new Supplier<WeightedOutput>()
			{
				@Override
				public
				WeightedOutput get( )
				{
					return buildLayout(graph, source);
				}
			}
		);
	}

	/*
	 * Shared implementation of computeLayout and computeLayoutAsync.
	 */
	private
	WeightedOutput buildLayout( final Graph g, final WeightedSource st )
//	-----------------------------------------------------------------
	{
		// RuntimeExceptions from the conversion, the search and the mapping are rethrown as
		// IllegalStateException, keeping message and cause; an empty path returns early without
		// building a PathInfo.
		try
		{
			// Get the (nullable) input list
			final Iterable<Node2> vertices = st.hasVertexFilter ? st.vertices : null;
			
			// And the (nullable) edge list
			final Iterable<Component2> edges = st.hasEdgeFilter ? st.edges : null;

			// Create the evaluation helper
			final Evaluator save = new Evaluator(g, vertices, edges);

			// Get the analyzed capacity mappings
			final EdgeMap mmap = QueryMaps.attributeTransform(save, st.weightFunction);
			
			// Find the path using the edge weights
			final ElementSet path = Container2.weightedPaths(save.getGraph(), mmap);

			// Test emptiness
			if (path.isEmpty())
			{
				// Return an empty object
				return new WeightedOutput();
			}
			else
			{
				// Create the list of unwrapped nodes
				final ListEnumerable<Node2> nodes = ListEnumerable.from(save.toNodes(Container2.pathNodes(path)));
				
				// Create the list of unwrapped edges
				final ListEnumerable<Component2> pathEdges = ListEnumerable.from(save.toEdges(path.edges()));
				
				// Sum the edge weights, or count the edges when unweighted
				int weight = 0;
				
				// With a weight map the total is the sum of each path edge's readInt value, so
				// weights 2, 5 and 1 give 8. With a null map every edge counts as 1, so the same
				// three-edge path gives 3. The int sum wraps on overflow.
				if (mmap != null)
				{
					// Obtain an edge iterator
					final EdgeIterator cursor2 = path.newIterator();

					// Do traversal
					while (cursor2.hasMore())
					{
						// Apply current weight
						weight += mmap.readInt(cursor2.currentEdge());
						
						// Without advancing, hasMore never turns false and the loop would not end.
						cursor2.advance();
					}
				}
				else
				{
					weight = path.size();
				}

				// Create the result
				final WeightedOutput output = new WeightedOutput();

				// Apply the weighted path
				output.setPathInfo(new PathInfo(weight
					, LazySequence.<Component2>fromIterable(pathEdges)
					, LazySequence.<Node2>fromIterable(nodes)
					, Stream2.firstOrNull(nodes)
					, Stream2.lastOrNull(nodes)
					));

				return output;
			}
		}
		catch (final RuntimeException exception)
		{
			throw new IllegalStateException(exception.getMessage(), exception);
		}
	}
	
	/**
	 * Lazily created on first access; the node add methods below each call one setter on the set
	 * this returns.
	 */
	@Nonnull
	public final NodeSet<Node2> getNodes( )
	{
		if (nodes != null)
			return nodes;
		return nodes = new NodeSet<Node2>( );
	}

	public final void setNodes(@Nonnull final NodeSet<Node2> value)
	{
		nodes = value;
	}

	public final void addNodeFilter(@Nullable final KeyValueAccess<Node2, Boolean> value)
	{
			getNodes( ).setMatcher(value);
	}
	
	public final void addNodePredicate(@Nullable final Predicate<Node2> value)
	{
			getNodes( ).setPredicate(value);
	}

	public final void addNodes(@Nullable final Iterable<Node2> value)
	{
		getNodes( ).setIterable(value);
	}
	
	public final void addNode(@Nullable final Node2 value)
	{
		getNodes( ).setItem(value);
	}

	@Nonnull
	public final NodeSet<Component2> getEdges( )
	{
		if (edges != null)
			return edges;
		return edges = new NodeSet<Component2>( );
	}

	public final void setEdges(@Nonnull final NodeSet<Component2> value)
	{
		edges = value;
	}

	public final void addEdgeFilter(@Nullable final KeyValueAccess<Component2, Boolean> value)
	{
			getEdges( ).setMatcher(value);
	}
	
	public final void addEdgePredicate(@Nullable final Predicate<Component2> value)
	{
			getEdges( ).setPredicate(value);
	}

	public final void addEdges(@Nullable final Iterable<Component2> value)
	{
		getEdges( ).setIterable(value);
	}
	
	public final void addEdge(@Nullable final Component2 value)
	{
		getEdges( ).setItem(value);
	}

	/* Provides safe initialization for use in asynchronous execution */
	private static
	final class	WeightedSource
	extends	Frame	
	{
		// Edge weights, resolved in prepare()
		public KeyValueAccess<Component2, Integer> weightFunction;
	}

	private void prepare
		(
		final Graph graph
		, final WeightedSource state
		)
	{
		state.select(graph, this.nodes, this.edges);
		// Ordered after select, which receives the same frame; buildValueMap gets that frame's
		// edges field together with the integer type and the weight configuration.
		state.weightFunction = QueryMaps.buildValueMap(Integer.class, this.weights, state.edges);
	}
	public final static
	class WeightedOutput
	{
		/**
		 * Package-private; an instance left without setPathInfo is what buildLayout returns for an
		 * empty path.
		 */
		WeightedOutput( ) { }

		/**
		 * Stays null for an empty path; the getters below then fall back to LazySequence.EMPTY2 and
		 * 0.0.
		 */
		private @Nullable PathInfo pathInfo;
		@Nullable
		public final PathInfo getPathInfo( ) { return this.pathInfo; }
		final void setPathInfo( final @Nullable PathInfo value ) { this.pathInfo = value; }

		@Nonnull
		public final LazySequence<Node2> getTargets()
		{
			// Returns the node sequence, which PathInfo stores as sources.
			return getPathInfo() != null ? getPathInfo().getSources() : LazySequence.EMPTY2;
		}
		@Nonnull
		public final LazySequence<Component2> getSources()
		{
			// Returns the edge sequence, which PathInfo stores as targets.
			return getPathInfo() != null ? getPathInfo().getTargets() : LazySequence.EMPTY2;
		}
		public final double getWeight()
		{
			// PathInfo holds the int total from buildLayout as a double, so a zero-weight path and
			// an empty result both report 0.0.
			return getPathInfo() != null ? getPathInfo().getWeight() : 0.0;
		}
	}
}
