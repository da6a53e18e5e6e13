/*
 * Lays out a graph as a series-parallel structure, or throws a LayoutException when
 * SeriesParallelChecker rejects it. doLayout pads graphs with at most one edge using temporary
 * helper nodes, runs the check to fill a decomposition tree, and then places that tree's nodes
 * bottom-up. Children are laid out relative to their parent first and then shifted to absolute
 * positions from the root down. Ports and edge labels are then made absolute, edges are routed,
 * helper nodes standing for original edges are removed and the paths are simplified. The nodeOrder
 * cache and the temporarily replaced data providers live only for one doLayout call and are reset
 * or restored in its finally block.
 */
package A.A.A.C.I;

import app.layout.AbstractLayout;
import app.layout.CollisionIndex;
import app.layout.ContextConfig;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.GroupingDataKeys;
import app.layout.LabelPlacementStage;
import app.layout.LayeredGraphImpl;
import app.layout.Layouter;
import app.layout.LayoutAlgorithm;
import app.layout.NodeBounds;
import app.layout.PathKind;
import app.layout.PathValue;
import app.layout.PointList;
import app.layout.PolylineSimplifier;
import app.layout.Graph2;
import app.layout.StackLayout;
import app.layout.ports.ForkPortAssignment;
import app.graph2.Key;
import app.graph2.CachedState;
import app.graph2.Accessors;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Graphs;
import app.graph2.Key;
import app.graph2.LayoutException;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.NodeProvider;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.Sorting;
import app.graph2.ValueKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Uses a StackLayout that does not lay out edges as its core algorithm. setEdgeRouterEnabled can
 * add an edge label router in front of the stages and an orthogonal edge router after them.
 */
public class SeriesParallelLayout extends AbstractLayout {

    /**
     * Data key typed for SegmentLengths values, identified by this class and the given name
     * strings.
     */
    @Nonnull
    public static final Key<SegmentLengths> edgeLayoutDescriptorKey =
            new Key<SegmentLengths>(SegmentLengths.class, SeriesParallelLayout.class, "SeriesParallelLayout", "EdgeLayoutDescriptorDpKey");
    /**
     * doLayout reads the provider under this key, may replace it for the run, and puts the old one
     * back in its finally block.
     */
    @Nonnull
    public static final Key<Comparator<Object>> outEdgeComparerKey =
            new Key(Comparator.class, SeriesParallelLayout.class, "SeriesParallelLayout", "OutEdgeComparerDpKey");
    @Nonnull
    public static final Key<LayoutStep> portAssignmentKey =
            new Key<LayoutStep>(LayoutStep.class, SeriesParallelLayout.class, "SeriesParallelLayout", "PortAssignmentDpKey");
    @Nonnull
    public static final ValueKey<Boolean> nonSeriesParallelEdgeLabelsKey =
            new ValueKey<Boolean>(Boolean.class, SeriesParallelLayout.class, "SeriesParallelLayout", "NonSeriesParallelEdgeLabelsDpKey");

    /**
     * Tolerance used in moveSubtree when deciding whether a rebuilt path still needs a bend at a
     * helper node's center.
     */
    private static final double EPSILON = 1.0e-5;

    private final OrthogonalEdgeRouter edgeRouter;
    private final EdgeRouter edgeLabelRouter;
    /**
     * Per-run cache from decomposition node to its RealizerFactory; created at the start of
     * doLayout and set to null in its finally block, so getCachedInfo works only during a layout
     * run.
     */
    private NodeMap nodeOrder;

    private LayoutStep defaultPortAssignment;
    private Comparator<Object> outEdgeComparer;
    /**
     * Holds the RouteStyle as its numeric value; getEdgeRoutingStyle converts it back with
     * RouteStyle.fromValue.
     */
    private byte edgeRoutingStyle;
    private boolean considerNodeLabels;
    private boolean reverseEdges;
    private double minimumDistance = 30;
    private double spacingFactor = 0.25;
    private double bendSpacing = 10.0d;
    private SegmentLengths defaultEdgeLayoutDescriptor;
    private double labelSpacing = 10.0d;
    private double nodeDistance = 10.0d;
    private double portDistance = 5.0d;
    private double portRatio = 0.5d;
    private boolean fixedOrientation = true;
    private boolean edgeRouterEnabled;
    private boolean ignoreEdgeLabels;

    /**
     * Created from the graph once the series-parallel check has passed; computeNodeInfo calls
     * check() on it before building each node's layout.
     */
    private CachedState edgeOrderProvider;

    public SeriesParallelLayout() {

        defaultPortAssignment = new ForkPortAssignment(LabelSpacing.DISTRIBUTED, 0.5d);
        outEdgeComparer = new PortSideComparator();
        edgeRoutingStyle = (byte) RouteStyle.ORTHOGONAL.getValue();
        // With fixedOrientation at its default of true, orientation handling is switched off.
        setOrientationEnabled(!fixedOrientation);

        LayoutAlgorithm algo = getCoreAlgorithm();
        try {
            // Limit to selection is set on the current core algorithm before that algorithm is
            // replaced by the StackLayout below.
            if (algo instanceof Graph2) {
                ((Graph2) algo).setLimitToSelection(true);
            }
        } catch (LayoutException e) {
            throw wrapException(e);
        }

        StackLayout stackLayouter = new StackLayout();
        stackLayouter.setLayoutEdges(false);
        setCoreAlgorithm(stackLayouter);
        defaultEdgeLayoutDescriptor = new SegmentLengths();

        edgeRouter = new OrthogonalEdgeRouter();
        edgeLabelRouter = new EdgeRouter();
    }

