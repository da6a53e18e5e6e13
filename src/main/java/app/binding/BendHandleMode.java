/*
 * Drags one bend of an edge and moves related parts with it, on top of SnapDragHandler's drag
 * callbacks. attach records where the bend starts, highlights it, hooks snap collection into a
 * DrawContext and builds the helpers for adjacent segments. Each drag step may lock one axis,
 * passes the move to the base class, and then lets AdjacentContext and a PortBendAdjuster shift
 * neighbouring bends or edge ends. attachBounds cancels these moves and transformBounds commits
 * them, and both then remove the snap listener. attach must run before the drag callbacks, because
 * they read the fields it sets.
 */
package app.binding;

import app.geometry.AnchorLocation;
import app.geometry.Interactive;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.util.ChangeListener;
import app.util.EventArgs;
import app.util.Symbol;
import app.view.Canvas;
import app.view.EmptyRenderer;
import app.view.input.BoundsHandler;
import app.view.input.ChainNode;
import app.view.input.MoveConstraint2;
import app.view.input.SegmentEdge;
import app.view.input.Constraint;
import app.view.input.ContextHolder;
import app.view.input.AbstractInputMode2;
import app.view.input.DrawContext;
import app.view.input.Handle;
import app.view.input.Highlighter;
import app.view.input.InputMode;
import app.view.input.GridLines;
import app.view.input.ItemFlags;
import app.view.input.LineOrientation;
import app.view.input.ModeEventListener;
import app.view.input.PrioritizedOperation;
import app.view.input.SelectionFactory;
import app.view.input.ItemDropCallback;
import app.view.input.SnapHost;
import app.view.input.SnapType;
import app.view.input.ToolContext;

import java.awt.Cursor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This mode enables moving of the bend by dragging.
 */
final class BendHandleMode extends SnapDragHandler<GraphNode>
{
    /**
     * The bend being dragged. It is also the item passed to the highlighter and to the snap
     * collector.
     */
    private final GraphNode context;

    /**
     * Bend position at the start of the current drag. Snap candidates are rebuilt as offset plus
     * the drag span, and transformBounds moves it forward by the committed delta.
     */
    private Point offset = new Point();
    /**
     * Callback looked up from the bend when snapping applies. While it is null,
     * onCollectSnapResults returns at once.
     */
    private ItemDropCallback snapCollector;

    /**
     * Built in attach only for orthogonally edited edges. It is null otherwise, and again after a
     * drag ends or is canceled.
     */
    private AdjacentContext adjacentContext;
    /**
     * Created only when the bend's owner has at least one child. It is asked to update, restore or
     * commit bends alongside each drag step.
     */
    private PortBendAdjuster dragSupport;

    /**
     * The bend goes to the base class and is also kept here for lookups and highlighting.
     */
    public BendHandleMode(Interactive interactive, Cursor cursor, @Nonnull Constraint constraint, GraphNode graphNode) {
        super(cursor, interactive, constraint, graphNode);
        this.context = graphNode;
    }

    /**
     * Order matters here: the start offset is read only after base initialization, and snap
     * listeners and collectables are added only while the DrawContext reports it is initializing.
     */
    @Override
    public void attach(ToolContext context) {
        super.initialize(context);

        // Captures the bend's current location so that later snap points can be rebuilt from the
        // drag span alone.
        offset = PointUtils.toPoint(getLocation());

        Highlighter highlighter = context.lookup(Highlighter.class);
        if (highlighter != null) {
            highlighter.highlight(this.context);
        }

        // Only a DrawContext offers snapping. Any other input mode yields null, and all snapping
        // setup below is skipped.
        AbstractInputMode2 contextLookup = context.lookup(AbstractInputMode2.class);
        DrawContext lookup = contextLookup instanceof DrawContext ? (DrawContext) contextLookup : null;
        if (lookup != null && lookup.isInitializing()) {
            // Snap results are collected when snapping is on, or when a snap type other than
            // GridLines.NONE is set.
            if (lookup.isSnapEnabled() || !GridLines.NONE.equals(lookup.getSnapType())) {
                snapCollector = this.context.lookup(ItemDropCallback.class);
                // The listener is keyed by collectKey. clearCollector removes a listener built
                // with the same owner and key.
                lookup.addMovedListener(createCollectListener(this, collectKey));
            }
        }

        // Null unless ItemFlags is present, enabled and treats the bend's edge as orthogonally
        // edited.
        adjacentContext = AdjacentContext.createFor(context, lookup, this.context);
        if (this.context.getOwner().getChildren().size() > 0) {
            dragSupport = PortBendAdjuster.createForNode(context, this.context.getOwner(), true);
        }
        if (lookup != null && lookup.isInitializing()) {
            // Hands the snapping context one collectable for this bend: either the
            // AdjacentContext's SegmentEdge, whose state onInitialized sets later, or a new FIXED
            // SegmentEdge.
            lookup.addCollectable(adjacentContext != null ? adjacentContext.handleInfo : new SegmentEdge(this.context, MoveConstraint2.FIXED));
        }
    }

