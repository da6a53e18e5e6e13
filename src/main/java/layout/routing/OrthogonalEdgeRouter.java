/*
 * Supplies EdgeRouterBase with orthogonal routing data: distances, segment lengths, port values
 * and sides, all read from the Lookup's edge layouts and node states. routeEdges lets the base
 * route first, then removes edges with curved styles. With bend support it widens the router
 * settings by EDGE_SPACING, stores each original RoutingStyle in edgeBendMap, and swaps curved
 * parts for orthogonal or polyline ones. restoreBends puts the stored styles back and undoes the
 * margin widening; finishRouting subtracts the settings widening before the base finishes. The
 * routing context, obstacles and bend store come from setters and are dereferenced unchecked in
 * routeEdges, computeDistance and getNodeOffsets, so they must be set first.
 */
package layout.routing;

import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Factory;
import app.graph2.GraphSnapshot;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Rectangle2;
import app.graph2.EdgeIterator;
import app.layout.EdgeType;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.Link;
import app.layout.ContextConfig;
import app.util.Marker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

class OrthogonalEdgeRouter extends EdgeRouterBase
{
    /**
     * Padding used only while bend support routes curved edges. routeEdges adds it to minimum
     * distance, segment lengths, the node-to-edge margin and group insets; restoreBends and
     * finishRouting subtract it again, so additions and subtractions must stay paired or the
     * settings grow on every run.
     */
    private static final double EDGE_SPACING = 15.0;
    /**
     * Tolerance below which an obstacle rectangle counts as touching an edge endpoint in
     * isNearEndpoint.
     */
    private static final double EPSILON = 1e-5;
    private Lookup layoutGraph;
    private EdgeList margins;
    /**
     * Prepared at the start of routeEdges and finished at its end.
     */
    private RoutingContext routingContext;
    private LayoutOptions2 obstacles;
    private ValueScheduler bendStore;
    /**
     * Maps each RouterSettings to the RoutingStyle it had before curved parts were replaced;
     * created in routeEdges under bend support and set to null by restoreBends.
     */
    private GraphSnapshot edgeBendMap;
    /**
     * Created empty at the end of bend-supported routing and exposed through getCachedRoutes; it
     * stays null when that branch does not run.
     */
    private NodeMap cachedRoutes;

    OrthogonalEdgeRouter(final Graph graph, final Lookup layoutGraph) {
        super(graph);
        this.layoutGraph = layoutGraph;
    }

    void setRoutingContext(final RoutingContext routingContext) {
        this.routingContext = routingContext;
    }

    void setObstacles(final LayoutOptions2 obstacles) {
        this.obstacles = obstacles;
    }

    void setBendStore(final ValueScheduler bendStore) {
        this.bendStore = bendStore;
    }

    void setMargins(final EdgeList margins) {
        this.margins = margins;
    }

    NodeMap getCachedRoutes() {
        return this.cachedRoutes;
    }

    @Override
    protected double minSourceExtent(final Edge edge) {
        // Starts from the edge's own minimum distance and raises it to the margins' edge-to-edge
        // distance when margins exist, e.g. 5 and 10 give 10.
        double extent = this.layoutGraph.lookupAttr(edge).getRouterSettings().getMinDistance();

        if (margins != null) {
            extent = Math.max(extent, margins.getMinimumEdgeToEdgeDistance());
        }

        return extent;
    }

    @Override
    protected double minNodeExtent(final Node2 node) {
        // Starts from the node's minimum height, raised to the margins' node-to-edge distance when
        // margins are set.
        double extent = this.layoutGraph.stateOf(node).getBounds().getMinHeight();

        if (margins != null) {
            extent = Math.max(extent, margins.getMinimumNodeToEdgeDistance());
        }

        return extent;
    }

    @Override
    protected double minEdgeOffset(final Edge edge) {
        // No extra offset is requested for any edge.
        return 0.0;
    }

    @Override
    protected double edgeSpacing(final Edge edge) {
        // Uses the edge layout's width as the spacing the base reserves for this edge.
        return this.layoutGraph.lookupAttr(edge).getWidth();
    }

