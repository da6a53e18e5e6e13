/*
 * Configurable query that finds substructures in a graph and returns each one as a row of nodes,
 * boundary edges and internal edges. Callers set a limit and fill three lazily created filters:
 * entity, attribute and value. execute and executeAsync both call prepare on the caller's thread;
 * prepare narrows the vertices and edges into an Options object and builds a value map over the
 * selected vertices. collect then builds an Evaluator, runs Substructures.collectSubgraphs and
 * maps each PathSet back to binding-side objects. executeAsync defers only collect, so the filters
 * are read before it returns.
 */
package app.flow;

import app.properties.DefaultValue;
import app.properties.DefaultValue.AttributeType;
import app.binding.Component2;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.Edge;
import app.graph2.Substructures;
import app.graph2.PathSet;
import app.graph2.Reader;
import app.layout.CapacityMap;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.util.Errors;
import app.util.Promise;
import app.util.Stream2;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SelectQuery {
	
	// Fields

	private int limit;

	private CapacityMap<Node2, Object> filter;
	private NodeSet<Node2> entityFilter;
	private NodeSet<Component2> attributeFilter;

	// Constructors
	{
		// The limit starts at 3, which is the value the @DefaultValue annotations declare.
		this.limit = 3;
	}
	
	public SelectQuery() {
	}

	// Properties

	/**
	 * The limit passed to the path search.
	 */
	@DefaultValue(intValue=3, type=AttributeType.INT_TYPE)
	public final int getLimit() {
		return this.limit;
	}
	@DefaultValue(intValue=3, type=AttributeType.INT_TYPE)
	public final void setLimit(int value) {
		this.limit = value;
	}

	/**
	 * Returns the value filter, creating it on first use.
	 */
	@Nonnull
	public final CapacityMap<Node2, Object> getFilter() {
		if (this.filter != null) {
			return this.filter;
		}
		// The filter is created on first access, so every where* call on it works on the same
		// instance.
		return this.filter = new CapacityMap<Node2, Object>(Object.class);
	}
	public final void setFilter(@Nonnull CapacityMap<Node2, Object> value) {
		// Unlike the entity and attribute setters, this one rejects null.
		if (value == null) {
			throw Errors.nullNamed("value");
		}
		this.filter = value;
	}
	
	// Public methods

	/**
	 * Sets the value filter's function.
	 *
	 * @param value
	 */
	public final void whereFunction(@Nullable Function<Node2, ? extends Object> value) {
		this.getFilter().setFunction((Function<Node2, Object>) value);
	}

	/**
	 * Sets the value filter's values.
	 *
	 * @param value
	 */
	public final void whereEntry(@Nonnull KeyValueAccess<Node2, ? extends Object> value) {
		this.getFilter().setMapper((KeyValueAccess<Node2, Object>) value);
	}

	public final void whereEquals(@Nullable Object value) {
		this.getFilter().setValue(value);
	}

	public final void whereMap(@Nullable Map<Node2, ? extends Object> value) {
		this.getFilter().setMap((Map<Node2, Object>) value);
	}
	
	/**
	 * Executes the query.
	 *
	 * @param gc
	 */
	@Nonnull
	public final Result execute(@Nonnull Graph gc) {
		// prepare must run first, because collect reads the selection and the value map that
		// prepare stores in opt.
		Options opt = new Options();
		this.prepare(gc, opt);
		return this.collect(gc, opt);
	}

	/**
	 * Executes the query asynchronously.
	 *
	 * @param gc
	 */
	@Nonnull
	public final CompletionStage<Result> executeAsync(@Nonnull Graph gc) {
		final Options opt = new Options();
		// prepare runs synchronously here; only collect runs inside the supplied task, using this
		// same opt.
		this.prepare(gc, opt);
		return Promise.supply(new Supplier<Result>() {
			@Override
			public Result get() {
				return SelectQuery.this.collect(gc, opt);
			}
		});
	}

	private Result collect(Graph gc, Options opt) {
		try {
			app.graph2.Graph g;
			Evaluator s;
			Reader reader;
			{
				// Vertex and edge selections are passed only when their flags are set on opt;
				// otherwise the evaluator receives null for that selection.
				Iterable<Node2> selection = opt.hasVertexFilter ? opt.vertices : null;
				s = new Evaluator(gc, selection, opt.hasEdgeFilter ? opt.edges : null);
			}
			try {
				g = s.getGraph();
				// A reader exists only when prepare produced a value map, which happens only when
				// the value filter was ever created or set.
				reader = opt.valueTransform == null ? null : s.createReader(Node2.class, opt.valueTransform);
			} catch (RuntimeException ex) {
				throw ex;
			}
			// The query's limit is passed straight to the subgraph search, together with the
			// optional reader.
			List<PathSet> result = Substructures.collectSubgraphs(g, this.limit, reader);
			return new Result(
				Stream2.select(result, new Function<PathSet, ClusterData>() {
					@Override
					public ClusterData apply(PathSet res) {
						return SelectQuery.this.mapRow(res, s);
					}
				}));
		} catch (RuntimeException ex) {
			// Any RuntimeException raised while collecting is rethrown as an IllegalStateException
			// that keeps the original message and cause.
			throw new IllegalStateException(ex.getMessage(), ex);
		}
	}

	private ClusterData mapRow(PathSet path, final Evaluator s) {
		// Each row translates the path's nodes, boundary edges and internal edges back to
		// binding-side objects through the same evaluator that built the graph.
		return new ClusterData(
			LazySequence.fromIterable(
				Stream2.select((Iterable) path.getNodes(), new Function<app.graph2.Node2, Node2>() {
					@Override
					public Node2 apply(app.graph2.Node2 n) {
						return s.toNode(n);
					}
				})),
			LazySequence.fromIterable(
				Stream2.select((Iterable) path.getBoundaryEdges(), new Function<Edge, Component2>() {
					@Override
					public Component2 apply(Edge a) {
						return s.toEdge(a);
					}
				})),
			LazySequence.fromIterable(
				Stream2.select((Iterable) path.getInternalEdges(), new Function<Edge, Component2>() {
					@Override
					public Component2 apply(Edge a) {
						return s.toEdge(a);
					}
				})));
	}

	// Entity filter methods

	/**
	 * Returns the entity filter, creating it on first use.
	 */
	@Nonnull
	public final NodeSet<Node2> getEntityFilter() {
		if (this.entityFilter != null) {
			return this.entityFilter;
		}
		// Created on first access; the setter below may replace it, and accepts null.
		return this.entityFilter = new NodeSet<Node2>();
	}
	public final void setEntityFilter(@Nonnull NodeSet<Node2> value) {
		this.entityFilter = value;
	}

	/**
	 * Sets the entity filter's predicate map.
	 * @param predicate
	 */
	public final void whereEntityPredicate(@Nullable KeyValueAccess<Node2, Boolean> predicate) {
		this.getEntityFilter().setMatcher(predicate);
	}
	public final void whereEntityTest(@Nullable Predicate<Node2> test) {
		this.getEntityFilter().setPredicate(test);
	}
	public final void whereEntityIn(@Nullable Iterable<Node2> nodes) {
		this.getEntityFilter().setIterable(nodes);
	}
	public final void whereEntityIs(@Nullable Node2 singleEntity) {
		this.getEntityFilter().setItem(singleEntity);
	}

	// Attribute filter methods

	/**
	 * Returns the attribute filter, creating it on first use.
	 */
	@Nonnull
	public final NodeSet<Component2> getAttributeFilter() {
		if (this.attributeFilter != null) {
			return this.attributeFilter;
		}
		// Created on first access, in the same way as the entity filter.
		return this.attributeFilter = new NodeSet<Component2>();
	}
	public final void setAttributeFilter(@Nonnull NodeSet<Component2> value) {
		this.attributeFilter = value;
	}

	public final void whereAttributePredicate(@Nullable KeyValueAccess<Component2, Boolean> predicate) {
		this.getAttributeFilter().setMatcher(predicate);
	}
	public final void whereAttributeTest(@Nullable Predicate<Component2> test) {
		this.getAttributeFilter().setPredicate(test);
	}
	public final void whereAttributeIn(@Nullable Iterable<Component2> attributes) {
		this.getAttributeFilter().setIterable(attributes);
	}

	public final void whereAttributeIs(@Nullable Component2 singleAttribute) {
		this.getAttributeFilter().setItem(singleAttribute);
	}	

	// Internal methods

	private void prepare(Graph gr, Options opt) {
		// Either filter may still be null here if it was never accessed.
		opt.select(gr, this.entityFilter, this.attributeFilter);
		// The value map covers only opt.vertices, the vertices selected by opt.select on the line
		// above.
		opt.valueTransform = QueryMaps.buildValueMap(Object.class, this.filter, opt.vertices);
	}
	
	// Inner classes

	public static final class Result {

		private LazySequence<ClusterData> rows;

		Result(Iterable<ClusterData> rows) {
			// The mapped rows are wrapped as a LazySequence.
			this.setRows(LazySequence.fromIterable(rows));
		}
		
		@Nonnull
		public final LazySequence<ClusterData> getRows() {
			return this.rows;
		}
		private final void setRows(@Nonnull LazySequence<ClusterData> value) {
			this.rows = value;
		}

	}

	/**
	 * Per-run state passed from prepare to collect; valueTransform is null when there is no value
	 * filter.
	 */
	private static final class Options extends Frame {
		public KeyValueAccess<Node2, Object> valueTransform;
	}

}
