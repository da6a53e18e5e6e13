package app.bus.routing;

import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.Point;
import app.layout.Graph;

/** Orthogonal versions of edge routes. */
final class OrthogonalPaths {
    private OrthogonalPaths() {
    }

    /**
     * The edge's route with each slanted segment replaced by two axis-parallel ones: the corner
     * keeps the direction of the segment before it (horizontal after a horizontal segment,
     * vertical otherwise).
     */
    static Guard createPath(Edge edge, Graph graph) {
        Guard result = new Guard();
        Point previous = null;
        boolean horizontal = false;
        for (Object item : graph.getRouteChain(edge)) {
            Point point = (Point) item;
            if (previous != null) {
                double dx = Math.abs(point.getX() - previous.getX());
                double dy = Math.abs(point.getY() - previous.getY());
                // Both offsets above 0.01 mean a slanted segment. The corner flips the flag
                // because the piece after it runs along the other axis. Example: horizontal, from
                // (0, 0) to (10, 5), gives the corner (10, 0).
                if (dx > 0.01 && dy > 0.01) {
                    Point corner = horizontal ? new Point(point.getX(), previous.getY()) : new Point(previous.getX(), point.getY());
                    result.add(corner);
                    horizontal = !horizontal;
                } else {
                    // Offsets of 0.01 or less count as straight. A point repeated within that
                    // tolerance sets the flag to vertical.
                    horizontal = dx > 0.01;
                }
            }
            result.add(point);
            previous = point;
        }
        return result;
    }
}
