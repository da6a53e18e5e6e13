/*
 * Builds label candidates for a path segment between a start and end node: a fresh tag, a shape
 * from a size and tag, a placement Guard from a SpanProvider, and a tag recovered from a shape.
 */
package app.layout;

import app.graph2.Guard;
import app.graph2.NodeSize;
import app.graph2.Shape2;

import javax.annotation.Nonnull;

public interface LabelFactory
{
    @Nonnull
    Object newLabelTag();

    @Nonnull
    Shape2 createBounds(@Nonnull NodeSize metrics, @Nonnull PointList segment, @Nonnull NodeBounds start, @Nonnull NodeBounds end, @Nonnull Object tag);

    @Nonnull
    Guard createPlacement(@Nonnull SpanProvider allocator, @Nonnull PointList segment, @Nonnull NodeBounds start, @Nonnull NodeBounds end);

    @Nonnull
    Object createTag(@Nonnull Shape2 bounds, @Nonnull PointList segment, @Nonnull NodeBounds start, @Nonnull NodeBounds end);

    /** Same as {@link #createBounds}. */
    @Nonnull
    default Shape2 create(@Nonnull NodeSize metrics, @Nonnull PointList segment, @Nonnull NodeBounds start, @Nonnull NodeBounds end, @Nonnull Object tag)
    {
        // The two defaults only delegate, so an implementation that overrides createBounds or
        // createTag changes them as well.
        return createBounds(metrics, segment, start, end, tag);
    }

    /** Same as {@link #createTag}: the tag that puts a label of the given bounds on the segment. */
    @Nonnull
    default Object update(@Nonnull Shape2 bounds, @Nonnull PointList segment, @Nonnull NodeBounds start, @Nonnull NodeBounds end)
    {
        return createTag(bounds, segment, start, end);
    }
}
