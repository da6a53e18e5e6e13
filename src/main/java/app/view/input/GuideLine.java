package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.Node2;
import app.view.Anchor;

/**
 * A guide item that also keeps the node it belongs to.
 */
public class GuideLine extends BaseItem {
    private final Node2 handle;

    /**
     * Constructor
     * 
     * @param handle      the associated node
     * @param orientation the guide alignment
     * @param style       the guide style
     * @param type        the guide type to render
     * @param location    the guide line origin
     * @param payload     the owner payload
     * @param radius      the guide splitter radius
     */
    public GuideLine(
            @Nonnull Node2 handle,
            @Nonnull Orientation orientation,
            @Nonnull GuideStyle style,
            @Nonnull Anchor type,
            @Nonnull app.geometry.Point location,
            @Nullable Object payload,
            double radius) {
        // Without top and bottom borders, the base item's own limits apply.
        super(orientation, style, type, location, payload, radius);
        this.handle = handle;
    }

    /**
     * Constructor
     * 
     * @param handle      the associated node
     * @param orientation the guide alignment
     * @param style       the guide style
     * @param type        the guide type to create this guide for
     * @param location    the guide line origin
     * @param top         the upper area border
     * @param bottom      the lower area border
     * @param payload     the owner type
     * @param radius      the guide splitter radius
     */
    public GuideLine(
            @Nonnull Node2 handle,
            @Nonnull Orientation orientation,
            @Nonnull GuideStyle style,
            @Nonnull Anchor type,
            @Nonnull app.geometry.Point location,
            double top,
            double bottom,
            @Nullable Object payload,
            double radius) {
        // The top and bottom values bound the area the guide spans.
        super(orientation, style, type, location, top, bottom, payload, radius);
        this.handle = handle;
    }

    /**
     * @return the handle
     */
    @Nonnull
    public final Node2 getHandle() {
        return handle;
    }

}
