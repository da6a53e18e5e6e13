/*
 * Adds a cost to each candidate lane for the crossings its geometry makes with lanes already held
 * in the constraint's route index. The weights are read when the stage exits a search state, and
 * the stage registers as a penalizer only if one of them is positive; it deregisters on finish and
 * on each visited node. computeValue counts crossings into three counters, one per weight. The
 * counted deltas are stored on the lane so that apply can hand them to the expansion before that
 * lane, where findMemo looks them up.
 */
package A.A.A.C.L.penalty;

import java.util.HashSet;

import javax.annotation.Nonnull;

import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.SlotNode;

/**
 * A stage that penalizes geometric crossings between the edges being routed.
 */
class CrossingPenalty extends SearchStage implements Penalizer {
    /**
     * Weight factor for regular crossings.
     */
    private double lengthWeight;

    /**
     * Weight factor for crossings with edges that share an end node.
     */
    private double bendWeight;

    /**
     * Weight factor for crossings with lanes of the routed edge.
     */
    private double turnWeight;

    /**
     * Set if any weight was configured.
     */
    private boolean hasWeights;

    /**
     * Temporary variables used for the current search.
     */
    private int sideCount, straightCount, crossingCount;

    @Override
    protected void onExit(SearchState context) {
        super.onExit(context);
        // Smoothness weights regular crossings, reverse cost weights crossings with edges that
        // share an end node, and stop penalty weights crossings with lanes of the routed edge.
        CostWeights weights = context.getConfig().getPenaltySettings();
        lengthWeight = weights.getSmoothness();
        bendWeight = weights.getReverseCost();
        turnWeight = weights.getStopPenalty();
        hasWeights = lengthWeight > 0 || bendWeight > 0 || turnWeight > 0;

        // With all three weights at zero or below, the stage does not join the penalizer list, and
        // evaluateAll records a zero total instead of evaluating.
        if (hasWeights)
            context.addPenalizer(this);
    }

    @Override
    protected void onFinish(SearchState context) {
        super.onFinish(context);
        // Guarded by hasWeights so that only a registration made in onExit is undone.
        if (hasWeights)
            getState().removePenalizer(this);
    }

    @Override
    protected void visitNode(Bucket bucket) {
        super.visitNode(bucket);
        if (hasWeights)
            getState().removePenalizer(this);
    }

    /**
     * Skips the evaluation if no weight was configured.
     */
    @Override
    void evaluateAll(Expansion expansion, Constraint constraint, Domain[] domains, LaneLink[] lanes, double[] costs, double[] estimates) {
        final SlotNode[] buffers = SearchStage.getSharedBuffers();

        if (!hasWeights) {
            recordTotal("crossing cost", 0, false);

            if (buffers == null) {
                return;
            }
        }


        super.evaluateAll(expansion, constraint, domains, lanes, costs, estimates);
    }

    @Override
    protected double computeValue(Expansion expansion, Constraint constraint, Domain domain, LaneLink lane, double value) {
        // The three counters are reset for each lane; countCrossings and adjustCounts add to them,
        // and the cost below combines them.
        sideCount = 0;
        final SlotNode[] buffers = SearchStage.getSharedBuffers();
        straightCount = 0;
        crossingCount = 0;

        // The chained counting runs only for a straight lane whose start and end edges are not
        // connected; any other lane takes the single count in the else branch.
        if (lane != null && (byte) lane.linkKind().getValue() == (byte) EdgeShape.STRAIGHT.getValue() && !lane.startEdge().connectsTo(lane.endEdge())) {
            Interval startBounds = lane.startEdge().getRange();
            Interval endBounds = domain.getRange();
            // Owners counted while measuring the current lane are collected here so that the
            // following lanes do not count them again.
            HashSet visited = new HashSet();

            // Counts the actual LaneLink
            countCrossings(expansion, lane, startBounds, endBounds, true, visited, false);

            // Counts the other LaneLinks for all connected Expansions
            boolean straight = true;
            Expansion next = expansion.getNextExpansion();
            LaneLink nextLane = expansion.getNextLane();

            // For each following lane, crossings between its start bounds and the previous start
            // bounds are subtracted, and crossings between its end bounds and the previous end
            // bounds are added. The walk stops after the first lane that is not straight.
            while (straight && next != null && nextLane != null) {
                Interval previousStart = startBounds;
                Interval previousEnd = endBounds;
                straight = (byte) nextLane.linkKind().getValue() == (byte) EdgeShape.STRAIGHT.getValue();

                if (!straight) {
                    // Uses the start edge bounds for non-straight LaneLinks
                    Interval single = nextLane.startEdge().getRange();
                    // Both bounds collapse to the start edge range of the bending lane, so the two
                    // counts below measure against that single interval.
                    startBounds = single;
                    endBounds = single;
                }

                countCrossings(next, nextLane, startBounds, previousStart, false, visited, true);
                countCrossings(next, nextLane, endBounds, previousEnd, false, visited, false);
                nextLane = next.getNextLane();
                next = next.getNextExpansion();

                if (buffers != null)
                    break;
            }

            if (buffers != null) {
                countCrossings(expansion, lane, lane.startEdge().getRange(), lane.endEdge().getRange(), true, null, false);
            }
        } else {
            // No visited set is passed, so every owner in the route index is eligible, limited
            // only by the pair check.
            countCrossings(expansion, lane, lane.startEdge().getRange(), lane.endEdge().getRange(), true, null, false);
        }

        // Subtractions can drive the counters negative, so the sum is clamped at zero. With 2
        // regular crossings at weight 1.5 and 1 own-lane crossing at weight 4, the cost is 2*1.5 +
        // 1*4 = 7.
        double cost = Math.max(crossingCount * lengthWeight + (straightCount * turnWeight) + (sideCount * bendWeight), 0);
        recordValue("crossing cost", cost, false);

        return cost;
    }

