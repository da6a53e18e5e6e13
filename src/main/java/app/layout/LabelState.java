package app.layout;

import app.graph2.Rect;
import app.graph2.Shape2;

import javax.annotation.Nonnull;

/**
 * Interface providing access to the values stored in a label.
 */
public interface LabelState {
    /**
     * Returns current label layout.
     */
    @Nonnull
    Rect getBounds();

    /**
     * Returns the label's bounds.
     */
    @Nonnull
    Shape2 getBox();

    /**
     * Returns the value in that label.
     */
    @Nonnull
    Object getValue();

    /**
     * Sets a new value used by this label.
     */
    void setValue(@Nonnull Object value);
}
