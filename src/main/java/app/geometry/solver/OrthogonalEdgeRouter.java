/*
 * Pushes groups of nodes toward a side of the configured bounds and keeps the trial that rates
 * best, repeating while sides remain, time is left and a round applies a side. layout builds
 * component keys and group infos, and keeps straight edges whose ends lack a shared component key
 * for rerouting while deleting other bendable edges. It then tries sides through routeBest,
 * removes the row nodes, commits rows and columns, and restores saved edge ends. routeBest
 * snapshots centers into RouteNode wrappers, grows and shifts a selection per side, rejects trials
 * with new unlinked pairs, rates the rest with routeCost and restores the snapshot. wrapperMap and
 * the saved edge maps are instance state shared across these calls.
 */
package app.geometry.solver;

import app.layout.PointList;
import app.layout.LayoutAlgorithm;
import app.layout.Layouter;
import app.layout.Graph;
import app.layout.Alignment;
import app.bus.routing.RoutingScope;
import A.A.A.C.L.penalty.Settings;
import app.graph2.Edge;
import app.graph2.DefaultReader;
import app.graph2.Reader;
import app.graph2.ElementSet;
import app.graph2.EdgeIterator;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.NodeGroup;
import app.graph2.NodeSpacing;
import app.graph2.Node2;
import app.graph2.Guard;
import app.graph2.Extent;
import app.graph2.Point;
import app.graph2.Rect;
import app.graph2.EdgeMap;
import app.graph2.LineSegment;
import app.graph2.Factory;
import app.graph2.Sorter;
import app.graph2.Boundable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Layout stage that moves nodes towards the sides of the layout bounds and
 * reroutes the affected edges.
 */
class OrthogonalEdgeRouter implements Layouter {

    /** The layout specification. */
    private final FillAreaLayout config;

    /** Associative array: edges -> specifications. */
    private EdgeMap nodeMap;

    /** Saved end points of the collected edges, restored by restoreEdges. */
    private EdgeMap startX;
    /**
     * Target offsets of the collected edges, paired with startX which holds the source offsets;
     * both are created on the first collected edge and released by restoreEdges.
     */
    private EdgeMap startY;
    /**
     * Maps each node to its RouteNode; syncWrappers creates it only while it is null, and layout
     * releases and nulls it at the end.
     */
    private NodeMap wrapperMap;

    /**
     * The same RouteNode objects as wrapperMap, in the container that Sorter.sort walks in
     * syncWrappers and settleWrappers.
     */
    private Guard wrappers;
    /**
     * Edges kept by gatherEdges for rerouting; SelectedFilter answers by membership in it, and it
     * is null when nothing was kept or after restoreEdges.
     */
    private HashSet selectedWrappers;

    /**
     * Creates a new router.
     *
     * @param config the layout specification
     */
    OrthogonalEdgeRouter(FillAreaLayout config) {
        this.config = config;
    }

