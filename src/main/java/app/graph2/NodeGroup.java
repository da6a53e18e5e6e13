/*
 * Takes nodes and edges out of a graph and puts them back later, keeping each taken-out element in
 * a pending list so it can be restored. Removal goes through deleteEdge and removeNodeAndEdges,
 * which record the element and then remove or hide it depending on the prune flag. Restoring goes
 * through detachEdge and detachNode, which choose reinsert or unhide from the same flag, and the
 * restoring methods also drop elements from the pending lists. flushPending restores pending
 * elements the graph no longer contains, nodes before edges. Many public methods are aliases that
 * forward to these.
 */
package app.graph2;

import javax.annotation.Nonnull;

/**
 * This class is utilized to safely delete/add nodes and/or edges in
 * a graph while traversing it.
 *
 */
public class NodeGroup {
    
    /**
     * Edges taken out through this group, each recorded at most once; the restoring methods unlink
     * or remove them again.
     */
    @Nonnull protected ElementSet  pendingEdges;
    /**
     * Nodes taken out through this group, each recorded at most once.
     */
    @Nonnull protected NodeList2 pendingNodes;

    private Graph graph;
    /**
     * True by default, so removal calls removeEdge or removeNode on the graph and restoring calls
     * reinsert; when false, hide and unhide are used instead. isPruneOn reports the inverse of
     * this field.
     */
    private boolean pruneOff = true;

    public NodeGroup(@Nonnull Graph paramGraph) {
        graph        = paramGraph;
        pendingEdges = new ElementSet();
        pendingNodes = new NodeList2();
    }

    /** Throws when the run on the graph was cancelled ({@link CachedState#check()}). */
    public void check() {
        CachedState.of(graph).check();
    }

    public boolean isPruneOn() {
        return !pruneOff;
    }

    public void setPruneOn(boolean b) {
        pruneOff = !b;
    }

    /**
     * Passes each node of the graph to removeNodeAndEdges, so the nodes and all their edges end up
     * pending.
     */
    public void removeAllNodes() { // defer
        for (NodeIterator p = graph.nodes(); p.hasMore(); p.advance()) {
            removeNodeAndEdges(p.current2());
        }
    }

    public void removeAllEdges() { 
        for (EdgeIterator p = graph.edges(); p.hasMore(); p.advance()) {
            deleteEdge(p.currentEdge());
        }
    }

    /**
     * Deletes only edges for which isSelfLoop holds; every other edge is left in place.
     */
    public void removeMarkedEdges() {
        for (EdgeIterator p = graph.edges(); p.hasMore(); p.advance()) {
            if (p.currentEdge().isSelfLoop()) {
                deleteEdge(p.currentEdge());
            }
        }
    }

    /**
     * Self loops go first, then mergeNodes keeps one edge for each pair of adjacent nodes.
     */
    public void removeAll() {
        removeMarkedEdges();
        mergeNodes();
    }

    /**
     * Deletes all but one edge between each pair of adjacent nodes.
     **/
    public void mergeNodes() {
        // Maps each neighbour of the current node to the first edge seen to it; the map is shared
        // by all nodes, so its entries must be cleared before the next node.
        NodeMap m = graph.createNodeMap();
        for (NodeIterator p = graph.nodes(); p.hasMore(); p.advance()) {
            Node2 n = p.current2();
            Edge ce = null;
            for (EdgeIterator q = n.edges(); q.hasMore(); q.advance()) {
                ce = q.currentEdge();
                Node2 o = ce.opposite(n);
                Edge e = (Edge) m.get(o);
                // This test keeps an edge that is reached a second time from deleting itself,
                // while a different edge to an already mapped neighbour is deleted. Example: edges
                // a and b to o and c to p map o to a, delete b and map p to c.
                if (e != ce) {
                    if (e == null) m.set(o, ce); else deleteEdge(ce);
                }
            }
            // Sets back to null every entry this node filled, so the next node starts from an
            // empty map.
            for (EdgeIterator q = n.edges(); q.hasMore(); q.advance()) {
                ce = q.currentEdge();
                Node2 o = ce.opposite(n);
                m.set(o, null);
            }
        }
        graph.disposeNodeMap(m);
    }