    /**
     * Interned key for the snap listener chain. Keys are compared by reference, so dispatch
     * happens only for this instance.
     */
    static final Symbol collectKey = Symbol.intern("com.yworks.yfiles.graph.BendHandle#Collect(java.lang.Object,com.yworks.yfiles.view.input.CollectSnapResultsEventArgs)yWorks.Controls.Input.CollectSnapResultsEventArgs");

    /**
     * Builds a listener chain bound to owner and key. For collectKey each event goes to
     * onCollectSnapResults; any other key throws IllegalArgumentException, which the catch
     * rethrows as it is.
     */
    static ChangeListener.ListenerChain<SnapHost> createCollectListener(final BendHandleMode owner, final Symbol key) {
        return new ChangeListener.ListenerChain<>(owner, key, new ChangeListener<SnapHost>() {
            @Override
            public void onChanged(Object sender, SnapHost args) {
                try {
                    if (key == collectKey)
                        owner.onCollectSnapResults(sender, args);
                    else
                        throw new IllegalArgumentException();
                } catch (IllegalArgumentException e) {
                    throw unwrap(e);
                }
            }

            // Returns its argument unchanged, so the catch block rethrows the original exception.
            private IllegalArgumentException unwrap(IllegalArgumentException e) {
                return e;
            }
        });
    }

    /**
     * Handles one drag step. When the bend is restricted, any axis the state does not allow is
     * reset to its start value. For example, if state.and(LINEAR_MOVE_X) gives FIXED, a drag from
     * (10,20) to (15,30) becomes (10,30).
     */
    @Override
    public void updateBounds(ToolContext context, @Nonnull Point from, @Nonnull Point to) {
        MoveConstraint2 state = currentDirection();
        if(!MoveConstraint2.FIXED.equals(state)) {
            if(MoveConstraint2.FIXED.equals(state.and(MoveConstraint2.LINEAR_MOVE_X)))
                to = new Point(from.x, to.y);
            if(MoveConstraint2.FIXED.equals(state.and(MoveConstraint2.LINEAR_MOVE_Y)))
                to = new Point(to.x, from.y);
        }
        // The bend itself moves first. Its neighbours then follow with the delta of the possibly
        // constrained target.
        super.onDrag(context, from, to);

        // Neighbours receive the delta to minus from, not the absolute target.
        if(adjacentContext != null)
            adjacentContext.updateDrag(Point.subtract(to, from));

        if(dragSupport != null)
            dragSupport.updateBends();
    }

    /**
     * The axis restriction set by AdjacentContext.onInitialized. FIXED, which is also the value
     * without an AdjacentContext, means updateBounds applies no restriction.
     */
    @Nonnull
    private MoveConstraint2 currentDirection() {
        return adjacentContext != null ? adjacentContext.portSide: MoveConstraint2.FIXED;
    }

    /**
     * Reports BLOCKED whenever the bend is confined to an axis; otherwise it defers to the base
     * class.
     */
    @Override
    @Nonnull
    public Constraint getCursorType() {
        if(!MoveConstraint2.FIXED.equals(currentDirection())) {
            return Constraint.BLOCKED;
        }
        return super.getCursorType();
    }

    /**
     * Cancels a drag. The base class cancels first, then neighbours are reset and bends restored,
     * and the snap listener is removed. adjacentContext is dropped, so a new attach is needed
     * before the next drag gets neighbour handling.
     */
    @Override
    public void attachBounds(ToolContext context, @Nonnull Point from) {
        super.onDragCanceled(context, from);

        if(adjacentContext != null) {
            adjacentContext.cancel();
            adjacentContext = null;
        }
        if(dragSupport != null)
            dragSupport.restoreBends();

        clearCollector(context);
    }

    /**
     * Finishes a drag in the same order as a cancel, but neighbour moves are committed with the
     * final delta instead of being reset.
     */
    @Override
    public void transformBounds(ToolContext context, @Nonnull Point from, @Nonnull Point to) {
        super.onDragFinished(context, from, to);

        if(adjacentContext != null) {
            adjacentContext.dragEnd(Point.subtract(to, from));
            adjacentContext = null;
        }
        if(dragSupport != null)
            dragSupport.commitBends();

        clearCollector(context);
        // Advances offset by the drag delta. For example, offset (100,50) and a drag from (0,0) to
        // (12,-8) give (112,42).
        offset = new Point(offset.x + to.x - from.x, offset.y + to.y - from.y);
    }

