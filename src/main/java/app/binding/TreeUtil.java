package app.binding;

import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Insets;
import app.geometry.PointView;
import app.util.CollectionUtils;
import app.util.Cursor2;
import app.util.Marker;
import app.util.QueryIterable;
import app.util.Views;
import app.view.Geometry2;
import app.view.input.ToolContext;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Deprecated
@Marker
public final class TreeUtil {

    private TreeUtil() { /* Prevent instantiation */ }

    @Deprecated @Marker
    public static final boolean isRootPort(Container2 pc) {
        return pc.getParent() == null && pc instanceof ShapeNodeData.RootItem;
    }

    @Deprecated @Marker
    public static final boolean isRootNode(LabelBuilder h1) {
        return h1.getParent() == null && h1 instanceof ShapeNodeData.RootItem;
    }

    /**
     * Container2 maps its x-start to the left inset, LabelBuilder maps it to the top inset. Any
     * other LabelNode yields 0.
     */
    static final double getMinX(LabelNode c) {
        return c instanceof Container2 ? c.getLayout().left :
            c instanceof LabelBuilder ? c.getLayout().top : 0d;
    }

    /**
     * Container2 maps its y-start to the right inset, LabelBuilder maps it to the bottom inset.
     * The axes swap between the two kinds, so keep the four getters in step.
     */
    static final double getMinY(LabelNode c) {
        return c instanceof Container2 ? c.getLayout().right :
            c instanceof LabelBuilder ? c.getLayout().bottom : 0d;
    }

    /**
     * The x-end is the top inset for Container2 and the left inset for LabelBuilder.
     */
    static final double getMaxX(LabelNode c) {
        return c instanceof Container2 ? c.getLayout().top :
            c instanceof LabelBuilder ? c.getLayout().left : 0d;
    }

    /**
     * The y-end is the bottom inset for Container2 and the right inset for LabelBuilder.
     */
    static final double getMaxY(LabelNode c) {
        return c instanceof Container2 ? c.getLayout().bottom :
            c instanceof LabelBuilder ? c.getLayout().right : 0d;
    }

    /**
     * @param c A node or port to check.
     * @return True if the node or port is a root.
     */
    public static final boolean isRoot(@Nonnull final LabelNode c) {
        // Only Container2 and LabelBuilder can have parents, so any other LabelNode always counts
        // as a root.
        return c instanceof Container2 ? isRootPort((Container2) c) :
            ! (c instanceof LabelBuilder) || isRootNode((LabelBuilder) c);
    }

    /**
     * Returns the position of c among its parent's children, compared by identity. Gives -1 if the
     * parent does not list c, and throws when c has no parent.
     */
    public static final int indexInParent(@Nonnull LabelNode c) {
        LabelNode parent = getParent(c);
        if (parent == null) {
            throw new IllegalArgumentException(
                "Can't determine index of a table item without a parent");
        }
        int i = 0;
        for (LabelNode sibling : TreeUtil.getChildren(parent)) {
            if (sibling == c) return i;
            ++i;
        }
        return -1;
    }

    /**
     * Container2 measures its insets by width and LabelBuilder by height. For example, a size of
     * 10 with an inset width of 14 gives 14.
     */
    public static final double getMaxExtent(@Nonnull LabelNode c) {
        return
            c instanceof Container2 ? Math.max(c.getWidth(), c.getInsets().getWidth())
            : ! (c instanceof LabelBuilder) ? c.getWidth()
            : Math.max(c.getWidth(), c.getInsets().getHeight());
    }

    @Nonnull
    public static final <T extends LabelNode>
        QueryIterable<T> getChildren(@Nonnull T c)
    {
        // The unchecked casts depend on T matching the node kind. Any other LabelNode gets the
        // shared empty view.
        return
            c instanceof Container2 ? (QueryIterable<T>) Views.asQuery(((Container2) c).getChildren())
            : (c instanceof LabelBuilder) ? (QueryIterable<T>) Views.asQuery(((LabelBuilder) c).getChildren())
            : QueryIterable.EMPTY;
    }

    @Nullable
    public static final LabelNode getParent(@Nonnull LabelNode c) {
        return c instanceof Container2 ? ((Container2) c).getParent()
               :c instanceof LabelBuilder ? ((LabelBuilder) c).getParent()
               : null;
    }