    /**
     * Runs the steps in a fixed order: keys and groups come first because gatherEdges and
     * filterNodes read componentKeys and groupMap. Sides are tried after the items are handled and
     * the rows are built. Cleanup then removes row nodes before rows and columns are committed,
     * detaches items before the saved edge ends are restored, and prepares edge infos before the
     * group infos finish.
     */
    @Override
    public void layout(Graph graph) {
        // groupMap maps nodes to MathUtil.GroupInfo and is read by filterNodes; nodeMap is read
        // per edge by findSpec and is handed to buildGroups and the row builders.
        NodeMap groupMap = Factory.createSourceReadable();
        nodeMap = Factory.createSourceProperty();
        NodeMap componentKeys = Factory.createSourceReadable();
        // componentKeys gets its keys from the configured component strategy; sharesEndpoint
        // compares them and expandNodes receives them.
        MathUtil.assignKeys(graph, (byte) config.getComponentStrategy().getCode(),
                FillAreaLayout.COMPONENT_ID_KEY, componentKeys);
        MathUtil.GroupInfo[] groupInfos = MathUtil.buildGroups(graph, groupMap,
                nodeMap, config.getSpacing());
        String tag = FieldNames.tag();
        boolean alignEdges = config.isAlignNodes();
        String mark = tag;
        MathUtil.EdgeInfo[] edgeInfos;
        try {
            // Edge infos exist only when node alignment is on; the later prepare pass checks the
            // same flag, so a null array is not indexed there.
            edgeInfos = alignEdges ? MathUtil.collectEdgeInfos(graph) : null;
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }
        NodeGroup groups = new NodeGroup(graph);
        // Runs after componentKeys is filled because sharesEndpoint reads it; edges it does not
        // keep are deleted through groups, whose pending work is flushed after routing.
        gatherEdges(graph, groups, componentKeys);
        MathUtil.ItemInfo[] itemInfos = MathUtil.buildItems(graph, edgeInfos, componentKeys);
        int i = 0;
        // Skippable items are left alone; with mark null a processable item only gets
        // componentKeys assigned and is not attached, and any other item is attached to the graph
        // and groups.
        while (i < itemInfos.length) {
            handled: {
                try {
                    if (MathUtil.isSkippable(itemInfos[i])) {
                        break handled;
                    }
                    if (MathUtil.isProcessable(itemInfos[i])) {
                        itemInfos[i].assign(componentKeys);
                        if (mark == null) {
                            break handled;
                        }
                    }
                    itemInfos[i].attach(graph, groups, componentKeys);
                } catch (IllegalArgumentException e) {
                    throw rethrow(e);
                }
            }
            i++;
            if (mark != null) {
                break;
            }
        }
        // Rows are built after the items are handled; rowNodes lists nodes that take part in
        // routing as ordinary graph nodes and are removed once routing ends.
        Node2[][] rows = MathUtil.buildNodeRows(graph, nodeMap, config.getSpacing());
        NodeList2 rowNodes = MathUtil.buildNodeList(graph, nodeMap, rows, config.getSpacing());
        // routeBest removes the side it applies from this list, so each successful round shortens
        // it by one.
        ArrayList sides = config.getSideOrder();
        boolean active = true;
        do {
            try {
                // Routing stops when the last call applied no side, when no sides remain, or when
                // the time is up.
                if (!active || sides.isEmpty() || !config.hasRemainingTime()) {
                    break;
                }
            } catch (IllegalArgumentException e) {
                throw rethrow(e);
            }
            active = routeBest(graph, sides, groupMap, componentKeys);
        } while (mark == null);
        // Row nodes are removed here, before rows and columns are committed and before pending
        // group work is flushed.
        NodeIterator cursor = rowNodes.nodes();
        while (true) {
            if (cursor.hasMore()) {
                try {
                    graph.removeNode(cursor.node());
                    cursor.advance();
                    if (mark != null) {
                        break;
                    }
                    continue;
                } catch (IllegalArgumentException e) {
                    throw rethrow(e);
                }
            }
            MathUtil.commitRows(rows, graph);
            MathUtil.commitColumns(rows, graph);
            groups.flushPending();
            break;
        }
        int itemIndex = 0;
        while (true) {
            if (itemIndex < itemInfos.length) {
                try {
                    // Items detach without a map; only after that does restoreEdges put back the
                    // padding saved in gatherEdges.
                    itemInfos[itemIndex].detach((NodeMap) null);
                    itemIndex++;
                    if (mark != null) {
                        break;
                    }
                    continue;
                } catch (IllegalArgumentException e) {
                    throw rethrow(e);
                }
            }
            restoreEdges(graph);
            break;
        }
        // With mark null, these two loops first prepare edge infos in order when alignment is on,
        // then reset index and finish group infos in order; pending switches the second loop
        // between reading the bound and finishing one info.
        int index = 0;
        int current = 0;
        int count = 0;
        boolean pending;
        while (true) {
            prepared: {
                if (alignEdges) {
                    current = index;
                    count = edgeInfos.length;
                    if (mark != null) {
                        pending = true;
                        break;
                    }
                    if (current >= count) {
                        break prepared;
                    }
                    edgeInfos[index].prepare(graph);
                    index++;
                    if (mark != null) {
                        break prepared;
                    }
                    continue;
                }
            }
            index = 0;
            pending = false;
            break;
        }
        while (true) {
            if (pending) {
                finished: {
                    if (current >= count) {
                        break finished;
                    }
                    groupInfos[index].finish();
                    index++;
                    if (mark != null) {
                        return;
                    }
                    if (mark != null) {
                        break finished;
                    }
                    pending = false;
                    continue;
                }
                // wrapperMap survives across routeBest rounds so the links from the first
                // syncWrappers stay the reference; releasing and nulling it makes the next layout
                // call build fresh wrappers.
                if (wrapperMap != null) {
                    graph.releaseNodeMap(wrapperMap);
                    wrapperMap = null;
                }
                return;
            }
            current = index;
            count = groupInfos.length;
            pending = true;
        }
    }

