/*
 * Carries one hit to listeners: the context it happened in, the location, the hit key, the mouse
 * button and an index, all fixed at construction. Only the handled flag changes, so a receiver can
 * mark the event as consumed for others that see the same instance.
 */
package app.view.input;

import app.geometry.Point;
import app.view.Key;
import app.view.MouseButton;

import javax.annotation.Nonnull;

public class HitEvent extends ContextHolder {

    private final Point location;
    private final Key hit;
    private final MouseButton button;
    /**
     * Starts false; setHandled is its only writer.
     */
    private boolean handled;

    private final int index;

    public HitEvent(@Nonnull ToolContext context, @Nonnull Point location, @Nonnull Key hit, @Nonnull MouseButton button, int index) {
        super(context);
        this.location = location;
        this.hit = hit;
        this.button = button;
        this.index = index;
    }

    @Nonnull
    public final Point getLocation() {
        return location;
    }

    @Nonnull
    public final Key getHit() {
        return hit;
    }

    public final boolean isHandled() {
        return handled;
    }

    public final void setHandled(boolean value) {
        handled = value;
    }

    @Nonnull
    public final MouseButton getButton() {
        return button;
    }

    public final int getIndex() {
        return index;
    }
}
