package app.bus.routing;

import app.graph2.Edge;
import app.graph2.PointPath;
import app.layout.EdgeLabel;
import app.layout.Graph;

import java.util.ArrayList;

/**
 * Collects the edge ends whose end segments a ConnectorRouter2 run moves after all edges are
 * checked, and tells which end segments the grid check leaves alone.
 */
class RoutingPass {
    private final ArrayList<Object[]> ends = new ArrayList<>();

    /**
     * The graph is not kept; the pass holds only the ends it records.
     */
    RoutingPass(Graph graph) {
    }

    /** Records an end whose end segment is to be moved. */
    void add(Edge edge, boolean atSource) {
        // An end recorded twice is moved twice, because nothing here removes duplicates.
        ends.add(new Object[] {edge, atSource});
    }

    /**
     * An end segment at a strong port constraint keeps its point, so it stays off the grid, as
     * does the end segment of a single-segment path.
     */
    boolean isEndSegmentExempt(Edge edge, Graph graph, PointPath path, boolean atSource) {
        EdgeLabel constraint = atSource ? EdgeLabel.forSource(graph, edge) : EdgeLabel.forTarget(graph, edge);
        // && binds tighter than ||, so either a strong constraint or a path of at most two points
        // (one segment) exempts the end.
        return constraint != null && constraint.isStrong() || path.size() <= 2;
    }

    /** Moves the recorded end segments, on the segments of the edges as they are now. */
    void apply(Graph graph, ConnectorRouter2 router) {
        for (Object[] end : ends) {
            // Segments are looked up anew for each end, on the edge as it is now, not as it was
            // when the end was recorded.
            ConnectorRouter2.ConnectorSegment[] segments = router.getSegments((Edge) end[0]);
            router.forceMoveSegment(segments[(Boolean) end[1] ? 0 : segments.length - 1]);
        }
        // Cleared so that a later apply does not move the same ends again.
        ends.clear();
    }
}
