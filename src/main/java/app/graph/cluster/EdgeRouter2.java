/*
 * Reroutes edges of a layout graph by turning each one into a chain of segment edges spliced in at
 * the nodes a FlowSolver path passes through. For each edge, routePath asks the solver for a path
 * of segments, and routeSegments classifies each segment and sends it to a handler. targetEdge
 * holds the open segment that ends at the current edge's target. A handler re-ends that segment at
 * the reached node, opens a new one from there, and appends it to pendingPath. routeWithFixup
 * first adds a new node where the path crosses an existing edge, splitting that edge in its
 * owner's segment list. With retain on, each closed segment gets tracks through assignTracks,
 * while the static helpers build a throwaway router with retain off.
 */
package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.EdgeIterator;
import app.graph2.Graph;
import app.graph2.ListNode;
import app.graph2.Node2;

/**
 * Routes edges through the layout graph by splicing new segment edges around nodes chosen by a
 * FlowSolver. targetEdge is the segment still open toward the current edge's target, and
 * pendingPath collects the segments created for that edge in order.
 */
class EdgeRouter2 {
    /**
     * Shared context that records reverses, owners, wrapped and linked segments, segment lists and
     * list nodes for edges.
     */
    private GraphContext graph;
    /**
     * Creates nodes and edges, moves edge endpoints and deletes or removes edges.
     */
    private Graph edgeFactory;
    /**
     * Supplies the port side of a node and the port side to use for a newly added node.
     */
    private PortOrder portOrdering;
    /**
     * Null until routePath needs it, except in isRoutable, which sets it directly; with retain off
     * it is reset to null after each edge.
     */
    private FlowSolver pathFinder;
    /**
     * Reverse of targetEdge, taken after each handler re-ends targetEdge, and then inserted at the
     * node the path has reached.
     */
    private Edge sourceEdge;
    private Edge targetEdge;
    /**
     * Edge being routed; the handlers read its source and target, so routePath must set it before
     * any handler runs.
     */
    private Edge currentEdge;
    /**
     * When true, the FlowSolver and its track assignments are kept across edges. When false, it is
     * flushed and dropped after each edge and no tracks are assigned.
     */
    private boolean retain = true;
    /**
     * Ordered segments created for currentEdge, started by createDummy and given to the graph as
     * currentEdge's elements by createSecond.
     */
    private ElementSet pendingPath;

    /**
     * Only takes the graph and port order from the context; no solver or path exists yet.
     */
    public EdgeRouter2(GraphContext gc) {
        
        graph = gc;
        edgeFactory = graph.getGraph();
        portOrdering = graph.getPortOrder();
    }

    /**
     * Only releases FlowSolver state. It does nothing if no edge has been routed since the last
     * flush or when retain is off.
     */
    public void flush() {
        
        if (this.pathFinder != null) {
            this.pathFinder.flush();
        }
    }

    public boolean isRetain() {
        return this.retain;
    }

    public void setRetain(boolean b) {
        this.retain = b;
    }

    /**
     * One-shot routing of a single edge: with retain off no tracks are assigned and the solver is
     * dropped inside routePath, so the closing flush finds pathFinder already null.
     */
    public static final void routeEdge(GraphContext gc, Edge e) {
        
        EdgeRouter2 router = new EdgeRouter2(gc);
        router.setRetain(false);
        ElementSet edges = new ElementSet(e);
        router.routePath(edges);
        router.flush();
    }

    /**
     * Asks a throwaway solver what a new route would cost, without changing the graph, and
     * compares that with the edge's current segment count.
     */
    public static final boolean isRoutable(GraphContext gc, Edge e) {
        
        ElementSet excluded = new ElementSet();
        ElementSet path = gc.getSegments(e);
        EdgeRouter2 router = new EdgeRouter2(gc);
        // Set directly because routePath, which would create the solver lazily, is never called
        // here.
        router.pathFinder = new FlowSolver(gc);
        router.setRetain(false);
        double cost = router.pathFinder.computeCost(e, excluded);
        router.flush();
        // For example, with 3 current segments a cost of 3.0 is routable but a cost of 3.5 is not;
        // equal cost counts as routable.
        if (cost > (double) path.size()) {
            return false;
        }
        return true;
    }