    @Override
    protected double minFirstSegment(final Edge edge) {
        return this.layoutGraph.lookupAttr(edge).getRouterSettings().getMinFirstSegmentLength();
    }

    @Override
    protected double minLastSegment(final Edge edge) {
        return this.layoutGraph.lookupAttr(edge).getRouterSettings().getMinLastSegmentLength();
    }

    @Marker
    @Override
    @Deprecated
    public void routeEdges() {
        // The base routing runs first; the curved-style filtering and the bend preparation below
        // act on its result.
        super.routeEdges();

        final boolean trace = LayoutFlags.isTraceEnabled();

        // The context is prepared on this graph here and finished with false at the end of this
        // method.
        this.routingContext.prepare(this.graph);
        boolean doRouteBend = false;
        {
            final EdgeIterator edges = this.graph.edges();

            while (true) {
                if (edges.hasNext()) {
                    final Edge edge = edges.edge();
                    final RouterSettings settings = this.layoutGraph.lookupAttr(edge).getRouterSettings();
                    final RoutingStyle routingStyle = settings.getRoutingStyle();
                    final int sourceIndex = this.layoutGraph.stateOf(edge.getSource()).getIndex();
                    final int targetIndex = this.layoutGraph.stateOf(edge.getTarget()).getIndex();
                    // Holds the self-loop test only inside the loop; when the loop ends because no
                    // edges remain, it is replaced by hasBendSupport().
                    doRouteBend = edge.isSelfLoop();
                    if (trace) {
                        break;
                    }

                    // Three removal cases: a self-loop with a curved target style; endpoints with
                    // equal index and a curved middle style; or different indices with a curved
                    // edge, source-port or target-port style. E.g. source index 2, target index 2,
                    // middle style CURVED removes the edge.
                    if (doRouteBend && isCurved((byte) routingStyle.getTargetStyle().getValue())) {
                        removeEdge(edge);
                    } else if (sourceIndex == targetIndex && isCurved((byte) routingStyle.getMiddleStyle().getValue())) {
                        removeEdge(edge);
                    } else if (sourceIndex != targetIndex &&
                        (isCurved((byte) routingStyle.getEdgeStyle().getValue())
                          || isCurved((byte) routingStyle.getTargetPortStyle().getValue())
                          || isCurved((byte) routingStyle.getSourcePortStyle().getValue()))) {
                        removeEdge(edge);
                    }

                    edges.next();

                    if (!trace) {
                        continue;
                    }
                }

                doRouteBend = hasBendSupport();
                break;
            }
        }

        if (doRouteBend) {
            this.edgeBendMap = new GraphSnapshot();
            {
                final EdgeIterator edges = this.graph.edges();

                while (edges.hasNext()) {
                    final Edge edge = edges.edge();
                    final RouterSettings settings = this.layoutGraph.lookupAttr(edge).getRouterSettings();
                    if (trace) {
                        break;
                    }

                    // Only edges accepted by belongsToEdge get widened settings and a substituted
                    // style.
                    if (this.belongsToEdge(edge)) {
                        final RoutingStyle routingStyle = settings.getRoutingStyle();

                        if (edge.isSelfLoop()) {
                            // For a self-loop both segment lengths grow by EDGE_SPACING plus the
                            // largest inset of the node. E.g. insets 4, 8, 2, 6 and a first length
                            // of 10 give 10 + 15 + 8 = 33; finishRouting later subtracts the same
                            // 23.
                            final double size = this.computeNodeExtent(edge.getSource());
                            settings.setMinFirstSegmentLength(settings.getMinFirstSegmentLength() + OrthogonalEdgeRouter.EDGE_SPACING + size);
                            settings.setMinLastSegmentLength(settings.getMinLastSegmentLength() + OrthogonalEdgeRouter.EDGE_SPACING + size);
                        } else {
                            // An ORGANIC start constraint forces the first segment length to 0.
                            // Otherwise a positive length grows by EDGE_SPACING and zero stays
                            // zero, e.g. 20 becomes 35.
                            if (((byte) routingStyle.getStartConstraint().getValue()) == ((byte) Link.ORGANIC.getValue())) {
                                settings.setMinFirstSegmentLength(0.0);

                                if (trace) {
                                    settings.setMinFirstSegmentLength(settings.getMinFirstSegmentLength() > 0.0 ? settings.getMinFirstSegmentLength() + OrthogonalEdgeRouter.EDGE_SPACING : 0.0);
                                }
                            } else {
                                settings.setMinFirstSegmentLength(settings.getMinFirstSegmentLength() > 0.0 ? settings.getMinFirstSegmentLength() + OrthogonalEdgeRouter.EDGE_SPACING : 0.0);
                            }

                            // Same rule for the last segment, keyed on the end constraint.
                            if (((byte) routingStyle.getEndConstraint().getValue()) == ((byte) Link.ORGANIC.getValue())) {
                                settings.setMinLastSegmentLength(0.0);

                                if (trace) {
                                    settings.setMinLastSegmentLength(settings.getMinLastSegmentLength() > 0.0 ? settings.getMinLastSegmentLength() + OrthogonalEdgeRouter.EDGE_SPACING : 0.0);
                                }
                            } else {
                                settings.setMinLastSegmentLength(settings.getMinLastSegmentLength() > 0.0 ? settings.getMinLastSegmentLength() + OrthogonalEdgeRouter.EDGE_SPACING : 0.0);
                            }
                        }

                        // Raised unconditionally for every accepted edge; finishRouting subtracts
                        // the same amount.
                        settings.setMinDistance(settings.getMinDistance() + OrthogonalEdgeRouter.EDGE_SPACING);

                        // Remember the original style once and route with curved parts replaced
                        if (!this.edgeBendMap.containsKey(settings)) {
                            // The copy becomes the live style while the original is stored.
                            // Because the map is keyed by settings, a settings object shared by
                            // several edges is stored once, so a later visit does not record the
                            // already-modified copy as the original.
                            final RoutingStyle newRoutingStyle = routingStyle.copy();
                            settings.setRoutingStyle(newRoutingStyle);
                            this.edgeBendMap.put(settings, routingStyle);

                            if (isCurved((byte) routingStyle.getTargetStyle().getValue())) {
                                newRoutingStyle.setTargetStyle(EdgeStyle.ORTHOGONAL);
                            }

                            if (isCurved((byte) routingStyle.getEdgeStyle().getValue())) {
                                // A curved edge style becomes POLYLINE, whereas curved target,
                                // middle and port styles become ORTHOGONAL.
                                newRoutingStyle.setEdgeStyle(EdgeStyle.POLYLINE);
                            }

                            if (isCurved((byte) routingStyle.getMiddleStyle().getValue())) {
                                newRoutingStyle.setMiddleStyle(EdgeStyle.ORTHOGONAL);
                            }

                            if (isCurved((byte) routingStyle.getSourcePortStyle().getValue())) {
                                newRoutingStyle.setSourcePortStyle(EdgeStyle.ORTHOGONAL);
                            }

                            if (isCurved((byte) routingStyle.getTargetPortStyle().getValue())) {
                                newRoutingStyle.setTargetPortStyle(EdgeStyle.ORTHOGONAL);
                            }
                        }
                    }

                    edges.next();

                    if (trace) {
                        break;
                    }
                }
            }

            if (this.margins != null) {
                // The node-to-edge margin is widened here; restoreBends subtracts the same
                // EDGE_SPACING.
                this.margins.setMinimumNodeToEdgeDistance(this.margins.getMinimumNodeToEdgeDistance() + OrthogonalEdgeRouter.EDGE_SPACING);
            }

            // Reads the routing state stored on the graph itself. When it is active, NormalNode
            // groups in its node list grow at bottom and right while top and left keep their
            // values, e.g. bottom 5 and right 3 become 20 and 18.
            final RoutingState rootDp = (RoutingState) this.graph.getProperty(LayoutConstants.ROUTING_STATE_KEY).read(this.graph);

            if (rootDp != null && rootDp.isActive()) {
                final NodeList2 nodeList = rootDp.getNodeList();

                if (nodeList != null) {
                    final NodeIterator nodes = nodeList.nodeIterator();

                    while (nodes.hasNext()) {
                        final NodeInfo2 layoutNode = this.layoutGraph.stateOf(nodes.current2());
                        if (trace) {
                            return;
                        }

                        if (layoutNode instanceof NodeFactory.NormalNode) {
                            final NodeFactory.NormalNode boundsNode = (NodeFactory.NormalNode) layoutNode;
                            final EdgeType bounds = boundsNode.getGroup();
                            boundsNode.setGroup(EdgeType.create(bounds.top, bounds.left, bounds.bottom + OrthogonalEdgeRouter.EDGE_SPACING, bounds.right + OrthogonalEdgeRouter.EDGE_SPACING));
                        }
                        nodes.next();

                        if (trace) {
                            break;
                        }
                    }
                }
            }

            // Created only in this bend-supported branch.
            this.cachedRoutes = Factory.createSourceReadable();
        }

        this.routingContext.finish(this.graph, false);
    }

