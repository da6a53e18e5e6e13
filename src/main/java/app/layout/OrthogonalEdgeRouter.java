/*
 * Runs a core layouter and then gives edge ends ports, taken from per-edge or per-node port
 * candidates, port constraints and port groups, and writes them as source and target offsets.
 * layout first builds a RoutingState, which records the entry offsets of strongly constrained ends
 * and swaps the graph's grouping and port-candidate readers for its own. It then runs the core
 * layouter, walks each node's incident edges in border order to pick ports, and unifies the ports
 * within each port group. With rerouting on, nodes with chosen ports get an enlarged box node and
 * edge ends are cut into short segments inside it; the layout strategy routes only the marked
 * edges, after which the segments are merged back and the helper nodes removed; otherwise the
 * chosen ports go straight to the offsets. RoutingState.restore runs last, because it puts the
 * original readers back and drops the recorded offsets.
 */
package app.layout;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Guard;
import app.graph2.LineSegment;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.Rect;
import app.graph2.SegmentIterator;
import app.graph2.Sorting;
import app.bus.routing.ConnectorRouter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class OrthogonalEdgeRouter extends ChainLink {
    /**
     * Set once in the static block; marginBetween divides by it.
     */
    private static final double SQRT_2;
    /**
     * Tolerance for deciding that a point lies on a box border, used by sideOf and
     * collectPortOffsets.
     */
    private static final double EPSILON = 1.0E-3;
    /**
     * Starting and largest margin in createGroupNode; the box inset it yields is at most 50
     * divided by the square root of 2, about 35.36.
     */
    private static final double MAX_MARGIN = 50.0;
    /**
     * Router that spreadAll runs on the marked edges; the constructor sets it to a ConnectorRouter
     * whatever core layouter is passed in.
     */
    private Layouter layoutStrategy;
    /**
     * Data key under which spreadAll publishes the map of marked edges while the layout strategy
     * runs; a reader already under that key is put back afterwards.
     */
    private Object defaultTarget;
    /**
     * When true, layout cuts and reroutes edge ends near their nodes instead of only setting
     * offsets.
     */
    private boolean rerouting;

    public OrthogonalEdgeRouter() {
        this((Layouter) null);
    }

    public OrthogonalEdgeRouter(@Nullable Layouter layoutStrategy) {
        // The given layouter becomes the core that propagate runs; it is not the strategy used for
        // rerouting.
        super(layoutStrategy);
        this.layoutStrategy = new ConnectorRouter();
        this.defaultTarget = ConnectorRouter.affectedEdgesDpKey;
        this.rerouting = false;
    }

    @Override
    public void layout(@Nonnull Graph graph) {
        String flag = Graph.getKey();
        // Because && binds tighter than ||, this is true for an empty graph, or when none of the
        // seven candidate, port, constraint and group readers is present; in that case only the
        // core layout runs.
        if (graph.nodeCount() == 0 || graph.getReader(EdgeLabel2.NODE_CANDIDATES_KEY) == null
                && graph.getReader(Keys.SOURCE_PORT_KEY) == null
                && graph.getReader(Keys.TARGET_PORT_KEY) == null
                && graph.getReader(Keys.SOURCE_PORT_CONSTRAINT_KEY) == null
                && graph.getReader(Keys.TARGET_PORT_CONSTRAINT_KEY) == null
                && graph.getReader(Keys.SOURCE_GROUP_KEY) == null
                && graph.getReader(Keys.TARGET_GROUP_KEY) == null) {
            // nothing to assign: only run the core layouter
            this.propagate(graph);
            if (flag != null) {
                return;
            }
        }

        // The state is built before the core layout so that it captures the offsets of strongly
        // constrained ends as they were on entry; the core layouter then already reads the
        // replaced grouping and port-candidate keys.
        RoutingState state = new RoutingState(graph);
        this.propagate(graph);
        // Left null when neither group reader exists; recordEdge then gets a null reader and
        // returns at once, so the map is never touched.
        HashMap groupedEdges = null;
        Reader sourceGroups = graph.getReader(Keys.SOURCE_GROUP_KEY);
        Reader targetGroups = graph.getReader(Keys.TARGET_GROUP_KEY);
        if (sourceGroups != null || targetGroups != null) {
            groupedEdges = new HashMap<>();
        }

        NodeIterator nodeIt = graph.nodeIterator();
        int rerouteFlag;
        nodes:
        while (true) {
            if (nodeIt.hasNext()) {
                Node2 node = nodeIt.node();
                Node2 current = node;
                edges:
                while (true) {
                    // Nodes with no edges are skipped and get nothing assigned.
                    rerouteFlag = current.degree();
                    if (flag == null) {
                        break nodes;
                    }
                    if (rerouteFlag == 0) {
                        break;
                    }
                    // Node-level candidates are wrapped once per node, so the use counts that
                    // pickBestPoint counts down are shared by all edges of this node in this pass.
                    PortCandidates candidates = getPortCandidates(graph.getReader(EdgeLabel2.NODE_CANDIDATES_KEY), node);
                    // Edges are handled in the order they meet the node border, which decides
                    // which edge gets a candidate with limited uses first.
                    EdgeIterator edgeIt = this.incidentEdges(node, graph).newIterator();
                    do {
                        if (!edgeIt.hasNext()) {
                            break;
                        }
                        Edge edge = edgeIt.edge();
                        current = edge.getSource();
                        if (flag == null) {
                            continue edges;
                        }
                        // Decides which end of the edge this node owns; an edge that is not a
                        // self-loop is visited once from each end node, so its two ports are set
                        // across the two visits.
                        boolean isSource = current == node;
                        Attribute port = computePortPoint(edge, graph, candidates, isSource, state);
                        if (port != null) {
                            if (isSource) {
                                state.setStartPort(edge, port);
                                if (flag == null) {
                                    state.setEndPort(edge, port);
                                }
                            } else {
                                state.setEndPort(edge, port);
                            }
                        }

                        // Group ids are read with the source-group reader when this node is the
                        // edge's source, and with the target-group reader otherwise.
                        this.recordEdge(node, edge, groupedEdges, isSource ? sourceGroups : targetGroups);
                        // A self-loop counts as a source end above because its source is this
                        // node, so its target end gets its own pick here from the same candidates.
                        if (edge.isSelfLoop()) {
                            Attribute endPort = computePortPoint(edge, graph, candidates, false, state);
                            if (endPort != null) {
                                state.setEndPort(edge, endPort);
                            }
                        }

                        edgeIt.advance();
                    } while (flag != null);
                    break;
                }

                nodeIt.advance();
                if (flag != null) {
                    continue;
                }
            }

            // Runs after all nodes are done, so each group sees the ports already picked for all
            // its members.
            this.applyMap(graph, state, groupedEdges);
            rerouteFlag = this.isRerouting() ? 1 : 0;
            break;
        }

        // Rerouting path: build the boxes and segments, route them, merge them back, then run a
        // PolylineSimplifier over the graph; the plain offset loop below is skipped.
        if (rerouteFlag != 0) {
            assignPorts(graph, state);
            this.spreadAll(graph, state);
            spreadSegments(graph, state);
            new PolylineSimplifier().layout(graph);
            if (flag != null) {
                // restore comes after the routing because the routing above still reads the helper
                // keys.
                state.restore();
                return;
            }
        }

        // Plain path: each chosen port is written to the edge's offsets through applyRoutePoint.
        EdgeIterator edgeIt = graph.edgeIterator();
        while (edgeIt.hasNext()) {
            Edge edge = edgeIt.edge();
            Attribute startPoint = state.getStartPort(edge);
            if (flag == null) {
                return;
            }

            if (startPoint != null) {
                // An end with no chosen port keeps the offset the core layout gave it.
                applyRoutePoint(edge, edge.getSource(), startPoint, graph, true);
            }

            Attribute endPoint = state.getEndPort(edge);
            if (endPoint != null) {
                applyRoutePoint(edge, edge.getTarget(), endPoint, graph, false);
            }

            edgeIt.advance();
            if (flag == null) {
                break;
            }
        }

        state.restore();
    }

    // Gives all edges of one port group at a node the same port.
    private void applyMap(Graph graph, RoutingState state, HashMap edgeGroups) {
        String flag = Graph.getKey();
        // Nothing to unify when no group id was read.
        if (edgeGroups != null && !edgeGroups.isEmpty()) {
            NodeIterator nodeIt = graph.nodeIterator();

            while (true) {
                int pending = nodeIt.hasNext() ? 1 : 0;
                nodeLoop:
                while (true) {
                    if (pending != 0) {
                        Node2 node = nodeIt.node();
                        // Only nodes that had at least one grouped edge end have a bucket.
                        OrthogonalEdgeRouter.EdgeBucket bucket = (OrthogonalEdgeRouter.EdgeBucket) edgeGroups.get(node);
                        if (bucket != null) {
                            Iterator keyIt = bucket.edgesByKey.keySet().iterator();
                            do {
                                if (!keyIt.hasNext()) {
                                    break;
                                }
                                Object key = keyIt.next();
                                ElementSet edgeSet = (ElementSet) bucket.edgesByKey.get(key);
                                // A group of a single edge keeps its own port.
                                pending = edgeSet.size();
                                if (flag == null) {
                                    continue nodeLoop;
                                }

                                // Anchor search: the first port met becomes the anchor, a fixed
                                // port replaces it, and the search stops at the first fixed one.
                                // Example: members with ports weak, fixed, weak all get the fixed
                                // one's port.
                                if (pending > 1) {
                                    Edge provider = edgeSet.first();
                                    Attribute anchor = null;
                                    EdgeIterator edgeIt = edgeSet.newIterator();
                                    while (true) {
                                        Node2 portEnd = null;
                                        Node2 portOwner = null;
                                        int resolved;
                                        resolve:
                                        {
                                            Node2 candidateEnd;
                                            Node2 candidateOwner;
                                            search:
                                            {
                                                if (edgeIt.hasNext()) {
                                                    Edge candidate = edgeIt.edge();
                                                    candidateEnd = candidate.getSource();
                                                    candidateOwner = node;
                                                    if (flag == null) {
                                                        break search;
                                                    }

                                                    Attribute unified = candidateEnd == candidateOwner
                                                            ? state.getStartPort(candidate) : state.getEndPort(candidate);
                                                    // An edge whose end has no port becomes provider
                                                    // only while no anchor is known, so when no member
                                                    // has a port, provider ends up as the last member.
                                                    if (anchor == null || unified != null && unified.isFixed()) {
                                                        provider = candidate;
                                                        anchor = unified;
                                                    }

                                                    if (anchor == null || !anchor.isFixed()) {
                                                        edgeIt.advance();
                                                        if (flag != null) {
                                                            continue;
                                                        }
                                                    }
                                                }

                                                // A weak anchor is rebuilt further down at the
                                                // provider's current offset, keeping the weak
                                                // anchor's side.
                                                if (anchor != null) {
                                                    if (!anchor.isFixed()) {
                                                        portEnd = provider.getSource();
                                                        portOwner = node;
                                                        resolved = 0;
                                                        break resolve;
                                                    }
                                                    resolved = 1;
                                                    break resolve;
                                                }

                                                // No member had a port, so a side is taken from
                                                // where the provider's route crosses the node
                                                // border.
                                                candidateEnd = provider.getSource();
                                                candidateOwner = node;
                                            }

                                            // Builds the shared port from the provider's current
                                            // offset at this node, with the side that sideOf reads
                                            // off the border crossing and a cost of 0.
                                            Point anchorPoint = candidateEnd == candidateOwner
                                                    ? graph.getSourceOffset(provider) : graph.getTargetOffset(provider);
                                            Point borderPoint = computeAnchor(provider, graph, provider.getSource() == node);
                                            int side = sideOf(graph.getBounds(node), borderPoint);
                                            anchor = Attribute.of(anchorPoint.getX(), anchorPoint.getY(), Compass.fromValue(side), 0.0D);
                                            resolved = 1;
                                        }

                                        apply:
                                        while (true) {
                                            // Gives the anchor to each member, as start port where
                                            // this node is the member's source and as end port
                                            // otherwise.
                                            if (resolved != 0) {
                                                EdgeIterator applyIt = edgeSet.newIterator();
                                                do {
                                                    if (!applyIt.hasNext()) {
                                                        break;
                                                    }
                                                    Edge member = applyIt.edge();
                                                    portEnd = member.getSource();
                                                    portOwner = node;
                                                    if (flag == null) {
                                                        resolved = 0;
                                                        continue apply;
                                                    }

                                                    if (portEnd == portOwner) {
                                                        state.setStartPort(member, anchor);
                                                        if (flag == null) {
                                                            state.setEndPort(member, anchor);
                                                        }
                                                    } else {
                                                        state.setEndPort(member, anchor);
                                                    }

                                                    applyIt.advance();
                                                } while (flag != null);
                                                break;
                                            }

                                            // Reached only for a weak anchor: it is rebuilt at the
                                            // provider's current offset with the same side and
                                            // cost 0, then applied on the next loop pass.
                                            Point anchorPoint = portEnd == portOwner
                                                    ? graph.getSourceOffset(provider) : graph.getTargetOffset(provider);
                                            anchor = Attribute.of(anchorPoint.getX(), anchorPoint.getY(), anchor.getDirection(), 0.0D);
                                            resolved = 1;
                                        }
                                        break;
                                    }
                                }
                            } while (flag != null);
                        }

                        nodeIt.advance();
                        if (flag != null) {
                            break;
                        }
                    }

                    return;
                }
            }
        }
    }

    private void recordEdge(Node2 node, Edge edge, HashMap edgeGroups, Reader groupIds) {
        // Edges whose group id reads null join no group; the node's bucket and the set for an id
        // are created on first use, so each id maps to the set of this node's edges that share it.
        if (groupIds != null) {
            Object groupId = groupIds.read(edge);
            if (groupId != null) {
                if (!edgeGroups.containsKey(node)) {
                    edgeGroups.put(node, new OrthogonalEdgeRouter.EdgeBucket());
                }

                Map edgesByKey = ((OrthogonalEdgeRouter.EdgeBucket) edgeGroups.get(node)).edgesByKey;
                if (!edgesByKey.containsKey(groupId)) {
                    edgesByKey.put(groupId, new ElementSet());
                }

                ((ElementSet) edgesByKey.get(groupId)).add(edge);
            }
        }
    }

    // Splits edges with fixed ports into a segment inside an enlarged box around the node.
    private static void assignPorts(Graph graph, RoutingState state) {
        // The node list is copied first because createGroupNode and createPointNode add nodes to
        // the graph during the walk.
        NodeList2 nodes = new NodeList2(graph.nodeIterator());
        String flag = Graph.getKey();
        NodeIterator nodeIt = nodes.nodeIterator();

        while (true) {
            boolean more = nodeIt.hasNext();
            nodeLoop:
            while (true) {
                if (more) {
                    Node2 node = nodeIt.node();
                    // Null when no incident edge has a chosen port at this node, in which case the
                    // node is skipped.
                    Node2 groupNode = state.createGroupNode(node, graph);
                    if (groupNode != null) {
                        NodeBounds groupBox = graph.getNodeBounds(groupNode);
                        // Copied for the same reason: addSegment creates edges at this node.
                        EdgeIterator edgeIt = new ElementSet(node.incidentEdges()).newIterator();
                        do {
                            if (!edgeIt.hasNext()) {
                                break;
                            }
                            Edge edge = edgeIt.edge();
                            more = edge.isSelfLoop();
                            if (flag == null) {
                                continue nodeLoop;
                            }

                            handled:
                            {
                                // Self-loops, and edges whose end nodes' bounds overlap, are not
                                // cut; they are marked so that the layout strategy reroutes them
                                // whole.
                                if (more || Rect.intersects(graph.getBounds(edge.getSource()), graph.getBounds(edge.getTarget()))) {
                                    state.markRouted(edge);
                                    if (flag != null) {
                                        break handled;
                                    }
                                }

                                PointList bounds = graph.getPointList(edge);
                                // Source end: the path is clipped between the enlarged box and the
                                // target's bounds, so its first point is where the route leaves
                                // the box; a 1 by 1 node is placed there and a segment from the
                                // node to it is created.
                                if (node.equals(edge.getSource()) && state.hasStartPort(edge) && !state.isRouted(edge)) {
                                    PointPath path = GraphUtils.computePath(bounds, groupBox, graph.getNodeBounds(edge.getTarget()), 0.0D);
                                    Point crossing = path.size() > 0 ? path.first() : null;
                                    // With no crossing the edge is rerouted whole instead, and any
                                    // segment already made for its other end is dropped.
                                    if (crossing == null) {
                                        state.markRouted(edge);
                                        state.removeSegment(edge, graph);
                                        if (flag == null) {
                                            state.addSegment(edge, node, groupBox, state.createPointNode(graph, crossing), graph);
                                        }
                                    } else {
                                        state.addSegment(edge, node, groupBox, state.createPointNode(graph, crossing), graph);
                                    }

                                    if (flag != null) {
                                        break handled;
                                    }
                                }

                                // Target end, handled the same way: the path is clipped between
                                // the source's bounds and the box, and its last point, where the
                                // route enters the box, is used.
                                if (edge.getTarget().equals(node) && state.hasEndPort(edge) && !state.isRouted(edge)) {
                                    PointPath path = GraphUtils.computePath(bounds, graph.getNodeBounds(edge.getSource()), groupBox, 0.0D);
                                    Point crossing = path.size() > 0 ? path.last() : null;
                                    if (crossing == null) {
                                        state.markRouted(edge);
                                        state.removeSegment(edge, graph);
                                        if (flag == null) {
                                            state.addSegment(edge, node, groupBox, state.createPointNode(graph, crossing), graph);
                                        }
                                    } else {
                                        state.addSegment(edge, node, groupBox, state.createPointNode(graph, crossing), graph);
                                    }
                                }
                            }

                            edgeIt.advance();
                        } while (flag != null);
                    }

                    nodeIt.advance();
                    if (flag != null) {
                        break;
                    }
                }

                return;
            }
        }
    }

    // Routes only the marked edges with the layout strategy, all others hidden.
    private void spreadAll(Graph graph, RoutingState state) {
        String flag = Graph.getKey();
        Layouter layouter = this.getLayoutStrategy();
        if (layouter == null) {
            return;
        }

        // Unmarked edges are passed to the NodeGroup's removeEdge before the run and flushPending
        // is called after it, so only marked edges take part in the strategy's run.
        NodeGroup nodeGroup = new NodeGroup(graph);
        EdgeIterator edgeIt = graph.edgeIterator();
        while (edgeIt.hasNext()) {
            Edge edge = edgeIt.edge();
            if (!state.isRouted(edge)) {
                nodeGroup.removeEdge(edge);
            }

            edgeIt.advance();
            if (flag == null) {
                break;
            }
        }

        Reader originalMap = null;
        // The marked-edge map is published under the default key for the run; the reader that was
        // there before is put back afterwards, and with none before the key is removed.
        Object target = this.getDefaultTarget();
        if (target != null) {
            originalMap = graph.getReader(target);
            graph.setReader(target, state.getRoutedEdges());
        }

        layouter.layout(graph);
        if (originalMap != null) {
            graph.setReader(target, originalMap);
            if (flag == null) {
                graph.removeReader(target);
            }
        } else {
            graph.removeReader(target);
        }

        nodeGroup.flushPending();
    }

    // Merges each routed segment back into the edge it was split from.
    private static void spreadSegments(Graph graph, RoutingState state) {
        // Works only on the segments and helper nodes of the current state, and must run before
        // restore because candidateSide reads the state's port readers.
        ElementSet segments = state.getSegments();
        String flag = Graph.getKey();
        EdgeIterator segIt = segments.newIterator();

        while (true) {
            if (segIt.hasNext()) {
                Edge segEdge = segIt.edge();
                // Tells whether this segment was cut at the source end and which edge it came
                // from.
                EdgeSide side = state.getEdgeSide(segEdge);
                boolean firstHalf = side.isStart();
                Edge spreadEdge = side.getEdge();
                Guard wp1 = graph.getBendPointChain(spreadEdge);
                Guard wp2 = graph.getBendPointChain(segEdge);
                // Side of the point node's port, read through the candidate readers still
                // installed at this point.
                int targetSide = state.candidateSide(graph, segEdge, firstHalf);
                Point fixedSource = (Point) state.fixedSourcePoints.read(segEdge);
                if (flag == null) {
                    break;
                }

                Point fixedTarget = (Point) state.fixedTargetPoints.read(segEdge);
                // When no fixed point is recorded for the segment, sp is its target point and tp
                // its source point. For a source-end segment that puts sp on the box border and tp
                // at the node; for a target-end segment the two swap. So in both branches the
                // border point goes into spreadSegment and the node-side point becomes the edge's
                // new end.
                Point sp = fixedSource != null ? fixedSource : graph.getTargetPoint(segEdge);
                Point tp = fixedTarget != null ? fixedTarget : graph.getSourcePoint(segEdge);
                merged:
                {
                    if (firstHalf) {
                        // Bends of the original edge that lie inside the source's box are dropped,
                        // since the segment's bends take their place.
                        wp1.removeAll(collectCandidates(graph, spreadEdge, spreadEdge.getSource(), state));
                        spreadSegment(sp, wp1, wp2, graph.getSourcePoint(spreadEdge), targetSide, true);
                        // Reversing the segment's bends and inserting each at index 0 puts them,
                        // in their own order, in front of the edge's remaining bends. Example:
                        // segment bends a, b and edge bends c give a, b, c.
                        wp2.reverse();
                        Iterator wpIt = wp2.iterator();
                        while (true) {
                            if (wpIt.hasNext()) {
                                wp1.add(0, (Point) wpIt.next());
                                if (flag != null) {
                                    if (flag != null) {
                                        continue;
                                    }
                                    graph.setBendPoints(spreadEdge, wp1);
                                    graph.setSourcePoint(spreadEdge, tp);
                                }
                            } else {
                                graph.setBendPoints(spreadEdge, wp1);
                                graph.setSourcePoint(spreadEdge, tp);
                            }

                            if (flag == null) {
                                break;
                            }
                            break merged;
                        }
                    }

                    // Target end: bends inside the target's box are dropped, the segment's bends
                    // are appended after the edge's, and the edge's target point moves to the
                    // node-side end.
                    wp1.removeAll(collectCandidates(graph, spreadEdge, spreadEdge.getTarget(), state));
                    spreadSegment(tp, wp1, wp2, graph.getTargetPoint(spreadEdge), targetSide, false);
                    wp1.addAll(wp2);
                    graph.setBendPoints(spreadEdge, wp1);
                    graph.setTargetPoint(spreadEdge, sp);
                }

                // The segment edge is removed once its bends have been copied.
                graph.removeEdge(segEdge);
                segIt.advance();
                if (flag != null) {
                    continue;
                }
            }
            break;
        }

        // Removes each helper node: the enlarged boxes and the 1 by 1 point nodes.
        NodeIterator virtIt = state.getNodes().nodeIterator();
        while (virtIt.hasNext()) {
            graph.removeNode(virtIt.node());
            virtIt.advance();
            if (flag == null) {
                break;
            }
        }
    }

    /**
     * Current source or target offset of the edge, relative to the node.
     */
    static final Point portPoint(Edge edge, Graph graph, boolean source) {
        return source ? graph.getSourceOffset(edge) : graph.getTargetOffset(edge);
    }

    private static void spreadSegment(Point p, Guard points, Guard result, Point endpoint, int side, boolean firstHalf) {
        String flag = Graph.getKey();
        // A segment without bends needs only the border point: it goes before the edge's bends for
        // a source-end segment and after them for a target end.
        if (result.isEmpty()) {
            if (firstHalf) {
                points.add(0, p);
                if (flag != null) {
                    return;
                }
            }
            points.add(p);
            return;
        }

        // For a source end both lists are reversed so the same steps serve both ends; they are
        // reversed back at the end.
        if (firstHalf) {
            points.reverse();
            result.reverse();
        }

        // sortAround trims the segment's bends after the first one lying past p and puts a nail
        // point in line with p first; resultEnd is then the list's last element.
        sortAround(p, result, side);
        Point resultEnd = (Point) result.peekLastValue();
        Point pointsEnd = points.isEmpty() ? p : (Point) points.peekFirst();
        done:
        {
            appendP:
            {
                // p is appended only when isBehind(resultEnd, p, side) is false. When it is true,
                // p is left out, and if the three points are not aligned on the side's axis,
                // projected bypass points are added as well.
                if (isBehind(resultEnd, p, side)) {
                    if (!isAligned(p, resultEnd, pointsEnd, side)) {
                        ArrayList extraPoints = new ArrayList<>();
                        ArrayList bypassPoints = new ArrayList<>();
                        collect:
                        {
                            // With no edge bends left, the segment's last bend is replaced by its
                            // projection onto the line from p to the edge's end point.
                            if (points.isEmpty()) {
                                result.remove(resultEnd);
                                bypassPoints.add(projectPoint(resultEnd, pointsEnd, endpoint, side));
                                if (flag != null) {
                                    break collect;
                                }
                            }

                            Point bypassPoint = null;
                            for (Point point : (Iterable<Point>) (Iterable) points) {
                                if (flag == null) {
                                    break done;
                                }

                                step:
                                {
                                    // The first edge bend sets bypassPoint: the bend itself when
                                    // it lies beyond resultEnd on the side, otherwise the edge's
                                    // end point; the bends after it are tested against resultEnd.
                                    if (bypassPoint == null) {
                                        if (isBeyondPoint(point, resultEnd, side)) {
                                            bypassPoint = point;
                                            if (flag != null) {
                                                break step;
                                            }
                                        }
                                        bypassPoint = endpoint;
                                        if (flag != null) {
                                            break step;
                                        }
                                    }

                                    // A later bend beyond resultEnd puts bypassPoint on the
                                    // removal list; a bend behind it replaces resultEnd in the
                                    // segment with its projection onto the line from bypassPoint
                                    // to that bend.
                                    if (isBeyondPoint(point, resultEnd, side)) {
                                        extraPoints.add(bypassPoint);
                                        if (flag != null) {
                                            break step;
                                        }
                                    }

                                    if (isBehindPoint(point, resultEnd, side)) {
                                        result.remove(resultEnd);
                                        bypassPoints.add(projectPoint(resultEnd, bypassPoint, point, side));
                                    }
                                }

                                if (flag == null) {
                                    break;
                                }
                            }
                        }

                        // Projected points are appended to the edge's bends, and the collected
                        // points are then removed from them.
                        Iterator pointIt = bypassPoints.iterator();
                        merge:
                        while (true) {
                            if (pointIt.hasNext()) {
                                points.add((Point) pointIt.next());
                                if (flag != null) {
                                    if (flag != null) {
                                        continue;
                                    }
                                    pointIt = extraPoints.iterator();
                                }
                            } else {
                                pointIt = extraPoints.iterator();
                            }

                            while (pointIt.hasNext()) {
                                points.remove((Point) pointIt.next());
                                if (flag == null) {
                                    break merge;
                                }
                                if (flag == null) {
                                    break;
                                }
                            }

                            if (flag == null) {
                                break appendP;
                            }
                            break;
                        }
                    }
                    break done;
                }
            }
            points.add(p);
        }

        if (firstHalf) {
            points.reverse();
            result.reverse();
        }
    }

    /**
     * True when q lies past p for the side: smaller y for NORTH, larger y for SOUTH, larger x for
     * EAST, smaller x for WEST; equal coordinates give false.
     */
    private static boolean isBehind(Point p, Point q, int side) {
        return (Compass.NORTH.getValue() == side && q.getY() < p.getY()) || (Compass.SOUTH.getValue() == side && q.getY() > p.getY()) || (Compass.EAST.getValue() == side && q.getX() > p.getX()) || (Compass.WEST.getValue() == side && q.getX() < p.getX());
    }

    /**
     * True when all three points share x for NORTH or SOUTH, or share y for EAST or WEST; the test
     * is exact equality with no tolerance.
     */
    private static boolean isAligned(Point a, Point b, Point c, int side) {
        return (Compass.NORTH.getValue() == side || Compass.SOUTH.getValue() == side) && b.getX() == c.getX() && c.getX() == a.getX() || (Compass.EAST.getValue() == side || Compass.WEST.getValue() == side) && b.getY() == c.getY() && c.getY() == a.getY();
    }

    /**
     * For NORTH and SOUTH this is the same test as isBehind, but for EAST and WEST the x test is
     * reversed: EAST needs q.x below l.x and WEST needs q.x above it.
     */
    private static boolean isBeyondPoint(Point q, Point l, int side) {
        return (Compass.NORTH.getValue() == side && q.getY() < l.getY()) || (Compass.SOUTH.getValue() == side && q.getY() > l.getY()) || (Compass.EAST.getValue() == side && q.getX() < l.getX()) || (Compass.WEST.getValue() == side && q.getX() > l.getX());
    }

    /**
     * Strict opposite of isBeyondPoint; a point with the same tested coordinate is neither beyond
     * nor behind.
     */
    private static boolean isBehindPoint(Point q, Point l, int side) {
        return (Compass.NORTH.getValue() == side && q.getY() > l.getY()) || (Compass.SOUTH.getValue() == side && q.getY() < l.getY()) || (Compass.EAST.getValue() == side && q.getX() > l.getX()) || (Compass.WEST.getValue() == side && q.getX() < l.getX());
    }

    // Projects qp onto the line through lp and rp, along the axis given by the side.
    private static Point projectPoint(Point qp, Point lp, Point rp, int side) {
        // For EAST and WEST, x is kept and y is taken from the line. Example: lp (0,0), rp
        // (10,10), qp.x 4 gives (4,4). If lp and rp have the same y or the same x, rp's y is
        // used directly, so the slope is never computed from a zero width.
        if (side != Compass.NORTH.getValue() && side != Compass.SOUTH.getValue()) {
            if (rp.getY() != lp.getY() && rp.getX() != lp.getX()) {
                double slope = (rp.getY() - lp.getY()) / (rp.getX() - lp.getX());
                double y = lp.y + slope * qp.x - slope * lp.x;
                return new Point(qp.x, y);
            }
            return new Point(qp.x, rp.getY());
        }

        // For NORTH and SOUTH, y is kept and x is solved from the line. Example: lp (0,0), rp
        // (10,20), qp.y 10 gives slope 2 and x 5. If lp and rp share x, that x is returned without
        // dividing, as is rp's x when they share y, so a zero slope never reaches the division.
        if (rp.getX() != lp.getX() && rp.getY() != lp.getY()) {
            double slope = (rp.getY() - lp.getY()) / (rp.getX() - lp.getX());
            double x = (qp.y - lp.y + slope * lp.x) / slope;
            return new Point(x, qp.y);
        }
        return new Point(rp.getX(), qp.y);
    }

    private static void sortAround(Point p, Guard points, int side) {
        // Finds the first point lying past p (larger y for NORTH, smaller y for SOUTH, larger x
        // for WEST, smaller x for EAST), drops all points after it, and puts at the front a nail
        // point in line with p at that point's depth. Example: NORTH, p at (10,0) and list (5,-5),
        // (5,20), (30,20) give nail (10,20) and the list (10,20), (5,-5), (5,20).
        Guard above = new Guard();
        Point nail = null;
        int found = 0;
        String flag = Graph.getKey();
        ListNode pNode = points.head();
        int collecting;

        while (true) {
            if (pNode != null) {
                Point r = (Point) pNode.value();
                collecting = found;
                if (flag == null) {
                    break;
                }

                step:
                {
                    // Points after the first match are collected for removal and do not move the
                    // nail.
                    if (collecting != 0) {
                        above.add(r);
                        if (flag != null) {
                            break step;
                        }
                    }

                    if (side == Compass.NORTH.getValue() && r.getY() > p.getY() || side == Compass.SOUTH.getValue() && r.getY() < p.getY()) {
                        nail = new Point(p.x, r.y);
                        found = 1;
                        if (flag != null) {
                            break step;
                        }
                    }

                    if (side == Compass.WEST.getValue() && r.getX() > p.getX() || side == Compass.EAST.getValue() && r.getX() < p.getX()) {
                        nail = new Point(r.x, p.y);
                        found = 1;
                    }
                }

                pNode = pNode.next();
                if (flag != null) {
                    continue;
                }
            }

            collecting = found;
            break;
        }

        // When no point matched, the list is left unchanged.
        if (collecting != 0) {
            for (Point r : (Iterable<Point>) (Iterable) above) {
                points.remove(r);
                if (flag == null) {
                    return;
                }
                if (flag == null) {
                    break;
                }
            }

            points.add(0, nail);
            return;
        }
    }

    private static List<Object> collectCandidates(Graph graph, Edge vsEdge, Node2 snode, RoutingState state) {
        // Returns the edge's bends that lie inside the enlarged box made for snode; snode must
        // have such a box, and the caller removes these bends so that only the ones outside it
        // remain.
        ArrayList candidates = new ArrayList<>();
        String flag = Graph.getKey();
        Rect nodeRect = graph.getBounds(state.getGroupNode(snode));
        for (Point p : (Iterable<Point>) (Iterable) graph.getBendPointChain(vsEdge)) {
            if (nodeRect.containsPointOf(p)) {
                candidates.add(p);
            }
            if (flag == null) {
                break;
            }
        }

        return candidates;
    }

    static final double marginBetween(Graph graph, Node2 src, Node2 tgt) {
        // Half the gap between the two nodes' bounds, divided by the square root of 2. Example: a
        // gap of 40 gives 40 * 0.5 / 1.414, about 14.14; createGroupNode divides by the square
        // root of 2 again, so the box grows by 10 on each side, a quarter of the gap.
        return graph.getBounds(src).distanceTo(graph.getBounds(tgt)) * 0.5D / SQRT_2;
    }

    /**
     * Builds a port from the end's constraint alone. Without a constraint it returns null. For a
     * strong one it returns a point at the offset recorded on entry (or the current offset when
     * none was recorded), on the constraint's side and with cost 0. For a weak one it returns what
     * Attribute.of makes of the constraint.
     */
    private static Attribute computePortPoint(EdgeLabel filter, Graph graph, Edge edge, boolean firstHalf, RoutingState state) {
        String flag = Graph.getKey();
        if (filter == null) {
            return null;
        }

        if (filter.isStrong()) {
            EdgeMap map = firstHalf ? state.fixedSourcePoints : state.fixedTargetPoints;
            Point p;
            if (map.read(edge) != null) {
                p = (Point) map.read(edge);
                if (flag == null) {
                    p = firstHalf ? graph.getSourceOffset(edge) : graph.getTargetOffset(edge);
                }
            } else {
                p = firstHalf ? graph.getSourceOffset(edge) : graph.getTargetOffset(edge);
            }

            return Attribute.of(p.getX(), p.getY(), Compass.fromValue((byte) filter.getSide().getValue()), 0.0D);
        }

        return Attribute.of(filter);
    }

    // Incident edges sorted by where they meet the node border.
    private ElementSet incidentEdges(Node2 node, Graph graph) {
        // Each edge is keyed to the point where its route crosses this node's border, or to its
        // own end point when the route does not cross; ShapeOrder then sorts by that point's side
        // and its position along the side.
        EdgeMap anchors = Factory.createSourceProperty();
        String flag = Graph.getKey();
        EdgeIterator edgeIt = node.incidentEdges();

        while (edgeIt.hasNext()) {
            Edge edge = edgeIt.edge();
            Point p = computeAnchor(edge, graph, edge.getSource() == node);
            if (p == null) {
                p = edge.getSource() == node ? graph.getSourcePoint(edge) : graph.getTargetPoint(edge);
            }

            anchors.set(edge, p);
            edgeIt.advance();
            if (flag == null) {
                break;
            }
        }

        ElementSet edgeSet = new ElementSet(node.incidentEdges());
        edgeSet.sort(new ShapeOrder(graph.getBounds(node), anchors));
        return edgeSet;
    }

    private static Point computeAnchor(Edge edge, Graph graph, boolean firstHalf) {
        // For the target end the route is reversed, so the walk always starts at the node in
        // question. The first segment that overlaps the slightly enlarged box and hits a border
        // returns the hit, with the borders tried north, east, south, west. Returns null when no
        // segment hits.
        String flag = Graph.getKey();
        PointPath points = firstHalf ? graph.getRoute(edge) : graph.getRoute(edge).reversed();
        Rect nodeRect = shapeBoundsOf(graph, firstHalf ? edge.getSource() : edge.getTarget());
        Point nw = new Point(nodeRect.getX(), nodeRect.getY());
        Point ne = new Point(nodeRect.getX() + nodeRect.getWidth(), nodeRect.getY());
        Point se = new Point(nodeRect.getX() + nodeRect.getWidth(), nodeRect.getY() + nodeRect.getHeight());
        Point sw = new Point(nodeRect.getX(), nodeRect.getY() + nodeRect.getHeight());
        SegmentIterator lineIt = points.segmentCursor();

        while (lineIt.hasNext()) {
            LineSegment line = lineIt.segment();
            if (line.overlapsRect(nodeRect)) {
                Point north = intersectRect(line, new LineSegment(nw, ne));
                if (north != null) {
                    return north;
                }

                Point east = intersectRect(line, new LineSegment(ne, se));
                if (east != null) {
                    return east;
                }

                Point south = intersectRect(line, new LineSegment(se, sw));
                if (south != null) {
                    return south;
                }

                Point west = intersectRect(line, new LineSegment(sw, nw));
                if (west != null) {
                    return west;
                }
            }

            lineIt.advance();
            if (flag == null) {
                break;
            }
        }

        return null;
    }

    private static Point intersectRect(LineSegment line, LineSegment edge) {
        // A segment end lying loosely on the border is returned as it is, before the exact
        // intersection is tried; that intersection may be null.
        Point start = line.getStart();
        if (edge.isNearPointLoose(start)) {
            return start;
        }

        Point end = line.getEnd();
        if (edge.isNearPointLoose(end)) {
            return end;
        }

        return LineSegment.intersection(line, edge);
    }

    private static Rect shapeBoundsOf(Graph graph, Node2 node) {
        // Grows the box by 0.001 on every side so that a route ending exactly on the border still
        // overlaps it. Example: 100 by 50 at (0,0) becomes 100.002 by 50.002 at (-0.001,-0.001).
        NodeBounds nodeBox = graph.getNodeBounds(node);
        return new Rect(nodeBox.getX() - 0.001D, nodeBox.getY() - 0.001D, nodeBox.getWidth() + 0.002D, nodeBox.getHeight() + 0.002D);
    }

    static final int sideOf(Rect nodeRect, Point p) {
        // Tests top, bottom and left in that order within EPSILON and returns EAST for anything
        // else, including points on no border. Example: for box (0,0,100,50), (30,50) is SOUTH,
        // (0,0) is NORTH because the top is tested first, and (50,25) is EAST.
        return Math.abs(nodeRect.getY() - p.getY()) < EPSILON ? Compass.NORTH.getValue() : (Math.abs(nodeRect.getY() + nodeRect.getHeight() - p.getY()) < EPSILON ? Compass.SOUTH.getValue() : (Math.abs(nodeRect.getX() - p.getX()) < EPSILON ? Compass.WEST.getValue() : Compass.EAST.getValue()));
    }

    /**
     * Delegates to the node's candidates, which may use up one use of a node-level candidate.
     */
    private static Attribute computePortPoint(Edge edge, Graph graph, PortCandidates candidates, boolean firstHalf, RoutingState state) {
        return candidates.selectPort(edge, firstHalf, graph, state);
    }

    /**
     * A fixed port is written as its own x and y. Otherwise the current offset is kept along the
     * border and snapped to the chosen side, with offsets measured from the node center. Example:
     * an 80 by 40 node with a NORTH port and offset (12,5) ends at (12,-20). A null port leaves
     * the offset as it is.
     */
    static final void applyRoutePoint(Edge edge, Node2 stem, Attribute filter, Graph graph, boolean firstHalf) {
        String flag = Graph.getKey();
        if (filter == null) {
            return;
        }

        NodeSize stemSize = graph.getSize(stem);
        Point anchor = portPoint(edge, graph, firstHalf);
        resolved:
        {
            if (filter.isFixed()) {
                anchor = new Point(filter.getX(), filter.getY());
                if (flag != null) {
                    break resolved;
                }
            }

            if (filter.getDirection() == Compass.NORTH) {
                anchor = new Point(anchor.getX(), -stemSize.getHeight() * 0.5D);
                if (flag != null) {
                    break resolved;
                }
            }

            if (filter.getDirection() == Compass.SOUTH) {
                anchor = new Point(anchor.getX(), stemSize.getHeight() * 0.5D);
                if (flag != null) {
                    break resolved;
                }
            }

            if (filter.getDirection() == Compass.WEST) {
                anchor = new Point(-stemSize.getWidth() * 0.5D, anchor.getY());
                if (flag != null) {
                    break resolved;
                }
            }

            if (filter.getDirection() == Compass.EAST) {
                anchor = new Point(stemSize.getWidth() * 0.5D, anchor.getY());
            }
        }

        // The source offset is written for the start end and the target offset otherwise.
        if (firstHalf) {
            graph.setSourceOffset(edge, anchor);
            if (flag != null) {
                return;
            }
        }

        graph.setTargetOffset(edge, anchor);
    }

    private Layouter getLayoutStrategy() {
        return this.layoutStrategy;
    }

    private void setLayoutStrategy(Layouter layoutStrategy) {
        this.layoutStrategy = layoutStrategy;
    }

    private Object getDefaultTarget() {
        return this.defaultTarget;
    }

    private void setDefaultTarget(Object defaultTarget) {
        this.defaultTarget = defaultTarget;
    }

    public boolean isRerouting() {
        return this.rerouting;
    }

    public void setRerouting(boolean value) {
        this.rerouting = value;
    }

    /**
     * Reads the node's candidate list; a node without one gets an empty PortCandidates, so
     * filterByPriority passes points through unchanged and pickBestPoint counts no uses.
     */
    private static PortCandidates getPortCandidates(Reader portMap, Node2 node) {
        if (portMap != null) {
            EdgeLabel2 portNode = (EdgeLabel2) portMap.read(node);
            if (portNode != null) {
                return new PortCandidates(portNode.items());
            }
        }

        return new PortCandidates();
    }

    static {
        SQRT_2 = Math.sqrt(2.0D);
    }

    /**
     * Per-node map from group id to the ElementSet of this node's edges that carry that id;
     * recordEdge fills it and applyMap reads it.
     */
    private static class EdgeBucket {
        final Map<Object, Object> edgesByKey;

        EdgeBucket() {
            this.edgesByKey = new HashMap<>();
        }
    }

    /**
     * Holds the temporary data of one layout call: the original readers it replaces, the chosen
     * ports, the recorded offsets, the helper nodes and segment edges, and the links between them.
     */
    private static class RoutingState {
        private final Graph owner;
        /**
         * Readers found on entry; restore puts them back, or removes the key when one was null.
         */
        private final Reader originalNodeMap;
        private final Reader originalPortMap;
        private final Reader originalBendMap;
        private final Reader originalStartPorts;
        private final Reader originalEndPorts;
        /**
         * Helper nodes, both boxes and point nodes, that spreadSegments removes at the end.
         */
        private final NodeList2 nodeSet;
        /**
         * Segment edges that spreadSegments merges back into their edges.
         */
        private final ElementSet segmentList;
        /**
         * Maps each segment edge to its EdgeSide.
         */
        private final EdgeMap edgeInfo;
        /**
         * Maps a node to the enlarged box made for it.
         */
        private final NodeMap nodeAliases;
        /**
         * Maps an edge to the segment made last for it; removeSegment reads it.
         */
        private final EdgeMap edgeAliases;
        /**
         * Edges the layout strategy must route, published by spreadAll.
         */
        private final EdgeMap routedEdges;
        /**
         * Chosen port per edge at its source end; endPortMap holds the same for the target end.
         */
        private final EdgeMap startPortMap;
        private final EdgeMap endPortMap;
        /**
         * Entry offsets of ends with a strong constraint, filled in the constructor and set to
         * null by restore.
         */
        EdgeMap fixedSourcePoints;
        EdgeMap fixedTargetPoints;
        /**
         * Marks the box nodes; served through the GROUP_KEY reader.
         */
        private final NodeMap groupMarks;
        /**
         * Maps a node to its box's id; served through the PARENT_NODE_ID_KEY reader.
         */
        private final NodeMap parentIds;
        private final Reader idReader;
        /**
         * Per-edge port lists served under SOURCE_PORT_KEY and TARGET_PORT_KEY while the state is
         * in place.
         */
        private final EdgeMap sourceCandidates;
        private final EdgeMap targetCandidates;

        RoutingState(Graph a) {
            this.owner = a;
            this.originalNodeMap = a.getReader(GroupingDataKeys.NODE_ID_KEY);
            String flag = Graph.getKey();
            this.originalPortMap = a.getReader(GroupingDataKeys.GROUP_KEY);
            this.originalBendMap = a.getReader(GroupingDataKeys.PARENT_NODE_ID_KEY);
            this.originalStartPorts = a.getReader(Keys.SOURCE_PORT_KEY);
            this.originalEndPorts = a.getReader(Keys.TARGET_PORT_KEY);
            // The graph's grouping keys are replaced by callbacks that answer for the box nodes
            // and defer to the original readers for everything else.
            this.idReader = new OrthogonalEdgeRouter.RoutingState.PortFallbackCallback(this);
            a.setReader(GroupingDataKeys.NODE_ID_KEY, this.idReader);
            this.groupMarks = Factory.createSourceReadable();
            a.setReader(GroupingDataKeys.GROUP_KEY, new OrthogonalEdgeRouter.RoutingState.PortOwnerCallback(this));
            this.parentIds = Factory.createSourceReadable();
            a.setReader(GroupingDataKeys.PARENT_NODE_ID_KEY, new OrthogonalEdgeRouter.RoutingState.ObstacleRouteCallback(this));
            this.sourceCandidates = Factory.createSourceProperty();
            this.targetCandidates = Factory.createSourceProperty();
            // From here on the port-candidate keys read the state's own maps; the original lists
            // stay reachable through getOriginalStartPorts and getOriginalEndPorts.
            a.setReader(Keys.SOURCE_PORT_KEY, this.sourceCandidates);
            a.setReader(Keys.TARGET_PORT_KEY, this.targetCandidates);
            this.nodeSet = new NodeList2();
            this.segmentList = new ElementSet();
            this.edgeInfo = Factory.createSourceProperty();
            this.edgeAliases = Factory.createSourceProperty();
            this.nodeAliases = Factory.createSourceReadable();
            this.routedEdges = Factory.createSourceProperty();
            this.startPortMap = Factory.createSourceProperty();
            this.endPortMap = Factory.createSourceProperty();
            this.fixedSourcePoints = Factory.createSourceProperty();
            this.fixedTargetPoints = Factory.createSourceProperty();
            // Offsets are recorded only for ends whose constraint is strong, and they keep the
            // positions found on entry.
            Reader startPorts = a.getReader(Keys.SOURCE_PORT_CONSTRAINT_KEY);
            Reader endPorts = a.getReader(Keys.TARGET_PORT_CONSTRAINT_KEY);
            EdgeIterator edgeIt = a.edgeIterator();

            while (edgeIt.hasNext()) {
                Edge edge = edgeIt.edge();

                try {
                    if (hasPortFor(edge, startPorts)) {
                        this.fixedSourcePoints.set(edge, a.getSourceOffset(edge));
                    }
                } catch (IllegalArgumentException ex) {
                    throw unwrapException(ex);
                }

                try {
                    if (hasPortFor(edge, endPorts)) {
                        this.fixedTargetPoints.set(edge, a.getTargetOffset(edge));
                    }
                } catch (IllegalArgumentException ex) {
                    throw unwrapException(ex);
                }

                edgeIt.advance();
                if (flag == null) {
                    break;
                }
            }
        }

        /**
         * True only when the edge's own original candidate list for that end exists and is not
         * empty.
         */
        final boolean hasCandidates(Edge edge, boolean firstHalf) {
            try {
                Reader originalPorts = firstHalf ? this.originalStartPorts : this.originalEndPorts;
                return originalPorts != null && originalPorts.read(edge) != null ? !((Collection) originalPorts.read(edge)).isEmpty() : false;
            } catch (IllegalArgumentException ex) {
                throw unwrapException(ex);
            }
        }

        /**
         * True when a constraint exists for the edge and is strong.
         */
        private static boolean hasPortFor(Edge edge, Reader portsMap) {
            try {
                return portsMap != null && portsMap.read(edge) != null ? ((EdgeLabel) portsMap.read(edge)).isStrong() : false;
            } catch (IllegalArgumentException ex) {
                throw unwrapException(ex);
            }
        }

        // Creates an enlarged box around a node whose edges have fixed ports.
        final Node2 createGroupNode(Node2 node, Graph a) {
            // Shrinks the margin to fit the nearest opposite node of any edge with a chosen port
            // at this node; an edge whose nodes are 0.001 apart or less does not shrink it and is
            // marked for rerouting whole instead.
            double margin = MAX_MARGIN;
            String flag = Graph.getKey();
            boolean hasFixedPorts = false;
            EdgeIterator edgeIt = node.incidentEdges();
            boolean found;

            while (true) {
                if (edgeIt.hasNext()) {
                    Edge edge = edgeIt.edge();
                    handled:
                    {
                        targetSide:
                        {
                            found = edge.getSource().equals(node);
                            if (flag == null) {
                                break;
                            }
                            if (!found) {
                                break targetSide;
                            }
                            // Only ends with a chosen port count: an edge leaving this node is
                            // checked for a start port, and one entering it for an end port.
                            if (this.startPortMap.read(edge) == null) {
                                break handled;
                            }

                            hasFixedPorts = true;
                            double distance = OrthogonalEdgeRouter.marginBetween(a, node, edge.getTarget());
                            sourceDone:
                            {
                                if (distance > 0.001D) {
                                    margin = Math.min(distance, margin);
                                    if (flag != null) {
                                        break sourceDone;
                                    }
                                }
                                this.routedEdges.set(edge, true);
                            }

                            if (flag != null) {
                                break handled;
                            }
                        }

                        if (this.endPortMap.read(edge) == null) {
                            break handled;
                        }

                        hasFixedPorts = true;
                        double distance = OrthogonalEdgeRouter.marginBetween(a, node, edge.getSource());
                        if (distance > 0.001D) {
                            margin = Math.min(distance, margin);
                            if (flag != null) {
                                break handled;
                            }
                        }
                        this.routedEdges.set(edge, true);
                    }

                    edgeIt.advance();
                    if (flag != null) {
                        continue;
                    }
                }

                found = hasFixedPorts;
                break;
            }

            if (!found) {
                return null;
            }

            Node2 stem = a.createNode();
            NodeBounds box = a.getNodeBounds(node);
            // Example: a margin of 14.14 gives an inset of 10, so a 100 by 60 node at (0,0) gets a
            // 120 by 80 box at (-10,-10).
            double inset = margin / Math.sqrt(2.0D);
            a.setSize(stem, box.getWidth() + 2.0D * inset, box.getHeight() + 2.0D * inset);
            a.setLocation(stem, box.getX() - inset, box.getY() - inset);
            // The node is linked to its box, the box is flagged as a group, and the node's parent
            // id is set to the box's id, so readers of the grouping keys see the node as a child
            // of the box.
            this.nodeAliases.set(node, stem);
            this.groupMarks.set(stem, true);
            this.parentIds.set(node, this.idReader.read(stem));
            // Kept here so spreadSegments can remove it.
            this.nodeSet.add(stem);
            return stem;
        }

        public void markRouted(Edge edge) {
            this.routedEdges.set(edge, true);
        }

        public boolean isRouted(Edge edge) {
            try {
                return this.routedEdges.read(edge) != null;
            } catch (IllegalArgumentException ex) {
                throw unwrapException(ex);
            }
        }

        public boolean hasStartPort(Edge edge) {
            try {
                return this.startPortMap.read(edge) != null;
            } catch (IllegalArgumentException ex) {
                throw unwrapException(ex);
            }
        }

        public boolean hasEndPort(Edge edge) {
            try {
                return this.endPortMap.read(edge) != null;
            } catch (IllegalArgumentException ex) {
                throw unwrapException(ex);
            }
        }

        /**
         * Drops the segment last made for this edge, if there is one, from the list and from the
         * graph.
         */
        public void removeSegment(Edge edge, Graph a) {
            Edge tmp = (Edge) this.edgeAliases.read(edge);
            if (tmp != null) {
                this.segmentList.remove(tmp);
                a.removeEdge(tmp);
            }
        }

        /**
         * A 1 by 1 node centred on the crossing point, tracked for later removal.
         */
        final Node2 createPointNode(Graph a, Point p) {
            Node2 vsNode = a.createNode();
            a.setSize(vsNode, 1.0D, 1.0D);
            a.setCenter(vsNode, p);
            this.nodeSet.add(vsNode);
            return vsNode;
        }

        /**
         * Source end: the segment runs from the node to the point node and ends at its center; its
         * start uses the edge's chosen port, and its far end uses the side that collectPortOffsets
         * derives from the box border. The target end mirrors this.
         */
        final void addSegment(Edge edge, Node2 snode, NodeBounds snodeBox, Node2 vsNode, Graph a) {
            String flag = Graph.getKey();
            if (snode.equals(edge.getSource())) {
                Edge nEdge = a.createEdge(snode, vsNode);
                Point vsAnchor = a.getCenter(vsNode);
                a.setTargetPoint(nEdge, vsAnchor);
                this.markRouted(nEdge);
                this.segmentList.add(nEdge);
                // Links the segment to its edge and end so spreadSegments can merge it back.
                this.edgeInfo.set(nEdge, new EdgeSide(true, edge));
                this.edgeAliases.set(edge, nEdge);
                OrthogonalEdgeRouter.applyRoutePoint(nEdge, snode, (Attribute) this.startPortMap.read(edge), a, true);
                ArrayList portPositions = new ArrayList<>();
                try {
                    if (this.startPortMap.read(edge) != null) {
                        portPositions.add(this.startPortMap.read(edge));
                    }
                } catch (IllegalArgumentException ex) {
                    throw unwrapException(ex);
                }

                this.sourceCandidates.set(nEdge, portPositions);
                this.targetCandidates.set(nEdge, collectPortOffsets(vsAnchor, snodeBox));
                if (flag != null) {
                    return;
                }
            }

            Edge nEdge = a.createEdge(vsNode, snode);
            Point vsAnchor = a.getCenter(vsNode);
            a.setSourcePoint(nEdge, vsAnchor);
            this.markRouted(nEdge);
            this.segmentList.add(nEdge);
            this.edgeInfo.set(nEdge, new EdgeSide(false, edge));
            this.edgeAliases.set(edge, nEdge);
            OrthogonalEdgeRouter.applyRoutePoint(nEdge, snode, (Attribute) this.endPortMap.read(edge), a, false);
            ArrayList portPositions = new ArrayList<>();
            try {
                if (this.endPortMap.read(edge) != null) {
                    portPositions.add(this.endPortMap.read(edge));
                }
            } catch (IllegalArgumentException ex) {
                throw unwrapException(ex);
            }

            this.sourceCandidates.set(nEdge, collectPortOffsets(vsAnchor, snodeBox));
            this.targetCandidates.set(nEdge, portPositions);
        }

        // Port side at the point node, derived from which border of the box it lies on.
        private static Collection<Object> collectPortOffsets(Point vsPos, NodeBounds node) {
            // The point's offsets from the box center decide the side, each within EPSILON: the
            // smaller-x border gives EAST, the larger-x border WEST, the smaller-y border SOUTH
            // and the larger-y border NORTH; a point on no border throws. Example: box x 0 and
            // width 100 with point x 0 give dx -50, so EAST.
            double dx = vsPos.getX() - node.getX() - node.getWidth() * 0.5D;
            String flag = Graph.getKey();
            double dy = vsPos.getY() - node.getY() - node.getHeight() * 0.5D;
            ArrayList result = new ArrayList<>();
            if (Math.abs(dx + node.getWidth() * 0.5D) < EPSILON) {
                result.add(Attribute.of(0.0D, 0.0D, Compass.EAST, 0.0D));
                if (flag != null) {
                    return result;
                }
            }

            if (Math.abs(dx - node.getWidth() * 0.5D) < EPSILON) {
                result.add(Attribute.of(0.0D, 0.0D, Compass.WEST, 0.0D));
                if (flag != null) {
                    return result;
                }
            }

            if (Math.abs(dy + node.getHeight() * 0.5D) < EPSILON) {
                result.add(Attribute.of(0.0D, 0.0D, Compass.SOUTH, 0.0D));
                if (flag != null) {
                    return result;
                }
            }

            if (Math.abs(dy - node.getHeight() * 0.5D) < EPSILON) {
                result.add(Attribute.of(0.0D, 0.0D, Compass.NORTH, 0.0D));
                if (flag != null) {
                    return result;
                }
            }

            throw new IllegalArgumentException("The port is not on the group node border.");
        }

        /**
         * Reads the first port of the segment's point-node end through the graph's current
         * readers: the target list for a source-end segment and the source list otherwise.
         */
        final int candidateSide(Graph a, Edge nEdge, boolean firstHalf) {
            Reader pMap;
            if (firstHalf) {
                pMap = a.getReader(Keys.TARGET_PORT_KEY);
            } else {
                pMap = a.getReader(Keys.SOURCE_PORT_KEY);
            }

            return ((Attribute) ((List) pMap.read(nEdge)).get(0)).getDirection().getValue();
        }

        public EdgeMap getRoutedEdges() {
            return this.routedEdges;
        }

        public ElementSet getSegments() {
            return this.segmentList;
        }

        public NodeList2 getNodes() {
            return this.nodeSet;
        }

        public EdgeSide getEdgeSide(Edge nEdge) {
            return (EdgeSide) this.edgeInfo.read(nEdge);
        }

        public Node2 getGroupNode(Node2 node) {
            return (Node2) this.nodeAliases.read(node);
        }

        /**
         * Records the chosen port and also publishes it as the only source candidate under the
         * state's reader.
         */
        public void setStartPort(Edge edge, Attribute point) {
            List portPositions = new ArrayList<>();
            portPositions.add(point);
            this.sourceCandidates.set(edge, portPositions);
            this.startPortMap.set(edge, point);
        }

        /**
         * Same as setStartPort, for the target end.
         */
        public void setEndPort(Edge edge, Attribute point) {
            List portPositions = new ArrayList<>();
            portPositions.add(point);
            this.targetCandidates.set(edge, portPositions);
            this.endPortMap.set(edge, point);
        }

        public Attribute getStartPort(Edge edge) {
            return (Attribute) this.startPortMap.read(edge);
        }

        public Attribute getEndPort(Edge edge) {
            return (Attribute) this.endPortMap.read(edge);
        }

        // Puts the graph's original data back.
        final void restore() {
            // Each key gets its original reader back, or is removed when there was none. The
            // recorded offsets are dropped, so selectPort and computePortPoint must not run after
            // this.
            String flag = Graph.getKey();
            if (this.originalNodeMap != null) {
                this.owner.setReader(GroupingDataKeys.NODE_ID_KEY, this.originalNodeMap);
                if (flag == null) {
                    this.owner.removeReader(GroupingDataKeys.NODE_ID_KEY);
                }
            } else {
                this.owner.removeReader(GroupingDataKeys.NODE_ID_KEY);
            }

            if (this.originalPortMap != null) {
                this.owner.setReader(GroupingDataKeys.GROUP_KEY, this.originalPortMap);
                if (flag == null) {
                    this.owner.removeReader(GroupingDataKeys.GROUP_KEY);
                }
            } else {
                this.owner.removeReader(GroupingDataKeys.GROUP_KEY);
            }

            if (this.originalBendMap != null) {
                this.owner.setReader(GroupingDataKeys.PARENT_NODE_ID_KEY, this.originalBendMap);
                if (flag == null) {
                    this.owner.removeReader(GroupingDataKeys.PARENT_NODE_ID_KEY);
                }
            } else {
                this.owner.removeReader(GroupingDataKeys.PARENT_NODE_ID_KEY);
            }

            if (this.originalStartPorts != null) {
                this.owner.setReader(Keys.SOURCE_PORT_KEY, this.originalStartPorts);
                if (flag == null) {
                    this.owner.removeReader(Keys.SOURCE_PORT_KEY);
                }
            } else {
                this.owner.removeReader(Keys.SOURCE_PORT_KEY);
            }

            if (this.originalEndPorts != null) {
                this.owner.setReader(Keys.TARGET_PORT_KEY, this.originalEndPorts);
                if (flag == null) {
                    this.owner.removeReader(Keys.TARGET_PORT_KEY);
                }
            } else {
                this.owner.removeReader(Keys.TARGET_PORT_KEY);
            }

            this.fixedSourcePoints = null;
            this.fixedTargetPoints = null;
        }

        public Reader getOriginalStartPorts() {
            return this.originalStartPorts;
        }

        public Reader getOriginalEndPorts() {
            return this.originalEndPorts;
        }

        private static IllegalArgumentException unwrapException(IllegalArgumentException ex) {
            return ex;
        }

        /**
         * Parent-id lookup: the box id set for a node wins; otherwise the original reader answers,
         * and without one the result is null.
         */
        private static final class ObstacleRouteCallback extends DefaultReader {
            private final OrthogonalEdgeRouter.RoutingState owner;

            public ObstacleRouteCallback(OrthogonalEdgeRouter.RoutingState owner) {
                this.owner = owner;
            }

            @Override
            public Object read(Object object) {
                return this.owner.parentIds.read(object) != null ? this.owner.parentIds.read(object) : (this.owner.originalBendMap == null ? null : this.owner.originalBendMap.read(object));
            }
        }

        /**
         * Group flag: true for box nodes; otherwise the original reader's answer, and false
         * without one.
         */
        private static final class PortOwnerCallback extends DefaultReader {
            private final OrthogonalEdgeRouter.RoutingState owner;

            public PortOwnerCallback(OrthogonalEdgeRouter.RoutingState owner) {
                this.owner = owner;
            }

            @Override
            public boolean readBoolean(Object object) {
                return this.owner.groupMarks.read(object) != null ? this.owner.groupMarks.readBoolean(object) : (this.owner.originalPortMap != null && this.owner.originalPortMap.readBoolean(object));
            }
        }

        /**
         * Node id: the original id when one is set, otherwise the object itself, which is also the
         * id given to box nodes.
         */
        private static final class PortFallbackCallback extends DefaultReader {
            private final OrthogonalEdgeRouter.RoutingState owner;

            public PortFallbackCallback(OrthogonalEdgeRouter.RoutingState f) {
                this.owner = f;
            }

            @Override
            public Object read(Object object) {
                return this.owner.originalNodeMap != null && this.owner.originalNodeMap.read(object) != null ? this.owner.originalNodeMap.read(object) : object;
            }
        }
    }

    /**
     * Ties a segment edge to the edge it was cut from and records whether it was cut at the source
     * end.
     */
    private static class EdgeSide {
        private final boolean start;
        private final Edge edge;

        EdgeSide(boolean start, Edge edge) {
            this.start = start;
            this.edge = edge;
        }

        final boolean isStart() {
            return this.start;
        }

        final Edge getEdge() {
            return this.edge;
        }
    }

    /**
     * One node-level candidate; remaining starts at the item's index and pickBestPoint counts it
     * down, removing the candidate when it reaches zero.
     */
    private static final class RoutePoint implements EdgeLabel2.Item {
        final Attribute point;
        private final int index;
        int remaining;

        RoutePoint(EdgeLabel2.Item item) {
            this.point = item.getPoint();
            this.remaining = item.getIndex();
            this.index = item.getIndex();
        }

        @Override
        public final int getIndex() {
            return this.index;
        }

        @Override
        public final Attribute getPoint() {
            return this.point;
        }
    }

    /**
     * Orders by cost, lowest first, then by side value, then along the side: x rising on NORTH, x
     * falling on SOUTH, y rising on EAST and y falling on any other side.
     */
    private static class RoutePointOrder implements Comparator<Object> {
        @Override
        public int compare(Object po1, Object po2) {
            OrthogonalEdgeRouter.RoutePoint p1 = (OrthogonalEdgeRouter.RoutePoint) po1;
            OrthogonalEdgeRouter.RoutePoint p2 = (OrthogonalEdgeRouter.RoutePoint) po2;
            Attribute edgePort1 = p1.getPoint();
            Attribute edgePort2 = p2.getPoint();
            int c = Sorting.compareDoubles(edgePort1.getCost(), edgePort2.getCost());
            if (c != 0) {
                return c;
            } else {
                int side = edgePort1.getDirection().getValue();
                c = Sorting.compareInts(side, edgePort2.getDirection().getValue());
                return c != 0 ? c : (side == Compass.NORTH.getValue() ? Sorting.compareDoubles(edgePort1.getX(), edgePort2.getX()) : (side == Compass.SOUTH.getValue() ? Sorting.compareDoubles(edgePort2.getX(), edgePort1.getX()) : (side == Compass.EAST.getValue() ? Sorting.compareDoubles(edgePort1.getY(), edgePort2.getY()) : Sorting.compareDoubles(edgePort2.getY(), edgePort1.getY()))));
            }
        }
    }

    /**
     * Node-level candidates in RoutePointOrder, plus an index from each candidate's point to its
     * wrapper, so a use count can be found from a point.
     */
    private static class PortCandidates {
        private final Guard candidates;
        private final HashMap candidateIndex;

        public PortCandidates() {
            this((Iterator) null);
        }

        /**
         * A null iterator leaves both collections empty; with duplicate points the index keeps the
         * later wrapper while the list keeps both.
         */
        PortCandidates(Iterator portIt) {
            String flag = Graph.getKey();
            this.candidates = new Guard();
            this.candidateIndex = new HashMap<>();
            if (portIt != null) {
                while (portIt.hasNext()) {
                    EdgeLabel2.Item edgePort = (EdgeLabel2.Item) portIt.next();
                    OrthogonalEdgeRouter.RoutePoint candidate = new OrthogonalEdgeRouter.RoutePoint(edgePort);
                    this.candidates.add(candidate);
                    this.candidateIndex.put(edgePort.getPoint(), candidate);
                    if (flag == null) {
                        return;
                    }
                    if (flag == null) {
                        break;
                    }
                }

                this.candidates.sort(new RoutePointOrder());
                return;
            }
        }

        final Attribute selectPort(Edge edge, boolean source, Graph graph, RoutingState state) {
            // First gathers the constraint for this end, the position a strong constraint must
            // match (the entry offset, else the current one) and the candidate points.
            EdgeLabel filter = getPortFilter(edge, graph, source);
            Point anchor = (Point) (source ? state.fixedSourcePoints.read(edge) : state.fixedTargetPoints.read(edge));
            Point portPosition = anchor != null ? anchor : OrthogonalEdgeRouter.portPoint(edge, graph, source);
            Collection candidates = getCandidatePoints(edge, graph, source, state);
            // Order of choice: if no candidate matches the constraint, the best by priority, else
            // a port built from the constraint; if there is no constraint and an edge-level list
            // exists, the best by priority; otherwise the best match. Without candidates the
            // constraint alone decides, and null comes back when there is none.
            if (candidates != null && !candidates.isEmpty()) {
                Collection filtered = this.filterByPortSide(candidates, filter, portPosition);
                if (filtered.isEmpty()) {
                    Attribute edgePort = this.pickBestPoint(this.filterByPriority(candidates));
                    if (edgePort == null) {
                        return OrthogonalEdgeRouter.computePortPoint(filter, graph, edge, source, state);
                    }
                    return edgePort;
                }

                if (filter == null && state.hasCandidates(edge, source)) {
                    Attribute restoredLabel = this.pickBestPoint(this.filterByPriority(candidates));
                    if (restoredLabel != null) {
                        return restoredLabel;
                    }
                }

                return this.pickBestPoint(filtered);
            }

            return OrthogonalEdgeRouter.computePortPoint(filter, graph, edge, source, state);
        }

        private static EdgeLabel getPortFilter(Edge edge, Graph graph, boolean source) {
            return source ? EdgeLabel.forSource(graph, edge) : EdgeLabel.forTarget(graph, edge);
        }

        /**
         * A null constraint keeps every point.
         */
        private Collection<Object> filterByPortSide(Collection<Object> points, EdgeLabel filter, Point portPosition) {
            Collection filtered = new ArrayList<>();
            String flag = Graph.getKey();
            Iterator pointIt = points.iterator();

            while (pointIt.hasNext()) {
                Attribute edgePort = (Attribute) pointIt.next();
                if (filter == null || this.matchesPort(edgePort, filter, portPosition)) {
                    filtered.add(edgePort);
                }

                if (flag == null) {
                    break;
                }
            }

            return filtered;
        }

        // Keeps the given points in candidate order.
        private Collection<Object> filterByPriority(Collection<Object> points) {
            // With no node-level candidates left the input is returned unchanged; otherwise points
            // whose candidate is used up, or that are not node candidates at all, are dropped.
            String flag = Graph.getKey();
            ArrayList ordered = new ArrayList<>();
            if (this.candidates.isEmpty()) {
                return points;
            }

            HashSet pointSet = new HashSet<>(points);
            for (OrthogonalEdgeRouter.RoutePoint candidate : (Iterable<OrthogonalEdgeRouter.RoutePoint>) (Iterable) this.candidates) {
                Attribute edgePort = candidate.point;
                if (pointSet.contains(edgePort)) {
                    ordered.add(edgePort);
                }

                if (flag == null) {
                    break;
                }
            }

            return ordered;
        }

        private boolean matchesPort(Attribute edgePort, EdgeLabel filter, Point portPosition) {
            // Reads the point's side and offsets for a top-to-bottom direction; a strong
            // constraint needs a fixed point at exactly portPosition, and the side must equal the
            // constraint's unless the constraint allows any side.
            byte dimension = (byte) Direction.TOP_TO_BOTTOM.getValue();
            int side = PortSide.NONE.getValue();
            int edgeOrientation = edgePort.getSideFor(Direction.fromValue(dimension)).getValue();
            double offsetX = edgePort.isFixed() ? edgePort.getOffsetX(Direction.fromValue(dimension), PortSide.fromValue(side)) : 0.0D;
            double offsetY = edgePort.isFixed() ? edgePort.getOffsetY(Direction.fromValue(dimension), PortSide.fromValue(side)) : 0.0D;
            boolean matchPosition = !filter.isStrong() || edgePort.isFixed() && offsetX == portPosition.x && offsetY == portPosition.y;
            boolean matchOrientation = filter.isAnySide() || edgeOrientation == (byte) filter.getSide().getValue();
            return matchPosition && matchOrientation;
        }

        // Picks the cheapest point that still has uses left and uses it up once.
        private Attribute pickBestPoint(Collection<Object> filteredPoints) {
            // Ties keep the earlier point because the score must be strictly larger. Example:
            // costs 2, 1, 1 pick the second point. Points with no index entry are always eligible
            // and use nothing up; with nothing eligible, null is returned and no count changes.
            Attribute bestInOrder = null;
            String flag = Graph.getKey();
            double bestScore = -Double.MAX_VALUE;
            Iterator pointIt = filteredPoints.iterator();
            OrthogonalEdgeRouter.RoutePoint match;

            while (true) {
                if (pointIt.hasNext()) {
                    Attribute portPosition = (Attribute) pointIt.next();
                    OrthogonalEdgeRouter.RoutePoint candidate = (OrthogonalEdgeRouter.RoutePoint) this.candidateIndex.get(portPosition);
                    match = candidate;
                    if (flag == null) {
                        break;
                    }

                    if (match == null || candidate.remaining > 0) {
                        double score = -portPosition.getCost();
                        if (score > bestScore) {
                            bestScore = score;
                            bestInOrder = portPosition;
                        }
                    }

                    if (flag != null) {
                        continue;
                    }
                }

                match = (OrthogonalEdgeRouter.RoutePoint) this.candidateIndex.get(bestInOrder);
                break;
            }

            if (match != null) {
                --match.remaining;
                if (match.remaining <= 0) {
                    this.candidates.remove(match);
                }
            }

            return bestInOrder;
        }

        private static Collection<Object> getCandidatePoints(Edge edge, Graph graph, boolean source, RoutingState state) {
            String flag = Graph.getKey();
            // The edge's own list for this end wins; when it is missing or empty, the points of
            // the end node's candidate list are used. Returns null when neither exists, and the
            // empty edge list when only that exists.
            Reader fixedPorts = source ? state.getOriginalStartPorts() : state.getOriginalEndPorts();
            Collection candidates = null;
            if (fixedPorts != null) {
                candidates = (Collection) fixedPorts.read(edge);
            }

            Collection result;
            if (candidates == null || candidates.isEmpty()) {
                EdgeLabel2 portNode = findPortNode(source ? edge.getSource() : edge.getTarget(), graph);
                if (portNode != null) {
                    candidates = new ArrayList<>();
                    Iterator pointIt = portNode.items();
                    do {
                        if (!pointIt.hasNext()) {
                            break;
                        }
                        EdgeLabel2.Item portPoint = (EdgeLabel2.Item) pointIt.next();
                        result = candidates;
                        if (flag == null) {
                            return result;
                        }
                        result.add(portPoint.getPoint());
                    } while (flag != null);
                }
            }

            result = candidates;
            return result;
        }

        private static EdgeLabel2 findPortNode(Node2 node, Graph graph) {
            Reader portNodeMap = graph.getReader(EdgeLabel2.NODE_CANDIDATES_KEY);
            return portNodeMap != null ? (EdgeLabel2) portNodeMap.read(node) : null;
        }
    }

    /**
     * Sorts edges by the side of their border point, by sideOf value, and then along the side, in
     * the same directions as RoutePointOrder.
     */
    private static class ShapeOrder implements Comparator<Object> {
        private final Rect shapeBounds;
        private final Reader shapeLookup;

        ShapeOrder(Rect shapeBounds, Reader shapeLookup) {
            this.shapeBounds = shapeBounds;
            this.shapeLookup = shapeLookup;
        }

        @Override
        public int compare(Object o1, Object o2) {
            // Both edges must have a point in the lookup; incidentEdges sets one for every
            // incident edge.
            Point p1 = (Point) this.shapeLookup.read(o1);
            Point p2 = (Point) this.shapeLookup.read(o2);
            int v1 = OrthogonalEdgeRouter.sideOf(this.shapeBounds, p1);
            int c = Sorting.compareInts(v1, OrthogonalEdgeRouter.sideOf(this.shapeBounds, p2));
            return c != 0 ? c : (v1 == Compass.NORTH.getValue() ? Sorting.compareDoubles(p1.getX(), p2.getX()) : (v1 == Compass.SOUTH.getValue() ? Sorting.compareDoubles(p2.getX(), p1.getX()) : (v1 == Compass.EAST.getValue() ? Sorting.compareDoubles(p1.getY(), p2.getY()) : Sorting.compareDoubles(p2.getY(), p1.getY()))));
        }
    }
}