    /**
     * Removes the snap listener and clears snapCollector. When the input mode is not a DrawContext
     * this does nothing, and snapCollector keeps its value.
     */
    private void clearCollector(ToolContext context) {
        AbstractInputMode2 contextLookup = context.lookup(AbstractInputMode2.class);
        DrawContext lookup = contextLookup instanceof DrawContext ? (DrawContext) contextLookup : null;
        if(lookup != null)
        {
            lookup.removeMovedListener(createCollectListener(this, collectKey));
            snapCollector = null;
        }
    }

    /**
     * Proposes snap positions for the bend. It returns early when there is no collector, or when
     * the bend's segment state is not FIXED, so axis-confined bends add no candidates here.
     * Otherwise the candidate is the start offset plus the span: offset (40,40) and span (5,-3)
     * give (45,37).
     */
    final void onCollectSnapResults(Object sender, SnapHost args) {
        if(snapCollector == null)
            return;

        if(adjacentContext != null && adjacentContext.handleInfo != null)
            if(!MoveConstraint2.FIXED.equals(adjacentContext.handleInfo.getEffectiveState()))
                return;

        Point mouseLocation = Point.add(offset, args.getSpan());
        // The sender is cast to DrawContext, so it has to be one.
        snapCollector.invoke((DrawContext) sender, args, mouseLocation, context);
    }

    /**
     * ToolContext wrapper for an orthogonally edited edge. It decides which neighbouring bends or
     * edge ends must move with the dragged bend, and runs their handles through itself so that
     * nested lookups are filtered. The constructor registers handlers with ItemFlags; the rest of
     * the setup waits for ItemFlags' initialized event.
     */
    private static final class AdjacentContext implements ToolContext {
        private final ToolContext inner;
        /**
         * The ItemFlags this context registered with. onInitialized uses it again to check
         * movability and to link neighbour constraints.
         */
        private final ItemFlags handles;
        /**
         * Snapping context, possibly null. Nested handles add their collectables and snap
         * listeners to it.
         */
        @Nullable
        private final DrawContext hostContext;
        private final GraphNode context;
        /**
         * Set only when the bend is first (for start) or last (for end) and that edge end is
         * orthogonal and movable; NON_ORTHOGONAL otherwise.
         */
        private final LineOrientation startOrientation;
        private final LineOrientation endOrientation;
        /**
         * The port contexts move an edge end together with the two bends next to it, while
         * startPort and endPort each move a single neighbouring bend.
         */
        private MovePortContext startPortContext;
        private PortHandleContext startPort;
        private MovePortContext endPortContext;
        private PortHandleContext endPort;
        /**
         * Constraint for the dragged bend, registered with ItemFlags. onInitialized sets its state
         * to portSide.
         */
        final ChainNode handleInfo;

        /**
         * Axis the dragged bend is confined to. It stays FIXED, meaning unrestricted, unless both
         * sides agree on one axis.
         */
        MoveConstraint2 portSide = MoveConstraint2.FIXED;

        /**
         * Subscribes to the initialized event before anything else. A bend at index 0 on an
         * orthogonal, movable first segment registers a LINEAR_MOVE BoundsHandler for the start,
         * and a last bend does the same for the end. A single-bend edge can pass both checks.
         */
        private AdjacentContext(@Nonnull ToolContext context, @Nonnull ItemFlags handles, @Nullable DrawContext hostContext, @Nonnull GraphNode itemGroup) {
            ItemFlags itemFlags = handles;
            itemFlags.addListener(createListener(this, initializedKey));
            inner = context;
            this.handles = handles;
            this.hostContext = hostContext;
            this.context = itemGroup;
            LineOrientation start = LineOrientation.NON_ORTHOGONAL;
            LineOrientation end = LineOrientation.NON_ORTHOGONAL;
            final int bendIndex = ControlFlags.indexOfBendInEdge(itemGroup);
            final Component2 outputs = itemGroup.getOwner();
            if (bendIndex == 0) {
                // Segments are indexed so that index i lies before bend i and i + 1 after it.
                // onInitialized relies on the same indexing.
                LineOrientation orientation = itemFlags.getOrientation(outputs, 0);
                if(orientation != LineOrientation.NON_ORTHOGONAL && itemFlags.canMove(outputs, true)) {
                    itemFlags.register(new BoundsHandler(itemGroup.getOwner(), true, MoveConstraint2.LINEAR_MOVE, null));
                    start = orientation;
                }
            }
            if (bendIndex == outputs.getChildren().size() - 1) {
                LineOrientation orientation = itemFlags.getOrientation(outputs, bendIndex + 1);
                if(orientation != LineOrientation.NON_ORTHOGONAL && itemFlags.canMove(outputs, false)) {
                    itemFlags.register(new BoundsHandler(itemGroup.getOwner(), false, MoveConstraint2.LINEAR_MOVE, null));
                    end = orientation;
                }
            }
            this.startOrientation = start;
            this.endOrientation = end;
            // Created with portSide, which is still FIXED at this point.
            this.handleInfo = new SegmentEdge(itemGroup, this.portSide);
            itemFlags.register(handleInfo);
        }

