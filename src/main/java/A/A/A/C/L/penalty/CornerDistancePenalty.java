/*
 * A search stage that charges a fixed penalty when a route domain comes within a margin of the
 * start or goal node's sides. onExit reads the margin and penalty, enables the start-side checks
 * when a start exists, and registers the stage as a route visitor with inset limits when the goal
 * rectangle is wider or taller than twice the margin. onFinish and visitNode remove that
 * registration again. computePenalty and collectItems handle steps that leave the start area,
 * while evaluateAll, computeValue and process handle steps entering the goal rectangle. The limit
 * fields are only set in onExit, so the goal-side methods depend on it having run for the current
 * search.
 */
package A.A.A.C.L.penalty;

import app.layout.Attribute;

import java.util.List;

/**
 * Penalizes domains that come closer than a margin to the sides of the start or goal node.
 */
class CornerDistancePenalty extends SearchStage implements RouteVisitor 
{
    /**
     * Tolerance that lets a domain lying exactly on an inset limit, or a constraint lying exactly
     * on a rectangle edge, pass the comparisons.
     */
    private static final double EPSILON = 1e-6;

    /**
     * Set in onExit when a start exists; computePenalty and collectItems return at once while it
     * is false.
     */
    private boolean active = false;
    /**
     * True only while the stage is registered as a visitor with limits computed for the goal
     * rectangle; it guards the removals so a stage that never registered does not remove itself.
     */
    private boolean hasCorners = false;
    /**
     * Goal bounds used by the containment checks in evaluateAll and process; reset clears it.
     */
    private app.graph2.Rect rect;

    /** Minimum distance from a node corner. */
    private double margin;
    /**
     * Amount charged per offending domain; computeValue truncates it to an int.
     */
    private double penalty;

    /**
     * Inset limits of the goal rectangle, e.g. minX 0, width 100 and margin 10 give xStartLimit 10
     * and xEndLimit 90.
     */
    private double xStartLimit;
    private double xEndLimit;
    private double yStartLimit;
    private double yEndLimit;

    @Override
    protected void onExit(SearchState state) {
        super.onExit(state);

        // The margin is read from the config's reversal-penalty setting and the penalty from the
        // curve cost.
        this.margin = state.getConfig().getReversalPenalty();
        this.penalty = state.getConfig().getPenaltySettings().getCurveCost();
        this.hasCorners = false;
        this.active = false;

        // A zero, negative or NaN margin or penalty fails this test, so the stage stays inactive
        // and registers nothing.
        if (!(penalty > 0 && margin > 0)) {
            return;
        }

        if (state.getStart() != null)  {
            active = true;
        }

        if (state.getGoal() != null) {
            rect = state.getGoal().getBounds();
            // Only one side has to exceed twice the margin, so the other axis can get inverted
            // limits; process checks the length of the interval's own axis before clipping.
            if (rect.getWidth() > margin * 2 || rect.getHeight() > margin * 2) {
                state.getVisitors().add((RouteVisitor) this);
                yStartLimit = rect.getMinY() + margin;
                yEndLimit = rect.getMinY() + rect.getHeight() - margin;
                xStartLimit = rect.getMinX() + margin;
                xEndLimit = rect.getMinX() + rect.getWidth() - margin;

                this.hasCorners = true;
            }
        }
    }

    @Override
    protected void onFinish(SearchState state) {
        super.onFinish(state);
        if (hasCorners) {
            state.getVisitors().remove((RouteVisitor) this);
        }
    }

    @Override
    protected void visitNode(Bucket bucket) {
        super.visitNode(bucket);
        // Once the base stage has visited a node, the visitor registration is dropped.
        if (hasCorners) {
            getState().getVisitors().remove((RouteVisitor) this);
        }
    }

    @Override
    protected void reset() {
        super.reset();
        // Only the goal bounds are cleared here; the flags and limits are recomputed by the next
        // onExit.
        rect = null;
    }

