package A.A.A.C.L.penalty;

import app.graph2.Point;
import app.graph2.Rect;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Penalizes moves that enter obstacles which are not present at the origin of the move.
 */
class ObstacleCost extends SearchStage {
    /**
     * A negative clearance makes expandedBox shrink the start and goal bounds, so obstacles that
     * merely touch them are not treated as blocking.
     */
    private static final double CLEARANCE = -0.09;

    @Override
    void evaluateAll(Expansion maneuver, Constraint context, Domain[] constraints, LaneLink[] edges, double[] costs, double[] adjustedCosts) {
        // A zero penalty leaves costs untouched; the value is still recorded either way.
        double penalty = crossingDistance(maneuver, context);
        if (penalty > 0.0) {
            // Every candidate gets the same penalty because it depends only on the maneuver and
            // context, not on the individual edge.
            Arrays.fill(costs, penalty);
        }
        recordValue("Obstacle crossing", penalty, false);
    }

    // Sums the penalties of the obstacles at ctx that are not also present at the origin of the maneuver.
    private double crossingDistance(Expansion maneuver, Constraint ctx) {
        LineLayout scratch = getContext().getConfig().getRoutingState();
        List source = scratch.getRelated(ctx);
        List target = scratch.getRelated(maneuver.getConstraint());
        // No obstacles at the target, or exactly the same obstacles as at the origin, means
        // nothing new is entered.
        if (source.isEmpty() || source.equals(target)) {
            return 0.0;
        }
        if (getState().getListener().isIgnored(source)) {
            return 0.0;
        }
        // Obstacles around the start or goal cannot be avoided, so crossing them is not penalized.
        if (isBlockedByPath(source)) {
            return 0.0;
        }
        double distance = 0.0;
        // A hash set keeps the membership test constant time per obstacle instead of a list scan.
        HashSet activeSet = new HashSet(target);
        for (PathNode node : (List<PathNode>) source) {
            if (!activeSet.contains(node)) {
                distance += node.getPenalty();
            }
        }
        return distance;
    }

    // True if the list contains the start or goal node, or if any of its bounds
    // intersects the bounds of the start or goal node shrunk by the clearance.
    private boolean isBlockedByPath(List<Object> path) {
        PathNode startNode = getState().getStart();
        PathNode goalNode = getState().getGoal();
        if (path.contains(startNode) || path.contains(goalNode)) {
            return true;
        }
        Rect startRect = expandedBox(startNode, CLEARANCE);
        Rect goalRect = expandedBox(goalNode, CLEARANCE);
        // Any single obstacle overlapping the shrunk start or goal box is enough to suppress the
        // penalty.
        return (path.stream().map(o -> ((PathNode) o).getBounds()).anyMatch(r -> Rect.intersects(r, startRect) || Rect.intersects(r, goalRect)));
    }

    private static Rect expandedBox(PathNode node, double delta) {
        Rect bounds = node.getBounds();
        Point origin = bounds.getMinPoint();
        // Origin moves by -delta and size grows by 2*delta; with delta -0.09 a 10x4 box at (0,0)
        // becomes 9.82x3.82 at (0.09,0.09).
        return new Rect(origin.getX() - delta, origin.getY() - delta, bounds.getWidth() + 2.0 * delta, bounds.getHeight() + 2.0 * delta);
    }
}