    /**
     * Runs only the series-parallel check, without a decomposition graph, on a fresh router and
     * grid. It then applies the grid's routing and releases both objects, and returns whether the
     * check succeeded.
     */
    boolean layoutGraph(Graph graph) {
        OrthogonalRouter router = new OrthogonalRouter(graph, this);
        OrthogonalEdgeRouter2 edgeGrid = new OrthogonalEdgeRouter2(graph, router);
        boolean treeLike = layoutSeriesParallel(graph, null, edgeGrid);
        edgeGrid.applyRouting(graph);
        edgeGrid.dispose();
        router.finishLayout();
        return treeLike;
    }

    /**
     * Returns false for a null or empty graph, or when a group node with nonzero total size is
     * found; otherwise returns whatever SeriesParallelChecker reports. When info is non-null, the
     * checker can fill it with the decomposition tree that doLayout later places.
     */
    private boolean layoutSeriesParallel(Graph graph, Graph info,
                                         OrthogonalEdgeRouter2 gridCalculator) {
        boolean result;
        if (null == graph || graph.isEmpty()) return false;
        boolean allNested;
        try {
            // A trivial grouping structure skips the per-node group test below.
            allNested = CollisionIndex.isTrivial(graph);
        } catch (LayoutException e) {
            throw wrapException(e);
        }
        if (!allNested) {
            CollisionIndex collisionIndex = new CollisionIndex(graph);
            for (NodeIterator iterator = graph.nodes(); iterator.hasCurrent(); iterator.next()) {
                Node2 n = iterator.currentNode();
                boolean overlaps = collisionIndex.isGroupNode(n);
                try {
                    // The first group node with content ends the check with false right away.
                    if (overlaps && n.getTotalSize() > 0) {
                        return false;
                    }
                } catch (LayoutException e) {
                    throw wrapException(e);
                }
            }
            collisionIndex.dispose();
        }

        result = SeriesParallelChecker.checkSeriesParallel(graph, info, gridCalculator);
        return result;
    }

    @Override
    public void doLayout(@Nonnull Graph graph) {
        int nodeCount;
        try {
            nodeCount = graph.nodeCount();
        } catch (LayoutException e) {
            throw wrapException(e);
        }
        // With fewer than two nodes there is nothing to arrange, so the graph is left untouched.
        if (nodeCount < 2) return;
        // When orientation is not fixed, every node is first moved to the origin and the edge
        // paths are reset, so earlier coordinates do not carry over.
        if (!isFixedOrientation()) {
            for (NodeIterator iterator = graph.nodes(); iterator.hasCurrent(); iterator.next()) {
                try {
                    graph.setCenter(iterator.currentNode(), 0.0D, 0.0D);
                } catch (LayoutException e) {
                    throw wrapException(e);
                }
            }
            GraphUtils.resetPaths(graph, true);
        }
        nodeOrder = Factory.createSourceReadable();

        // Saved here because fixed-orientation mode installs its own comparator under this key,
        // and the finally block puts this one back.
        Reader oldOutEdgeComparer = graph.getDataProvider(outEdgeComparerKey);

        NodeList2 balancers = new NodeList2();
        // Kept so it can be wrapped while helper nodes exist and reinstated once they are removed.
        Reader origNodeOrderProvider = graph.getDataProvider(GroupingDataKeys.NODE_ID_KEY);

        try {
            int edgeCount = graph.edgeCount();
            // A graph with no edges or a single edge is padded with helper nodes, recorded in
            // balancers, so the checker gets a series-parallel structure to decompose.
            if (edgeCount <= 1) {
                if (graph.edgeCount() == 0) {
                    // join all non-group nodes between a common splitter and combiner
                    Reader groupNodes = graph.getDataProvider(GroupingDataKeys.GROUP_KEY);
                    Node2[] graphNodes = graph.getNodeArray();
                    Node2 splitter = graph.createNode();
                    balancers.add(splitter);
                    Node2 combiner = graph.createNode();
                    balancers.add(combiner);
                    for (int i = 0; i < graphNodes.length; ++i) {
                        // Nodes that the group provider marks as groups get no helper edges; all
                        // nodes are included when no such provider exists.
                        if (groupNodes == null || !groupNodes.getBool(graphNodes[i])) {
                            graph.createEdge(splitter, graphNodes[i]);
                            graph.createEdge(graphNodes[i], combiner);
                        }
                    }
                } else {
                    // With one edge u→v, a helper b is attached after the target, giving the
                    // series chain u→v→b.
                    Edge el = graph.firstEdge();
                    Node2 balancer = graph.createNode();
                    balancers.add(balancer);
                    graph.createEdge(el.target(), balancer);
                }
                if (origNodeOrderProvider != null) {
                    // The wrapper answers with the node itself wherever the original provider
                    // returns null, so every node still gets an id.
                    graph.addDataProvider(GroupingDataKeys.NODE_ID_KEY, new KeyFallbackMapper(origNodeOrderProvider));
                }
            }
        } catch (LayoutException e) {
            throw wrapException(e);
        }

        // The same router is handed to both optional stages, so they share its recorded routes and
        // settings with this layout.
        OrthogonalRouter nodeLabeler = new OrthogonalRouter(graph, this);
        edgeRouter.setRecorder(nodeLabeler);
        edgeLabelRouter.setRouteSettings(nodeLabeler);
        OrthogonalEdgeRouter2 gridCalculator = nodeLabeler.getGridCalculator();
        LayeredGraphImpl info = new LayeredGraphImpl();
        try {
            // On a failed check, routing is applied and the router finished, helper nodes are
            // removed and the id provider is reinstated before the exception is thrown. This
            // cleanup happens here because this path does not reach the finally block below.
            if (!layoutSeriesParallel(graph, info, gridCalculator)) {
                gridCalculator.applyRouting(graph);
                nodeLabeler.finishLayout();
                for (NodeIterator balanceIt = balancers.nodes(); balanceIt.hasCurrent(); balanceIt.next()) {
                    graph.removeNode(balanceIt.currentNode());
                }
                // The id provider was wrapped only when helpers were added, so it is restored only
                // in that case.
                if (!balancers.isEmpty() && origNodeOrderProvider != null) {
                    graph.addDataProvider(GroupingDataKeys.NODE_ID_KEY, origNodeOrderProvider);
                }
                // This LayoutException is caught just below and rethrown unchanged, because
                // wrapException returns its argument.
                throw new LayoutException("Graph is not series-parallel");
            }
        } catch (LayoutException e) {
            throw wrapException(e);
        }

        edgeOrderProvider = CachedState.create(graph);

        // The comparator is built from the decomposition and the coordinates before placement, and
        // it is exposed as a constant provider so all out-edges are ordered by the same instance.
        if (isFixedOrientation()) {
            NodeOrderComparator comparer = new NodeOrderComparator(graph, info);
            graph.addDataProvider(outEdgeComparerKey, Accessors.constant(comparer));
        }

        try {
            gridCalculator.markRoutesDirty();
            // If the graph is empty at this point, the grid calculator is disposed and the method
            // ends without placing anything.
            if (graph.isEmpty()) {
                gridCalculator.dispose();
                return;
            }
        } catch (LayoutException e) {
            throw wrapException(e);
        }

        // Placement order matters: helper nodes must still exist while placeChildren and
        // moveSubtree read their edge paths, so they are removed by fixEdgeOrder only after
        // routing has been applied.
        try {
            Node2 sourceNode = Graphs.findRoot(info);
            // The root of the decomposition tree is the node that placeChildren treats as the one
            // with no parent.
            gridCalculator.collectCommonAncestors(info, sourceNode);
            placeChildren(sourceNode, nodeLabeler);
            adjustNodePositions(graph, nodeLabeler);
            // Routes are forced dirty after nodes, ports and labels have moved, so routeEdges
            // recomputes them from the final positions.
            gridCalculator.markRoutesDirtyForced();
            gridCalculator.routeEdges(graph, nodeLabeler);
            gridCalculator.applyRouting(graph);
            fixEdgeOrder(graph, nodeLabeler);
            PolylineSimplifier simplifier = new PolylineSimplifier();
            simplifier.layout(graph);
        } finally {
            // Runs even when placement throws, so the caller's comparer provider, the router
            // state, the cache and the helper nodes are always restored or removed.
            graph.removeDataProvider(outEdgeComparerKey);
            if (oldOutEdgeComparer != null) {
                graph.addDataProvider(outEdgeComparerKey, oldOutEdgeComparer);
            }

            nodeLabeler.finishLayout();
            nodeOrder = null;

            if (!balancers.isEmpty()) {
                for (NodeIterator balanceIt = balancers.nodes(); balanceIt.hasCurrent(); balanceIt.next()) {
                    graph.removeNode(balanceIt.currentNode());
                }
                if (origNodeOrderProvider != null) {
                    graph.addDataProvider(GroupingDataKeys.NODE_ID_KEY, origNodeOrderProvider);
                }
            }
        }
    }


