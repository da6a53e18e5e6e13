package layout.routing;

import app.graph2.Node2;
import app.layout.Graph;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The default spacing phase of the layered layouter: the gap between two neighbours of a layer is
 * the minimum distance between two nodes, between a node and an edge (a bend node), or between
 * two edges, as the kinds of the neighbours ask.
 */
public class EdgeList implements OrderingPhase {

    /**
     * Defaults: 30 between two nodes, and 15 as soon as one neighbour is a bend node.
     */
    private double minimumNodeToNodeDistance = 30.0;
    private double minimumNodeToEdgeDistance = 15.0;
    private double minimumEdgeToEdgeDistance = 15.0;

    public double getMinimumNodeToNodeDistance() {
        return minimumNodeToNodeDistance;
    }

    public void setMinimumNodeToNodeDistance(double distance) {
        minimumNodeToNodeDistance = distance;
    }

    public double getMinimumNodeToEdgeDistance() {
        return minimumNodeToEdgeDistance;
    }

    public void setMinimumNodeToEdgeDistance(double distance) {
        minimumNodeToEdgeDistance = distance;
    }

    public double getMinimumEdgeToEdgeDistance() {
        return minimumEdgeToEdgeDistance;
    }

    public void setMinimumEdgeToEdgeDistance(double distance) {
        minimumEdgeToEdgeDistance = distance;
    }

    /**
     * Does nothing here; this phase gives its spacing only through measureGap.
     */
    @Override
    public void applyPhase(@Nonnull Graph graph, @Nonnull EdgeSection selectedSection, @Nonnull Lookup data) {
    }

    /**
     * The free room between the first node's right side and the second node's left side; 0 where
     * one of them is missing.
     */
    @Override
    public double measureGap(@Nonnull Graph ctx, @Nonnull Branch info, @Nonnull Lookup data,
            @Nullable Node2 target, @Nullable Node2 source) {
        // A missing neighbour, as at either end of a layer, needs no room.
        if (target == null || source == null) {
            return 0.0;
        }
        // target is the first neighbour and source the second. The result is the same with the two
        // swapped.
        final boolean firstIsEdge = isBend(data, target);
        final boolean secondIsEdge = isBend(data, source);
        if (firstIsEdge && secondIsEdge) {
            return minimumEdgeToEdgeDistance;
        }
        if (firstIsEdge || secondIsEdge) {
            return minimumNodeToEdgeDistance;
        }
        return minimumNodeToNodeDistance;
    }

    private static boolean isBend(Lookup data, Node2 node) {
        // A node without state counts as a regular node.
        final NodeInfo2 info = data.stateOf(node);
        return info != null && info.getPlacement() == LayoutFlags.BEND;
    }

    @Override
    public void finishPhase(@Nonnull Graph ctx, @Nonnull EdgeSection info, @Nonnull Lookup data) {
    }
}
