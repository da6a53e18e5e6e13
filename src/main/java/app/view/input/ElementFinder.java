/*
 * Finds the editable graph items under a point by trying a list of element-type steps in order and
 * returning either the first item that matches a step and an optional filter or a lazy sequence of
 * all such items. Candidates come from a location provider that is created on first use. It defers
 * to a provider found in the tool context, or else hit-tests the graph's nodes, edges, bends,
 * ports and labels. Both search paths share matchesStep, which may swap a node or edge candidate
 * for a port or bend found at the point. LookupContext lets context lookups fall back to the
 * canvas input-mode context.
 */
package app.view.input;

import java.util.Collection;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.Binding;
import app.binding.Bounds;
import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.EditableItem;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.binding.GraphElementType;
import app.binding.GraphNode;
import app.binding.Node2;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.util.CollectionUtils;
import app.util.Cursor2;
import app.util.Holder;
import app.util.QueryIterable;
import app.util.Views;
import app.view.Canvas;
import app.view.ElementModel;

class ElementFinder extends AbstractTool {
    
    /**
     * Stays null until getProvider or setProvider is called, so subclasses can supply their own
     * provider through createProvider.
     */
    private LocationProvider<EditableItem> provider;
    
    public ElementFinder() {}
    
    public ElementFinder(@Nonnull Graph graph) {
	super(graph);
    }
    
    public ElementFinder(@Nonnull ElementModel selectionRoot, @Nonnull Graph graph) {
	super(selectionRoot, graph);
    }

    /**
     * @return the provider
     */
    @Nonnull
    public final LocationProvider<EditableItem> getProvider() {
	// The default is built lazily here, and later calls reuse the same instance.
	if(this.provider == null)
	    this.provider = this.createProvider();
	return this.provider;
    }

    /**
     * @param provider the provider to set
     */
    public final void setProvider(@Nonnull LocationProvider<EditableItem> provider) {
	this.provider = provider;
    }
    
    @Nullable
    public EditableItem findFirst(@Nonnull Point p, @Nonnull GraphElementType[] steps, @Nullable Predicate<EditableItem> filter, ToolContext lookup) {
	Point local = p;
	// try to find potential candidates in the scope
	Cursor2<EditableItem> candidatesCursor = CollectionUtils.cursorOf(this.getProvider().locate(lookup, local));
	ToolContext wrapLookup = this.wrapLookup();
	for(GraphElementType step : steps) {
	    // Rewinds the candidates, because the previous step's pass consumed the cursor.
	    candidatesCursor.reset();
	    while(candidatesCursor.moveNext()) {
		// The Holder lets matchesStep replace the candidate with a port or bend it finds at the
		// point. The filter tests that replacement, and the replacement is what gets returned.
		Holder<EditableItem> item = new Holder<EditableItem>(candidatesCursor.current());
		boolean matched = matchesStep(item.value, step, local, item, wrapLookup);
		if(matched && (filter == null || filter.test(item.value)))
		    return item.value;
	    }
	    
	}

	return null;
    }
    
    /**
     * Wraps this tool's context in a LookupContext, so lookups it cannot answer fall back to the
     * canvas context.
     */
    final ToolContext wrapLookup() {
	return new LookupContext(this.getContext());
    }
    
    @Nonnull
    public QueryIterable<EditableItem> iterate(
	    @Nonnull Point p, GraphElementType[] steps
	    , @Nullable Predicate<EditableItem> filter
	    , @Nonnull ToolContext lookup) {
	// Nothing is located here; each call to iterator2 on the result asks the provider again.
	return new MatchIterable(this, p, steps, filter, lookup);
    }
    