    /**
     * Removes every node whose router numbering holds an EdgeEndWrapper, that is, helper nodes
     * standing for an original edge. They are collected first and removed afterwards so the graph
     * is not changed while its node iterator runs.
     */
    private static void fixEdgeOrder(Graph graph, OrthogonalRouter labeler) {
        NodeMap numbering = labeler.getNodeNumbering();
        NodeList2 removedBalancers = new NodeList2();
        for (NodeIterator iterator = graph.nodes(); iterator.hasCurrent(); iterator.next()) {
            Node2 realNode = iterator.currentNode();
            if (numbering.read(realNode) instanceof EdgeEndWrapper) {
                removedBalancers.add(realNode);
            }
        }

        for (NodeIterator iterator = removedBalancers.nodes(); iterator.hasCurrent(); iterator.next()) {
            graph.removeNode(iterator.currentNode());
        }
    }

    /**
     * Computes layout and routes for the subtree rooted at the specified
     * <code>subgraphRoot</code> and then places this tree in the graph.
     *
     * @param subgraphRoot The root of the subtree that should be placed.
     */
    private void placeChildren(Node2 subgraphRoot, OrthogonalRouter nodeLabeler) {
        // children come before their parents
        Node2[] order = topologicalOrder(subgraphRoot);

        // Auto routing is on only while the comparators sort edges, and placement below runs with
        // it off.
        OrthogonalEdgeRouter2 gridCalculator = nodeLabeler.getGridCalculator();

        gridCalculator.enableAutoRouting();
        applyComparators(nodeLabeler);
        gridCalculator.disableAutoRouting();

        GraphUtils.resetPaths(nodeLabeler.getContext(), false);

        // determine relative node positions
        for (int i = 0; i < order.length; i++) {
            Node2 current = order[i];
            moveLabels(current, nodeLabeler);
            // Builds this node's region from its already placed children, since the order lists
            // children before parents.
            Region info = computeNodeInfo(current, nodeLabeler);
            try {
                // Between moveLabels and shiftLabelsBack each child's origin turns into its offset
                // inside the parent. Example: a child whose min x is 40 gets origin 40; if
                // building the parent moves that min x to 100, its origin becomes 100 − 40 = 60.
                nodeLabeler.storeRoutes(current, info);
                shiftLabelsBack(current, nodeLabeler);
            } catch (LayoutException e) {
                throw wrapException(e);
            }
        }

        // absolute positioning
        for (int i = order.length - 1; i >= 0; --i) {
            double dx = 0;
            double dy = 0;
            Node2 node = order[i];
            if (node != subgraphRoot) {
                // The parent is the source of the node's second-head edge, the same parent link
                // used by topologicalOrder.
                Node2 balancer = node.getSecondHead().source();
                Region balancerInfo = nodeLabeler.loadRoutes(balancer);
                dx = balancerInfo.getOriginX();
                dy = balancerInfo.getOriginY();
            }
            Region nodeInfo = nodeLabeler.loadRoutes(node);
            nodeInfo.setOriginX(nodeInfo.getOriginX() + dx);
            nodeInfo.setOriginY(nodeInfo.getOriginY() + dy);
            moveSubtree(node, dx, dy, nodeLabeler);
        }
    }

