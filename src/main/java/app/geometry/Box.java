/*
 * Mutable rectangle contract combining size, position and interaction. Each default method passes
 * this box and its arguments to exactly one Geometry helper, so all placement and sizing logic
 * lives there.
 */
package app.geometry;

public interface Box extends MutableSized, Interactive, PointView
{
    default void drawPoint(Point point)
    {
        Geometry.centerAt(this, point);
    }

    default void drawRect(double x, double y, double width, double height)
    {
        Geometry.setBounds(this, x, y, width, height);
    }

    default void fillPath(PointView bounds)
    {
        Geometry.setFromBounds(this, bounds);
    }

    default void drawPointStyled(AnchorLocation location, Dimension2 size)
    {
        Geometry.setPositionAndSize(this, location, size);
    }

    default void drawBounds(Bounds bounds)
    {
        Geometry.setFromRect(this, bounds);
    }

    default void drawShape(SizeD size)
    {
        Geometry.setSize(this, size);
    }

    default void drawPaths(PointView node, PointView layout)
    {
        Geometry.union(this, node, layout);
    }

    default void drawPath(PointView bounds)
    {
        Geometry.expandTo(this, bounds);
    }

    /**
     * Calls the same-named helper as drawPath, but overloading picks the AnchorLocation version
     * instead of the PointView one.
     */
    default void drawPointItem(AnchorLocation location1)
    {
        Geometry.expandTo(this, location1);
    }
}
