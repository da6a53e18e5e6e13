package app.bus.routing;

import app.layout.ChainLink;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.LayoutAlgorithm;
import app.layout.Layouter;
import app.layout.NodeBounds;
import app.graph2.Accessors;
import app.graph2.Bucket;
import app.graph2.CachedState;
import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Rectangle2;
import app.graph2.Sorting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A layout algorithm wrapper for OrthogonalEdgeRouter instances. It is only applied when the router
 * covers all edges and the graph has at least as many nodes plus edges as the search limit.
 */
class OrthogonalEdgeLayouter extends ChainLink {

    private int searchLimit = 1000;

    public OrthogonalEdgeLayouter(Layouter coreLayouter) {
        super(null);
        setNext(coreLayouter);
    }

    public int getSearchLimit() {
        return searchLimit;
    }

    public void setSearchLimit(int searchLimit) {
        this.searchLimit = searchLimit;
    }

    @Override
    public void layout(@Nonnull Graph graph) {
        // finds the orthogonal edge router in our layouter chain
        OrthogonalRouterLayouter router = findEdgeRouter();
        if (router == null) {
            throw new IllegalStateException("No OrthogonalEdgeRouter in coreLayouter");
        }

        // for small graphs or when this is not desired we directly run the core layouter
        if (!shouldRoute(graph, router)) {
            getNext().layout(graph);
            return;
        }

        // we will work with three sets of nodes:
        // * b) nodes in edges that should have routes (active nodes)
        // we will temporarily delete:
        // * a) edges that should not be laid out
        // * c) nodes not involved in any of the edges

        // lane labels of the nodes
        NodeMap involved = graph.createNodeMap();

        // find a number of lanes to use for bucket assignment
        int lanes = Integer.MAX_VALUE;
        // The start goal is a quarter of the search limit, capped at 200. With the default limit
        // of 1000 this gives 250, capped to 200. The loop then tries 200, 400, 800 and 1600, and
        // stops once the goal passes 2000.
        int startLaneGoal = Math.min(getSearchLimit() / 4, 200);
        int bestLaneGoal = startLaneGoal;
        CachedState cached = CachedState.of(graph);
        int laneGoal = startLaneGoal;
        while (laneGoal <= Math.max(startLaneGoal, 2000)) {
            // Each trial must start from a fresh cached state so that earlier trials don't bias
            // the bucket counts.
            cached.reset(); // pretend that buckets start from scratch
            int l = countLanes(graph, involved, laneGoal);
            // countLanes always returns at least 1, even for an empty graph, so this division
            // cannot be by zero.
            int d = graph.nodeCount() / l;
            Set<?> sweepSet = findBestSweepSet(graph, involved);
            if (sweepSet != null) {
                // Only a trial with a strictly smaller sweep set replaces the current best, so on
                // a tie the earlier, smaller goal wins.
                if (sweepSet.size() < lanes && d < lanes) {
                    lanes = sweepSet.size();
                    bestLaneGoal = laneGoal;
                }
            }

            laneGoal *= 2;
        }

        // The involved map still holds the labels from the last trial, so it is relabelled with
        // the best goal. lanes becomes the number of labels, numbered from 0.
        lanes = countLanes(graph, involved, bestLaneGoal);
        Set<?> sweepSet = findBestSweepSet(graph, involved);

        // endpoints of the edges about to be routed
        NodeMap affectedNodes = graph.createNodeMap();
        EdgeMap activeEdges = graph.createEdgeMap();

        // find edges to update that need re-inserting
        final ElementSet edgesAffected = new ElementSet();
        final NodeList2 nodesAffected = new NodeList2();
        for (EdgeIterator ei = graph.edges(); ei.hasNext(); ei.advance()) {
            final Edge edge = ei.edge();
            // An edge is active only when its endpoints carry different lane labels.
            if (involved.readInt(edge.source()) != involved.readInt(edge.target())) {
                activeEdges.set(edge, true);
                edgesAffected.add(edge);
                affectedNodes.set(edge.source(), true);
                affectedNodes.set(edge.target(), true);
            }
        }

        // find all edges that are not being routed
        NodeGroup idleEdges = new NodeGroup(graph);
        for (EdgeIterator ei = graph.edges(); ei.hasNext(); ei.advance()) {
            if (!activeEdges.readBoolean(ei.edge())) {
                idleEdges.deleteEdge(ei.edge());
            }
        }

        // find all nodes that have no edges involved
        NodeGroup idleNodes = new NodeGroup(graph);
        for (NodeIterator ni = graph.nodes(); ni.hasNext(); ni.advance()) {
            if (!affectedNodes.readBoolean(ni.node())) {
                idleNodes.removeNodeAndEdges(ni.node());
            }
        }

        // put all sweeps into the graph as dummies, we will use them in the edge routing algorithm
        // then delete them afterwards again
        List<Node2> sweepNodes = null;
        if (sweepSet != null) {
            sweepNodes = new ArrayList<>(sweepSet.size());
            for (Object elem : sweepSet) {
                final Rectangle2 r = (Rectangle2) elem;
                // Each sweep rectangle becomes a dummy node of the same size and position, so the
                // core layouter treats that region as occupied.
                final Node2 newNode = graph.newNode();
                sweepNodes.add(newNode);
                graph.setSize(newNode, r.getWidth(), r.getHeight());
                graph.setLocation(newNode, r.getX(), r.getY());
            }
        }

        // route all affected edges
        getNext().layout(graph);

        // we delete all these sweeps again
        if (sweepNodes != null) {
            // The dummies are deleted right after the full pass, so they never take part in the
            // per-lane passes below.
            for (Node2 v : sweepNodes) {
                graph.removeNode(v);
            }
        }

        // reinsert all nodes that are no longer part of any edge
        idleNodes.unhideAll();
        idleEdges.unhideAll();

        // backup current scope and set it to what we desire
        final byte oldScope = (byte) router.getScope().getValue();
        final Object oldPropertyKey = router.getSelectionKey();
        Reader oldMovingProperty = graph.getProperty(oldPropertyKey);

        // During the lane passes the router only routes the edges that the full pass left out (the
        // edges within one lane), exposed under the router's own property key.
        router.setScope(RoutingScope.ROUTE_AFFECTED_EDGES);
        graph.addDataProvider(oldPropertyKey, Accessors.negate(activeEdges));


        // bucketize the graph by the assigned lanes
        final Bucket bakets = new Bucket(graph, involved);
        bakets.addAllNodes();
        final NodeList2 outerEdgeNodes = new NodeList2();
        final ElementSet insideBoxEdges = new ElementSet();
        // Labels run from 0 to lanes - 1, so each lane is activated exactly once.
        for (int i = 0; i < lanes; ++i) {
            Integer lane = i;
            bakets.pruneFor(lane);

            // for the current subset of affected edges we get all inside edges in outer edges
            collectEdgesInRegion(insideBoxEdges, outerEdgeNodes, edgesAffected, graph);

            // run the core layouter on the active lane
            getNext().layout(graph);

            // reinsert removed nodes
            reinsertEdges(insideBoxEdges, outerEdgeNodes, graph);

            bakets.removeAllFor(lane);
        }
        bakets.clear();

        // restore old moving property
        if (oldMovingProperty != null) {
            graph.addDataProvider(oldPropertyKey, oldMovingProperty);
        } else {
            graph.removeDataProvider(oldPropertyKey);
        }

        // restore old scope and release resources
        router.setScope(RoutingScope.fromValue(oldScope));

        // These maps came from graph.nodeMap() and graph.edgeMap(), so they are handed back to the
        // graph here.
        graph.disposeEdgeMap(activeEdges);
        graph.disposeNodeMap(affectedNodes);
        graph.disposeNodeMap(involved);
    }

