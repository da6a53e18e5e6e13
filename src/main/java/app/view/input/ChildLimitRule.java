package app.view.input;

import java.util.function.BiFunction;

import javax.annotation.Nonnull;

import app.binding.Container2;
import app.binding.GraphContext;
import app.binding.LabelNode;
import app.binding.TreeUtil;
import app.util.Stream2;

/**
 * Restricts where {@link LabelNode}s may be attached, limiting how deeply
 * children may be nested below a parent.
 *
 */
public class ChildLimitRule implements ChildRule
{
    /**
     * Both limits start at Integer.MAX_VALUE, so no depth is rejected until a setter lowers them.
     */
    private int maxWidth = Integer.MAX_VALUE;
    private int maxHeight = Integer.MAX_VALUE;

    /**
     * {@inheritDoc}
     * <p>
     * The extents of {@code child} are not evaluated by this implementation.
     *
     * @param mgr {@inheritDoc}
     * @param child {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    @Override
    public boolean canDragStart(final ToolContext mgr, final LabelNode child)
    {
        // Always true: only placement under a parent is checked, in canAddChild.
        return true;
    }

    /**
     * {@inheritDoc}
     * <p>
     * A child is rejected if it is an ancestor of {@code parent}, or if the
     * resulting nesting depth would exceed the configured limit.
     *
     * @param mgr {@inheritDoc}
     * @param parent {@inheritDoc}
     * @param child {@inheritDoc}
     * @param insertionIndex {@inheritDoc}
     * @param insertionMode {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    @Override
    public boolean canDrop(
        final ToolContext mgr,
        final LabelNode child,
        final LabelNode parent,
        final int insertionIndex,
        @Nonnull final InsertionMode insertionMode)
    {
        // Attaching an ancestor of the parent under it would form a cycle in the tree.
        if (TreeUtil.isAncestorOf(parent, child))
            return false;

        // Stays 0 unless parent and child share a non-null graph context, so a child from another
        // context is never accepted by the depth comparison alone.
        int parentDepth = 0;

        final GraphContext parentCtx = parent.getLookup();
        final GraphContext childCtx = child.getLookup();

        if (parentCtx != null && childCtx == parentCtx)
            parentDepth = ancestorDistance(parent, TreeUtil.getRoot(parent));

        // A child with no graph context counts as depth 1.
        int childDepth = childCtx == null ? 1 : ancestorDistance(child, TreeUtil.getRoot(child));

        // Deepest leaf below parent, counted in levels from parent; the fold starts at 0, so a
        // parent with no leaves needs no space.
        final int requiredSpace =
            Stream2.aggregate(TreeUtil.getLeaves(parent), Integer.valueOf(0),
                new BiFunction<Integer, LabelNode, Integer>()
            {
                @Override
                public Integer apply(final Integer argA, final LabelNode leaf)
                {
                    return Math.max(argA.intValue(), ancestorDistance(leaf, parent));
                }
            }).intValue();

        // ADD_CHILD nests the child one level below parent, which adds a level.
        if (insertionMode == InsertionMode.ADD_CHILD)
            ++childDepth;

        // A child no deeper than the parent always fits, whatever the limits.
        if (parentDepth >= childDepth)
            return true;

        else if (insertionMode == InsertionMode.INVALID)
            return false;

        else if (requiredSpace + childDepth >
                 (parent instanceof Container2 ? getMaxWidth() : getMaxHeight()))
            return false;

        return true;
    }

    /**
     * Counts steps from node up to end, starting at 1 for the direct parent. With end null, or
     * when the first parent is not end and the loop does not repeat, it returns 1 or 2.
     */
    private static int ancestorDistance(final LabelNode node, final LabelNode end)
    {
        final boolean loop = FeatureFlags.isLoopEnabled();
        int ancestorCount = 1;

        if (end != null)
        {
            LabelNode nextA = TreeUtil.getParent(node);

            do
            {
                if (end == nextA)
                    return ancestorCount;

                ++ancestorCount;
                nextA = TreeUtil.getParent(nextA);
            }
            while (loop);
        }

        return ancestorCount;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Updates the child order and, if {@code insertionMode} is
     * {@link InsertionMode#ADD_CHILD} and {@code child} is not a root,
     * adjusts the extent of {@code parent}.
     *
     * @param mgr {@inheritDoc}
     * @param parent {@inheritDoc}
     * @param child {@inheritDoc}
     * @param insertionIndex {@inheritDoc}
     * @param insertionMode {@inheritDoc}
     */
    @Override
    public void onDropped(
        final ToolContext mgr,
        final LabelNode child,
        final LabelNode parent,
        final int insertionIndex,
        @Nonnull final InsertionMode insertionMode)
    {
        // A root child adds no size to the parent's extent.
        final double childSize = TreeUtil.isRoot(child) ? 0 : TreeUtil.getTotalSize(child);
        final double parentSize = TreeUtil.getTotalSize(parent);

        // Order is updated before spacing is adjusted; sizes were read before either change.
        TreeUtil.notifyOrderChanged(child, parent, insertionIndex);

        adjustSpacing(mgr, parent, child, insertionMode, insertionIndex, parentSize, childSize);
    }

    protected void adjustSpacing(
        @Nonnull final ToolContext mgr,
        @Nonnull final LabelNode parent,
        @Nonnull final LabelNode child,
        @Nonnull final InsertionMode insertionMode,
        final int insertionIndex,
        final double parentSize,
        final double childSize)
    {
        final boolean enabled = FeatureFlags.isLoopEnabled();
        double childSpacing;
        final boolean isRoot = TreeUtil.isRoot(child);

        // Spacing changes only for ADD_CHILD with a non-root child, matching the applyChildAdded
        // description.
        if (insertionMode == InsertionMode.ADD_CHILD && !isRoot)
        {
            if (child instanceof Container2)
            {
                // Container2 children use primary spacing, unless the flag is off, in which case
                // secondary spacing is used as for other nodes.
                childSpacing = child.getLayout().getTop();

                if (!enabled)
                    childSpacing = child.getLayout().getLeft();
            }
            else
                childSpacing = child.getLayout().getLeft();

            final GraphContext ctx = parent.getLookup();

            // The parent extent never shrinks: it is the larger of its old size and the child size
            // less spacing, e.g. max(10, 14 - 2) = 12. With no graph context nothing is set.
            if (ctx != null)
                if (parent instanceof Container2) ctx.setCellHeight(parent, Math.max(parentSize, childSize - childSpacing));
                else ctx.setCellWidth(parent, Math.max(parentSize, childSize - childSpacing));
        }
    }
    
    public final int getMaxWidth()
    {
        return this.maxWidth;
    }
    
    public final void setMaxWidth(final int value)
    {
        this.maxWidth = value;
    }
    
    public final int getMaxHeight()
    {
        return this.maxHeight;
    }
    
    public final void setMaxHeight(final int value)
    {
        this.maxHeight = value;
    }
}