    /**
     * Nodes are restored before edges so that each edge's end nodes are back in the graph first.
     */
    public void flushPending() {
        flushPendingNodes();
        flushPendingEdges();
    }

    /** Same as {@link #flushPending()}: puts every removed node and edge back. */
    public void unhideAll() {
        flushPending();
    }

    public void flushPendingNodes() {
        while (!pendingNodes.isEmpty()) {
            Node2 n = pendingNodes.head2();
            // Only nodes the graph no longer contains are put back.
            if (!graph.containsNode(n)) { detachNode(n); }
        }
    }

    public void flushPendingEdges() {
        while (!pendingEdges.isEmpty()) {
            Edge e = pendingEdges.head2();
            if (!graph.containsEdge(e)) { detachEdge(e); }
        }
    }

    public void removeNodeAndEdges(@Nonnull Node2 n) {
        // Each out edge, then each in edge, is recorded once and then removed or hidden; the next
        // edge is read before e0 is taken out, so the walk does not rely on e0's links afterwards.
        for (Edge e = n.firstOutEdge(); e != null;) {
            Edge e0 = e;
            e = e.nextOutEdge();
            if (!pendingEdges.contains(e0)) pendingEdges.add(e0);
            if (pruneOff) {
                graph.removeEdge(e0);
            } else {
                graph.hideEdge(e0);
            }
        }
        for (Edge e = n.firstInEdge(); e != null;) {
            Edge e0 = e;
            e = e.nextInEdge();
            if (!pendingEdges.contains(e0)) pendingEdges.add(e0);
            if (pruneOff) {
                graph.removeEdge(e0);
            } else {
                graph.hideEdge(e0);
            }
        }
        // The node itself goes last, after all its edges are out.
        if (!pendingNodes.contains(n)) pendingNodes.add(n);
        if (pruneOff) {
            graph.removeNode(n);
        } else { 
            graph.hideNode(n); 
        }
    }

    public void deleteEdge(@Nonnull Edge e) {
        // The contains check keeps the pending set free of duplicates when the same edge is
        // deleted twice.
        if (!pendingEdges.contains(e)) pendingEdges.add(e);
        if (pruneOff) {
            graph.removeEdge(e);
        } else {
            graph.hideEdge(e);
        }
    }

    public void removeEdge(@Nonnull Edge e) {
        // Restores e only when it has no graph, that is, when it is out; in either case it stops
        // being pending.
        if (e.getGraph() == null) { detachEdge(e); }
        pendingEdges.remove(e);
    }
    
    protected void detachEdge(@Nonnull Edge e) {
        // Chooses the restore call from the current flag, so it matches the way e was taken out
        // only if the flag has not changed since then.
        if (pruneOff) { graph.reinsertEdge(e); } else { graph.unhideEdge(e); }
    }

    public void removeEdgesSafely(@Nonnull ElementSet s) {
        ElementSet es = new ElementSet();
        Graph g = graph;
        // Edges that still belong to a graph are skipped, so they stay pending and are not
        // restored.
        for (ListNode p = s.head(); p != null; p = p.getPrev()) {
            Edge e = (Edge) p.getValue();
            if (e.getGraph() != null) { continue; }
            detachEdge(e);
            es.add(e);
        }
        // One flag per edge, sized from the edge count after the restores above, marks the edges
        // restored in this call.
        EdgeMap pm = Factory.edgeBooleans(new boolean[g.edgeCount()]);
        for (ListNode p = es.head(); p != null; p = p.getPrev()) {
            pm.set(p.getValue(), true);
        }
        for (ListNode p = pendingEdges.head(); p != null; p = p.getPrev()) {
            Edge e = (Edge) p.getValue();
            if (e.getGraph() != graph) continue;
            // Only pending edges that are now in this graph and marked here are unlinked; edges in
            // the graph that were not restored here stay pending.
            if (pm.getBool(e)) { pendingEdges.unlink(p); }
        }
    }
    
