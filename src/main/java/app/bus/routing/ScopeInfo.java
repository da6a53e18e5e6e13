package app.bus.routing;

import app.graph2.Edge;
import app.graph2.LineSegment;
import app.graph2.Point;
import app.layout.Compass;
import app.layout.EdgeLabel;
import app.layout.Graph;

/**
 * The port constraints at the ends of the edges that a ConnectorRouter2 run checks: which side an
 * end segment must leave its node at, and which ends keep their point.
 */
class ScopeInfo {
    private final Graph graph;

    private final ConnectorRouter2 router;

    ScopeInfo(Graph graph, ConnectorRouter2 router) {
        this.graph = graph;
        this.router = router;
    }

    private EdgeLabel constraintAt(Edge edge, boolean atSource) {
        return atSource ? EdgeLabel.forSource(graph, edge) : EdgeLabel.forTarget(graph, edge);
    }

    /** Whether the end keeps its point (a strong port constraint). */
    boolean hasFixedPortAt(Edge edge, boolean atSource) {
        EdgeLabel constraint = constraintAt(edge, atSource);
        return constraint != null && constraint.isStrong();
    }

    /**
     * Whether the end segment leaves (at the source) or enters (at the target) the node at the
     * side the port constraint names; an end without a side constraint allows every segment.
     */
    boolean allowsSegmentAt(Edge edge, LineSegment segment, boolean atSource) {
        EdgeLabel constraint = constraintAt(edge, atSource);
        // No constraint, or one that allows any side, accepts every segment, including a
        // zero-length one.
        if (constraint == null || constraint.isAnySide()) {
            return true;
        }
        // The direction away from the node: from the source end, or back from the target end.
        Point near = atSource ? segment.getStart() : segment.getEnd();
        Point far = atSource ? segment.getEnd() : segment.getStart();
        // dx and dy point from the node outward. For example, a source segment from (0,0) to
        // (0,-5) gives dx 0 and dy -5, which NORTH accepts, so north is toward smaller y.
        double dx = far.getX() - near.getX();
        double dy = far.getY() - near.getY();
        Compass side = constraint.getSide();
        if (side == Compass.NORTH) {
            // The segment must run straight away from the node; a sideways offset of
            // SNAP_TOLERANCE or more fails.
            return dy < 0 && Math.abs(dx) < ConnectorRouter2.SNAP_TOLERANCE;
        }
        if (side == Compass.SOUTH) {
            return dy > 0 && Math.abs(dx) < ConnectorRouter2.SNAP_TOLERANCE;
        }
        if (side == Compass.EAST) {
            return dx > 0 && Math.abs(dy) < ConnectorRouter2.SNAP_TOLERANCE;
        }
        // Any side not matched above is treated as WEST.
        return dx < 0 && Math.abs(dy) < ConnectorRouter2.SNAP_TOLERANCE;
    }

    /** Whether an orthogonal end segment runs off the side its port constraint names. */
    boolean violatesSegmentAt(Edge edge, LineSegment segment, boolean atSource) {
        return !allowsSegmentAt(edge, segment, atSource);
    }

    /** Whether a slanted end segment breaks a constraint of its end (any side or fixed point). */
    boolean violatesPortAt(Edge edge, boolean atSource) {
        EdgeLabel constraint = constraintAt(edge, atSource);
        // A strong constraint counts even when it allows any side, because its point is fixed; a
        // weak one counts only when it names a side.
        return constraint != null && (constraint.isStrong() || !constraint.isAnySide());
    }

    /**
     * Whether an end segment of the edge breaks its port constraint; the pass then moves those end
     * segments once all edges are checked.
     */
    boolean needsRerouting(Edge edge, RoutingPass pass) {
        // With a single segment, that segment is checked once as the source end and once as the
        // target end.
        ConnectorRouter2.ConnectorSegment[] segments = router.getSegments(edge);
        boolean result = false;
        // Each violating end is recorded on its own, so one edge can add two entries to the pass.
        if (violatesSegmentAt(edge, segments[0].getSegment(), true)) {
            pass.add(edge, true);
            result = true;
        }
        if (violatesSegmentAt(edge, segments[segments.length - 1].getSegment(), false)) {
            pass.add(edge, false);
            result = true;
        }
        return result;
    }
}