    /**
     * Consumes the given set: each edge is removed from it once handled. The FlowSolver is created
     * lazily, so a router with retain off builds a fresh one for every edge.
     */
    public void routePath(ElementSet path) {
        
        int[] flags = Diagram.flags();
        // The iterator's remove is used below, which is how handled edges leave the caller's set.
        EdgeIterator iterator = path.newIterator();
        while (iterator.hasNext()) {
            if (this.pathFinder == null) {
                this.pathFinder = new FlowSolver(this.graph);
            }
            // Every handler reached from here reads currentEdge, so it must be assigned before
            // splitEdge or routeSegments.
            this.currentEdge = (Edge) iterator.next();
            // A dummy edge is split at its source first. The path search afterwards runs only when
            // there are no diagram flags.
            boolean split = this.currentEdge.isDummy();
            if (split) {
                this.splitEdge(this.currentEdge);
            }
            if (!split || flags == null) {
                // The segments returned run from source to target and are consumed one by one by
                // routeSegments, which also removes them from this set.
                ElementSet segments = pathFinder.findPath(this.currentEdge.getSource(), this.currentEdge.getTarget());
                this.routeSegments(segments);
            }
            // Dropping the solver forces the lazy creation above to build a new one for the next
            // edge, so no state carries over.
            if (!this.retain) {
                this.pathFinder.flush();
                this.pathFinder = null;
            }
            iterator.remove();
            if (flags == null) {
                break;
            }
        }
    }

    /**
     * Collects the source node's other edges, leaving out the edge and its reverse, and assigns
     * tracks for e from the candidate of the first of those.
     */
    private void splitEdge(Edge e) {
        
        Node2 node = e.getSource();
        Edge reverse = graph.getReverse(e);
        ElementSet edges = graph.getEdges(node);
        edges.exclude(e);
        edges.exclude(reverse);
        if (this.retain) {
            // Assumes at least one other edge meets the source node; first() of an empty set is
            // not guarded here.
            Edge first = edges.first();
            PathCandidate candidate = graph.getPathCandidate(first);
            this.assignTracks(candidate, e);
        }
    }

    private void routeSegments(ElementSet elementSet) {
        
        Edge candidate;
        int[] flags = Diagram.flags();
        EdgeIterator iterator = elementSet.newIterator();
        while (iterator.hasNext()) {
            Edge edge = (Edge) iterator.next();
            // Codes 0 to 4 choose the handler: 0 opens the chain, 1 closes it at the target, 2
            // crosses an edge with a new node, 3 splits and 4 merges at an existing node; any
            // other code throws.
            int n = pathFinder.classify(edge);
            // without flags the cases fall through into the following ones
            switch (n) {
                case 0: {
                    candidate = this.createDummy(edge);
                    if (flags != null) break;
                }
                case 1: {
                    candidate = this.createSecond(edge);
                    if (flags != null) break;
                }
                case 2: {
                    candidate = this.routeWithFixup(edge);
                    if (flags != null) break;
                }
                case 3: {
                    candidate = this.routeSplit(edge);
                    if (flags != null) break;
                }
                case 4: {
                    candidate = this.routeMerge(edge);
                    if (flags != null) break;
                }
                default: {
                    throw new RuntimeException("Bad routing edge type!");
                }
            }
            // createDummy returns null, so code 0 is excluded here; for the other codes, the
            // closed segment gets tracks from the solver's candidate at this path segment's
            // source.
            if (this.retain && n != 0) {
                PathCandidate p = this.pathFinder.getCandidate(edge.getSource());
                this.assignTracks(p, candidate);
            }
            iterator.remove();
            if (flags == null) break;
        }
    }

    /**
     * Opens the chain: a new edge from the current edge's source to its target, inserted at the
     * source beside the edge found toward e's target, becomes the first open segment.
     */
    private Edge createDummy(Edge e) {
        
        this.targetEdge = this.edgeFactory.createEdge(this.currentEdge.getSource(), this.currentEdge.getTarget());
        Edge edge = this.findEdgeBetween(this.currentEdge.getSource(), e.getTarget());
        this.graph.insertEdge(this.currentEdge.getSource(), edge, this.targetEdge);
        this.pendingPath = new ElementSet();
        // Recording the list node lets routeWithFixup later insert pieces at this segment's place
        // in the list or remove it.
        ListNode listNode = this.pendingPath.append(this.targetEdge);
        this.graph.setListNode(this.targetEdge, listNode);
        // Marks currentEdge as the owner of the new segment, which getOwner reads when this
        // segment is crossed later.
        this.graph.setEdge(this.targetEdge, this.currentEdge);
        // Returning null tells routeSegments that there is no closed segment yet, so no tracks are
        // assigned for code 0.
        return null;
    }

