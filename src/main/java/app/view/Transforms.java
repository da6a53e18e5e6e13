package app.view;

import java.awt.geom.AffineTransform;

import javax.annotation.Nonnull;

/**
 * Factory methods for view transforms.
 */
public final class Transforms {

    private static final double ISO_Y_SCALE = 1.0 / Math.sqrt(3);

    /**
     * The identity transform.
     */
    @Nonnull
    public static final AffineTransform identity() {
        // A new instance each call, so callers may modify it.
        return new AffineTransform();
    }

    /**
     * Yields a transform that scales the y axis by 1/sqrt(3) and rotates the
     * coordinate system by 45 degrees in the xy-plane.
     */
    @Nonnull
    public static final AffineTransform isometric() {
        AffineTransform t = new AffineTransform();
        // AffineTransform concatenates, so points are rotated first and then have y scaled by
        // about 0.577. Swapping these two lines changes the result.
        t.scale(1, ISO_Y_SCALE);
        t.rotate(Math.PI / 4.0);
        return t;
    }

    private Transforms() {

    }
}