        @Override
        public final <TLookup> TLookup lookup(Class<TLookup> type) {
            // Returns null for AbstractInputMode2, ModeEventListener and ItemFlags, so nested handles
            // cannot reach these through this context.
            if(type != AbstractInputMode2.class && type != ModeEventListener.class && type != ItemFlags.class)
                return this.inner.lookup(type);
            else
                return null;
        }

        @Override
        public final double getZoom() {
            return this.inner.getZoom();
        }

        @Override
        public final double getScale() {
            return this.inner.getScale();
        }

        @Override
        public final Canvas getCanvas() {
            return this.inner.getCanvas();
        }

        @Override
        public final InputMode getState() {
            return this.inner.getState();
        }

        /**
         * Key for the initialized listener. onInitialized removes a listener built with the same
         * owner and key.
         */
        static final Symbol initializedKey = Symbol.intern("com.yworks.yfiles.graph.BendHandle.AdjacentContext#Initialized(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)yWorks.Controls.Input.InputModeEventArgs");

        /**
         * Same dispatch pattern as the outer class's collect listener, but forwarding to
         * onInitialized for initializedKey.
         */
        static ChangeListener.ListenerChain<ContextHolder> createListener(final AdjacentContext owner, final Symbol key) {
            return new ChangeListener.ListenerChain<>(owner, key, new ChangeListener<ContextHolder>() {
                @Override
                public void onChanged(Object sender, ContextHolder args) {
                    try {
                        if (key == initializedKey)
                            owner.onInitialized(sender, args);
                        else
                            throw new IllegalArgumentException();
                    } catch (IllegalArgumentException e) {
                        throw unwrap(e);
                    }
                }

                private IllegalArgumentException unwrap(IllegalArgumentException e) {
                    return e;
                }
            });
        }

        /**
         * Runs when ItemFlags reports initialization. It unsubscribes, picks the neighbours to
         * move, attaches their handles to this filtered context, and derives portSide. A neighbour
         * bend counts only if the segment joining it is orthogonal. It is dropped again when a
         * port context takes over that side, or when ControlFlags returns a non-null guard token.
         */
        private void onInitialized(Object sender, EventArgs args) {
            ItemFlags itemFlags = (ItemFlags)sender;
            String marker = ControlFlags.getGuardToken();
            itemFlags.removeListener(createListener(this, initializedKey));
            final Component2 group = this.context.getOwner();
            final int bendIndex = ControlFlags.indexOfBendInEdge(this.context);

            GraphNode nextBend = null;
            // The next bend needs an orthogonal following segment and must exist, so the last bend
            // gets null.
            if (itemFlags.getOrientation(group, bendIndex + 1) != LineOrientation.NON_ORTHOGONAL) {
                nextBend = bendIndex < group.getChildren().size() - 1 ? group.getChildren().getAt(bendIndex + 1): null;
                if(marker != null) {
                    nextBend = null;
                }
            }

            GraphNode previousBend = null;
            if (itemFlags.getOrientation(group, bendIndex) != LineOrientation.NON_ORTHOGONAL) {
                previousBend = bendIndex > 0 ? group.getChildren().getAt(bendIndex - 1): null;
                if(marker != null) {
                    previousBend = null;
                }
            }

            // Requires an orthogonal start orientation, the dragged bend at index 2, a movable
            // start and a selection handle from the edge. Children 0 and 1 then move together with
            // the start handle.
            if(this.startOrientation != LineOrientation.NON_ORTHOGONAL && bendIndex == 2) {
                if(handles.canMove(group, true)) {
                    SelectionFactory lookup = group.lookup(SelectionFactory.class);
                    if(lookup != null) {
                        Handle handle = lookup.createSelection(inner, group, true);
                        if(handle != null) {
                            startPortContext = new MovePortContext(handle, group.getChildren().getAt(0), group.getChildren().getAt(1), context, startOrientation);
                            startPortContext.registerListener(this, hostContext, group.getChildren().getAt(0), group.getChildren().getAt(1));
                            previousBend = null;
                        }
                    }
                }
            }

            // Mirror of the start case: the bend must be third from last, and the last two
            // children move with the end handle.
            if (this.endOrientation != LineOrientation.NON_ORTHOGONAL && bendIndex == group.getChildren().size() - 3) {
                if(handles.canMove(group, false)) {
                    SelectionFactory lookup = group.lookup(SelectionFactory.class);
                    if(lookup != null) {
                        Handle handle = lookup.createSelection(inner, group, false);
                        if(handle != null) {
                            endPortContext = new MovePortContext(handle, group.getChildren().getAt(group.getChildren().size() - 1), group.getChildren().getAt(group.getChildren().size() - 2), context, endOrientation);
                            endPortContext.registerListener(this, hostContext, group.getChildren().getAt(group.getChildren().size() - 1), group.getChildren().getAt(group.getChildren().size() - 2));
                            nextBend = null;
                        }
                    }
                }
            }

            // Each records the axis its side allows. FIXED means that side imposes nothing.
            MoveConstraint2 start = MoveConstraint2.FIXED;
            MoveConstraint2 end = MoveConstraint2.FIXED;
            if(previousBend != null) {
                startPort = createPortContext(inner, handles, previousBend, hostContext);
                if(startPort != null) {
                    startPort.prepare(this);
                    start = startPort.handleBehavior.getEffectiveState();
                }
            }
            if(nextBend != null) {
                endPort = createPortContext(inner, handles, nextBend, hostContext);
                if(endPort != null) {
                    // portSide is set early when both neighbour bends report the same state. The
                    // later check can still replace it.
                    if(startPort != null && startPort.handleBehavior.getEffectiveState().equals(endPort.handleBehavior.getEffectiveState()))
                        this.portSide = startPort.handleBehavior.getEffectiveState();
                    endPort.prepare(this);
                    end = endPort.handleBehavior.getEffectiveState();
                }
            }
            // A moving edge end forces the axis for its side: a horizontal end segment yields
            // LINEAR_MOVE_Y, and any other yields LINEAR_MOVE_X.
            if(startPortContext != null) {
                start = this.startOrientation == LineOrientation.HORIZONTAL?MoveConstraint2.LINEAR_MOVE_Y:MoveConstraint2.LINEAR_MOVE_X;
            }
            if(endPortContext != null) {
                end = this.endOrientation == LineOrientation.HORIZONTAL?MoveConstraint2.LINEAR_MOVE_Y:MoveConstraint2.LINEAR_MOVE_X;
            }
            // portSide changes only if both sides are non-FIXED and equal. LINEAR_MOVE_X on both
            // sides confines the bend to X, while X on one side and Y on the other leaves it
            // unchanged.
            if(!MoveConstraint2.FIXED.equals(end) && !MoveConstraint2.FIXED.equals(start) && end.equals(start))
                this.portSide = end;
            if(this.handleInfo != null)
                this.handleInfo.setState(this.portSide);
        }

