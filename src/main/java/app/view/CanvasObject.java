package app.view;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface CanvasObject
{
    boolean isSelected();

    void setSelected(boolean value);

    boolean isFocused();

    void setFocused(boolean value);

    @Nullable
    CanvasObjectGroup getHandle();

    void setHandle(@Nullable CanvasObjectGroup value);

    @Nullable
    Object getTag();

    void setTag(@Nullable Object tag);

    @Nonnull
    BrushFactory getStyle();

    void setStyle(@Nonnull BrushFactory style);

    /**
     * getNext, getPrevious, getFirst and getLast are declared non-null, while getParent, getRoot
     * and getHandle may return null.
     */
    @Nonnull
    CanvasObject getNext();

    @Nonnull
    CanvasObject getPrevious();

    @Nonnull
    CanvasObject getFirst();

    @Nonnull
    CanvasObject getLast();

    @Nonnull
    CanvasObject appendChild(@Nonnull CanvasObject child);

    @Nonnull
    CanvasObject insertChild(@Nonnull CanvasObject child);

    @Nullable
    CanvasObject getParent();

    @Nullable
    CanvasObject getRoot();

    void update();
}