    /**
     * Tries every remaining side, rates the resulting layouts and applies the best one.
     *
     * @param graph the graph
     * @param sides the alignment sides
     * @param groupMap the group infos of the nodes
     * @param componentKeys the component keys
     * @return <code>true</code> if a side was applied
     */
    private boolean routeBest(Graph graph, ArrayList sides,
                NodeMap groupMap, NodeMap componentKeys) {
        // Snapshots centers and boxes before any side is tried; the restore loop after each trial
        // returns nodes to these centers, so trials start from the same layout.
        syncWrappers(graph);
        NodeMap solution = null;
        String tag = FieldNames.tag();
        // Any finite cost beats this start value, so the first rated trial becomes the best even
        // with a cost of zero.
        double bestCost = -Double.MAX_VALUE;
        String mark = tag;
        Alignment bestSide = null;
        double margin = config.getGridSpacing();
        double aspect;
        int factor;
        try {
            // The step size grows with margin and spacing but never drops below 5. With margin 3
            // and spacing 10, aspect is 10, so offset is 20 while time remains and 50 otherwise.
            aspect = Math.max(5.0, Math.max(margin, config.getSpacing()));
            factor = config.hasRemainingTime() ? 2 : 5;
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }
        // offset is the overlapGap passed to nodesInRange, widening the band in which untouched
        // nodes count as blocking the shifted selection.
        double offset = aspect * factor;
        // May be null; filterNodes checks for null before reading the fixed flag.
        Reader fixedRead = graph.getReader(FillAreaLayout.FIXED_NODE_KEY);
        int index = 0;
        nextSide:
        while (index < sides.size()) {
            Alignment side = (Alignment) sides.get(index);
            boolean leftSide = Alignment.LEFT.equals(side);
            if (mark != null) {
                return leftSide;
            }
            // flipped is 1 for LEFT and UP: those sides move the selection toward smaller
            // coordinates, so the gap is measured from base to range and deltas are negative.
            int flipped = leftSide || Alignment.UP.equals(side) ? 1 : 0;
            // The selection starts from filterNodes, expanded by MathUtil.expandNodes; added
            // mirrors selected as a set for membership tests.
            NodeList2 selected = MathUtil.expandNodes(
                    filterNodes(graph, side, fixedRead, groupMap),
                    graph, side, null, componentKeys);
            HashSet added = new HashSet(selected);
            double total = 0.0;
            int direction;
            while (true) {
                // Once the selection holds as many nodes as the graph, nothing is left to push
                // against and the loop ends with the total moved so far.
                if (selected.size() < graph.nodeCount()) {
                    // range is the outline of the selection plus edges inside it; base is the
                    // outline of the remaining nodes plus edges among them, and rest collects
                    // those remaining nodes.
                    Extent range = sideRange(collectCandidates(graph, selected, added, side),
                            side.opposite());
                    HashSet rest = new HashSet();
                    Extent base = RegionGeometry.collectSideLine(collectCandidates(graph,
                            unvisitedNodes(graph, added, rest), rest, side), side.opposite(), true);
                    double distance;
                    computed: {
                        reversed: {
                            direction = flipped;
                            if (mark != null) {
                                break;
                            }
                            if (direction == 0) {
                                break reversed;
                            }
                            distance = base.gapTo(range);
                            break computed;
                        }
                        distance = range.gapTo(base);
                    }
                    // Subtracting spacing keeps that clearance: with distance 50 and spacing 10,
                    // the value 40 goes into clamp with margin, and only a positive result moves
                    // nodes.
                    double gap = MathUtil.clamp(distance - config.getSpacing(), margin);
                    if (gap > 0.0) {
                        // Example: side LEFT with gap 40 gives delta -40, so the selection moves
                        // 40 left, total becomes -40 and range shifts by the same amount.
                        double delta = flipped != 0 ? -gap : gap;
                        total += delta;
                        double dx = side.isHorizontal() ? delta : 0.0;
                        double dy = side.isHorizontal() ? 0.0 : delta;
                        MathUtil.moveNodes(selected.nodes(), graph, dx, dy);
                        range.shift(delta);
                    }
                    // Nodes reached from the shifted range within offset join the selection; if
                    // any were found the loop measures again, so the selection keeps growing until
                    // nothing blocks it.
                    NodeList2 problem = nodesInRange(added, range, graph, side.opposite(), offset);
                    NodeList2 additional = MathUtil.expandNodes(problem, graph, side, added, componentKeys);
                    try {
                        selected.addAll(additional);
                        added.addAll(additional);
                        if (!problem.isEmpty() && mark == null) {
                            continue;
                        }
                    } catch (IllegalArgumentException e) {
                        throw rethrow(e);
                    }
                }
                // direction records only the sign of total; 0 means nothing moved and the trial is
                // not rated.
                direction = total > 0.0 ? 1 : total == 0.0 ? 0 : -1;
                break;
            }

            evaluated: {
                moved: {
                    if (direction == 0) {
                        break evaluated;
                    }
                    // Shifting the whole graph by -total puts the selection back where it was and
                    // moves everything else the opposite way. Example: LEFT with total -40 moves
                    // all nodes 40 right.
                    if (side.isHorizontal()) {
                        MathUtil.moveNodes(graph.nodeCursor(), graph, -total, 0.0);
                        if (mark == null) {
                            break moved;
                        }
                    }
                    MathUtil.moveNodes(graph.nodeCursor(), graph, 0.0, -total);
                }

                // A trial that brings together a pair not linked in the snapshot is discarded
                // without rating.
                if (!settleWrappers(graph)) {
                    double cost = routeCost(graph, side);
                    if (cost > bestCost) {
                        bestCost = cost;
                        bestSide = side;
                        // solution is allocated only once some trial is rated best, is overwritten
                        // by each better trial, and is released after being applied.
                        if (solution == null) {
                            solution = graph.createNodeMap();
                        }
                        NodeIterator nodes = graph.nodeCursor();
                        do {
                            if (!nodes.hasMore()) {
                                break;
                            }
                            solution.set(nodes.node(), graph.getCenter(nodes.node()));
                            nodes.advance();
                            if (mark != null) {
                                continue nextSide;
                            }
                        } while (mark == null);
                    }
                }
            }

            // restore the node positions from before this side was tried
            NodeIterator nodes = graph.nodeCursor();
            while (true) {
                if (nodes.hasMore()) {
                    RouteNode wrapper = (RouteNode) wrapperMap.read(nodes.node());
                    try {
                        graph.setCenter(nodes.node(), wrapper.getX(), wrapper.getY());
                        nodes.advance();
                        if (mark != null) {
                            break;
                        }
                        continue;
                    } catch (IllegalArgumentException e) {
                        throw rethrow(e);
                    }
                }
                index++;
                break;
            }

            if (mark != null) {
                break;
            }
        }

        // Applies the centers of the best trial and drops its side so later rounds try only the
        // remaining sides; returning false tells layout to stop.
        if (bestSide != null) {
            sides.remove(bestSide);
            NodeIterator nodes = graph.nodeCursor();
            while (nodes.hasMore()) {
                try {
                    graph.setCenter(nodes.node(), (Point) solution.read(nodes.node()));
                    nodes.advance();
                    if (mark != null) {
                        return true;
                    }
                } catch (IllegalArgumentException e) {
                    throw rethrow(e);
                }
            }

            graph.releaseNodeMap(solution);
            return true;
        }

        return false;
    }

    /**
     * Refreshes wrapper boxes from the current bounds, then lets Sorter.sort report pairs to a
     * checking ConnectVisitor. The result is true when a reported pair was not linked by the first
     * syncWrappers of this layout, so syncWrappers must have run before; routeBest calls it first.
     */
    private boolean settleWrappers(Graph graph) {
        String tag = FieldNames.tag();
        for (RouteNode wrapper : (Iterable<RouteNode>) (Iterable) wrappers) {
            wrapper.setBox(graph.getBounds(wrapper.node()));
            if (tag != null) {
                break;
            }
        }

        ConnectVisitor visitor = new ConnectVisitor(true);
        Sorter.sort(wrappers, visitor);
        return visitor.changed;
    }

