package app.graph.style.node;

import app.geometry.Path;
import app.geometry.Point;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The shape of an element that has none: it contains no point, no segment crosses its border and
 * it has no outline.
 */
final class EmptyClipper implements Clipper {

    /**
     * Stateless, so one shared instance serves every element.
     */
    static final EmptyClipper INSTANCE = new EmptyClipper();

    private EmptyClipper() {
    }

    @Override
    public boolean containsPoint(@Nonnull Point point) {
        return false;
    }

    @Override
    @Nullable
    public Point intersectSegment(@Nonnull Point inner, @Nonnull Point outer) {
        return null;
    }

    @Override
    @Nullable
    public Path createOutline() {
        // Callers get null, not an empty path, and have to handle it.
        return null;
    }
}
