/*
 * Computes Euclidean distances between oriented shapes, rectangles, segments and points. If a
 * shape's orientation is exactly one of the four axis directions, the shape becomes a plain
 * rectangle and rectangle routines measure it. Otherwise an overlap or containment test with
 * EPSILON tolerance returns zero first, and failing that the minimum is taken over the shape's
 * corner edges. Edge-based measures reduce to segmentPointDistance. The class holds no state, and
 * all its methods are static.
 */
package app.filter;

import app.graph2.LineSegment;
import app.graph2.Point;
import app.graph2.Rect;
import app.graph2.Shape2;

public final class GeometryDistances {
    /**
     * Tolerance passed to the Shape2 overlap and containment tests on the general,
     * non-axis-aligned path.
     */
    private static final double EPSILON = 0.001;

    private GeometryDistances() {

    }

    /**
     * Compares cos and sin exactly, so an orientation that is off by any rounding falls through to
     * the general path. The four accepted pairs match the four branches of rotatedBox, so
     * rotatedBox never returns null for a shape accepted here.
     */
    private static boolean isAxisAligned(Shape2 shape) {
        if ((shape.getCos() == 0.0f && shape.getSin() == -1.0f)
                || (shape.getCos() == 0.0f && shape.getSin() == 1.0f)
                || (shape.getCos() == -1.0f && shape.getSin() == 0.0f)
                || (shape.getCos() == 1.0f && shape.getSin() == 0.0f)) {
            return true;
        }
        return false;
    }

    // Bounds of a shape oriented along one of the four axis directions; null otherwise.
    private static Rect rotatedBox(Shape2 shape) {
        if ((shape.getCos() == 0.0f && shape.getSin() == -1.0f)) {
            return new Rect(shape.getAnchorX(), shape.getAnchorY() - shape.getHeight(), shape.getWidth(), shape.getHeight());
        }

        if ((shape.getCos() == 0.0f && shape.getSin() == 1.0f)) {
            return new Rect(shape.getAnchorX() - shape.getWidth(), shape.getAnchorY(), shape.getWidth(), shape.getHeight());
        }

        if ((shape.getCos() == 1.0f && shape.getSin() == 0.0f)) {
            // For the two horizontal directions the shape's width and height are swapped in the
            // resulting box.
            return new Rect(shape.getAnchorX(), shape.getAnchorY(), shape.getHeight(), shape.getWidth());
        }

        if ((shape.getCos() == -1.0f && shape.getSin() == 0.0f)) {
            return new Rect(shape.getAnchorX() - shape.getHeight(), shape.getAnchorY() - shape.getWidth(), shape.getHeight(), shape.getWidth());
        }
        return null;
    }

    /**
     * The axis-aligned case skips the EPSILON overlap test and relies on Rect.intersects inside
     * rectDistance instead.
     */
    static final double distanceToRect(Rect rect, Shape2 shape) {

        if (isAxisAligned(shape)) {
            return rectDistance(rect, rotatedBox(shape));
        }

        // The edge-pair search below measures only boundary to boundary, and it never checks
        // whether segments cross. Without this test, a shape that overlaps or encloses the
        // rectangle would get a positive distance.
        if (Shape2.intersectsRect(shape, rect, EPSILON)) {
            return 0.0f;
        }

        Point[] corners = Shape2.corners(shape);

        return rectToPolygonDistance(rect, corners);

    }

