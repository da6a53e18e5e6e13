/*
 * Builds Geometry2 instances whose resolve ignores the viewport and wraps one fixed PointView in a
 * new Bounds: Bounds.EMPTY, Bounds.INFINITE, or a point view the caller supplies.
 */
package app.view;

import javax.annotation.Nonnull;

import app.geometry.Bounds;
import app.geometry.PointView;

/**
 * Factory methods for {@link Geometry2} instances that always yield fixed bounds.
 */
final class ModeFactory {
    private ModeFactory() {}

    @Nonnull
    static final Geometry2 forViewCoordinates() {
        return new PathModeSource(Bounds.EMPTY);
    }

    @Nonnull
    static final Geometry2 forWorldCoordinates() {
        return new PathModeSource(Bounds.INFINITE);
    }

    @Nonnull
    static final Geometry2 forPath(@Nonnull PointView p) {
        return new PathModeSource(p);
    }

    /**
     * Keeps the given PointView and builds a fresh Bounds from it on every resolve call.
     */
    private static class PathModeSource implements Geometry2 {
        private final PointView path;

        public PathModeSource(PointView path) {
            this.path = path;
        }

        @Override
        @Nonnull
        public final Bounds resolve(Viewport viewport) {
            return new Bounds(path);
        }
    }
}
