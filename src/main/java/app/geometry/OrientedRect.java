package app.geometry;

import app.graph2.Shape2;

/**
 * Rectangle anchored at (x, y) and rotated by the (cos, sin) direction. The height runs along that
 * direction.
 */
public interface OrientedRect extends Dimension2 {
    OrientedRect IDENTITY = OrientedRect2.empty();

    double getAnchorX();

    double getAnchorY();

    double getCos();

    double getSin();

    /**
     * Returns the (cos, sin) direction of the region as a point
     *
     * @return the direction of the region
     */
    default Point getCenterPoint() {
        return OrientedRectUtils.getCenterPoint(this);

    }

    /**
     * Tests whether the specified point lies inside of this rectangle
     *
     * @param point  the point to test
     * @param margin margin error
     * @return {@code true} if the point lies inside of this region,
     * {@code false} otherwise.
     */
    default boolean containsPoint(Point point, double margin) {
        return OrientedRectUtils.containsPoint(this, point, margin);
    }

    /**
     * Returns the affine transform of the region.
     *
     * @return transform
     */
    default AffineMatrix toTransform() {
        return OrientedRectUtils.toTransform(this);
    }

    /**
     * Returns the anchor point (x, y) of the region
     *
     * @return the anchor point of the region
     */
    default Point getTopLeft() {
        return OrientedRectUtils.getTopLeft(this);
    }

    /**
     * Returns the anchor point moved by the height along the (cos, sin) direction.
     *
     * @return the moved anchor point
     */
    default Point getBottomRight() {
        return OrientedRectUtils.getBottomRight(this);
    }

    @Override
    default SizeD getSize() {
        return OrientedRectUtils.getSize(this);
    }

    /**
     * Returns the center of the region, the anchor point for a negative size
     * and (NaN, NaN) for an infinite size
     *
     * @return the center of the region
     */
    default Point getTopRight() {
        return OrientedRectUtils.getCenter(this);
    }

    /**
     * Checks whether the specified point lies inside of this region
     *
     * @param point  the point to check
     * @param margin margin error
     * @return {@code true} if the point lies inside, {@code false} otherwise.
     */
    default boolean intersects(Point point, double margin) {
        return OrientedRectUtils.intersects(this, point, margin);
    }

    /**
     * Returns the bounding rect
     *
     * @return bounding rect
     */
    default Bounds getBounds() {
        return OrientedRectUtils.getBounds(this);
    }

    default Shape2 toRectD() {
        // Passes x, y, width, height, cos and sin in that order.
        return new Shape2(this.getAnchorX(), this.getAnchorY(), this.getWidth(), this.getHeight(), this.getCos(), this.getSin());
    }

}
