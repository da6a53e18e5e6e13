package app.binding.style;

import app.geometry.Path;
import app.geometry.Point;
import app.graph.style.node.Arrow;
import app.util.Holder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Places an arrow on an edge path: its tip at one end of the path and its base at the arrow's
 * length back along the path from there.
 */
final class PathIntersector {

    /**
     * Tolerance of the flattening the walk along curved paths uses.
     */
    private static final double FLATNESS = 0.5;

    private PathIntersector() {
    }

    /**
     * The arrow at the end of the path: tip is the path's last point, base the point the arrow's
     * length before it (the first point when the path is shorter). False, with the holders left
     * alone, when the path draws nothing.
     */
    static boolean findCurveIntersection(Path outline, Arrow arrow, Holder<Point> tip, Holder<Point> base) {
        if (outline == null || !outline.hasDrawnSegment()) {
            return false;
        }
        List<Point> points = pointsOf(outline);
        // Reversing makes the walk start at the path's last point, so place puts the tip at the
        // end of the path.
        Collections.reverse(points);
        return place(points, arrow.getLength(), tip, base);
    }

    /**
     * The arrow at the start of the path, as findCurveIntersection places it at the end.
     */
    static boolean findLineIntersection(Path outline, Arrow arrow, Holder<Point> tip, Holder<Point> base) {
        if (outline == null || !outline.hasDrawnSegment()) {
            return false;
        }
        return place(pointsOf(outline), arrow.getLength(), tip, base);
    }

    private static List<Point> pointsOf(Path outline) {
        List<Point> points = new ArrayList<>();
        Path.Cursor cursor = outline.flatten(FLATNESS).createCursor();
        while (cursor.moveNext()) {
            points.add(cursor.getCurrent());
        }
        return points;
    }

    private static boolean place(List<Point> points, double length, Holder<Point> tip, Holder<Point> base) {
        if (points.isEmpty()) {
            return false;
        }
        Point previous = points.get(0);
        tip.value = previous;
        // A negative length counts as 0. The first step of positive length then gives t = 0, so
        // the base lands on the tip point.
        double rest = Math.max(0, length);
        for (int i = 1; i < points.size(); i++) {
            Point next = points.get(i);
            double distance = Math.hypot(next.x - previous.x, next.y - previous.y);
            // Zero-length steps are passed over, so t never divides by zero. Example: (0,0) to
            // (10,0) with length 4 gives t = 0.4 and base (4,0).
            if (distance > 0 && distance >= rest) {
                double t = rest / distance;
                base.value = new Point(previous.x + (next.x - previous.x) * t, previous.y + (next.y - previous.y) * t);
                return true;
            }
            rest -= distance;
            previous = next;
        }
        // The path ran out before length was used up, so the base is the far end of the walk.
        base.value = previous;
        return true;
    }
}
