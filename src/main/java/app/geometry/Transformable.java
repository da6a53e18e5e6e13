package app.geometry;

/**
 * A mutable oriented rectangle; the positioning defaults delegate to OrientedRectUtils, and
 * implementations supply the setters declared here.
 */
public interface Transformable extends OrientedRect, MutableSized {
    @Override
    double getX();

    void setMinX(final double x);

    @Override
    double getY();

    void setMinY(final double y);

    void setDimensions(final double width, final double height);

    default void centerOn(final Point point) {
        OrientedRectUtils.centerOn(this, point);
    }

    default void topLeftAt(final Point point) {
        OrientedRectUtils.topLeftAt(this, point);
    }

    default void bottomRightAt(final Point point) {
        OrientedRectUtils.bottomRightAt(this, point);
    }
}
