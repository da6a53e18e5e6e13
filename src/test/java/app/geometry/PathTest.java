/*
 * Tests Path construction, iteration, hit testing, ray and curve intersection, trimming, smoothing
 * and per-segment evaluation, checking each against coordinates worked out by hand. The
 * rounded-rectangle and rectangle factories supply the shapes, and Geometry2 helpers are checked
 * on the same figures.
 */
package app.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PathTest {

    @Test
    void roundedRectanglesLeaveTheirCornersOut() {
        final Path path = Path.createRoundRect(0, 0, 100, 50, 10);

        assertEquals(new Bounds(0, 0, 100, 50), path.getBounds());
        assertTrue(path.containsPoint(new Point(50, 25)));
        // The corner arc has its center at (10, 10) with radius 10, and (1, 1) is about 12.7 from
        // that center, so it falls outside the arc.
        assertFalse(path.containsPoint(new Point(1, 1)), "cut off by the rounded corner");
        // The gap from (1, 1) to the arc is about 2.7, which is within 3.
        assertTrue(path.containsPointWithin(new Point(1, 1), 3));
        assertTrue(Geometry2.pointNearRect(new Point(50, 1), new Bounds(0, 0, 100, 50), 10));
        // (1, 1) is rejected although (50, 1), equally close to the top edge, is accepted, so the
        // result depends on where along the outline the point lies.
        assertFalse(Geometry2.pointNearRect(new Point(1, 1), new Bounds(0, 0, 100, 50), 10));
    }

    @Test
    void aRayFromInsideLeavesThroughTheRoundedCorner() {
        final Bounds box = new Bounds(0, 0, 100, 100);
        final Point hit = Geometry2.roundedRectHit(new Point(50, 50), new Point(-50, -50), box, 20);
        // The corner arc has its center at (20, 20) with radius 20. The diagonal meets it at 20 -
        // 20/√2 ≈ 5.86 on both axes, and the 0.5 tolerance allows an approximate hit.
        final double expected = 20 - 20 / Math.sqrt(2);
        assertEquals(expected, hit.x, 0.5);
        assertEquals(expected, hit.y, 0.5);
    }

    @Test
    void theIteratorWalksEverySegmentWithItsPoints() {
        final Path path = new Path(2);
        path.moveTo(0, 0);
        path.quadTo(5, 5, 10, 0);
        path.lineTo(new Point(10, 10));
        path.close();

        final List<String> seen = new ArrayList<>();
        // Six slots hold up to three points, which is enough for any verb.
        final double[] coords = new double[6];
        final Path.PathIterator it = path.getPathIterator();
        while (it.advance()) {
            final PathVerb verb = it.currentSegment(coords);
            // A QUAD_TO writes its control point first, so its end x sits at coords[2]. The other
            // verbs put their point at coords[0].
            seen.add(verb + (verb == PathVerb.CLOSE ? "" : "@" + coords[verb == PathVerb.QUAD_TO ? 2 : 0]));
        }
        assertEquals(List.of("MOVE_TO@0.0", "QUAD_TO@10.0", "LINE_TO@10.0", "CLOSE"), seen);

        // Flattening with tolerance 0.1 replaces the quad by several lines, so the path grows.
        final Path flat = path.flatten(0.1);
        assertTrue(flat.size() > path.size());
        assertEquals(path.getBounds().minY, 0);
        // The last two matrix entries translate by (5, 0), so minX moves from 0 to 5.
        assertTrue(path.createTransformed(new AffineMatrix(1, 0, 0, 1, 5, 0)).getBounds().minX == 5);
    }

    @Test
    void raysFindTheFirstCrossingAndCursorsThePoints() {
        final Path square = Geometry.toRectPath(new Bounds(0, 0, 10, 10));

        // The segment from x = -5 to x = 15 crosses x = 0 after 5 of its 20 units, giving 0.25.
        assertEquals(0.25, square.findRayIntersection(new Point(-5, 5), new Point(15, 5), 0), 1e-9);
        assertEquals(new Point(10, 5), square.findIntersection(new Point(5, 5), new Point(15, 5)));
        // The segment points away from the square, so no crossing is found and the result is
        // infinite.
        assertTrue(Double.isInfinite(square.findRayIntersection(new Point(20, 5), new Point(30, 5), 0)));
        // The box starts 1 from the right edge, within 1.5. The next box starts 2 away and is
        // rejected.
        assertTrue(square.intersectsPath(new Bounds(11, 2, 3, 3), 1.5));
        assertFalse(square.intersectsPath(new Bounds(12, 2, 3, 3), 1.5));
        // A path lying wholly inside counts as intersecting even with no tolerance.
        assertTrue(square.intersectsPath(Geometry.toRectPath(new Bounds(2, 2, 3, 3)), 0), "inside");
        assertTrue(square.intersectsPath(Geometry.toRectPath(new Bounds(11, 2, 3, 3)), 1));
        assertFalse(square.intersectsPath(Geometry.toRectPath(new Bounds(12, 2, 3, 3)), 1));
        assertTrue(square.isSamePath(Geometry.toRectPath(new Bounds(0, 0, 10, 10))));
        assertFalse(new Path().hasDrawnSegment());

        final List<Point> points = new ArrayList<>();
        final Path.Cursor cursor = square.createCursor();
        while (cursor.moveNext()) {
            points.add(cursor.getCurrent());
        }
        // The cursor yields the four corners once each and does not repeat the start point at the
        // close.
        assertEquals(List.of(new Point(0, 0), new Point(10, 0), new Point(10, 10), new Point(0, 10)), points);

        // Half of the perimeter of 40 is 20, which runs along the top edge to (10, 10), where the
        // second edge points in the direction (0, 1).
        assertEquals(new Sample(new Point(10, 10), new Point(0, 1)), square.splitAt(0.5));
        assertEquals(40, square.getLength(), 1e-9);
    }

    @Test
    void cubicsAreCutWhereTheyCrossAnOutline() {
        // A 20-wide square with corner radius 10 is a circle of radius 10 about the origin.
        final Path circle = Path.createRoundRect(-10, -10, 20, 20, 10);
        final Point p0 = new Point(0, 0);
        final Point c1 = new Point(10, 0);
        final Point c2 = new Point(20, 0);
        final Point p3 = new Point(30, 0);

        final double t = circle.measureCubic(0, 0, 10, 0, 20, 0, 30, 0, 0.5, true, false);
        assertEquals(1.0 / 3, t, 1e-3, "x(t) = 30 t reaches the radius 10 at t = 1/3");
        // The curve stays at y = 20, beyond the radius, so it never crosses.
        assertTrue(Double.isInfinite(circle.measureCubic(20, 20, 30, 20, 40, 20, 50, 20, 0.5, true, false)));

        // false keeps the piece from t to the end, true the piece from the start to t. Both share
        // the split point, near x = 10.
        final Point[] tail = Path.subdivideCubic(p0, c1, c2, p3, false, t);
        assertEquals(10, tail[0].x, 0.05);
        assertEquals(p3, tail[3]);
        final Point[] head = Path.subdivideCubic(p0, c1, c2, p3, true, t);
        assertEquals(p0, head[0]);
        assertEquals(tail[0], head[3]);
    }

    @Test
    void iteratorsWalkBackAndCutThePathWhereTheyStand() {
        final Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(10, 0);
        path.lineTo(20, 0);
        path.lineTo(30, 0);

        final Path.PathIterator back = path.getPathIterator();
        assertTrue(back.hasNextFromStart());
        // After hasNextFromStart the iterator stands on the last point, and each advance steps one
        // point back.
        assertEquals(new Point(30, 0), back.current());
        assertTrue(back.advance());
        assertEquals(2, back.getIndex());
        assertEquals(new Point(20, 0), back.current());
        final Path head = path.clone();
        final Path.PathIterator onHead = head.getPathIterator();
        onHead.hasNextFromStart();
        onHead.advance();
        // Cutting the clone at the iterator's position leaves moveTo and two lines.
        head.appendSegment(onHead);
        assertEquals(3, head.size(), "moveTo and the first two lines stay");

        final Path.PathIterator forward = path.getPathIterator();
        forward.advance();
        forward.advance();
        path.appendSegment(forward);
        final Path trimmed = new Path();
        trimmed.moveTo(5, 0);
        trimmed.append(path, true);
        // The cut path is appended after the new start (5, 0), so the bounds run from 5 to 30.
        assertEquals(new Bounds(5, 0, 25, 0), trimmed.getBounds());
        // (17.5, 3) projects onto the segment from 10 to 20 at x = 17.5, so (17.5 - 10) / 10 =
        // 0.75. The y offset does not matter.
        assertEquals(0.75, trimmed.parameterOf(new Point(17.5, 3), 1), 1e-9);
    }

    @Test
    void smoothingRoundsInnerCornersAndKeepsTheEnds() {
        final Path polyline = new Path();
        polyline.moveTo(0, 0);
        polyline.lineTo(10, 0);
        polyline.lineTo(10, 4);

        final Path round = polyline.smooth(3, SmoothingPolicy.ASYMMETRIC, false);
        final List<PathVerb> verbs = new ArrayList<>();
        final double[] coords = new double[6];
        final Path.PathIterator it = round.getPathIterator();
        while (it.advance()) {
            verbs.add(it.currentSegment(coords));
        }
        assertEquals(List.of(PathVerb.MOVE_TO, PathVerb.LINE_TO, PathVerb.QUAD_TO, PathVerb.LINE_TO), verbs);
        assertEquals(new Bounds(0, 0, 10, 4), round.getBounds());
        // ASYMMETRIC cuts 3 from the corner along the 10-long side, so the first line ends at (7,
        // 0).
        assertTrue(round.containsPointWithin(new Point(7, 0), 1e-9), "cut back by 3 on the long side");

        final Path symmetric = polyline.smooth(3, SmoothingPolicy.SYMMETRIC, true);
        final Path.PathIterator it2 = symmetric.getPathIterator();
        it2.advance();
        it2.advance();
        // The shorter line is 4 long, so both sides are cut by 2, and the line ends at 10 - 2 = 8.
        assertEquals(new Point(8, 0), it2.current(), "both sides cut by half the shorter line");
        // A radius of 0 leaves the path unchanged.
        assertTrue(polyline.smooth(0, SmoothingPolicy.SYMMETRIC, false).isSamePath(polyline));
    }

    @Test
    void segmentsAreReadAsCurvesByIndex() {
        final Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(10, 0);
        path.cubicTo(10, 10, 20, 10, 20, 0);
        assertEquals(2, path.getNumTypes());
        assertEquals(new Point(5, 0), path.segmentPoint(0, 0.5).getStart());
        // At t = 0.5 a cubic gives (P0 + 3P1 + 3P2 + P3) / 8: x = (10 + 30 + 60 + 20) / 8 = 15 and
        // y = (0 + 30 + 30 + 0) / 8 = 7.5.
        assertEquals(new Point(15, 7.5), path.segmentPoint(1, 0.5).getStart());
        assertEquals(0.5, path.findParameter(new Point(15, 9), 1), 1e-6);
        // Index 2 is past the last segment, so null comes back.
        assertEquals(null, path.segmentPoint(2, 0.5));
    }

    @Test
    void aLassoMeetsAnOrientedRectangleByItsTurnedOutline() {
        // a diamond: up vector (1, 1), corners (0, 0), (7.07, 7.07), (0, 14.14), (-7.07, 7.07)
        final double s = Math.sqrt(0.5);
        final OrientedRect diamond = new OrientedRect2(0, 0, 10, 10, s, s);
        final Path nearCorner = Geometry.toRectPath(new Bounds(6, 0, 1, 1));
        // The box lies inside the diamond's axis-aligned bounds (about -7.07..7.07 by 0..14.14)
        // but outside the diamond itself.
        assertFalse(nearCorner.intersects(diamond, 0), "inside the axis bounds only");
        final Path across = new Path();
        across.moveTo(-20, 7);
        across.lineTo(20, 7);
        assertTrue(across.intersects(diamond, 0), "outlines cross");
        assertTrue(Geometry.toRectPath(new Bounds(-20, -20, 40, 40)).intersects(diamond, 0), "rectangle in the area");
        final Path beside = new Path();
        beside.moveTo(6, 4);
        beside.lineTo(7, 4);
        // The diamond edge from (0, 0) runs along y = x. Its distance from (6, 4) is |6 - 4| / √2
        // ≈ 1.41, which is within 1.5 but not within 1.
        assertTrue(beside.intersects(diamond, 1.5));
        assertFalse(beside.intersects(diamond, 1));
    }
}