    /**
     * A step is a flag set, and step.and(X).equals(X) holds only when every flag of X is in step.
     * If step covers all flags, every candidate matches and is left unchanged. Node2 is tested
     * before Component2, so a candidate that is both is handled as a node.
     */
    private static boolean matchesStep(EditableItem candidate, @Nonnull GraphElementType step
	    , @Nonnull Point local
	    , Holder<EditableItem> item
	    , ToolContext lookup) {
	// test that all elements can pass
	if(GraphElementType.ALL.equals(step.and(GraphElementType.ALL)))
	    return true; // always match

	if(candidate instanceof Node2) {
	    // A port at the point is searched for only when the step includes PORT and a lookup is
	    // given. A port that is found replaces the node and matches. Otherwise the node matches
	    // only if the step also includes NODE.
	    if(GraphElementType.PORT.equals(step.and(GraphElementType.PORT)) && lookup != null) {
		ItemFinder finder = ((Node2)candidate).lookup(ItemFinder.class);
		if(finder != null) {
		    Endpoint2 port = finder.findItemAt(lookup, local);
		    if(port != null) {
			// record port
			item.value = port;
			return true;
		    }
		}
	    }
	    // check node match in the end
	    return GraphElementType.NODE.equals(step.and(GraphElementType.NODE));
	    
	} else if(candidate instanceof Component2) {
	    // Mirrors the node case: a bend found by the edge's CellLookup replaces the edge. Without
	    // one, the edge matches only if the step includes EDGE.
	    if(GraphElementType.BEND.equals(step.and(GraphElementType.BEND)) && lookup != null) {
		CellLookup cellLookup = ((Component2)candidate).lookup(CellLookup.class);
		if(cellLookup != null) {
		    GraphNode bend = cellLookup.cellAt(lookup, local);
		    if(bend != null) {
			// record bend
			item.value = bend;
			return true;
		    }
		}
	    }
	    
	    return GraphElementType.EDGE.equals(step.and(GraphElementType.EDGE));
	}
	else if(candidate instanceof Binding) {
	    Binding b = (Binding)candidate;
	    // A label matches by its owner's type; a label whose owner is none of these three types
	    // never matches.
	    if(b.getOwner() instanceof Node2) {
		return GraphElementType.NODE_LABEL.equals(step.and(GraphElementType.NODE_LABEL));
	    }
	    else if(b.getOwner() instanceof Component2) {
		return GraphElementType.EDGE_LABEL.equals(step.and(GraphElementType.EDGE_LABEL));
	    }
	    else if(b.getOwner() instanceof Endpoint2) {
		return GraphElementType.PORT_LABEL.equals(step.and(GraphElementType.PORT_LABEL));
	    }
	    return false;
	}
	else if(candidate instanceof Endpoint2) {
	    return GraphElementType.PORT.equals(step.and(GraphElementType.PORT));
	}
	else if(candidate instanceof GraphNode) {
	    return GraphElementType.BEND.equals(step.and(GraphElementType.BEND));
	}
	return false;
    }

    @Nonnull
    protected LocationProvider<EditableItem> createProvider() {
	// The default provider collects candidates of every type, so the actual filtering by step is
	// left to matchesStep.
	return new CandidateSource(this, GraphElementType.ALL);
    }
    
    /**
     * Default candidate provider: delegates to a provider found in the context,
     * otherwise collects candidates from the graph.
     */
    private static class CandidateSource implements LocationProvider<EditableItem> {

	/**
	 * Supplies the graph and selection root consulted while collecting.
	 */
	private final ElementFinder owner;
	private final GraphElementType step;
	
	public CandidateSource(ElementFinder owner, @Nonnull GraphElementType step) {
	    super();
	    this.owner = owner;
	    this.step = step;
	}
	
	@Override
	public final QueryIterable<EditableItem> locate(ToolContext lookup, @Nonnull Point p) {
	    // A provider found in the context takes precedence; the graph is scanned only when none is
	    // found.
	    LocationProvider<EditableItem> provider = lookup.lookup(LocationProvider.class);
	    if(provider != null) {
		return provider.locate(lookup, p);
	    }
	    else {
		return this.collectFrom(p, lookup);
	    }
	}
	
