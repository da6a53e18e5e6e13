/*
 * Sets up a ConnectorRouter2 pass that runs only when the layouter's routing policy is
 * PATH_AS_NEEDED. It copies its grid, clearance and cost settings from the first and second
 * routers of the ChannelEdgeRouter given at construction. initialize checks the policy and fixes
 * the inherited routing flags, then reads the grid and minimum clearance. After that,
 * createNodeState builds one RouterConfig per edge, whose defaults the first router's values
 * override. postProcess does nothing, and shareSameChannel reports no pair of edges as sharing a
 * channel.
 */
package app.bus.routing;

import app.graph2.Edge;
import app.graph2.Point;
import app.graph2.Reader;
import app.layout.Graph;
import app.layout.Layouter;
import app.layout.routing.RenderNode;

/** Router used when the route mode is PATH_AS_NEEDED. */
class ElbowRouter extends ConnectorRouter2 {
    /**
     * Source of router settings for both initialize and createNodeState. The policy check instead
     * reads the application argument.
     */
    private final ChannelEdgeRouter layoutSource;

    /**
     * The minimum clearance returned by getMinClearance. It stays 0.0 unless an
     * OrthogonalRouterLayouter was the first router during some initialize call, and later calls
     * do not reset it.
     */
    private double bend;

    /** Creates a new router that takes its settings from the given layouter. */
    ElbowRouter(ChannelEdgeRouter layoutSource) {
        this.layoutSource = layoutSource;
    }

    @Override
    protected boolean initialize(Graph graph, Layouter application, Reader dataProvider) {
        String modeSwitch = RoutingScope.token();
        // Both values are narrowed to byte before the comparison, so only their low eight bits
        // count. The cast of application throws ClassCastException unless it is a
        // ChannelEdgeRouter.
        boolean local = (byte) ((ChannelEdgeRouter) application).getRoutingPolicy().getValue() == (byte) RouteMode.PATH_AS_NEEDED.getValue();

        if (!local) {
            // Returns before any field is written, so a non-matching policy leaves every inherited
            // setting as it was.
            return false;
        }

        // The chained assignment sets all three flags to true, and the next line sets the other
        // two to false.
        fixedOnly = noAutoRoute = blocked = true;
        allowNudge = skipRouting = false;

        Layouter primaryLayouter = layoutSource.getFirstRouter();

        // With a non-null mode switch, a ConnectorRouter skips the orthogonal check below; otherwise
        // both instanceof checks run.
        primary:
        {
            if (primaryLayouter instanceof ConnectorRouter) {
                ConnectorRouter labelLayouter = (ConnectorRouter) primaryLayouter;

                // Grid values come from a ConnectorRouter only when its grid is enabled; otherwise
                // gridSpacing and origin keep their current values.
                if (labelLayouter.isGridEnabled()) {
                    gridSpacing = labelLayouter.getGridSpacing();
                    origin = labelLayouter.getGridOrigin();
                }

                if (modeSwitch != null) {
                    break primary;
                }
            }

            if (primaryLayouter instanceof OrthogonalRouterLayouter) {
                OrthogonalRouterLayouter routerLayouter = (OrthogonalRouterLayouter) primaryLayouter;
                // bend is taken from the orthogonal router's minimum spacing even when that router
                // has no grid.
                bend = routerLayouter.getMinSpacing();

                // A spacing of zero or less means no grid, so the inherited grid settings are left
                // alone.
                if (routerLayouter.getGridSpacing() > 0) {
                    gridSpacing = routerLayouter.getGridSpacing();
                    origin = routerLayouter.getOrigin();
                }
            }
        }

        Layouter secondaryLayouter = layoutSource.getSecondRouter();

        if (secondaryLayouter instanceof RenderNode) {
            RenderNode tandem = (RenderNode) secondaryLayouter;

            // The second router's grid is only a fallback, used when gridSpacing is still 0 here
            // and the tandem router uses a grid. Its fixedLow and fixedHigh become the origin's x
            // and y.
            if (gridSpacing == 0 && tandem.isUseGrid()) {
                gridSpacing = tandem.getGridSpacing();
                origin = new Point(tandem.getFixedLow(), tandem.getFixedHigh());
            }
        }

        return true;
    }

    @Override
    protected double getMinClearance() {
        return bend;
    }

    @Override
    protected void postProcess(Graph graph) {
    }

