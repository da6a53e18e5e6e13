/*
 * Runs an orthogonal or octilinear edge router, held in a Settings instance, over a graph.
 * Optional vertical port hints are added for edges whose end nodes are vertically far enough
 * apart. configure sets fixed spacing and penalty values and picks the routing style from the
 * options mode. When options are enabled, routeEdge temporarily replaces the graph's port
 * direction and edge layout providers with maps it fills per edge, runs the layout, then removes
 * them and puts back whichever providers existed before. Edges whose ends already have a direction
 * or an edge group keep them.
 */
package app.geometry.solver;

import app.layout.Compass;
import app.layout.EdgeLabel;
import app.layout.EdgeType;
import app.layout.Attribute;
import app.layout.Graph;
import app.layout.Keys;
import app.layout.Layouter;
import A.A.A.C.L.penalty.NodeState;
import A.A.A.C.L.penalty.RoutingStyle;
import A.A.A.C.L.penalty.Settings;
import app.bus.routing.Owner;
import app.bus.routing.RoutingScope;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.NodeMap;
import app.graph2.PortAssignment;
import app.graph2.Factory;
import app.graph2.Rect;
import app.graph2.Reader;

/**
 * This strategy wraps the {@link Settings} instance used for the edge routing.
 * <p/>
 * When enabled, it adds vertical port direction hints for edges whose end nodes
 * are far enough apart, unless the edge already has a direction or an edge group,
 * and restores the original data afterwards.
 */
class OrthogonalEdgeRouter2 implements RouteStrategy {
    /**
     * The single router instance; configure mutates its descriptor, and routeEdge copies that
     * descriptor for each edge.
     */
    private final Settings layout;

    OrthogonalEdgeRouter2() {
        // Built with no layouter; the node data key is set once here and never changed afterwards.
        layout = new Settings((Layouter) null);
        layout.setNodeDataKey(FieldNames.DEFAULT_KEY);
    }

    @Override
    public void configure(StyleOptions options) {
        RoutingStyle routingStyle;

        layout.setMinNodeEdgeDistance(4.0);
        final NodeState descriptor = layout.getEdgeLayoutDescriptor();

        // Only the ORTHOGONAL and OCTILINEAR modes change the style. Any other mode leaves the
        // descriptor's current routing style in place.
        if (options.getCurrentMode() == (byte) EdgeRoutingStyle.ORTHOGONAL.getValue()) {
            routingStyle = RoutingStyle.ORTHOGONAL;

            descriptor.setRoutingStyle(routingStyle);
        } else if (options.getCurrentMode() == (byte) EdgeRoutingStyle.OCTILINEAR.getValue()) {
            routingStyle = RoutingStyle.OCTILINEAR;

            descriptor.setRoutingStyle(routingStyle);
        }

        descriptor.setShiftPenalty(5.0);
        // The base descriptor gets VERTICAL assignment when options are enabled and NONE
        // otherwise; routeEdge copies it for edges that have no descriptor of their own.
        descriptor.setAssignmentMode(Owner.fromValue(options.isEnabled() ? (int) (byte) Owner.VERTICAL.getValue() : (int) (byte) Owner.NONE.getValue()));
    }

    @Override
    public Layouter getLayout() {
        return layout;
    }

