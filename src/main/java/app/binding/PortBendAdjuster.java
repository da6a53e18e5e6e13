/*
 * Keeps the bends next to a moved port lined up with it during orthogonal edge editing, wrapping a
 * ToolContext that it also hands to the bend handles. Each factory checks the ItemFlags router,
 * gathers orthogonally edited edges through addNodeEdges and register, and returns null when
 * nothing was collected. For every adjacent bend, addPortBend links it to the port through the
 * router and stores a BendEntry, which updateBends, commitBends and restoreBends then push to its
 * Handle. Instances built with adjusting set wait for the router's initialization event before
 * running adjustPort.
 */
package app.binding;

import app.geometry.AnchorLocation;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.util.ChangeListener;
import app.util.EventArgs;
import app.util.ListEnumerable;
import app.util.Marker;
import app.util.NullSafeSet;
import app.util.Sequences;
import app.util.Stream2;
import app.util.Symbol;
import app.view.Canvas;
import app.view.input.AbstractInputMode2;
import app.view.input.MoveConstraint2;
import app.view.input.SegmentEdge;
import app.view.input.ChainNode;
import app.view.input.ContextHolder;
import app.view.input.DrawContext;
import app.view.input.EditRecorder;
import app.view.input.Handle;
import app.view.input.InputMode;
import app.view.input.ItemFlags;
import app.view.input.LineOrientation;
import app.view.input.ModeEventListener;
import app.view.input.BoundsHandler;
import app.view.input.ModelItemAdapter;
import app.view.input.ToolContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Helper class that adjusts the bends next to the ports of the connected edges.
 */
@Deprecated
@Marker
public final class PortBendAdjuster implements ToolContext {
    private final ToolContext context;
    /**
     * Edge-editing service from the context: supplies segment orientations, links bends to ports,
     * prepares runnables and raises the initialization event.
     */
    private final ItemFlags router;
    /**
     * When true, the constructor subscribes to the initialization event, addPortBend skips route
     * preparation and hands links to a DrawContext, and addNodeEdges leaves adjustPort to
     * onInitialized.
     */
    private final boolean adjusting;
    /**
     * Entries driven by updateBends, commitBends and restoreBends in insertion order.
     */
    private final ArrayList<BendEntry> portBends = new ArrayList<>();
    /**
     * Port and edge pairs stored by register and replayed through adjustPort in onInitialized;
     * isEmpty also counts them.
     */
    private final ArrayList<EdgeEntry> edgeEntries = new ArrayList<>();
    /**
     * Runnables returned by router.prepare in addPortBend; commitBends runs them once and then
     * empties the list.
     */
    private ArrayList<Runnable> pendingRunnables = new ArrayList<Runnable>();
    /**
     * Ports already expanded by addNodeEdges; ends the recursion through register when ports on
     * edges lead back to an earlier port.
     */
    private HashSet<Endpoint> visitedNodes = new HashSet<Endpoint>();
    /**
     * Compared with == inside createListener, so only this symbol routes events to onInitialized.
     */
    static final Symbol EDITING_INIT_KEY = Symbol.intern("com.yworks.yfiles.graph.AdjustPortAdjacentBendsContext#EditingContextOnInitialized(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)yWorks.Controls.Input.InputModeEventArgs");

    /**
     * Used by createForBend: adjusting is false, the router is begun with the dragged location and
     * its effective state, and the bend entry for the given end is added at once, including its
     * prepared route.
     */
    private PortBendAdjuster(@Nonnull ToolContext context,
                             ItemFlags router,
                             BoundsHandler dragInfo,
                             boolean atStart,
                             Component2 edge) {
        this.context = context;
        this.router = router;
        adjusting = false;
        router.begin(dragInfo, dragInfo.getEffectiveState());
        addPortBend(dragInfo, atStart, edge);
    }