	/**
	 * Candidates are gathered in a fixed order: nodes, then edges with their bends, then ports and
	 * labels, then bends. That order is the order in which matching later visits them.
	 */
	private QueryIterable<EditableItem> collectFrom(@Nonnull Point p, ToolContext lookup) {
	    Collection<EditableItem> candidates = new java.util.ArrayList<EditableItem>();
	
	    Graph graph = this.owner.getGraph();
	    GraphElementType step = this.step;
	    
	    if(GraphElementType.NODE.equals(step.and(GraphElementType.NODE))) {
			QueryIterable<Node2> graphNodes;
			// When the graph has an enlargeable group, the nodes come from Bounds' ordered
			// descendant walk instead of the plain node list.
			if(Bounds.wrap(graph).hasEnlargeableGroup()) {
			    graphNodes = Bounds.wrap(graph).getDescendantsInOrder(null);
			}
			else {
			    graphNodes = graph.getNodes();
			}
			this.addMatching(p, graphNodes, candidates, lookup);
	    }
	    // Edges are scanned only when a selection root is set, which matches the rule in
	    // addMatching.
	    if (GraphElementType.EDGE.equals(step.and(GraphElementType.EDGE)) && this.owner.getSelectionRoot() != null) {
		// The context's hit-test radius is reused as the distance tolerance for bend locations.
		double tolerance = lookup.getHitTestRadius(); 
		// traverse edges and find one under cursor
		for(Component2 edge : graph.getEdges()) {
		    HitTester2 hitTester = edge.lookup(HitTester2.class);
		    if(hitTester != null && hitTester.accepts(lookup, p)) {
			candidates.add(edge);
		    }
		    
		    // bend points are matched together with edges
		    if(GraphElementType.BEND.equals(step.and(GraphElementType.BEND))) {
			CellLookup cellLookup = edge.lookup(CellLookup.class);
			if(cellLookup != null) {
			    GraphNode bend = cellLookup.cellAt(lookup, p);
			    if(bend != null) {
				candidates.add(bend);
			    }
			}
			
			// search potential bend point under cursor
			for(GraphNode bend : edge.getChildren()) {
			    boolean match = p.isNear(PointUtils.toPoint(bend.getLocation()), tolerance);
			    if(match) candidates.add(bend);
			}
		    }
		}
	    }
	    // Each of these four types is collected only when the step contains all of its flags.
	    for(GraphElementType func : new GraphElementType[] { GraphElementType.PORT, GraphElementType.NODE_LABEL, GraphElementType.EDGE_LABEL, GraphElementType.PORT_LABEL }) {
		if(step.and(func).equals(func)) {
		    this.addMatching(p, ControlFlags.getItemsByType(graph, func), candidates, lookup);
		}
	    }
	    
	    // BEND
	    if(GraphElementType.BEND.equals(step.and(GraphElementType.BEND))) {
		double tolerance = lookup.getHitTestRadius(); 
		for(Component2 edge : graph.getEdges()) {
		    this.addMatching(p, edge.getChildren(), candidates, lookup);
		    // also search directly by bend location
		    for(GraphNode child : edge.getChildren()) {
			boolean match = p.isNear(PointUtils.toPoint(child.getLocation()), tolerance);
			if(match) candidates.add(child);
		    }
		}
	    }
	    return Views.asQuery(candidates);
	}
	
	/**
	 * Adds nothing when the owner has no selection root. Items that have no HitTester2, or whose
	 * tester rejects the point, are skipped.
	 */
	private <T extends EditableItem> void addMatching(
		@Nonnull Point p
		, Iterable<T> source
		, Collection<EditableItem> candidates, ToolContext lookup) {
	    // skip if root is missing
	    if(this.owner.getSelectionRoot() == null) return;

	    for(T item : source) {
		HitTester2 hitTester = item.lookup(HitTester2.class);
		if(hitTester != null && hitTester.accepts(lookup, p)) {
		    candidates.add(item);
		}
	    }
	}
    }

    /**
     * Holds the query arguments, so that each iterator2 call starts a fresh search from the
     * provider.
     */
    static final class MatchIterable implements QueryIterable<EditableItem> {
	
	private final ElementFinder owner;
	private final Point scope;
	private final GraphElementType[] steps;
	private final Predicate<EditableItem> filter;
	private final ToolContext lookup;
	
	public MatchIterable(ElementFinder owner, @Nonnull Point scope, GraphElementType[] steps, Predicate<EditableItem> filter, ToolContext lookup) {
	    super();
	    this.owner = owner;
	    this.scope = scope;
	    this.steps = steps;
	    this.filter = filter;
	    this.lookup = lookup;
	}

	@Override
	public final Cursor2<EditableItem> iterator2() {
	    Cursor2<EditableItem> initialCursor = CollectionUtils.cursorOf(this.owner.getProvider().locate(this.lookup, this.scope));
	    return new MatchIterator(initialCursor, this.scope, this.steps, this.filter, this.lookup);
	}
	
	/**
	 * Walks the steps in the outer loop and the candidates in the inner loop, like findFirst, but
	 * yields every match. An item that matches several steps is yielded once per step. Here
	 * matchesStep receives the caller's lookup unwrapped.
	 */
	static class MatchIterator implements Cursor2<EditableItem>, java.util.Iterator<EditableItem> {

	    private final Cursor2<EditableItem> baseCursor;
	    private final Point scope;
	    private final Predicate<EditableItem> filter;
	    private EditableItem current;
	    private final Cursor2 stepCursor;
	    private GraphElementType step = GraphElementType.NONE;
	    private final ToolContext lookup;
	    private boolean fetched;
	    private boolean hasCurrent;
	    
