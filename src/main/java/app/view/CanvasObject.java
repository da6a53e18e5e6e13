package app.view;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface CanvasObject
{
    boolean isVisible();

    void setVisible(boolean value);

    boolean isDirty();

    void setDirty(boolean value);

    @Nullable
    CanvasObjectGroup getParent();

    void moveToGroup(@Nonnull CanvasObjectGroup value);

    @Nullable
    Object getData();

    void setData(@Nullable Object tag);

    @Nonnull
    BrushFactory getLayer();

    void setLayer(@Nonnull BrushFactory style);

    /**
     * getNext and getPrevious return null at the ends of a group and for the root; the
     * moves return this object. getParent is null for the root and for a removed object.
     */
    @Nullable
    CanvasObject getNext();

    @Nullable
    CanvasObject getPrevious();

    @Nonnull
    CanvasObject bringToFront();

    @Nonnull
    CanvasObject sendToBack();

    @Nonnull
    CanvasObject insertAfter(@Nonnull CanvasObject child);

    @Nonnull
    CanvasObject insertBefore(@Nonnull CanvasObject child);

    @Nonnull
    CanvasObject moveForward();

    @Nonnull
    CanvasObject moveBackward();

    void removeFromTree();
}