    /**
     * Wraps onInitialized in a listener chain keyed by the given symbol; with any other key, a
     * fired event throws IllegalArgumentException. A new chain is built on each call, including
     * the ones passed to removeListener.
     */
    static ChangeListener.ListenerChain<ContextHolder> createListener(final PortBendAdjuster context,
                                                                      Symbol key) {
        return new ChangeListener.ListenerChain<>(context, key, new ChangeListener<ContextHolder>() {
            @Override
            public void onChanged(Object caller, ContextHolder data) {
                try {
                    if (key == EDITING_INIT_KEY) {
                        context.onInitialized(caller, data);
                        return;
                    }
                } catch (IllegalArgumentException e) {
                    throw unwrapException(e);
                }

                throw new IllegalArgumentException();
            }

            private static IllegalArgumentException unwrapException(IllegalArgumentException exception) {
                return exception;
            }
        });
    }

    /**
     * Used by createForNode and createForEdgeWith; with adjusting true it subscribes to the router
     * so adjustPort runs later from onInitialized.
     */
    private PortBendAdjuster(@Nonnull ToolContext context, ItemFlags router, boolean adjusting) {
        this.context = context;
        this.router = router;
        this.adjusting = adjusting;
        if (adjusting) {
            router.addListener(createListener(this, EDITING_INIT_KEY));
        }

    }

    /**
     * Runs after the router has initialized: it unsubscribes, then creates bend entries for each
     * stored edge entry through adjustPort. The entries are cleared only when the loop ends
     * normally; a non-null guard token returns after the first.
     */
    private void onInitialized(Object sender, EventArgs e) {
        router.removeListener(createListener(this, EDITING_INIT_KEY));
        String marker = ControlFlags.getGuardToken();
        Iterator iterator = edgeEntries.iterator();
        String currentMarker = marker;

        while (iterator.hasNext()) {
            EdgeEntry pair = (EdgeEntry) iterator.next();
            Component2[] bends = pair.bends;
            this.adjustPort(pair.edge, bends);
            if (currentMarker != null) {
                return;
            }
            if (currentMarker != null) {
                break;
            }
        }

        edgeEntries.clear();
    }

    /**
     * Matches the port's layout by reference against each edge's head and tail, so an edge with
     * both ends on this port gets an entry for each end. Only the first edge is handled when the
     * guard token is non-null.
     */
    final void adjustPort(ModelItemAdapter port, Component2[] componentNodes) {
        Component2[] edges = componentNodes;
        String marker = ControlFlags.getGuardToken();
        int length = edges.length;
        String currentMarker = marker;
        int i = 0;

        while (i < length) {
            Component2 edge = edges[i];
            if (edge.getHead() == (Endpoint2) port.getLayout()) {
                this.addPortBend(port, true, edge);
            }

            if (edge.getTail() == (Endpoint2) port.getLayout()) {
                this.addPortBend(port, false, edge);
            }

            i++;
            if (currentMarker != null) {
                break;
            }
        }

    }

