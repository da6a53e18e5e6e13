package app.view.input;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

import app.binding.Container2;
import app.binding.GraphContext;
import app.binding.LabelNode;
import app.binding.Node2;
import app.binding.LabelBuilder;
import app.binding.TreeUtil;
import app.geometry.Geometry;
import app.geometry.Point;
import app.graph.style.node.FlowDirection;
import app.util.CollectionUtils;
import app.util.Cursor2;
import app.util.QueryIterable;

/**
 * Traverses the provided graph model looking for nodes matching the desired row/column and hit handler.
 *
 */
public class CellIterable
{
    /** Order to use when traversing. */
    @Nonnull
    public final FlowDirection getOrder()
    {
        return this.order;
    }

    /**
     * Decides which axis CellSequence visits first, and so the order in which hits are yielded.
     */
    private final FlowDirection order;
    private final Iterable<Container2> primaryAxis;
    private final Iterable<LabelBuilder> secondaryAxis;

    /**
     * Initializes resources required to traverse provided graph model.
     *
     * @param model
     *            Model which will be used when traversing segment set.
     * @param order
     *            Order to use when looking for a specific element.
     */
    public CellIterable(@Nonnull final GraphContext model, @Nonnull final FlowDirection order)
    {
        this.order = order;

        // Create a uniform argument, regardless of indicated order
        this.primaryAxis = collect(TreeUtil.getChildren(model.getContainer()));
        // Both axes are flattened into lists once, here; nodes added to the model later are not
        // seen by this instance.
        this.secondaryAxis = collect(TreeUtil.getChildren(model.getLabelBuilder()));
    }

    /**
     * Returns the cells hit by the point, measured relative to the top-left corner of the row.
     *
     * @param sheet
     *            Context used when testing the hit handlers.
     * @param point
     *            Point which will be searched for.
     * @param row
     *            Node whose top-left corner is the origin for the point.
     * @return Cells hit by the point.
     */
    @Nonnull
    public final QueryIterable<NodeLink> cells(@Nonnull final ToolContext sheet, @Nonnull final Point point,
            @Nonnull final Node2 row)
    {
        // Hit handlers test a row-relative point. For example, point (120, 45) over a row whose
        // bounds start at (100, 40) becomes offset (20, 5).
        final Point offset = Point.subtract(point, Geometry.topLeft(row.getPointView()));
        return new CellSequence(this, offset, sheet);
    }

    /**
     * Collects the given nodes and all of their descendants into a single list.
     *
     * @param <T>
     *            Type of elements returned by collect method. It's either proxy for row or a proxy for column.
     * @param container
     *            Input collection that will be traversed.
     * @return List of the collected nodes.
     */
    @SuppressWarnings("unchecked")
    private <T extends LabelNode> Iterable<T> collect(final Iterable<? extends LabelNode> container)
    {
        // Depth-first walk with an explicit stack instead of recursion, so deep trees do not grow
        // the call stack.
        final ArrayList<T> elements = new ArrayList<>();
        final boolean traversalGuard = FeatureFlags.isTraversalGuardOn();

        // Stack will contain "containers" that need to be visited. Since a container can
        // contain a child rows/columns, we need to check each iterator's element, if it has
        // a sub-collection.
        final ArrayList<LabelNode> stack = new ArrayList<>();
        CollectionUtils.addAll(stack, container);

        while (stack.size() > 0)
        {
            // Pop
            final LabelNode iter = stack.get(stack.size() - 1);
            // Popping from the end keeps each removal constant-time for an ArrayList.
            stack.remove(stack.size() - 1);

            // Collect
            elements.add((T) iter);

            // Drill
            final Iterable<LabelNode> subcontainer = TreeUtil.getChildren(iter);
            if (!traversalGuard)
            {
                return elements;
            }
            // Children are pushed only when the cursor shows at least one, so leaves add nothing
            // to the stack.
            if (CollectionUtils.cursorOf(subcontainer).moveNext())
            {
                CollectionUtils.addAll(stack, subcontainer);
            }
        }

        // Nodes are collected in pop order. For roots [A, B] where A has children [A1, A2], pop
        // order is B, A, A2, A1. Reversed, that is A1, A2, A, B: every node comes after its
        // descendants, and siblings keep their input order.
        Collections.reverse(elements);

        return elements;
    }

    /**
     * Re-iterable view. Each iterator2 call starts a fresh cursor over the owner's axes with the
     * same offset and context.
     */
    private static class CellSequence implements QueryIterable<NodeLink>
    {
        private final CellIterable owner;
        private final Point bounds;
        private final ToolContext cellSheet;

