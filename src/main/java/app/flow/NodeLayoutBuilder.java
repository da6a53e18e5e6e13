package app.flow;

import app.properties.DefaultValue;
import app.binding.Component2;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Container2;
import app.graph2.SlotNode;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.util.Cursor2;
import app.util.Promise;
import app.util.QueryIterable;
import app.util.Stream2;
import app.util.Symbol;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final
public class NodeLayoutBuilder
{
	private
	boolean enabled = true;
	/**
	 * nodeMapper compares its key with this field by reference, so callers must pass this very
	 * field; any other key makes every mapping throw IllegalArgumentException.
	 */
	static final Symbol originalNodeKey = Symbol.intern("com.yworks.yfiles.layout.YGraphAdapter#GetOriginalNode(com.yworks.yfiles.algorithms.Node)yWorks.Algorithms.NodeyWorks.Graph.INode");
	private NodeSet<Node2> nodes;
	private NodeSet<Component2> edges;

	/** @return		the enabled */
	@DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
	public final boolean getEnabled()					{ return enabled;						}

	/** @param	value	the enabled to set */
	@DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
	public final void setEnabled( boolean value )		{ enabled = value;						}

	@Nonnull
	public final LayoutResult computeLayout( @Nonnull final Graph graph )
	{
		// Safe-initialize the component graph
		LayoutState state = new LayoutState();
		// The node and edge selections are captured into the state here, on the caller's thread;
		// enabled is not captured and is read later inside buildLayout.
		applyState(graph, state);

		// Execute the algorithm
		return buildLayout(graph, state);
	}
	