    /**
     * The result includes pc itself. A port with no parent has no siblings.
     */
    static final QueryIterable<Container2> getSiblingPorts(Container2 pc) {
        Container2 parent = pc.getParent();
        return parent != null ? parent.getChildren() : QueryIterable.EMPTY;
    }

    static final QueryIterable<LabelBuilder> getSiblingNodes(LabelBuilder h1) {
        LabelBuilder parent = h1.getParent();
        return parent != null ? parent.getChildren() : QueryIterable.EMPTY;
    }

    /**
     * Returns null for LabelNode kinds that have no tree, and also when the topmost ancestor is
     * not a RootItem.
     */
    @Nullable
    public static final LabelNode getRoot(@Nonnull LabelNode c) {
        return c instanceof Container2 ? getRootPort((Container2) c) :
               (c instanceof LabelBuilder) ? getRootNode((LabelBuilder) c)
               : null;
    }

    /**
     * Walks up to the topmost ancestor. A chain that does not end in a RootItem yields null, so
     * callers like getRootLeafPorts must handle null.
     */
    static final Container2 getRootPort(Container2 pc) {
        Container2 root = pc, next = pc.getParent();
        while (next != null) {
            root = next;
            next = next.getParent();
        }
        return isRootPort(root) ? root : null;
    }

    static final LabelBuilder getRootNode(LabelBuilder h1) {
        LabelBuilder root = h1, next = h1.getParent();
        while (next != null) {
            root = next;
            next = next.getParent();
        }
        return isRootNode(root) ? root : null;
    }

    @Deprecated @Marker
    public static final QueryIterable<LabelNode> getSiblings(LabelNode c) {
        return
            c instanceof Container2 ? Views.castQuery(getSiblingPorts((Container2) c)) :
            c instanceof LabelBuilder ? Views.castQuery(getSiblingNodes((LabelBuilder) c))
            : (QueryIterable<LabelNode>) QueryIterable.EMPTY;
    }

    /**
     * A null root yields an empty view here, because getLeafPorts dereferences its argument.
     */
    static final QueryIterable<Container2> getRootLeafPorts(Container2 pc) {
        Container2 root = getRootPort(pc);
        return root != null ? getLeafPorts(root) : QueryIterable.EMPTY;
    }

    static final QueryIterable<LabelBuilder> getRootLeafNodes(LabelBuilder h1) {
        LabelBuilder root = getRootNode(h1);
        return root != null ? getLeafNodes(root) : QueryIterable.EMPTY;
    }

    @Deprecated @Marker
    public static final QueryIterable<LabelNode> getRootLeaves(LabelNode c) {
        return
            c instanceof Container2 ? Views.castQuery(getRootLeafPorts((Container2) c))
            : c instanceof LabelBuilder ? Views.castQuery(getRootLeafNodes((LabelBuilder) c))
            : (QueryIterable<LabelNode>) QueryIterable.EMPTY;
    }

    @Deprecated @Marker
    public static final void notifyOrderChanged(LabelNode c, LabelNode c1, int i) {
        // The context is read before the type checks, so c must not be null. Mixed kinds or a null
        // context send no notice.
        final GraphContext context = c.getLookup();
        if (c instanceof LabelBuilder
        && c1 instanceof LabelBuilder
        && context != null)
        {
            context.linkBuilders((LabelBuilder) c, (LabelBuilder) c1, i);
        }
        else if (c instanceof Container2
        && c1 instanceof Container2
        && context != null)
        {
            context.linkRows((Container2) c, (Container2) c1, i);
        }
    }

    /**
     * @param c A node or port of which to retrieve the leaves.
     * @return A list of leaf ports or nodes, depending on the type of
     *         param c.
     */
    @Nonnull
    public static final QueryIterable<LabelNode> getLeaves(@Nonnull LabelNode c) {
        return
            c instanceof Container2 ? Views.castQuery(getLeafPorts((Container2) c))
            : c instanceof LabelBuilder ? Views.castQuery(getLeafNodes((LabelBuilder) c))
            : (QueryIterable<LabelNode>) QueryIterable.EMPTY;
    }

