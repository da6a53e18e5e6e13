/*
 * Groups the nodes of a filtered graph view by the parts Connectivity.partition finds, and reports
 * each node's part number, its part's Selection and the list of all parts. Callers first set
 * start-node and edge criteria on the lazily created NodeSet fields; query or queryAsync then runs
 * prepare, which hands both to the Frame parameters, and passes those parameters to buildResult.
 */
package app.flow;

import app.graph2.Connectivity;
import app.graph2.Edge;
import app.graph2.NodeList2;
import app.graph2.NodeIterator;
import app.graph2.SlotNode;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.util.Promise;
import app.util.Stream2;
import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.DefaultValueMap;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class IndexQuery {

	/**
	 * Adds nothing to Frame; it gives this query its own parameter type.
	 */
	private static final class IndexQueryParams extends Frame {
	}

	public static final class IndexResult {

		IndexResult() {
		}

		private Binding<Node2,Integer> indexes;

		@Nonnull
		public final Binding<Node2,Integer> getIndexes() {
			return indexes;
		}

		final void setIndexes(@Nonnull Binding<Node2,Integer> value) {
			indexes = value;
		}

		private Binding<Node2,Selection> buckets;

		@Nonnull
		public final Binding<Node2,Selection> getBuckets() {
			return buckets;
		}

		final void setBuckets(@Nonnull Binding<Node2,Selection> value) {
			buckets = value;
		}

		private LazySequence<Selection> groups;

		@Nonnull
		public final LazySequence<Selection> getGroups() {
			return groups;
		}

		final void setGroups(@Nonnull LazySequence<Selection> value) {
			groups = value;
		}
	}

	/**
	 * Created on first use by getStartNodes; prepare reads the field directly, so null reaches
	 * select when no start criteria were ever set.
	 */
	private NodeSet<Node2> startNodes;

	@Nonnull
	public final NodeSet<Node2> getStartNodes() {
		NodeSet<Node2> r = this.startNodes;
		if (r != null) {
			return r;
		}
		return this.startNodes = new NodeSet<>();
	}

	public final void setStartNodes(@Nonnull NodeSet<Node2> value) {
		this.startNodes = value;
	}

	/**
	 * Each of the four add methods forwards one kind of criterion to a setter of the NodeSet from
	 * getStartNodes, creating that set if needed.
	 */
	public final void addStartNodeFilter(@Nullable KeyValueAccess<Node2,Boolean> filter) {
		this.getStartNodes().setMatcher(filter);
	}

	public final void addStartNodePredicate(@Nullable Predicate<Node2> predicate) {
		this.getStartNodes().setPredicate(predicate);
	}

	public final void addStartNodes(@Nullable Iterable<Node2> keys) {
		this.getStartNodes().setIterable(keys);
	}

	public final void addStartNode(@Nullable Node2 node) {
		this.getStartNodes().setItem(node);
	}

	/**
	 * Edge criteria, handled like startNodes: created lazily by the getter, read raw by prepare,
	 * and fed by four add methods.
	 */
	private NodeSet<Component2> edges;

	@Nonnull
	public final NodeSet<Component2> getEdges() {
		NodeSet<Component2> r = this.edges;
		if (r != null) {
			return r;
		}
		return this.edges = new NodeSet<>();
	}

	public final void setEdges(@Nonnull NodeSet<Component2> value) {
		this.edges = value;
	}

	public final void addEdgeFilter(@Nullable KeyValueAccess<Component2,Boolean> filter) {
		this.getEdges().setMatcher(filter);
	}

	public final void addEdgePredicate(@Nullable Predicate<Component2> predicate) {
		this.getEdges().setPredicate(predicate);
	}

	public final void addEdges(@Nullable Iterable<Component2> keys) {
		this.getEdges().setIterable(keys);
	}

	public final void addEdge(@Nullable Component2 node) {
		this.getEdges().setItem(node);
	}

	@Nonnull
	public final IndexResult query(@Nonnull Graph graph) {
		IndexQueryParams params = new IndexQueryParams();
		this.prepare(graph, params);
		return buildResult(graph, params);
	}

	/**
	 * prepare runs on the calling thread before Promise.supply; the supplier only calls the static
	 * buildResult, which reads graph and params and nothing of this instance.
	 */
	@Nonnull
	public final CompletionStage<IndexResult> queryAsync(@Nonnull Graph graph) {
		IndexQueryParams params = new IndexQueryParams();
		this.prepare(graph, params);
		return Promise.<IndexResult>supply(new Supplier<IndexResult>() {
			@Override
			public IndexResult get() {
				return IndexQuery.buildResult(graph, params);
			}
		});
	}

	/**
	 * Vertex and edge sets from select reach Evaluator only when select set the matching
	 * has-filter flag; otherwise null is passed in their place.
	 */
	private static IndexResult buildResult(Graph graph, IndexQueryParams params) {
		SlotNode[] slot = Frame.getCache();
		try {
			Iterable<Node2> nodes;
			if (params.hasVertexFilter) {
				nodes = params.vertices;
			} else {
				nodes = null;
			}
			Iterable<Component2> edges;
			if (params.hasEdgeFilter) {
				edges = params.edges;
			} else {
				edges = null;
			}
			Evaluator evaluator = new Evaluator(graph, nodes, edges);
			NodeList2[] components = Connectivity.partition(evaluator.getGraph());
			// Reading a node that no part placed yields -1, since part numbers start at 0.
			DefaultValueMap<Node2,Integer> indexMap = new DefaultValueMap<Node2,Integer>(Integer.class);
			indexMap.setDefaultValue(-1);
			DefaultValueMap<Node2,Selection> groupMap = new DefaultValueMap<Node2,Selection>(Selection.class);
			List<Selection> groupList = new ArrayList<>();
			List<List<Component2>> edgeLists = new ArrayList<>();
			// Part idx gets position idx in groupList and edgeLists alike, so the edge pass below
			// finds a part's edge list by node index alone; for parts [{a,b},{c}], a and b map to
			// 0 and c to 1.
			for (int idx = 0; idx < components.length; idx++) {
				NodeList2 list = components[idx];
				List<Node2> nodeList = new ArrayList<>();
				List<Component2> edgeList = new ArrayList<>();
				edgeLists.add(edgeList);
				Selection grp = new Selection();
				grp.setNodes(LazySequence.<Node2>fromList(nodeList));
				grp.setEdges(LazySequence.<Component2>fromList(edgeList));
				groupList.add(grp);
				if (slot == null) {
					break;
				}
				for (NodeIterator ni = list.iterator4(); ni.isValid();) {
					// Each partition entry is converted back to a Node2 of the input graph before
					// it is listed and indexed.
					Node2 s = evaluator.toNode(ni.current2());
					nodeList.add(s);
					indexMap.put2(s, idx);
					groupMap.put2(s, grp);
					ni.advance();
					if (slot == null) {
						break;
					}
				}
				if (slot == null) {
					break;
				}
			}
			// an edge belongs to a group only if both of its ends are in that group
			for (Component2 edge : Stream2.select(java.util.Arrays.asList(evaluator.getGraph().getEdgeArray()), new Function<Edge,Component2>() {
				@Override
				public final Component2 apply(Edge arg) {
					return evaluator.toEdge(arg);
				}
			})) {
				// Example: with a and b in part 0 and c in part 1, edge a-b reads 0 and 0 and
				// joins part 0's list, while b-c reads 0 and 1 and joins none.
				int sourceIndex = indexMap.get(ControlFlags.getSourceNode(edge));
				try {
					int targetIndex = indexMap.get(ControlFlags.getTargetNode(edge));
					if (sourceIndex == targetIndex) {
						List<Component2> g = edgeLists.get(sourceIndex);
						g.add(edge);
					}
				} catch (RuntimeException exc) {
					throw exc;
				}
				if (slot == null) {
					break;
				}
			}
			IndexResult r = new IndexResult();
			r.setGroups(LazySequence.<Selection>fromList(groupList));
			r.setIndexes(new Binding<Node2,Integer>(Integer.class, indexMap));
			r.setBuckets(new Binding<Node2,Selection>(Selection.class, groupMap));
			return r;
		} catch (RuntimeException exc) {
			throw new IllegalStateException(exc.getMessage(), exc);
		}
	}

	/**
	 * Hands the raw start and edge fields to select, which must leave params ready for
	 * buildResult's reads of the filter flags and sets.
	 */
	private void prepare(Graph graph, IndexQueryParams params) {
		params.select(graph, this.startNodes, this.edges);
	}
}