    /**
     * Each node that has a comparator sorts its edges with it. Each edge is mapped through the
     * router's computeEdgeRouting before being compared.
     */
    private static void applyComparators(OrthogonalRouter nodeLabeler) {
        for (NodeIterator iterator = nodeLabeler.getContext().nodes(); iterator.hasCurrent(); iterator.next()) {
            Node2 node = iterator.currentNode();
            Comparator comparator = nodeLabeler.getComparatorOf(node);
            try {
                if (comparator != null) {
                    node.sortPrimary(new MappedComparator(nodeLabeler, comparator));
                }
            } catch (LayoutException e) {
                throw wrapException(e);
            }
        }
    }

    /**
     * Ports are made absolute first, and then edge label positions are made absolute and restored
     * through the edge router.
     */
    private void adjustNodePositions(Graph nodeContext, OrthogonalRouter router) {
        offsetPorts(nodeContext, nodeContext.nodes());
        translateEdgeBends(nodeContext, router);
    }

    /**
     * Turns each node's port configs from offsets relative to the node center into absolute
     * positions. Example: config (−10, 5) on a node with x 100, y 200, width 40 and height 20 has
     * center (120, 210) and moves to (110, 215). Nothing changes when no provider is registered,
     * and nodes without configs are skipped.
     */
    private void offsetPorts(Graph graph, NodeIterator nodes) {
        Reader portsProvider = graph.getDataProvider(PathKind.nodeLabelLayoutKey);
        try {
            if (portsProvider == null) return;
        } catch (LayoutException e) {
            throw wrapException(e);
        }

        for (; nodes.hasCurrent(); nodes.next()) {
            Node2 v = nodes.currentNode();
            NodeBounds vBounds = graph.getNodeBounds(v);
            ContextConfig[] ports = (ContextConfig[]) portsProvider.read(v);
            try {
                if (ports == null) continue;
            } catch (LayoutException e) {
                throw wrapException(e);
            }
            for (int i = 0; i < ports.length; ++i) {
                ContextConfig config = ports[i];
                double cx = vBounds.getX() + 0.5d * vBounds.getWidth();
                double cy = vBounds.getY() + 0.5d * vBounds.getHeight();
                try {
                    config.setLocation(config.getX() + cx, config.getY() + cy);
                } catch (LayoutException e) {
                    throw wrapException(e);
                }
            }
        }
    }

    /**
     * Adds a node's top-left corner to each stored label position, then hands the label to the
     * router's edge router to restore. tBounds is read from the edge's source and sBounds from its
     * target, so near labels are offset by the source node and all others by the target node.
     */
    private void translateEdgeBends(Graph graph, OrthogonalRouter router) {
        Reader bendProvider = graph.getDataProvider(PathKind.edgeLabelLayoutKey);
        if (bendProvider != null) {
            for (EdgeIterator edges = graph.edges(); edges.hasCurrent(); edges.next()) {
                Edge e = edges.currentEdge();
                NodeBounds sBounds = graph.getNodeBounds(e.target());
                NodeBounds tBounds = graph.getNodeBounds(e.source());
                ContextConfig[] bends = (ContextConfig[]) bendProvider.read(e);
                try {
                    if (bends == null) continue;
                } catch (LayoutException e2) {
                    throw wrapException(e2);
                }
                for (int i = 0; i < bends.length; ++i) {
                    ContextConfig bend = bends[i];
                    double cx = bend.getX();
                    double cy = bend.getY();
                    PathValue path = bend.getDescriptor();
                    try {
                        // source-anchored labels are placed relative to the source node
                        if (path.isNear()) {
                            bend.setLocation(cx + tBounds.getX(), cy + tBounds.getY());
                        } else {
                            bend.setLocation(cx + sBounds.getX(), cy + sBounds.getY());
                        }
                    } catch (LayoutException e2) {
                        throw wrapException(e2);
                    }
                    router.getEdgeRouter().restoreLabel(graph, bend);
                }
            }
        }
    }

    /**
     * Before a node is built, each child region reached through its out-edges records its current
     * min corner as its origin; shiftLabelsBack later turns that into the distance moved. Children
     * without stored routes are skipped.
     */
    private void moveLabels(Node2 n, OrthogonalRouter nodeLabeler) {
        Edge outEdge = n.getHead();
        while (null != outEdge) {
            Region rectangle = nodeLabeler.loadRoutes(outEdge.target());
            try {
                if (null != rectangle) {
                    rectangle.setOriginX(rectangle.getMinX());
                    rectangle.setOriginY(rectangle.getMinY());
                }
            } catch (LayoutException e) {
                throw wrapException(e);
            }
            outEdge = outEdge.nextOutEdge();
        }
    }

    /**
     * Sets each child's origin to the new min corner minus the stored one, i.e. how far building
     * the parent moved that child.
     */
    private void shiftLabelsBack(Node2 n, OrthogonalRouter labeler) {
        Edge outEdge = n.getHead();
        while (null != outEdge) {
            Region labelEntry = labeler.loadRoutes(outEdge.target());
            try {
                if (null != labelEntry) {
                    labelEntry.setOriginX(labelEntry.getMinX() - labelEntry.getOriginX());
                    labelEntry.setOriginY(labelEntry.getMinY() - labelEntry.getOriginY());
                }
            } catch (LayoutException e) {
                throw wrapException(e);
            }
            outEdge = outEdge.nextOutEdge();
        }
    }