        /**
         * Returns null when ItemFlags is missing, disabled, or does not treat the bend's edge as
         * orthogonally edited. The bend then moves without neighbour handling.
         */
        static final AdjacentContext createFor(@Nonnull ToolContext handles, @Nullable DrawContext toolContext, @Nonnull GraphNode moveContext) {
            ItemFlags itemFlags = handles.lookup(ItemFlags.class);
            return (itemFlags) != null?(itemFlags.isEnabled() && itemFlags.isOrthogonallyEditedEdge(handles, moveContext.getOwner()) ? new AdjacentContext(handles, itemFlags, toolContext, moveContext): null):null;
        }

        /**
         * Wraps a neighbour bend's handle. The joining segment has index min(bend indices) + 1, so
         * bends 3 and 4 give segment 4. A non-orthogonal segment, a bend without a Handle, or a
         * null link all yield null. The link is added to the snapping context while it is
         * initializing.
         */
        @Nullable
        private PortHandleContext createPortContext(@Nonnull ToolContext context, @Nonnull ItemFlags handles, @Nonnull GraphNode itemGroup, @Nullable DrawContext activePoint) {
            GraphNode sourceContext = itemGroup;
            GraphNode targetContext = this.context;
            int portIndex = Math.min(ControlFlags.indexOfBendInEdge(targetContext), ControlFlags.indexOfBendInEdge(sourceContext));
            portIndex += 1;
            final int bendIndex = portIndex;
            String marker = ControlFlags.getGuardToken();
            LineOrientation orientation = handles.getOrientation(targetContext.getOwner(), bendIndex);
            if (orientation != LineOrientation.NON_ORTHOGONAL) {
                ChainNode portBehavior = null;
                Handle innerHandle = itemGroup.lookup(Handle.class);
                if (innerHandle != null){
                    if (orientation == LineOrientation.VERTICAL) {
                        // Vertical segments pass handleInfo as the second argument and horizontal
                        // ones as the third. A non-null guard token makes the vertical case use
                        // the horizontal arrangement.
                        portBehavior = handles.link(itemGroup, handleInfo, null);
                        if (marker != null) {
                            portBehavior = handles.link(itemGroup, null, handleInfo);
                        }
                    } else {
                        portBehavior = handles.link(itemGroup, null, handleInfo);
                    }
                    if (portBehavior != null) {
                        if (activePoint != null && activePoint.isInitializing()) {
                            activePoint.addCollectable(portBehavior);
                        }
                        return new PortHandleContext(itemGroup, innerHandle, portBehavior);
                    }
                }
            }
            return null;
        }