    /**
     * Closes the chain at the target node, so it needs createDummy to have set targetEdge and
     * pendingPath for the same edge first.
     */
    private Edge createSecond(Edge e) {
        
        this.sourceEdge = this.graph.getReverse(this.targetEdge);
        Edge edge = this.findEdgeBetween(this.currentEdge.getTarget(), e.getSource());
        this.graph.insertEdge(this.currentEdge.getTarget(), edge, this.sourceEdge);
        // Only at this point does the graph learn the full segment list of currentEdge.
        this.graph.setElements(this.currentEdge, this.pendingPath);
        // The last open segment is now closed and is returned for track assignment.
        return this.targetEdge;
    }

    /**
     * Re-ends the open segment at the solver's node for e, inserts its reverse before the edge
     * found by walking back from it, then opens a new segment leaving that node.
     */
    private Edge routeSplit(Edge e) {
        
        Edge candidate;
        Node2 origin = this.pathFinder.getNode(e);
        edgeFactory.changeEdge(targetEdge, targetEdge.getSource(), origin);
        sourceEdge = graph.getReverse(targetEdge);
        candidate = this.findEdgeTo(origin, sourceEdge);
        graph.insertEdgeBefore(origin, candidate, this.sourceEdge);
        Edge previous = this.targetEdge;
        this.targetEdge = this.edgeFactory.createEdge(origin, this.currentEdge.getTarget());
        Edge wrapped = this.graph.getWrapped(candidate);
        // The wrapped edge is flipped when needed so that it leaves origin and the new segment can
        // be placed after it.
        if (wrapped.getSource() != origin) {
            wrapped = this.graph.getOpposite(wrapped);
        }
        this.graph.insertEdgeAfter(origin, wrapped, this.targetEdge);
        // Links the closed segment to its successor; routeMerge records the same link in the other
        // order.
        this.graph.addEdge(previous, this.targetEdge);
        ListNode listNode = this.pendingPath.append(this.targetEdge);
        this.graph.setListNode(this.targetEdge, listNode);
        this.graph.setEdge(this.targetEdge, this.currentEdge);
        return previous;
    }

    /**
     * Mirror of routeSplit: here the reverse goes after the wrapped edge and the new segment goes
     * before the candidate, so the two sit in swapped order around origin.
     */
    private Edge routeMerge(Edge e) {
        
        Edge candidate;
        Node2 origin = this.pathFinder.getNode(e);
        edgeFactory.changeEdge(targetEdge, targetEdge.getSource(), origin);
        sourceEdge = graph.getReverse(targetEdge);
        candidate = this.findEdgeBetween(origin, e.getTarget());
        Edge wrapped = this.graph.getWrapped(candidate);
        if (wrapped.getSource() != origin) {
            wrapped = this.graph.getOpposite(wrapped);
        }
        this.graph.insertEdgeAfter(origin, wrapped, this.sourceEdge);
        Edge previous = this.targetEdge;
        this.targetEdge = this.edgeFactory.createEdge(origin, this.currentEdge.getTarget());
        this.graph.insertEdgeBefore(origin, candidate, this.targetEdge);
        ListNode listNode = this.pendingPath.append(this.targetEdge);
        this.graph.setListNode(this.targetEdge, listNode);
        this.graph.setEdge(this.targetEdge, this.currentEdge);
        // Linked as new segment to previous, the reverse of the order used by routeSplit.
        this.graph.addEdge(this.targetEdge, previous);
        return previous;
    }

