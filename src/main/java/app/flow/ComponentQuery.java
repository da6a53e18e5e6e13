/*
 * Finds the connected components of a graph, limited to the nodes and edges selected from the
 * start-node and start-edge criteria. execute and executeAsync both first call prepare, which
 * fills an Input through the inherited select call. They then call buildResult, which builds an
 * Evaluator over that selection, gives each node a component number in a map that defaults to -1,
 * and counts the components and a total weight. The Result constructor turns that number map into
 * per-node member groups and an ordered list of components.
 */
package app.flow;

import app.binding.Component2;
import app.binding.DefaultValueMap;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.NodeMap;
import app.graph2.Connectivity;
import app.graph2.Scoring;
import app.graph2.SlotNode;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.util.Promise;
import app.util.Stream2;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Identify the connected components of a graph.
 * 
 */
public class ComponentQuery
{
	/**
	 * Runs selection and result building on the calling thread with one shared Input.
	 */
	@Nonnull
	public final Result execute(@Nonnull Graph graph)
	{
		Input i = new Input();

		this.prepare(graph, i);

		return buildResult(graph, i);
	}

	/**
	 * prepare runs here, before the stage exists; only buildResult is deferred to the supplier
	 * handed to Promise.supply.
	 */
	@Nonnull
	public final CompletionStage<Result> executeAsync(@Nonnull final Graph graph)
	{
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
	 * Passes the raw fields, which stay null until a getter or setter has created them.
	 */
	private void prepare(Graph graph, Input input)
	{
		// Identify all relevant nodes and edges.
		input.select(graph, this.startNodes, this.startEdges);
	}

	/**
	 * Static, so it reads only the graph and the prepared Input and never this query's fields;
	 * this matters when it runs later on the async path.
	 */
	private static Result buildResult(Graph graph, Input input)
	{
		try
		{
			// Determine the node and edge filters.
			Iterable<Node2> nodeFilter = null;
			Iterable<Component2> edgeFilter = null;

			// Filters go to the Evaluator only when select marked the selection as restricted;
			// otherwise null is passed.
			if (input.hasVertexFilter)
			{
				nodeFilter = input.vertices;
			}

			if (input.hasEdgeFilter)
			{
				edgeFilter = input.edges;
			}

			// Create the domain tracker.
			Evaluator tracker = new Evaluator(graph, nodeFilter, edgeFilter);

			// Component number per node, -1 by default.
			DefaultValueMap<Node2, Integer> pairs = new DefaultValueMap<>(Integer.class);
			// -1 is the value read for any node that entityMapper gave no component number.
			pairs.setDefaultValue(-1);

			// Compute the connected components of the domain.
			NodeMap components = QueryMaps.entityMapper(tracker, pairs, null, false);

			// Compute the component count.
			int count = Connectivity.countComponents(tracker.getGraph(), components);

			// Compute the total edge length.
			double weight = Scoring.score(tracker.getGraph(), components, null);

			// The index binding is limited to input.vertices, so only selected nodes are grouped
			// by the Result constructor.
			return new Result(count, new Binding<>(Integer.class, pairs, input.vertices), weight);
		}
		catch (RuntimeException e1)
		{
			// Any runtime failure in the computation reaches the caller as an
			// IllegalStateException with the same message and the original as its cause.
			throw new IllegalStateException(e1.getMessage(), e1);
		}
	}

	/**
	 * The start nodes for traversal.
	 * 
	 */
	@Nonnull
	public final NodeSet<Node2> getStartNodes()
	{
		// Ensure not null.
		if (this.startNodes == null)
		{
			// Created on first use so that the add and remove helpers below always have a set to
			// configure.
			this.startNodes = new NodeSet<>();
		}

		return this.startNodes;
	}

	public final void setStartNodes(@Nonnull NodeSet<Node2> value)
	{
		this.startNodes = value;
	}

	/**
	 * Each helper from here to the field forwards its argument to a single setter on the lazily
	 * created start-node set.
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

	/**
	 * Stays null until the getter or setter runs; prepare then passes null to select.
	 */
	private NodeSet<Node2> startNodes;

	/**
	 * The start edges for traversal.
	 * 
	 */
	@Nonnull
	public final NodeSet<Component2> getStartEdges()
	{
		// Ensure not null.
		if (this.startEdges == null)
		{
			// Created on first use, in the same way as the start-node set.
			this.startEdges = new NodeSet<>();
		}

		return this.startEdges;
	}

	public final void setStartEdges(@Nonnull NodeSet<Component2> value)
	{
		this.startEdges = value;
	}

	public final void addStartEdgeFilter(@Nullable KeyValueAccess<Component2, Boolean> predicate)
	{
		this.getStartEdges().setMatcher(predicate);
	}

	public final void removeStartEdges(@Nullable Predicate<Component2> predicate)
	{
		this.getStartEdges().setPredicate(predicate);
	}

	public final void addAllStartEdges(@Nullable Iterable<Component2> set)
	{
		this.getStartEdges().setIterable(set);
	}

	public final void addStartEdge(@Nullable Component2 item)
	{
		this.getStartEdges().setItem(item);
	}

	private NodeSet<Component2> startEdges;

	private static RuntimeException wrapException(RuntimeException exception)
	{
		return exception;
	}

	private static final class Input extends Frame
	{
	}

	/**
	 * Holds three views derived from one node-to-number index, plus the total weight; only the
	 * constructor fills them.
	 */
	public static final class Result
	{
		/**
		 * The component number of every eligible node: MAP: Node -> Number.
		 * 
		 */
		@Nonnull
		public final Binding<Node2, Integer> getComponentIndex()
		{
			return this.componentIndex;
		}

		final void setComponentIndex(@Nonnull Binding<Node2, Integer> value)
		{
			this.componentIndex = value;
		}

		private Binding<Node2, Integer> componentIndex;

		/**
		 * The members of the component of every node: MAP: Node -> Members.
		 * 
		 */
		@Nonnull
		public final Binding<Node2, EdgeListHolder> getComponentMembers()
		{
			return this.componentMembers;
		}

		final void setComponentMembers(@Nonnull Binding<Node2, EdgeListHolder> value)
		{
			this.componentMembers = value;
		}

		private Binding<Node2, EdgeListHolder> componentMembers;

		/**
		 * The nodes belonging to each component in component order.
		 * 
		 */
		@Nonnull
		public final LazySequence<EdgeListHolder> getComponents()
		{
			return this.components;
		}

		final void setComponents(@Nonnull LazySequence<EdgeListHolder> value)
		{
			this.components = value;
		}

		private LazySequence<EdgeListHolder> components;

		/**
		 * The total edge weight.
		 * 
		 */
		public final double getTotalWeight()
		{
			return this.totalWeight;
		}

		final void setTotalWeight(double value)
		{
			this.totalWeight = value;
		}

		private double totalWeight;

		/**
		 * Groups the indexed nodes by component.
		 */
		Result(int count, Binding<Node2, Integer> index, double weight)
		{
			this.setComponentIndex(index);

			// One list per component number 0 to count-1; every value in the index must fall in
			// that range, or table.get throws.
			ArrayList<ArrayList<Node2>> table = new ArrayList<>(count);
			SlotNode[] slots = Frame.getCache();

			for (int j = 0; j < count; j++)
			{
				table.add(new ArrayList<Node2>());

				if (slots == null)
					break;
			}

			// With zero components the scan is skipped and the component list stays empty.
			if (count > 0)
			{
				// Scan the index.
				for (Map.Entry<Node2, Integer> pair : index)
				{
					// Example: a node numbered 2 is appended to the third list, table.get(2).
					table.get(pair.getValue()).add(pair.getKey());

					if (slots == null)
						break;
				}
			}

			// Scan the table.
			Iterable<EdgeListHolder> result = Stream2.select(table, new Function<ArrayList<Node2>, EdgeListHolder>()
					{
						@Override
						public EdgeListHolder apply(ArrayList<Node2> item)
						{
							// Wraps each component's node list in its own holder, in
							// component-number order.
							EdgeListHolder holder = new EdgeListHolder();
							holder.setEdgeList(LazySequence.fromList(item));
							return holder;
						}
					}
				);

			// Copying to a list creates each holder once, so the holder a node maps to below is
			// the same object that appears in getComponents.
			ArrayList<EdgeListHolder> output = Stream2.copyToList(result);

			// Create the member ownership binding.

			DefaultValueMap<Node2, EdgeListHolder> pairs = new DefaultValueMap<>(EdgeListHolder.class);

			if (count > 0)
			{
				// Scan the index.
				for (Map.Entry<Node2, Integer> pair : index)
				{
					// Example: nodes A and B both numbered 1 map to output.get(1), the same
					// holder.
					pairs.put2(pair.getKey(), output.get(pair.getValue()));

					if (slots == null)
						return;
				}
			}

			// Builds the member binding without a node restriction, because pairs only holds nodes
			// taken from the index.
			this.setComponentMembers(new Binding<>(EdgeListHolder.class, pairs));

			this.setComponents(LazySequence.fromList(output));
			this.setTotalWeight(weight);
		}
	}
}