        /**
         * Commits each active neighbour with the final delta and clears its reference, so a second
         * call does nothing.
         */
        final void dragEnd(@Nonnull Point context) {
            Point dragPoint = context;
            if(startPort != null) {
                startPort.commitTo(this, dragPoint);
                startPort = null;
            }
            if(endPort != null) {
                endPort.commitTo(this, dragPoint);
                endPort = null;
            }
            if(startPortContext != null) {
                startPortContext.finishDrag(this, dragPoint, hostContext);
                startPortContext = null;
            }
            if(endPortContext != null) {
                endPortContext.finishDrag(this, dragPoint, hostContext);
                endPortContext = null;
            }
        }

        /**
         * Passes the drag delta to each active neighbour, which turns it into its own target.
         */
        final void updateDrag(@Nonnull Point context) {
            Point dragPoint = context;
            if(startPort != null)
                startPort.update(this, dragPoint);
            if(endPort != null)
                endPort.update(this, dragPoint);
            if(startPortContext != null)
                startPortContext.updateAnchors(this, dragPoint);
            if(endPortContext != null)
                endPortContext.updateAnchors(this, dragPoint);
        }

        /**
         * PortHandleContext.commit hands the bend handle back its start anchor through
         * attachBounds, the cancel path. endDrag cancels the edge end and both of its bends.
         */
        final void cancel() {
            if(startPort != null) {
                startPort.commit(this);
                startPort = null;
            }
            if(endPort != null) {
                endPort.commit(this);
                endPort = null;
            }
            if(startPortContext != null) {
                startPortContext.endDrag(this, hostContext);
                startPortContext = null;
            }
            if(endPortContext != null) {
                endPortContext.endDrag(this, hostContext);
                endPortContext = null;
            }
        }

        /**
         * Drives one neighbour bend's own Handle during the drag. On each axis its ChainNode marks
         * as aligned, the neighbour stays at its location.
         */
        private static final class PortHandleContext {
            private final AnchorLocation portContext;
            private final Handle movePort;
            final ChainNode handleBehavior;
            /**
             * Handle layout captured in prepare. Every update is issued relative to it.
             */
            private Point anchor = new Point();

            PortHandleContext(@Nonnull GraphNode itemGroup, @Nonnull Handle innerHandle, @Nonnull ChainNode portBehavior) {
                // Kept as an AnchorLocation and read again on every computePosition call.
                portContext = itemGroup.getLocation();
                movePort = innerHandle;
                handleBehavior = portBehavior;
            }

            /**
             * Attaches the neighbour handle and records its start position. It must come before
             * update, commit and commitTo.
             */
            final void prepare(ToolContext context) {
                this.movePort.attach(context);
                anchor = PointUtils.toPoint(movePort.getLayout());
            }

            final void update(ToolContext context, @Nonnull Point moveContext) {
                movePort.updateBounds(context, anchor, computePosition(moveContext));
            }

            /**
             * Each axis either stays at the neighbour's location (x when end-aligned, y when
             * start-aligned) or is the ChainNode's adjustment of that coordinate of the drag
             * delta.
             */
            @Nonnull
            private Point computePosition(@Nonnull Point context) {
                Point dragPoint = context;
                double x = handleBehavior.isEndAligned() ? portContext.getX() : handleBehavior.adjustX(dragPoint.x);
                double y = handleBehavior.isStartAligned() ? portContext.getY() : handleBehavior.adjustY(dragPoint.y);
                return new Point(x, y);
            }

            final void commit(ToolContext context) {
                movePort.attachBounds(context, anchor);
            }

            /**
             * Ends the neighbour's drag with transformBounds at the position computed from the
             * final delta.
             */
            final void commitTo(ToolContext context, @Nonnull Point moveContext) {
                movePort.transformBounds(context, anchor, computePosition(moveContext));
            }
        }

        /**
         * Moves an edge end (sourceHandler) along one axis together with the two bends between it
         * and the dragged bend. Those bends are placed halfway between the end and the dragged
         * bend, forming a step.
         */
        private static class MovePortContext {
            private final Handle sourceHandler;
            private final Handle firstHandler;
            private final Handle secondHandler;
            private final GraphNode neighborContext;
            private final LineOrientation orientation;
            /**
             * Start positions captured in registerListener. Every update, commit and cancel is
             * relative to them.
             */
            private Point sourceStart = new Point();
            private Point firstStart = new Point();
            private Point secondStart = new Point();

            /**
             * The two bend handles come from Handle lookups. registerListener attaches them
             * without a null check.
             */
            public MovePortContext(Handle moveHandler, GraphNode firstHandler, GraphNode secondHandler, GraphNode neighbor, @Nonnull LineOrientation neighborNode) {
                this.sourceHandler = moveHandler;
                this.firstHandler = firstHandler.lookup(Handle.class);
                this.secondHandler = secondHandler.lookup(Handle.class);
                this.neighborContext = neighbor;
                this.orientation = neighborNode;
            }