    @Override
    public void routeEdge(final StyleOptions options, final Reader nodeRects) {
        final Graph graph = options.getOwner();

        // The existing providers are captured before any replacement, so they can be checked per
        // edge and restored after layout.
        final Reader sourceDirections = graph.getDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY);
        final Reader targetDirections = graph.getDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY);
        final Reader sourceGroups = graph.getDataProvider(Keys.SOURCE_PORT_KEY);
        final Reader targetGroups = graph.getDataProvider(Keys.TARGET_PORT_KEY);
        final Reader edgeLayouts = graph.getDataProvider(Settings.EDGE_LAYOUT_KEY);
        if (options.isEnabled()) {
            final Reader routeFilter = graph.getDataProvider(FieldNames.ROUTE_FILTER);

            // Two shared descriptors: vertical for edges that pass the route filter, and
            // horizontal, with assignment NONE, for the rest.
            final NodeState vertical = layout.getEdgeLayoutDescriptor().copy();
            vertical.setAssignmentMode(Owner.VERTICAL);

            final NodeState horizontal = vertical.copy();
            horizontal.setAssignmentMode(Owner.NONE);

            final EdgeMap layoutData = Factory.createSourceProperty();
            graph.addDataProvider(Settings.EDGE_LAYOUT_KEY, layoutData);

            final NodeMap hintSources = Factory.createSourceReadable();
            final NodeMap hintTargets = Factory.createSourceReadable();
            // When a provider already exists, the hint map is combined with it through
            // PortAssignment rather than replacing it outright.
            graph.addDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY, sourceDirections == null ? hintSources : new PortAssignment(hintSources, sourceDirections));
            graph.addDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY, targetDirections == null ? hintTargets : new PortAssignment(hintTargets, targetDirections));

            for (EdgeIterator edges = graph.edgeIterator(); edges.hasMore(); edges.advance()) {
                final Edge edge = edges.currentEdge();

                // With no route filter provider, every edge counts as long and is eligible for
                // vertical hints.
                boolean isLong = (routeFilter == null || routeFilter.readBoolean(edge));
                NodeState descriptor =
                  (edgeLayouts == null || edgeLayouts.read(edge) == null) ?
                    (isLong ? vertical : horizontal) :
                    ((NodeState)edgeLayouts.read(edge)).copy();

                // An edge's own descriptor is passed through copy(), then its assignment mode is
                // overridden by the same long or short rule.
                if (edgeLayouts != null && edgeLayouts.read(edge) != null) {
                    descriptor.setAssignmentMode(Owner.fromValue(isLong ? (int) (byte) Owner.VERTICAL.getValue() : (int) (byte) Owner.NONE.getValue()));
                }
                layoutData.set(edge, descriptor);

                // Threshold gap for hints: bend penalty plus crossing penalty plus 5, plus the
                // EdgeType spacing on the facing sides. For example, penalties 2 and 1 give 8;
                // with the source above, a source bottom of 3 and a target top of 2 give 13. A gap
                // of 20 then qualifies.
                double distance = descriptor.getBendPenalty() +
                                  descriptor.getCrossingPenalty() +
                                  5.0;

                EdgeType sourceType = EdgeType.forNode(graph, edge.getSource());
                EdgeType targetType = EdgeType.forNode(graph, edge.getTarget());

                // Only the center y values decide which side of each end faces the other. Equal
                // centers take the else branch.
                if (graph.getCenterY(edge.getSource()) < graph.getCenterY(edge.getTarget())) {
                    distance += sourceType.bottom + targetType.top;
                } else {
                    distance += sourceType.top + targetType.bottom;
                }

                // All three must hold: the nodeRects flag for the edge, the long flag, and a
                // vertical gap of at least the threshold.
                if (nodeRects.readBoolean(edge) && isLong && getNodeGap(edge, graph) >= distance) {
                    boolean sourceFirst = graph.getCenterY(edge.getSource()) < graph.getCenterY(edge.getTarget());

                    // An existing direction or port candidates on an end win. Each end is decided on
                    // its own.
                    if (!FieldNames.hasDirection(edge, sourceDirections) && !FieldNames.hasEdgeGroup(edge, sourceGroups)) {
                        // An upper source gets SOUTH and the target NORTH, so both ends face each
                        // other; the order flips when the source is lower.
                        hintSources.set(edge, EdgeLabel.of(Compass.fromValue(sourceFirst
                          ? (int) (byte) Compass.SOUTH.getValue()
                          : (int) (byte) Compass.NORTH.getValue()), false));
                    }
                    if (!FieldNames.hasDirection(edge, targetDirections) && !FieldNames.hasEdgeGroup(edge, targetGroups)) {
                        hintTargets.set(edge, EdgeLabel.of(Compass.fromValue(sourceFirst
                          ? (int) (byte) Compass.NORTH.getValue()
                          : (int) (byte) Compass.SOUTH.getValue()), false));
                    }
                }
            }
        }

        // The options timestamp is used as the router's maximum duration, and only affected edges
        // are routed.
        layout.setMaximumDuration(options.getTimestamp());

        {
            layout.setRoutingScope(RoutingScope.ROUTE_AFFECTED_EDGES);
            layout.layout(graph);
        }

        if (options.isEnabled()) {
            // Each temporary provider is removed first, and the original is re-added only if one
            // existed, so a graph that had none ends up without one.
            graph.removeDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY);
            if (sourceDirections != null) graph.addDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY, sourceDirections);

            graph.removeDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY);
            if (targetDirections != null) graph.addDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY, targetDirections);

            graph.removeDataProvider(Settings.EDGE_LAYOUT_KEY);
            if (edgeLayouts != null) graph.addDataProvider(Settings.EDGE_LAYOUT_KEY, edgeLayouts);
        }
    }

    /**
     * Calculates the vertical gap between the given edge's source and target nodes, or 0 if they overlap vertically.
     */
    private static double getNodeGap(Edge edge, Graph graph) {
        // Uses bounds, not centers. Example: a source with minY 0 and height 30, and a target with
        // minY 50, give 50 - 30 = 20. Touching or overlapping boxes return 0, because both tests
        // are strict.
        Rect sb = graph.getBounds(edge.getSource());
        Rect tb = graph.getBounds(edge.getTarget());

        if (sb.getMinY() + sb.getHeight() < tb.getMinY()) {
            return tb.getMinY() - (sb.getMinY() + sb.getHeight());
        } else {
            if (tb.getMinY() + tb.getHeight() < sb.getMinY()) {
                return sb.getMinY() - (tb.getMinY() + tb.getHeight());
            }
        }
        return 0;
    }
}
