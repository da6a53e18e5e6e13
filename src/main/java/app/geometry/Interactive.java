/*
 * Adds setters to a readable location, and three default movers that pass their arguments straight
 * to PointUtils.setLocation overloads.
 */
package app.geometry;

public interface Interactive extends AnchorLocation {
    @Override
    double getX();

    void setX(final double x);

    @Override
    double getY();

    void setY(final double y);

    default void translate(final Point point) {
        PointUtils.setLocation(this, point);
    }

    default void translateBy(final double x, final double y) {
        PointUtils.setLocation(this, x, y);
    }

    default void moveTo(final AnchorLocation location) {
        PointUtils.setLocation(this, location);
    }
}