    /**
     * Creates wrapperMap, wrappers and one RouteNode per node only when wrapperMap is null; later
     * calls reuse them and only refresh box and center. Only the creating call links the pairs
     * Sorter.sort reports, so these links describe the layout at the first routeBest of a layout
     * call.
     */
    private void syncWrappers(Graph graph) {
        String tag = FieldNames.tag();
        boolean created = false;
        if (wrapperMap == null) {
            wrapperMap = graph.createNodeMap();
            wrappers = new Guard();
            created = true;
        }

        NodeIterator nodes = graph.nodeCursor();
        boolean createdFlag;
        while (true) {
            if (nodes.hasMore()) {
                Node2 node = nodes.node();
                RouteNode wrapper;
                found: {
                    existing: {
                        createdFlag = created;
                        if (tag != null) {
                            break;
                        }
                        if (!createdFlag) {
                            break existing;
                        }

                        wrapper = new RouteNode(node);
                        wrapperMap.set(node, wrapper);
                        wrappers.add(wrapper);
                        if (tag == null) {
                            break found;
                        }
                    }

                    wrapper = (RouteNode) wrapperMap.read(node);
                }

                Rect box = graph.getBounds(node);
                wrapper.setBox(box);
                // The center is the middle of the box: minX 10 and width 40 give x 30.
                wrapper.setX(box.getMinX() + box.getWidth() * 0.5);
                wrapper.setY(box.getMinY() + box.getHeight() * 0.5);
                nodes.advance();
                if (tag == null) {
                    continue;
                }
            }
            createdFlag = created;
            break;
        }

        try {
            if (createdFlag) {
                Sorter.sort(wrappers, new ConnectVisitor(false));
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }
    }

    /**
     * Collects the edges without bends whose end points are not aligned. Their end points
     * are saved for a later restore; the other edges are removed from the graph.
     *
     * @param graph the graph
     * @param groups the replacement groups
     * @param components the component keys
     */
    private void gatherEdges(Graph graph, NodeGroup groups, NodeMap components) {
        // The remaining time is read once, so every edge in the walk is judged against the same
        // value.
        long remaining = config.getRemainingTime();
        String tag = FieldNames.tag();
        EdgeIterator edges = new ElementSet(graph.edgeCursor()).newIterator();
        String mark = tag;
        boolean flag;
        while (true) {
            if (edges.hasMore()) {
                Edge edge = edges.currentEdge();
                next: {
                    // Self-loops and edges that fail canBendEdge are neither kept nor deleted.
                    flag = edge.isSelfLoop();
                    if (mark != null) {
                        break;
                    }
                    if (flag) {
                        break next;
                    }

                    PointList padding = graph.getPadding((Object) edge);
                    if (!canBendEdge(graph, edge, padding)) {
                        break next;
                    }

                    // With more than 200 units of remaining time, an edge whose ends lack a shared
                    // component key is kept and its end offsets saved for restoreEdges; otherwise
                    // it is deleted through groups. The set and both maps are created on first
                    // use.
                    if (remaining > 200L && !sharesEndpoint(edge, components)) {
                        if (selectedWrappers == null) {
                            selectedWrappers = new HashSet();
                            startX = graph.createEdgeMap();
                            startY = graph.createEdgeMap();
                        }
                        selectedWrappers.add(edge);
                        startX.set(edge, padding.getSourceOffset());
                        startY.set(edge, padding.getTargetOffset());
                        if (mark == null) {
                            break next;
                        }
                    }

                    try {
                        groups.deleteEdge(edge);
                    } catch (IllegalArgumentException e) {
                        throw rethrow(e);
                    }
                }

                edges.advance();
                if (mark == null) {
                    continue;
                }
            }

            try {
                // With no kept edge selectedWrappers is still null, so the method returns without
                // rerouting; otherwise addRouteAffected reroutes the kept edges.
                if (selectedWrappers == null) {
                    return;
                }
                flag = selectedWrappers.isEmpty();
            } catch (IllegalArgumentException e) {
                throw rethrow(e);
            }
            break;
        }

        try {
            if (!flag) {
                addRouteAffected(graph);
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }
    }

    /**
     * True only when both ends map to the same non-null key object; the comparison is by identity,
     * so equal but distinct keys count as different, and a null source key gives false.
     */
    private boolean sharesEndpoint(Edge edge, NodeMap components) {
        Object sourceKey = components.read(edge.source());
        Object targetKey = components.read(edge.target());
        return sourceKey != null && sourceKey == targetKey;
    }

    /**
     * True only for an edge with no padding points whose end points EdgeRouter.isAligned does not
     * report as aligned.
     */
    private boolean canBendEdge(Graph graph, Edge edge, PointList padding) {
        try {
            if (padding.getCount() != 0) {
                return false;
            }
            if (EdgeRouter.isAligned(graph.getSourcePoint(edge), graph.getTargetPoint(edge))) {
                return false;
            }
            return true;
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }
    }

    /**
     * Reroutes the collected edges with {@link RoutingScope#ROUTE_AFFECTED_EDGES}.
     *
     * @param graph the graph
     */
    private void addRouteAffected(Graph graph) {
        // Duration, spacing and the bend, crossing and turn costs are set to zero. Only the routing
        // scope and the filter below decide which edges change.
        Settings layers = new Settings((LayoutAlgorithm) null);
        layers.setMaximumDuration(0L);
        layers.setMinNodeEdgeDistance(0.0);
        layers.setIncremental(false);
        layers.getEdgeLayoutDescriptor().setOctilinearSegmentRatio(0.0);
        layers.getEdgeLayoutDescriptor().setOctilinearSegmentLength(0.0);
        layers.getEdgeLayoutDescriptor().getPenaltySettings().setReverseCost(0.0);
        layers.getEdgeLayoutDescriptor().getPenaltySettings().setTimeLimit(0.0);
        layers.getEdgeLayoutDescriptor().getPenaltySettings().setTurnCost(0.0);
        layers.setRoutingScope(RoutingScope.ROUTE_AFFECTED_EDGES);
        // A fresh key object cannot clash with a provider already registered; the filter answers
        // true for the edges in selectedWrappers, and it is removed right after the router runs.
        layers.setNodeDataKey(new Object());
        graph.addDataProvider(layers.getNodeDataKey(), new SelectedFilter(this));
        layers.layout(graph);
        graph.removeDataProvider(layers.getNodeDataKey());
    }

    /**
     * Resets all manipulated edges to their state before gathering.
     *
     * @param graph the graph
     */
    private void restoreEdges(Graph graph) {
        String tag = FieldNames.tag();
        // startX holds source offsets and startY target offsets; each saved edge gets its padding
        // cleared before both offsets are set back. Afterwards both maps are released and
        // selectedWrappers is nulled, so a second call does nothing.
        if (selectedWrappers != null) {
            Iterator iterator = selectedWrappers.iterator();
            while (true) {
                if (iterator.hasNext()) {
                    Edge edge = (Edge) iterator.next();
                    PointList padding = graph.getPadding((Object) edge);
                    try {
                        padding.clear();
                        padding.setSourceOffset((Point) startX.read(edge));
                        padding.setTargetOffset((Point) startY.read(edge));
                        if (tag != null) {
                            break;
                        }
                        continue;
                    } catch (IllegalArgumentException e) {
                        throw rethrow(e);
                    }
                }
                graph.releaseEdgeMap(startX);
                graph.releaseEdgeMap(startY);
                break;
            }
            selectedWrappers = null;
        }
    }

    /**
     * Returns the vertical or horizontal extent of the existing candidates that lie on the given
     * side: their outline that faces the other way, toward the rest.
     * Without candidates, an unbounded extent at the side of the layout bounds is returned.
     *
     * @param candidates the existing candidates
     * @param side the side alignment
     * @return the existing extent
     */
    private Extent sideRange(List<Object> candidates, Alignment side) {
        String tag = FieldNames.tag();
        // Example: routeBest passes side.opposite(), so a LEFT trial asks for RIGHT; with bounds
        // minX 0 and width 500 and no candidates, the extent lies at 500 and spans the whole other
        // axis.
        if (candidates.isEmpty()) {
            Rect bounds = config.getBounds();
            double value;
            found: {
                if (Alignment.LEFT.equals(side)) {
                    value = bounds.getMinX();
                    if (tag == null) {
                        break found;
                    }
                }
                if (Alignment.RIGHT.equals(side)) {
                    value = bounds.getMinX() + bounds.getWidth();
                    if (tag == null) {
                        break found;
                    }
                }
                if (Alignment.UP.equals(side)) {
                    value = bounds.getMinY();
                    if (tag == null) {
                        break found;
                    }
                }
                if (Alignment.DOWN.equals(side)) {
                    value = bounds.getMinY() + bounds.getHeight();
                    if (tag == null) {
                        break found;
                    }
                }
                // Reached only for an alignment that is none of the four sides; the exception is
                // thrown, not returned.
                throw rethrow(new IllegalArgumentException());
            }
            return new Extent(-Double.MAX_VALUE, Double.MAX_VALUE, value);
        }

        // With candidates, the outline comes from RegionGeometry.collectSideLine with false, while
        // the base line in routeBest passes true.
        return RegionGeometry.collectSideLine(candidates, side.opposite(), false);
    }

    /**
     * Collects the candidates of existing elements.
     *
     * @param graph the graph
     * @param unvisited the nodes to collect
     * @param visited the visited nodes
     * @param side the alignment side
     * @return the candidates
     */
    private List<Object> collectCandidates(Graph graph, NodeList2 unvisited,
                Set<Object> visited, Alignment side) {
        // resize is the same flag that nodesInRange, routeCost and filterNodes pass to nodeBounds,
        // so all of them measure node boxes the same way.
        boolean resize = config.isResizeNodes();
        String tag = FieldNames.tag();
        ArrayList result = new ArrayList(unvisited.size());
        String mark = tag;
        NodeIterator nodes = unvisited.nodes();
        while (nodes.hasMore()) {
            result.add(RegionGeometry.Element2.fromRect(
                    MathUtil.nodeBounds(nodes.node(), graph, resize)));
            nodes.advance();
            if (mark != null) {
                break;
            }
        }

        // Edges are taken only between the listed nodes and the visited set; with a spec an edge
        // contributes the box MathUtil.edgeBounds builds for the side, otherwise its plain
        // source-to-target segment.
        EdgeIterator edges = edgesTouching(unvisited, visited).newIterator();
        while (edges.hasMore()) {
            Edge edge = edges.currentEdge();
            NodeSpacing spec = findSpec(edge);
            Point source = graph.getSourcePoint(edge);
            Point target = graph.getTargetPoint(edge);
            added: {
                if (spec != null) {
                    Rect box = MathUtil.edgeBounds(source, target, findSpec(edge), side);
                    try {
                        result.add(RegionGeometry.Element2.fromRect(box));
                        if (mark == null) {
                            break added;
                        }
                    } catch (IllegalArgumentException e) {
                        throw rethrow(e);
                    }
                }
                try {
                    result.add(RegionGeometry.Element2.fromSegment(source, target));
                } catch (IllegalArgumentException e) {
                    throw rethrow(e);
                }
            }
            edges.advance();
            if (mark != null) {
                break;
            }
        }

        return result;
    }

    /**
     * Returns the NodeSpacing stored for the edge in nodeMap, or MathUtil.NO_SPEC when nodeMap is
     * null or holds nothing for it, so callers get NO_SPEC instead of null.
     */
    private NodeSpacing findSpec(Edge edge) {
        NodeSpacing stored;
        read: {
            try {
                if (nodeMap == null) {
                    stored = null;
                    break read;
                }
            } catch (IllegalArgumentException e) {
                throw rethrow(e);
            }

            stored = (NodeSpacing) nodeMap.read(edge);
        }

        NodeSpacing spec = stored;
        try {
            return spec == null ? MathUtil.NO_SPEC : spec;
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }
    }

    /**
     * Returns all edges from the given nodes to the visited nodes.
     *
     * @param nodes the nodes
     * @param visited the visited nodes
     * @return the edges
     */
    private static ElementSet edgesTouching(NodeList2 nodes, Set<Object> visited) {
        // Walks the incident edges of the listed nodes; routeBest calls it with the selection and
        // its own set, and with the rest and its own set, so it yields edges inside one node
        // group.
        ElementSet result = new ElementSet();
        String tag = FieldNames.tag();
        NodeIterator cursor = nodes.nodes();
        String mark = tag;
        outer:
        while (true) {
            boolean flag = cursor.hasMore();
            while (flag) {
                EdgeIterator edges = cursor.node().incidentEdges((Edge) null);
                while (true) {
                    if (edges.hasMore()) {
                        Edge edge = edges.currentEdge();
                        // An edge is taken only when its other end is visited.
                        flag = visited.contains(edge.opposite(cursor.node()));
                        if (mark != null) {
                            break;
                        }
                        try {
                            if (flag) {
                                result.add(edge);
                            }
                        } catch (IllegalArgumentException e) {
                            throw rethrow(e);
                        }
                        edges.advance();
                        if (mark == null) {
                            continue;
                        }
                    }
                    cursor.advance();
                    if (mark != null) {
                        return result;
                    }
                    continue outer;
                }
            }

            return result;
        }
    }

    /**
     * Returns all nodes in the specified extent.
     *
     * @param visited the visited nodes
     * @param range the extent to consider
     * @param graph the graph
     * @param side the side alignment
     * @param overlapGap the maximum overlapping gap
     * @return the nodes inside
     */
    private NodeList2 nodesInRange(Set<Object> visited, Extent range,
                Graph graph, Alignment side, double overlapGap) {
        // m widens the cross-axis span over which the range is sampled, so the box plus spacing on
        // both sides is compared.
        double m = config.getSpacing();
        NodeList2 result = new NodeList2();
        String tag = FieldNames.tag();
        HashSet added = new HashSet();
        String mark = tag;
        NodeIterator nodes = graph.nodeCursor();
        while (nodes.hasMore()) {
            Node2 node = nodes.node();
            checked: {
                if (visited.contains(node)) {
                    break checked;
                }
                // added is shared with MathUtil.collectEdge, so the node pass and the edge pass
                // share one record of what was taken.
                if (added.contains(node)) {
                    break checked;
                }

                Rect box = MathUtil.nodeBounds(node, graph, config.isResizeNodes());
                double maxX = box.getMinX() + box.getWidth();
                double maxY = box.getMinY() + box.getHeight();
                // routeBest passes side.opposite(), so a LEFT trial runs the RIGHT branch and an
                // UP trial runs the DOWN branch.
                if (Alignment.LEFT.equals(side)) {
                    double limit = range.maxWithin(box.getMinY() - m, maxY + m);
                    if (box.getMinX() < limit + overlapGap && added.add(node)) {
                        result.add(node);
                    }
                    if (mark == null) {
                        break checked;
                    }
                }
                if (Alignment.RIGHT.equals(side)) {
                    // Example: minWithin gives 100 over the widened span and overlapGap is 20, so
                    // a node with maxX 85 is taken because 85 > 80, while one with maxX 75 is not.
                    double limit = range.minWithin(box.getMinY() - m, maxY + m);
                    if (maxX > limit - overlapGap && added.add(node)) {
                        result.add(node);
                    }
                    if (mark == null) {
                        break checked;
                    }
                }
                if (Alignment.UP.equals(side)) {
                    double limit = range.maxWithin(box.getMinX() - m, maxX + m);
                    if (box.getMinY() < limit + overlapGap && added.add(node)) {
                        result.add(node);
                    }
                    if (mark == null) {
                        break checked;
                    }
                }
                if (!Alignment.DOWN.equals(side)) {
                    break checked;
                }
                double limit = range.minWithin(box.getMinX() - m, maxX + m);
                if (maxY > limit - overlapGap && added.add(node)) {
                    result.add(node);
                }
            }

            nodes.advance();
            if (mark != null) {
                break;
            }
        }

        // Edges with neither end visited count too; when their box, built for side.opposite(),
        // reaches the range, MathUtil.collectEdge records them into result and added.
        EdgeIterator edges = graph.edgeCursor();
        while (edges.hasMore()) {
            Edge edge = edges.currentEdge();
            checked: {
                if (visited.contains(edge.source())) {
                    break checked;
                }
                if (visited.contains(edge.target())) {
                    break checked;
                }

                Rect box = MathUtil.edgeBounds(graph.getSourcePoint(edge), graph.getTargetPoint(edge),
                        findSpec(edge), side.opposite());
                double maxX = box.getMinX() + box.getWidth();
                double maxY = box.getMinY() + box.getHeight();
                if (Alignment.LEFT.equals(side)) {
                    double limit = range.maxWithin(box.getMinY() - m, maxY + m);
                    if (box.getMinX() < limit + overlapGap) {
                        MathUtil.collectEdge(edge, result, added);
                    }
                    if (mark == null) {
                        break checked;
                    }
                }
                if (Alignment.RIGHT.equals(side)) {
                    double limit = range.minWithin(box.getMinY() - m, maxY + m);
                    if (maxX > limit - overlapGap) {
                        MathUtil.collectEdge(edge, result, added);
                    }
                    if (mark == null) {
                        break checked;
                    }
                }
                if (Alignment.UP.equals(side)) {
                    double limit = range.maxWithin(box.getMinX() - m, maxX + m);
                    if (box.getMinY() < limit + overlapGap) {
                        MathUtil.collectEdge(edge, result, added);
                    }
                    if (mark == null) {
                        break checked;
                    }
                }
                if (!Alignment.DOWN.equals(side)) {
                    break checked;
                }
                double limit = range.minWithin(box.getMinX() - m, maxX + m);
                if (maxY > limit - overlapGap) {
                    MathUtil.collectEdge(edge, result, added);
                }
            }

            edges.advance();
            if (mark != null) {
                break;
            }
        }

        return result;
    }

    /**
     * Returns the rating of the current layout; a higher value is better.
     *
     * @param graph the graph
     * @param side the side alignment
     * @return the rating
     */
    private double routeCost(Graph graph, Alignment side) {
        // Each node wider than MIN_SIZE that intersects the bounds adds the node count, and each
        // edge whose segment box intersects them adds 1, so one such node outweighs all edges
        // together when there are fewer edges than nodes. Example: 4 nodes with 4 inside and 3
        // edges inside give 16 + 3 = 19.
        double result = 0.0;
        Rect bounds = config.getBounds();
        String tag = FieldNames.tag();
        NodeIterator nodes = graph.nodeCursor();
        String mark = tag;
        while (nodes.hasMore()) {
            Rect box = MathUtil.nodeBounds(nodes.node(), graph, config.isResizeNodes());
            try {
                if (box.width > MathUtil.MIN_SIZE && Rect.intersects(bounds, box)) {
                    result += (double) graph.nodeCount();
                }
            } catch (IllegalArgumentException e) {
                throw rethrow(e);
            }

            nodes.advance();
            if (mark != null) {
                break;
            }
        }

        EdgeIterator edges = graph.edgeCursor();
        int value;
        while (true) {
            if (edges.hasMore()) {
                Edge edge = edges.currentEdge();
                LineSegment segment = new LineSegment(graph.getSourcePoint(edge), graph.getTargetPoint(edge));
                try {
                    value = Rect.intersects(segment.getBounds(), bounds) ? 1 : 0;
                    if (mark != null) {
                        break;
                    }
                    if (value != 0) {
                        result += 1.0;
                    }
                } catch (IllegalArgumentException e) {
                    throw rethrow(e);
                }

                edges.advance();
                if (mark == null) {
                    continue;
                }
            }

            value = config.getCachedOrientation();
            break;
        }

        // The score is halved when the trial side lies along the cached reading direction:
        // horizontal sides under left-to-right or right-to-left, vertical sides under
        // bottom-to-top or top-to-bottom. Example: 19 for a LEFT trial under left-to-right becomes
        // 9.5.
        int requiredSide = value;
        halved: {
            matching: {
                if (!side.isHorizontal()) {
                    break halved;
                }
                if (requiredSide == (byte) ReadingDirection.LEFT_TO_RIGHT.getValue()) {
                    break matching;
                }
                if (requiredSide == (byte) ReadingDirection.RIGHT_TO_LEFT.getValue()) {
                    break matching;
                }
                break halved;
            }

            result *= 0.5;
        }

        if (!side.isVertical()) {
            return result;
        }
        if (requiredSide == (byte) ReadingDirection.BOTTOM_TO_TOP.getValue()) {
            result *= 0.5;
            return result;
        }
        if (requiredSide == (byte) ReadingDirection.TOP_TO_BOTTOM.getValue()) {
            result *= 0.5;
            return result;
        }

        return result;
    }

    /**
     * Returns the nodes outside visited in cursor order and records them in added too, giving
     * routeBest both a list and a set of the rest.
     */
    private static NodeList2 unvisitedNodes(Graph graph, Set<Object> visited, Set<Object> added) {
        NodeList2 result = new NodeList2();
        String tag = FieldNames.tag();
        NodeIterator nodes = graph.nodeCursor();
        String mark = tag;
        while (nodes.hasMore()) {
            Node2 node = nodes.node();
            try {
                if (!visited.contains(node)) {
                    result.add(node);
                    added.add(node);
                }
            } catch (IllegalArgumentException e) {
                throw rethrow(e);
            }

            nodes.advance();
            if (mark != null) {
                break;
            }
        }

        return result;
    }

    /**
     * Collects the fixed nodes and the nodes that lie beyond the layout bounds on the given side.
     *
     * @param graph the graph
     * @param side the side alignment
     * @param fixedRead the fixed read map
     * @param groupMap the group infos of the nodes
     * @return the nodes to align
     */
    private NodeList2 filterNodes(Graph graph, Alignment side, Reader fixedRead, NodeMap groupMap) {
        Rect bounds = config.getBounds();
        String tag = FieldNames.tag();
        NodeList2 selected = new NodeList2();
        NodeIterator nodes = graph.nodeCursor();
        String mark = tag;
        while (nodes.hasMore()) {
            Node2 node = nodes.node();
            checked: {
                if (fixedRead != null && fixedRead.readBoolean(node)) {
                    selected.add(node);
                    if (mark == null) {
                        break checked;
                    }
                }

                // groupMap may hold nothing for a node; then the group test is skipped and the
                // position tests decide.
                MathUtil.GroupInfo info = (MathUtil.GroupInfo) groupMap.read(node);
                if (info != null && fixedRead != null && fixedRead.readBoolean(info.getGroupNode())) {
                    selected.add(node);
                    if (mark == null) {
                        break checked;
                    }
                }

                Rect box = MathUtil.nodeBounds(node, graph, config.isResizeNodes());
                // Example for LEFT: with bounds minX 0 and width 500, a node with minX 520 lies
                // past the right border and is taken.
                if (Alignment.LEFT.equals(side) && box.getMinX() > bounds.getMinX() + bounds.getWidth()) {
                    selected.add(node);
                    if (mark == null) {
                        break checked;
                    }
                }
                if (Alignment.RIGHT.equals(side) && box.getMinX() + box.getWidth() < bounds.getMinX()) {
                    selected.add(node);
                    if (mark == null) {
                        break checked;
                    }
                }
                if (Alignment.UP.equals(side) && box.getMinY() > bounds.getMinY() + bounds.getHeight()) {
                    selected.add(node);
                    if (mark == null) {
                        break checked;
                    }
                }
                if (Alignment.DOWN.equals(side) && box.getMinY() + box.getHeight() < bounds.getMinY()) {
                    selected.add(node);
                }
            }

            nodes.advance();
            if (mark != null) {
                break;
            }
        }

        return selected;
    }

    /**
     * Returns its argument unchanged, so throw rethrow(e) rethrows the original exception with its
     * stack trace.
     */
    private static IllegalArgumentException rethrow(IllegalArgumentException e) {
        return e;
    }

    /**
     * Filter implementation.
     */
    private static final class SelectedFilter extends DefaultReader {

        /** The filtering node router. */
        private final OrthogonalEdgeRouter owner;

        /**
         * Creates a new filter.
         *
         * @param owner the filtering node router
         */
        public SelectedFilter(OrthogonalEdgeRouter owner) {
            this.owner = owner;
        }

        /**
         * Reads owner.selectedWrappers at call time, so answers follow the set gatherEdges filled;
         * addRouteAffected registers the filter only for one router run.
         */
        @Override
        public boolean readBoolean(Object key) {
            return owner.selectedWrappers.contains(key);
        }
    }

    /**
     * Callback for the connect visitor.
     */
    private static class ConnectVisitor implements Sorter.PairCallback {

        /** <code>true</code> if an unlinked pair was found. */
        boolean changed;

        /** <code>true</code> if the visitor only looks for unlinked pairs instead of linking them. */
        private boolean connecting;

        ConnectVisitor(boolean connecting) {
            this.connecting = connecting;
        }

        /**
         * In checking mode it stops at the first unlinked pair: changed turns true and, with mark
         * null, no link is made, so the snapshot links stay as they are. In linking mode each
         * reported pair is linked both ways.
         */
        @Override
        public void accept(Object a, Object b) {
            RouteNode node1 = (RouteNode) a;
            String tag = FieldNames.tag();
            RouteNode node2 = (RouteNode) b;
            String mark = tag;
            if (connecting) {
                if (changed || node1.isLinked(node2)) {
                    return;
                }
                changed = true;
                if (mark == null) {
                    return;
                }
            }
            node1.link(node2);
        }
    }

    /**
     * A wrapper for a single node.
     */
    private static final class RouteNode implements Boundable {

        /** The represented node. */
        private Node2 node;

        /** The linked nodes as a set of nodes. */
        private HashSet links;

        /** The current horizontal position. */
        private double x;

        /** The current vertical position. */
        private double y;

        /** The current boundaries. */
        private Rect box;

        /**
         * Creates a new node wrapper.
         *
         * @param node the element to wrap
         */
        RouteNode(Node2 node) {
            this.node = node;
        }

        /**
         * Returns the represented node.
         *
         * @return the node
         */
        final Node2 node() {
            return node;
        }

        /**
         * Returns the horizontal position.
         *
         * @return the x position
         */
        final double getX() {
            return x;
        }

        /**
         * Sets the horizontal position.
         *
         * @param x the x position
         */
        final void setX(double x) {
            this.x = x;
        }

        /**
         * Returns the vertical position.
         *
         * @return the y position
         */
        final double getY() {
            return y;
        }

        /**
         * Sets the vertical position.
         *
         * @param y the y position
         */
        final void setY(double y) {
            this.y = y;
        }

        /**
         * Returns the bounding box.
         *
         * @return the box
         */
        final Rect currentBox() {
            return box;
        }

        /**
         * Sets the bounding box.
         *
         * @param box the box
         */
        final void setBox(Rect box) {
            this.box = box;
        }

        /**
         * Creates a connection between the specified wrappers.
         *
         * @param other the other wrapper to link
         */
        final void link(RouteNode other) {
            // Stores the wrapped node in the sets of both wrappers, so isLinked answers the same
            // from either side after one call; the sets are created lazily.
            if (links == null) {
                links = new HashSet();
            }
            links.add(other.node);
            if (other.links == null) {
                other.links = new HashSet();
            }
            other.links.add(node);
        }

        /**
         * Returns <code>true</code> if the specified wrappers are connected.
         *
         * @param other the other wrapper
         * @return <code>true</code> if the wrappers are connected
         */
        final boolean isLinked(RouteNode other) {
            // False when this wrapper has never been linked.
            return (links != null) && links.contains(other.node);
        }

        /**
         * Exposes the box that syncWrappers and settleWrappers set; it is null until the first
         * setBox.
         */
        @Override
        public final Rect getBox() {
            return currentBox();
        }
    }
}
