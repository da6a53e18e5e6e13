package app.view;

import app.geometry.Bounds;
import app.geometry.SizeD;

import javax.annotation.Nonnull;

/**
 * What {@link LabelPlacer} reads of the label it places: the layout the label had before and the
 * size its content asks for.
 */
public interface PlacementContext {
    /**
     * Gets the label's previous layout.
     */
    @Nonnull
    Bounds getLayout();

    /**
     * Gets the preferred size of the label's content.
     */
    @Nonnull
    SizeD getContentSize();
}