    public void removeNodesCascading(@Nonnull NodeList2 nl, boolean recurse) {
        Graph g = graph;
        NodeList2 dl = new NodeList2();
        for (ListNode p = nl.head(); p != null; p = p.getPrev()) {
            Node2 n = (Node2) p.getValue();
            if (n.getGraph() != null) { continue; }
            detachNode(n);
            dl.add(n);
        }
        NodeMap nm = Factory.nodeBooleans(new boolean[g.nodeCount()]);
        for (ListNode p = dl.head(); p != null; p = p.getPrev()) {
            nm.set(p.getValue(), true);
        }
        // Unlinks every pending node that is back in this graph, whether it was restored in this
        // call or not; nm is not consulted in this loop.
        for (ListNode p = pendingNodes.head(); p != null; p = p.getPrev()) {
            Node2 n = (Node2) p.getValue();
            if (n.getGraph() != graph) continue;
            pendingNodes.unlink(p);
        }
        if (!recurse) return;
        // With recurse, a pending edge is unlinked and restored only when both ends are in the
        // graph and at least one end was restored in this call. Example: restoring u brings back
        // edge u to v when v is shown, but not while v is still out.
        for (ListNode p = pendingEdges.head(); p != null; p = p.getPrev()) {
            Edge e = (Edge) p.getValue();
            if (e.source().getGraph() != graph) continue;
            if (e.target().getGraph() != graph) continue;
            if (nm.getBool(e.target()) || nm.getBool(e.source())) {
                pendingEdges.unlink(p);
                detachEdge(e);
            }
        }
    }

    public void removeNodeList(@Nonnull NodeList2 nl) {
        for (ListNode p = nl.head(); p != null; p = p.getPrev()) {
            removeNodeAndEdges((Node2) p.getValue());
        }            
    }

    public void removeEdgeList(@Nonnull ElementSet es) {
        for (ListNode p = es.head(); p != null; p = p.getPrev()) {
            deleteEdge((Edge) p.getValue());
        }
    }

    public void removeEdgesFrom(@Nonnull EdgeIterator ei) {
        for (; ei.hasMore(); ei.advance()) {
            deleteEdge(ei.currentEdge());
        }
    }

    public void removeNodesFrom(@Nonnull NodeIterator bi) {
        for (; bi.hasMore(); bi.advance()) {
            removeNodeAndEdges(bi.current2());
        }
    }

    /**
     * Elements are handled in order, and a value that is neither Node2 nor Edge throws after the
     * earlier elements have already been taken out.
     */
    public void removeElementsFrom(@Nonnull Cursor2 ci) {
        for (; ci.hasMore(); ci.advance()) {
            Object o = ci.current();
            if (o instanceof Node2) {
                removeNodeAndEdges((Node2) o);
            } else if (o instanceof Edge) {
                deleteEdge((Edge) o);
            } else {
                throw new IllegalArgumentException("Node or Edge expected");
            }
        }
    }

    /**
     * For each edge of ei, starting from the first, restores a missing source or target node and
     * then the edge itself; no pending list is touched.
     */
    public static final void disconnectEdges(@Nonnull Graph g, @Nonnull EdgeIterator ei) {
        ei.reset();
        while (ei.hasMore()) {
            Edge     e = ei.currentEdge();
            if (!g.containsNode(e.source())) { g.reinsertNode(e.source()); }
            if (!g.containsNode(e.target())) { g.reinsertNode(e.target()); }
            if (!g.containsEdge(e)) { g.reinsertEdge(e); }
            ei.advance();
        }
    }

    /**
     * Removes each edge of ei that is still in g, then removes its source or target when that
     * node's getTotalSize is zero.
     */
    public static final void pruneEdges(@Nonnull Graph g, @Nonnull EdgeIterator ei) {
        ei.reset();
        while (ei.hasMore()) {
            Edge e = ei.currentEdge();
            if (g.containsEdge(e)) { g.removeEdge(e); }
            if (e.source().getTotalSize() == 0) { g.removeNode(e.source()); }
            if (e.target().getTotalSize() == 0) { g.removeNode(e.target()); }
            ei.advance();
        }
    }