    /**
     * @param pc The port for which we should determine all leaf descendants.
     * @return A view over all leaf ports.
     */
    @Deprecated @Marker
    public static final QueryIterable<Container2> getLeafPorts(Container2 pc) {
        // Depth-first and in order, collecting only childless descendants. pc itself is never
        // included, even when it has no children.
        List<Container2> result = new ArrayList<>();
        for (Container2 port : pc.getChildren()) {
            if (port.getChildren().iterator().hasNext()) CollectionUtils.addAll(result, getLeafPorts(port));
            else result.add(port);
        }
        return Views.asQuery(result);
    }

    @Deprecated @Marker
    public static final QueryIterable<Container2> getAllPorts(Container2 pc) {
        // This is an iterative depth-first walk using a stack. It pops the last element, so
        // siblings come out in reverse order. pc itself is excluded.
        List<Container2> result = new ArrayList<>(), remaining = new ArrayList<>();
        CollectionUtils.addAll(remaining, pc.getChildren());
        while (remaining.size() > 0) {
            Container2 currentPort = remaining.get(remaining.size() - 1);
            remaining.remove(remaining.size() - 1);
            result.add(currentPort);
            QueryIterable<Container2> childPorts = currentPort.getChildren();
            if (childPorts.iterator().hasNext()) {
                CollectionUtils.addAll(remaining, childPorts);
            }
        }
        return Views.asQuery(result);
    }

    @Deprecated @Marker
    public static final QueryIterable<LabelBuilder> getAllNodes(LabelBuilder h1) {
        // Same stack walk as getAllPorts: reverse sibling order, and h1 is excluded.
        List<LabelBuilder> result = new ArrayList<>(), remaining = new ArrayList<>();
        CollectionUtils.addAll(remaining, h1.getChildren());
        while (remaining.size() > 0) {
            LabelBuilder currentNode = remaining.get(remaining.size() - 1);
            remaining.remove(remaining.size() - 1);
            result.add(currentNode);
            QueryIterable<LabelBuilder> childNodes = currentNode.getChildren();
            if (childNodes.iterator().hasNext()) {
                CollectionUtils.addAll(remaining, childNodes);
            }
        }
        return Views.asQuery(result);
    }

    /**
     * @param c A graph construct of which to retrieve the descendants.
     * @return A list of all descendant ports or nodes, depending on the type of
     *         param c.
     */
    @Nonnull
    public static final QueryIterable<LabelNode> getAllDescendants(@Nonnull LabelNode c) {
        return
            c instanceof Container2 ? Views.castQuery(getAllPorts((Container2) c))
            : c instanceof LabelBuilder ? Views.castQuery(getAllNodes((LabelBuilder) c))
            : (QueryIterable<LabelNode>) QueryIterable.EMPTY;
    }

    /**
     * @param h1 The node for which we should determine all leaf descendants.
     * @return A view over all leaf nodes.
     */
    @Deprecated @Marker
    public static final QueryIterable<LabelBuilder> getLeafNodes(LabelBuilder h1) {
        // Recursive and in order, collecting only childless descendants. h1 itself is excluded.
        List<LabelBuilder> result = new ArrayList<>();
        for (LabelBuilder node : h1.getChildren()) {
            if (node.getChildren().iterator().hasNext()) CollectionUtils.addAll(result, getLeafNodes(node));
            else result.add(node);
        }
        return Views.asQuery(result);
    }

    @Deprecated @Marker
    public static final boolean isAncestorOf(LabelNode c, LabelNode c1) {
        // Inclusive: a node counts as its own ancestor.
        if (c == c1) return true;
        LabelNode ancestor = getParent(c1);
        while (ancestor != null) {
            if (ancestor == c) return true;
            ancestor = getParent(ancestor);
        }
        return false;
    }

    /**
     * @param c A port or node to determine bounds.
     * @param h1 The context in which we're determining the bounds.
     * @return The bounds of the specified port or node.
     */
    @Nonnull
    static final Bounds getBounds(@Nonnull LabelNode c, @Nonnull ToolContext h1) {
        // Nodes without a Geometry2 feature fall back to their position rectangle.
        final Geometry2 geometry = c.lookup(Geometry2.class);
        return geometry != null ? geometry.resolve(h1)
                :
                Geometry.toRect(c.getInsets());
    }

