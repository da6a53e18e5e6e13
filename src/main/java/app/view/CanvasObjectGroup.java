package app.view;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.util.ListEnumerable;

public interface CanvasObjectGroup
        extends CanvasObject, ListEnumerable<CanvasObject>
{
    @Nullable
    CanvasObject getFirst();

    @Nullable
    CanvasObject getLast();

    /**
     * Same as addObject with no layer (the group picks its default), and never returns null.
     */
    @Nonnull
    default CanvasObject addObject(@Nullable Object tag)
    {
        return addObject(tag, null);
    }

    @Nonnull
    CanvasObject addObject(@Nullable Object tag, @Nullable BrushFactory currentStyle);

    @Nonnull
    CanvasObjectGroup addGroup();
}
