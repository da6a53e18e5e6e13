/*
 * Adds anchor setters and a combined setDimensions to an oriented, resizable rectangle. Its three
 * default placement methods pass their point to OrientedRectUtils.setCenter, setPosition and
 * setLocation respectively.
 */
package app.geometry;

public interface Transformable extends OrientedRect, MutableSized {
    @Override
    double getAnchorX();

    void setAnchorX(final double x);

    @Override
    double getAnchorY();

    void setAnchorY(final double y);

    void setDimensions(final double width, final double height);

    default void centerOn(final Point point) {
        OrientedRectUtils.setCenter(this, point);
    }

    default void topLeftAt(final Point point) {
        OrientedRectUtils.setPosition(this, point);
    }

    default void bottomRightAt(final Point point) {
        OrientedRectUtils.setLocation(this, point);
    }
}
