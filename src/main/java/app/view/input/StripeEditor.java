/*
 * Drags one table row (Container2) or column (LabelBuilder) to a new place among a graph's tables,
 * then moves the graph content lying inside the shifted stripes. attach records the stripe, its
 * table, the graph node holding that table and a wrapped context. updateBounds then repeatedly
 * finds a candidate stripe under the pointer, resolves an InsertionMode against the context's
 * ChildRule and refreshes the marker figures. transformBounds removes the figures and runs
 * commitDrop inside one edit, and commitDrop hands off to insertAt or addChildNode, which snapshot
 * the affected stripes, let ChildRule move the stripe, notify listeners and DragHandlers, shift
 * the stripe contents and grow the tables. The fields set in attach are shared by all these steps
 * and cleared when the drag ends, so attach has to run first; the static createStripe reuses the
 * same snapshot-and-shift sequence to add a new stripe.
 */
package app.view.input;

import app.binding.LabelBuilder;
import app.binding.Container2;
import app.binding.ControlFlags;
import app.binding.EditableItem;
import app.binding.Graph;
import app.binding.GraphContext;
import app.binding.GraphNode;
import app.binding.LabelNode;
import app.binding.StyleDescriptor;
import app.binding.Node2;
import app.binding.NodeEntry;
import app.binding.TableLayouts;
import app.binding.TreeUtil;
import app.geometry.AnchorLocation;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Insets;
import app.geometry.Point;
import app.geometry.PointView;
import app.geometry.SizeD;
import app.geometry.SizeUtils;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.CollectionUtils;
import app.util.Cursor2;
import app.util.Holder;
import app.util.MapUtils;
import app.util.Stream2;
import app.view.Brush;
import app.view.BrushFactory;
import app.view.Canvas;
import app.view.CanvasObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * StripeEditor is the drag handle that moves a single table stripe (a
 * {@link Container2} or a {@link LabelBuilder}) inside a graph.
 * <p>
 * Design overview:
 * • Drag source: the stripe currently being dragged, shown through a figure.
 * • Drop target: the stripe we hover over during the drag, shown through a
 * second figure.
 * • Insertion mode: {@link InsertionMode#ADD_CHILD}, {@link InsertionMode#INSERT_BEFORE},
 * {@link InsertionMode#INSERT_AFTER}, or {@link InsertionMode#INVALID} —
 * decided from the pointer position relative to the centre of the target stripe.
 * • Reparenting: after the stripe is inserted, the nodes inside the affected
 * stripes are moved along with them.</p>
 */
public class StripeEditor implements FigureHandle
{
    // ── state ────────────────────────────────────────────────────────────────
    private CanvasObject dragSource;
    /**
     * Starts as a fresh Point before any attach; attach, attachBounds and transformBounds reset it
     * to Point.ORIGIN, and updateBounds sets it to current minus start.
     */
    private Point offset = new Point();
    /**
     * Figure marking the current drop target; replaced through updateDragSource on each pointer
     * update and removed from the tree when the drag ends.
     */
    private CanvasObject dropTarget;
    /**
     * Wrapped context built by wrapContext in attach and again at drag end; null outside a drag,
     * and the source of every getContext() lookup.
     */
    private ToolContext context;
    /**
     * Table of the dragged stripe, taken from getNode().getLookup() in attach; used as the source
     * table when bounds and group info are recorded.
     */
    private GraphContext parent;
    /**
     * Stripe being dragged; set by the constructor and cleared when the drag ends.
     */
    private LabelNode node;
    /**
     * Graph node whose GraphContext lookup is the very same instance as parent, found by
     * findContainer in attach.
     */
    private Node2 container;
    /**
     * Candidate provider looked up on container; findCandidate uses it while the editor is not
     * locked.
     */
    private DropCandidateProvider insertionStrategy;
    /**
     * Last mode computed by updateBounds; the wrapped context hands it out live for InsertionMode
     * lookups.
     */
    private InsertionMode dropPosition = InsertionMode.INVALID;
    /**
     * Stripe the drop-target figure was last built for; updateDragSource compares against it by
     * identity to decide whether the figure can be kept.
     */
    private LabelNode lastDropNode;
    /**
     * Holds the result of TreeUtil.getParent for the dragged stripe at drag start, and is passed
     * into every NodeEntry event that insertAt and addChildNode fire.
     */
    private LabelNode sibling;
    /**
     * Selects the candidate source in findCandidate: false limits candidates to the source table,
     * true uses a hit test under the pointer.
     */
    private boolean locked;
    /**
     * Null until the first addListener; fireEvent skips notification while it is null.
     */
    private ChangeListener.ListenerChain<NodeEntry> listeners;

    /**
     * Offset of the current pointer position from the drag start; the origin
     * while no drag is running.
     */
    @Override
    public final AnchorLocation getLayout()
    {
        return offset;
    }

    // ── construct/attach ─────────────────────────────────────────────────────
    public StripeEditor(@Nonnull LabelNode node)
    {
        setNode(node);
    }

    /**
     * The stripe being edited. May be {@code null} right after
     * {@link #attachBounds(ToolContext, Point)} / {@link #transformBounds(ToolContext, Point, Point)}
     * has run.
     */
    @Nullable
    public final LabelNode getNode()
    {
        return node;
    }

    private final void setNode(@Nullable LabelNode node)
    {
        this.node = node;
    }

    /**
     * Starts the drag: notifies the context's {@link DragStartListener}, wraps
     * the context and records the stripe's table and the graph node holding it.
     */
    @Override
    public final void attach(ToolContext ctx)
    {
        // Without a stripe nothing is set up, so the fields keep their earlier values.
        if (getNode() == null) return;
        // The listener is looked up on the unwrapped context passed in, before the wrapper exists.
        DragStartListener listener = ctx.lookup(DragStartListener.class);
        if (listener != null) listener.onDragStart(getNode());
        // The wrapper must be in place before findContainer below, because findContainer reads the
        // graph through this.context.
        this.context = wrapContext(ctx);
        offset = Point.ORIGIN;
        // Captured before any move so events can report where the stripe sat at drag start.
        sibling = TreeUtil.getParent(getNode());
        this.parent = getNode().getLookup();
        // Null when the stripe has no table or no graph node in the graph holds that table.
        this.container = findContainer(this.parent);
        this.insertionStrategy = findInsertionStrategy(this.container);
        // The drag-source figure is only created once container is known.
        initDragSource(ctx);
    }

    private static DropCandidateProvider findInsertionStrategy(Node2 tableNode)
    {
        // Returns null when no table node was found, as well as when the node offers no provider.
        return tableNode == null ? null : tableNode.lookup(DropCandidateProvider.class);
    }

    /**
     * Finds the graph node that holds the given table.
     */
    private Node2 findContainer(GraphContext graphContext)
    {
        if (graphContext == null) return null;
        // Reads this.context, so callers before attach or after drag end get null here.
        Graph graph = ControlFlags.findGraph(this.context);
        if (graph == null) return null;
        // Identity comparison: the match must be the same GraphContext object, not just an equal
        // one.
        return Stream2.firstMatchOrNull(graph.getNodes(), new Function<Node2, Boolean>()
        {
            @Override
            public Boolean apply(Node2 candidate)
            {
                return candidate.lookup(GraphContext.class) == graphContext;
            }
        });
    }

    /**
     * Creates the figure that marks {@code stripe} as drop target, or
     * {@code null} if the stripe has no {@link PolicyFactory} or there is no canvas.
     */
    @Nullable
    protected CanvasObject createDropTarget(@Nonnull ToolContext ctx, @Nullable LabelNode stripe)
    {
        if (stripe == null) return null;
        PolicyFactory policy = stripe.lookup(PolicyFactory.class);
        if (policy == null) return null;
        // The target's own table node, which differs from container when a stripe is dropped onto
        // another table.
        Node2 tableNode = findContainer(stripe.getLookup());
        // The brush is built with the wrapped context even though the figure goes onto the canvas
        // of ctx.
        Brush brush = policy.create(getContext(), tableNode, Context2.DROP_TARGET);
        if (ctx.getCanvas() != null)
        {
            // The figure is added to the canvas's input-mode group with the radial brush kind; the
            // returned object is what later gets removeFromTree.
            return ctx.getCanvas().getInputModeGroup().addObject(brush, BrushFactory.RADIAL_BRUSH);
        }
        return null;
    }

    private void initDragSource(ToolContext ctx)
    {
        // No table node means no figure, leaving dragSource as it was.
        if (this.container == null) return;
        this.dragSource = createDragSource(ctx);
    }

    /**
     * Creates the figure that marks the dragged stripe, or {@code null} if the
     * stripe has no {@link PolicyFactory} or there is no canvas.
     */
    @Nullable
    protected CanvasObject createDragSource(@Nonnull ToolContext ctx)
    {
        // Only called from attach after its null check, so getNode() is set here.
        PolicyFactory policy = getNode().lookup(PolicyFactory.class);
        if (policy == null) return null;
        // Built against the source table node, unlike the drop-target figure, which uses the
        // target's table node.
        Brush brush = policy.create(getContext(), this.container, Context2.DRAG_SOURCE);
        if (ctx.getCanvas() != null)
        {
            return ctx.getCanvas().getInputModeGroup().addObject(brush, BrushFactory.RADIAL_BRUSH);
        }
        return null;
    }

    @Nonnull
    final InsertionMode getDropPosition()
    {
        return dropPosition;
    }

    final void setDropPosition(@Nonnull InsertionMode dropPosition)
    {
        this.dropPosition = dropPosition;
    }

    /**
     * Drop-target tracking. {@code start} is the pointer at the start of the
     * drag, {@code current} is the current pointer position. The drop position
     * and both figures are updated for the candidate under the pointer.
     */
    @Override
    public final void updateBounds(ToolContext ctx, @Nonnull Point start, @Nonnull Point current)
    {
        // Without a stripe only the drop position is reset; offset and figures are left untouched.
        if (getNode() == null)
        {
            setDropPosition(InsertionMode.INVALID);
            return;
        }
        // The offset is kept current even when no candidate is found, so getLayout follows the
        // pointer during the whole drag.
        this.offset = Point.subtract(current, start);
        // Which candidates are considered depends on isLocked, see findCandidate.
        NodeLink link = findCandidate(current);
        if (link != null)
        {
            // findCandidate stores the candidate's table node as the anchor before returning.
            Node2 tableNode = link.getAnchor();
            // Bounds of the target stripe relative to its table node; the centre of these bounds
            // splits before from after in pickInsertionMode.
            Bounds bounds = TreeUtil.getBoundsRelativeTo(link.getNode(), tableNode, ctx);
            InsertionMode mode = resolveInsertion(ctx, current, getNode(), link, bounds);
            // Stored before the figures are refreshed, so the wrapped context reports the new mode
            // while they are built.
            setDropPosition(mode);
            Bounds dropBounds = computeDropBounds(bounds, mode, link.getNode());
            this.dropTarget = updateDragSource(ctx, this.dropTarget, link.getNode(), mode, dropBounds);
            // The default refreshDragSource returns the figure unchanged; subclasses can override
            // it to restyle the source for the new mode.
            this.dragSource = refreshDragSource(ctx, this.dragSource, getNode(), mode);
        }
        else
        {
            setDropPosition(InsertionMode.INVALID);
            // With a null stripe createDropTarget returns null, so unless strict mode keeps the
            // existing figure, the old figure is removed and dropTarget ends up null.
            this.dropTarget = updateDragSource(ctx, this.dropTarget, null, InsertionMode.INVALID, Bounds.EMPTY);
            this.dragSource = refreshDragSource(ctx, this.dragSource, getNode(), InsertionMode.INVALID);
        }
    }

    /**
     * Keeps the drop-target figure while the target stripe stays the same;
     * otherwise removes it and creates one for the new target.
     */
    @Nullable
    protected CanvasObject updateDragSource(@Nonnull ToolContext ctx, @Nullable CanvasObject current, @Nullable LabelNode stripe, @Nonnull InsertionMode mode, @Nonnull Bounds bounds)
    {
        CanvasObject figure = current;
        boolean strict = FeatureFlags.isStrictMode();
        // Reuse applies only when a figure exists and the target stripe is the identical object to
        // the previous call's.
        if (figure != null && stripe == this.lastDropNode)
        {
            figure.setDirty(true);
            figure.setVisible(true);
            // Only strict mode returns the reused figure; otherwise execution falls through and
            // the figure is rebuilt even for the same stripe.
            if (strict)
            {
                this.lastDropNode = stripe;
                return figure;
            }
        }
        // A figure already detached from the tree is not removed a second time.
        if (figure != null && figure.getParent() != null) figure.removeFromTree();
        // Null when the stripe is null, has no PolicyFactory or the context has no canvas.
        figure = createDropTarget(ctx, stripe);
        if (figure != null)
        {
            figure.setDirty(true);
            figure.setVisible(true);
        }
        // Remembered for the reuse check on the next pointer update.
        this.lastDropNode = stripe;
        return figure;
    }

    @Nullable
    protected CanvasObject refreshDragSource(@Nonnull ToolContext ctx, @Nullable CanvasObject figure, @Nullable LabelNode stripe, @Nonnull InsertionMode mode)
    {
        // Hook for subclasses; the base version keeps the figure passed in.
        return figure;
    }

    final boolean isLocked()
    {
        return locked;
    }

    final void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    /**
     * Resolves the drop candidate from either (a) the context's
     * {@link NodeObserver} or (b) the canvas’s hit-test, filtering out
     * anything that doesn’t hold graph data. The first hit node is used if it
     * holds a table, else the first of its ancestors that does.
     */
    @Nullable
    private NodeLink findDropCandidate(@Nonnull Point location, Holder<Node2> holder)
    {
        boolean compat = FeatureFlags.isCompatMode();
        // Cleared first so that every early return leaves the caller with no anchor.
        holder.value = null;
        if (getContext() == null) return null;
        Cursor2 radiusRT = null;
        NodeObserver observer = getContext().lookup(NodeObserver.class);
        // When the context offers a NodeObserver, its result is used and the canvas hit-test
        // is skipped.
        if (observer != null) radiusRT = CollectionUtils.cursorOf(observer.locate(getContext(), location));
        Canvas canvas = getContext().getCanvas();
        if (radiusRT == null)
        {
            if (canvas == null) return null;
            // Only figures whose data is a Node2 survive the filter, and CandidateIterator unwraps
            // each one to its Node2.
            radiusRT = new CandidateIterator(CollectionUtils.cursorOf(canvas.hitObjectsAt(location).stream().filter(
                    new Predicate<CanvasObject>()
                    {
                        @Override
                        public boolean test(CanvasObject figure)
                        {
                            return figure.getData() instanceof Node2;
                        }
                    }).collect(Collectors.toList())));
        }
        Object found;
        resolved:
        {
            hitSearch:
            {
                // Only the first hit is examined; later hits under the pointer are ignored.
                if (radiusRT.moveNext())
                {
                    Node2 hit = (Node2) radiusRT.current();
                    // A hit that is itself a table node wins directly; outside compat mode the
                    // search ends here with holder set.
                    if (hit.lookup(GraphContext.class) != null)
                    {
                        holder.value = hit;
                        if (!compat) break hitSearch;
                    }
                    Graph graph = ControlFlags.findGraph(getContext());
                    // Otherwise the hit must belong to the graph before its ancestor chain is
                    // walked.
                    if (graph != null && graph.containsItem((EditableItem) hit))
                    {
                        // Ancestors come nearest first, so the closest ancestor holding a table is
                        // chosen.
                        Iterator tde = ancestorsOf(graph, hit).iterator();
                        do
                        {
                            if (!tde.hasNext()) break;
                            Node2 ancestor = (Node2) tde.next();
                            found = ancestor;
                            // In compat mode the first ancestor becomes the result without the
                            // table check, and the assignment from holder below is skipped.
                            if (compat) break resolved;
                            if (found != null && ancestor.lookup(GraphContext.class) != null)
                            {
                                holder.value = ancestor;
                                // Outside compat mode the walk stops at the first ancestor with a
                                // GraphContext, or when the chain runs out.
                                if (!compat) break;
                            }
                        }
                        while (!compat);
                    }
                }
            }
            // Reached whenever the hit search finishes without the compat exit, so the result is
            // whatever node holder picked.
            found = holder.value;
        }
        if (found != null)
        {
            // Candidates come from the provider of the chosen table node, not of the source table.
            DropCandidateProvider provider = findInsertionStrategy(holder.value);
            if (provider != null)
            {
                // A candidate passes when its owner is exactly STRIPE or overlaps NEAR_BORDER or
                // FAR_BORDER, and when it is the same kind as the dragged stripe; a column
                // candidate under a dragged row is skipped.
                return Stream2.firstMatchOrNull(provider.findCandidates(getContext(), location, holder.value),
                        new Function<NodeLink, Boolean>()
                        {
                            @Override
                            public Boolean apply(NodeLink link)
                            {
                                return (CellFlag.STRIPE.equals(link.getOwner()) || !CellFlag.NONE.equals(link.getOwner().and(CellFlag.NEAR_BORDER.combine(CellFlag.FAR_BORDER))))
                                        && ((StripeEditor.this.getNode() instanceof Container2 && link.getNode() instanceof Container2)
                                        || (StripeEditor.this.getNode() instanceof LabelBuilder && link.getNode() instanceof LabelBuilder));
                            }
                        });
            }
        }
        // No provider or no match: holder is cleared so the caller sets no anchor.
        holder.value = null;
        return null;
    }

    // The parent of node in the graph, its parent, and so on up to the root.
    private static List<Node2> ancestorsOf(Graph graph, Node2 node)
    {
        // Empty when node has no parent in the graph.
        List<Node2> result = new ArrayList<Node2>();
        for (Node2 p = graph.getParent(node); p != null; p = graph.getParent(p))
            result.add(p);
        return result;
    }

    /**
     * While not locked, candidates come only from the table node of the
     * dragged stripe; otherwise from the node under the pointer.
     */
    @Nullable
    protected NodeLink findCandidate(@Nonnull Point location)
    {
        Holder<Node2> holder = new Holder<Node2>();
        if (!isLocked())
        {
            // Unlocked drags stay within the source table: candidates come only from container.
            holder.value = this.container;
            // Same owner and kind filter as in findDropCandidate.
            NodeLink link = Stream2.firstMatchOrNull(insertionStrategy.findCandidates(getContext(), location, holder.value),
                    new Function<NodeLink, Boolean>()
                    {
                        @Override
                        public Boolean apply(NodeLink link)
                        {
                            return (CellFlag.STRIPE.equals(link.getOwner()) || !CellFlag.NONE.equals(link.getOwner().and(CellFlag.NEAR_BORDER.combine(CellFlag.FAR_BORDER))))
                                    && (StripeEditor.this.getNode() instanceof Container2 && link.getNode() instanceof Container2
                                    || StripeEditor.this.getNode() instanceof LabelBuilder && link.getNode() instanceof LabelBuilder);
                        }
                    });
            // The anchor lets updateBounds and commitDrop know which table node the candidate
            // belongs to.
            if (link != null) link.setAnchor(holder.value);
            return link;
        }
        // Locked drags use the hit test, which fills holder with the table node it found.
        NodeLink link = findDropCandidate(location, holder);
        if (link != null) link.setAnchor(holder.value);
        return link;
    }

    @Nonnull
    protected Bounds computeDropBounds(@Nonnull Bounds bounds, @Nonnull InsertionMode mode, @Nonnull LabelNode stripe)
    {
        // The marker bounds cover the half of the target where the stripe would land, or its inner
        // area for add-child.
        switch (mode)
        {
            case INSERT_BEFORE:
            {
                if (stripe instanceof Container2)
                    return bounds.outset(Insets.create(0.0, 0.0, 0.0, -bounds.height / 2.0));
                if (stripe instanceof LabelBuilder)
                    return bounds.outset(Insets.create(0.0, 0.0, -bounds.width / 2.0, 0.0));
                break;
            }
            case INSERT_AFTER:
            {
                if (stripe instanceof Container2)
                    return bounds.outset(Insets.create(0.0, -bounds.height / 2.0, 0.0, 0.0));
                if (stripe instanceof LabelBuilder)
                    return bounds.outset(Insets.create(-bounds.width / 2.0, 0.0, 0.0, 0.0));
                break;
            }
            case ADD_CHILD:
            {
                // For add-child the target's own layout insets trim the marker.
                Insets insets = stripe.getLayout();
                if (stripe instanceof Container2)
                    return bounds.outset(Insets.create(-insets.left, 0.0, -insets.right, 0.0));
                if (stripe instanceof LabelBuilder)
                    return bounds.outset(Insets.create(0.0, -insets.top, 0.0, -insets.bottom));
                break;
            }
            default:
                break;
        }
        // INVALID, or a stripe of neither kind, yields empty bounds.
        return Bounds.EMPTY;
    }

    /**
     * Chooses the {@link InsertionMode} for a drop on the candidate
     * {@code link}; {@link InsertionMode#INVALID} when the context's
     * {@link ChildRule} refuses it.
     */
    @Nonnull
    protected InsertionMode resolveInsertion(@Nonnull ToolContext ctx, @Nonnull AnchorLocation pointer, @Nonnull LabelNode stripe, @Nullable NodeLink link, @Nonnull Bounds bounds)
    {
        boolean compat = FeatureFlags.isCompatMode();
        // A missing candidate, a missing ChildRule or a stripe the rule will not let start
        // dragging all yield INVALID.
        if (link == null) return InsertionMode.INVALID;
        ChildRule rule = ctx.lookup(ChildRule.class);
        if (rule == null) return InsertionMode.INVALID;
        if (!rule.canDragStart(ctx, getNode())) return InsertionMode.INVALID;
        LabelNode target = link.getNode();
        InsertionMode mode = InsertionMode.INVALID;
        // STRIPE owner means the pointer is inside the stripe body, which starts as add-child;
        // compat mode picks a side instead.
        if (CellFlag.STRIPE.equals(link.getOwner()))
        {
            mode = InsertionMode.ADD_CHILD;
            if (compat) mode = pickInsertionMode(target, pointer, bounds, mode);
        }
        else
        {
            // Border owners choose before or after; a target of neither kind leaves the mode
            // INVALID.
            mode = pickInsertionMode(target, pointer, bounds, mode);
        }
        LabelNode targetParent = TreeUtil.getParent(target);
        // The index is taken within the target's parent and corrected for the moved stripe leaving
        // that parent.
        int index = computeInsertIndex(getNode(), target, mode, targetParent);
        if (rule.canDrop(ctx, getNode(), link.getNode(), index, mode)) return mode;
        // If add-child is refused, the side of the centre is tried as before or after, with its
        // own index.
        if (mode == InsertionMode.ADD_CHILD)
        {
            InsertionMode fallback = pickInsertionMode(target, pointer, bounds, mode);
            int fallbackIndex = computeInsertIndex(getNode(), target, fallback, targetParent);
            if (rule.canDrop(ctx, getNode(), link.getNode(), fallbackIndex, fallback)) return fallback;
        }
        return InsertionMode.INVALID;
    }

    /**
     * Before or after, depending on which side of the target's centre the
     * pointer is on.
     */
    @Nonnull
    private InsertionMode pickInsertionMode(LabelNode target, AnchorLocation pointer, @Nonnull Bounds bounds, @Nonnull InsertionMode mode)
    {
        boolean strict = FeatureFlags.isStrictMode();
        if (target instanceof Container2)
        {
            // Ties go to before: with bounds from y=100 of height 40 the centre is 120, so y=120
            // gives INSERT_BEFORE and y=121 gives INSERT_AFTER.
            mode = pointer.getY() <= Geometry.center(bounds).y
                    ? InsertionMode.INSERT_BEFORE
                    : InsertionMode.INSERT_AFTER;
            // Outside strict mode the column test still runs, which only changes the result when
            // the target is also a LabelBuilder.
            if (strict) return mode;
        }
        if (target instanceof LabelBuilder)
            mode = pointer.getX() <= Geometry.center(bounds).x
                    ? InsertionMode.INSERT_BEFORE
                    : InsertionMode.INSERT_AFTER;
        return mode;
    }
    // ── drop commit helpers ─────────────────────────────────────────────────

    /**
     * Builds the wrapper context: lookups of {@code BoundsWrapper.Sentinel},
     * {@link StripeEditor}, {@link InsertionMode} and
     * {@link LabelPlacementStrategy} return the sentinel, this editor, the
     * current drop position and a no-op strategy.
     */
    private ToolContext wrapContext(ToolContext ctx)
    {
        // The resolver answers only the four listed types and returns null for every other type.
        return ToolContext.createChildWithOptions(ctx.getState(), ctx, new StyleDescriptor()
        {
            @Override
            public Object resolve(Object owner, Class type)
            {
                if (type == BoundsWrapper.Sentinel.class) return BoundsWrapper.Sentinel.getInstance();
                if (type == StripeEditor.class) return StripeEditor.this;
                // Resolved on each lookup, so consumers see the drop position as it changes during
                // the drag.
                if (type == InsertionMode.class) return StripeEditor.this.getDropPosition();
                // Stripe edits run with a placement strategy that declines every node.
                if (type == LabelPlacementStrategy.class) return NoOpRules.INSTANCE;
                return null;
            }
        });
    }

    /**
     * Ends the drag and removes all helper figures. The stripe is cleared
     * before {@link #commitDrop(Point)} runs, so nothing is inserted.
     */
    @Override
    public final void attachBounds(ToolContext ctx, @Nonnull Point location)
    {
        // Rewrapped because the end-of-drag call may come with a different context than attach.
        this.context = wrapContext(ctx);
        // Figures are removed only if still attached to a tree.
        if (this.dragSource != null && this.dragSource.getParent() != null)
            this.dragSource.removeFromTree();
        if (this.dropTarget != null && this.dropTarget.getParent() != null)
            this.dropTarget.removeFromTree();
        this.lastDropNode = null;
        this.dragSource = null;
        this.offset = Point.ORIGIN;
        this.dropTarget = null;
        setNode((LabelNode) null);
        commitDrop(location);
        // Cleared after commitDrop, leaving the editor with no drag state.
        this.container = null;
        this.parent = null;
        this.context = null;
    }

    /**
     * Removes the helper figures, commits the drop at {@code end} as one
     * "Reparent Stripe" edit and clears the drag state.
     */
    @Override
    public final void transformBounds(ToolContext ctx, @Nonnull Point start, @Nonnull Point end)
    {
        // Rewrapped so commitDrop and the edit hook use the context passed to this call.
        this.context = wrapContext(ctx);
        if (this.dragSource != null && this.dragSource.getParent() != null)
            this.dragSource.removeFromTree();
        if (this.dropTarget != null && this.dropTarget.getParent() != null)
            this.dropTarget.removeFromTree();
        this.lastDropNode = null;
        // Attaching the hook before commitDrop and detaching after groups every change it makes
        // into one "Reparent Stripe" edit.
        ServiceHook edit = new ServiceHook("Reparent Stripe", "Reparent Stripe");
        edit.attach(getContext());
        // Runs while node, container and parent are still set, since commitDrop and its helpers
        // read them; clearing them first would drop nothing.
        commitDrop(end);
        edit.detach(getContext());
        this.dragSource = null;
        this.offset = Point.ORIGIN;
        this.dropTarget = null;
        this.container = null;
        this.parent = null;
        setNode((LabelNode) null);
        this.context = null;
    }

    @Nullable
    protected final ToolContext getContext()
    {
        return context;
    }

    public final void commitDrop(@Nonnull Point location)
    {
        boolean compat = FeatureFlags.isCompatMode();
        // Nothing is committed once the stripe has been cleared.
        if (getNode() == null) return;
        // The candidate and mode are recomputed at the drop point rather than taken from the last
        // updateBounds.
        NodeLink link = findCandidate(location);
        if (link == null) return;
        Node2 tableNode = link.getAnchor();
        // Offset bounds of the target within its table node decide the side in pickInsertionMode.
        Bounds bounds = TreeUtil.getOffsetBounds(link.getNode(), tableNode);
        // The ChildRule is looked up through the wrapped context here.
        InsertionMode mode = resolveInsertion(getContext(), location, getNode(), link, bounds);
        switch (mode)
        {
            case INSERT_BEFORE:
            case INSERT_AFTER:
                insertAt(link.getNode(), mode, tableNode);
                break;
            case ADD_CHILD:
                addChildNode(link.getNode(), tableNode);
                // In compat mode insertAt also runs with ADD_CHILD after the child insertion.
                if (compat) insertAt(link.getNode(), mode, tableNode);
                break;
            default:
                break;
        }
    }

    /// ///////////////////////////////////////////////////////////////////////////
    ///  Re-parenting core
    /// ///////////////////////////////////////////////////////////////////////////

    /**
     * Tells {@code handler} that the table node moves from {@code oldBounds}
     * to a frame derived from the table's current insets and size.
     */
    private static void applyBoundsChange(GraphContext table, DragHandler handler, @Nonnull Bounds oldBounds, @Nonnull Insets oldInsets, ToolContext ctx)
    {
        // Without a handler the table node is not told about any change.
        if (handler == null) return;
        Insets insets = table.getInsets();
        // The new origin shifts back by how much the left and top insets grew: old point (100,50),
        // left inset 10 to 20 and top unchanged gives (90,50).
        Point location = Point.subtract(oldBounds.getPoint(), new Point(insets.left - oldInsets.left, insets.top - oldInsets.top));
        // The new size is the table's current size, read after the stripe has moved.
        SizeD size = SizeUtils.toSize(table.getPointView());
        Bounds newBounds = new Bounds(location, new SizeD(size.width, size.height));
        // onMove and then onDrag both receive the same old and new frames.
        handler.onMove(ctx, oldBounds, newBounds);
        handler.onDrag(ctx, oldBounds, newBounds);
    }

    /**
     * Performs the {@code add-child} insertion: the stripe is inserted as the
     * first child of {@code target}, then the nodes inside the affected
     * stripes are moved along.
     */
    private void addChildNode(LabelNode target, Node2 tableNode)
    {
        // Looked up through the wrapped context; without a ChildRule nothing changes.
        ChildRule rule = context.lookup(ChildRule.class);
        if (rule == null) return;
        Map<LabelNode, GroupInfo> batchTag = new HashMap<LabelNode, GroupInfo>();
        // Stripe bounds and contents are recorded before the move, so accumulateBatch can later
        // measure how far each stripe shifted.
        collectTargets(target, batchTag, context);
        Holder<GraphContext> targetTable = new Holder<GraphContext>();
        Holder<DragHandler> targetHandler = new Holder<DragHandler>();
        Holder<Bounds> sourceBounds = new Holder<Bounds>();
        Holder<Insets> sourceInsets = new Holder<Insets>();
        Holder<Bounds> targetBounds = new Holder<Bounds>();
        Holder<Insets> targetInsets = new Holder<Insets>();
        // Old frames and insets of both tables are recorded before the rule changes anything.
        DragHandler sourceHandler = prepareMove(target, tableNode, targetTable, targetHandler, sourceBounds, sourceInsets, targetBounds, targetInsets);
        // The dragged stripe becomes child 0 of target.
        rule.onDropped(context, getNode(), target, 0, InsertionMode.ADD_CHILD);
        // Listeners hear about the move before bounds and contents are adjusted.
        fireEvent(new NodeEntry(getNode(), sibling, parent));
        applyBoundsChange(parent, sourceHandler, sourceBounds.value, sourceInsets.value, context);
        applyBoundsChange(targetTable.value, targetHandler.value, targetBounds.value, targetInsets.value, context);
        // Contents move only after both tables have been told their new frames.
        buildMoveBatches(batchTag, container, getNode(), context);
        growContainerBounds(container, parent);
        // A no-op when the target is in the source table, because targetTable is then null.
        growContainerBounds(tableNode, targetTable.value);
    }

    /**
     * Adds a new stripe of the kind of {@code stripe} to {@code table} as one
     * "Add Stripe" edit and moves the nodes inside the affected stripes along.
     */
    static final LabelNode createStripe(GraphContext table, LabelNode stripe, int index, double size, Node2 tableNode, ToolContext ctx)
    {
        // The helper context answers the same sentinel and no-op strategy as wrapContext, but not
        // the editor or an InsertionMode.
        ToolContext helper = ToolContext.createChildWithOptions(ctx.getState(), ctx, new StyleDescriptor()
        {
            @Override
            public Object resolve(Object owner, Class type)
            {
                if (type == BoundsWrapper.Sentinel.class) return BoundsWrapper.Sentinel.getInstance();
                if (type == LabelPlacementStrategy.class) return NoOpRules.INSTANCE;
                return null;
            }
        });
        ServiceHook edit = new ServiceHook("Add Stripe", "Add Stripe");
        // The loop flag is read once, before any change is made.
        boolean strict = FeatureFlags.strictLoop();
        edit.attach(helper);
        Map<LabelNode, GroupInfo> batchTag = new HashMap<LabelNode, GroupInfo>();
        // Children of the passed stripe are recorded with their bounds before the table changes.
        collectDropTargets(stripe, tableNode, batchTag, helper);
        Holder<Bounds> oldBounds = new Holder<Bounds>();
        Holder<Insets> oldInsets = new Holder<Insets>();
        boolean strictMode = strict;
        // Old frame and insets are recorded before the insertion, as applyBoundsChange needs them.
        DragHandler handler = prepareNodeMove(table, tableNode, helper, oldBounds, oldInsets);
        LabelNode created;
        // The kind of the passed stripe selects addBuilder or addRow; index sets the position of
        // the new stripe.
        if (stripe instanceof LabelBuilder)
        {
            created = table.addBuilder((LabelBuilder) stripe, size, -1.0, null, null, null, index);
            // Outside strictLoop mode addRow runs as well and its result replaces created.
            if (!strictMode) created = table.addRow((Container2) stripe, size, -1.0, null, null, null, index);
        }
        else
            created = table.addRow((Container2) stripe, size, -1.0, null, null, null, index);
        // Only after the insertion is the table node told its new frame.
        applyBoundsChange(table, handler, oldBounds.value, oldInsets.value, helper);
        buildMoveBatches(batchTag, tableNode, created, helper);
        growContainerBounds(tableNode, table);
        // Detaching here closes the "Add Stripe" edit around all changes made above.
        edit.detach(helper);
        return created;
    }

    /**
     * Where the table node is larger than the table, the difference is added
     * to one row and one column of the table.
     */
    private static void growContainerBounds(Node2 tableNode, GraphContext table)
    {
        // A missing node or table leaves sizes unchanged.
        if (tableNode == null || table == null) return;
        PointView tableSize = table.getPointView();
        PointView nodeSize = tableNode.getPointView();
        // A node 200 high over a table 180 high gives 20, which is added to the last leaf row;
        // zero or negative differences are ignored, so the table never shrinks here.
        double extraHeight = nodeSize.getHeight() - tableSize.getHeight();
        double extraWidth = nodeSize.getWidth() - tableSize.getWidth();
        if (extraHeight > 0.0)
        {
            // The last leaf row of the table's row tree takes the extra height.
            Container2 row = Stream2.lastOrNull(TreeUtil.getLeafPorts(table.getContainer()));
            if (row != null)
                table.setCellHeight((LabelNode) row, row.getHeight() + extraHeight);
        }
        if (extraWidth > 0.0)
        {
            // Likewise the last leaf column takes the extra width.
            LabelBuilder column = Stream2.lastOrNull(TreeUtil.getLeafNodes(table.getLabelBuilder()));
            if (column != null)
                table.setCellWidth((LabelNode) column, column.getWidth() + extraWidth);
        }
    }

    private DragHandler prepareMove(LabelNode target, Node2 tableNode, Holder<GraphContext> targetTable, Holder<DragHandler> targetHandler, @Nonnull Holder<Bounds> sourceBounds, @Nonnull Holder<Insets> sourceInsets, @Nonnull Holder<Bounds> targetBounds, @Nonnull Holder<Insets> targetInsets)
    {
        // Defaults to empty values, so callers can pass them on even when no handler is found.
        DragHandler handler = null;
        sourceBounds.value = Bounds.EMPTY;
        sourceInsets.value = Insets.EMPTY;
        targetHandler.value = null;
        targetInsets.value = Insets.EMPTY;
        targetBounds.value = Bounds.EMPTY;
        if (this.parent != null && this.container != null)
        {
            // Source insets are read before the move, giving applyBoundsChange its baseline.
            sourceInsets.value = this.parent.getInsets();
            handler = this.container.lookup(DragHandler.class);
            if (handler != null)
            {
                // onAttach runs before getTool is read for the old frame.
                handler.onAttach(getContext());
                sourceBounds.value = Geometry.toRect(handler.getTool());
            }
        }
        targetTable.value = null;
        // A target table is only recorded when the drop goes to a different table node, which
        // leaves target-side updates as no-ops for moves within one table.
        if (tableNode != null && this.container != tableNode)
            targetTable.value = target.getLookup();
        if (targetTable.value != null)
        {
            targetInsets.value = targetTable.value.getInsets();
            // The handler comes from the target's table node, while the insets come from the
            // target stripe's own table.
            targetHandler.value = tableNode.lookup(DragHandler.class);
            if (targetHandler.value != null)
            {
                targetHandler.value.onAttach(getContext());
                targetBounds.value = Geometry.toRect(targetHandler.value.getTool());
            }
        }
        return handler;
    }

    private static DragHandler prepareNodeMove(GraphContext table, Node2 tableNode, ToolContext ctx, @Nonnull Holder<Bounds> oldBounds, @Nonnull Holder<Insets> oldInsets)
    {
        // Same recording as prepareMove, for a single table.
        DragHandler handler = null;
        oldBounds.value = Bounds.EMPTY;
        oldInsets.value = Insets.EMPTY;
        if (table != null && tableNode != null)
        {
            oldInsets.value = table.getInsets();
            handler = tableNode.lookup(DragHandler.class);
            if (handler != null)
            {
                // onAttach runs before the old frame is read from getTool.
                handler.onAttach(ctx);
                oldBounds.value = Geometry.toRect(handler.getTool());
            }
        }
        return handler;
    }

    /// ///////////////////////////////////////////////////////////////////////////
    ///  Helpers — group info & move batch application
    /// ///////////////////////////////////////////////////////////////////////////

    /**
     * Groups the contents of the stripes by how far each stripe moved and
     * moves every group by that distance.
     */
    private static void buildMoveBatches(Map<LabelNode, GroupInfo> map, Node2 tableNode, LabelNode stripe, ToolContext ctx)
    {
        // Columns shift along x and rows along y.
        boolean isColumn = stripe instanceof LabelBuilder;
        // Contents of stripes that moved by the same vector are merged so each distinct vector is
        // applied in one move.
        Map<Point, MoveBatch> batchByMove = new HashMap<Point, MoveBatch>();
        boolean compat = FeatureFlags.isCompatMode();
        Iterator<LabelNode> it = map.keySet().iterator();
        // In compat mode only the first stripe and the first batch are handled.
        boolean stopEarly = compat;
        while (it.hasNext())
        {
            accumulateBatch(batchByMove, map, it.next(), isColumn, ctx);
            if (stopEarly) break;
        }
        Iterator<Point> it2 = batchByMove.keySet().iterator();
        while (it2.hasNext())
        {
            Point move = it2.next();
            applyMoveBatch(move, batchByMove.get(move), tableNode, ctx);
            if (stopEarly) break;
        }
    }

    private void collectTargets(LabelNode target, Map<LabelNode, GroupInfo> map, ToolContext ctx)
    {
        boolean compat = FeatureFlags.isCompatMode();
        GraphContext table = target.getLookup();
        // When the drop stays in the source table (or the target has no table), only the dragged
        // stripe's children are recorded, against container.
        if (table == this.parent || table == null)
        {
            if (this.container == null) return;
            for (LabelNode child : TreeUtil.getChildren(getNode()))
            {
                map.put(child, buildGroupInfo(child, this.container, ctx));
                // In compat mode collection stops after the first entry.
                if (compat) return;
            }
            if (!compat) return;
        }
        // For a drop into another table, the dragged stripe's children are recorded against the
        // source table node.
        if (this.container != null)
        {
            for (LabelNode child : TreeUtil.getChildren(getNode()))
            {
                map.put(child, buildGroupInfo(child, this.container, ctx));
                if (compat) return;
            }
        }
        // The target stripe's children are recorded against the target's own table node, found by
        // identity.
        Node2 tableNode = findContainer(table);
        if (tableNode == null) return;
        for (LabelNode child : TreeUtil.getChildren(target))
        {
            map.put(child, buildGroupInfo(child, tableNode, ctx));
            if (compat) return;
        }
    }

    private static void collectDropTargets(LabelNode stripe, Node2 tableNode, Map<LabelNode, GroupInfo> map, ToolContext ctx)
    {
        boolean strict = FeatureFlags.isStrictMode();
        // Only the children of stripe are recorded, each against tableNode; strict mode stops
        // after the first.
        for (LabelNode child : TreeUtil.getChildren(stripe))
        {
            map.put(child, buildGroupInfo(child, tableNode, ctx));
            if (strict) break;
        }
    }

    private void insertAt(LabelNode target, @Nonnull InsertionMode mode, Node2 tableNode)
    {
        ChildRule rule = context.lookup(ChildRule.class);
        if (rule == null) return;
        Map<LabelNode, GroupInfo> batchTag = new HashMap<LabelNode, GroupInfo>();
        // Recorded before the move, as accumulateBatch later compares against these bounds.
        collectTargets(target, batchTag, context);
        Holder<GraphContext> targetTable = new Holder<GraphContext>();
        Holder<DragHandler> targetHandler = new Holder<DragHandler>();
        Holder<Bounds> sourceBounds = new Holder<Bounds>();
        Holder<Insets> sourceInsets = new Holder<Insets>();
        Holder<Bounds> targetBounds = new Holder<Bounds>();
        Holder<Insets> targetInsets = new Holder<Insets>();
        // Old frames and insets of both tables are captured before the rule acts.
        DragHandler sourceHandler = prepareMove(target, tableNode, targetTable, targetHandler, sourceBounds, sourceInsets, targetBounds, targetInsets);
        LabelNode targetParent = TreeUtil.getParent(target);
        // Computed before onDropped changes the tree, so it reflects the positions at drop time.
        int index = computeInsertIndex(getNode(), target, mode, targetParent);
        // The dragged stripe is placed under the target's parent at index, next to the target.
        rule.onDropped(context, getNode(), targetParent, index, mode);
        // Listeners hear about the move before frames and contents are adjusted, as in
        // addChildNode.
        fireEvent(new NodeEntry(getNode(), sibling, parent));
        applyBoundsChange(parent, sourceHandler, sourceBounds.value, sourceInsets.value, context);
        applyBoundsChange(targetTable.value, targetHandler.value, targetBounds.value, targetInsets.value, context);
        buildMoveBatches(batchTag, container, getNode(), context);
        growContainerBounds(container, parent);
        growContainerBounds(tableNode, targetTable.value);
    }

    /**
     * Index under {@code targetParent} at which {@code moved} is inserted,
     * corrected for the index shift when it leaves the same parent.
     */
    private static int computeInsertIndex(LabelNode moved, LabelNode target, @Nonnull InsertionMode mode, LabelNode targetParent)
    {
        boolean strict = FeatureFlags.isStrictMode();
        // Starts from the target's current position among its siblings.
        int index = TreeUtil.indexInParent(target);
        after:
        {
            if (mode == InsertionMode.INSERT_AFTER)
            {
                if (targetParent != TreeUtil.getParent(moved))
                {
                    // Into a different parent, after the target means one past it.
                    index++;
                    if (strict) break after;
                }
                // Within the same parent, target 1 and moved 3 give 2, the slot right after the
                // target; target 3 and moved 1 stay 3, since removing the moved stripe shifts the
                // target down to 2.
                if (index < TreeUtil.indexInParent(moved))
                    index++;
            }
        }
        // Before the target within the same parent: target 5 and moved 2 give 4, because removing
        // the moved stripe shifts the target down one; in other cases the target's index stays.
        if (mode == InsertionMode.INSERT_BEFORE)
            if (targetParent == TreeUtil.getParent(moved)
                    && index > TreeUtil.indexInParent(moved))
                index--;
        return index;
    }

    protected void fireEvent(@Nonnull NodeEntry entry)
    {
        // Each listener receives this editor as the source along with the entry.
        if (this.listeners != null)
            this.listeners.onChanged(this, entry);
    }

    public final void addListener(@Nonnull ChangeListener<NodeEntry> listener)
    {
        // The listener is wrapped in a chain element and joined to the existing chain.
        this.listeners = ArrayUtil.add(this.listeners, ChangeListener.ListenerChain.of(listener));
    }

    public final void removeListener(@Nonnull ChangeListener<NodeEntry> listener)
    {
        // Removal goes through a chain element made with ChangeListener.ListenerChain.of for the
        // given listener.
        this.listeners = ArrayUtil.remove(this.listeners, ChangeListener.ListenerChain.of(listener));
    }

    private static GroupInfo buildGroupInfo(LabelNode stripe, Node2 tableNode, ToolContext ctx)
    {
        // Sets merge duplicates found by SelectionCollector before they are copied into the lists.
        HashSet<Node2> nodeSet = new HashSet<Node2>();
        HashSet<GraphNode> nodeSet2 = new HashSet<GraphNode>();
        ArrayList<LabelNode> seed = new ArrayList<LabelNode>();
        seed.add(stripe);
        // Collects the nodes and graph nodes lying inside the single stripe, within tableNode.
        SelectionCollector.collectSelection(ctx, seed, nodeSet, nodeSet2, tableNode);
        GroupInfo info = new GroupInfo();
        // Bounds at snapshot time; accumulateBatch compares the later bounds against these.
        info.bounds = TreeUtil.getBoundsRelativeTo(stripe, tableNode, ctx);
        // The anchor keeps the later bounds measured relative to the same table node.
        info.anchor = tableNode;
        CollectionUtils.addAll(info.graphNodes, nodeSet2);
        CollectionUtils.addAll(info.nodes, nodeSet);
        return info;
    }

    private static void applyMoveBatch(@Nonnull Point move, MoveBatch batch, Node2 tableNode, ToolContext ctx)
    {
        KeyedComposite<EditableItem> mover = new KeyedComposite<>();
        boolean strict = FeatureFlags.isStrictMode();
        Iterator<Node2> it = batch.nodes.iterator();
        boolean moveAll = !strict;
        while (it.hasNext())
        {
            { Node2 moved = it.next(); mover.addFromLookup(moved, moved); }
            if (!moveAll) break;
        }
        Iterator<GraphNode> it2 = batch.graphNodes.iterator();
        while (it2.hasNext())
        {
            GraphNode item = it2.next();
            Graph graph = ControlFlags.findGraph(ctx);
            // Only graph nodes still contained in the graph are moved.
            if (graph != null && graph.containsItem(item))
            {
                mover.addFromLookup(item, item);
            }
            if (!moveAll) break;
        }
        // The sequence runs like a drag: attach, refresh, updateBounds from the origin to move,
        // then transformBounds to commit, then detach; updateBounds and transformBounds need the
        // attach beforehand.
        SelectionTracker session = new SelectionTracker();
        session.attach(mover, new ContextHolder(ctx));
        mover.attach(ctx);
        session.refresh(mover, new ContextHolder(ctx));
        mover.updateBounds(ctx, Point.ORIGIN, move);
        mover.transformBounds(ctx, Point.ORIGIN, move);
        session.detach(mover, new ContextHolder(ctx));
    }

    private static void accumulateBatch(Map<Point, MoveBatch> map, Map<LabelNode, GroupInfo> groups, LabelNode stripe, boolean isColumn, ToolContext ctx)
    {
        GroupInfo info = groups.get(stripe);
        // Stripes with no recorded group are skipped.
        if (info == null) return;
        // Measured against the same anchor as the snapshot, so the two points are comparable.
        Bounds bounds = TreeUtil.getBoundsRelativeTo(stripe, info.anchor, ctx);
        Point location = bounds.getPoint();
        Point oldLocation = info.bounds.getPoint();
        // Stripes that did not move add nothing.
        if (Point.equalTo(location, oldLocation)) return;
        // A column that went from x=100 to x=160 gives (60,0); a row from y=40 to y=10 gives
        // (0,-30).
        Point move = isColumn ? new Point(location.x - oldLocation.x, 0.0) : new Point(0.0, location.y - oldLocation.y);
        Holder<MoveBatch> holder = new Holder<MoveBatch>();
        // Creates the batch for this vector on first use, then appends to it.
        if (!MapUtils.lookup(map, move, holder))
        {
            holder.value = new MoveBatch();
            map.put(move, holder.value);
        }
        CollectionUtils.addAll(holder.value.nodes, info.nodes);
        CollectionUtils.addAll(holder.value.graphNodes, info.graphNodes);
    }


    // ── types ────────────────────────────────────────────────────────────────
    private static class MoveBatch
    {
        /**
         * Lists, not sets, so contents from several stripes sharing a vector are concatenated.
         */
        public final ArrayList<Node2> nodes = new ArrayList<Node2>();
        public final ArrayList<GraphNode> graphNodes = new ArrayList<GraphNode>();
    }

    private static class GroupInfo
    {
        public final ArrayList<Node2> nodes = new ArrayList<Node2>();
        public final ArrayList<GraphNode> graphNodes = new ArrayList<GraphNode>();
        /**
         * Bounds of the stripe relative to anchor at snapshot time.
         */
        public Bounds bounds = new Bounds();
        /**
         * Table node the bounds are measured against.
         */
        public Node2 anchor;
    }

    // ── local types for api internals ──────────────────────────────────────
    private static class NoOpRules implements LabelPlacementStrategy
    {
        /**
         * Single shared instance handed out by the wrapped contexts.
         */
        public static NoOpRules INSTANCE = new NoOpRules();

        @Override
        public final boolean handles(ToolContext ctx, Node2 node)
        {
            // Every check returns false, so no node is handled, accepted or movable by this
            // strategy.
            return false;
        }

        @Override
        public final boolean accepts(ToolContext ctx, Node2 node)
        {
            return false;
        }

        @Override
        public final boolean canMove(ToolContext ctx, Node2 node, Node2 target)
        {
            return false;
        }

        @Override
        public final void move(ToolContext ctx, Node2 node, Node2 target)
        {
        }
    }

    /**
     * Adapts a cursor over hit figures into a cursor and iterator over the
     * nodes those figures show.
     */
    private static class CandidateIterator implements Cursor2<Node2>, Iterator<Node2>
    {
        private final Cursor2<CanvasObject> cursor;
        /**
         * started and hasCurrent let hasNext peek one element without losing it on the following
         * next.
         */
        private boolean started;
        private boolean hasCurrent;

        @Override
        public final void reset()
        {
            cursor.reset();
        }

        @Override
        public final boolean moveNext()
        {
            // Calling moveNext directly, as findDropCandidate does, bypasses the peek flags.
            return cursor.moveNext();
        }

        @Override
        public final void dispose()
        {
            cursor.dispose();
        }

        public final Object getValue()
        {
            return current();
        }

        @Override
        public final Node2 current()
        {
            // Unwraps the current figure to its data, which the canvas filter requires to be a
            // Node2.
            return (Node2) cursor.current().getData();
        }

        public CandidateIterator(Cursor2<CanvasObject> figures)
        {
            this.cursor = figures;
        }

        @Override
        public Node2 next()
        {
            if (!started)
            {
                started = true;
                // A next without a preceding hasNext advances first.
                hasCurrent = moveNext();
            }
            if (hasCurrent)
            {
                // Clearing started makes the next hasNext or next advance again: hasNext, next,
                // hasNext walks two elements.
                started = false;
                return current();
            }
            throw new NoSuchElementException();
        }

        @Override
        public boolean hasNext()
        {
            if (!started)
            {
                started = true;
                // Repeated hasNext calls without next do not advance further.
                hasCurrent = moveNext();
            }
            return hasCurrent;
        }

        @Override
        public void remove()
        {
            // Removal is not offered.
            throw new UnsupportedOperationException();
        }
    }
}
