/*
 * Removes the two end samples from a curve sampled by the inherited sampleCurve. Inputs or samples
 * with fewer than three entries yield an empty list. Otherwise the inner points are rebuilt with
 * Geometry.Point.of into a new Guard, which the inherited simplify processes before it is
 * returned.
 */
package app.curve;

import app.graph2.Guard;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class EndpointTrimmer extends AngleCurveBuilder
{
    /** Samples the curve and keeps all points except the first and the last one. */
    @Override
    public List<Object> smooth(final List<Object> list, final ControlVertex[] array) {
        final String[] tokens = Helpers.tokens();
        if (list.size() < 3) {
            return Collections.EMPTY_LIST;
        }
        final Guard sampled = super.sampleCurve(list, array);
        if (sampled.size() < 3) {
            return Collections.EMPTY_LIST;
        }
        final Guard trimmed = new Guard();
        final Iterator iterator = sampled.iterator();
        // Skipping the first sample here and stopping after size - 2 copies leaves out the last
        // one: five samples yield the second to the fourth.
        iterator.next();
        int n = 0;
        while (n < sampled.size() - 2) {
            final Geometry.Point point = (Geometry.Point)iterator.next();
            trimmed.add(Geometry.Point.of(point.x, point.y));
            ++n;
            if (tokens == null) {
                return trimmed;
            }
            if (tokens == null) {
                break;
            }
        }
        simplify(trimmed);
        return trimmed;
    }
}
