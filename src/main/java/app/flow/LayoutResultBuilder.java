/*
 * Computes an edge set for a graph through ConnectedEdges.findEdges and returns the matching
 * caller components in a LayoutOutput. Node and edge selections are configured on two lazily
 * created NodeSet fields. Each computeLayout or computeLayoutAsync call first hands these
 * selections to a fresh LayoutSource through applyState. buildLayout then builds an Evaluator from
 * the graph and the frame's filtered vertices and edges, runs the search with the enabled flag,
 * and maps the found edges back through the Evaluator. The async variant defers only buildLayout
 * to Promise.supply, so applyState always runs on the caller's thread.
 */
package app.flow;

import app.binding.Component2;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.ConnectedEdges;
import app.graph2.ElementSet;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.properties.DefaultValue;
import app.util.Promise;

import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final
class LayoutResultBuilder
{
	/**
	 * Read through getEnabled() inside buildLayout and passed as the second argument to
	 * ConnectedEdges.findEdges; applyState does not capture it.
	 */
	private boolean enabled = true;
	/**
	 * Both selection fields stay null until a getter, setter or add method touches them;
	 * applyState passes them as they are, so select can receive null.
	 */
	private NodeSet<Node2> nodes;
	private NodeSet<Component2> edges;
	
	/** @return		the enabled */
	@DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
	public final boolean getEnabled( )
	{
		return this.enabled;
	}

	/** @param value	the enabled to set */
	@DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
	public final void setEnabled( boolean value )
	{
		this.enabled = value;
	}
	
	@Nonnull
	public final LayoutOutput computeLayout( @Nonnull final Graph graph )
	{
		// Safe-initialize the component graph
		LayoutSource state = new LayoutSource();
		applyState(graph, state);

		// Execute the algorithm
		return buildLayout(graph, state);
	}
	
	@Nonnull
	public final CompletionStage<LayoutOutput> computeLayoutAsync( @Nonnull final Graph graph )
	{
		// Safe-initialize the component graph
		LayoutSource state = new LayoutSource();
		// enabled is not part of this step: buildLayout reads getEnabled() when the supplier runs,
		// which may be after this method returns.
		applyState(graph, state);

		// Run asynchonously
		return Promise.supply(
			new Supplier<LayoutOutput>()
			{
				@Override
				public
				LayoutOutput get( )
				{
					return buildLayout(graph, state);
				}
			}
		);
	}

	/*
	 * Shared implementation of computeLayout and computeLayoutAsync.
	 */
	private
	LayoutOutput buildLayout( final Graph g, final LayoutSource st )
//	-----------------------------------------------------------------
	{
		// Any RuntimeException from the Evaluator, the search or the mapping leaves as
		// IllegalStateException with the same message and the original as cause.
		try
		{
			// Get the (nullable) input list
			final Iterable<Node2> vertices = st.hasVertexFilter ? st.vertices : null;
			
			// And the (nullable) edge list
			final Iterable<Component2> edges = st.hasEdgeFilter ? st.edges : null;

			// Create the evaluation helper
			final Evaluator save = new Evaluator(g, vertices, edges);

			// Find the edge set
			final ElementSet path = ConnectedEdges.findEdges(save.getGraph(), getEnabled());

			// Prepare the result
			final LayoutOutput output = new LayoutOutput();

			LazySequence<Component2> result;
			
			// An empty edge set yields the shared LazySequence.EMPTY2; otherwise the path's
			// elements are mapped back to the caller's components through nodesOf.
			if (path.size() == 0)
			{
				result = LazySequence.EMPTY2;
			}
			else
			{
				result = LazySequence.<Component2>fromIterable(save.toEdges(path.edges()));
			}
			
			output.setResult(result);
			return output;
		}
		catch(final RuntimeException exception)
		{
			throw new IllegalStateException(exception.getMessage(), exception);
		}
	}
	
	/* Provides safe initialization for use in asynchronous execution */
	private static
	final class	LayoutSource
	extends	Frame	
	{
	}

	private void applyState
		(
		final Graph graph
		, final LayoutSource state
		)
	{
		state.select(graph, this.nodes, this.edges);
	}
	public final static
	class LayoutOutput
	{
		LayoutOutput( ) { }

		/**
		 * Null until setResult; buildLayout sets it on every output it returns, so results from
		 * computeLayout always carry a sequence.
		 */
		private LazySequence<Component2> result;
		@Nonnull
		public final LazySequence<Component2> getResult( ) { return this.result; }
		final void setResult( final @Nonnull LazySequence<Component2> value ) { this.result = value; }
	}

	@Nonnull
	public final NodeSet<Node2> getNodes( )
	{
		if (nodes != null)
			return nodes;
		// The assignment stores the new set, so later add calls and applyState all see the same
		// instance.
		return nodes = new NodeSet<Node2>( );
	}

	public final void setNodes(@Nonnull final NodeSet<Node2> value)
	{
		nodes = value;
	}

	/**
	 * Despite the name, each of these add methods delegates to a single setter on the node set,
	 * here setMatcher.
	 */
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
}
