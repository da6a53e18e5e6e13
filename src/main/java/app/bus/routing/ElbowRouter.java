package app.bus.routing;

import app.graph2.Edge;
import app.graph2.Point;
import app.graph2.Reader;
import app.layout.Graph;
import app.layout.Layouter;

/** Router used when the route mode is PATH_AS_NEEDED. */
class ElbowRouter extends Router {
    private final RouterLayouter layoutSource;

    private double bend;

    /** Creates a new router that takes its settings from the given layouter. */
    ElbowRouter(RouterLayouter layoutSource) {
        this.layoutSource = layoutSource;
    }

    @Override
    protected boolean prepare(Graph graph, Layouter application, Reader dataProvider) {
        String modeSwitch = RoutingScope.token();
        // The route mode values are compared as bytes after narrowing, so only their low eight
        // bits take part.
        boolean local = (byte) ((RouterLayouter) application).getRouteMode().getValue() == (byte) RouteMode.PATH_AS_NEEDED.getValue();

        // Returning false declines the graph for any route mode other than PATH_AS_NEEDED.
        if (!local) {
            return false;
        }

        anchored = orthogonal = enabled = true;
        reversed = straight = false;

        Layouter primaryLayouter = layoutSource.getPrimaryLayouter();

        // With a non-null mode switch, a LabelLayouter skips the orthogonal check below; otherwise
        // both instanceof checks run.
        primary:
        {
            if (primaryLayouter instanceof LabelLayouter) {
                LabelLayouter labelLayouter = (LabelLayouter) primaryLayouter;

                if (labelLayouter.hasAnchor()) {
                    spacing = labelLayouter.getAnchorX();
                    anchor = labelLayouter.getAnchorY();
                }

                if (modeSwitch != null) {
                    break primary;
                }
            }

            if (primaryLayouter instanceof OrthogonalRouterLayouter) {
                OrthogonalRouterLayouter routerLayouter = (OrthogonalRouterLayouter) primaryLayouter;
                // Only an OrthogonalRouterLayouter sets bend; otherwise it keeps its last value,
                // zero at first.
                bend = routerLayouter.getBend();

                if (routerLayouter.hasAnchor()) {
                    spacing = routerLayouter.getAnchorX();
                    anchor = routerLayouter.getAnchorY();
                }
            }
        }

        Layouter secondaryLayouter = layoutSource.getSecondaryLayouter();

        if (secondaryLayouter instanceof OrthogonalSegmentDistributionStage) {
            OrthogonalSegmentDistributionStage tandem = (OrthogonalSegmentDistributionStage) secondaryLayouter;

            // Grid settings apply only when no primary layouter supplied a spacing, so an anchor
            // that was already set takes priority.
            if (spacing == 0 && tandem.isUseGrid()) {
                spacing = tandem.getGridSpacing();
                anchor = new Point(tandem.getFixedLow(), tandem.getFixedHigh());
            }
        }

        return true;
    }

    @Override
    protected double getBend() {
        return bend;
    }

    @Override
    protected void reset(Graph graph) {
    }

    @Override
    protected boolean canMerge(Edge first, Edge second) {
        return false;
    }

    @Override
    protected RoutingConfig createConfig(Reader dataProvider, Edge edge) {
        // The flag read from the edge goes to the base config as the layout-run value.
        RouterConfig ctx = new RouterConfig(dataProvider.readBoolean(edge));
        String modeSwitch = RoutingScope.token();

        Layouter primaryLayouter = layoutSource.getPrimaryLayouter();

        // LabelLayouter settings replace the defaults; the margin feeds both the bend spacing and
        // the port spacing.
        if (primaryLayouter instanceof LabelLayouter) {
            LabelLayouter helper = (LabelLayouter) primaryLayouter;

            ctx.penalty = helper.getPenalty();
            ctx.minDistance = helper.getMinSpacing();
            ctx.spreadSpacing = helper.getPadding();
            ctx.bendSpacing = helper.getMargin();
            ctx.portSpacing = helper.getMargin();

            // With a null mode switch, an object of both types gets its minimum distance
            // overwritten by the orthogonal port spacing.
            if (modeSwitch != null) {
                return ctx;
            }
        }

        if (primaryLayouter instanceof OrthogonalRouterLayouter) {
            OrthogonalRouterLayouter helper = (OrthogonalRouterLayouter) primaryLayouter;

            ctx.minDistance = helper.getPortSpacing();
            ctx.loopSpacing = helper.getLoopSpacing();
        }

        return ctx;
    }

    /**
     * Field initialisers are the defaults used whenever a primary layouter does not override them.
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
        public boolean isStrict() {
            return false;
        }

        @Override
        protected double getBendSpacing() {
            return bendSpacing;
        }

        @Override
        protected double getPortSpacing() {
            return portSpacing;
        }

        @Override
        protected double getLoopSpacing() {
            return loopSpacing;
        }

        @Override
        protected double getSpreadSpacing() {
            return spreadSpacing;
        }

        @Override
        protected double getNodeSpacing() {
            return nodeSpacing;
        }

        @Override
        protected double getEdgeSpacing() {
            return edgeSpacing;
        }

        @Override
        protected double getMinDistance() {
            return minDistance;
        }

        @Override
        protected double getMinGap() {
            // The minimum gap always equals the minimum distance.
            return getMinDistance();
        }

        @Override
        protected double getSegmentSpacing() {
            return segmentSpacing;
        }

        @Override
        protected double getTimeout() {
            return timeout;
        }

        @Override
        protected double getLabelSpacing() {
            return labelSpacing;
        }

        @Override
        protected double getCornerRadius() {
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
        protected boolean isDirected() {
            return false;
        }
    }
}