    /**
     * Finds the first occurrence of OrthogonalEdgeRouter in our layouter chain.
     *
     * @return first OrthogonalEdgeRouter found in chain or null
     */
    OrthogonalRouterLayouter findEdgeRouter() {
        Layouter coreLayouter = getNext();
        // The walk stops at the first layouter that is not a LayoutAlgorithm, because only those
        // expose getNext().
        while (coreLayouter instanceof LayoutAlgorithm) {
            if (coreLayouter instanceof OrthogonalRouterLayouter) {
                return (OrthogonalRouterLayouter) coreLayouter;
            }
            coreLayouter = ((LayoutAlgorithm) coreLayouter).getNext();
        }

        return null;
    }

    /**
     * Reinserts all removed edges and their removed nodes into the graph.
     *
     * @param edges removed edges
     * @param nodes removed nodes
     * @param graph underlying graph handle
     */
    void reinsertEdges(ElementSet edges, NodeList2 nodes, Graph graph) {
        // Both lists are drained, so they are empty when this returns and can be reused for the
        // next lane.
        while (!edges.isEmpty())
            graph.removeEdge((Edge) edges.removeHead());

        while (!nodes.isEmpty())
            graph.removeNode((Node2) nodes.removeHead());
    }

    /**
     * Collects all whitelisted edges with a path point inside a rectangular region around the graph's
     * nodes and removes them from the graph together with their unowned endpoint nodes. Unowned
     * endpoint nodes whose bounds intersect the region are removed as well.
     *
     * @param edges removed edges
     * @param nodes removed nodes
     * @param edgeWhitelist whitelist of edges that can cross and be collected
     * @param graph graph reference for manipulation
     */
    void collectEdgesInRegion(ElementSet edges, NodeList2 nodes,
                              ElementSet edgeWhitelist, Graph graph) {
        // setup a scratch buffer, Rectangle2 is mutable
        final Rectangle2 scratch = new Rectangle2();

        // compute the bounds of all nodes, enlarged by 10 on each side
        edges.clear();
        nodes.clear();
        // The box is the union of all node bounds, grown by 10 on every side. Bounds spanning x
        // from 0 to 100 become -10 to 110, which is a width increase of 20.
        final Rectangle2 box = GraphUtils.collectBounds(graph, graph.nodes(), new ElementSet().edges(), false);
        box.setRect(box.getX() - 10, box.getY() - 10, box.getWidth() + 20, box.getHeight() + 20);

        // filter edges
        for (final EdgeIterator ei = edgeWhitelist.newIterator(); ei.hasNext(); ei.advance()) {
            // test for crossing edges against the larger rectangle
            final Edge edge = ei.edge();
            Cursor2 pathIt = graph.getRoute(edge).cursor();
            for (;pathIt.hasNext(); pathIt.advance()) {
                Point testPoint = (Point)pathIt.current();
                boolean contained = box.contains(testPoint.x, testPoint.y);
                if (contained) {
                    edges.add(edge);
                    // Only endpoints without an owner are removed together with the edge. Owned
                    // endpoints stay in the graph.
                    if (edge.source().getGraph() == null) {
                        graph.reinsertNode(edge.source());
                        nodes.add(edge.source());
                    }

                    if (edge.target().getGraph() == null) {
                        graph.reinsertNode(edge.target());
                        nodes.add(edge.target());
                    }

                    graph.reinsertEdge(edge);
                    // The loop stops after the first contained path point, so each edge is added
                    // and removed at most once here.
                    break;
                }
            }

            // remove endpoint nodes whose bounds intersect the rectangle
            final NodeBounds sourceBounds = graph.getNodeBounds(edge.source());
            // The scratch rectangle is reused for both endpoints to avoid allocating a new one per
            // edge.
            scratch.setRect(sourceBounds.getX(), sourceBounds.getY(),
                    sourceBounds.getWidth(), sourceBounds.getHeight());
            if (edge.source().getGraph() == null && box.intersects(scratch)) {
                graph.reinsertNode(edge.source());
                nodes.add(edge.source());
            }

            final NodeBounds targetBounds = graph.getNodeBounds(edge.target());
            scratch.setRect(targetBounds.getX(), targetBounds.getY(),
                              targetBounds.getWidth(), targetBounds.getHeight());
            if (edge.target().getGraph() == null && box.intersects(scratch)) {
                graph.reinsertNode(edge.target());
                nodes.add(edge.target());
            }
        }
    }

