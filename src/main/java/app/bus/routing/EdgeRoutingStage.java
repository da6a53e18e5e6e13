/*
 * Routes edges in a graph with group nodes by hiding the groups and running the next layouter in
 * stages; it needs an OrthogonalRouterLayouter in that layouter's parent chain. Without one, or
 * for a trivial graph, the graph passes through unchanged. Marked group nodes are hidden with
 * their edges, optionally leaving a helper node whose self-loop traces the group border, and a
 * first pass routes the rest through AffectedEdgeFilter. The group edges are then routed in rounds
 * under ConnectedEdgeFilter and moved onto small dummy nodes at their route ends, so re-hiding the
 * groups keeps them. Finally the ends, groups, router scope and data providers are restored.
 */
package app.bus.routing;

import app.layout.ChainLink;
import app.layout.CollisionIndex;
import app.layout.GroupingDataKeys;
import app.layout.Layouter;
import app.layout.LayoutAlgorithm;
import app.layout.NodeBounds;
import app.layout.Graph;
import app.graph2.Key;
import app.graph2.DefaultReader;
import app.graph2.Reader;
import app.graph2.ElementSet;
import app.graph2.ListNode;
import app.graph2.Point;
import app.graph2.EdgeMap;
import app.graph2.NodeList2;
import app.graph2.EdgeIterator;
import app.graph2.NodeMap;
import app.graph2.NodeIterator;
import app.graph2.Node2;
import app.graph2.Edge;
import app.graph2.Guard;

import java.util.HashSet;

import javax.annotation.Nonnull;

class EdgeRoutingStage extends ChainLink {

    /**
     * Key under which the map marking the group bound helper nodes is stored.
     */
    static final Key<Boolean> GROUP_ROUTER_KEY = new Key<Boolean>(Boolean.class,
            EdgeRoutingStage.class, "GroupNodeRouterStage", "GroupBorderNodeDpKey");
    /**
     * Turns on the border helper nodes and the GROUP_ROUTER_KEY registration; layout ignores it
     * when the router's spacing is zero or less.
     */
    boolean routeAffected = true;

    public EdgeRoutingStage() {
        // No next layouter is set here, and layout hands the graph to getNext() on every path, so
        // one must be attached before layout runs.
        super((Layouter) null);
    }

    public EdgeRoutingStage(Layouter layouter) {
        super(layouter);
    }