    private double computeNodeExtent(final Node2 node) {
        // Returns the largest of the node's four insets, e.g. 4, 8, 2, 6 gives 8.
        final EdgeType insets = EdgeType.forNode(this.graph, node);
        return Math.max(insets.top, Math.max(insets.left, Math.max(insets.right, insets.bottom)));
    }

    void restoreBends() {
        final boolean trace = LayoutFlags.isChecking();

        // Runs only with bend support. Each stored entry's original style is read back by its
        // settings key and reinstalled; then the node-to-edge margin loses the EDGE_SPACING added
        // in routeEdges, and the map is dropped.
        if (this.hasBendSupport()) {
            final Iterator<Map.Entry<RouterSettings, RoutingStyle>> edgeBendEntries = this.edgeBendMap.entryIterator();

            while (true) {
                if (edgeBendEntries.hasNext()) {
                    final Map.Entry<RouterSettings, RoutingStyle> entry = edgeBendEntries.next();
                    final RouterSettings settings = entry.getKey();
                    settings.setRoutingStyle((RoutingStyle) this.edgeBendMap.get(settings));

                    if (!trace) {
                        break;
                    }
                    continue;
                }

                if (this.margins != null) {
                    this.margins.setMinimumNodeToEdgeDistance(this.margins.getMinimumNodeToEdgeDistance() - OrthogonalEdgeRouter.EDGE_SPACING);
                }
                break;
            }

            this.edgeBendMap = null;
        }
    }