    /**
     * Works in two stages: unless adjusting, it builds a partial route for the router to prepare;
     * then it links the bend next to the port and stores a BendEntry. Edges without bends get only
     * the first stage, since no adjacent bend exists.
     */
    private void addPortBend(final ChainNode model, boolean atStartId, final Component2 edge) {
        Handle handle = null;
        String initialMarker = ControlFlags.getGuardToken();
        int position = 0;
        String marker = initialMarker;
        GraphNode owner = null;
        if (!adjusting) {
            ChainNode[] route = null;
            // An edge without bends gets a two-slot route holding only the adapter for the port
            // end; the other slot stays null.
            if (edge.getChildren().size() == 0) {
                if (atStartId) {
                    route = new ChainNode[]{new ModelItemAdapter(edge.getHead(), MoveConstraint2.ARBITRARY_MOVE), null};
                } else {
                    route = new ChainNode[]{null, new ModelItemAdapter(edge.getTail(), MoveConstraint2.ARBITRARY_MOVE)};
                }
            } else if (atStartId) {
                // The orientation of segment 0, the one touching the head, decides whether the
                // first bend is chained after or before the port adapter. A non-orthogonal segment
                // leaves route null, so nothing is prepared.
                LineOrientation ori = this.router.getOrientation(edge, 0);
                if (ori == LineOrientation.HORIZONTAL) {
                    // Only slots 0 and 1 are filled. Example: with 3 bends the array has 5 slots,
                    // and slots 2 to 4 stay null.
                    route = new ChainNode[edge.getChildren().size() + 2];
                    route[0] = new ModelItemAdapter(edge.getHead(), MoveConstraint2.ARBITRARY_MOVE);
                    SegmentEdge b = new SegmentEdge(edge.getChildren().getAt(0), MoveConstraint2.LINEAR_MOVE);
                    b.setNext(route[0]);
                    route[1] = b;
                } else if (ori == LineOrientation.VERTICAL) {
                    route = new ChainNode[edge.getChildren().size() + 2];
                    route[0] = new ModelItemAdapter(edge.getHead(), MoveConstraint2.ARBITRARY_MOVE);
                    SegmentEdge b = new SegmentEdge(edge.getChildren().getAt(0), MoveConstraint2.LINEAR_MOVE);
                    b.setPrevious(route[0]);
                    route[1] = b;
                }
            } else {
                // At the tail the last segment's index equals the bend count. Example: with 3
                // bends the segment is 3, the tail adapter goes to slot 4 and the last bend to
                // slot 3.
                int size = edge.getChildren().size();
                LineOrientation orientation = this.router.getOrientation(edge, size);
                SegmentEdge bendNode;
                if (orientation == LineOrientation.HORIZONTAL) {
                    route = new ChainNode[edge.getChildren().size() + 2];
                    route[size + 1] = new ModelItemAdapter(edge.getTail(), MoveConstraint2.ARBITRARY_MOVE);
                    bendNode = new SegmentEdge(Sequences.last(edge.getChildren()), MoveConstraint2.LINEAR_MOVE);
                    bendNode.setNext(route[size + 1]);
                    route[size] = bendNode;
                } else if (orientation == LineOrientation.VERTICAL) {
                    route = new ChainNode[edge.getChildren().size() + 2];
                    route[size + 1] = new ModelItemAdapter(edge.getTail(), MoveConstraint2.ARBITRARY_MOVE);
                    bendNode = new SegmentEdge(Sequences.last(edge.getChildren()), MoveConstraint2.LINEAR_MOVE);
                    bendNode.setPrevious(route[size + 1]);
                    route[size] = bendNode;
                }
            }

            // The router may return no runnable; any it returns waits for commitBends.
            if (route != null) {
                Runnable runnable = this.router.prepare(this.context, edge, route);
                if (runnable != null) {
                    this.pendingRunnables.add(runnable);
                }
            }
        }

        // Picks the bend next to the port and the index of the segment between them: 0 for the
        // first bend, or the bend count for the last.
        if (atStartId && edge.getChildren().size() > 0) {
            owner = edge.getChildren().getAt(0);
            handle = owner.lookup(Handle.class);
            position = 0;
        } else if (!atStartId && edge.getChildren().size() > 0) {
            owner = edge.getChildren().getAt(edge.getChildren().size() - 1);
            handle = owner.lookup(Handle.class);
            position = edge.getChildren().size();
        }

        // A bend with no Handle gets no entry.
        if (handle != null) {
            ChainNode linked = null;
            MoveConstraint2 side;
            // A vertical segment puts the port in the router's second link slot with
            // LINEAR_MOVE_X, and a horizontal one uses the third slot with LINEAR_MOVE_Y. A
            // non-orthogonal segment is linked only when the guard token is non-null.
            switch (this.router.getOrientation(edge, position)) {
                case VERTICAL:
                    side = MoveConstraint2.LINEAR_MOVE_X;
                    linked = this.router.link(owner, model, null);
                    break;
                case HORIZONTAL:
                    side = MoveConstraint2.LINEAR_MOVE_Y;
                    linked = this.router.link(owner, null, model);
                    break;
                default:
                    side = MoveConstraint2.LINEAR_MOVE;
                    if (marker != null) {
                        side = MoveConstraint2.LINEAR_MOVE_X;
                        linked = this.router.link(owner, model, null);
                    }
                    break;
            }

            // Only a successful link creates an entry. In adjusting mode the link also goes to the
            // input mode when that is a DrawContext; it is looked up through the wrapped context
            // because this class's own lookup hides AbstractInputMode2.
            if (linked != null) {
                if (this.adjusting && this.context != null) {
                    AbstractInputMode2 target;
                    DrawContext drawContext = (target = this.context.lookup(AbstractInputMode2.class)) instanceof DrawContext ? (DrawContext) target : null;
                    if (drawContext != null) {
                        drawContext.addCollectable(linked);
                    }
                }

                this.addBendEntry(model, handle, side);
            }
        }

    }

