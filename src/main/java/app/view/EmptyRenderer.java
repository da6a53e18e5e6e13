/*
 * A stateless Brush whose shared INSTANCE returns null from both createNode and updateNode, so it
 * never produces a painter.
 */
package app.view;

import javax.annotation.Nonnull;

public final class EmptyRenderer
        implements Brush
{
    @Nonnull
    public static final EmptyRenderer INSTANCE = new EmptyRenderer();

    @Override public final Painter createNode(RenderContext context) { return null; }

    /**
     * oldNode is ignored, and null is returned here too.
     */
    @Override public final Painter updateNode(RenderContext context, Painter oldNode) { return null; }
}
