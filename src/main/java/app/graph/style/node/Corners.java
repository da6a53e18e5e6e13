package app.graph.style.node;

import app.geometry.Path;
import app.geometry.Point;

import javax.annotation.Nonnull;

/**
 * Rounded corners of outlines: circular arcs, drawn as cubic segments, that leave one straight
 * leg and join the next one tangentially.
 */
final class Corners {

    private Corners() {
    }

    /**
     * Rounds the corner at the vertex: the path stands at the start point on the first leg and the
     * arc ends at the end point on the second leg. A radius of zero or less draws the sharp corner.
     */
    static void addArc(@Nonnull Path path, double radius, double startX, double startY,
                       double vertexX, double vertexY, double endX, double endY) {
        double ux = startX - vertexX;
        double uy = startY - vertexY;
        double wx = endX - vertexX;
        double wy = endY - vertexY;
        double lu = Math.sqrt(ux * ux + uy * uy);
        double lw = Math.sqrt(wx * wx + wy * wy);
        // A zero-length leg has no direction, so the corner is drawn sharp instead of dividing by
        // zero.
        if (radius <= 0 || lu == 0 || lw == 0) {
            path.lineTo(vertexX, vertexY);
            path.lineTo(endX, endY);
            return;
        }
        // Clamped because rounding can push the quotient just outside -1..1, where acos returns
        // NaN.
        double cos = Math.max(-1, Math.min(1, (ux * wx + uy * wy) / (lu * lw)));
        // The arc turns by the supplement of the angle between the legs; the handles of a cubic
        // arc are 4/3 tan(turn / 4) of the radius long, the tangent points tan(turn / 2) of it.
        double turn = Math.PI - Math.acos(cos);
        // No turn means the legs are in line, so a straight line reaches the end.
        if (turn <= 1e-9) {
            path.lineTo(endX, endY);
            return;
        }
        // k scales each leg to its handle: 4/3 tan(turn/4) r divided by the leg length r
        // tan(turn/2). For a right angle tan(pi/8) is about 0.414 and tan(pi/4) is 1, so k is
        // about 0.552. The arc is circular only when both legs are equally long.
        double k = 4d / 3d * Math.tan(turn / 4) / Math.tan(turn / 2);
        path.cubicTo(startX - ux * k, startY - uy * k, endX - wx * k, endY - wy * k, endX, endY);
    }

    /**
     * Rounds a right-angled corner of an axis-parallel outline from the origin, where the path
     * stands, to the tangent point. The vertex lies on the line the path came along.
     */
    static void addCorner(@Nonnull Path path, double originX, double originY, double tangentX, double tangentY) {
        Point before = pointBeforeLast(path);
        // With fewer than two points there is no earlier point, and the path counts as having come
        // horizontally. Ties count as horizontal too.
        boolean cameHorizontally = before == null
                || Math.abs(before.y - originY) <= Math.abs(before.x - originX);
        // From origin (0,0), coming from (-10,0), with tangent point (5,5), the vertex is (5,0).
        double vertexX = cameHorizontally ? tangentX : originX;
        double vertexY = cameHorizontally ? originY : tangentY;
        // The radius only has to be positive here. The arc's size follows from the legs.
        addArc(path, 1, originX, originY, vertexX, vertexY, tangentX, tangentY);
    }

    private static Point pointBeforeLast(@Nonnull Path path) {
        Point previous = null;
        Point last = null;
        Path.Cursor cursor = path.createCursor();
        while (cursor.moveNext()) {
            previous = last;
            last = cursor.getCurrent();
        }
        return previous;
    }
}