    /**
     * Walks the route index from its head along getPrev, stepping each indexed lane's geometry
     * against this lane between the two bounds and passing the count to adjustCounts. Within one
     * call a lane is counted at most once per PairKey, and it is skipped when its owner is already
     * in visited. A null PairKey never deduplicates.
     */
    private void countCrossings(Expansion expansion, LaneLink lane, Interval bounds, Interval previousBounds, boolean current, HashSet visited, boolean subtract) {
        final SlotNode[] buffers = SearchStage.getSharedBuffers();
        // The constraint's visitor must be a CrossingDetector, otherwise the cast throws.
        final Guard links = ((CrossingDetector) expansion.getConstraint().getVisitor()).getRouteIndex();

        if (links != null && !links.isEmpty()) {
            Guard deltas = new Guard();
            HashSet pairs = new HashSet();
            SearchState goal = getState();
            ListNode node = links.head();

            while (node != null) {
                LaneLink other = (LaneLink) node.getValue();
                // The memo for the other lane's owner is looked up in the expansion's pathList and
                // may be null.
                GeometryCache.MemoEntry memo = findMemo(expansion, goal, other.owner());
                GeometryCache.StepResult result = other.buildGeometry().step(lane, memo, bounds, previousBounds);

                PairKey pair = other.buildLinkPath();

                if (buffers != null)
                    return;

                // Deltas are collected even for results that the pair or visited check kept from
                // being counted here.
                if ((pair == null || pairs.add(pair)) && (visited == null || !visited.contains(other.owner())))
                    adjustCounts(result.getCount(), subtract, other);

                // Collects the delta of counted results
                if (result.isCounted())
                    deltas.add(result.getDelta());

                // Remembers the processed state during step
                if (current && memo != null && visited != null)
                    visited.add(other.owner());

                node = node.getPrev();

                if (buffers != null)
                    break;
            }

            // Stores the collected deltas on the lane
            if (current && !deltas.isEmpty())
                lane.pathList = deltas;
        }
    }

    /**
     * When getSharedBuffers returns null, a nonzero count lands in exactly one counter, checked in
     * order: lanes of the routed edge, then lanes sharing an end node, then regular crossings.
     * With subtract set the counter is decremented instead; for example, count 2 with subtract on
     * another edge's lane that shares the source node lowers sideCount by 2.
     */
    private void adjustCounts(int count, boolean subtract, LaneLink lane) {
        final SlotNode[] buffers = SearchStage.getSharedBuffers();

        if (count == 0)
            return;

        // Adjusts the counter for crossings with lanes of the routed edge
        if (isAlongSide(lane)) {
            if (subtract) {
                straightCount -= count;

                if (buffers == null)
                    return;
            }

            straightCount += count;

            if (buffers == null)
                return;
        }

        // Adjusts the counter for crossings at shared end nodes
        if (sharesEndpoint(lane)) {
            if (subtract) {
                sideCount -= count;

                if (buffers == null)
                    return;
            }

            sideCount += count;

            if (buffers == null)
                return;
        }

        // Adjust the normal intersection counter
        if (subtract) {
            crossingCount -= count;

            if (buffers == null)
                return;
        }

        crossingCount += count;
    }

    /**
     * Resolves the other edge from the lane owner, either a search state's context edge or an edge
     * itself; any other owner shares no endpoint. Nodes are compared by identity, and
     * source-to-target matches count as well.
     */
    private boolean sharesEndpoint(LaneLink lane) {
        Edge source = getState().getContext();
        Edge other = null;

        if (lane.owner() instanceof SearchState)
            other = ((SearchState) lane.owner()).getContext();
        else if (lane.owner() instanceof Edge)
            other = (Edge) lane.owner();

        if (other != null && (source.getSource() == other.getSource() || source.getSource() == other.getTarget() || source.getTarget() == other.getSource() || source.getTarget() == other.getTarget()))
            return true;
        else
            return false;
    }

    private boolean isAlongSide(LaneLink lane) {
        // Checks if the lane belongs to the routed edge
        Edge source = getState().getContext();

        if (lane.owner() instanceof SearchState)
            return source == ((SearchState) lane.owner()).getContext();
        else if (lane.owner() instanceof Edge) {
            Edge other = (Edge) lane.owner();
            // An edge owner counts as the routed edge when the engine maps both edges to the same
            // override object.
            Engine engine = getContext().getEngine();

            return engine.getOverride(source) == engine.getOverride(other);
        } else
            return false;
    }

    /**
     * Scans linearly for the entry whose state and key are the very same objects. Returns null
     * when the pathList is null, empty or holds no match.
     */
    private GeometryCache.MemoEntry findMemo(Expansion expansion, SearchState state, Object key) {
        final SlotNode[] buffers = SearchStage.getSharedBuffers();
        Guard entries = expansion.pathList;

        if (entries != null && !entries.isEmpty()) {
            for (int i = 0; i < entries.size(); i++) {
                GeometryCache.MemoEntry entry = (GeometryCache.MemoEntry) entries.get(i);

                if (entry.getState() == state && entry.getKey() == key)
                    return entry;

                if (buffers != null)
                    break;
            }
        }

        return null;
    }


    /**
     * @see Penalizer#apply(Expansion, SearchState, ChangeKind)
     */
    @Override
    public void apply(Expansion expansion, SearchState context, @Nonnull ChangeKind change) {
        // Takes over the entries of the next lane unless the element was removed
        if ((byte) change.getValue() != (byte) ChangeKind.REMOVED.getValue() && expansion.getNextExpansion() != null && expansion.getNextLane() != null)
            expansion.pathList = expansion.getNextLane().pathList;
    }

}