    /**
     * Overlapping rectangles give zero. Otherwise the gaps on the two axes form a right triangle.
     * For example, gaps of 3 and 4 give a distance of 5. A gap of zero on one axis reduces the
     * result to the other gap.
     */
    static final double rectDistance(Rect rect, Rect other) {
        if (Rect.intersects(rect, other)) {
            return 0.0f;
        }
        // The gap may be negative when the other box lies on the low side. Squaring removes the
        // sign.
        double dx = rectAxisGap(rect, other, false);
        double dy = rectAxisGap(rect, other, true);
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Reads corners 0 to 3 as a closed quadrilateral, so Shape2.corners must return at least four
     * points.
     */
    static final double distanceToEdges(Shape2 shape, LineSegment segment) {
        Point[] corners = Shape2.corners(shape);
        return Math.min(Math.min(Math.min(
                segmentDistance(new LineSegment(corners[0], corners[1]), segment),
                segmentDistance(new LineSegment(corners[1], corners[2]), segment)),
                segmentDistance(new LineSegment(corners[2], corners[3]), segment)),
                segmentDistance(new LineSegment(corners[3], corners[0]), segment)
        );
    }

    private static double rectAxisGap(Rect rect, Rect other, boolean alongX) {
        double a1 = alongX ? rect.getMinX() : rect.getMinY();
        double a2 = alongX ? rect.getMinX() + rect.getWidth() : rect.getMinY() + rect.getHeight();

        double b1 = alongX ? other.getMinX() : other.getMinY();
        double b2 = alongX ? other.getMinX() + other.getWidth() : other.getMinY() + other.getHeight();
        return axisGap(a1, a2, b1, b2);
    }

    /**
     * Returns the signed distance between two intervals, or zero when they touch or overlap. For
     * example, a = [0, 10] and b = [15, 20] give 5, while b = [-8, -3] gives -3.
     */
    private static double axisGap(double a1, double a2,
                                  double b1, double b2) {
        if (b2 < a1) {
            return b2 - a1;
        }
        if (a2 < b1) {
            return b1 - a2;
        }
        return 0;
    }

    /**
     * Points are passed as (a1, a2) to (b1, b2) and (c1, c2) to (d1, d2). The result is the
     * smallest distance from any endpoint to the other segment. That equals the segment distance
     * only when the segments do not cross, which callers ensure beforehand.
     */
    private static double segmentPairDistance(
            double a1, double a2,
            double b1, double b2,
            double c1, double c2,
            double d1, double d2) {
        return Math.min(Math.min(Math.min(
                segmentPointDistance(a1, b1, a2, b2, c1, c2),
                segmentPointDistance(a1, b1, a2, b2, d1, d2)),
                segmentPointDistance(c1, d1, c2, d2, a1, a2)),
                segmentPointDistance(c1, d1, c2, d2, b1, b2));
    }

    /**
     * Any intersection point means zero. Two segments that do not cross are closest at an endpoint
     * of one of them, so the four endpoint-to-segment distances cover every case.
     */
    private static double segmentDistance(LineSegment first, LineSegment second) {
        Point tmp = LineSegment.intersection(first, second);
        if (tmp != null) {
            return 0.0f;
        }

        return Math.min(Math.min(Math.min(
                segmentToPointDistance(first, second.getStart()),
                segmentToPointDistance(first, second.getEnd())),
                segmentToPointDistance(second, first.getStart())),
                segmentToPointDistance(second, first.getEnd()));
    }

    /**
     * Pairs each polygon edge with the rectangle's left, right, minY and maxY edges. The index
     * wraps with modulo to close the polygon. An empty corner array returns Double.MAX_VALUE.
     */
    private static double rectToPolygonDistance(Rect rect, Point[] corners) {
        double dist = Double.MAX_VALUE;
        double x2 = rect.minX + rect.getWidth();
        double y2 = rect.minY + rect.getHeight();
        for (int i = 0; i < corners.length; i++) {
            Point p1 = corners[i];
            Point p2 = corners[(i + 1) % corners.length];

            dist = Math.min(dist, segmentPairDistance(
                    p1.x, p1.y, p2.x, p2.y,
                    rect.minX, rect.minY,
                    rect.minX, y2));
            dist = Math.min(dist, segmentPairDistance(
                    p1.x, p1.y, p2.x, p2.y,
                    x2, rect.minY,
                    x2, y2));
            dist = Math.min(dist, segmentPairDistance(
                    p1.x, p1.y, p2.x, p2.y,
                    rect.minX, rect.minY,
                    x2, rect.minY));
            dist = Math.min(dist, segmentPairDistance(
                    p1.x, p1.y, p2.x, p2.y,
                    rect.minX, y2,
                    x2, y2));
        }
        return dist;
    }

    /**
     * Both early exits return zero for a point on or inside the shape. Otherwise the distance is
     * the minimum over the edges between consecutive corners, so a point outside gets the distance
     * to the nearest edge.
     */
    public static final double distanceToPoint(Shape2 shape, Point point) {

        if (isAxisAligned(shape)) {
            return rectToPointDistance(rotatedBox(shape), point);
        } else if (Shape2.containsPoint(shape, point, EPSILON)) {
            return 0.0f;
        }
        Point[] corners = Shape2.corners(shape);

        double dist = Double.MAX_VALUE;
        for (int i = 0; i < corners.length; i++) {
            Point p1 = corners[i];
            Point p2 = corners[(i + 1) % corners.length];
            dist = Math.min(dist, segmentPointDistance(
                    p1.x, p2.x, p1.y, p2.y,
                    point.x, point.y));
        }
        return dist;

    }

    /**
     * Checks containment first, because the edge distances below would be positive for a point
     * strictly inside. The four calls measure the left, right, minY and maxY edges.
     */
    private static double rectToPointDistance(Rect rect, Point point) {
        if (rect.containsPointOf(point)) {
            return 0.0f;
        }
        double dist = Double.MAX_VALUE;

        dist = Math.min(dist, segmentPointDistance(
                rect.minX, rect.minX, rect.minY, rect.minY + rect.getHeight(),
                point.x, point.y));
        dist = Math.min(dist, segmentPointDistance(
                rect.minX + rect.getWidth(), rect.minX + rect.getWidth(),
                rect.minY, rect.minY + rect.getHeight(),
                point.x, point.y));
        dist = Math.min(dist, segmentPointDistance(
                rect.minX, rect.minX + rect.getWidth(),
                rect.minY, rect.minY,
                point.x, point.y));
        dist = Math.min(dist, segmentPointDistance(
                rect.minX, rect.minX + rect.getWidth(),
                rect.minY + rect.getHeight(), rect.minY + rect.getHeight(),
                point.x, point.y));

        return dist;
    }

    // Distance from point (c1, c2) to the segment from (a1, b1) to (a2, b2).
    static final double segmentPointDistance(
            double a1, double a2,
            double b1, double b2,
            double c1, double c2) {
        // (p1, p2) is the segment direction, and (v1, v2) runs from the start to the point.
        double p1 = a2 - a1;
        double p2 = b2 - b1;
        double v1 = c1 - a1;
        double v2 = c2 - b1;
        double e = 0;
        // A dot product of at most zero means the point lies behind the start. Then e stays 0 and
        // the result is the distance to the start. A zero-length segment also lands here, so the
        // division below never sees a zero length.
        if (v1 * p1 + v2 * p2 > 0.0f) {
            // v now points from the point to the segment end. A dot product of at most zero means
            // the point lies past the end, so the result is the distance to the end.
            v1 = p1 - v1;
            v2 = p2 - v2;
            if ((e = v1 * p1 + v2 * p2) <= 0.0f) {
                e = 0.0f;
            } else {
                // e becomes the squared length of the projection onto the segment. For segment
                // (0,0) to (4,0) and point (1,3), the reversed v is (3,-3), e = 12, and 144 / 16 =
                // 9.
                e = e * e / (p1 * p1 + p2 * p2);
            }
        }
        // Pythagoras leaves the squared perpendicular distance. In the example, 9 + 9 - 9 = 9, and
        // the result is 3.
        e = v1 * v1 + v2 * v2 - e;
        // Clamps a small negative value from rounding before the square root.
        return e < 0.0f ? 0.0f : Math.sqrt(e);
    }

    static final double segmentToPointDistance(LineSegment segment, Point point) {
        return segmentPointDistance(
                segment.getStart().x, segment.getEnd().x,
                segment.getStart().y, segment.getEnd().y,
                point.getX(), point.getY());
    }
}
