package app.graph.style.node;

import app.geometry.AffineMatrix;
import app.geometry.Bounds;
import app.geometry.OrientedRect;
import app.geometry.Path;
import app.geometry.PathVerb;
import app.view.RenderContext;

import java.awt.geom.AffineTransform;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Placement helpers of the styles: the transform into the local system of an oriented label
 * layout, and outlines given in the unit square fitted to bounds.
 */
public final class Helper {

    private Helper() {
    }

    /**
     * The transform from the local system of the layout (origin at its upper left corner, x to the
     * right, y down) to world coordinates. With {@code autoFlip}, a layout that is upside down is
     * turned by half a circle, so that text on it reads from left to right.
     */
    @Nonnull
    public static AffineTransform createTransform(@Nullable RenderContext context, @Nonnull OrientedRect layout, boolean autoFlip) {
        // (ux, uy) is the layout's up vector.
        double ux = layout.getCos();
        double uy = layout.getSin();
        double w = layout.getWidth();
        double h = layout.getHeight();
        // The anchor is the lower left corner; the upper left corner lies one height up from it.
        double ox = layout.getAnchorX() + ux * h;
        double oy = layout.getAnchorY() + uy * h;
        // uy > 0 means the up vector points down the screen, since y grows downward.
        if (autoFlip && uy > 0) {
            // Upside down: start at the opposite (upper right) corner and use the reversed vectors.
            ox = layout.getAnchorX() - uy * w;
            oy = layout.getAnchorY() + ux * w;
            ux = -ux;
            uy = -uy;
        }
        // The right direction is the up vector turned clockwise, down is the reversed up vector.
        return new AffineTransform(-uy, ux, -ux, -uy, ox, oy);
    }

    /**
     * The outline given in the unit square, scaled and moved onto the bounds; {@code null} stays
     * {@code null}.
     */
    @Nullable
    static Path fitToBounds(@Nullable Path unitPath, @Nonnull Bounds bounds) {
        if (unitPath == null) {
            return null;
        }
        // The unit square maps onto the bounds. With bounds at (10, 20) sized 100 by 50, the point
        // (0.5, 0.5) lands at (60, 45).
        return unitPath.createTransformed(new AffineMatrix(bounds.width, 0, 0, bounds.height, bounds.minX, bounds.minY));
    }

    /**
     * Like {@link #fitToBounds}, with the last figure of the outline closed.
     */
    @Nullable
    static Path fitClosedToBounds(@Nullable Path unitPath, @Nonnull Bounds bounds) {
        Path path = fitToBounds(unitPath, bounds);
        // Closing only when the last verb is not already CLOSE keeps an outline from getting a
        // second, empty close.
        if (path != null && !endsClosed(path)) {
            path.close();
        }
        return path;
    }

    private static boolean endsClosed(@Nonnull Path path) {
        Path.PathIterator it = path.getPathIterator();
        double[] values = new double[6];
        PathVerb last = null;
        while (it.advance()) {
            last = it.currentSegment(values);
        }
        // An empty outline counts as closed, so no close is appended to a path without figures.
        return last == null || last == PathVerb.CLOSE;
    }
}
