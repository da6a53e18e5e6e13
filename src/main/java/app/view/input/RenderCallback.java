package app.view.input;

import app.binding.Node2;
import app.geometry.Bounds;
import javax.annotation.Nonnull;

/**
 * Callback invoked with a drawing context, a snapshot host, bounds and an item.
 */
public interface RenderCallback {
    /**
     * Renders the given item.
     */
    void render(@Nonnull DrawContext context, @Nonnull SnapHost snapshot,
                @Nonnull Bounds bounds, @Nonnull Node2 item);
}
