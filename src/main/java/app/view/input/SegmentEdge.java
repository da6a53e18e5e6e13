/*
 * A ChainNode tied to a GraphNode and a MoveConstraint2, whose edge point defaults to the node's
 * location when it is not given.
 */
package app.view.input;

import javax.annotation.Nonnull;

import app.binding.GraphNode;
import app.geometry.AnchorLocation;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.util.Marker;

/**
 * An edge of the edit segment.
 *
 */
@Deprecated
@Marker
public class SegmentEdge extends ChainNode {
    public SegmentEdge(@Nonnull GraphNode node, @Nonnull Point edgePoint, @Nonnull MoveConstraint2 constraint) {
        super(edgePoint, constraint, node);
    }
    
    public SegmentEdge(@Nonnull GraphNode node, @Nonnull MoveConstraint2 constraint) {
        this(node, PointUtils.toPoint(node.getLocation()), constraint);
    }

    @Override
    public AnchorLocation getRoute() {
        // Reads the location on each call, so it follows later moves of the node rather than the
        // edge point captured at construction.
        return ((GraphNode) getLayout()).getLocation();
    }
}
