package A.A.A.C.L.penalty;

import java.util.List;

/**
 * Traces the steps of a coarse search ({@link PathSolver}) into its result: the cells of each step
 * it takes forward, and, once a step reaches its target, the cells of the whole way there, are
 * recorded on the search's {@link Listener2} as met going forward.
 */
class LaneExpander {

    /**
     * Whether the search's steps in that direction are traced: forward steps of a search that has
     * a result to fill.
     */
    boolean canExpand(PathSearch state, boolean forward) {
        return forward && state.getListener() != null;
    }

    /**
     * Records the step's cell, and where no further candidates are given (the step reached its
     * target) the cells of its way back to the first step; counts the recorded cells in
     * {@code count[0]}.
     */
    void expand(Expansion step, Object domain, List<?> candidates, Object link, PathSearch state,
                Object cost, int[] count, int changes, boolean forward) {
        Listener2 listener = state.getListener();
        // When candidates is null the loop follows getPrevious until it reaches null, recording
        // the whole way back. Otherwise it runs once and records only this step.
        for (Expansion e = step; e != null; e = candidates == null ? e.getPrevious() : null) {
            if (forward) {
                listener.addForward(e.getConstraint());
            } else {
                listener.addBackward(e.getConstraint());
            }
            // count is a one-element array so that the caller sees the total, which includes every
            // cell of the way back.
            count[0]++;
        }
    }
}