            /**
             * Attaches the three handles in turn and records their starts. While the snapping
             * context is initializing, it adds the snap listener and a LINEAR_MOVE edge for
             * sourceLocation. Horizontal ends also add LINEAR_MOVE for firstHandler and stop there
             * unless the guard token is set. Other ends add ARBITRARY_MOVE_X for firstHandler
             * instead.
             */
            final void registerListener(ToolContext context, DrawContext toolContext, GraphNode sourceLocation, GraphNode firstHandler) {
                this.sourceHandler.attach(context);
                this.sourceStart = PointUtils.toPoint(this.sourceHandler.getLayout());

                this.firstHandler.attach(context);
                String flag = ControlFlags.getGuardToken();
                this.firstStart = PointUtils.toPoint(this.firstHandler.getLayout());

                this.secondHandler.attach(context);
                this.secondStart = PointUtils.toPoint(this.secondHandler.getLayout());
                if(toolContext != null) {
                    if(toolContext.isInitializing()){
                        toolContext.addMovedListener(createCollectListener(this, collectSnapKey));
                    }
                    if(toolContext.isInitializing()) {
                        toolContext.addCollectable(new SegmentEdge(sourceLocation, MoveConstraint2.LINEAR_MOVE));
                        if (this.orientation == LineOrientation.HORIZONTAL) {
                            toolContext.addCollectable(new SegmentEdge(firstHandler, MoveConstraint2.LINEAR_MOVE));
                            if(flag == null) {
                                return;
                            }
                        }
                        toolContext.addCollectable(new SegmentEdge(firstHandler, MoveConstraint2.ARBITRARY_MOVE_X));
                    }
                }
            }

            /**
             * Key for this context's snap listener, matched by reference in createCollectListener.
             */
            static final Symbol collectSnapKey = Symbol.intern("com.yworks.yfiles.graph.BendHandle.AdjacentContext.MovePortContext#CollectSnapResults(java.lang.Object,com.yworks.yfiles.view.input.CollectSnapResultsEventArgs)yWorks.Controls.Input.CollectSnapResultsEventArgs");

            static ChangeListener.ListenerChain<SnapHost> createCollectListener(final MovePortContext owner, final Symbol key) {
                return new ChangeListener.ListenerChain<>(owner, key, new ChangeListener<SnapHost>() {
                            @Override
                            public void onChanged(Object sender, SnapHost args) {
                                try {
                                    if (key == collectSnapKey)
                                        owner.adjustSnap(sender, args);
                                    else
                                        throw new IllegalArgumentException();
                                } catch (IllegalArgumentException e) {
                                    throw unwrap(e);
                                }
                            }

                            private IllegalArgumentException unwrap(IllegalArgumentException e) {
                                return e;
                            }
                });
            }

            /**
             * Offers snap candidates for the edge end. It keeps only the span's free axis, moves
             * the handle there on trial, and measures the gap between where the handle landed and
             * where it was sent. If that gap is below getMinExtent, a candidate goes at start plus
             * gap with weight 10 divided by the gap length; a gap (0,3) gives about 3.33.
             */
            private void adjustSnap(Object sender, SnapHost args) {
                String marker = ControlFlags.getGuardToken();
                Point diff = args.getSpan();
                if(this.orientation == LineOrientation.HORIZONTAL) {
                    diff = new Point(0.0, diff.y);
                    if(marker != null) {
                        diff = new Point(diff.x, 0.0);
                    }
                } else {
                    diff = new Point(diff.x, 0.0);
                }
                // The handle's current layout is saved here, and each path below ends by moving it
                // back to this point.
                Point ports = PointUtils.toPoint(this.sourceHandler.getLayout());
                this.sourceHandler.updateBounds(args.getContext(), this.sourceStart, Point.add(this.sourceStart, diff));
                Point point1 = Point.subtract(PointUtils.toPoint(this.sourceHandler.getLayout()), Point.add(this.sourceStart, diff));
                if(!Point.equalTo(point1, Point.ORIGIN)) {
                    if(this.orientation == LineOrientation.HORIZONTAL) {
                        if(Math.abs(point1.y) < args.getMinExtent()) {
                            PrioritizedOperation snapOp = PrioritizedOperation.createSimple(Point.add(args.getStart(), point1), 10.0 / point1.length(), this.neighborContext, EmptyRenderer.INSTANCE, SnapType.SNAPPED_Y);
                            args.addCandidate(snapOp);
                            if(marker == null) {
                                this.sourceHandler.updateBounds(args.getContext(), this.sourceStart, ports);
                                return;
                            }
                        }
                        else {
                            this.sourceHandler.updateBounds(args.getContext(), this.sourceStart, ports);
                            return;
                        }
                    }

                    if(Math.abs(point1.x) < args.getMinExtent()){
                        PrioritizedOperation snapOp = PrioritizedOperation.createSimple(Point.add(args.getStart(), point1), 10.0 / point1.length(), this.neighborContext, EmptyRenderer.INSTANCE, SnapType.SNAPPED_X);
                        args.addCandidate(snapOp);
                    }
                }

                this.sourceHandler.updateBounds(args.getContext(), this.sourceStart, ports);
            }