    /**
     * Assigns lane labels to all nodes by recursively halving the node set along alternating axes.
     *
     * @return number of lanes used
     */
    int countLanes(Graph graph, NodeMap activeNodes, int maxSearchBucket) {
        // The array is sorted in place range by range, so its final order is the lane order.
        final Node2[] nodes = graph.nodeArray();

        // setup two comparator for creating two partitions
        Comparator<Object> xDirCmp = new AxisComparator(graph, true);
        Comparator<Object> yDirCmp = new AxisComparator(graph, false);

        return assignLanes(activeNodes, maxSearchBucket, nodes, 0, nodes.length, xDirCmp, yDirCmp, true, 0);
    }

    /**
     * Recursive distribution of node subsets into buckets or labels.
     *
     * @param bucketLabels bucket label assignment reader
     * @param maxNodesPerLane node number search limit
     * @param nodes array of nodes to assign to a bucket
     * @param start start index into array instance
     * @param end end index into array instance
     * @param xDirCmp x comparator
     * @param yDirCmp y comparator
     * @param sortByXDir flag indicating if we sort by x first
     * @param label label to use for the next bucket
     * @return number of used labels or buckets
     */
    int assignLanes(NodeMap bucketLabels, int maxNodesPerLane, Node2[] nodes, int start, int end,
                    Comparator<Object> xDirCmp, Comparator<Object> yDirCmp, boolean sortByXDir, int label) {
        // Recursion stops once the range holds at most maxNodesPerLane nodes, since end - start -
        // 1 < max means count <= max. With a limit of 200, a range of 200 nodes gets a single
        // label. An empty range also ends here and still uses up one label. The return value is
        // the next free label.
        if (end - start - 1 < maxNodesPerLane) {
            for (int i = start; i < end; ++i)
                bucketLabels.set(nodes[i], label);
            return label + 1;
        }

        // sort nodes in the current range by current axes comparator
        Sorting.sortArrayRange(nodes, start, end, sortByXDir ? xDirCmp : yDirCmp);

        // two partitions of the current set are computed by sorting the current subset twice
        label = assignLanes(bucketLabels, maxNodesPerLane, nodes, start, start + ((end - start - 1) / 2),
                xDirCmp, yDirCmp, !sortByXDir, label);
        // The split point is start + (n - 1) / 2. For 401 nodes starting at 0 the first half is
        // [0, 200) and the second is [200, 401). Each level switches the sort axis, and the label
        // is passed along so labels stay consecutive from the value given.
        return assignLanes(bucketLabels, maxNodesPerLane, nodes, start + ((end - start - 1) / 2),
                end, xDirCmp, yDirCmp, !sortByXDir, label);
    }