    @Override
    public void finishRouting() {
        final boolean trace = LayoutFlags.isChecking();

        // Undoes the per-edge widening from routeEdges before the base finishes. Positive segment
        // lengths lose EDGE_SPACING plus, for self-loops, the node's largest inset; zero lengths,
        // such as those forced by ORGANIC constraints, stay zero. The touched edges are then
        // passed to processRemoved.
        if (this.hasBendSupport()) {
            final ElementSet removedEdges = new ElementSet();
            {
                final EdgeIterator edges = this.graph.edges();

                while (edges.hasNext()) {
                    final Edge edge = edges.edge();
                    if (!trace) {
                        break;
                    }

                    if (this.belongsToEdge(edge)) {
                        final RouterSettings settings = this.layoutGraph.lookupAttr(edge).getRouterSettings();
                        settings.setMinDistance(settings.getMinDistance() - OrthogonalEdgeRouter.EDGE_SPACING);
                        final double inset = edge.isSelfLoop() ? this.computeNodeExtent(edge.getSource()) : 0.0;
                        // Reverses the earlier self-loop example: 33 - 15 - 8 returns the first
                        // length to 10.
                        settings.setMinFirstSegmentLength(settings.getMinFirstSegmentLength() > 0.0 ? settings.getMinFirstSegmentLength() - OrthogonalEdgeRouter.EDGE_SPACING - inset : 0.0);
                        settings.setMinLastSegmentLength(settings.getMinLastSegmentLength() > 0.0 ? settings.getMinLastSegmentLength() - OrthogonalEdgeRouter.EDGE_SPACING - inset : 0.0);
                        removedEdges.add(edge);
                    }

                    edges.next();

                    if (!trace) {
                        break;
                    }
                }
            }

            this.processRemoved(removedEdges, null, null);
        }

        super.finishRouting();
    }

