package A.A.A.C.L.penalty;

import app.graph2.Edge;
import app.graph2.Rect;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A request of the pre-router {@link MazeRouter}: one search of the cell search, whose lower cost
 * bounds the pre-router computes. The pre-routing runs backward: it starts from the cells of the
 * search's goal area and ends at those of its start area, so the distance it reaches at a side of
 * a cell bounds the cost of the way on from there to the goal.
 */
class RouteRequest {

    private final SearchContext environment;
    private final SearchState search;
    private final List<Constraint> sources;
    private final List<Constraint> targets;

    RouteRequest(@Nonnull SearchContext environment, @Nonnull SearchState search) {
        this.environment = environment;
        this.search = search;
        LineLayout state = environment.getConfig().getRoutingState();
        // The cells are looked up once, here. Sources come from the goal area and targets from the
        // start area, because the pre-routing runs backward.
        this.sources = Settings.cellsIn(state, search.getGoal().getBounds());
        this.targets = Settings.cellsIn(state, search.getStart().getBounds());
    }

    /**
     * The request of the whole edge that the search is a part of; the search itself where it is
     * part of none.
     */
    @Nonnull
    SearchState getState() {
        // Unlike getBias, this prefers the whole edge's request.
        return search.getRequest() != null ? search.getRequest() : search;
    }

    /**
     * Whether the search's edge is routed already in this run.
     */
    boolean isSkipped() {
        // Keyed by the edge, so every search of an edge already visited is skipped.
        return search.getOwner().isVisited(search.getContext());
    }

    @Nonnull
    SearchState getBias() {
        return search;
    }

    /**
     * The length that a cell's extent is counted in: the spacing of the router's grid, 1 where it
     * has none.
     */
    double getGridScale() {
        Grid grid = environment.getConfig().getLabelCalculator();
        // With no grid the scale is 1, so a cell's extent is counted in its plain units.
        return grid != null ? grid.getSpacing() : 1.0;
    }

    /**
     * The edge of the search, whose source and target nodes are its ends.
     */
    @Nonnull
    Edge getEndNodes() {
        return search.getContext();
    }

    int sourceCount() {
        return sources.size();
    }

    /**
     * A cell that the pre-routing starts from: a cell of the goal area.
     */
    @Nonnull
    Constraint getSource(int index) {
        return sources.get(index);
    }

    int targetCount() {
        return targets.size();
    }

    /**
     * A cell that the pre-routing ends at: a cell of the start area.
     */
    @Nonnull
    Constraint getTarget(int index) {
        return targets.get(index);
    }

    @Nonnull
    Rect getSourceShape() {
        // Unlike getSource, this is the start area's shape, where the pre-routing ends.
        return search.getStart().getBounds();
    }

    @Nonnull
    Rect getTargetShape() {
        // The goal area's shape, whose cells the pre-routing starts from.
        return search.getGoal().getBounds();
    }

    @Nonnull
    SearchContext getEnvironment() {
        return environment;
    }
}