	@Nonnull
	public final CompletionStage<LayoutResult> computeLayoutAsync( @Nonnull final Graph graph )
	{
		// Safe-initialize the component graph
		LayoutState state = new LayoutState();
		// The state is filled before the task is scheduled, but enabled is read when the task
		// runs, so changing it in between affects this result.
		applyState(graph, state);

		// Run asynchonously
		return Promise.supply(
			new Supplier<LayoutResult>()
			{
				@Override
				public
				LayoutResult get( )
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
	LayoutResult buildLayout( final Graph g, final LayoutState st )
//	-----------------------------------------------------------------
	{
		// Any RuntimeException raised while this block runs reaches callers as
		// IllegalStateException with the same message and the original as cause. This includes the
		// IllegalArgumentException from nodeMapper, since
		// firstOrNull and lastOrNull walk the nodes here.
		try
		{
			// Get the (nullable) input list
			final Iterable<Node2> vertices = st.hasVertexFilter ? st.vertices : null;
			
			// And the (nullable) edge list
			final Iterable<Component2> edges = st.hasEdgeFilter ? st.edges : null;

			// Create the evaluation helper
			final Evaluator save = new Evaluator(g, vertices, edges);

			// Decompose the graph into paths
			final ElementSet[] paths = Container2.decomposePaths(save.getGraph(), this.enabled);

			// Prepare the result
			final ArrayList<PathInfo> list = new ArrayList<PathInfo>(paths.length);

			// Collect the edges, nodes and end points of each path
			for (final ElementSet path : paths)
			{
				// Each collectPathNodes call starts a fresh walk, so the node list, first and last
				// come from separate walks of the same path. The weight is path.size(), the edge
				// count; a path of 3 edges yields 4 nodes.
				list.add(new PathInfo(path.size()
					, LazySequence.<Component2>fromList(Stream2.copyToList(save.toEdges(path.edges())))
					, LazySequence.<Node2>fromIterable(collectPathNodes(path, save))
					, Stream2.firstOrNull(collectPathNodes(path, save))
					, Stream2.lastOrNull(collectPathNodes(path, save))
					));
			}

			final LayoutResult result = new LayoutResult();
			result.setNodeList(LazySequence.<PathInfo>fromList(list));
			return result;
		}
		catch (final RuntimeException exception)
		{
			throw new IllegalStateException(exception.getMessage(), exception);
		}
	}
	
	private
	Iterable<Node2> collectPathNodes( final ElementSet path, final Evaluator s )
//	---------------------------------------------------------------------------------
	{
		// Walk the nodes of the path
		final QueryIterable<SlotNode> nodes = new NodeSource(path, this.enabled);

		// Make a transformer for the component node sequence
		Function<SlotNode, Node2> mapper = nodeMapper(s, originalNodeKey);

		// Return the mapping sequence here
		return Stream2.select(nodes, mapper);
	}

	/*
	 * Lazily yields the node sequence of the path held by an ElementSet.
	 */
	private static
	final
	class	NodeSource
		implements QueryIterable<SlotNode>
	{
			private final ElementSet path;
			private final boolean includeReverse;

			public NodeSource( final ElementSet path, final boolean includeReverse )
			{
				this.path = path;
				this.includeReverse = includeReverse;
			}

			@Override
			public final Cursor2<SlotNode> iterator2( )
			{
				// When both or neither ends of the first edge have degree 2,
				// find out which of them is shared with the second edge
				boolean invert = false;

				// For two or more edges, the start must be the end of the first edge that the
				// second edge does not touch. The degree test in moveNext picks the end that is
				// not of degree 2, which cannot decide when both or neither ends have degree 2, so the second
				// edge settles it here. Example: edges (b,a) then (b,c): source b is shared, so
				// the walk starts at a.
				if ( !this.includeReverse && this.path.size() > 1 )
				{
					final Edge first = this.path.first();
			
					if ( (first.source().degree() == 2) == (first.target().degree() == 2) )
					{
						// Get the second edge
						final Edge p1 = (Edge) this.path.get(1);
			
						// Obtain the correct order
						invert = first.source() == p1.source() || first.source() == p1.target();
					}
				}

				return new NodeIterator((Cursor2) this.path.iterator2(), this.includeReverse, invert);
			}

		private static
		final
		class NodeIterator
			implements Cursor2<SlotNode>, Iterator<SlotNode>
		{
			private final Cursor2<Edge> edgeSource;
			private final boolean includeReverse;
			private final boolean startsShared;

			/**
			 * -1 means nothing has been yielded; 0 means only the start node has been yielded and
			 * the cursor still sits on the first edge.
			 */
			private int index = -1;
			private app.graph2.Node2 current;
			
			/*
			 * State for the Iterator view: whether moveNext() has
			 * already been called for the next element, and its result.
			 */
			private boolean peeked;
			private boolean peekValue;

			public NodeIterator(
				final Cursor2<Edge> source
				, final boolean includeReverse
				, final boolean startsShared
				)
			{
				this.edgeSource = source;
				this.includeReverse = includeReverse;
				this.startsShared = startsShared;
			}

			@Override
			public final void reset( )
			{
				this.edgeSource.reset();
			}

			@Override
			public final
			boolean moveNext( )
			{
				/* Yields the start node first, then the far
				 * end of each edge in turn:
				 *
				 *  1...2   2...3
				 * x---o---o---x----
				 */
				if (this.index == -1)
				{
					// Start node rules, in order: includeReverse takes the first edge's source;
					// startsShared takes its target; otherwise an end of degree 2 counts as
					// interior and the other end is taken. If neither end has degree 2 the source
					// is taken, including for a lone edge between two degree-1 nodes.
					if (!this.edgeSource.moveNext())
					{
						return false;
					}
					else if (this.includeReverse)
					{
						this.current = this.edgeSource.current().source();
					}
					else if (this.startsShared)
					{
						this.current = this.edgeSource.current().target();
					}
					else if (this.edgeSource.current().target().degree() == 2)
					{
						this.current = this.edgeSource.current().source();
					}
					else if (this.edgeSource.current().source().degree() == 2)
					{
						this.current = this.edgeSource.current().target();
					}
					else
					{
						// Neither end has degree 2; the source is not shared with a second edge
						this.current = this.edgeSource.current().source();
					}
				}
				else if (this.index == 0)
				{
					// The second node is the far end of the first edge, taken without advancing
					// the cursor; after that each edge adds one node, so k edges give k+1 nodes.
					this.current = this.edgeSource.current().opposite(this.current);
				}
				else
				{
					if (!this.edgeSource.moveNext())
					{
						return false;
					}
					
					// opposite() relies on consecutive edges sharing the current node, so the
					// edges must come in walk order.
					this.current = this.edgeSource.current().opposite(this.current);
				}

				this.index ++;
				return true;
			}

			@Override
			public final
			void dispose( )
			{
				edgeSource.dispose();
			}

			@Override
			public final SlotNode current( )
			{
				return this.current;
			}

			public final Object currentObject()
			{
				return current();
			}
			
			// Iterator implementation: hasNext() advances once and caches the result
			@Override
			public SlotNode next(  )
			{
				// next() and hasNext() share the cached peek, so repeated hasNext() calls advance
				// only once, and next() without a prior hasNext() still advances.
				if (!this.peeked)
				{
					this.peeked = true;
					this.peekValue = moveNext();
				}
				
				if (!this.peekValue)
				{
					throw new NoSuchElementException();
				}
				
				this.peeked = false;
				return current();
			}

			@Override
			public boolean hasNext( )
			{
				if (!this.peeked)
				{
					this.peeked = true;
					this.peekValue = moveNext();
				}
				return this.peekValue;
			}
			
			@Override
			public void remove(  )
			{
				throw new UnsupportedOperationException();
			}
		}
	}

	static
	Function<SlotNode, Node2> nodeMapper( final Evaluator me, final Symbol key )
//	----------------------------------------------------------------------------
	{
		// Maps algorithm nodes back to the original graph nodes
		return new Function<SlotNode, Node2>( )
		{
			@Override
			public Node2 apply( final SlotNode input )
			{
				try
				{
					// Only the exact originalNodeKey instance resolves; any other key falls
					// through to the IllegalArgumentException below, which has no message.
					if (key == originalNodeKey)
					{
						return me.toNode((app.graph2.Node2) input);
					}
				}
				catch (final IllegalArgumentException exception)
				{
					// unwrap returns the same instance, so resolve's IllegalArgumentException
					// propagates unchanged.
					throw unwrap(exception);
				}
				throw new IllegalArgumentException();
			}

			private static
			IllegalArgumentException unwrap( final IllegalArgumentException exception )
			{
				return exception;
			}
		};
	}
	@Nonnull
	public final NodeSet<Node2> getNodes( )
	{
		// Created on first access, so the add methods never see null; applyState reads the field
		// directly and may pass null if no getter or add method was used.
		if (nodes != null)
			return nodes;
		return nodes = new NodeSet<Node2>( );
	}

	public final void setNodes(@Nonnull final NodeSet<Node2> value)
	{
		nodes = value;
	}

	/**
	 * All add methods go through the getter, which creates the set on demand, and pass the value,
	 * null included, straight on.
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

	/* Provides safe initialization for use in asynchronous execution */
	private static
	final class	LayoutState
	extends	Frame	
	{
	}

	private void applyState
		(
		final Graph graph
		, final LayoutState state
		)
	{
		// Reads the fields, not the getters, so no empty sets are created here.
		state.select(graph, this.nodes, this.edges);
	}
	public final static
	class LayoutResult
	{
			/**
			 * Package-private: only code in app.flow creates results, and buildLayout sets the
			 * node list before returning one.
			 */
			LayoutResult( ) { };

		private LazySequence<PathInfo> nodeList;
		@Nonnull
		public final LazySequence<PathInfo> getNodeList( ) { return this.nodeList; };
		final void setNodeList( final @Nonnull LazySequence<PathInfo> value ) { this.nodeList = value; }
	}
}