    @Override
    public void layout(@Nonnull Graph graph) {
        OrthogonalRouterLayouter router = findRouterLayer();
        String flag = RoutingScope.token();
        Reader dc = graph.getDataProvider(GroupingDataKeys.GROUP_KEY);
        if (CollisionIndex.isTrivial(graph) || router == null) {
            // hand the graph on unchanged
            getNext().layout(graph);
            return;
        }
        boolean routeAffected2 = this.routeAffected;
        // With zero or negative spacing no helper nodes are built and GROUP_ROUTER_KEY is not
        // registered.
        if (router.getSpacing() <= 0.0) {
            routeAffected2 = false;
        }
        // original source and target nodes of edges that were moved to dummy nodes
        EdgeMap nodeSaver = graph.newEdgeMap();
        // Both maps are filled after each routing round, read back during the restore and disposed
        // before layout returns.
        EdgeMap targetSaver = graph.newEdgeMap();
        // edges at hidden group nodes
        ElementSet fc = new ElementSet();
        // hidden group nodes
        NodeList2 gNodes = new NodeList2();
        // marks the helper nodes created for the group bounds
        NodeMap gNodesMap = graph.newNodeMap();
        // Registered only when helper nodes are built, so later stages can read gNodesMap; the
        // restore step removes it under the same condition.
        if (routeAffected2) {
            graph.addDataProvider(GROUP_ROUTER_KEY, gNodesMap);
        }
        // Queried below for the parents and descendants of end nodes that are hidden.
        CollisionIndex supportFinder = new CollisionIndex(graph);
        // An edge met again from another group node is added to fc only once.
        HashSet<Edge> processedNodeSet = new HashSet<Edge>();
        NodeIterator nodes = graph.nodeIterator();
        Object oldTarget = nodes;
        Reader sourceFc;
        while (true) {
            if (!nodes.hasNext()) {
                // Once the scan ends, sourceFc holds the provider already registered under the
                // router's selection key. AffectedEdgeFilter reads it, and it is put back at the
                // end.
                oldTarget = router.getSelectionKey();
                sourceFc = graph.getDataProvider(oldTarget);
                break;
            }
            Node2 n = nodes.current2();
            sourceFc = dc;
            if (flag == null) {
                break;
            }
            // A node counts as a group when the GROUP_KEY provider reads true for it.
            if (dc.readBoolean(n)) {
                EdgeIterator ei = n.headCursor();
                while (ei.hasNext()) {
                    Edge edge = ei.currentEdge();
                    if (processedNodeSet.add(edge)) {
                        fc.add(edge);
                    }
                    ei.advance();
                }
                gNodes.add(n);
                if (routeAffected2) {
                    // The minSpacing-sized helper sits on the group's top-left corner, and its
                    // self-loop bends through the other three corners. Bounds x=10, y=20, w=100,
                    // h=50 give center (10,20) and bends (110,20), (110,70), (10,70).
                    Node2 group = graph.createNode();
                    NodeBounds nodesBox = graph.getNodeBounds(n);
                    graph.setSize(group, router.getMinSpacing(), router.getMinSpacing());
                    graph.setCenter(group, nodesBox.getX(), nodesBox
                            .getY());
                    Guard points = new Guard();
                    points.add(new Point(nodesBox.getX() + nodesBox.getWidth(),
                            nodesBox.getY()));
                    points.add(new Point(nodesBox.getX() + nodesBox.getWidth(),
                            nodesBox.getY()
                            + nodesBox.getHeight()));
                    points.add(new Point(nodesBox.getX(),
                            nodesBox.getY()
                            + nodesBox.getHeight()));
                    Edge te = graph.createEdge(group, group);
                    graph.setBendPoints(te, points);
                    // The mark lets both filters drop the helper's self-loop, except in
                    // ROUTE_EDGES_AT_AFFECTED_NODES mode. It also lets the restore loop find the
                    // helper and remove it.
                    gNodesMap.set(group, true);
                }
                // hide the group node together with its edges
                graph.hideNode(n);
            }
            nodes.advance();
        }
        Reader targetFc = graph.getDataProvider(router.getAffectedNodesKey());
        // Stored as a byte so the filters can compare against it and the restore can rebuild the
        // scope with RoutingScope.fromByte.
        final byte routingMode = (byte) router.getScope().code();
        AffectedEdgeFilter affectedFilter = new AffectedEdgeFilter(routingMode, sourceFc, targetFc, gNodesMap);
        router.setScope(RoutingScope.ROUTE_AFFECTED_EDGES); // set to select given edges only.
        // For the first pass, this filter decides which edges the router may touch while all
        // groups are hidden.
        graph.addDataProvider(oldTarget, affectedFilter);
        getNext().layout(graph);
        // from now on only edges that touch a group node are routed
        graph.addDataProvider(oldTarget, new ConnectedEdgeFilter(routingMode, sourceFc, targetFc, gNodesMap, dc));

        // Group edges still waiting to be routed; an edge leaves as soon as it is scheduled into a
        // round.
        ElementSet ususpended = new ElementSet(fc.edgeCursor());
        // Holds the ancestors and descendants of hidden end nodes already scheduled in the current
        // round. An edge touching any of them waits for a later round.
        HashSet<Object> odgOfHandledElements = new HashSet<Object>();
        ElementSet workingSet = new ElementSet();
        // Each iteration schedules and routes one round. A round that schedules nothing takes the
        // restore branch and returns.
        while (true) {
            workingSet.clear();
            odgOfHandledElements.clear();
            boolean done;
            ListNode ln = ususpended.head();
            while (true) {
                if (ln == null) {
                    // The handled set starts each round empty, so the first scanned edge always
                    // qualifies; an empty working set therefore means the queue was empty.
                    done = workingSet.isEmpty();
                    break;
                }
                Edge e = (Edge) ln.getValue();
                boolean sourceHandled = odgOfHandledElements.contains(e.sourceNode());
                if (flag == null) {
                    done = sourceHandled;
                    break;
                }
                if (!sourceHandled && !odgOfHandledElements.contains(e.targetNode())) {
                    // collect the nodes that support the edge's source node.
                    if (!graph.containsNode(e.sourceNode())) {
                        Node2 orthoObject = supportFinder.getParent(e.sourceNode());
                        while (orthoObject != null) {
                            odgOfHandledElements.add(orthoObject);
                            orthoObject = supportFinder.getParent(orthoObject);
                        }
                        odgOfHandledElements
                                .addAll(supportFinder.getDescendants(e.sourceNode()));
                    }
                    // collect the nodes that support the edge's target node.
                    if (!graph.containsNode(e.targetNode())) {
                        Node2 orthoObject = supportFinder.getParent(e.targetNode());
                        while (orthoObject != null) {
                            odgOfHandledElements.add(orthoObject);
                            orthoObject = supportFinder
                                    .getParent(orthoObject);
                        }
                        odgOfHandledElements
                                .addAll(supportFinder.getDescendants(e.targetNode()));
                    }
                    // Unlinking keeps a scheduled edge from being taken again in a later round.
                    workingSet.add(e);
                    ususpended.unlink(ln);
                }
                ln = ln.getPrev();
            }
            if (done) {
                // bring the hidden group nodes back
                NodeIterator cursor = gNodes.nodes();
                boolean pending = false;
                boolean skipRestore = false;
                while (cursor.hasNext()) {
                    pending = graph.containsNode(cursor.current2());
                    if (flag == null) {
                        skipRestore = true;
                        break;
                    }
                    if (!pending) {
                        graph.unhideNode(cursor.current2());
                    }
                    cursor.advance();
                }
                if (!skipRestore) {
                    // move the edges back to their original nodes and drop the dummy nodes
                    EdgeIterator ei = fc.edgeCursor();
                    while (ei.hasNext()) {
                        Edge e = ei.currentEdge();
                        // A saver holds an end only when that end was swapped for a dummy;
                        // otherwise the edge's current end is already the original.
                        Node2 source = (Node2) nodeSaver.get(e);
                        Node2 dummySource = null;
                        Node2 dummyTarget = null;
                        if (flag == null) {
                            return;
                        }
                        if (source == null) {
                            source = e.sourceNode();
                        } else {
                            dummySource = e.sourceNode();
                        }
                        Node2 target = (Node2) targetSaver.get(e);
                        if (target == null) {
                            target = e.targetNode();
                        } else {
                            dummyTarget = e.targetNode();
                        }
                        // The route is read before reconnecting and written back after, so the
                        // edge keeps its computed path at its original ends.
                        Guard pointsOfRoute = graph.getRouteChain(e);
                        graph.reconnect(e, source, target);
                        graph.setRoute(e, pointsOfRoute);
                        if (dummySource != null) {
                            graph.removeNode(dummySource);
                        }
                        // Skips a second removal should both ends be the same node.
                        if (dummyTarget != null && dummyTarget != dummySource) {
                            graph.removeNode(dummyTarget);
                        }
                        ei.advance();
                    }
                    // A fresh cursor over all nodes drives the helper-node removal below.
                    cursor = graph.nodeIterator();
                    pending = cursor.hasNext();
                }
                // delete helper nodes
                boolean removeKey;
                while (true) {
                    if (!pending) {
                        router.setScope(RoutingScope.fromByte(routingMode));
                        graph.removeDataProvider(oldTarget);
                        // Leaving the loop sets removeKey from routeAffected2, so GROUP_ROUTER_KEY
                        // is removed exactly when it was registered.
                        removeKey = routeAffected2;
                        break;
                    }
                    removeKey = gNodesMap.readBoolean(cursor.current2());
                    if (flag == null) {
                        break;
                    }
                    if (removeKey) {
                        graph.removeNode(cursor.current2());
                    }
                    cursor.advance();
                    pending = cursor.hasNext();
                }
                if (removeKey) {
                    graph.removeDataProvider(GROUP_ROUTER_KEY);
                }
                // The earlier selection provider goes back under its key. If there was none, the
                // key stays empty, since the filter was already removed.
                if (sourceFc != null) {
                    graph.addDataProvider(oldTarget, sourceFc);
                }
                // Freed only on this path; the early pass-through returns before any of these are
                // created.
                graph.disposeEdgeMap(nodeSaver);
                graph.disposeEdgeMap(targetSaver);
                graph.disposeNodeMap(gNodesMap);
                supportFinder.dispose();
                if (flag == null) {
                    getNext().layout(graph);
                }
                return;
            }
            // add the collected edges and their end nodes to the graph again and route.
            EdgeIterator in = workingSet.edgeCursor();
            while (in.hasNext()) {
                Edge e = in.currentEdge();
                if (!graph.containsNode(e.sourceNode())) {
                    graph.unhideNode(e.sourceNode());
                }
                if (!graph.containsNode(e.targetNode())) {
                    graph.unhideNode(e.targetNode());
                }
                if (!graph.containsEdge(e)) {
                    graph.unhideEdge(e);
                }
                in.advance();
            }
            // ConnectedEdgeFilter admits only edges with an end marked in GROUP_KEY. Edges from
            // earlier rounds now end at dummies, so they keep their routes.
            getNext().layout(graph);
            // edges ending at a group node are moved to a small dummy node
            // at the end of their route.
            in = workingSet.edgeCursor();
            while (in.hasNext()) {
                Edge e = in.currentEdge();
                // A group end is replaced by a 5x5 dummy centered on the route's first point
                // (source) or last point (target). The original end is saved for the restore, and
                // the route is re-set after reconnecting.
                if (dc.readBoolean(e.sourceNode())) {
                    Node2 dummy = graph.createNode();
                    graph.setSize(dummy, 5.0, 5.0);
                    Guard pointsOfRoute = graph.getRouteChain(e);
                    graph.setCenter(dummy, (Point) pointsOfRoute.peekFirstValue());
                    Node2 oldNode = e.sourceNode();
                    graph.reconnect(e, dummy, e.targetNode());
                    graph.setRoute(e, pointsOfRoute);
                    nodeSaver.set(e, oldNode);
                }
                if (dc.readBoolean(e.targetNode())) {
                    Node2 dummy = graph.createNode();
                    graph.setSize(dummy, 5.0, 5.0);
                    Guard pointsOfRoute = graph.getRouteChain(e);
                    graph.setCenter(dummy, (Point) pointsOfRoute.peekLastValue());
                    Node2 oldNode = e.targetNode();
                    graph.reconnect(e, e.sourceNode(), dummy);
                    graph.setRoute(e, pointsOfRoute);
                    targetSaver.set(e, oldNode);
                }
                in.advance();
            }
            // hide the group nodes again
            NodeIterator supports = gNodes.nodes();
            while (supports.hasNext()) {
                if (flag == null) {
                    while (graph.containsNode(supports.current2())) {
                        // keeps querying the same node
                    }
                    break;
                }
                if (graph.containsNode(supports.current2())) {
                    graph.hideNode(supports.current2());
                }
                supports.advance();
            }
        }
    }