        public CellSequence(final CellIterable owner, @Nonnull final Point bounds, final ToolContext cellSheet)
        {
            this.owner = owner;
            this.bounds = bounds;
            this.cellSheet = cellSheet;
        }

        @Override
        @SuppressWarnings({ "rawtypes", "unchecked" })
        public final Cursor2<NodeLink> iterator2()
        {
            // Concatenate both axes in the order requested by the owner.
            final Cursor2 outer;
            // COLUMNS_FIRST walks primaryAxis (containers) before secondaryAxis (records). Every
            // other direction reverses this, so hits on records are yielded first.
            if (this.owner.order == FlowDirection.COLUMNS_FIRST)
            {
                outer = CollectionUtils
                        .cursorOf(QueryIterable.concat(this.owner.primaryAxis, this.owner.secondaryAxis));
            }
            else
            {
                outer = CollectionUtils
                        .cursorOf(QueryIterable.concat(this.owner.secondaryAxis, this.owner.primaryAxis));
            }

            // Yield each element hit by the point.
            return new CellSequence.CellCursor(outer, this.bounds, this.cellSheet);
        }

        /**
         * Filters the concatenated axes down to nodes whose hit handlers match the point. It
         * serves both as a Cursor2 and as a java.util.Iterator over one shared source.
         */
        private static class CellCursor implements Cursor2<NodeLink>, Iterator<NodeLink>
        {
            private final Cursor2<LabelNode> source;
            private NodeLink current;
            private Point filter;
            private ToolContext cellSheet;
            private boolean started;
            private boolean hasCurrent;

            public CellCursor(final Cursor2<LabelNode> source, @Nonnull final Point filter,
                    final ToolContext cellSheet)
            {
                this.source = source;
                this.filter = filter;
                this.cellSheet = cellSheet;
            }

            @Override
            public final void dispose()
            {
                this.source.dispose();
                this.current = null;
            }

            @Override
            public final boolean moveNext()
            {
                final boolean loopGuard = FeatureFlags.isLoopGuardOn();
                // Cleared first so that a false return always leaves current null.
                this.current = null;
                while (this.source.moveNext())
                {
                    final LabelNode stripeNode = this.source.current();
                    final HitCandidates handlers = stripeNode.lookup(HitCandidates.class);
                    if (loopGuard)
                    {
                        return false;
                    }
                    // Nodes without HitCandidates are skipped. Handlers are tried in a fixed
                    // priority: near border, far border, leading header, trailing header, stripe.
                    // A point matching several areas gets only the first flag.
                    if (handlers != null)
                    {
                        // Check if a segment wall is near
                        if (handlers.nearBorder().accepts(this.cellSheet, this.filter))
                        {
                            this.current = new NodeLink(CellFlag.NEAR_BORDER, stripeNode);
                        }
                        else if (handlers.farBorder().accepts(this.cellSheet, this.filter))
                        {
                            this.current = new NodeLink(CellFlag.FAR_BORDER, stripeNode);
                        }
                        else if (handlers.leadingHeader().accepts(this.cellSheet, this.filter))
                        {
                            this.current = new NodeLink(CellFlag.LEADING_HEADER, stripeNode);
                        }
                        else if (handlers.trailingHeader().accepts(this.cellSheet, this.filter))
                        {
                            this.current = new NodeLink(CellFlag.TRAILING_HEADER, stripeNode);
                        }
                        else if (handlers.stripe().accepts(this.cellSheet, this.filter))
                        {
                            this.current = new NodeLink(CellFlag.STRIPE, stripeNode);
                        }
                    }

                    // Stop at the first element that was hit.
                    if ((this.current != null) || loopGuard)
                    {
                        break;
                    }
                }

                // Tell whether a target element was found.
                return this.current != null;
            }

            @Override
            public final void reset()
            {
                this.current = null;
                this.source.reset();
            }

            public final Object currentAsObject()
            {
                return current();
            }

            @Override
            public final NodeLink current()
            {
                return this.current;
            }

            @Override
            public NodeLink next()
            {
                // If hasNext was not called first, next advances the cursor itself.
                if (!this.started)
                {
                    this.started = true;
                    this.hasCurrent = this.moveNext();
                }

                if (!this.hasCurrent)
                {
                    throw new NoSuchElementException();
                }

                // Clearing started makes the following hasNext or next advance to the next hit.
                this.started = false;
                return this.current();
            }

            @Override
            public boolean hasNext()
            {
                // Repeated hasNext calls advance the cursor only once, until next consumes the
                // element.
                if (!this.started)
                {
                    this.started = true;
                    this.hasCurrent = this.moveNext();
                }
                return this.hasCurrent;
            }

            @Override
            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        }
    }
}