    /**
     * Shifts the node's region by (dx, dy) and rebuilds the path of each original edge that a
     * helper node in the region stands for. The rebuilt path uses the helper's incoming path, an
     * optional bend at the helper's center and the helper's outgoing path.
     */
    private void moveSubtree(Node2 n, double dx, double dy, OrthogonalRouter labeler) {
        Region ui = labeler.loadRoutes(n);
        ui.translate(dx, dy);
        Graph graph = labeler.getContext();
        Reader bendLocationProvider = graph.getDataProvider(PathKind.edgeLabelLayoutKey);

        for (NodeIterator iter = ui.vertexIterator(); iter.hasCurrent(); iter.next()) {
            Node2 node = iter.currentNode();
            Object order = labeler.getNodeNumbering().read(node);
            if (order instanceof EdgeEndWrapper) {
                Edge e = ((EdgeEndWrapper) order).getEdge();
                PointList bends = graph.getPointList(e);
                // The helper's incoming edge gives the source offset and the first bends, and its
                // outgoing edge, read below, gives the remaining bends and the target offset.
                PointList oldBends = graph.getPointList(node.getSecondHead());

                // rebuild the path of the original edge from the paths of its parts
                Point offset = oldBends.getSourceOffset();
                bends.setSourceOffset(offset);
                offset = oldBends.getSourceOffset();
                for (int i = 0; i < oldBends.getCount(); ++i) {
                    Point bend = oldBends.getPoint(i);
                    bends.addPoint(bend.getX(), bend.getY());
                    // After this loop, offset holds the last point added, or the source offset
                    // when the incoming path has no bends.
                    offset = bend;
                }

                try {
                    if (offset != null) {
                        // The helper's center is added as a bend only if it differs in x from the
                        // last point by more than EPSILON. Example: last x 120.000001 and center
                        // 120 add no bend, while last x 118 and center 120 do.
                        if (Math.abs(offset.getX() - graph.getCenterX(node)) > EPSILON) {
                            bends.addPoint(graph.getCenterX(node), graph.getCenterY(node));
                        }
                    }
                } catch (LayoutException e1) {
                    throw wrapException(e1);
                }

                PointList nodeBends = graph.getPointList(node.getHead());
                for (int i = 0; i < nodeBends.getCount(); ++i) {
                    Point bend = nodeBends.getPoint(i);
                    try {
                        bends.addPoint(bend.getX(), bend.getY());
                    } catch (LayoutException e1) {
                        throw wrapException(e1);
                    }
                }
                bends.setTargetOffset(nodeBends.getTargetOffset());

                try {
                    // In reversed mode, the labels at the target, which the helper node placed, are
                    // re-expressed relative to the target: offset plus helper position minus target
                    // position, e.g. 5 + 200 - 150 = 55.
                    if (isReverseEdges() && bendLocationProvider != null && bendLocationProvider.read(e) != null) {
                        ContextConfig[] bendLocations =
                                (ContextConfig[]) bendLocationProvider.read(e);
                        for (int i = 0; i < bendLocations.length; ++i) {
                            ContextConfig bendLocation = bendLocations[i];
                            PathValue path = bendLocation.getDescriptor();
                            if (path.isFar()) {
                                Node2 tn = e.target();
                                double cx = bendLocation.getX() + graph.getX(node) - graph.getX(tn);
                                double cy = bendLocation.getY() + graph.getY(node) - graph.getY(tn);
                                bendLocation.setLocation(cx, cy);
                            }
                        }
                    }
                } catch (LayoutException e2) {
                    throw wrapException(e2);
                }
            }
        }
    }

    /**
     * Creates the relative layout information of the specified node.
     */
    private Region computeNodeInfo(Node2 u, OrthogonalRouter labeler) {
        // Builds the node's region with the factory cached for it, so each decomposition node uses
        // one factory per run.
        edgeOrderProvider.check();
        OrthogonalEdgeRouter2 layouter = labeler.getGridCalculator();
        RealizerFactory factory = getCachedInfo(u, layouter);
        return factory.createRealizer(u, labeler);
    }

    private RealizerFactory getCachedInfo(Node2 u, OrthogonalEdgeRouter2 router) {
        // Returns the factory already stored for this node in nodeOrder, or creates one and stores
        // it.
        RealizerFactory result = (RealizerFactory) nodeOrder.read(u);
        try {
            if (null != result) {
                return result;
            }
        } catch (LayoutException e) {
            throw wrapException(e);
        }
        result = createInfo(u, router);
        nodeOrder.set(u, result);
        return result;
    }

    /**
     * Chooses the route creator from the node's PortPair side in the decomposition: side 2 uses
     * Stitcher, side 1 uses SplitRouteCreator and any other value uses DefaultRouteCreator. The
     * value returned is what router.addBend gives back for that creator and node.
     */
    private RealizerFactory createInfo(Node2 u, OrthogonalEdgeRouter2 router) {
        app.graph2.Graph graph = u.getGraph();
        PortPair portPair = (PortPair) graph.getDataProvider(
                SeriesParallelChecker.decompositionKey).read(u);
        RealizerFactory routesCreator;
        try {
            if (2 == portPair.getSide()) {
                routesCreator = new Stitcher();
            } else if (1 == portPair.getSide()) {
                routesCreator = new SplitRouteCreator();
            } else {
                routesCreator = new DefaultRouteCreator();
            }
        } catch (LayoutException e) {
            throw wrapException(e);
        }
        return router.addBend(routesCreator, u);
    }