    @Override
    protected Object getTargetValue(final Edge edge, final Reader dpValues, final boolean backward) {
        final EdgeLayout layout = this.layoutGraph.lookupAttr(edge);

        // The backward end reads the source port, the forward end the target port; dpValues is not
        // consulted.
        if (backward) {
            return layout.getSourcePort();
        } else {
            return layout.getTargetPort();
        }
    }

    @Override
    protected Object getSourceValue(final Edge edge, final Reader dpValues, final boolean backward) {
        final EdgeLayout layout = this.layoutGraph.lookupAttr(edge);

        // The backward end yields the layout's payload, the forward end its extra value; dpValues
        // is not used.
        if (backward) {
            return layout.getPayload();
        } else {
            return layout.getExtra();
        }
    }

    private static boolean isCurved(final byte routingStyle) {
        // Compares byte values, so callers pass a style's getValue() cast to byte.
        return routingStyle == ((byte) EdgeStyle.CURVED.getValue());
    }

    @Override
    protected boolean isRoutedEdge(final Edge edge) {
        // Only edges whose edge style is ORTHOGONAL count as routed here; edges rewritten from
        // CURVED to POLYLINE do not.
        return this.layoutGraph.lookupAttr(edge).getRouterSettings().getRoutingStyle().getEdgeStyle() == EdgeStyle.ORTHOGONAL;
    }

    @Override
    protected byte getEdgeSide(final Edge edge, final boolean backward) {
        final RoutingStyle style = this.layoutGraph.lookupAttr(edge).getRouterSettings().getRoutingStyle();
        // The backward end takes the start constraint, the forward end the end constraint, both as
        // byte values.
        return backward ? ((byte) style.getStartConstraint().getValue()) : ((byte) style.getEndConstraint().getValue());
    }

    @Override
    protected boolean isStraightEdge(final Edge edge, final boolean backward) {
        // Read from the shared router settings, so both ends of an edge give the same answer.
        return this.layoutGraph.lookupAttr(edge).getRouterSettings().isStraightRouting();
    }

    @Override
    protected double getEdgeSpacing(final Edge currentEdge) {
        // During bend-supported routing this already includes the EDGE_SPACING added in
        // routeEdges.
        return this.layoutGraph.lookupAttr(currentEdge).getRouterSettings().getMinDistance();
    }

    @Override
    protected double computeDistance(final Edge edge, final Point sourcePoint, final Point targetPoint, final boolean backward) {
        final boolean trace = LayoutFlags.isChecking();
        // Begins with the base distance and raises it to the gap between sourcePoint and each
        // obstacle rectangle touching the chosen endpoint. Side 0 measures to the node's y plus
        // offset; side 2 adds the extent; side 3 measures to x plus span; side 1 adds the width.
        // E.g. node y 100, offset 10, source y 130 on side 0 gives 20.
        double distance = super.computeDistance(edge, sourcePoint, targetPoint, backward);
        final Node2 node = backward ? edge.getSource() : edge.getTarget();
        final ArrayList<Rect> rectangles = this.obstacles.getNodeObstacles(node);

        if (rectangles != null) {
            for (final Rect rectangle : rectangles) {
                if (!trace) {
                    break;
                }

                if (this.isNearEndpoint(edge, rectangle, backward)) {
                    final Point rectPoint = this.graph.getLocation(rectangle.getNode());
                    double compare;

                    if (rectangle.getSide() == 0) {
                        compare = rectPoint.getY() + rectangle.getOffset();
                        distance = Math.max(distance, Math.abs(sourcePoint.getY() - compare));

                        if (trace) {
                            continue;
                        }
                    }
                    if (rectangle.getSide() == 2) {
                        compare = rectPoint.getY() + rectangle.getOffset() + rectangle.getExtent();
                        distance = Math.max(distance, Math.abs(sourcePoint.getY() - compare));

                        if (trace) {
                            continue;
                        }
                    }
                    if (rectangle.getSide() == 3) {
                        compare = rectPoint.getX() + rectangle.getSpan();
                        distance = Math.max(distance, Math.abs(sourcePoint.getX() - compare));

                        if (trace) {
                            continue;
                        }
                    }
                    if (rectangle.getSide() == 1) {
                        compare = rectPoint.getX() + rectangle.getSpan() + rectangle.getWidth();
                        distance = Math.max(distance, Math.abs(sourcePoint.getX() - compare));
                    }
                }
            }
        }

        // Edge obstacles belonging to this edge raise the distance to the gap between
        // sourcePoint.y and the placement's coordinate. For a placement not on the right, that is
        // center y plus shift plus half the extent, e.g. 50 + 4 + 5 = 59.
        final ArrayList<NodePlacement> placements = this.obstacles.getEdgeObstacles(node);

        if (placements != null && !placements.isEmpty()) {
            for (final NodePlacement placement : placements) {
                if (this.placementBelongsToEdge(edge, placement)) {
                    double effectiveCoord;

                    if (placement.getSlot().isOnRight()) {
                        effectiveCoord = this.graph.getCenterY(node) + placement.getShift() - placement.getExtent() * 0.5;

                        if (!trace) {
                            effectiveCoord = this.graph.getCenterY(node) + placement.getShift() + placement.getExtent() * 0.5;
                        }
                    } else {
                        effectiveCoord = this.graph.getCenterY(node) + placement.getShift() + placement.getExtent() * 0.5;
                    }

                    distance = Math.max(distance, Math.abs(sourcePoint.getY() - effectiveCoord));
                }

                if (!trace) {
                    break;
                }
            }
        }

        return distance;
    }

