/*
 * Finds pairs of graph items that overlap and keeps only the pairs allowed by the configured
 * filters. computeIntersections first narrows the graph with the edge and node criteria. It then
 * builds a copy through Output and NodeCopier and asks OverlapFinder for candidate overlaps,
 * limited to the affected items when item criteria exist. Each overlap record is mapped back to
 * its original items and must pass a relation check chosen by the record's kind and, when enabled,
 * an exact outline test. The mode, enabled flag, filter and three lazily created criteria sets are
 * plain instance state, read each time a search runs, so they must be set before calling a find
 * method.
 */
package app.flow;

import app.properties.DefaultValue;
import app.binding.Binding;
import app.binding.Bounds;
import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.EditableItem;
import app.binding.Endpoint;
import app.binding.Endpoint2;
import app.binding.FilteredGraphWrapper;
import app.binding.Graph;
import app.binding.GraphElementType;
import app.binding.GroupNodeEnlarger;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.geometry.Geometry;
import app.geometry.Path;
import app.graph.style.node.Clipper;
import app.graph.style.node.EndpointStyle;
import app.graph.style.node.ShapeFactory2;
import app.graph2.ClassValueKey;
import app.graph2.Edge;
import app.graph2.Point;
import app.graph2.Reader;
import app.layout.CapacityMap;
import app.layout.Options;
import app.layout.EdgeRoute;
import app.layout.SpanProvider;
import app.layout.LabelPlacement2;
import app.layout.Mercator;
import app.layout.NodeCopier;
import app.layout.NodeSet;
import app.layout.Output;
import app.layout.OverlapFinder;
import app.layout.Listener;
import app.util.Promise;
import app.util.Stream2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class IntersectionFinder {
	/**
	 * Key under which the item matcher is stored in the Output before build; collectCandidates
	 * reads it back from the built copier through getDataProvider.
	 */
	@Nonnull
	private static final ClassValueKey<IntersectionFinder>
			AFFECTED_ITEMS_KEY = new ClassValueKey<IntersectionFinder>(IntersectionFinder.class, IntersectionFinder.class, "Intersections", "AffectedItemsDpKey");

	/**
	 * Flag set tested with and(): when the bits of a flag such as NODE, EDGE or LABEL are all
	 * present, the matching relation check keeps the pair instead of excluding owner or parent
	 * relations.
	 */
	private GraphElementType mode = GraphElementType.NONE;
	/**
	 * When false, overlapsGeometry returns true, so the overlap reported by OverlapFinder stands
	 * without the exact outline test.
	 */
	private boolean enabled;
	/**
	 * Passed unchanged to OverlapFinder.findOverlaps as its option argument.
	 */
	private Options filter = null;

	/**
	 * The three criteria sets are created on first get; wrapWithPredicates reads edges and nodes
	 * directly, so a set never requested counts as having no criteria.
	 */
	private NodeSet<EditableItem> items;
	private NodeSet<Node2> edges;
	private NodeSet<Component2> nodes;

	public IntersectionFinder() {
		setEnabled(true);
		setMode(GraphElementType.NONE);
		setFilter(Options.ALL);
	}

	//region Searching
	/**
	 * Finds all intersections in the specified graph context.
	 */
	@Nonnull
	public final IntersectionResult findIntersections(@Nonnull final Graph gc) {
		return computeIntersections(gc);
	}

	/**
	 * Finds all intersections in the specified graph context.
	 */
	@Nonnull
	public final CompletionStage<IntersectionResult> findIntersectionsAsync(@Nonnull final Graph gc) {
		// The configuration is read when the supplier runs, not when this method is called, so
		// changes made in between are seen by the search.
		return Promise.supply(new Supplier<IntersectionResult>() {
			@Override
			public IntersectionResult get() {
				return computeIntersections(gc);
			}
		});
	}

	/**
	 * Any RuntimeException raised while searching leaves as an IllegalStateException that keeps
	 * the original message and cause.
	 */
	private IntersectionResult computeIntersections(final Graph gc) {

		try {
			// Either gc itself or a FilteredGraphWrapper; only the wrapper is disposed after the
			// loop.
			final Graph filteredGraph = wrapWithPredicates(gc);
			final CapacityMap labelMap = new CapacityMap<EditableItem, LabelPlacement2>(LabelPlacement2.class);

			labelMap.setValue(LabelPlacement2.NODE_LABEL);

			final Output output = new Output();

			try {
				output.setGraph(filteredGraph);
				output.setLabelTypes(labelMap);

				// The item matcher is stored only when criteria exist, so without them the copier
				// has no data under the key and collectCandidates returns null.
				if (getItems().hasCriteria()) {
					output.put(AFFECTED_ITEMS_KEY, getItems().buildMatcher());
				}
			} catch (final RuntimeException ex) {
				throw unwrap(ex);
			}

			// The copier links each copied element to its original, which toItem relies on to turn
			// overlap records back into graph items.
			final NodeCopier copier = output.build();
			// The raw list holds overlap records whose elements are cast to Listener in the loop
			// below.
			final List results = OverlapFinder.findOverlaps(copier, getFilter(), collectCandidates(copier));
			final ArrayList<IntersectionHit> hits = new ArrayList<IntersectionHit>();
			// Built from the unfiltered gc, so the parent checks see the whole graph even when the
			// search runs on the filtered one.
			final GroupNodeEnlarger enlarger = Bounds.wrap(gc);

			for (Object result : results) {
				final Listener edge = (Listener) result;
				// toItem returns null for an element type it does not recognise; such a null then
				// reaches the relation checks and toGeometry.
				final EditableItem first = toItem(copier, edge.getFirst());
				final EditableItem second = toItem(copier, edge.getSecond());

				try {
					if (passesFilters(gc, enlarger, edge, first, second)) {
						final IntersectionHit hit = new IntersectionHit();

						hit.setEdge(edge);
						hit.setSource(first);
						hit.setTarget(second);

						hits.add(hit);
					}
				} catch (final RuntimeException ex) {
					throw unwrap(ex);
				}
			}

			try {
				// Disposal happens only after all hits are collected, because toItem and the
				// filters still use the copier built from the filtered graph.
				if (filteredGraph instanceof FilteredGraphWrapper) {
					((FilteredGraphWrapper) filteredGraph).dispose();
				}
			} catch (final RuntimeException ex) {
				throw unwrap(ex);
			}

			final IntersectionResult result = new IntersectionResult();

			// The count always equals the number of hits kept after filtering, not the number of
			// raw overlaps.
			result.setCount(hits.size());
			result.setHits(LazySequence.fromList(hits));

			return result;
		} catch(RuntimeException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Both checks must pass; the outlines are only built when the relation check keeps the pair.
	 */
	private boolean passesFilters(
			final Graph gc, final GroupNodeEnlarger enlarger, final Listener edge,
			final EditableItem first, final EditableItem second) {
		try {
			if (!matchesEdge(gc, enlarger, edge, first, second)) {
				return false;
			}

			if (!overlapsGeometry(first, second)) {
				return false;
			}

			return true;
		} catch(final RuntimeException ex) {
			throw unwrap(ex);
		}
	}

	/**
	 * Dispatches on the overlap kind; any kind other than 0, 3, 4 and 5 falls through and the pair
	 * is kept.
	 */
	private boolean matchesEdge(final Graph gc, final GroupNodeEnlarger enlarger, final Listener edge, final EditableItem first, final EditableItem second) {
		try {
			switch (edge.getKind()) {
				case 0: // Node2 and Node2
					return checkRelation(enlarger, (Node2) first, (Node2) second);
				case 3: // Component2 and Node2
					return checkSegmentPair(gc, enlarger, first, second);
				case 5: // Binding and Component2
					return checkSegmentOrder(first, second);
				case 4: // Binding and Node2
					return checkMixedPair(gc, enlarger, first, second);
			}

			return true;
		} catch(final RuntimeException ex) {
			throw unwrap(ex);
		}
	}

	/**
	 * Needs both outlines: if either item yields no outline, the pair is rejected while the exact
	 * test is enabled.
	 */
	private boolean overlapsGeometry(final EditableItem first, final EditableItem second) {
		try {
			if (!getEnabled()) {
				return true;
			}
		} catch(final RuntimeException ex) {
			throw unwrap(ex);
		}

		final Path left = toGeometry(first);
		final Path right = toGeometry(second);

		try {
			try {
				// Passes 0.0 as the second argument to intersectsPath.
				return (left != null && right != null) && (left.intersectsPath(right, 0.0));
			} catch (final RuntimeException ex) {
				throw unwrap(ex);
			}
		} catch(final RuntimeException ex) {
			throw unwrap(ex);
		}
	}

	/**
	 * Picks an outline by item type: a Node2 uses its Clipper outline, or else a rectangle of
	 * getPointView. A Component2 uses its ShapeFactory2 port model, or else one from a freshly
	 * created EndpointStyle. A Binding uses a rectangle at its label position. Any other type
	 * gives null.
	 */
	@Nullable
	private static Path toGeometry(final EditableItem first) {
		Path result = null;

		if (first instanceof Node2) {
			final Clipper clipper = first.lookup(Clipper.class);

			if (clipper != null) {
				result = clipper.createOutline();
			}

			// Covers both a missing Clipper and a Clipper that returns no outline.
			if (result == null) {
				result = new Path(5);
				result.appendRectangle(((Node2) first).getPointView(), false);
			}
		} else if (first instanceof Component2) {
			final ShapeFactory2 generator = first.lookup(ShapeFactory2.class);

			if (generator != null) {
				result = generator.getPortModel();
			} else {
				final EndpointStyle en = new EndpointStyle();

				result = en.getStyleProvider().createHandler((Component2) first, en).getPortModel();
			}
		} else if (first instanceof Binding) {
			result = new Path(5);
			result.appendRectangle(ControlFlags.getLabelPosition((Binding) first), false);
		}

		return result;
	}

	/**
	 * Keeps every Node2 pair when the mode contains NODE. For example, a mode of NODE|EDGE gives
	 * NODE from and(NODE), so the method returns true at once.
	 */
	private boolean checkRelation(
			final GroupNodeEnlarger enlarger,
			final Node2 first, final Node2 second
	) {
		try {
			if (GraphElementType.NODE.equals(getMode().and(GraphElementType.NODE))) {
				return true;
			}

			try {
				// The parent test runs in both argument orders, so the result does not depend on
				// which item came first in the record.
				if (enlarger.haveCommonParent(first, second)) {
					return false;
				}

				if (enlarger.haveCommonParent(second, first)) {
					return false;
				}
			} catch (final RuntimeException ex) {
				throw unwrap(ex);
			}

			return true;
		} catch(final RuntimeException ex) {
			throw unwrap(ex);
		}
	}

	/**
	 * Accepts the pair in either order; whichever argument is a Component2 is treated as such, and
	 * the other argument is cast to the other type.
	 */
	private boolean checkSegmentPair(final Graph gc, final GroupNodeEnlarger enlarger,
			final EditableItem first, final EditableItem second
	) {
		try {
			// An EDGE flag in the mode keeps the pair before any source or target check.
			if (GraphElementType.EDGE.equals(getMode().and(GraphElementType.EDGE))) {
				return true;
			}

			Component2 c2 = null;

			try {
				if (first instanceof Component2) {
					c2 = (Component2) first;
				} else {
					c2 = (Component2) second;
				}
			} catch (final RuntimeException ex) {
				throw unwrap(ex);
			}

			Node2 n2 = null;

			try {
				if (first instanceof Node2) {
					n2 = (Node2) first;
				} else {
					n2 = (Node2) second;
				}
			} catch (final RuntimeException ex) {
				throw unwrap(ex);
			}

			try {
				// Identity comparison: a Node2 that is the source or target of the Component2 is
				// never reported against it unless the mode holds EDGE.
				if (ControlFlags.getSourceNode(c2) == n2) {
					return false;
				}

				if (ControlFlags.getTargetNode(c2) == n2) {
					return false;
				}
			} catch (final RuntimeException ex) {
				throw unwrap(ex);
			}

			// Past the endpoint test, a NODE flag skips the parent checks.
			if (GraphElementType.NODE.equals(getMode().and(GraphElementType.NODE))) {
				return true;
			}

			try {
				// A Node2 absent from the unfiltered graph skips the parent checks and is kept.
				if (!gc.containsItem(n2)) {
					return true;
				}

				if (enlarger.haveCommonParent(ControlFlags.getSourceNode(c2), n2)) {
					return false;
				}

				if (enlarger.haveCommonParent(ControlFlags.getTargetNode(c2), n2)) {
					return false;
				}
			} catch (final RuntimeException ex) {
				throw unwrap(ex);
			}

			return true;
		} catch(final RuntimeException ex) {
			throw unwrap(ex);
		}
	}

	/**
	 * Drops the pair only when the Binding's owner is that very Component2 and the mode holds
	 * neither LABEL nor EDGE_LABEL; bindings owned by anything else are kept.
	 */
	private boolean checkSegmentOrder(
			final EditableItem first,
			final EditableItem second
	) {
		try {
			Binding b2 = null;

			try {
				if (first instanceof Binding) {
					b2 = (Binding) first;
				} else {
					b2 = (Binding) second;
				}
			} catch (final RuntimeException ex) {
				throw unwrap(ex);
			}

			Component2 c2 = null;

			try {
				if (first instanceof Binding) {
					c2 = (Component2) second;
				} else {
					c2 = (Component2) first;
				}
			} catch (final RuntimeException ex) {
				throw unwrap(ex);
			}

			boolean allowed = false;

			try {
				if (b2.getOwner() instanceof Component2) {
					// Either flag allows a binding to overlap its own owner.
					if (GraphElementType.LABEL.equals(getMode().and(GraphElementType.LABEL))) {
						allowed = true;
					} else if (GraphElementType.EDGE_LABEL.equals(getMode().and(GraphElementType.EDGE_LABEL))) {
						allowed = true;
					}

					if (!allowed) {
						if (b2.getOwner() == c2) {
							return false;
						}
					}
				}
			} catch (final RuntimeException ex) {
				throw unwrap(ex);
			}

			return true;
		} catch(final RuntimeException ex) {
			throw unwrap(ex);
		}
	}

	/**
	 * Handles a Binding against a Node2, with rules chosen by the type of the binding's owner. The
	 * mode's LABEL flag, or the owner-specific NODE_LABEL, EDGE_LABEL or PORT_LABEL flag, keeps
	 * the pair outright. Otherwise owner and parent relations drop it, and owners of any other
	 * type are kept.
	 */
	private boolean checkMixedPair(
			final Graph gc, final GroupNodeEnlarger enlarger,
			final EditableItem first, final EditableItem second
	) {
		try {
			Binding b2 = null;

			try {
				if (first instanceof Binding) {
					b2 = (Binding) first;
				} else {
					b2 = (Binding) second;
				}
			} catch (final RuntimeException ex) {
				throw unwrap(ex);
			}

			Node2 n2 = null;

			try {
				if (first instanceof Binding) {
					n2 = (Node2) second;
				} else {
					n2 = (Node2) first;
				}
			} catch (final RuntimeException ex) {
				throw unwrap(ex);
			}

			try {
				if (b2.getOwner() instanceof Node2) {
					boolean strict = false;

					if (GraphElementType.LABEL.equals(getMode().and(GraphElementType.LABEL))) {
						strict = true;
					} else if (GraphElementType.NODE_LABEL.equals(getMode().and(GraphElementType.NODE_LABEL))) {
						strict = true;
					}

					if (strict) {
						return true;
					}

					try {
						// A binding never counts as overlapping the Node2 that owns it.
						if (b2.getOwner() == n2) {
							return false;
						}
					} catch (final RuntimeException ex) {
						throw unwrap(ex);
					}

					if (!gc.containsItem(n2)) {
						return true;
					}

					try {
						// Kept only when the owner and the Node2 have no common parent; otherwise
						// the pair falls through to false.
						if (!enlarger.haveCommonParent((Node2) b2.getOwner(), n2)) {
							return true;
						}
					} catch (final RuntimeException ex) {
						throw unwrap(ex);
					}

					return false;
				} else if (b2.getOwner() instanceof Component2) {
					boolean strict = false;

					if (GraphElementType.LABEL.equals(getMode().and(GraphElementType.LABEL))) {
						strict = true;
					} else if (GraphElementType.EDGE_LABEL.equals(getMode().and(GraphElementType.EDGE_LABEL))) {
						strict = true;
					}

					if (strict) {
						return true;
					}

					if (!gc.containsItem(n2)) {
						return true;
					}

					try {
						// Drops the pair when either end of the owning Component2 shares a parent
						// with the Node2.
						if (enlarger.haveCommonParent(ControlFlags.getSourceNode((Component2) b2.getOwner()), n2) ||
								enlarger.haveCommonParent(ControlFlags.getTargetNode((Component2) b2.getOwner()), n2)) {
							return false;
						}
					} catch (final RuntimeException ex) {
						throw unwrap(ex);
					}

					return true;
				} else if (b2.getOwner() instanceof Endpoint2) {
					boolean strict = false;

					if (GraphElementType.LABEL.equals(getMode().and(GraphElementType.LABEL))) {
						strict = true;
					} else if (GraphElementType.PORT_LABEL.equals(getMode().and(GraphElementType.PORT_LABEL))) {
						strict = true;
					}

					if (strict) {
						return true;
					}

					if (!gc.containsItem(n2)) {
						return true;
					}

					try {
						// The owner of the binding's owner decides; only a Node2 there is tested
						// for a common parent, and any other type keeps the pair.
						final Endpoint ep = ((Endpoint2) b2.getOwner()).getOwner();

						if (ep instanceof Node2) {
							if (enlarger.haveCommonParent((Node2) ep, n2)) {
								return false;
							}
						} else {
							return true;
						}
					} catch (final RuntimeException ex) {
						throw unwrap(ex);
					}

					return true;
				} else {
					return true;
				}
			} catch(final RuntimeException ex) {
				throw unwrap(ex);
			}
		} catch(final RuntimeException ex) {
			throw unwrap(ex);
		}
	}

	/**
	 * Lists copied elements the item matcher accepts, in this order: each node and then its ports,
	 * then each edge and then its labels. It returns null when the copier holds no matcher and an
	 * empty list when nothing matches; both go unchanged to findOverlaps.
	 */
	@Nullable
	private static ArrayList<Object> collectCandidates(final NodeCopier copier) {
		ArrayList<Object> result = null;
		final Reader affected = copier.getDataProvider(AFFECTED_ITEMS_KEY);

		if (affected != null) {
			result = new ArrayList<Object>();

			for (app.graph2.Node2 child : copier.getNodeArray()) {
				boolean match = false;

				try {
					match = affected.readBoolean(child);

					if (match) {
						result.add(child);
					}
				} catch (final RuntimeException ex) {
					throw unwrap(ex);
				}

				for (EdgeRoute route : copier.getPorts(child)) {
					try {
						match = affected.readBoolean(route);

						if (match) {
							result.add(route);
						}
					} catch (final RuntimeException ex) {
						throw unwrap(ex);
					}
				}
			}

			for (Edge child : copier.getEdgeArray()) {
				boolean match = false;

				try {
					match = affected.readBoolean(child);

					if (match) {
						result.add(child);
					}
				} catch (final RuntimeException ex) {
					throw unwrap(ex);
				}

				for (SpanProvider label : copier.getLabels(child)) {
					try {
						match = affected.readBoolean(label);

						if (match) {
							result.add(label);
						}
					} catch (final RuntimeException ex) {
						throw unwrap(ex);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Maps a copied element back to a graph item: copied nodes and edges through getOriginal,
	 * ports and labels through the copier's binding tables. Anything else maps to null.
	 */
	private EditableItem toItem(final NodeCopier copier, final Object first) {
		try {
			if (first instanceof app.graph2.Node2) {
				return (Node2) copier.getOriginal((app.graph2.Node2) first);
			}
		} catch (final RuntimeException ex) {
			throw unwrap(ex);
		}

		try {
			if (first instanceof Edge) {
				return (Component2) copier.getOriginal((Edge) first);
			}
		} catch (final RuntimeException ex) {
			throw unwrap(ex);
		}

		if (first instanceof EdgeRoute) {
			// The lookup result is cast without a check, so every EdgeRoute handed here must have
			// a registered binding.
			final Output.EdgeBinding bind = (Output.EdgeBinding) copier.edgeBindings.lookup((EdgeRoute) first);

			return bind.getItem();
		} else if (first instanceof SpanProvider) {
			final Output.LabelBinding bind = (Output.LabelBinding) copier.labelBindings.lookup((SpanProvider) first);

			return bind.getItem();
		} else {
			return null;
		}
	}

	/**
	 * Reads the fields directly rather than through the getters, so no empty set is created just
	 * to test it.
	 */
	private Graph wrapWithPredicates(final Graph gc) {
		boolean wrap = false;
		final boolean matchEdges;
		final boolean matchNodes;

		try {
			matchEdges = (edges != null) && edges.hasCriteria();
		} catch(final RuntimeException ex) {
			throw unwrap(ex);
		}

		try {
			matchNodes = (nodes != null) && nodes.hasCriteria();
		} catch(final RuntimeException ex) {
			throw unwrap(ex);
		}

		try {
			wrap = matchEdges || matchNodes;
		} catch(final RuntimeException ex) {
			throw unwrap(ex);
		}

		try {
			if (!wrap) {
				// With no edge or node criteria the original graph is searched and nothing needs
				// disposing.
				return gc;
			}
		} catch(final RuntimeException ex) {
			throw unwrap(ex);
		}

		final KeyValueAccess<Node2, Boolean> edgeFilter;

		try {
			// Matchers are built once here and captured by the predicates; a null matcher makes
			// its predicate accept everything. For example, with only node criteria, edgeFilter is
			// null and every Node2 passes.
			edgeFilter = matchEdges ? edges.buildMatcher() : null;
		} catch(final RuntimeException ex) {
			throw unwrap(ex);
		}

		final KeyValueAccess<Component2, Boolean> nodeFilter;

		try {
			nodeFilter = matchNodes ? nodes.buildMatcher() : null;
		} catch(final RuntimeException ex) {
			throw unwrap(ex);
		}

		return new FilteredGraphWrapper(
				gc,
				new Predicate<Node2>() {
					@Override
					public boolean test(final Node2 a) {
						return edgeFilter == null || edgeFilter.get(a);
					}
				},
				new Predicate<Component2>() {
					@Override
					public boolean test(final Component2 xc) {
						return nodeFilter == null || nodeFilter.get(xc);
					}
				});
	}
	//endregion

	//region Configuration
	@Nonnull
	@DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = GraphElementType.class, stringValue = "NONE")
	public final GraphElementType getMode() {
		return mode;
	}

	@DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = GraphElementType.class, stringValue = "NONE")
	public final void setMode(@Nonnull final GraphElementType newMode) {
		this.mode = newMode;
	}

	@DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
	public final boolean getEnabled() {
		return this.enabled;
	}

	@DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
	public final void setEnabled(final boolean value) {
		this.enabled = value;
	}

	@Nonnull
	@DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = Options.class, stringValue = "ALL")
	public final Options getFilter() {
		return filter;
	}

	@DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = Options.class, stringValue = "ALL")
	public final void setFilter(@Nonnull final Options newFilter) {
		this.filter = newFilter;
	}

	@Nonnull
	public final NodeSet<EditableItem> getItems() {
		// Creates and stores an empty set on first use, so this never returns null and later calls
		// share the same instance.
		if (items != null) {
			return items;
		}

		return this.items = new NodeSet<EditableItem>();
	}

	public final void setItems(@Nonnull final NodeSet<EditableItem> value) {
		this.items = value;
	}

	public final void addItemFilter(@Nullable KeyValueAccess<EditableItem, Boolean> predicate) {
		// Each item helper delegates to one setter on the lazily created item set; hasCriteria on
		// that set later decides whether an item matcher is stored for the search.
		getItems().setMatcher(predicate);
	}

	public final void addItemPredicate(@Nullable Predicate<EditableItem> predicate) {
		getItems().setPredicate(predicate);
	}

	public final void addItems(@Nullable Iterable<EditableItem> items) {
		getItems().setIterable(items);
	}

	public final void addItem(@Nullable EditableItem item) {
		getItems().setItem(item);
	}

	@Nonnull
	public final NodeSet<Node2> getEdges() {
		// Same lazy pattern as getItems; this set supplies the Node2 predicate of the filtered
		// graph.
		if (edges != null) {
			return edges;
		}

		return this.edges = new NodeSet<Node2>();
	}

	public final void setEdges(@Nonnull final NodeSet<Node2> value) {
		this.edges = value;
	}

	public final void addEdgeFilter(@Nullable KeyValueAccess<Node2, Boolean> predicate) {
		// The edge helpers configure the set that wrapWithPredicates turns into the Node2
		// predicate.
		getEdges().setMatcher(predicate);
	}

	public final void addEdgePredicate(@Nullable Predicate<Node2> predicate) {
		getEdges().setPredicate(predicate);
	}

	public final void addEdges(@Nullable Iterable<Node2> items) {
		getEdges().setIterable(items);
	}

	public final void addEdge(@Nullable Node2 item) {
		getEdges().setItem(item);
	}

	@Nonnull
	public final NodeSet<Component2> getNodes() {
		// Same lazy pattern; this set supplies the Component2 predicate of the filtered graph.
		if (nodes != null) {
			return nodes;
		}

		return this.nodes = new NodeSet<Component2>();
	}

	public final void setNodes(@Nonnull final NodeSet<Component2> value) {
		this.nodes = value;
	}

	public final void addNodeFilter(@Nullable KeyValueAccess<Component2, Boolean> predicate) {
		// The node helpers configure the set that wrapWithPredicates turns into the Component2
		// predicate.
		getNodes().setMatcher(predicate);
	}

	public final void addNodePredicate(@Nullable Predicate<Component2> predicate) {
		getNodes().setPredicate(predicate);
	}

	public final void addNodes(@Nullable Iterable<Component2> items) {
		getNodes().setIterable(items);
	}

	public final void addNode(@Nullable Component2 item) {
		getNodes().setItem(item);
	}
	//endregion

	/**
	 * Returns the given exception unchanged so that callers can rethrow it.
	 */
	private static RuntimeException unwrap(final RuntimeException ex) {
		return ex;
	}

	//region Nested Classes
	public static final class IntersectionResult {
		/**
		 * Created and filled only by computeIntersections through package-private setters; the
		 * constructor is package-private, so outside code only reads results.
		 */
		private LazySequence<IntersectionHit> hits;
		private int count;

		IntersectionResult() {
		}

		@Nonnull
		public final LazySequence<IntersectionHit> getHits() {
			return this.hits;
		}

		final void setHits(@Nonnull final LazySequence<IntersectionHit> value) {
			this.hits = value;
		}

		public final int getCount() {
			return this.count;
		}

		final void setCount(final int value) {
			this.count = value;
		}
	}

	public static final class IntersectionHit {
		/**
		 * Built on the first getGeometries call and cached in this field.
		 */
		private Iterable<app.geometry.Point> geometries;
		private EditableItem source;
		private EditableItem target;
		/**
		 * The overlap record from OverlapFinder; its getResult elements become the hit's geometry
		 * points.
		 */
		private Listener edge;

		IntersectionHit() {
		}

		@Nonnull
		public final EditableItem getSource() {
			return this.source;
		}

		final void setSource(@Nonnull final EditableItem item) {
			this.source = item;
		}

		@Nonnull
		public final EditableItem getTarget() {
			return this.target;
		}

		final void setTarget(@Nonnull final EditableItem item) {
			this.target = item;
		}

		@Nonnull
		public final Iterable<app.geometry.Point> getGeometries() {
			// Maps each element of the record's result, cast to Point, through
			// Mercator.toPlatformPoint, and keeps the mapped iterable for later calls.
			if (geometries == null) {
				geometries = Stream2.select(getEdge().getResult(), new Function<Object, app.geometry.Point>() {
					@Override
					public app.geometry.Point apply(final Object from) {
						return Mercator.toPlatformPoint((Point) from);
					}
				});
			}

			return geometries;
		}

		final Listener getEdge() {
			return this.edge;
		}

		final void setEdge(final Listener value) {
			this.edge = value;
		}
	}
	//endregion
}