    /**
     * Computes an order of the specified (sub-)graph in which every node
     * comes after all of its children.
     */
    private Node2[] topologicalOrder(Node2 subgraphRoot) {
        // Runs Kahn's algorithm on child counts, so leaves come first and a parent is released
        // once all its children are listed. Example: with node array root, a, b and leaves a and
        // b, b is taken first, then a, and then root, whose count has dropped from 2 to 0.
        app.graph2.Graph graph = subgraphRoot.getGraph();
        // determine out-degrees in the directed input graph
        ArrayList sources = new ArrayList(graph.nodeCount());
        // Indexed by position in the node array but decremented through getIndex(), so the code
        // relies on getNodeArray listing nodes in index order.
        int[] outDegs = new int[graph.nodeCount()];
        Node2[] flippedOrder = graph.getNodeArray();
        for (int i = 0; i < flippedOrder.length; ++i) {
            int outDeg;
            try {
                outDeg = flippedOrder[i].getSize();
            } catch (LayoutException e) {
                throw wrapException(e);
            }
            outDegs[i] = outDeg;
            if (0 == outDeg) {
                sources.add(flippedOrder[i]);
            }
        }
        int sourceCount = 0;

        while (!sources.isEmpty()) {
            Node2 source;
            // Taking the last entry makes this a stack, so the most recently released node is
            // placed next.
            source = (Node2) sources.remove(sources.size() - 1);
            boolean isRoot;
            try {
                isRoot = source == subgraphRoot;
            } catch (LayoutException e) {
                throw wrapException(e);
            }

            // The root has no parent to release.
            if (!isRoot) {
                Node2 parent = source.getSecondHead().source();
                try {
                    if (0 == --outDegs[parent.getIndex()]) {
                        sources.add(parent);
                    }
                } catch (LayoutException e) {
                    throw wrapException(e);
                }
            }
            // Overwriting the node array here is safe because every entry was read in the loop
            // above before this loop starts.
            flippedOrder[sourceCount++] = source;
        }
        try {
            // A count below the node count means some node was never released, for example one
            // whose children were not all listed.
            if (sourceCount != graph.nodeCount()) {
                throw new RuntimeException("Not all nodes found!");
            }
        } catch (LayoutException e) {
            throw wrapException(e);
        }
        return flippedOrder;
    }

    /**
     * Runs only the series-parallel test, without any layout.
     */
    public static final boolean isSeriesParallel(@Nonnull Graph graph) {
        return SeriesParallelChecker.isSeriesParallel(graph);
    }

    public boolean isConsiderNodeLabels() {
        return considerNodeLabels;
    }

    public void setConsiderNodeLabels(boolean considerNodeLabels) {
        this.considerNodeLabels = considerNodeLabels;
        // The labeling setup depends on both this flag and reverseEdges, so it is rebuilt on every
        // change.
        updateEdgeRouting();
    }

    public boolean isReverseEdges() {
        return reverseEdges;
    }

    public void setReverseEdges(boolean reverseEdges) {
        this.reverseEdges = reverseEdges;
        updateEdgeRouting();
    }

    public double getPortRatio() {
        return portRatio;
    }

    public void setPortRatio(double portRatio) {
        // Clamps the value to the range 0 to 1, so 1.5 is stored as 1 and −0.2 as 0.
        this.portRatio = Math.max(0, Math.min(1, portRatio));
    }

    public boolean isEdgeRouterEnabled() {
        return edgeRouterEnabled;
    }

    public void setEdgeRouterEnabled(boolean enabled) {
        try {
            edgeRouterEnabled = enabled;
            // Both stages are removed first, so repeated calls never register them twice; when
            // enabled, the label router goes to the front of the stage list and the edge router to
            // the end.
            removeStage(edgeRouter);
            removeStage(edgeLabelRouter);
            if (enabled) {
                prependStage(edgeLabelRouter);
                addStage(edgeRouter);
            }
        } catch (LayoutException e) {
            throw wrapException(e);
        }
    }

    @Nonnull
    public Layouter getEdgeRouter() {
        return edgeRouter.getLayouter();
    }

    public void setEdgeRouter(@Nonnull Layouter arg) {
        try {
            // The parameter is marked non-null, but null is still rejected at run time with an
            // IllegalArgumentException.
            if (arg == null) {
                throw new IllegalArgumentException("Non-series-parallel edger router must not be null");
            }
        } catch (LayoutException e) {
            throw wrapException(e);
        }
        edgeRouter.setLayouter(arg);
    }

    @Nonnull
    public Object getEdgeLayoutDescriptorKey() {
        return edgeRouter.getRoutingKey();
    }

    public void setEdgeLayoutDescriptorKey(@Nonnull Object arg) {
        try {
            if (arg == null) {
                throw new IllegalArgumentException("Non-series-parallel edges provider key must not be null");
            }
        } catch (LayoutException e) {
            throw wrapException(e);
        }
        edgeRouter.setRoutingKey(arg);
    }

    @Nullable
    public Layouter getEdgeLabelRouter() {
        return edgeLabelRouter.getInnerRouter();
    }

    public void setEdgeLabelRouter(@Nullable Layouter arg) {
        edgeLabelRouter.setInnerRouter(arg);
    }

    @Nullable
    public Object getOutEdgeComparerKey() {
        // Reads the label router's style key, and the setter below writes that same key.
        return edgeLabelRouter.getStyleKey();
    }

    public void setOutEdgeComparerKey(@Nullable Object arg) {
        edgeLabelRouter.setStyleKey(arg);
    }

    private void updateEdgeRouting() {
        try {
            // When either flag is set, a new labeling stage replaces the old one: it places and
            // updates node labels only when reverseEdges is set, and places edge labels only when
            // considerNodeLabels is set. With both flags off, labeling is switched off.
            if (reverseEdges || considerNodeLabels) {
                LabelPlacementStage nodeLabeler = new LabelPlacementStage();
                setLabelingAlgorithm(nodeLabeler);
                nodeLabeler.setPlaceNodeLabels(reverseEdges);
                nodeLabeler.setUpdateNodeLabels(reverseEdges);
                nodeLabeler.setPlaceEdgeLabels(considerNodeLabels);
                updateLabelingState(true);
            } else {
                updateLabelingState(false);
            }
        } catch (LayoutException e) {
            throw wrapException(e);
        }
    }

    @Nonnull
    public LayoutStep getDefaultPortAssignment() {
        return defaultPortAssignment;
    }

    public void setDefaultPortAssignment(@Nonnull LayoutStep assignment) {
        try {
            if (assignment == null) {
                throw new IllegalArgumentException("Default series-parallel port assignment must not be null");
            }
        } catch (LayoutException e) {
            throw wrapException(e);
        }
        this.defaultPortAssignment = assignment;
    }

