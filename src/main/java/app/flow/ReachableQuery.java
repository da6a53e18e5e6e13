package app.flow;

import app.properties.DefaultValue;
import app.properties.DefaultValue.AttributeType;
import app.binding.Component2;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.SlotNode;
import app.layout.NodeSet;
import app.util.Errors;
import app.util.Promise;
import app.util.Stream2;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Identify all nodes reachable from a set of start nodes.
 * 
 */
public class ReachableQuery
{

	/**
	 * The start nodes used to traverse the component.
	 * 
	 */
	@Nonnull
	public final NodeSet<Node2> getStartNodes()
	{
		// Ensure not null.
		if (this.startNodes == null)
		{
			// Created on first access, so this getter never returns null, though the field itself
			// can still be null.
			this.startNodes = new NodeSet<>();
		}

		return this.startNodes;
	}

	/**
	 * Rejects null so the field can never be cleared back to null through this setter.
	 */
	public final void setStartNodes(@Nonnull NodeSet<Node2> value)
	{
		// Validate object.
		if (value == null)
		{
			throw Errors.nullNamed("value");
		}

		this.startNodes = value;
	}

	/**
	 * The four methods below all write into the same start set and create it if needed, so any of
	 * them satisfies the start-node check in prepare.
	 */
	public final void addStartNodeFilter(@Nullable KeyValueAccess<Node2, Boolean> predicate)
	{
		this.getStartNodes().setMatcher(predicate);
	}

	public final void removeStartNodes(@Nullable Predicate<Node2> predicate)
	{
		this.getStartNodes().setPredicate(predicate);
	}

	public final void addAllStartNodes(@Nullable Iterable<Node2> set)
	{
		this.getStartNodes().setIterable(set);
	}

	public final void addStartNode(@Nullable Node2 item)
	{
		this.getStartNodes().setItem(item);
	}

	private NodeSet<Node2> startNodes;

	/**
	 * The nodes to exclude from the result set.
	 * 
	 */
	@Nonnull
	public final NodeSet<Node2> getExcludedNodes()
	{
		// Ensure not null.
		if (this.excludedNodes == null)
		{
			this.excludedNodes = new NodeSet<>();
		}

		return this.excludedNodes;
	}

	/**
	 * Unlike setStartNodes this accepts null; prepare then hands null to select as the exclusion
	 * set.
	 */
	public final void setExcludedNodes(@Nonnull NodeSet<Node2> value)
	{
		this.excludedNodes = value;
	}

	public final void addExcludedNodeFilter(@Nullable KeyValueAccess<Node2, Boolean> predicate)
	{
		this.getExcludedNodes().setMatcher(predicate);
	}

	public final void removeExcludedNodes(@Nullable Predicate<Node2> predicate)
	{
		this.getExcludedNodes().setPredicate(predicate);
	}

	public final void addAllExcludedNodes(@Nullable Iterable<Node2> set)
	{
		this.getExcludedNodes().setIterable(set);
	}

	public final void addExcludedNode(@Nullable Node2 item)
	{
		this.getExcludedNodes().setItem(item);
	}

	private NodeSet<Node2> excludedNodes;

	/**
	 * The edges to exclude from the result set.
	 * 
	 */
	@Nonnull
	public final NodeSet<Component2> getExcludedEdges()
	{
		// Ensure not null.
		if (this.excludedEdges == null)
		{
			this.excludedEdges = new NodeSet<>();
		}

		return this.excludedEdges;
	}

	public final void setExcludedEdges(@Nonnull NodeSet<Component2> value)
	{
		this.excludedEdges = value;
	}

	public final void addExcludedEdgeFilter(@Nullable KeyValueAccess<Component2, Boolean> predicate)
	{
		this.getExcludedEdges().setMatcher(predicate);
	}

	public final void removeExcludedEdges(@Nullable Predicate<Component2> predicate)
	{
		this.getExcludedEdges().setPredicate(predicate);
	}

	public final void addAllExcludedEdges(@Nullable Iterable<Component2> set)
	{
		this.getExcludedEdges().setIterable(set);
	}

	public final void addExcludedEdge(@Nullable Component2 item)
	{
		this.getExcludedEdges().setItem(item);
	}

	private NodeSet<Component2> excludedEdges;

	/**
	 * GET: When true, paths follow edge direction from start nodes outward. SET:
	 * When true, paths follow edge direction from start nodes outward; when
	 * false, paths ignore edge direction.
	 * 
	 */
	@DefaultValue(booleanValue = true, type = AttributeType.BOOLEAN_TYPE)
	public final boolean isDirected()
	{
		return this.directed;
	}

