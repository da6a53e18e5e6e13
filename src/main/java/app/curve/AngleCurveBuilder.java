package app.curve;

import app.graph2.Guard;

import java.util.Iterator;
import java.util.List;

/**
 * Joins the curve nodes of a run by spirals: between two nodes the radius and the angle change
 * evenly, one point each step length along the way.
 */
class AngleCurveBuilder extends CurveSegmentBase
{
    /** The points of the run, its nodes' points included. */
    Guard sampleCurve(final List<Object> list, final ControlVertex[] array) {
        return (Guard)super.smooth(list, array);
    }

    @Override
    protected void addCurvePoints(final Guard list, final Geometry.Point point, final Geometry.Point point2, final boolean b, final boolean b2) {
        final double height = point2.x - point.x;
        final double sweep = Geometry.Point.delta(point.y, point2.y, point.isBefore(point2));
        // Length approximated as the radial span plus the mid radius times the swept angle, e.g. x
        // 100 to 200 and sweep 0.5 give 100 + 150 * 0.5 = 175.
        final double length = Math.abs(height) + Math.abs((point.x + height / 2.0) * sweep);
        // With a step of 10, a length of 175 gives 17 steps. Under one step gives 0, which adds no
        // points.
        final int count = (int)Math.floor(length / this.getStepLength());
        // Starting at 1 and stopping before count leaves out both ends, which the caller adds
        // itself.
        for (int i = 1; i < count; i++) {
            final double t = (double)i / count;
            list.add(Geometry.Point.of(point.x + t * height, point.y + t * sweep));
        }
    }

    /** Drops each point that stands where the point before it stands. */
    void simplify(final Guard points) {
        Geometry.Point previous = null;
        for (final Iterator it = points.iterator(); it.hasNext();) {
            final Geometry.Point point = (Geometry.Point)it.next();
            // Only exact equality of both settings counts as the same place.
            if (previous != null && previous.x == point.x && previous.y == point.y) {
                it.remove();
            } else {
                previous = point;
            }
        }
    }
}