    /**
     * attach runs with this wrapper as context and captures the bend's current location; every
     * later pass hands that snapshot back to the handle.
     */
    final void addBendEntry(ChainNode port, Handle bend, @Nonnull MoveConstraint2 side) {
        BendEntry entry = new BendEntry(port, bend, side);
        entry.attach(this);
        this.portBends.add(entry);
    }

    /**
     * Every factory discards an instance for which this holds.
     */
    final boolean isEmpty() {
        return this.edgeEntries.size() == 0 && this.portBends.size() == 0;
    }

    /**
     * Stores the port and edges for onInitialized, then links the bend next to the port at each
     * orthogonal edge end on that port, recording the bend when an EditRecorder exists. Edges that
     * carry their own ports are expanded recursively through addNodeEdges.
     */
    public final void register(@Nonnull ModelItemAdapter port, @Nonnull Component2[] componentNodes) {
        EditRecorder er = this.context.lookup(EditRecorder.class);
        String marker = ControlFlags.getGuardToken();
        this.edgeEntries.add(new EdgeEntry(port, componentNodes));
        String currentMarker = marker;
        Component2[] edges = componentNodes;
        int length = edges.length;
        int i = 0;

        while (i < length) {
            Component2 e = edges[i];
            // Head end: the first bend and segment 0. HORIZONTAL uses the router's third link slot
            // and VERTICAL the second, as in addPortBend; with a non-null guard token a horizontal
            // segment is linked in both slots.
            if ((Endpoint2) port.getLayout() == e.getHead() && e.getChildren().size() > 0) {
                LineOrientation ori = this.router.getOrientation(e, 0);
                if (ori != LineOrientation.NON_ORTHOGONAL) {
                    GraphNode model = e.getChildren().getAt(0);
                    if (er != null) {
                        er.record(model);
                    }

                    if (ori == LineOrientation.HORIZONTAL) {
                        this.router.link(model, null, port);
                        if (currentMarker != null) {
                            this.router.link(model, port, null);
                        }
                    } else {
                        this.router.link(model, port, null);
                    }
                }
            }

            // Tail end: the last bend and the segment whose index equals the bend count.
            if ((Endpoint2) port.getLayout() == e.getTail() && e.getChildren().size() > 0) {
                LineOrientation ori = this.router.getOrientation(e, e.getChildren().size());
                if (ori != LineOrientation.NON_ORTHOGONAL) {
                    GraphNode model = Sequences.last(e.getChildren());
                    if (er != null) {
                        er.record(model);
                    }

                    if (ori == LineOrientation.HORIZONTAL) {
                        this.router.link(model, null, port);
                        if (currentMarker != null) {
                            this.router.link(model, port, null);
                        }
                    } else {
                        this.router.link(model, port, null);
                    }
                }
            }

            // Ports on this edge are expanded with the port's effective state, and the router
            // refreshes the edge while initializing; visitedNodes keeps this recursion finite.
            if (e.getBindings().size() > 0 && this.router.getOrientation(e, 0) != LineOrientation.NON_ORTHOGONAL) {
                this.addNodeEdges(e, port.getEffectiveState());
                if (this.router.isInitializing()) {
                    this.router.refresh(e);
                }
            }

            // Only the first edge is processed when the guard token is non-null.
            i++;
            if (currentMarker != null) {
                break;
            }
        }
    }