    /**
     * Walks from the next layouter up through getParent of each LayoutAlgorithm and returns the
     * first OrthogonalRouterLayouter. A layouter that is not a LayoutAlgorithm, null included,
     * gives null.
     */
    OrthogonalRouterLayouter findRouterLayer() {
        String flag = RoutingScope.token();
        Layouter pick = getNext();
        while (pick instanceof LayoutAlgorithm) {
            if (pick instanceof OrthogonalRouterLayouter) {
                return (OrthogonalRouterLayouter) pick;
            }
            pick = ((LayoutAlgorithm) pick).getParent();
            if (flag == null) {
                break;
            }
        }
        // layer not found.
        return null;
    }

    // accepts the edges selected by the routing mode.
    private static final class AffectedEdgeFilter extends DefaultReader {
        private final byte mode;
        private final Reader sourceNodes;
        private final Reader targetNodes;
        private final NodeMap blockedNodes;

        public AffectedEdgeFilter(byte mode, Reader sourceNodes,
                Reader targetNodes, NodeMap blockedNodes) {
            this.mode = mode;
            this.sourceNodes = sourceNodes;
            this.targetNodes = targetNodes;
            this.blockedNodes = blockedNodes;
        }

        /**
         * ROUTE_AFFECTED_EDGES requires the saved selection provider to mark the edge.
         * ROUTE_EDGES_AT_AFFECTED_NODES requires an end marked affected. Every other mode,
         * ROUTE_AFFECTED_EDGES included, rejects an edge whose source is a helper node.
         */
        @Override
        public boolean readBoolean(Object input) {
            Edge edge = (Edge) input;
            if ((mode == (byte) RoutingScope.ROUTE_AFFECTED_EDGES.code())) {
                if (!(sourceNodes.readBoolean(edge))) {
                    return false; // exclude.
                }
            }
            if (mode == (byte) RoutingScope.ROUTE_EDGES_AT_AFFECTED_NODES.code()) {
                if (!(targetNodes.readBoolean(edge.sourceNode()))
                        && !(targetNodes.readBoolean(edge.targetNode()))) {
                    return false; // exclude
                }
            } else if (blockedNodes.readBoolean(edge.sourceNode())) {
                return false; // exclude
            }
            return true; // include;
        }
    }

