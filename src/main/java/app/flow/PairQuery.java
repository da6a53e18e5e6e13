/*
 * Collects source-target node pairs from the edges EdgeEnumerator yields over a filtered graph
 * view. prepareParams passes the end-node and edge criteria to select, then requires start-node
 * criteria and evaluates them for each selected vertex into a Boolean map kept as visibility.
 * buildResult wraps the graph in an Evaluator, gives EdgeEnumerator.enumerate a reader over that
 * map plus the directed flag, and turns each returned edge's ends into a VertexPair.
 */
package app.flow;

import app.properties.DefaultValue;
import app.graph2.Edge;
import app.graph2.EdgeEnumerator;
import app.graph2.ElementSet;
import app.graph2.SlotNode;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.util.Errors;
import app.util.Promise;
import app.binding.Component2;
import app.binding.DefaultValueMap;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PairQuery {

	private static final class PairQueryParams extends Frame {

		/**
		 * Holds the per-vertex start-criteria outcome computed in prepareParams; buildResult
		 * passes it to evaluator.createReader.
		 */
		public KeyValueAccess<Node2,Boolean> visibility;
	}

	/**
	 * Outside the package a pair is read-only; the constructor sets both ends through
	 * package-private setters.
	 */
	public static final class VertexPair {

		VertexPair(@Nonnull Node2 source, @Nonnull Node2 target) {
			this.setSource(source);
			this.setTarget(target);
		}

		private Node2 source;

		@Nonnull
		public final Node2 getSource() {
			return source;
		}

		final void setSource(@Nonnull Node2 value) {
			source = value;
		}

		private Node2 target;

		@Nonnull
		public final Node2 getTarget() {
			return target;
		}

		final void setTarget(@Nonnull Node2 value) {
			target = value;
		}
	}

	public static final class PairResult {

		PairResult() {
		}

		private LazySequence<VertexPair> pairs;

		@Nonnull
		public final LazySequence<VertexPair> getPairs() {
			return pairs;
		}

		final void setPairs(@Nonnull LazySequence<VertexPair> value) {
			pairs = value;
		}
	}

	private NodeSet<Node2> startNodes;

	@Nonnull
	public final NodeSet<Node2> getStartNodes() {
		NodeSet<Node2> r = this.startNodes;
		if (r != null) {
			return r;
		}
		return this.startNodes = new NodeSet<>();
	}

	/**
	 * Unlike setEndNodes and setEdges, rejects null here, reporting it through Errors.nullNamed.
	 */
	public final void setStartNodes(@Nonnull NodeSet<Node2> value) {
		if (value == null) {
			throw Errors.nullNamed("value");
		}
		this.startNodes = value;
	}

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
	 * Passed to EdgeEnumerator.enumerate on every build; false by default.
	 */
	private boolean directed;

	@DefaultValue(booleanValue = false, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
	public final boolean isDirected() {
		return this.directed;
	}

	@DefaultValue(booleanValue = false, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
	public final void setDirected(boolean value) {
		this.directed = value;
	}

	@Nonnull
	public final PairResult query(@Nonnull Graph graph) {
		PairQueryParams params = new PairQueryParams();
		this.prepareParams(graph, params);
		return this.buildResult(graph, params);
	}

	/**
	 * Because buildResult calls isDirected itself, the flag is read when the deferred stage runs,
	 * not when queryAsync is called, while visibility is fixed by prepareParams beforehand.
	 */
	@Nonnull
	public final CompletionStage<PairResult> queryAsync(@Nonnull Graph graph) {
		PairQueryParams params = new PairQueryParams();
		this.prepareParams(graph, params);
		return Promise.<PairResult>supply(new Supplier<PairResult>() {
			@Override
			public PairResult get() {
				return PairQuery.this.buildResult(graph, params);
			}
		});
	}

	private PairResult buildResult(Graph graph, PairQueryParams params) {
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
			// The enumerator sees start-node outcomes through a reader over params.visibility,
			// keyed by Node2.
			ElementSet edgeSet = EdgeEnumerator.enumerate(evaluator.getGraph(), evaluator.createReader(Node2.class, params.visibility), isDirected());
			List<VertexPair> acc = new ArrayList<>(edgeSet.size());
			// The double cast through the raw Iterable lets the ElementSet be walked as Edge; an
			// element of another type would fail with ClassCastException here.
			for (Edge edge : (Iterable<Edge>) (Iterable) edgeSet) {
				// Both ends are mapped back to Node2 of the input graph, keeping the edge's source
				// then target order.
				Node2 n0 = evaluator.toNode(edge.getSource());
				Node2 n1 = evaluator.toNode(edge.getTarget());
				acc.add(new VertexPair(n0, n1));
				if (slot == null) {
					break;
				}
			}
			PairResult r = new PairResult();
			r.setPairs(LazySequence.<VertexPair>fromList(acc));
			return r;
		} catch (RuntimeException exc) {
			throw new IllegalStateException(exc.getMessage(), exc);
		}
	}

	/**
	 * End-node criteria; these, not startNodes, are the vertex criteria passed to select.
	 */
	private NodeSet<Node2> endNodes;

	@Nonnull
	public final NodeSet<Node2> getEndNodes() {
		NodeSet<Node2> r = this.endNodes;
		if (r != null) {
			return r;
		}
		return this.endNodes = new NodeSet<>();
	}

	public final void setEndNodes(@Nonnull NodeSet<Node2> value) {
		this.endNodes = value;
	}

	/**
	 * Like the start-node add methods, each of these four forwards to a setter on the lazily
	 * created endNodes set.
	 */
	public final void addEndNodeFilter(@Nullable KeyValueAccess<Node2,Boolean> filter) {
		this.getEndNodes().setMatcher(filter);
	}

	public final void addEndNodePredicate(@Nullable Predicate<Node2> predicate) {
		this.getEndNodes().setPredicate(predicate);
	}

	public final void addEndNodes(@Nullable Iterable<Node2> keys) {
		this.getEndNodes().setIterable(keys);
	}

	public final void addEndNode(@Nullable Node2 node) {
		this.getEndNodes().setItem(node);
	}

	/**
	 * Edge criteria passed to select next to endNodes; created lazily and fed by four add methods.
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

	/**
	 * Order matters: select must run first because the loop below walks params.vertices. Start
	 * criteria that are absent or report none throw IllegalStateException before any map is built.
	 */
	private void prepareParams(Graph graph, PairQueryParams params) {
		SlotNode[] slot = Frame.getCache();
		params.select(graph, this.endNodes, this.edges);
		NodeSet<Node2> ns = this.startNodes;
		if (ns == null || !ns.hasCriteria()) {
			throw new IllegalStateException("Visible nodes must be specified.");
		}
		// evaluate the start node criteria once for every selected node
		DefaultValueMap<Node2,Boolean> indexes = new DefaultValueMap<>(Boolean.class);
		for (Node2 node : params.vertices) {
			// Example: if the start matcher accepts a but not b, the map holds a as true and b as
			// false, and only this map, not the NodeSet, reaches buildResult.
			indexes.put2(node, this.startNodes.buildMatcher().get(node));
			if (slot == null) {
				return;
			}
		}
		params.visibility = indexes;
	}
}