    double averageNodeSize(Graph g) {
        // An empty graph returns 0, which avoids dividing by a node count of zero.
        if (g.isEmpty()) {
            return 0;
        }

        double size = 0.0;
        for (NodeIterator ni = g.nodes(); ni.hasNext(); ni.advance()) {
            size += g.getWidth(ni.node()) + g.getHeight(ni.node());
        }

        // The sum adds width plus height for every node, so it is divided by twice the count. For
        // nodes of 10x20 and 30x40 this gives (30 + 70) / 4 = 25.
        size /= (2.0 * g.nodeCount());
        return size;
    }

    @SuppressWarnings("unchecked")
    Set<Object> findBestSweepSet(Graph g, Reader activeNodes) {
        Set<?> sweepSet = null;
        final double averageSize = averageNodeSize(g);
        double cellSize = averageSize;

        // setup a boolean property map for marking affected nodes used in space partitioning
        NodeMap spaceNodes = g.createNodeMap();
        for (EdgeIterator ei = g.edges(); ei.hasNext(); ei.advance()) {
            Edge e = ei.edge();
            // The marking uses the same rule as route(): endpoints with different labels belong to
            // an edge that will be routed.
            if (activeNodes.readInt(e.source()) != activeNodes.readInt(e.target())) {
                // the edge has to be routed, mark its endpoints
                spaceNodes.set(e.source(), true);
                spaceNodes.set(e.target(), true);
            }
        }

        // start with a cell size matching the average node size
        sweepSet = collectGridCells(g, spaceNodes, cellSize);
        // A null result at the starting cell size means there are no unmarked-node sweeps at all,
        // so no other size is tried.
        if (sweepSet == null) {
            return null;
        }
        double sweepSize = cellSize;
        double minSweepSize = sweepSet.size();

        // halve the cell size down to a lower limit of 10
        for (cellSize = cellSize / 2.0; cellSize > 10; cellSize /= 2.0) {
            Set<?> newSet = collectGridCells(g, spaceNodes, cellSize);
            if (newSet != null && newSet.size() < minSweepSize) {
                sweepSize = cellSize;
                minSweepSize = newSet.size();
            }
        }

        // double the cell size, starting from the average node size, up to a limit of 1000
        for (cellSize = 2.0 * averageSize; cellSize < 1000; cellSize *= 2) {
            Set<?> newSet = collectGridCells(g, spaceNodes, cellSize);
            if (newSet != null && newSet.size() < minSweepSize) {
                sweepSize = cellSize;
                minSweepSize = newSet.size();
            }
        }

        // re-obtain the set of best cell size
        sweepSet = collectGridCells(g, spaceNodes, sweepSize);
        return (Set) sweepSet;
    }

