package A.A.A.C.L.penalty;

import app.bus.routing.RoutingConfig;
import app.bus.routing.RouteMode;

import app.graph2.PointPath;

import java.util.ArrayList;

/**
 * {@link RoutingConfig} settings backed by {@link NodeState}.
 */
class RoutingSettingsView extends RoutingConfig {

    /**
     * Every getter reads through to this state at call time, so later changes to the options are
     * visible.
     */
    private final NodeState options;

    /**
     * Creates a view over request options.
     * @param options The request options.
     * @param reversed The flag passed to the edge.
     */
    RoutingSettingsView(NodeState options, boolean reversed) {
        super(reversed);
        this.options = options;

        // Only reversed edges whose route mode is ALWAYS are marked as routed; modes are compared
        // by their byte value.
        if (reversed && (byte) options.getRoutingPolicy().getValue() == (byte) RouteMode.ALWAYS.getValue()) {
            setRouted(true);
        }
    }

    /**
     * Creates a view over request options with the given bends.
     * @param options The request options.
     * @param reversed The flag passed to the edge.
     * @param bends The bends.
     */
    RoutingSettingsView(NodeState options, boolean reversed, ArrayList bends) {
        // Delegates so the routed rule of the main constructor also applies when bends are given.
        this(options, reversed);
        setBends(bends);
    }

    /**
     * Returns the request options.
     * @return The request options.
     */
    NodeState getOptions() {
        return options;
    }

    /** The indices of the selected (moved) segments; null selects every segment. */
    ArrayList getSelectedIndexes() {
        return getBends();
    }

    /** Whether the label at the given position is selected (flagged to be placed again). */
    boolean isIndexSelected(int label) {
        return isEnabledAt(label);
    }

    /** Same as {@link #isIndexSelected(int)}. */
    boolean containsIndex(int label) {
        return isEnabledAt(label);
    }

    /** Whether the edge is routed as a whole, so that its old route is not put back. */
    boolean isBlocked() {
        return isRouted();
    }

    /** The route the edge had before. */
    PointPath getSegments() {
        return getOriginalPath();
    }

    @Override
    public boolean isPartialReroute() {
        // True only for the SEGMENTS_AS_NEEDED route mode.
        return (byte) options.getRoutingPolicy().getValue() == (byte) RouteMode.SEGMENTS_AS_NEEDED.getValue();
    }

    @Override
    protected double getBendSpacing() {
        // The three spacings come from the node state itself; margins and the remaining values
        // come from its request options.
        return options.getBendPenalty();
    }

    @Override
    protected double getPortCrossingWeight() {
        return options.getCrossingPenalty();
    }

    @Override
    protected double getSelfCrossingWeight() {
        return options.getShiftPenalty();
    }

    @Override
    protected double getSpreadSpacing() {
        return options.getPenaltySettings().getGridStep();
    }

    @Override
    protected double getNodeCrossingWeight() {
        return options.getPenaltySettings().getTimeLimit();
    }

    @Override
    protected double getEdgeCrossingWeight() {
        return options.getPenaltySettings().getSmoothness();
    }

    @Override
    protected double getMinDistance() {
        return options.getPenaltySettings().getSideMargin();
    }

    @Override
    protected double getDistanceWeight() {
        return options.getPenaltySettings().getLaneCost();
    }

    @Override
    protected double getGroupNodeDistanceWeight() {
        return options.getPenaltySettings().getSpeedCost();
    }

    @Override
    protected double getTimeout() {
        return options.getPenaltySettings().getMaxTime();
    }

    @Override
    protected double getLabelCrossingWeight() {
        return options.getPenaltySettings().getSteerCost();
    }

    @Override
    protected double getGroupNodeWeight() {
        return options.getPenaltySettings().getBoundaryCost();
    }

    @Override
    protected double getPenalty() {
        return options.getPenaltySettings().getLengthWeight();
    }

    @Override
    protected double getRoundness() {
        return options.getPenaltySettings().getCurveCost();
    }

    @Override
    protected double getIterationLimit() {
        return options.getPenaltySettings().getMaxNodes();
    }

    @Override
    protected boolean isContainedInGroup() {
        return options.isStrictMode();
    }
}