	@DefaultValue(booleanValue = true, type = AttributeType.BOOLEAN_TYPE)
	public final void setDirected(boolean value)
	{
		this.directed = value;
	}

	/**
	 * Defaults to true, so traversal follows successors unless this is switched off.
	 */
	private boolean directed = true;

	@Nonnull
	public final Result execute(@Nonnull Graph graph)
	{
		Input i = new Input();

		this.prepare(graph, i);

		return this.buildResult(graph, i);
	}

	/**
	 * prepare runs on the calling thread, so a missing start set throws here instead of failing
	 * the returned stage; only buildResult is deferred.
	 */
	@Nonnull
	public final CompletionStage<Result> executeAsync(@Nonnull final Graph graph)
	{
		final Input i = new Input();
		this.prepare(graph, i);

		return Promise.supply(new Supplier<Result>()
		{
			@Override
			public Result get()
			{
				return buildResult(graph, i);
			}
		});
	}

	private void prepare(Graph graph, Input input)
	{
		// Reads the field, not the getter, so a query whose start set was never touched fails
		// here, and so does a set with no criteria.
		if (this.startNodes == null || !this.startNodes.hasCriteria())
		{
			throw new IllegalStateException("StartNodes must be specified.");
		}

		// Identify all relevant nodes and edges.
		input.select(graph, this.excludedNodes, this.excludedEdges);

		// Retrieve only those start nodes in the selected set.
		Iterable<Node2> result = this.startNodes.filter(input.vertices);
		// Start nodes are matched against the vertices that select kept, so select has to run
		// first; an excluded start node never seeds the traversal.
		input.startNodeList = Stream2.copyToList(result);
	}

	private Result buildResult(Graph graph, Input input)
	{
		SlotNode[] slots = Frame.getCache();

		try
		{
			List<Node2> startNodes = input.startNodeList;

			// An empty start list is not an error and yields an empty node sequence without
			// running the traversal.
			if (!Stream2.any(startNodes))
			{
				// Return nothing if there are no start nodes.
				Result result = new Result();
				result.setNodes(LazySequence.EMPTY2);
				return result;
			}

			// Run the traversal.
			Reachability subgraph = new Reachability();
			
			subgraph.getStartNodes().setIterable(startNodes);

			// Directed maps to successor-only traversal; otherwise edge direction is ignored.
			subgraph.setDirection(this.isDirected() ? EdgeDirection.SUCCESSOR : EdgeDirection.UNDIRECTED);

			// This is a reference comparison: the subgraph is narrowed only when select returned a
			// set other than the graph's own.
			if (input.vertices != graph.getNodes())
			{
				subgraph.setNodeFilter(new NodeSet<Node2>(input.vertices, (NodeSet<Node2>) null));
			}

			if (input.edges != graph.getEdges())
			{
				subgraph.setEdgeFilter(new NodeSet<Component2>(input.edges, (NodeSet<Component2>) null));
			}

			// Gather all reachable nodes with any score.
			Set<Node2> nodes = new HashSet<>();

			// The HashSet drops duplicate nodes.
			for (Node2 node : subgraph.computeReachable(graph).getNodes())
			{
				nodes.add(node);

				if (slots == null)
					break;
			}

			Result result = new Result();
			result.setNodes(LazySequence.fromIterable(nodes));
			return result;
		}
		catch (RuntimeException e1)
		{
			// Every runtime failure reaches the caller as IllegalStateException, keeping the
			// message and the cause.
			throw new IllegalStateException(e1.getMessage(), e1);
		}
	}

	private static RuntimeException wrapException(RuntimeException exception)
	{
		return exception;
	}

	private static final class Input extends Frame
	{
		/**
		 * The start nodes within the selected node set.
		 * 
		 */
		public List<Node2> startNodeList;
	}

	public static final class Result
	{
		/**
		 * The nodes reachable from the specified starts.
		 * 
		 */
		@Nonnull
		public final LazySequence<Node2> getNodes()
		{
			return this.nodes;
		}

		final void setNodes(@Nonnull LazySequence<Node2> value)
		{
			this.nodes = value;
		}

		private LazySequence<Node2> nodes;

		/**
		 * Test whether the reachable list contains the specified node.
		 * 
		 * @param node
		 *            The node to find.
		 * @return True if node found in reachable list.
		 */
		public final boolean contains(@Nonnull Node2 node)
		{
			return getNodes().contains(node);
		}

		/**
		 * Default constructor.
		 */
		Result()
		{
		}
	}
}