    // like AffectedEdgeFilter, but accepts only edges with an end node
    // marked in affectedNodes.
    private static final class ConnectedEdgeFilter extends DefaultReader {
        private final byte mode;
        private final Reader sourceNodes;
        private final Reader targetNodes;
        private final NodeMap blockedNodes;
        private final Reader affectedNodes;

        public ConnectedEdgeFilter(byte mode, Reader sourceNodes,
                Reader targetNodes, NodeMap blockedNodes, Reader affectedNodes) {
            this.mode = mode;
            this.sourceNodes = sourceNodes;
            this.targetNodes = targetNodes;
            this.blockedNodes = blockedNodes;
            this.affectedNodes = affectedNodes;

        }

        @Override
        public boolean readBoolean(Object input) {
            Edge edge = (Edge) input;

            if ((mode == (byte) RoutingScope.ROUTE_AFFECTED_EDGES.code())) {
                if (!(sourceNodes.readBoolean(edge))) {
                    return false; // exclude.
                }
            }
            if (mode == (byte) RoutingScope.ROUTE_EDGES_AT_AFFECTED_NODES.code()) {
                if (!(targetNodes.readBoolean(edge.sourceNode()))
                        && !(targetNodes.readBoolean(edge.targetNode()))) {
                    return false; // exclude
                }
            } else if (blockedNodes.readBoolean(edge.sourceNode())) {
                return false;
            }
            // affectedNodes is the GROUP_KEY provider passed in by layout. For example, an edge
            // from group g to plain node v returns true once the earlier checks pass.
            return affectedNodes.readBoolean(edge.sourceNode())
                    || affectedNodes.readBoolean(edge.targetNode());
        }
    }
}
