/*
 * Pairs a BaseItem with the AnchorLocation it belongs to. Orientation, guide style, anchor, anchor
 * position, optional id and tolerance go to BaseItem, and the location is fixed at construction
 * and read back through getItem.
 */
package app.view.input;

import app.geometry.AnchorLocation;
import app.geometry.Point;
import app.view.Anchor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ResizableItem extends BaseItem {

    private final AnchorLocation item;

    public ResizableItem(@Nonnull AnchorLocation item, @Nonnull Orientation orientation,
            @Nonnull GuideStyle style, @Nonnull Anchor anchor, @Nonnull Point anchorPos, @Nullable Object id,
            double tol) {
        super(orientation, style, anchor, anchorPos, id, tol);
        this.item = item;
    }

    /**
     * Same as the other constructor, but also forwards a min and max value to the base
     * constructor.
     */
    public ResizableItem(@Nonnull AnchorLocation item, @Nonnull Orientation orientation,
            @Nonnull GuideStyle style, @Nonnull Anchor anchor, @Nonnull Point anchorPos, double min, double max,
            @Nullable Object id, double tol) {
        super(orientation, style, anchor, anchorPos, min, max, id, tol);
        this.item = item;
    }

    @Nonnull
    public final AnchorLocation getItem() {
        return this.item;
    }

}