    /**
     * Handles a path that crosses an existing edge: a new node is placed on the crossed edge, the
     * edge is split into an entry piece and an exit piece in its owner's list, and the open
     * segment is re-ended at the new node.
     */
    private Edge routeWithFixup(Edge input) {
        
        int[] flags = Diagram.flags();
        // peer is the crossed edge that the solver gives for this segment, and opposite is its
        // counterpart in the graph.
        Edge peer = this.pathFinder.getPeer(input);
        Edge opposite = this.graph.getOpposite(peer);
        Node2 node = peer.getTarget();
        Node2 otherNode = peer.getSource();
        boolean swapped = false;
        PortSide side = this.portOrdering.getSide(node);
        PortSide otherSide = this.portOrdering.getSide(otherNode);
        // orient both ends so that the first one is handled on its own side
        if (otherSide == side.opposite()) {
            // The nodes, their sides and the two edges all trade places together, so each later
            // step sees a consistent pair.
            swapped = true;
            Node2 swapNode = node;
            node = otherNode;
            otherNode = swapNode;
            PortSide swapSide = side;
            side = otherSide;
            otherSide = swapSide;
            Edge swapEdge = opposite;
            opposite = peer;
            peer = swapEdge;
        }
        Node2 tempNode;
        Edge entryEdge;
        Edge entryReverse;
        Edge exitEdge;
        Edge exitReverse;
        // After any swap this branch covers ends on opposite sides, and the else branch covers the
        // remaining case.
        if (side == otherSide.opposite()) {
            tempNode = this.edgeFactory.newNode();
            this.graph.addNode(tempNode);
            // Gives the new node a port on this side, as reported by the port order.
            side.setSide(this.portOrdering.getPortSide(side, tempNode));
            // Which of the two edges is split decides whether the new pieces are built forward
            // from node or as reverses toward it.
            if (!this.graph.isSplit(opposite)) {
                Edge segmentOwner = this.graph.getSegmentOwner(opposite);
                Edge wrapped = this.graph.getWrapped(opposite);
                Edge owner = this.graph.getOwner(opposite);
                ElementSet path = this.graph.getSegments(owner);
                // The owner is detached before its segment list is edited, and both new pieces are
                // given the same owner.
                this.graph.detachEdge(owner);
                entryEdge = this.edgeFactory.createEdge(node, tempNode);
                entryReverse = this.graph.getReverse(entryEdge);
                exitEdge = this.edgeFactory.createEdge(tempNode, otherNode);
                exitReverse = this.graph.getReverse(exitEdge);
                this.graph.setEdge(entryEdge, owner);
                this.graph.setEdge(exitEdge, owner);
                // Both pieces are inserted at opposite's list position before opposite is removed,
                // so the owner's chain keeps its place.
                ListNode link = path.insert(entryEdge, this.graph.getListNode(opposite));
                this.graph.setListNode(entryEdge, link);
                link = path.insert(exitEdge, this.graph.getListNode(opposite));
                this.graph.setListNode(exitEdge, link);
                path.remove(opposite);
                this.graph.addEdge(entryEdge, wrapped);
                // A neighbouring segment is linked to the exit piece only when it has a wrapped
                // edge of its own.
                if (segmentOwner != null && this.graph.getWrapped(segmentOwner) != null) {
                    this.graph.addEdge(segmentOwner, exitEdge);
                }
            } else {
                Edge segmentOwner = this.graph.getLinkedSegment(peer);
                Edge wrapped = this.graph.getWrapped(peer);
                Edge owner = this.graph.getOwner(peer);
                ElementSet path = this.graph.getSegments(owner);
                this.graph.detachEdge(owner);
                entryReverse = this.edgeFactory.createEdge(tempNode, node);
                entryEdge = this.graph.getReverse(entryReverse);
                exitReverse = this.edgeFactory.createEdge(otherNode, tempNode);
                exitEdge = this.graph.getReverse(exitReverse);
                this.graph.setEdge(entryReverse, owner);
                this.graph.setEdge(exitReverse, owner);
                ListNode link = path.insert(exitReverse, this.graph.getListNode(peer));
                this.graph.setListNode(exitReverse, link);
                link = path.insert(entryReverse, this.graph.getListNode(peer));
                this.graph.setListNode(entryReverse, link);
                path.remove(peer);
                this.graph.addEdge(entryReverse, wrapped);
                if (segmentOwner != null && this.graph.getWrapped(segmentOwner) != null) {
                    this.graph.addEdge(segmentOwner, exitReverse);
                }
            }
            // Both end nodes swap in the new pieces for the crossed edges, and the new node gets
            // both pieces; the old edges are then released.
            this.graph.setEdgeOf(node, opposite, entryEdge);
            this.graph.getEdges(tempNode).add(entryEdge);
            this.graph.replaceEdgeOf(otherNode, peer, exitReverse);
            this.graph.getEdges(tempNode).add(exitReverse);
            this.releaseEdge(opposite);
            this.releaseEdge(peer);
        } else {
            tempNode = this.edgeFactory.newNode();
            this.graph.addNode(tempNode);
            PortSide oppositeSide = side.opposite();
            // On a shared side, the new node takes its port on the side opposite to the ends.
            oppositeSide.setSide(this.portOrdering.getPortSide(oppositeSide, tempNode));
            if (!this.graph.isSplit(opposite)) {
                entryEdge = this.edgeFactory.createEdge(node, tempNode);
                entryReverse = this.graph.getReverse(entryEdge);
                exitEdge = this.edgeFactory.createEdge(tempNode, otherNode);
                exitReverse = this.graph.getReverse(exitEdge);
                Edge owner = this.graph.getOwner(opposite);
                // A crossed edge with no owner has no chain yet, so a new two-piece list is made
                // with the crossed edge itself as owner.
                if (owner == null) {
                    ElementSet path = new ElementSet();
                    this.graph.setElements(opposite, path);
                    ListNode link = path.append(entryEdge);
                    this.graph.setListNode(entryEdge, link);
                    link = path.append(exitEdge);
                    this.graph.setListNode(exitEdge, link);
                    this.graph.setEdge(entryEdge, opposite);
                    this.graph.setEdge(exitEdge, opposite);
                    this.graph.detachEdge(opposite);
                }
                if (owner != null || flags == null) {
                    this.graph.detachEdge(owner);
                    ElementSet path = this.graph.getSegments(owner);
                    Edge segmentOwner = this.graph.getSegmentOwner(opposite);
                    Edge linkedSegment = this.graph.getLinkedSegment(opposite);
                    ListNode link = path.insert(entryEdge, this.graph.getListNode(opposite));
                    this.graph.setListNode(entryEdge, link);
                    link = path.insert(exitEdge, this.graph.getListNode(opposite));
                    this.graph.setListNode(exitEdge, link);
                    path.remove(opposite);
                    this.graph.setEdge(entryEdge, owner);
                    this.graph.setEdge(exitEdge, owner);
                    // Neighbouring segments that wrapped the crossed edge are relinked to the
                    // piece on their side, exit for the segment owner and entry for the linked
                    // segment.
                    if (segmentOwner != null && this.graph.getWrapped(segmentOwner) == opposite) {
                        this.graph.addEdge(segmentOwner, exitEdge);
                    }
                    if (linkedSegment != null && this.graph.getWrapped(linkedSegment) == opposite) {
                        this.graph.addEdge(linkedSegment, entryEdge);
                    }
                }
            } else {
                exitReverse = this.edgeFactory.createEdge(otherNode, tempNode);
                exitEdge = this.graph.getReverse(exitReverse);
                entryReverse = this.edgeFactory.createEdge(tempNode, node);
                entryEdge = this.graph.getReverse(entryReverse);
                Edge owner = this.graph.getOwner(peer);
                if (owner == null) {
                    ElementSet path = new ElementSet();
                    this.graph.setElements(peer, path);
                    ListNode link = path.append(exitReverse);
                    this.graph.setListNode(exitReverse, link);
                    link = path.append(entryReverse);
                    this.graph.setListNode(entryReverse, link);
                    this.graph.setEdge(exitReverse, peer);
                    this.graph.setEdge(entryReverse, peer);
                    this.graph.detachEdge(peer);
                }
                if (owner != null || flags == null) {
                    this.graph.detachEdge(owner);
                    ElementSet path = this.graph.getSegments(owner);
                    Edge segmentOwner = this.graph.getSegmentOwner(peer);
                    Edge linkedSegment = this.graph.getLinkedSegment(peer);
                    ListNode link = path.insert(exitReverse, this.graph.getListNode(peer));
                    this.graph.setListNode(exitReverse, link);
                    link = path.insert(entryReverse, this.graph.getListNode(peer));
                    this.graph.setListNode(entryReverse, link);
                    path.remove(peer);
                    this.graph.setEdge(exitReverse, owner);
                    this.graph.setEdge(entryReverse, owner);
                    if (segmentOwner != null && this.graph.getWrapped(segmentOwner) == peer) {
                        this.graph.addEdge(segmentOwner, entryReverse);
                    }
                    if (linkedSegment != null && this.graph.getWrapped(linkedSegment) == peer) {
                        this.graph.addEdge(linkedSegment, exitReverse);
                    }
                }
            }
            this.graph.replaceEdgeOf(node, opposite, entryEdge);
            this.graph.getEdges(tempNode).add(entryEdge);
            this.graph.replaceEdgeOf(otherNode, peer, exitReverse);
            this.graph.getEdges(tempNode).add(exitReverse);
            this.releaseEdge(opposite);
            this.releaseEdge(peer);
        }
        // The routed edge is detached before its open segment is re-ended at the new node.
        this.graph.detachEdge(this.currentEdge);
        this.edgeFactory.changeEdge(this.targetEdge, this.targetEdge.getSource(), tempNode);
        Edge previous = this.targetEdge;
        Edge reverse = this.graph.getReverse(previous);
        // The swap decides which piece the closed segment's reverse follows at the new node.
        if (swapped) {
            this.graph.insertEdgeAfter(tempNode, entryReverse, reverse);
        }
        if (!swapped || flags == null) {
            this.graph.insertEdgeAfter(tempNode, exitEdge, reverse);
        }
        // The new open segment starts at the new node, and like the others it is owned by
        // currentEdge and appended to pendingPath.
        this.targetEdge = this.edgeFactory.createEdge(tempNode, this.currentEdge.getTarget());
        if (swapped) {
            this.graph.insertEdgeAfter(tempNode, exitEdge, this.targetEdge);
        }
        if (!swapped || flags == null) {
            this.graph.insertEdgeAfter(tempNode, entryReverse, this.targetEdge);
        }
        this.graph.setEdge(this.targetEdge, this.currentEdge);
        ListNode link = this.pendingPath.append(this.targetEdge);
        this.graph.setListNode(this.targetEdge, link);
        return previous;
    }

