package A.A.A.C.L.penalty;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The state of one coarse search of {@link PathSolver}: the edge's search state and the result it
 * fills ({@link Listener2}), the grid cells of the edge's source node (the search's nodes, which
 * the forward search leaves from) and of its target node (the side nodes, next to which it ends),
 * which cells a step may not enter going forward (the source's) or backward (the target's), the
 * router whose time limit ends it, and the expander that traces its steps. The counts are named
 * from the other end: the source cells are where a backward search has its goal.
 */
class PathSearch {

    private final SearchState search;
    private final List<Constraint> starts;
    private final List<Constraint> goals;
    private final Set<Constraint> startSet;
    private final Set<Constraint> goalSet;
    private final Settings options;
    /**
     * One expander per search. It keeps no state of its own.
     */
    private final LaneExpander expander = new LaneExpander();

    PathSearch(@Nonnull SearchState search, @Nonnull List<Constraint> starts, @Nonnull List<Constraint> goals,
               @Nonnull Settings options) {
        this.search = search;
        this.starts = starts;
        this.goals = goals;
        // The sets are filled once here, giving fast membership tests while the lists keep the
        // order needed for indexed access. Later changes to the lists do not reach the sets.
        this.startSet = new HashSet<>(starts);
        this.goalSet = new HashSet<>(goals);
        this.options = options;
    }

    SearchState getSearchState() {
        return search;
    }

    Listener2 getListener() {
        // May be null. canExpand then refuses to trace, and expand must not be reached.
        return search.getListener();
    }

    /**
     * The i-th cell of the source node.
     */
    Constraint getNode(int i) {
        return starts.get(i);
    }

    /**
     * The number of cells of the source node.
     */
    int getGoalCount() {
        // Valid indexes for getNode run from 0 to this count minus one.
        return starts.size();
    }

    /**
     * The i-th cell of the target node.
     */
    Constraint getSideNode(int i) {
        return goals.get(i);
    }

    /**
     * The number of cells of the target node.
     */
    int getStartCount() {
        // Valid indexes for getSideNode run from 0 to this count minus one.
        return goals.size();
    }

    /**
     * Whether a step of the forward search may not enter the cell: it lies in the source node,
     * which the search leaves from.
     */
    boolean isForwardBlocked(Constraint cell) {
        return startSet.contains(cell);
    }

    /**
     * Whether a step toward the source may not enter the cell: it lies in the target node.
     */
    boolean isBackwardBlocked(Constraint cell) {
        return goalSet.contains(cell);
    }

    /**
     * The router whose time limit the search heeds.
     */
    Settings getOptions() {
        return options;
    }

    LaneExpander getExpander() {
        return expander;
    }
}
