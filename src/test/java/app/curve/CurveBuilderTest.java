/*
 * Tests curve builders that turn a run of nodes on rings into points whose x is a radius and whose
 * y is an angle. ArcBuilder runs from one node to the next along the shorter way round, crossing
 * angle zero where needed. EndpointTrimmer returns AngleCurveBuilder's points without the first
 * and the last.
 */
package app.curve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class CurveBuilderTest {

    /**
     * The two rings have values 100 and 200, which bound the radii of the interior points.
     */
    private static ControlVertex[] rings() {
        ControlVertex inner = new ControlVertex(0);
        inner.setValue(100);
        ControlVertex outer = new ControlVertex(1);
        outer.setValue(200);
        return new ControlVertex[] {inner, outer};
    }

    private static List<Object> run() {
        List<Object> run = new ArrayList<>();
        // The run holds three entries. The first two, with angles 6.0 and 0.5, are what the arc
        // test uses.
        run.add(new NormalNode(0, 6.0, 10));
        run.add(new CurveNode(1, 0.5));
        run.add(new NormalNode(1, 1.0, 10));
        return run;
    }

    @Test
    void arcRunsFromOneNodeToTheNextAcrossTheZeroAngle() {
        // subList(0, 2) passes only the NormalNode and the CurveNode.
        List<Object> points = new ArcBuilder().smooth(run().subList(0, 2), rings());

        Geometry.Point first = (Geometry.Point) points.get(0);
        Geometry.Point last = (Geometry.Point) points.get(points.size() - 1);
        // The first point's radius equals the inner ring's value of 100, and the last point's
        // angle equals the CurveNode's 0.5.
        assertEquals(100, first.x);
        assertEquals(0.5, last.y);
        assertTrue(points.size() > 3);
        for (int i = 1; i < points.size() - 1; i++) {
            Geometry.Point p = (Geometry.Point) points.get(i);
            assertTrue(p.x > 100 && p.x < 200, "radius " + p.x);
            // the shorter way from 6.0 to 0.5 runs with the angle, across the full turn
            double turned = ((p.y - 6.0) % (2 * Math.PI) + 2 * Math.PI) % (2 * Math.PI);
            // The upper limit 0.5 + 2π − 6.0 ≈ 0.783 is the whole forward sweep from 6.0 to 0.5,
            // so every interior point must lie strictly inside that sweep.
            assertTrue(turned > 0 && turned < 0.5 + 2 * Math.PI - 6.0, "angle " + p.y);
        }
    }

    @Test
    void trimmerKeepsTheSampledPointsBetweenTheEnds() {
        List<Object> sampled = new AngleCurveBuilder().smooth(run(), rings());
        List<Object> trimmed = new EndpointTrimmer().smooth(run(), rings());

        // The trimmed list is two points shorter, and its first point has the same radius as the
        // sampled list's second point.
        assertEquals(sampled.size() - 2, trimmed.size());
        assertEquals(((Geometry.Point) sampled.get(1)).x, ((Geometry.Point) trimmed.get(0)).x);
        // A run of only two entries yields no points at all after trimming.
        assertTrue(new EndpointTrimmer().smooth(run().subList(0, 2), rings()).isEmpty());
    }
}