    @Nullable
    public Comparator<Object> getOutEdgeComparer() {
        return outEdgeComparer;
    }

    public void setOutEdgeComparer(@Nullable Comparator<Object> comparer) {
        this.outEdgeComparer = comparer;
    }

    @Nonnull
    public RouteStyle getEdgeRoutingStyle() {
        return RouteStyle.fromValue(edgeRoutingStyle);
    }

    public void setEdgeRoutingStyle(@Nonnull RouteStyle edgeRoutingStyle) {
        this.edgeRoutingStyle = (byte) edgeRoutingStyle.getValue();
    }

    public double getMinimumDistance() {
        return minimumDistance;
    }

    public void setMinimumDistance(double minimumDistance) {
        try {
            // Negative values throw an IllegalArgumentException, while zero is accepted; the other
            // distance and spacing setters follow the same rule.
            if (minimumDistance < 0) throw new IllegalArgumentException();
        } catch (LayoutException e) {
            throw wrapException(e);
        }
        this.minimumDistance = minimumDistance;
    }

    public double getSpacingFactor() {
        return spacingFactor;
    }

    public void setSpacingFactor(double spacingFactor) {
        try {
            if (spacingFactor < 0) throw new IllegalArgumentException();
        } catch (LayoutException e) {
            throw wrapException(e);
        }
        this.spacingFactor = spacingFactor;
    }

    public double getBendSpacing() {
        return bendSpacing;
    }

    public void setBendSpacing(double bendSpacing) {
        try {
            if (bendSpacing < 0) throw new IllegalArgumentException();
        } catch (LayoutException e) {
            throw wrapException(e);
        }
        this.bendSpacing = bendSpacing;
    }

    @Nonnull
    public SegmentLengths getDefaultEdgeLayoutDescriptor() {
        return defaultEdgeLayoutDescriptor;
    }

    public void setDefaultEdgeLayoutDescriptor(@Nonnull SegmentLengths arg) {
        try {
            if (arg == null) {
                throw new IllegalArgumentException(
                        "Default series-parallel edge layout descriptor must not be null!");
            }
        } catch (LayoutException e) {
            throw wrapException(e);
        }
        defaultEdgeLayoutDescriptor = arg;
    }

    public double getLabelSpacing() {
        return labelSpacing;
    }

    public void setLabelSpacing(double labelSpacing) {
        try {
            if (labelSpacing < 0) {
                throw new IllegalArgumentException();
            }
        } catch (LayoutException e) {
            throw wrapException(e);
        }
        this.labelSpacing = labelSpacing;
    }

    public double getNodeDistance() {
        return nodeDistance;
    }

    public void setNodeDistance(double nodeDistance) {
        try {
            if (nodeDistance < 0) throw new IllegalArgumentException();
        } catch (LayoutException e) {
            throw wrapException(e);
        }
        this.nodeDistance = nodeDistance;
    }

    public double getPortDistance() {
        return portDistance;
    }

    public void setPortDistance(double portDist) {
        try {
            if (portDist < 0) {
                throw new IllegalArgumentException();
            }
        } catch (LayoutException e) {
            throw wrapException(e);
        }
        this.portDistance = portDist;
    }

    /**
     * Reads the ignoreEdgeLabels field, which setFixedOrientation writes and which starts as
     * false; the fixedOrientation field is read only by the constructor.
     */
    public boolean isFixedOrientation() {
        return ignoreEdgeLabels;
    }

    public void setFixedOrientation(boolean fixedOrientation) {
        this.ignoreEdgeLabels = fixedOrientation;
    }

    /**
     * Returns its argument, so each throw wrapException(e) rethrows the same exception instance.
     */
    private static LayoutException wrapException(LayoutException e) {
        return e;
    }

    /**
     * Orders out-edges by one double per edge. Edges marked as joining a side-2 port pair use the
     * position recorded at construction, and all other edges use their target's center x, so later
     * node moves do not change the order of marked edges.
     */
    private static class NodeOrderComparator implements Comparator<Object> {
        private final Graph graph;
        private final NodeMap nodeMap;
        private final EdgeMap edgeMap;

        /**
         * Creates the comparator.
         */
        public NodeOrderComparator(Graph graph, app.graph2.Graph decomposition) {
            this.graph = graph;
            this.edgeMap = Factory.createSourceProperty();
            this.nodeMap = Factory.createSourceReadable();
            // Positions are recorded from the coordinates the graph has at construction; doLayout
            // builds this comparator before placement starts.
            recordParallelEdgeOrder(graph, decomposition);
        }

        @Override
        public int compare(Object object0, Object object1) {
            Edge a = (Edge) object0;
            Edge b = (Edge) object1;
            // Smaller positions sort first, for example an edge at x 40 before one at x 90.
            return Sorting.compareDoubles(getPosition(a), getPosition(b));
        }

        /**
         * Returns the position to be used to compare two out-edges of a node:
         * the recorded position for marked edges, otherwise the
         * (<em>x</em>-)position of the edge's target node.
         */
        private double getPosition(Edge edge) {
            return edgeMap.getBool(edge) ?
                    nodeMap.readDouble(edge) : graph.getCenterX(edge.target());
        }

