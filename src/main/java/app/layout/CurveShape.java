package app.layout;

import app.graph2.Guard;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.Shape2;

import javax.annotation.Nonnull;

/**
 * The default label factory of edge labels: a label keeps its place relative to the center of the
 * edge's source node, and its only candidate is the place where it stands.
 */
public class CurveShape implements LabelFactory
{
    /**
     * New labels start with their upper left corner at the source node's center.
     */
    @Override
    @Nonnull
    public Object newLabelTag()
    {
        // Both coordinates zero put the new label's upper left corner on the source node's center.
        return new Point(0.0, 0.0);
    }

    @Override
    @Nonnull
    public Shape2 createBounds(@Nonnull NodeSize metrics, @Nonnull PointList segment, @Nonnull NodeBounds start, @Nonnull NodeBounds end, @Nonnull Object tag)
    {
        // The tag is the offset of the upper left corner from the source node's center; the box
        // is axis-parallel, so its anchor (the lower left corner) lies one height further down.
        Point offset = (Point) tag;
        // Example: a source at (10, 20) of size 40 x 30 with tag (5, -8) puts the upper left
        // corner at (35, 27).
        double x = start.getX() + start.getWidth() / 2 + offset.getX();
        double y = start.getY() + start.getHeight() / 2 + offset.getY();
        // The up vector (0, -1) keeps the box unrotated, so the anchor is the lower left corner,
        // one height below y.
        return new Shape2(x, y + metrics.getHeight(), metrics.getWidth(), metrics.getHeight(), 0.0, -1.0);
    }

    @Override
    @Nonnull
    public Guard createPlacement(@Nonnull SpanProvider allocator, @Nonnull PointList segment, @Nonnull NodeBounds start, @Nonnull NodeBounds end)
    {
        Guard result = new Guard();
        // The only candidate is the label's current box, so a placer can only keep the label where
        // it stands.
        result.add(new LabelSlot(allocator.getBox(), allocator.getValue(), allocator, false));
        return result;
    }

    /**
     * Feeding the result of createBounds back in returns the same tag.
     */
    @Override
    @Nonnull
    public Object createTag(@Nonnull Shape2 bounds, @Nonnull PointList segment, @Nonnull NodeBounds start, @Nonnull NodeBounds end)
    {
        // The inverse of createBounds for an axis-parallel box.
        return new Point(bounds.getAnchorX() - (start.getX() + start.getWidth() / 2),
                bounds.getAnchorY() - bounds.getHeight() - (start.getY() + start.getHeight() / 2));
    }
}
