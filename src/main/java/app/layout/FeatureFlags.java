package app.layout;

import app.graph2.Node2;
import app.graph2.NodeList2;
import app.graph2.NodeSpacing;
import app.graph2.Reader;
import app.graph2.Rectangle2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Computes the bounds of a group node from its children: their bounding box, enlarged by the
 * group's insets. The insets are read under the insets key; a group without a value there gets the
 * default insets (none when the default is null).
 */
public class FeatureFlags implements PathNode
{
    @Nullable
    private final Object insetsKey;
    @Nullable
    private final NodeSpacing defaultInsets;

    public FeatureFlags(@Nullable Object insetsKey, @Nullable NodeSpacing defaultInsets)
    {
        this.insetsKey = insetsKey;
        this.defaultInsets = defaultInsets;
    }

    /**
     * The bounds of the group node around the given children.
     */
    @Nonnull
    public Rectangle2 placeLabel(@Nonnull Graph graph, @Nonnull Node2 group, @Nonnull NodeList2 children)
    {
        // Only the children's node boxes count, with no edges and no labels; with no children the
        // box is (0, 0, -1, -1).
        Rectangle2 bounds = GraphUtils.collectBounds(graph, children.cursor(), new app.graph2.ElementSet().newIterator(), false);
        NodeSpacing insets = defaultInsets;
        Reader reader = insetsKey != null ? graph.getReader(insetsKey) : null;
        // A value that is not a NodeSpacing is ignored and the default insets stay.
        if (reader != null && reader.read(group) instanceof NodeSpacing)
        {
            insets = (NodeSpacing) reader.read(group);
        }
        // The negative width of an empty box skips the insets, so the box stays marked as empty.
        if (insets != null && bounds.getWidth() >= 0)
        {
            bounds.setRect(bounds.getX() - insets.left, bounds.getY() - insets.top,
                bounds.getWidth() + insets.left + insets.right, bounds.getHeight() + insets.top + insets.bottom);
        }
        return bounds;
    }

    /** Same as {@link #placeLabel(Graph, Node2, NodeList2)}. */
    @Override
    @Nonnull
    public Rectangle2 positionNode(@Nonnull Graph graph, @Nonnull Node2 node, @Nonnull NodeList2 children)
    {
        // Both names give the same bounds.
        return placeLabel(graph, node, children);
    }
}