    @Override
    public final <TLookup> TLookup lookup(Class<TLookup> lookupKey) {
        // Returns null for AbstractInputMode2, ItemFlags and ModeEventListener, so callers handed
        // this context cannot reach those services.
        return lookupKey != AbstractInputMode2.class && lookupKey != ItemFlags.class && lookupKey != ModeEventListener.class ? this.context.lookup(lookupKey) : null;
    }

    /**
     * These accessors forward unchanged to the wrapped context; only lookup filters.
     */
    @Override
    public final double getZoom() {
        return this.context.getZoom();
    }

    @Override
    public final Canvas getCanvas() {
        return this.context.getCanvas();
    }

    @Override
    public final double getScale() {
        return this.context.getScale();
    }

    @Override
    public final InputMode getState() {
        return this.context.getState();
    }

    /**
     * Recomputes each entry's point from the current port position and passes it to updateBounds
     * together with the snapshot.
     */
    public final void updateBends() {
        String marker = ControlFlags.getGuardToken();
        Iterator iterator = this.portBends.iterator();

        while (iterator.hasNext()) {
            PortBendAdjuster.BendEntry bend = (PortBendAdjuster.BendEntry) iterator.next();
            bend.apply(this);
            if (marker != null) {
                break;
            }
        }

    }

    /**
     * First finishes every entry through transformBounds, then runs the router-prepared runnables
     * in order and empties that list, so a later call does not run them again.
     */
    public final void commitBends() {
        String marker = ControlFlags.getGuardToken();
        Iterator iterator = this.portBends.iterator();

        while (iterator.hasNext()) {
            PortBendAdjuster.BendEntry bend = (PortBendAdjuster.BendEntry) iterator.next();
            bend.finish(this);
            if (marker != null) {
                return;
            }
            if (marker != null) {
                break;
            }
        }

        if (this.pendingRunnables.size() > 0) {
            iterator = this.pendingRunnables.iterator();

            while (iterator.hasNext()) {
                Runnable runnable = (Runnable) iterator.next();
                runnable.run();
                if (marker != null) {
                    return;
                }
                if (marker != null) {
                    break;
                }
            }

            this.pendingRunnables.clear();
        }

    }

    /**
     * Hands each handle only the snapshot captured at attach, with no computed point.
     */
    public final void restoreBends() {
        String marker = ControlFlags.getGuardToken();
        Iterator iterator = this.portBends.iterator();

        while (iterator.hasNext()) {
            PortBendAdjuster.BendEntry bend = (PortBendAdjuster.BendEntry) iterator.next();
            bend.commit(this);
            if (marker != null) {
                break;
            }
        }

    }

    /**
     * Returns null unless the context supplies an enabled router, the port has bindings and the
     * graph contains the port. The router's initializing state at this moment sets adjusting, and
     * a non-empty recording instance then commits the port to the router.
     */
    @Deprecated
    @Marker
    public static final PortBendAdjuster createForNode(ToolContext context, Endpoint port, boolean outward) {
        Graph graph = null;
        ItemFlags router = context.lookup(ItemFlags.class);
        if (router != null && port.getBindings().size() > 0 && router.isEnabled()) {
            boolean isRecording = router.isInitializing();
            graph = ControlFlags.findGraph(context);
            if (graph != null && graph.containsItem((EditableItem) port)) {
                PortBendAdjuster c = new PortBendAdjuster(context, router, isRecording);
                // outward gives the port adapters LINEAR_MOVE; otherwise they get ARBITRARY_MOVE.
                c.addNodeEdges(port, outward ? MoveConstraint2.LINEAR_MOVE : MoveConstraint2.ARBITRARY_MOVE);
                // reset drops the subscription and the visited ports before the instance is
                // discarded.
                if (c.isEmpty()) {
                    c.reset();
                    c = null;
                } else if (isRecording) {
                    router.commit(port);
                }

                return c;
            }
        }

        return null;
    }

