package app.view;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.util.ListEnumerable;

public interface CanvasObjectGroup
        extends CanvasObject, ListEnumerable<CanvasObject>
{
    @Nullable
    CanvasObject getStart();

    @Nullable
    CanvasObject getEnd();

    /**
     * Same as resolveWith with no current style, and never returns null.
     */
    @Nonnull
    default CanvasObject resolve(@Nullable Object tag)
    {
        return resolveWith(tag, null);
    }

    @Nonnull
    CanvasObject resolveWith(@Nullable Object tag, @Nullable BrushFactory currentStyle);

    @Nonnull
    CanvasObjectGroup copy();
}