    private boolean placementBelongsToEdge(final Edge edge, final NodePlacement placement) {
        final boolean trace = LayoutFlags.isChecking();

        // A placement matches when its node is the edge itself or when its box is one of the
        // edge's ContextConfigs.
        if (placement.getNode() == edge) {
            return true;
        }

        if (this.contextConfigs != null) {
            final ContextConfig[] configs = (ContextConfig[]) this.contextConfigs.get(edge);

            if (configs != null) {
                for (int c = 0; c < configs.length; c++) {
                    if (configs[c] == placement.getBox()) {
                        return true;
                    }

                    if (!trace) {
                        return false;
                    }
                }
            }
        }

        return false;
    }

    private boolean isNearEndpoint(final Edge edge, final Rect rectangle, final boolean backward) {
        // Picks the source point for the backward end and the target point otherwise, then tests
        // the box distance against EPSILON.
        final Point point = backward ? this.graph.getSourcePoint(edge) : this.graph.getTargetPoint(edge);
        return rectangle.getBox().distanceTo(point) < OrthogonalEdgeRouter.EPSILON;
    }

    @Override
    protected double[] getAnchorPoint() {
        // With no cached bounds but a bounds property on the graph, the anchor is the top-left
        // corner of the bounds collected over all nodes and edges; otherwise the base decides.
        if (this.cachedBounds == null && this.graph.getProperty(LayoutConstants.BOUNDS_KEY) != null) {
            final Rectangle2 bounds = GraphUtils.collectBounds(this.graph, this.graph.nodes(), this.graph.edges(), true);
            return new double[] { bounds.getX(), bounds.getY() };
        } else {
            return super.getAnchorPoint();
        }
    }

    @Override
    protected double[] getNodeOffsets() {
        final int count = this.bendStore.getSize();
        final boolean trace = LayoutFlags.isChecking();
        // Holds one more slot than the bend store has nodes: each slot takes a node's x, and the
        // extra last slot takes the right edge of the last node. E.g. nodes at x 0 with width 10
        // and x 30 with width 20 give [0, 30, 50]; an empty store gives [0].
        final double[] coords = new double[count + 1];
        final boolean checking = trace;

        for (int i = 0; i < count; i++) {
            final LayoutNode node = this.bendStore.getNode(i);

            if (!checking) {
                return coords;
            }

            coords[i] = node.getX();

            if (i == count - 1) {
                coords[i + 1] = node.getX() + node.getWidth();
            }

            if (!checking) {
                break;
            }
        }
        return coords;
    }
}