    @Override
    protected boolean shareSameChannel(Edge first, Edge second) {
        // Returning false for every pair means no two edges are treated as sharing a channel.
        return false;
    }

    @Override
    protected RoutingConfig createNodeState(Reader dataProvider, Edge edge) {
        // The Reader's boolean for the edge becomes the layoutRun argument passed up to
        // RoutingConfig.
        RouterConfig ctx = new RouterConfig(dataProvider.readBoolean(edge));
        String modeSwitch = RoutingScope.token();

        Layouter primaryLayouter = layoutSource.getFirstRouter();

        // ConnectorRouter settings replace the defaults; the node crossing cost feeds both the bend spacing and
        // the port spacing.
        if (primaryLayouter instanceof ConnectorRouter) {
            ConnectorRouter helper = (ConnectorRouter) primaryLayouter;

            // The node crossing cost fills both bendSpacing and portSpacing. For example, a cost
            // of 7 makes getBendSpacing and getPortCrossingWeight both return 7.
            ctx.penalty = helper.getBendCost();
            ctx.minDistance = helper.getMinDistance();
            ctx.spreadSpacing = helper.getEdgeOverlapCost();
            ctx.bendSpacing = helper.getNodeCrossingCost();
            ctx.portSpacing = helper.getNodeCrossingCost();

            if (modeSwitch != null) {
                return ctx;
            }
        }

        if (primaryLayouter instanceof OrthogonalRouterLayouter) {
            OrthogonalRouterLayouter helper = (OrthogonalRouterLayouter) primaryLayouter;

            // For an orthogonal first router, minDistance comes from its spacing and loopSpacing
            // from its loop spacing. The other fields keep their defaults.
            ctx.minDistance = helper.getSpacing();
            ctx.loopSpacing = helper.getLoopSpacing();
        }

        return ctx;
    }

    /**
     * Per-edge weights whose defaults apply when the first router is neither type: for example,
     * getBendSpacing gives 10 and getPenalty 3.0. The private fields are never assigned after
     * construction, so their getters always return the initial values.
     */
    private static class RouterConfig extends RoutingConfig {
        double bendSpacing = 10;

        double portSpacing = 10;

        double loopSpacing = 3;

        double spreadSpacing = 5;

        private double nodeSpacing = 10;

        private double edgeSpacing = 10;

        double minDistance = 1;

        private double segmentSpacing = 13;

        private double timeout = 3000;

        private double labelSpacing = 13;

        private double cornerRadius = 20;

        double penalty = 3.0;

        private double roundness = 4.5;

        private double iterationLimit = 10000;

        public RouterConfig(boolean layoutRun) {
            super(layoutRun);
        }

        @Override
        public boolean isPartialReroute() {
            return false;
        }

        @Override
        protected double getBendSpacing() {
            return bendSpacing;
        }

        @Override
        protected double getPortCrossingWeight() {
            return portSpacing;
        }

        @Override
        protected double getSelfCrossingWeight() {
            return loopSpacing;
        }

        @Override
        protected double getSpreadSpacing() {
            return spreadSpacing;
        }

        @Override
        protected double getNodeCrossingWeight() {
            return nodeSpacing;
        }

        @Override
        protected double getEdgeCrossingWeight() {
            return edgeSpacing;
        }

        @Override
        protected double getMinDistance() {
            return minDistance;
        }

        @Override
        protected double getDistanceWeight() {
            // The distance weight always equals minDistance, so setting minDistance changes both
            // getters.
            return getMinDistance();
        }

        @Override
        protected double getGroupNodeDistanceWeight() {
            // Returns segmentSpacing, fixed at 13, as the group-node distance weight.
            return segmentSpacing;
        }

        @Override
        protected double getTimeout() {
            return timeout;
        }

        @Override
        protected double getLabelCrossingWeight() {
            return labelSpacing;
        }

        @Override
        protected double getGroupNodeWeight() {
            // Returns cornerRadius, fixed at 20, as the group-node weight.
            return cornerRadius;
        }

        @Override
        protected double getPenalty() {
            return penalty;
        }

        @Override
        protected double getRoundness() {
            return roundness;
        }

        @Override
        protected double getIterationLimit() {
            return iterationLimit;
        }

        @Override
        protected boolean isContainedInGroup() {
            return false;
        }
    }
}
