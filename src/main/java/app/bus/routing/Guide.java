package app.bus.routing;

import app.graph2.Geometry;
import app.graph2.Point;

/**
 * A straight piece of a bus route or port between two points, kept in the order it was given.
 */
public final class Guide {

    private final Point start;

    private final Point end;

    /**
     * The points are kept as given and never swapped. Code that needs order uses the min and max
     * getters.
     */
    Guide(Point start, Point end) {
        this.start = start;
        this.end = end;
    }

    Guide(double startX, double startY, double endX, double endY) {
        this(new Point(startX, startY), new Point(endX, endY));
    }

    public Point getStart() {
        return start;
    }

    public Point getEnd() {
        return end;
    }

    double getStartX() {
        return start.getX();
    }

    double getStartY() {
        return start.getY();
    }

    double getEndX() {
        return end.getX();
    }

    double getEndY() {
        return end.getY();
    }

    /**
     * Example: a piece from (5,2) to (1,7) has min x 1, max x 5, min y 2 and max y 7.
     */
    double getMinX() {
        return Math.min(start.getX(), end.getX());
    }

    double getMaxX() {
        return Math.max(start.getX(), end.getX());
    }

    double getMinY() {
        return Math.min(start.getY(), end.getY());
    }

    double getMaxY() {
        return Math.max(start.getY(), end.getY());
    }

    /** Whether this piece and the other one cross or touch. */
    boolean intersects(Guide other) {
        return Geometry.segmentsIntersect(getStartX(), getStartY(), getEndX(), getEndY(), other.getStartX(),
                other.getStartY(), other.getEndX(), other.getEndY());
    }
}
