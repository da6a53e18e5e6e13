package A.A.A.C.L.penalty;

import app.bus.routing.Edge;
import app.bus.routing.RouteMode;

import java.util.ArrayList;

/**
 * {@link Edge} settings backed by {@link NodeState}.
 */
class RoutingSettingsView extends Edge {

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
        if (reversed && (byte) options.getRouteMode().getValue() == (byte) RouteMode.ALWAYS.getValue()) {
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

    @Override
    public boolean isSegmentsAsNeeded() {
        // True only for the SEGMENTS_AS_NEEDED route mode.
        return (byte) options.getRouteMode().getValue() == (byte) RouteMode.SEGMENTS_AS_NEEDED.getValue();
    }

    @Override
    protected double getNodeSpacing() {
        // The three spacings come from the node state itself; margins and the remaining values
        // come from its request options.
        return options.getNodeSpacing();
    }

    @Override
    protected double getEdgeSpacing() {
        return options.getEdgeSpacing();
    }

    @Override
    protected double getPortSpacing() {
        return options.getPortSpacing();
    }

    @Override
    protected double getLeftMargin() {
        return options.getRequestOptions().getLeftMargin();
    }

    @Override
    protected double getRightMargin() {
        return options.getRequestOptions().getRightMargin();
    }

    @Override
    protected double getTopMargin() {
        return options.getRequestOptions().getTopMargin();
    }

    @Override
    protected double getBottomMargin() {
        return options.getRequestOptions().getBottomMargin();
    }

    @Override
    protected double getShiftSpacing() {
        return options.getRequestOptions().getShiftSpacing();
    }

    @Override
    protected double getCornerRadius() {
        return options.getRequestOptions().getCornerRadius();
    }

    @Override
    protected double getMaxDetour() {
        return options.getRequestOptions().getMaxDetour();
    }

    @Override
    protected double getMinClearance() {
        return options.getRequestOptions().getMinClearance();
    }

    @Override
    protected double getLaneSpacing() {
        return options.getRequestOptions().getLaneSpacing();
    }

    @Override
    protected double getGridSize() {
        return options.getRequestOptions().getGridSize();
    }

    @Override
    protected double getSnapTolerance() {
        return options.getRequestOptions().getSnapTolerance();
    }

    @Override
    protected double getMinSegment() {
        return options.getRequestOptions().getMinSegment();
    }

    @Override
    protected boolean isOptimized() {
        return options.isOptimized();
    }
}