    /**
     * Returns the merged sweep regions of the nodes that are not marked, measured against the grid
     * cells occupied by the marked nodes.
     *
     * @param g input graph
     * @param n marks the active nodes
     * @param l grid cell size
     * @return set of rectangles or null if there are none
     */
    Set<Object> collectGridCells(Graph g, Reader n, double l) {
        final Set<Object> sweeps = new HashSet<>();
        final Set<Rectangle2> occupiedCells = new HashSet<>();
        final Rectangle2 rect = new Rectangle2();
        boolean contains = false;
        double x = 0;
        double y = 0;
        double xCursor = 0;
        double yCursor = 0;
        double w = 0;
        double h = 0;

        // while iterating the graph nodes an integral range from (x, y) to (x+w, y+h) is computed
        for (NodeIterator ni = g.nodes(); ni.hasNext(); ni.advance()) {
            Node2 v = ni.node();
            if (n.readBoolean(v)) {
                x = g.getX(v);
                y = g.getY(v);
                w = g.getWidth(v);
                h = g.getHeight(v);
                // The start is snapped down to the grid: x = 37 with l = 10
                // gives 30, and x = -5 snaps to -10.
                xCursor = Math.floor(x / l) * l;

                // Cells are stepped until they pass the far edge x + w, so a partly covered last
                // cell is still counted.
                for (; xCursor < x + w; xCursor += l) {
                    yCursor = Math.floor(y / l) * l;

                    for (; yCursor < y + h; yCursor += l) {
                        rect.setRect(xCursor, yCursor, l, l);
                        contains = occupiedCells.contains(rect);
                        if (!contains) {
                            // rect is reused on every iteration, so a copy is stored.
                            occupiedCells.add(rect.copy());
                        }
                    }
                }
            }
        }

        // collect sweep regions for the nodes that are not marked
        for (NodeIterator ni = g.nodes(); ni.hasNext(); ni.advance()) {
            Node2 v = ni.node();
            if (!n.readBoolean(v)) {
                x = g.getX(v);
                y = g.getY(v);
                w = g.getWidth(v);
                h = g.getHeight(v);
                xCursor = Math.floor(x / l) * l;

                cells:
                for (; xCursor < x + w; xCursor += l) {
                    yCursor = Math.floor(y / l) * l;
                    for (; yCursor < y + h; yCursor += l) {
                        rect.setRect(xCursor, yCursor, l, l);
                        contains = occupiedCells.contains(rect);
                        if (contains) {
                            // the node reaches into an occupied cell, so its whole bounds become a sweep
                            rect.setRect(x, y, w, h);
                            sweeps.add(rect.copy());
                            break cells;
                        }

                        if (!sweeps.contains(rect)) {
                            // alloc a new rectangle since rect is used in further iterations
                            sweeps.add(rect.copy());
                        }
                    }
                }
            }
        }

        // Callers test for null rather than for an empty set.
        if (sweeps.isEmpty()) {
            return null;
        }

        // merge sweeps sorted by y, then x
        Rectangle2[] allSweeps =
                sweeps.toArray(new Rectangle2[sweeps.size()]);
        Sorting.sortArrayWith(allSweeps, new YThenXComparator());

        Rectangle2 rect2;
        // rect3 is the head of the current run and keeps growing while neighbouring rectangles
        // match it.
        Rectangle2 rect3 = allSweeps[0];
        for (int i = 1; i < allSweeps.length; ++i) {
            rect2 = allSweeps[i];

            if (rect3.getMaxY() == rect2.getMinY()
                    && rect3.getMinX() == rect2.getMinX()
                    && rect3.getMaxX() == rect2.getMaxX()) {
                // rect3 will be maximized by rect2
                sweeps.remove(rect3);
                sweeps.remove(rect2);

                // perform a vertical fusion on rect3
                rect3.setRect(rect3.getX(), rect3.getY(), rect3.getWidth(), rect3.getHeight()
                        + rect2.getHeight());
                sweeps.add(rect3);
            } else {
                rect3 = rect2;
            }
        }

        // merge sweeps sorted by x, then y
        allSweeps =
                sweeps.toArray(new Rectangle2[sweeps.size()]);
        Sorting.sortArrayWith(allSweeps, new XThenYComparator());
        rect3 = allSweeps[0];
        for (int i = 1; i < allSweeps.length; ++i) {
            rect2 = allSweeps[i];

            if (rect3.getMaxX() == rect2.getMinX()
                    && rect3.getMinY() == rect2.getMinY()
                    && rect3.getMaxY() == rect2.getMaxY()) {
                // rect3 will be maximized by rect2
                sweeps.remove(rect3);
                sweeps.remove(rect2);

                // perform a horizontal fusion on rect3
                rect3.setRect(rect3.getX(), rect3.getY(), rect3.getWidth()
                        + rect2.getWidth(), rect3.getHeight());
                sweeps.add(rect3);
            } else {
                rect3 = rect2;
            }
        }

        return sweeps;
    }