    /**
     * Calculates the bounds of the specified port or node, translated by
     * the offset of the given node.
     *
     * @param c The port or node.
     * @param node The node whose offset is added.
     * @param h1 The context in which the bounds are determined.
     * @return The translated bounds of the port or node.
     */
    @Deprecated @Marker
    @Nonnull
    public static final Bounds getBoundsRelativeTo(
        @Nonnull LabelNode c,
        @Nonnull Node2 node,
        ToolContext h1)
    {
        // Translates by the top-left of node's offset.
        return getBounds(c, h1).translate(Geometry.topLeft(node.getPointView()));
    }

    /**
     * Calculates the bounds of the specified port or node, offset by
     * the position of the given node.
     *
     * @param c The port or node.
     * @param node The node whose offset is added.
     * @return The offset bounds of the port or node.
     */
    @Nonnull
    public static final Bounds getOffsetBounds(
        @Nonnull LabelNode c,
        @Nonnull Node2 node)
    {
        // Translates by the offset origin and keeps c's own size. For example, a position of
        // (5,5,10,10) with an offset of (2,3) gives (7,8,10,10).
        final PointView pos = c.getInsets();
        final PointView nodePos = node.getPointView();
        return new Bounds(
            pos.getX() + nodePos.getX(),
            pos.getY() + nodePos.getY(),
            pos.getWidth(),
            pos.getHeight());
    }

    @Nonnull
    public static final Insets getRequiredSpace(@Nonnull final LabelNode c) {
        final GraphContext context = c.getLookup();
        if (context == null) return c.getLayout();

        // Each side takes the larger of c's own inset and the table inset minus c's distance from
        // the origin's edge. For example, a table left inset of 8 with c 3 in from the origin's
        // left and an own left of 2 gives max(2, 5) = 5.
        final Insets nodeInsets = TableLayouts.getTableInsets(context),
                own = c.getLayout();
        final PointView parentPos = context.getPointView(),
                current = c.getInsets();

        double left = Math.max(own.left, nodeInsets.left - (current.getX() - parentPos.getX())),
            right = Math.max(own.right, nodeInsets.right - (Geometry.maxX(parentPos) - Geometry.maxX(current))),
            top = Math.max(own.top, nodeInsets.top - (current.getY() - parentPos.getY())),
            bottom = Math.max(own.bottom, nodeInsets.bottom - (Geometry.maxY(parentPos) - Geometry.maxY(current)));
        return Insets.create(left, top, right, bottom);
    }

    /**
     * Returns -1 for kinds that are neither node nor port.
     */
    public static final double getTotalSize(@Nonnull LabelNode c) {
        return
            c instanceof LabelBuilder ? getTotalNodeSize((LabelBuilder) c) :
            c instanceof Container2 ? getTotalPortSize((Container2) c) : -1;
    }

    @Deprecated @Marker
    public static final double getTotalPortSize(@Nonnull Container2 pc) {
        // A leaf contributes its own size. A parent contributes the sum of its children plus its
        // padding once. The size of the parent itself is ignored.
        final java.util.Iterator children = pc.getChildren().iterator();
        if (children.hasNext()) {
            double total = getTotalPortSize((Container2) children.next());
            while (children.hasNext()) {
                total += getTotalPortSize((Container2) children.next());
            }
            // The padding (top and bottom) is added once when there are children
            return total + pc.getLayout().getHeight();
        }
        return pc.getWidth();
    }

    @Deprecated @Marker
    public static final double getTotalNodeSize(@Nonnull LabelBuilder h1) {
        // Same rule as ports, using the left and right padding. For example, children of 4 and 6 with a
        // padding of 2 give 12.
        final java.util.Iterator children = h1.getChildren().iterator();
        if (children.hasNext()) {
            double total = getTotalNodeSize((LabelBuilder) children.next());
            while (children.hasNext()) {
                total += getTotalNodeSize((LabelBuilder) children.next());
            }
            // The padding (left and right) is added once when there are children
            return total + h1.getLayout().getWidth();
        }
        return h1.getWidth();
    }
}