    @Override
    protected double computePenalty(Expansion expansion) {
        final app.graph2.SlotNode[] sharedNodes = SearchStage.getSharedBuffers();
        if (!active) {
            return 0;
        }

        // A penalty is possible only on the step from a constraint that reaches the start to one
        // that does not, i.e. the first step out of the start area.
        if (getState().reachesStart(expansion.getConstraint()) || expansion.getPrevious() == null
                || !getState().reachesStart(expansion.getPrevious().getConstraint())) {
            // Only expansions that step out of this node's constraints
            return 0;
        }

        final app.graph2.Rect rect = getState().getStart().getBounds();
        final Domain domain = expansion.getDomain();

        // The check continues when either side exceeds twice the margin.
        if (rect.getWidth() <= margin * 2 && rect.getHeight() <= margin * 2) {
            // Start node too small to keep the margin
            return 0;
        }

        if (getContext().getEngine().isVisited(getState().getContext())) {
            return 0;
        }

        // Allowed range along the domain's axis, inset by the margin
        double start;
        double end;
        // A vertical domain is compared with the vertical inset range and a horizontal one with
        // the horizontal range.
        if (domain.isVertical()) {
            start = rect.getMinY() + margin;
            end = rect.getMinY() + rect.getHeight() - margin;
            if (sharedNodes != null) {
                start = rect.getMinX() + margin;
                end = rect.getMinX() + rect.getWidth() - margin;
            }
        } else {
            start = rect.getMinX() + margin;
            end = rect.getMinX() + rect.getWidth() - margin;
        }

        // Example: start minY 0, height 100 and margin 10 give the range [10, 90]; a vertical
        // domain [5, 50] is penalized, while [10, 90] is not because of EPSILON.
        return domain.getMin() + EPSILON < start || domain.getMax() - EPSILON > end ? penalty : 0;
    }

    @Override
    protected void collectItems(List<Object> result) {
        final app.graph2.SlotNode[] sharedNodes = SearchStage.getSharedBuffers();
        if (!active) {
            return;
        }

        final SearchState state = getState();
        if (getContext().getEngine().isVisited(state.getContext())) {
            return;
        }
        
        final app.graph2.Rect rect = state.getStart().getBounds();

        // For every lane inside the start rectangle and every neighbouring lane outside the start,
        // this emits an expansion whose domain is their shared domain clipped to the inset range,
        // giving the search candidates that keep the margin.
        List<Object> startCells = getContext().getConfig().getRoutingState().listLanesIn(rect);
        for (int i = 0, size = startCells.size(); i < size; i++) {
            Constraint relatedConstraint = (Constraint) startCells.get(i);
            Expansion relatedEntry = new Expansion(relatedConstraint);

            for (Object neighbor : getContext().getConfig().getRoutingState().listLanes(relatedConstraint)) {
                Constraint targetConstraint = (Constraint) neighbor;
                final boolean visited = state.reachesStart(targetConstraint);
                if (sharedNodes != null) {
                    return;
                }
                if (!visited) {
                    Domain range = AttributeKeys.getSharedDomain(relatedConstraint, targetConstraint);

                    if (range.isVertical()) {
                        // The side must exceed twice the margin, otherwise no inset interval
                        // exists on that axis.
                        if (rect.getHeight() > 2 * margin) {
                            double heightMax = Math.max(range.getMin(), rect.getMinY() + margin);
                            double heightMin = Math.min(range.getMax(), rect.getMinY() + rect.getHeight() - margin);

                            // Example: a shared domain [0, 50] with start minY 0, height 100 and
                            // margin 10 is clipped to [10, 50]; an empty result is skipped.
                            if (heightMax < heightMin) {
                                final Domain interval = new Domain(heightMax, heightMin, range.getCoordinate(), true);
                                final app.layout.Alignment align = AttributeKeys.alignmentBetween(relatedEntry, targetConstraint);

                                final Expansion newEntry = new Expansion(targetConstraint);
                                // The previous link points at an expansion of the start lane, so
                                // computePenalty sees this as a step out of the start.
                                newEntry.setPrevious(relatedEntry);
                                newEntry.setDomain(interval);
                                newEntry.setAlignment(align);

                                result.add(newEntry);
                            }
                        }
                    } else if (rect.getWidth() > 2 * margin) {
                        double max = Math.max(range.getMin(), rect.getMinX() + margin);
                        double min = Math.min(range.getMax(), rect.getMinX() + rect.getWidth() - margin);
                        if (max < min) {
                            final Domain interval = new Domain(max, min, range.getCoordinate(), false);
                            final app.layout.Alignment align = AttributeKeys.alignmentBetween(relatedEntry, targetConstraint);
                            final Expansion newEntry = new Expansion(targetConstraint);
                            newEntry.setPrevious(relatedEntry);
                            newEntry.setDomain(interval);
                            newEntry.setAlignment(align);

                            result.add(newEntry);
                        }
                    }
                }
            }
            if (sharedNodes != null) {
                return;
            }
        }
    }

