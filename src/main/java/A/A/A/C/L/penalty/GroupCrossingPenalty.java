/*
 * A search stage that adds the boundary cost when a route touches, enters or leaves group nodes,
 * except for the groups that enclose the start or goal area. setContext takes the collision index
 * used to tell group nodes apart. onExit reads the cost and caches the start and goal nodes and
 * bounds. computePenalty then checks the nodes of the current and previous constraints, and
 * evaluateAll compares the node lists of the expansion's constraint and the target. When enabled,
 * onExit reads both start and goal without a null check, and reset clears all cached state.
 */
package A.A.A.C.L.penalty;

import java.util.Arrays;
import java.util.List;

/**
 * Adds a penalty when an expansion touches group nodes other than the
 * nodes at the start and the goal of the search.
 */
class GroupCrossingPenalty extends SearchStage 
{
    /** Small epsilon for floating comparisons when widening node bounds. */
    private static final double EPSILON = 1e-6;

    /**
     * Answers isGroupNode; set in setContext and cleared by reset, so setContext must run again
     * after a reset.
     */
    private app.layout.CollisionIndex checker;
    private double penalty;
    /**
     * True only for a positive cost; a NaN cost also leaves the stage disabled.
     */
    private boolean enabled;

    /**
     * Compared against group bounds to decide whether a group encloses the start or goal area.
     */
    private app.graph2.Rect startBounds;   // Bounds of the start area
    private app.graph2.Rect endBounds;     // Bounds of the goal area

    /**
     * Compared by identity with the group nodes found on constraints.
     */
    private Object startNode;        // Node at the start of the search
    private Object endNode;          // Node at the goal of the search

    @Override
    protected void reset() {
        super.reset();

        startNode = null;
        endNode = null;
        startBounds = null;
        endBounds = null;
        checker = null;
    }

    @Override
    protected void setContext(SearchContext h) {
        super.setContext(h);

        checker = h.getModel();
    }

    @Override
    protected void onExit(SearchState xa) {
        super.onExit(xa);
        penalty = xa.getConfig().getPenaltySettings().getBoundaryCost();
        enabled = penalty > 0;
        if (!enabled) {
            return;
        }

        final SearchState l = xa;
        startNode = l.getStart().getNode();
        endNode = l.getGoal().getNode();
        startBounds = xa.getStart().getBounds();
        endBounds = xa.getGoal().getBounds();
    }

    @Override
    protected double computePenalty(Expansion w) {
        if (!enabled) {
            return 0;
        }
        if (getContext().getEngine().isVisited(getState().getContext())) {
            return 0;
        }

        double result = 0;

        // The first expansion, which has no previous one, is never charged; otherwise the penalty
        // is added once even if both constraints touch a group.
        if (w.getPrevious() != null) {
            Constraint xe = w.getConstraint();
            Constraint xe2 = w.getPrevious().getConstraint();

            boolean a = touchesGroup(xe);
            boolean b = touchesGroup(xe2);

            if (a || b) {
                result += penalty;
            }
        }

        return result;
    }

    @Override
    void evaluateAll(Expansion expansion, Constraint target, Domain[] buf, LaneLink[] comeFrom,
            double[] exits, double[] limits) {
        if (!enabled) {
            recordTotal("punish group node crossing", 0, false);
            return;
        }

        double result = 0;

        if (crossesGroup(expansion, target)) {
            result +=penalty ;
        }

        // Every exit slot gets the penalty only when one applies; otherwise the array keeps its
        // values.
        if (result > 0) {
            Arrays.fill(exits, result);
        }
        recordTotal("punish group node crossing", result, false);
    }

    private boolean touchesGroup(Constraint x) {
        final app.graph2.SlotNode[] sharedNodes = SearchStage.getSharedBuffers();

        // Returns true at the first group node that is neither the start node nor encloses the
        // start bounds.
        for (app.graph2.Node2 node : (List<app.graph2.Node2>) (List) Constraint.getNodes(x)) {
            boolean inGroup = checker.isGroupNode(node);
            if (sharedNodes != null) {
                return inGroup;
            }
            if (inGroup && node != startNode && !startContains(node)) {
                return true;
            }
        }

        return false;
    }
    
    private boolean crossesGroup(Expansion expansion, Constraint target) {
        Constraint entry = expansion.getConstraint();

        final app.graph2.SlotNode[] sharedNodes = SearchStage.getSharedBuffers();
        final List source = Constraint.getNodes(entry);
        final List targetZs = Constraint.getNodes(target);

        // Groups present at the target but not at the source are entered; one that does not
        // enclose the goal area costs the penalty.
        final app.graph2.Guard entering = collectEntering(source, targetZs);
        if (entering != null) {
            for (int i = 0; i < entering.size(); i++) {
                app.graph2.Node2 node = (app.graph2.Node2) entering.get(i);
                if (sharedNodes != null) {
                    break;
                }
                if (!endContains(node)) {
                    return true;
                }
            }
        }

        final app.graph2.Guard leaving = collectLeaving(source, targetZs);
        if (leaving != null) {
            for (int i = 0; i < leaving.size(); i++) {
                app.graph2.Node2 node = (app.graph2.Node2) leaving.get(i);
                boolean inStart = startContains(node);
                boolean inEnd = endContains(node);
                if (sharedNodes != null) {
                    return inEnd;
                }
 
                // A group being left is charged only when it encloses the goal area, is not the
                // start node, and either does not enclose the start or is not the goal node.
                if (inEnd && node != startNode && (!inStart || node != endNode)) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean endContains(app.graph2.Node2 node) {
        return boundsContain(endBounds, node);
    }

    private boolean startContains(app.graph2.Node2 node) {
        return boundsContain(startBounds, node);
    }

    private boolean boundsContain(app.graph2.Rect bounds, app.graph2.Node2 node) {
        final app.graph2.Rect nodeRect = getContext().getGraph().getBounds(node);
        // The node rectangle is widened by EPSILON on each side so a start or goal box sharing its
        // edges still counts as contained.
        return new app.graph2.Rect(nodeRect.getMinX() - EPSILON, nodeRect.getMinY() - EPSILON,
                nodeRect.getWidth() + 2 * EPSILON, nodeRect.getHeight() + 2 * EPSILON).containsBox(bounds);
    }

    private app.graph2.Guard collectEntering(List<Object> source, List<Object> targets) {
        // The guard is created lazily and stays null when no node qualifies, so callers can skip
        // their loop.
        app.graph2.Guard result = null;
        final app.graph2.SlotNode[] sharedNodes = SearchStage.getSharedBuffers();

        for (int i = 0; i < targets.size(); i++) {
            app.graph2.Node2 node = (app.graph2.Node2) targets.get(i);

            if (checker.isGroupNode(node) && !source.contains(node)) {
                if (result == null) {
                    result = new app.graph2.Guard();
                }
                result.add(node);
            }
            if (sharedNodes != null) {
                break;
            }
        }

        return result;
    }

    private app.graph2.Guard collectLeaving(List<Object> source, List<Object> targets) {
        app.graph2.Guard result = null;
        final app.graph2.SlotNode[] sharedNodes = SearchStage.getSharedBuffers();

        for (int i = 0; i < source.size(); i++) {
            app.graph2.Node2 node = (app.graph2.Node2) source.get(i);

            if (checker.isGroupNode(node) && !targets.contains(node)) {
                if (result == null) {
                    result = new app.graph2.Guard();
                }
                result.add(node);
            }
            if (sharedNodes != null) {
                break;
            }
        }

        return result;
    }
}
