package app.view;

import java.awt.Graphics2D;

/**
 * Paints graphic objects onto a {@link Graphics2D} within a {@link RenderContext}.
 */
public interface Painter {
    /**
     * Paints into the given graphics for the given render context.
     */
    void paint(RenderContext renderContext, Graphics2D g);
}