    /**
     * For each binding of the port, collects the edges there that the router edits orthogonally
     * and, if any exist, wraps the binding in an adapter with the given side and registers it. A
     * port seen before returns at once.
     */
    private void addNodeEdges(Endpoint port, @Nonnull MoveConstraint2 side) {
        String marker = ControlFlags.getGuardToken();
        if (!this.visitedNodes.add(port)) {
            return;
        }
        boolean isRecording = this.router.isInitializing();
        EditRecorder er = isRecording ? this.context.lookup(EditRecorder.class) : null;
        Graph graph = ControlFlags.findGraph(this.context);
        NullSafeSet edges = new NullSafeSet();

        for (Endpoint2 endpoint : port.getBindings()) {
            if (graph.getEdgesAt(endpoint, EdgeDirection.ALL).size() > 0) {
                edges.clear();
                Iterator edgeIterator = graph.getEdgesAt(endpoint, EdgeDirection.ALL).iterator();

                // After the loop, count is the size of the collected set, so a binding whose edges
                // are all non-orthogonal is skipped.
                int count;
                while (true) {
                    if (edgeIterator.hasNext()) {
                        Component2 edge = (Component2) edgeIterator.next();
                        count = this.router.isOrthogonallyEditedEdge(this.context, edge) ? 1 : 0;
                        if (marker != null) {
                            break;
                        }

                        if (count != 0) {
                            edges.add(edge);
                        }

                        if (marker == null) {
                            continue;
                        }
                    }

                    count = edges.size();
                    break;
                }

                if (count > 0) {
                    ModelItemAdapter model = new ModelItemAdapter(endpoint, side);
                    // While initializing, the router learns about the adapter before register
                    // links bends to it.
                    if (isRecording) {
                        this.router.beginEdge(model);
                    }

                    if (er != null) {
                        er.record(endpoint);
                    }

                    Component2[] componentNodes = Stream2.toArray(Component2.class, edges);
                    this.register(model, componentNodes);
                    // register links the bends first, then adjustPort adds the entries that move
                    // them; an adjusting instance leaves that to onInitialized.
                    if (!this.adjusting) {
                        this.adjustPort(model, componentNodes);
                    }
                }
            }

            // Only the first binding is visited when the guard token is non-null.
            if (marker != null) {
                break;
            }
        }
    }

    /**
     * Undoes the constructor's subscription and clears the visited ports.
     */
    private void reset() {
        this.router.removeListener(createListener(this, EDITING_INIT_KEY));
        this.visitedNodes.clear();
    }

    /**
     * Unlike createForNode, this requires the router to be initializing. The dragged end becomes a
     * BoundsHandler, the constructor begins the router and adds that end's bend entry, and ports
     * on the edge itself are expanded with the same side.
     */
    @Deprecated
    @Marker
    public static final PortBendAdjuster createForBend(@Nonnull ToolContext context, @Nonnull AnchorLocation location, boolean atStart, Component2 edge, boolean outward) {
        ItemFlags router = context.lookup(ItemFlags.class);
        if (router != null && router.isInitializing() && router.isEnabled()) {
            MoveConstraint2 side = outward ? MoveConstraint2.LINEAR_MOVE : MoveConstraint2.ARBITRARY_MOVE;
            BoundsHandler dragInfo = new BoundsHandler(edge, atStart, side, location);
            PortBendAdjuster c = new PortBendAdjuster(context, router, dragInfo, atStart, edge);
            if (edge.getBindings().size() > 0) {
                c.addNodeEdges(edge, side);
            }

            if (c.isEmpty()) {
                c.reset();
                c = null;
            }

            return c;
        } else {
            return null;
        }
    }

    /**
     * Requires an initializing, enabled router and a graph that contains the port; every edge at
     * the port is passed on for filtering.
     */
    @Deprecated
    @Marker
    public static final PortBendAdjuster createForEdge(@Nonnull ToolContext context, @Nonnull Endpoint2 port, boolean outward) {
        ItemFlags router = context.lookup(ItemFlags.class);
        if (router != null && router.isInitializing() && router.isEnabled()) {
            Graph graph = ControlFlags.findGraph(context);
            if (graph != null && graph.containsItem(port)) {
                return createForEdgeWith(context, router, port, graph.getEdgesAt(port, EdgeDirection.ALL), outward);
            }
        }

        return null;
    }

