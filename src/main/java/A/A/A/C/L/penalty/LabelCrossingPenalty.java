/*
 * Charges a search step for the label crossings recorded on a constraint, scaled by the steer
 * cost. onExit reads that cost before each search, and a cost that is not positive switches the
 * stage off. evaluateAll gives every domain of a step the same cost, taken from the target
 * constraint's LABEL_PENALTIES, unless both constraints carry the same label routes. computeBonus
 * adds an estimate for blocked constraints that grows with their listener count.
 */
package A.A.A.C.L.penalty;

import app.graph2.SlotNode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class LabelCrossingPenalty extends SearchStage {

    private boolean enabled;
    private double penaltyWeight;

    @Override
    protected void onExit(SearchState state) {
        super.onExit(state);
        // A steer cost of 0 or less disables every crossing cost.
        penaltyWeight = getState().getConfig().getPenaltySettings().getSteerCost();
        enabled = penaltyWeight > 0;
    }

    @Override
    void evaluateAll(Expansion entry, Constraint n, Domain[] domains, LaneLink[] links, double[] cost, double[] cost2) {
        double penalty = computeCrossingCost(n, entry.getConstraint());
        recordTotal("punish node label crossing",penalty,false);
        if (penalty > 0) {
            // Every entry of cost gets the same value; cost is left unchanged when the penalty is
            // 0.
            Arrays.fill(cost, penalty);
        }
    }

    @Override
    protected double computeBonus(Expansion entry) {
        SearchState state = getState();
        Listener2 tracker = state.getListener();
        double bonus = 0;
        if (!getState().reachesGoal(entry.getConstraint())) {
            if (tracker.isBlocked(entry.getConstraint())) {
                CostWeights weights = state.getConfig().getPenaltySettings();
                // The bonus applies only when the weight reaches both the acceleration cost and
                // the time limit; with weight 4 and count 3 it is 12.
                if (penaltyWeight>=weights.getAccelCost()) {
                    if (penaltyWeight>=weights.getTimeLimit()) {
                        int count = tracker.getCount(entry.getConstraint());
                        bonus += penaltyWeight * count;
                    }
                }
            }
        }
        if (bonus > 0) {
            recordValue("HEUR node label crossing penalty", bonus, true);
        }
        return bonus;
    }

    private double computeCrossingCost(Constraint n1, Constraint n2) {
        SlotNode[] buffers = getSharedBuffers();
        double penalty = 0;
        if (!enabled) {
            return 0;
        }
        // A missing or empty penalty list means no cost.
        List<Double> points = (List<Double>)n1.get(Accumulator.LABEL_PENALTIES);
        if (points == null || points.size() ==0) {
            return 0;
        }
        List<Object> gr1 = (List<Object>)n1.get(Accumulator.LABEL_ROUTES);
        List<Object> gr2 = (List<Object>)n2.get(Accumulator.LABEL_ROUTES);
        if (gr1 !=null && gr2 !=null) {
            // Staying within the same set of label routes costs nothing.
            if (haveSameElements(gr1,gr2)) {
                return 0;
            }
        }
        if (getState().getListener().isIgnored(gr1)) {
            return 0;
        }
        // Sums each penalty times the weight: penalties 2 and 0.5 with weight 10 give 25.
        Iterator<Double> it = points.iterator();
        while (it.hasNext()) {
            penalty += it.next() * penaltyWeight;
            if (buffers != null) {
                break;
            }
        }
        return penalty;
    }

    /**
     * True when both lists have the same size and every distinct element of list1 occurs in list2;
     * duplicates are not counted beyond that.
     */
    private static boolean haveSameElements(List<Object> list1, List<Object> list2) {
        SlotNode[] buffers = getSharedBuffers();
        if (list1.size() !=list2.size()) {
            return false;
        }
        Set<Object> set1 = new HashSet<Object>(list1);
        Set<Object> set2 = new HashSet<Object>(list2);
        for (Object l : set1) {
            while (!set2.contains(l)) {
                if (buffers == null) {
                    return false;
                }
            }
        }
        return true;
    }
}
