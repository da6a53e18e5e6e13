package A.A.A.C.L.penalty;

import java.util.HashSet;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Rect;

/**
 * A stage that resolves parallel edge constraints by adding a penalty.
 */
class ParallelEdgePenalty extends SearchStage {
    /**
     * Internal structure that identifies a pair of nodes.
     */
    private static class NodePair {
        /**
         * Individual nodes of the pair.
         */
        private final Node2 low, high;

        NodePair(Edge edge) {
            this(edge.getSource(), edge.getTarget());
        }


        /**
         * Orders by node index so both directions of an edge give equal pairs; equal indices keep
         * the given order.
         */
        private NodePair(Node2 first, Node2 second) {
            boolean ordered = first.getIndex() <= second.getIndex();

            low = (ordered) ? first : second;
            high = (ordered) ? second : first;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other)
                return true;

            if (other == null || getClass() != other.getClass())
                return false;

            final NodePair pair = (NodePair) other;

            if (!low.equals(pair.low))
                return false;

            if (!high.equals(pair.high))
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            return 31 * low.hashCode() + high.hashCode();
        }
    }

    /**
     * Internal structure that identifies a pair of nodes at
     * a specific point.
     */
    private static class PenaltyKey {
        /**
         * Node pair.
         */
        private final NodePair pair;

        /**
         * Location of the penalty.
         */
        private final Interval point;

        PenaltyKey(NodePair pair, Interval point) {
            this.pair = pair;
            this.point = point;
        }

        /**
         * @see Object#equals(Object)
         */
        @Override
        public boolean equals(Object other) {
            if (this == other)
                return true;

            if (other == null || getClass() != other.getClass())
                return false;

            final PenaltyKey key = (PenaltyKey) other;

            if (!pair.equals(key.pair))
                return false;

            if (!point.equals(key.point))
                return false;

            return true;
        }

        /**
         * @see Object#hashCode()
         */
        @Override
        public int hashCode() {
            return 31 * pair.hashCode() + point.hashCode();
        }
    }

    /**
     * Node pairs of visited edges.
     */
    private HashSet pairsSeen = new HashSet();
    /**
     * Node pairs together with point locations recorded in onVisit; isUnpenalized queries them.
     */
    private HashSet penalizedKeys = new HashSet();

    /**
     * Temporary variables used for the current search.
     */
    private double penaltyValue;
    private boolean parallelActive;
    private NodePair currentPair;

    public ParallelEdgePenalty() {}

    /**
     * @see SearchStage#onEnter(SearchState)
     */
    @Override
    protected void onEnter(SearchState context) {
        super.onEnter(context);

        // Parallel mode is active only when an edge with the same end nodes, in either direction,
        // was recorded earlier.
        currentPair = new NodePair(context.getContext());
        parallelActive = pairsSeen.contains(currentPair);
    }

    /**
     * @see SearchStage#onExit(SearchState)
     */
    @Override
    protected void onExit(SearchState context) {
        super.onExit(context);
        // The bonus is 2.5 times the length weight; for example, a length weight of 4 gives 10.
        penaltyValue = 2.5 * context.getConfig().getPenaltySettings().getLengthWeight();
    }

    /**
     * @see SearchStage#onVisit(SearchState)
     */
    @Override
    protected void onVisit(SearchState context) {
        super.onVisit(context);
        Edge edge = context.getContext();
        Bucket bucket = context.getRegistry().getDirect(edge);

        // Records only when the bucket's last expansion is unfinished and its domain bounds have
        // no length above 1E-6.
        if (isUnfinished(bucket)) {
            Expansion previous = previousSegment(bucket);
            Interval bounds = endpointOf(previous);

            if (hasLength(bounds))
                return;

            NodePair pair = new NodePair(edge);
            pairsSeen.add(pair);

            if (bounds != null) {
                PenaltyKey key = new PenaltyKey(pair, bounds);
                penalizedKeys.add(key);
            }
        }
    }

    /**
     * @see SearchStage#computePenalty(Expansion)
     */
    @Override
    protected double computePenalty(Expansion expansion) {
        final SearchState goal = getState();

        // Start and goal must both lie inside their regions; then the next expansion's box is
        // compared with the listener's box.
        if (parallelActive && goal.isStartInStartRegion()
                && goal.isGoalInGoalRegion()) {
            Rect nextBox = expansion.getNextExpansion().getConstraint().getBounds();
            Rect listenerBox = getState().getListener().getBox();
            double spacing = getState().getConfig().getShiftPenalty();

            // Adds a parallel edge penalty if the boxes are within the parallel spacing
            if (nextBox.distanceTo(listenerBox) <= spacing)
                return getState().getConfig().getPenaltySettings().getTurnCost();
        }

        return 0;
    }

    /**
     * @return the bounds of the expansion's domain, or null if it has none.
     */
    private static Interval endpointOf(Expansion expansion) {
        final Domain domain = expansion.getDomain();

        return (domain != null) ? domain.getRange() : null;
    }

    /**
     * @return whether the bucket is not finished.
     */
    private static boolean isUnfinished(Bucket bucket) {
        return !previousSegment(bucket).isTerminal();
    }

    /**
     * @return the previous segment on the bucket.
     */
    private static Expansion previousSegment(Bucket bucket) {
        // The node at size() - 1, the most recently added one.
        return (Expansion) bucket.getNodes().get(bucket.size() - 1);
    }

    /**
     * @return if the given bounds has a length.
     */
    private static boolean hasLength(Interval bounds) {
        // The 1E-6 tolerance treats near-zero lengths as points.
        return bounds != null && bounds.getLength() > 1E-6;
    }


    /**
     * @see SearchStage#computeBonus(Expansion)
     */
    @Override
    protected double computeBonus(Expansion expansion) {
        if (!parallelActive)
            return 0;

        Interval bounds = endpointOf(expansion);

        // Adds the bonus to unfinished expansions whose end point was recorded for the current
        // pair. An expansion without a domain also gets it, because isUnpenalized returns false
        // for null bounds.
        if (!expansion.isTerminal() && !hasLength(bounds) && !isUnpenalized(bounds)) {
            recordValue("HEUR parallel edge routing penalty", penaltyValue, true);

            return penaltyValue;
        } else
            return 0;
    }

    /**
     * @return true if the penalty doesn't exist.
     */
    private boolean isUnpenalized(Interval bounds) {
        // Null bounds count as penalized.
        if (bounds != null) {
            PenaltyKey key = new PenaltyKey(currentPair, bounds);

            if (!penalizedKeys.contains(key))
                return true;
        }

        return false;
    }


}
