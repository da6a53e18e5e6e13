package app.binding;

import app.geometry.Accumulator;
import app.geometry.PointView;

class PointCopier implements ValueMapper {
    static final ValueMapper INSTANCE = new PointCopier();

    @Override
    public final Object convert(Object point) {
        // Wraps the source coordinates in a new Accumulator.
        return new Accumulator(((Node2)point).getCoordinates());
    }

    /**
     * Two values match only when all four coordinates are exactly equal; no tolerance is applied.
     */
    @Override
    public final boolean matches(Object point1, Object point2) {
        return ((PointView)point1).getX1() == ((PointView)point2).getX1()
                && ((PointView)point1).getY1() == ((PointView)point2).getY1()
                && ((PointView)point1).getX2() == ((PointView)point2).getX2()
                && ((PointView)point1).getY2() == ((PointView)point2).getY2();
    }

    @Override
    public final void assign(Object point, Object geometry) {
        ((LinkedNodes.LinkedNode) point).set(((PointView) geometry).getX1(), ((PointView) geometry).getY1(), ((PointView) geometry).getX2(), ((PointView) geometry).getY2());
    }
}