    boolean shouldRoute(Graph graph, OrthogonalRouterLayouter router) {
        // Both scope values are compared after narrowing to byte, the same form used when saving
        // and restoring the scope.
        if ((byte)router.getScope().getValue() != (byte)RoutingScope.ROUTE_ALL_EDGES.getValue()) {
            return false;
        }

        // With the default limit of 1000, a graph needs at least 1000 nodes plus edges before the
        // lane routing runs.
        if (graph.nodeCount() + graph.edgeCount() < getSearchLimit()) {
            return false;
        }

        return true;
    }

    /**
     * Orders nodes by one axis and breaks ties on the other, so equal positions on the primary
     * axis still sort deterministically.
     */
    static class AxisComparator implements Comparator<Object> {

        Graph graph;
        boolean horizontal;

        AxisComparator(Graph g, boolean horizontal) {
            this.graph = g;
            this.horizontal = horizontal;
        }

        @Override
        public int compare(Object a, Object b) {
            int result = horizontal ? Sorting.compareDoubles(graph.getX((Node2) a), graph.getX((Node2) b))
                    : Sorting.compareDoubles(graph.getY((Node2) a), graph.getY((Node2) b));

            if (result == 0) {
                result = !horizontal ? Sorting.compareDoubles(graph.getX((Node2) a), graph.getX((Node2) b))
                        : Sorting.compareDoubles(graph.getY((Node2) a), graph.getY((Node2) b));
            }

            return result;
        }
    }

    private static final class XThenYComparator implements Comparator<Object> {

        @Override
        public final int compare(Object a, Object b) {
            Rectangle2 x = (Rectangle2) a, y = (Rectangle2) b;
            int result = Sorting.compareDoubles(x.getX(), y.getX());
            if (result == 0) {
                result = Sorting.compareDoubles(x.getY(), y.getY());
            }
            return result;
        }
    }

    private static final class YThenXComparator implements Comparator<Object> {

        @Override
        public final int compare(Object a, Object b) {
            Rectangle2 x = (Rectangle2) a, y = (Rectangle2) b;
            int result = Sorting.compareDoubles(x.getY(), y.getY());
            if (result == 0) {
                result = Sorting.compareDoubles(x.getX(), y.getX());
            }
            return result;
        }
    }
}
