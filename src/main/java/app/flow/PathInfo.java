package app.flow;

import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.KeyValueAccess;
import app.binding.Node2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/*
 * Provides auxiliary data related to and referenced by the output path.
 */
public final
class PathInfo
{
	private LazySequence<Component2> targets;
	private LazySequence<Node2> sources;
	private double weight;
	private Node2 first;
	private Node2 last;

	/**
	 * targets receives the edge sequence and sources the node sequence; weight is whatever the
	 * builder computed, either an edge count or a weight sum.
	 */
	PathInfo
		(
			final double weight
			, @Nonnull final LazySequence<Component2> edges
			, @Nonnull final LazySequence<Node2> nodes
			, @Nonnull final Node2 first
			, @Nonnull final Node2 last
		)
	{
		setWeight(weight);
		setTargets(edges);
		setSources(nodes);

		setFirst(first);
		setLast(last);
	}

	/** @return		the targets */
	@Nonnull
	public final LazySequence<Component2> getTargets( )
	{
		return this.targets;
	}
	/** @param value	the targets to set */
	private
	final void setTargets( @Nonnull final LazySequence<Component2> value )
	{
		this.targets = value;
	}

	/** @return		the sources */
	@Nonnull
	public final LazySequence<Node2> getSources( )
	{
		return this.sources;
	}
	/** @param value	the sources to set */
	private
	final void setSources( @Nonnull final LazySequence<Node2> value )
	{
		this.sources = value;
	}

	/** @return		the weight */
	public final double getWeight( )
	{
		return this.weight;
	}

	/** @param value	the weight to set */
	final void setWeight( double value )
	{
		this.weight = value;
	}

	/** @return		the first */
	@Nonnull
	public final Node2 getFirst( )
	{
		return this.first;
	}
	/** @param	value	the first to set */
	private
	final void setFirst( @Nonnull final Node2 value )
	{
		this.first = value;
	}

	/** @return		the last */
	@Nonnull
	public final Node2 getLast( )
	{
		return this.last;
	}
	/** @param	value	the last to set */
	private
	final void setLast( @Nonnull final Node2 value )
	{
		this.last = value;
	}
	
	/* 
	 * Collects the edges leading to the given node by following
	 * the given parent edges, in order from the root.
	 */
	static final List<Component2> ancestorChain(
		final Node2 node
		, final KeyValueAccess<Node2, Component2> edges
		)
	{
		final List<Component2> result = new ArrayList<Component2>();
		Node2 n = node;
		// Follows parent edges upward until edges.get returns null, then reverses so the edge at
		// the root comes first. Example: if c's parent edge is e2 to b and b's is e1 to a, the
		// result is [e1, e2]; a node with no parent edge gives an empty list. A cycle in the map
		// keeps the loop from ending.
		for (Component2 edge = edges.get(n); edge != null; edge = edges.get(n))
		{
			result.add(edge);
			n = (Node2) ControlFlags.getOppositeOwner(edge, n);
		}
		Collections.reverse(result);
		return result;
	}
	
	/* 
	 * Collects the nodes leading to (and including) the given node by
	 * following the given parent edges, in order from the root.
	 */
	static final List<Node2> descendantChain(
		final Node2 node
		, final KeyValueAccess<Node2, Component2> edges
		)
	{
		final List<Node2> result = new ArrayList<Node2>();
		Node2 n = node;
		// The node itself is added first so that it ends up last after the reverse; a root gives
		// [node], and c in the example above gives [a, b, c].
		result.add(node);
		for (Component2 edge = edges.get(n); edge != null; edge = edges.get(n))
		{
			n = (Node2) ControlFlags.getOppositeOwner(edge, n);
			result.add(n);
		}
		Collections.reverse(result);
		return result;
	}
}