    @Nonnull 
    public Graph getGraph() {
        return graph;
    }
    
    protected void detachNode(@Nonnull Node2 n) {
        if (pruneOff) { graph.reinsertNode(n); } else { graph.unhideNode(n); }
    }

    /**
     * Does not remove its edges if the second argument is false
     **/
    public void removeNode(@Nonnull Node2 n, boolean e) {
        // Restores n only when it has no graph, and drops it from the pending nodes in any case.
        if (n.getGraph() == null) { detachNode(n); }
        pendingNodes.remove(n);
        if (!e) { return; }
        // With e true, pending edges that join n to a node in this graph are restored; an edge to
        // a node that is still out stays pending.
        for (ListNode p = pendingEdges.head(); p != null; p = p.getPrev()) {
            Edge e1 = (Edge) p.getValue();
            if (e1.source() == n && e1.target().getGraph() == graph ||
                e1.target() == n && e1.source().getGraph() == graph) {
                pendingEdges.unlink(p);
                detachEdge(e1);
            }
        }
    }

    /** Same as {@link #deleteEdge(Edge)}: hides e. */
    public void hide(@Nonnull Edge e) {
        deleteEdge(e);
    }

    /** Same as {@link #removeEdge(Edge)}: shows e again. */
    public void unhide(@Nonnull Edge e) {
        removeEdge(e);
    }

    /** Same as {@link #removeNodeAndEdges(Node2)}: hides n with its edges. */
    public void hide(@Nonnull Node2 n) {
        removeNodeAndEdges(n);
    }

    /** Same as {@link #removeNodeAndEdges(Node2)}. */
    public void removeNode(@Nonnull Node2 n) {
        removeNodeAndEdges(n);
    }

    /** Same as {@link #removeNodeAndEdges(Node2)}. */
    public void hideNode(@Nonnull Node2 n) {
        removeNodeAndEdges(n);
    }

    /** Shows every node again, then hides them all with their edges: no node is left shown. */
    public void clear() {
        unhideAll();
        removeAllNodes();
    }

    /** Same as {@link #removeNodesCascading(NodeList2, boolean)}: shows the nodes again. */
    public void addMembers(@Nonnull NodeList2 nl, boolean withEdges) {
        removeNodesCascading(nl, withEdges);
    }

    /** Same as {@link #unhideAll()}: puts every removed node and edge back. */
    public void finish() {
        unhideAll();
    }

    /** Same as {@link #removeNodeList(NodeList2)}: hides the nodes with their edges. */
    public void hide(@Nonnull NodeList2 nl) {
        removeNodeList(nl);
    }

    /** Same as {@link #removeNodeList(NodeList2)}. */
    public void hideAll(@Nonnull NodeList2 nl) {
        removeNodeList(nl);
    }

    /** Same as {@link #removeNode(Node2, boolean)}: shows n again, with its edges when withEdges. */
    public void unhide(@Nonnull Node2 n, boolean withEdges) {
        removeNode(n, withEdges);
    }

    /** Same as {@link #removeNode(Node2, boolean)}. */
    public void unhideNode(@Nonnull Node2 n, boolean withEdges) {
        removeNode(n, withEdges);
    }

    /** Same as {@link #removeNodesCascading(NodeList2, boolean)}: shows the nodes again. */
    public void unhide(@Nonnull NodeList2 nl, boolean withEdges) {
        removeNodesCascading(nl, withEdges);
    }

    /** Same as {@link #getNodes()}: the hidden nodes. */
    @Nonnull
    public NodeIterator hiddenNodes() {
        return getNodes();
    }

    /** Same as {@link #getEdges()}: the hidden edges. */
    @Nonnull
    public EdgeIterator hiddenEdges() {
        return getEdges();
    }

    @Nonnull 
    public NodeIterator getNodes() { 
        // Iterates the pending nodes, not the nodes of the graph.
        return pendingNodes.iterator4(); 
    }

    @Nonnull 
    public EdgeIterator getEdges() { 
        return pendingEdges.newIterator(); 
    }
}