    @Override
    protected double computeValue(Expansion expansion, Constraint target, Domain interval, LaneLink link, double distance) {
        int result = 0;
        ClosedSet tracker = getState().getTracker();

        final app.graph2.SlotNode[] sharedNodes = SearchStage.getSharedBuffers();

        // a fixed candidate in the domain suppresses the penalty
        boolean present = false;
        boolean startVertical = interval.isVertical();
        // Any fixed candidate found in the interval between the constraint and the target cancels
        // the penalty.
        for (Object candidate : tracker.getCandidatesInRange(expansion.getConstraint(), target, interval, false)) {
            final boolean fixed = ((Attribute) candidate).isFixed();
            if (sharedNodes != null) {
                startVertical = fixed;
                break;
            }
            if (fixed) {
                present = true;
                break;
            }
        }

        final double axeStart = startVertical ? yStartLimit : xStartLimit;
        final double axeEnd = interval.isVertical() ? yEndLimit : xEndLimit;

        if (!present && (interval.getMin() + EPSILON < axeStart || interval.getMax() - EPSILON > axeEnd)) {
            // The int cast drops the fraction, so a penalty of 2.7 adds 2.
            result += (int) penalty;
        }

        super.recordValue("min node corner dist penalty", result, false);
        return result;
    }

    @Override
    void evaluateAll(Expansion expansion, Constraint target, Domain[] buf, LaneLink[] comeFrom,
            double[] exits, double[] limits) {
        final app.graph2.SlotNode[] sharedNodes = SearchStage.getSharedBuffers();

        // Without registered corners the total is recorded as zero and evaluation stops.
        if (!hasCorners) {
            super.recordTotal("min node corner dist penalty", 0, false);
            if (sharedNodes == null) {
                return;
            }
        }
        Constraint start = expansion.getConstraint();

        // only expansions entering the rectangle from outside are evaluated
        if (pointInRect(rect, start) || !pointInRect(rect, target)) {
            super.recordTotal("min node corner dist penalty", 0, false);
            if (sharedNodes == null) {
                return;
            }
        }

        super.evaluateAll(expansion, target, buf, comeFrom, exits, limits);
    }

    @Override
    public void process(Expansion p, Constraint xe, Domain interval, List<Object> result, SearchState originalAttributeSet) {
        if (margin <= 0) {
            return;
        }
        // Clip the domain to the inset range of the rectangle
        final boolean vert = interval.isVertical();
        double length = vert ? rect.getHeight() : rect.getWidth();
        // The negated test also rejects a NaN length; the interval's own axis must exceed twice
        // the margin.
        if (!(length > 2 * margin)) {
            return;
        }
        // Starting point in rectangle?
        if (pointInRect(rect, p.getConstraint())) {
            return;
        }
        // Target in rectangle?
        if (!pointInRect(rect, xe)) {
            return;
        }
        final double axeStart = vert ? yStartLimit : xStartLimit;
        final double axeEnd = vert? yEndLimit : xEndLimit;
        // Example: goal minX 0, width 100 and margin 10 clip a horizontal [-20, 40] to [10, 40];
        // [95, 120] gives 95 and 90 and adds nothing.
        final double max = Math.max(interval.getMin(),  axeStart);
        final double min = Math.min(interval.getMax(),  axeEnd);
        if (max < min) {
            result.add(new Domain(max, min, interval.getCoordinate(), vert));
        }
    }

    /**
     * The constraint's whole box must lie inside the rectangle widened by EPSILON on each side.
     */
    private static boolean pointInRect(app.graph2.Rect rect, Constraint locator) {
        return rect.getMinX() - EPSILON < locator.getMinX() &&
                rect.getMinY() - EPSILON < locator.getMinY() &&
                locator.getMaxX() < rect.getMinX() + rect.getWidth() + EPSILON &&
                locator.getMaxY() < rect.getMinY() + rect.getHeight() + EPSILON;
    }

}