    // walks back along the chain until an edge leaving the given node is reached
    private Edge findEdgeTo(Node2 node, Edge edge) {
        int[] flags = Diagram.flags();
        // Starts one step back from the given edge; the walk assumes that an edge leaving the node
        // exists earlier in the chain.
        Edge current = this.graph.getPrevious(edge);
        while (current.getSource() != node) {
            Edge next = this.graph.getPrevious(current);
            if (flags == null) {
                return next;
            }
            current = next;
        }
        return current;
    }

    /**
     * Scans the solver's candidate edges at t for one whose source is s and returns null once the
     * iterator is exhausted.
     */
    private Edge findEdgeBetween(Node2 s, Node2 t) {
        EdgeIterator it = this.pathFinder.getCandidate(t).iterator();
        while (true) {
            if (!it.hasNext()) {
                return null;
            }
            if (((Edge) it.next()).getSource() == s) {
                return (Edge) it.next();
            }
            // Each scanned edge that does not leave s is removed through the iterator, which
            // changes the candidate's collection.
            it.remove();
        }
    }

    /**
     * For a dummy target, the tracks are taken at that node. Otherwise, or when there are no
     * diagram flags, the general tracks for p and e are used.
     */
    private void assignTracks(PathCandidate p, Edge e) {
        int[] flags = Diagram.flags();
        Node2 target = e.getTarget();
        PathCandidate[] tracks;
        if (this.graph.isDummy(target)) {
            tracks = this.graph.getTracksAt(p, e, target);
            if (flags == null) {
                tracks = this.graph.getTracks(p, e);
            }
        } else {
            tracks = this.graph.getTracks(p, e);
        }
        // The solver records the chosen tracks against the candidate p.
        this.pathFinder.assign(p, tracks);
    }

    /**
     * A virtual edge is deleted. When diagram flags are present it is not removed a second time.
     */
    private void releaseEdge(Edge edge) {
        int[] flags = Diagram.flags();
        if (this.graph.isVirtual(edge)) {
            this.edgeFactory.deleteEdge(edge);
            if (flags != null) {
                return;
            }
        }
        // Edges that are not virtual are removed through the factory instead of deleted.
        this.edgeFactory.removeEdge(edge);
    }

    /** An edge's crossings can be reduced where it can be routed anew no longer than it is now. */
    static boolean isReducible(GraphContext gc, Edge e) {
        // Builds a new throwaway solver on each call, so no routing state is kept between checks.
        return isRoutable(gc, e);
    }

    /** A reduced edge is fixed, so it is not reduced again. */
    static void markReduced(GraphContext gc, Edge e) {
        // The mark is stored in the context, where later checks can find it.
        gc.setMarked(e, true);
    }
}
