/*
 * Computes a graph's average clustering coefficient, optionally limited to selected nodes and
 * components, together with a per-node score map. Callers configure the selections through lazily
 * created NodeSet builders. compute and computeAsync first fill a ScoreInputs frame from those
 * selections on the calling thread, then evaluate builds an Evaluator over the chosen sets, runs
 * ClusteringCoefficients with a node mapper tied to a score map, and returns both in a
 * ScoreResult. The enabled flag is passed into the clustering computation as its last argument.
 */
package app.flow;

import app.properties.DefaultValue;
import app.binding.Component2;
import app.binding.DefaultValueMap;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.NodeMap;
import app.graph2.ClusteringCoefficients;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.util.Promise;

import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ScoreQuery {
	/**
	 * Starts as true, the same value the accessors' DefaultValue annotations declare.
	 */
	private boolean enabled = true;

	@DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
	public final boolean getEnabled() {
		return this.enabled;
	}

	@DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
	public final void setEnabled(boolean value) {
		this.enabled = value;
	}

	@Nonnull
	public final ScoreResult compute(@Nonnull final Graph graph) {
		ScoreInputs inputs = new ScoreInputs();
		this.populate(graph, inputs);
		return evaluate(graph, inputs);
	}
	
	@Nonnull
	public final CompletionStage<ScoreResult> computeAsync(
			@Nonnull final Graph graph) {
		ScoreInputs inputs = new ScoreInputs();
		// The selections are read here, before the work is handed to Promise, so changing the
		// values or items afterwards does not affect the pending result.
		this.populate(graph, inputs);
		return Promise.supply(new Supplier<ScoreResult>() {
			@Override
			public ScoreResult get() {
				return evaluate(graph, inputs);
			}
		});
	}

	private ScoreResult evaluate(Graph graph, ScoreInputs inputs) {
		try {
			// When the frame reports no filter for nodes or edges, null is passed in place of that
			// set.
			Evaluator evaluator = new Evaluator(graph,
					inputs.hasVertexFilter
							? inputs.vertices : null,
					inputs.hasEdgeFilter
							? inputs.edges : null);

			// This map is handed to the node mapper and later wrapped in the result's binding, so
			// per-node values reach the caller through it.
			DefaultValueMap<Node2, Double> scores = new DefaultValueMap<Node2, Double>(Double.class);

			NodeMap nodes = QueryMaps.entityMapper(evaluator, scores, null, false);

			double score = ClusteringCoefficients.averageClustering(evaluator.getGraph(), nodes, this.getEnabled());

			return new ScoreResult(new Binding<Node2, Double>(Double.class, scores), score);
		} catch (RuntimeException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private NodeSet<Node2> values;

	@Nonnull
	public final NodeSet<Node2> getValues() {
		if (this.values != null) {
			return this.values;
		}
		return this.values = new NodeSet<Node2>();
	}

	public final void setValues(@Nonnull NodeSet<Node2> values) {
		this.values = values;
	}

	public final void addValueFilter(@Nullable KeyValueAccess<Node2, Boolean> filter) {
		// Each add method calls a setter on the set, so whether a second call replaces or
		// accumulates depends on NodeSet.
		this.getValues().setMatcher(filter);
	}

	public final void addValuePredicate(@Nullable Predicate<Node2> predicate) {
		this.getValues().setPredicate(predicate);
	}

	public final void addValues(@Nullable Iterable<Node2> values) {
		this.getValues().setIterable(values);
	}

	public final void addValue(@Nullable Node2 value) {
		this.getValues().setItem(value);
	}

	private NodeSet<Component2> items;

	@Nonnull
	public final NodeSet<Component2> getItems() {
		if (this.items != null) {
			return this.items;
		}
		return this.items = new NodeSet<Component2>();
	}

	public final void setItems(@Nonnull NodeSet<Component2> items) {
		this.items = items;
	}

	public final void addItemFilter(@Nullable KeyValueAccess<Component2, Boolean> filter) {
		this.getItems().setMatcher(filter);
	}

	public final void addItemPredicate(@Nullable Predicate<Component2> predicate) {
		this.getItems().setPredicate(predicate);
	}

	public final void addItems(@Nullable Iterable<Component2> items) {
		this.getItems().setIterable(items);
	}

	public final void addItem(@Nullable Component2 item) {
		this.getItems().setItem(item);
	}

	private void populate(Graph graph, ScoreInputs inputs) {
		// Passes the fields themselves, not the getters, so either may be null when the caller
		// configured nothing for it.
		inputs.select(graph, this.values, this.items);
	}

	/**
	 * Adds nothing of its own; all selection state and logic come from Frame.
	 */
	final private static class ScoreInputs extends Frame {
	}
	

	/**
	 * Pairs the per-node score binding with the single average score from one evaluation.
	 */
	public static final class ScoreResult {
		private Binding<Node2, Double> mapping;

		ScoreResult(Binding<Node2, Double> mapping, double score) {
			this.setMapping(mapping);
			this.setScore(score);
		}

		@Nonnull
		public final Binding<Node2, Double> getMapping() {
			return this.mapping;
		}

		final void setMapping(@Nonnull Binding<Node2, Double> value) {
			this.mapping = value;
		}

		private double score;

		public final double getScore() {
			return this.score;
		}

		final void setScore(double value) {
			this.score = value;
		}
	}
}