	    public MatchIterator(Cursor2<EditableItem> baseCursor, @Nonnull Point scope, GraphElementType[] steps, Predicate<EditableItem> filter, ToolContext lookup) {
		super();
		this.baseCursor = baseCursor;
		this.scope = scope;
		this.filter = filter;
		// create step cursor
		this.stepCursor = CollectionUtils.cursorOf(Views.asList(steps));
		// Loads the first step ahead of time. With no steps, the step is NONE, so moveNext returns
		// false at once.
		if(this.stepCursor.moveNext()) {
		    this.step = (GraphElementType)this.stepCursor.current();
		}
		else {
		    this.step = GraphElementType.NONE;
		}
		this.lookup = lookup;
	    }

	    @Override
	    public final void dispose() {
		this.baseCursor.dispose();
	    }

	    @Override
	    public final boolean moveNext() {
		// check whether base cursor has next item 
		while(!GraphElementType.NONE.equals(this.step) && this.baseCursor.moveNext()) {
		    Holder<EditableItem> item = new Holder<EditableItem>(this.baseCursor.current());
		    // if item matches step conditions
		    if(matchesStep(item.value, this.step, this.scope, item, this.lookup)
			&& (this.filter == null || this.filter.test(item.value))) {
			// set as current and return
			this.current = item.value;
			return true;
		    }
		}
		if(this.stepCursor.moveNext()) {
		    this.baseCursor.reset();
		    this.step = (GraphElementType)this.stepCursor.current();
		    return this.moveNext();
		}
		return false;
	    }

	    @Override
	    public final void reset() {
		// Restores the state right after construction: candidates rewound and the first step
		// loaded again.
		this.baseCursor.reset();
		// reset steps
		this.stepCursor.reset();
		if(this.stepCursor.moveNext()) {
		    this.step = (GraphElementType)this.stepCursor.current();
		}
		else {
		    this.step = GraphElementType.NONE;
		}
	    }

	    @Override
	    public final EditableItem current() {
		return this.current;
	    }

	    public final Object getCurrent() {
		return this.current;
	    }

	    @Override
	    public EditableItem next() {
		if(!this.fetched) {
		    this.fetched = true;
		    this.hasCurrent = this.moveNext();
		}
		if(this.hasCurrent) {
		    this.fetched = false;
		    return this.current();
		}
		throw new java.util.NoSuchElementException();
	    }

	    @Override
	    public boolean hasNext() {
		if(!this.fetched) {
		    this.fetched = true;
		    this.hasCurrent = this.moveNext();
		}
		return this.hasCurrent;
	    }
	    
	    @Override
	    public void remove() {
		throw new UnsupportedOperationException();
	    }
	}
    }
    
    /**
     * Wraps a {@link ToolContext} and falls back to the canvas context
     * for lookups the wrapped context cannot answer.
     */
    static final class LookupContext implements ToolContext {
	@Nonnull
	private final ToolContext lookup;

	public LookupContext(@Nonnull ToolContext lookup) {
	    super();
	    this.lookup = lookup;
	}

	@Override
	public final <TLookup> TLookup lookup(Class<TLookup> clazz) {
	    
	    if(clazz == ToolContext.class) return clazz.cast(lookup);
	    
	    TLookup result = lookup.lookup(clazz);
	    if(result != null) return result;
	    
	    if(clazz == InputMode.class) {
		return clazz.cast(this.lookup.getState());
	    }
	    
	    return this.lookup.getCanvas() != null 
		    ? this.lookup.getCanvas().getInputModeContext().lookup(clazz) 
		    : null;
	}

	@Override
	public final double getZoom() {
	    return this.lookup.getZoom();
	}

	@Override
	public final double getScale() {
	    // Unlike getZoom, scale and hit radius come from the canvas input-mode context. Without a
	    // canvas they fall back to 1.0 and 3.0 respectively.
	    return this.lookup.getCanvas() != null ? this.lookup.getCanvas().getInputModeContext().getScale() : 1.0; 
	}

	@Override
	public final double getHitTestRadius() {
	    return this.lookup.getCanvas() != null ? this.lookup.getCanvas().getInputModeContext().getHitTestRadius() : 3.0; 
	}

	@Override
	public final Canvas getCanvas() {
	    return this.lookup.getCanvas();
	}

	@Override
	public final InputMode getState() {
	    return this.lookup.getState();
	}
	
    }
}
