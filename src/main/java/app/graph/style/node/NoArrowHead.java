package app.graph.style.node;

import app.binding.Component2;
import app.geometry.Bounds;
import app.geometry.Point;
import app.view.Brush;
import app.view.EmptyRenderer;
import app.view.Geometry2;

import javax.annotation.Nonnull;

/**
 * The arrowhead that draws nothing; its length and line width still cut the edge path short.
 */
final class NoArrowHead extends AbstractArrowHead {

    NoArrowHead(final double length, final double lineWidth) {
        // The length and line width are passed on so the edge is still cut short; the third
        // argument is passed as 1.
        super(length, lineWidth, 1d);
    }

    @Override
    public Brush createRenderer(final Component2 edge, final boolean start, @Nonnull final Point localEnd1, @Nonnull final Point localEnd2) {
        // The one shared empty renderer, so every edge end gets the same instance.
        return EmptyRenderer.INSTANCE;
    }

    @Override
    public Geometry2 createGeometry(final Component2 edge, final boolean start, @Nonnull final Point localEnd1, @Nonnull final Point localEnd2) {
        // Empty bounds, so nothing is added to the edge's bounds.
        return viewport -> Bounds.EMPTY;
    }
}
