package app.filter;

import app.graph2.LineSegment;
import app.graph2.Rect;
import app.graph2.Shape2;

/**
 * How much of a label box an obstacle takes, as a share from 0 (none) to 1 (all): for a rectangle
 * the share of the box's area that lies in it, for a segment the length of the segment inside the
 * box's bounds against the box's longer side.
 */
final class OverlapMeasure {
    /**
     * Only static helpers; no instances.
     */
    private OverlapMeasure() {
    }

    static double measureTo(Shape2 box, Rect rect) {
        if (!Shape2.intersectsRect(box, rect, -LoopGuard.tolerance)) {
            return 0.0;
        }
        // The overlap uses the box's bounding box, while the share divides by the box's own width
        // and height.
        Rect bounds = box.getBoundingBox();
        double width = Math.min(bounds.getMaxX(), rect.getMaxX()) - Math.max(bounds.getMinX(), rect.getMinX());
        double height = Math.min(bounds.getMaxY(), rect.getMaxY()) - Math.max(bounds.getMinY(), rect.getMinY());
        double area = box.getWidth() * box.getHeight();
        // Example: a 10 by 4 box with a 5 by 4 part inside the rectangle gives 20 / 40 = 0.5.
        return width <= 0.0 || height <= 0.0 || area <= 0.0 ? 0.0 : Math.min(1.0, width * height / area);
    }

    static double measureTo(Shape2 box, LineSegment segment) {
        if (!Shape2.intersectsSegment(box, segment, LoopGuard.tolerance)) {
            return 0.0;
        }
        Rect bounds = box.getBoundingBox();
        double dx = segment.getEnd().getX() - segment.getStart().getX();
        double dy = segment.getEnd().getY() - segment.getStart().getY();
        // clip the segment's parameter range to the box's bounds (Liang-Barsky)
        double from = 0.0;
        double to = 1.0;
        double[] p = {-dx, dx, -dy, dy};
        double[] q = {segment.getStart().getX() - bounds.getMinX(), bounds.getMaxX() - segment.getStart().getX(),
            segment.getStart().getY() - bounds.getMinY(), bounds.getMaxY() - segment.getStart().getY()};
        for (int i = 0; i < 4; i++) {
            // The segment runs parallel to this side, and it lies wholly outside when q is
            // negative.
            if (p[i] == 0.0) {
                if (q[i] < 0.0) {
                    return 0.0;
                }
            } else if (p[i] < 0.0) {
                from = Math.max(from, q[i] / p[i]);
            } else {
                to = Math.min(to, q[i] / p[i]);
            }
        }
        double side = Math.max(box.getWidth(), box.getHeight());
        // Example: 6 units of segment inside a 10 by 4 box give 6 / 10 = 0.6. A clip that leaves
        // nothing, or a zero-size box, gives 0.
        return to <= from || side <= 0.0 ? 0.0 : Math.min(1.0, (to - from) * Math.hypot(dx, dy) / side);
    }
}