        /**
         * Marks the edges between the port pairs of X-parallel components
         * and records the positions of the out-edges of these pairs.
         */
        private void recordParallelEdgeOrder(Graph g, app.graph2.Graph decomposition) {
            Reader decompProvider =
                    decomposition.getDataProvider(SeriesParallelChecker.decompositionKey);

            NodeList2 portPairs = new NodeList2();
            HashSet visitedPairs = new HashSet();
            // For each decomposition node, the PortPair of its parent decides whether the edge
            // between that pair's two nodes gets marked.
            for (NodeIterator it = Graphs.collectNodes(decomposition, true).nodes(); it.hasCurrent(); it.next()) {
                PortPair pair = (PortPair) decompProvider.read(it.currentNode().getSecondHead().source());
                if (2 == pair.getSide()) {
                    // mark the edge joining the pair as X-parallel
                    Edge eInserted = pair.getFirst().findEntry(pair.getSecond());
                    edgeMap.setBool(eInserted, true);
                    // The set keeps each first port node in portPairs only once, even when several
                    // children report the same pair.
                    if (visitedPairs.add(pair.getFirst())) {
                        portPairs.add(pair.getFirst());
                    }
                }
            }

            for (NodeIterator it = portPairs.nodes(); it.hasCurrent(); it.next()) {
                Node2 n = it.currentNode();
                double prevPos;

                // smallest y-position among the targets of the unmarked out-edges
                prevPos = Double.MAX_VALUE;
                // If a node has no unmarked out-edges, prevPos stays Double.MAX_VALUE, no crossing
                // is found and each edge keeps its target's center x.
                for (EdgeIterator eit = n.outEdges((Edge) null); eit.hasCurrent(); eit.next()) {
                    Edge e = eit.currentEdge();
                    if (edgeMap.getBool(e)) {
                        continue;
                    }
                    prevPos = Math.min(prevPos, graph.getCenterY(e.target()));
                }

                // process outputs
                for (EdgeIterator eit = n.outEdges((Edge) null); eit.hasCurrent(); eit.next()) {
                    Edge e = eit.currentEdge();
                    Point prevBend = null;

                    // Walks the edge's bend points to find the x where the path reaches height
                    // prevPos, starting from the target's center x as the default.
                    PointPath bends = graph.getRoute(e);
                    double edgePos = graph.getCenterX(e.target());

                    // position where the edge path reaches that y-position
                    for (NodeProvider bendCursor = bends.pointCursor(); bendCursor.hasCurrent(); bendCursor.next()) {
                        Point currBend = bendCursor.findNode();
                        double bPos = currBend.getY();
                        // A bend exactly at prevPos sets the position, but the walk goes on, so a
                        // later segment that strictly spans prevPos can still override it.
                        if (bPos == prevPos) {
                            edgePos = currBend.getX();
                        }
                        if (null != prevBend) {
                            Point minusBend =
                                    prevBend.getY() < currBend.getY() ? prevBend : currBend;
                            Point plusBend =
                                    prevBend.getY() > currBend.getY() ? prevBend : currBend;

                            double x0 = minusBend.getX();
                            double y0 = minusBend.getY();
                            double x1 = plusBend.getX();
                            double y1 = plusBend.getY();

                            // Only a segment with one end strictly above and one strictly below
                            // prevPos is used, and the walk stops at the first such segment.
                            if (y0 < prevPos && y1 > prevPos) {
                                if (x1 == x0) {
                                    edgePos = x0;
                                } else {
                                    // Linear interpolation: for the segment from (0, 0) to (10,
                                    // 20) and prevPos 5, m = 2 and the x found is 0 + 5 / 2 = 2.5.
                                    // A vertical segment uses its x directly, which avoids
                                    // dividing by a zero x-difference.
                                    double m = (y1 - y0) / (x1 - x0);
                                    double y = prevPos - y0;
                                    edgePos = x0 + (y / m);
                                }
                                break;
                            }
                        }
                        prevBend = currBend;
                    }

                    // Every out-edge of a first port node gets a stored value, but getPosition
                    // reads it only for marked edges.
                    nodeMap.setDouble(e, edgePos);
                }
            }
        }
    }


    /**
     * Stored in the router's node numbering for helper nodes; moveSubtree and fixEdgeOrder use an
     * instanceof test on it to find the original edge a helper stands for.
     */
    static class EdgeEndWrapper {

        private final Edge edge;

        /**
         * Creates a new <code>EdgeEndWrapper</code> object.
         */
        public EdgeEndWrapper(Edge edge) {
            super();
            this.edge = edge;
        }


        public Edge getEdge() {
            return edge;
        }
    }

    /**
     * Holds one flag and two edges; getEdge(true) returns the first edge and getEdge(false) the
     * second.
     */
    static class EdgeSides {

        private final boolean flag;
        private final Edge first;
        private final Edge second;

        /**
         * Creates an instance of this class.
         */
        public EdgeSides(boolean flag, Edge first, Edge second) {
            super();
            this.flag = flag;
            this.first = first;
            this.second = second;
        }

        public boolean getFlag() {
            return flag;
        }

        public Edge getEdge(boolean first) {
            return first ? this.first : this.second;
        }
    }

    /**
     * Passes each compared edge through the router's computeEdgeRouting before calling the wrapped
     * comparator, so that comparator sees the mapped edges rather than the ones being sorted.
     */
    private static final class MappedComparator implements Comparator<Object> {

        private final OrthogonalRouter router;

        private final Comparator<Object> comparator;

        /**
         * Creates a new MappedComparator-object.
         */
        public MappedComparator(OrthogonalRouter nodeLabeler, Comparator<Object> comparator) {
            this.router = nodeLabeler;
            this.comparator = comparator;
        }

        @Override
        public final int compare(Object object0, Object object1) {
            Edge e0 = router.computeEdgeRouting((Edge) object0);
            Edge e1 = router.computeEdgeRouting((Edge) object1);
            return comparator.compare(e0, e1);
        }
    }

    /**
     * Wraps a provider so that any key for which it returns null maps to the key itself.
     */
    private static final class KeyFallbackMapper extends DefaultReader {

        /**
         * The underlying key provider.
         */
        private final Reader reader;

        /**
         * Creates a new KeyFallbackMapper-object.
         */
        public KeyFallbackMapper(Reader reader) {
            this.reader = reader;
        }

        @Override
        public Object read(Object key) {
            Object result = reader.read(key);
            return result == null ? key : result;
        }

    }

}