            /**
             * Moves the end along its free axis by the delta, then places the two bends. For a
             * horizontal end without a guard token, both go to the x midway between end and bend:
             * end (0,10) and bend (40,30) give (20,10) and (20,30). Otherwise both go to the
             * midway y, at the end's and the bend's x.
             */
            public final void updateAnchors(ToolContext sourceHandler, @Nonnull Point diff) {
                String marker = ControlFlags.getGuardToken();
                Point removingDiff = diff;
                if(this.orientation == LineOrientation.HORIZONTAL) {
                    removingDiff = new Point(0.0, removingDiff.y);
                    if(marker != null){
                        removingDiff = new Point(removingDiff.x, 0.0);
                    }
                } else {
                    removingDiff = new Point(removingDiff.x, 0.0);
                }

                this.sourceHandler.updateBounds(sourceHandler, this.sourceStart, Point.add(this.sourceStart, removingDiff));
                Point point0 = PointUtils.toPoint(this.sourceHandler.getLayout());
                Point point1 = PointUtils.toPoint(this.neighborContext.getLocation());
                Point fd;
                Point fs;
                if(this.orientation == LineOrientation.HORIZONTAL) {
                    double center = (point0.x + point1.x) * 0.5;
                    fd = new Point(center, point0.y);
                    fs = new Point(center, point1.y);
                    if(marker == null) {
                        this.firstHandler.updateBounds(sourceHandler, this.firstStart, fd);
                        this.secondHandler.updateBounds(sourceHandler, this.secondStart, fs);
                        return;
                    }
                }

                double middle = (point0.y + point1.y) * 0.5;
                fd = new Point(point0.x, middle);
                fs = new Point(point1.x, middle);
                this.firstHandler.updateBounds(sourceHandler, this.firstStart, fd);
                this.secondHandler.updateBounds(sourceHandler, this.secondStart, fs);
            }

            /**
             * Uses the same placement as updateAnchors, but commits the end with transformBounds.
             * Each bend is moved with updateBounds before its transformBounds, and the snap
             * listener is removed last.
             */
            public final void finishDrag(ToolContext sourceHandler, @Nonnull Point diff, DrawContext toolContext) {
                String marker = ControlFlags.getGuardToken();
                Point removingDiff = diff;
                if(this.orientation == LineOrientation.HORIZONTAL) {
                    removingDiff = new Point(0.0, removingDiff.y);
                    if(marker != null){
                        removingDiff = new Point(removingDiff.x, 0.0);
                    }
                } else {
                    removingDiff = new Point(removingDiff.x, 0.0);
                }

                this.sourceHandler.transformBounds(sourceHandler, this.sourceStart, Point.add(this.sourceStart, removingDiff));
                Point point0 = PointUtils.toPoint(this.sourceHandler.getLayout());
                Point point1 = PointUtils.toPoint(this.neighborContext.getLocation());
                Point fd;
                Point fs;
                if(this.orientation == LineOrientation.HORIZONTAL) {
                    double center = (point0.x + point1.x) * 0.5;
                    fd = new Point(center, point0.y);
                    fs = new Point(center, point1.y);
                    if(marker != null) {
                        double middle = (point0.y + point1.y) * 0.5;
                        fd = new Point(point0.x, middle);
                        fs = new Point(point1.x, middle);
                    }
                } else {
                    double middle = (point0.y + point1.y) * 0.5;
                    fd = new Point(point0.x, middle);
                    fs = new Point(point1.x, middle);
                }
                this.firstHandler.updateBounds(sourceHandler, this.firstStart, fd);
                this.secondHandler.updateBounds(sourceHandler, this.secondStart, fs);
                this.firstHandler.transformBounds(sourceHandler, this.firstStart, fd);
                this.secondHandler.transformBounds(sourceHandler, this.secondStart, fs);
                removeCollectListener(toolContext);
            }

            /**
             * Cancels all three handles back to their recorded start points and removes the snap
             * listener.
             */
            public final void endDrag(ToolContext sourceHandler, DrawContext toolContext) {
                this.sourceHandler.attachBounds(sourceHandler, this.sourceStart);
                this.firstHandler.attachBounds(sourceHandler, this.firstStart);
                this.secondHandler.attachBounds(sourceHandler, this.secondStart);
                removeCollectListener(toolContext);
            }

            /**
             * Does nothing when there is no snapping context.
             */
            private void removeCollectListener(DrawContext toolContext) {
                if(toolContext != null)
                    toolContext.removeMovedListener(createCollectListener(this, collectSnapKey));
            }
        }
    }
}