    /**
     * Returns null without building anything when there are no edges. Otherwise it always builds
     * an adjusting instance, so bend entries appear only after the router's initialization event;
     * until then the edge entry from register keeps isEmpty false.
     */
    private static PortBendAdjuster createForEdgeWith(ToolContext context,
                                                      ItemFlags router,
                                                      Endpoint2 port,
                                                      ListEnumerable<Component2> edges,
                                                      boolean outward) {
        String marker = ControlFlags.getGuardToken();
        if (edges.size() > 0) {
            NullSafeSet validEdges = new NullSafeSet();
            PortBendAdjuster c = new PortBendAdjuster(context, router, true);
            validEdges.clear();
            Iterator edgeIterator = edges.iterator();

            int count;
            while (true) {
                if (edgeIterator.hasNext()) {
                    Component2 edge = (Component2) edgeIterator.next();
                    count = router.isOrthogonallyEditedEdge(context, edge) ? 1 : 0;
                    if (marker != null) {
                        break;
                    }

                    if (count != 0) {
                        validEdges.add(edge);
                    }

                    if (marker == null) {
                        continue;
                    }
                }

                count = validEdges.size();
                break;
            }

            if (count > 0) {
                ModelItemAdapter model = new ModelItemAdapter(port, outward ? MoveConstraint2.LINEAR_MOVE : MoveConstraint2.ARBITRARY_MOVE);
                // beginEdge runs before register links bends to the adapter.
                router.beginEdge(model);
                c.register(model, Stream2.toArray(Component2.class, validEdges));
            }

            if (c.isEmpty()) {
                c.reset();
                c = null;
            }

            return c;
        }

        return null;
    }

    /**
     * Pairs a port adapter with the orthogonal edges at it until onInitialized replays adjustPort.
     */
    private static final class EdgeEntry {
        final ModelItemAdapter edge;
        final Component2[] bends;

        public EdgeEntry(ModelItemAdapter edge, Component2[] bends) {
            this.edge = edge;
            this.bends = bends;
        }
    }

    /**
     * One bend handle tied to the port chain node it follows; side chooses which coordinates of
     * the port position it takes, and geometry holds the location captured at attach.
     */
    private static final class BendEntry {
        private final ChainNode route;
        private final Handle bend;
        private final MoveConstraint2 side;
        private Point geometry;

        public BendEntry(ChainNode route, Handle bend, @Nonnull MoveConstraint2 side) {
            this.geometry = new Point();
            this.route = route;
            this.bend = bend;
            this.side = side;
        }

        public final void attach(ToolContext context) {
            bend.attach(context);
            geometry = PointUtils.toPoint(bend.getLayout());
        }

        public final void apply(ToolContext context) {
            bend.updateBounds(context, geometry, computeBounds());
        }

        // side index 1 takes the route's x, 2 the route's y, 3 the whole route point; otherwise the bend's own location
        @Nonnull
        private Point computeBounds() {
            // Example: with the port route at (40, 10) and the bend at (25, 60), side 1 gives (40,
            // 60), side 2 gives (25, 10), side 3 gives (40, 10) and any other value gives (25,
            // 60).
            String marker = ControlFlags.getGuardToken();
            Point bounds = PointUtils.toPoint(route.getRoute());
            keepRouteY: {
                switch (side.getValue()) {
                    case 1:
                        break;
                    case 2:
                        break keepRouteY;
                    case 3:
                        return bounds;
                    default:
                        bounds = PointUtils.toPoint(bend.getLayout());
                        if (marker != null) {
                            break;
                        }
                        return bounds;
                }
                bounds = new Point(bounds.x, bend.getLayout().getY());
                if (marker == null) {
                    return bounds;
                }
            }
            bounds = new Point(bend.getLayout().getX(), bounds.y);
            return bounds;
        }

        public final void finish(ToolContext context) {
            bend.transformBounds(context, geometry, computeBounds());
        }

        public final void commit(ToolContext context) {
            bend.attachBounds(context, geometry);
        }
    }
}
