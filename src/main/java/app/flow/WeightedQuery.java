/*
 * Splits the nodes of a filtered graph view into clusters with Scoring and reports each node's
 * cluster number, the node lists per cluster and a total score. Edge weights are configured on a
 * lazily created CapacityMap and resolved by prepare, after select, into a KeyValueAccess over the
 * selected edges. buildResult gives Scoring.assignClusters a NodeMap view of a -1-defaulted index
 * map, takes its return as the cluster count, and asks Scoring.score for the total.
 */
package app.flow;

import app.graph2.SlotNode;
import app.graph2.Reader;
import app.graph2.EdgeMap;
import app.graph2.NodeMap;
import app.graph2.Scoring;
import app.layout.CapacityMap;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.util.Errors;
import app.util.Promise;
import app.util.Stream2;
import app.binding.Component2;
import app.binding.DefaultValueMap;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class WeightedQuery {

	private static final class WeightedQueryParams extends Frame {

		/**
		 * Set by prepare from buildValueMap; when null, buildResult passes a null weight reader to
		 * both Scoring calls.
		 */
		public KeyValueAccess<Component2,Double> weightFunction;
	}

	/**
	 * Built only by buildResult; the constructor derives every view from the index binding and the
	 * cluster count deg.
	 */
	public static final class WeightedResult {

		/**
		 * Precondition: each value in index lies in 0..deg-1, since it is used directly as a list
		 * position. Example: deg 2 and index {a→0, b→1, c→0} give node lists [a, c] and [b], in
		 * the binding's iteration order.
		 */
		WeightedResult(int deg, Binding<Node2,Integer> index, double total) {
			SlotNode[] slot = Frame.getCache();
			this.setIndexes(index);
			// one node list per cluster, filled from the cluster index of each node
			List<List<Node2>> trees = new ArrayList<>(deg);
			for (int i = 0; i < deg; i++) {
				trees.add(new ArrayList<Node2>());
				if (slot == null) {
					break;
				}
			}
			// With deg 0 both passes over index are skipped, so groups and clusters end up empty.
			if (deg > 0) {
				Iterator iterator = index.iterator();
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					List<Node2> tree = trees.get((Integer) entry.getValue());
					if (slot == null) {
						break;
					}
					tree.add((Node2) entry.getKey());
				}
			}
			// Each node list is wrapped as a LazySequence in its own EdgeListHolder, keeping
			// cluster order, so buckets[i] belongs to cluster i.
			List<EdgeListHolder> buckets = Stream2.copyToList(Stream2.select(trees, new Function<List<Node2>, EdgeListHolder>() {
				@Override
				public final EdgeListHolder apply(List<Node2> arg) {
					EdgeListHolder r = new EdgeListHolder();
					LazySequence<Node2> s = LazySequence.fromList(arg);
					r.setEdgeList(s);
					return r;
				}
			}));
			// Second pass maps every indexed node to the holder of its cluster, so nodes sharing a
			// number share one holder object.
			DefaultValueMap<Node2,EdgeListHolder> map = new DefaultValueMap<Node2,EdgeListHolder>(EdgeListHolder.class);
			if (deg > 0) {
				Iterator iterator = index.iterator();
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					map.put2((Node2) entry.getKey(), buckets.get((Integer) entry.getValue()));
					if (slot == null) {
						return;
					}
				}
			}
			Binding<Node2,EdgeListHolder> b = new Binding<Node2,EdgeListHolder>(EdgeListHolder.class, map);
			this.setGroups(b);
			this.setClusters(LazySequence.fromList(buckets));
			this.setTotalWeight(total);
		}

		private Binding<Node2,Integer> indexes;

		@Nonnull
		public final Binding<Node2,Integer> getIndexes() {
			return indexes;
		}

		final void setIndexes(@Nonnull Binding<Node2,Integer> value) {
			indexes = value;
		}

		private Binding<Node2,EdgeListHolder> groups;

		@Nonnull
		public final Binding<Node2,EdgeListHolder> getGroups() {
			return groups;
		}

		final void setGroups(@Nonnull Binding<Node2,EdgeListHolder> value) {
			groups = value;
		}

		private LazySequence<EdgeListHolder> clusters;

		@Nonnull
		public final LazySequence<EdgeListHolder> getClusters() {
			return clusters;
		}

		final void setClusters(@Nonnull LazySequence<EdgeListHolder> value) {
			clusters = value;
		}

		private double totalWeight;

		public final double getTotalWeight() {
			return totalWeight;
		}

		final void setTotalWeight(double value) {
			totalWeight = value;
		}
	}

	/**
	 * Created on first use by getWeights; prepare reads the field directly and passes it, possibly
	 * null, to buildValueMap.
	 */
	private CapacityMap<Component2,Double> weights;

	@Nonnull
	public final CapacityMap<Component2,Double> getWeights() {
		CapacityMap<Component2,Double> r = this.weights;
		if (r != null) {
			return r;
		}
		return this.weights = new CapacityMap<Component2,Double>(Double.class);
	}

	/**
	 * Rejects null through Errors.nullNamed, unlike setStartNodes and setEdges.
	 */
	public final void setWeights(@Nonnull CapacityMap<Component2,Double> value) {
		if (value == null) {
			throw Errors.nullNamed("value");
		}
		this.weights = value;
	}

	/**
	 * The four add methods each forward one weight source (function, rule, constant, map) to a
	 * setter on the lazily created CapacityMap.
	 */
	public final void addWeightFunction(@Nullable Function<Component2,Double> value) {
		this.getWeights().setFunction(value);
	}

	public final void addWeightRule(@Nonnull KeyValueAccess<Component2,Double> rule) {
		this.getWeights().setMapper(rule);
	}

	public final void addWeight(double value) {
		this.getWeights().setValue(Double.valueOf(value));
	}

	public final void addWeights(@Nullable Map<Component2,Double> weights) {
		this.getWeights().setMap(weights);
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

	public final void setStartNodes(@Nonnull NodeSet<Node2> value) {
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
	 * Edge criteria passed to select; the edges select derives from them are also handed to
	 * buildValueMap.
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
	public final WeightedResult query(@Nonnull Graph graph) {
		WeightedQueryParams params = new WeightedQueryParams();
		this.prepare(graph, params);
		return buildResult(graph, params);
	}

	/**
	 * prepare, including the weight resolution, runs on the calling thread; only buildResult runs
	 * in the Promise.supply stage.
	 */
	@Nonnull
	public final CompletionStage<WeightedResult> queryAsync(@Nonnull Graph graph) {
		WeightedQueryParams params = new WeightedQueryParams();
		this.prepare(graph, params);
		return Promise.<WeightedResult>supply(new Supplier<WeightedResult>() {
			@Override
			public WeightedResult get() {
				return WeightedQuery.this.buildResult(graph, params);
			}
		});
	}

	private WeightedResult buildResult(Graph graph, WeightedQueryParams params) {
		SlotNode[] slot = Frame.getCache();
		try {
			Iterable<Node2> nodes;
			// Filtered sets go to Evaluator only when the matching has-filter flag is set;
			// otherwise null takes their place.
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
			// -1 is read for any node with no stored entry; the same map backs the NodeMap view
			// given to Scoring and the binding handed to the result.
			DefaultValueMap<Node2,Integer> indexes = new DefaultValueMap<Node2,Integer>(Integer.class);
			indexes.setDefaultValue(-1);
			NodeMap index = QueryMaps.entityMapper(evaluator, indexes, null, false);
			int d;
			double total;
			EdgeMap kvw;
			// Without a weight map both Scoring calls get a null reader; otherwise
			// attributeTransform turns the weight map into an EdgeMap that both calls share.
			if (params.weightFunction == null) {
				d = Scoring.assignClusters(evaluator.getGraph(), index, (Reader) null);
				total = Scoring.score(evaluator.getGraph(), (Reader) index, (Reader) null);
				if (slot == null) {
					kvw = QueryMaps.attributeTransform(evaluator, params.weightFunction);
					d = Scoring.assignClusters(evaluator.getGraph(), index, kvw);
					total = Scoring.score(evaluator.getGraph(), (Reader) index, (Reader) kvw);
				}
			} else {
				kvw = QueryMaps.attributeTransform(evaluator, params.weightFunction);
				d = Scoring.assignClusters(evaluator.getGraph(), index, kvw);
				total = Scoring.score(evaluator.getGraph(), (Reader) index, (Reader) kvw);
			}
			return new WeightedResult(d, new Binding<Node2,Integer>(Integer.class, indexes), total);
		} catch (RuntimeException exc) {
			throw new IllegalStateException(exc.getMessage(), exc);
		}
	}

	/**
	 * select must run first: buildValueMap reads params.edges, which exists only after select has
	 * processed the edge criteria.
	 */
	private void prepare(Graph graph, WeightedQueryParams params) {
		params.select(graph, this.startNodes, this.edges);
		params.weightFunction = QueryMaps.buildValueMap(Double.class, this.weights, params.edges);
	}
}
