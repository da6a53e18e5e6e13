package app.graph.cluster;

import app.graph2.Connectivity;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The state of one routing run over a grouped graph and its cluster tree ({@link RouteSolver}):
 * the edges the run works on, each paired with its mate (the same edge the other way round), each
 * node's sequence of the edges that enter it, and the chains that stand for split input edges.
 */
class GraphContext {

    private final Graph graph;

    private final RouteSolver solver;

    private final Map<Edge, Edge> mates = new HashMap<>();

    private final Map<Node2, ElementSet> sequences = new HashMap<>();

    private final Map<Node2, ElementSet> outgoing = new HashMap<>();

    private final Set<Node2> done = new HashSet<>();

    private final Map<Edge, ElementSet> chains = new HashMap<>();

    private final Map<Edge, Edge> groupEdges = new HashMap<>();

    private final Map<Edge, ElementSet> segments = new HashMap<>();

    private final Map<Edge, Edge> parentEdges = new HashMap<>();

    private final Map<Edge, ElementSet> edgeGroups = new HashMap<>();

    private final Map<Edge, Edge> links = new HashMap<>();

    private final Map<Edge, Edge> backLinks = new HashMap<>();

    private final Map<Edge, ListNode> listNodes = new HashMap<>();

    private final Set<Edge> marked = new HashSet<>();

    private final Set<Node2> dummies = new HashSet<>();

    private final PortOrder portOrder = new PortOrder();
    private final ElementSet roots = new ElementSet();

    private final Set<Edge> auxiliary = new HashSet<>();

    private Diagram diagram;

    /** The groups whose children have edges leaving them, each with the nodes inside it ({@link #hideGroups()}). */
    private final Map<Node2, NodeList2> crossedGroups = new java.util.LinkedHashMap<>();

    /** The edges {@link #hideGroups()} tied the parts of a group's children with. */
    private final Set<Edge> ties = new HashSet<>();

    /** The helper nodes of the edges that leave each such group: where its border crosses them. */
    private final Map<Node2, Set<Node2>> crossings = new HashMap<>();

    /** The corners and the edges of the borders {@link #buildBorders()} built, and the nodes inside them. */
    private final Map<Node2, ElementSet> frames = new HashMap<>();
    private final Set<Node2> corners = new HashSet<>();
    private final Set<Node2> inside = new HashSet<>();

    /** The helper nodes the run split the input edges at. */
    private final Set<Node2> helpers = new HashSet<>();

    /**
     * The edges {@link #buildBorders()} split where a second border crosses them, with their
     * pieces, and the helper node each node it split them at stands for.
     */
    private final Map<Edge, Edge[]> splitEdges = new java.util.LinkedHashMap<>();
    private final Map<Node2, Node2> origins = new HashMap<>();

    GraphContext(Graph graph, RouteSolver solver) {
        this.graph = graph;
        this.solver = solver;
    }

    Graph getGraph() {
        return graph;
    }

    RouteSolver getSolver() {
        return solver;
    }

    /**
     * The other edge of the pair of the given one: it runs from the edge's target to its source.
     * An edge without one is given one in the graph.
     */
    Edge getMate(Edge edge) {
        Edge mate = mates.get(edge);
        if (mate == null) {
            // The mate runs from target to source and is marked auxiliary. Both directions are
            // recorded, so the mate's mate is the edge again.
            mate = graph.createEdge(edge.getTarget(), edge.getSource());
            mates.put(edge, mate);
            mates.put(mate, edge);
            auxiliary.add(mate);
        }
        return mate;
    }

    /** Takes the edge into the run: it and its mate join the sequences of the nodes they enter. */
    void addEdge(Edge edge) {
        Edge mate = getMate(edge);
        getEdges(edge.getTarget()).add(edge);
        getEdges(mate.getTarget()).add(mate);
    }

    /** Drops the edge and its mate from the run and from the graph. */
    void discardEdge(Edge edge) {
        // Both directions of the pair are dropped, so neither edge later gets a fresh mate from
        // the old entry.
        Edge mate = mates.remove(edge);
        forget(edge);
        if (mate != null) {
            mates.remove(mate);
            forget(mate);
        }
    }

    private void forget(Edge edge) {
        ElementSet sequence = sequences.get(edge.getTarget());
        if (sequence != null) {
            sequence.remove(edge);
        }
        if (graph.contains(edge)) {
            graph.removeEdge(edge);
        }
    }

    /**
     * Hands the chain of an edge on to the edge that replaces it, and drops the old edge from the
     * node sequences with its mate, which belongs to the run alone; the caller removes the old edge.
     */
    void transferEdgeData(Edge from, Edge to) {
        ElementSet chain = chains.remove(from);
        if (chain != null) {
            chains.put(to, chain);
        }
        // The old edge leaves the sequences but stays in the graph; only its mate is removed here.
        Edge mate = mates.remove(from);
        ElementSet sequence = sequences.get(from.getTarget());
        if (sequence != null) {
            sequence.remove(from);
        }
        if (mate != null) {
            mates.remove(mate);
            forget(mate);
        }
    }

    /** The sequence of the edges entering the node, in the order the run keeps at it. */
    ElementSet getEdges(Node2 node) {
        // A node with no sequence gets an empty one, so reading an unknown node also records it.
        return sequences.computeIfAbsent(node, n -> new ElementSet());
    }

    /** A new set of every edge of the graph at the node. */
    ElementSet getAllEdges(Node2 node) {
        return new ElementSet(node.edges());
    }

    /** The edges of the node's border ({@link #buildBorders()}), else {@link #getAllEdges(Node2)}. */
    ElementSet getAttachedEdges(Node2 node) {
        if (!frames.containsKey(node)) {
            return getAllEdges(node);
        }
        // Borders store one edge per pair, so each mate is added here; getMate may create a
        // missing one.
        ElementSet edges = new ElementSet(frames.get(node));
        for (Object o : frames.get(node)) {
            edges.add(getMate((Edge) o));
        }
        return edges;
    }

    /** The edge after the given one in the cyclic sequence of the node it enters. */
    Edge nextEdge(Edge edge) {
        ElementSet sequence = getEdges(edge.getTarget());
        int i = sequence.indexOf(edge);
        // The sequence is cyclic: in a sequence of three, the edge at index 2 is followed by the
        // one at index 0. An empty sequence makes the modulo throw ArithmeticException.
        return (Edge) sequence.get((i + 1) % sequence.size());
    }

    /** Makes the edges the node's sequence of entering edges, the one {@link #getEdges} gives. */
    void setIncomingEdges(Node2 node, ElementSet edges) {
        sequences.put(node, edges);
    }

    void setOutgoingEdges(Node2 node, ElementSet edges) {
        outgoing.put(node, edges);
    }

    void markDone(Node2 node) {
        done.add(node);
    }

    /** Forgets the outgoing sequences made and the nodes marked by an earlier pass. */
    void reset() {
        outgoing.clear();
        done.clear();
    }

    /** Records the edges that stand for an input edge split at a node. */
    void putChain(Edge original, ElementSet chain) {
        chains.put(original, chain);
    }

    ElementSet getChain(Edge edge) {
        return chains.get(edge);
    }

    /** The edge whose group holds the given edge, null where none does. */
    Edge getGroupEdge(Edge edge) {
        return groupEdges.get(edge);
    }

    ElementSet getEdgeGroup(Edge edge) {
        return edgeGroups.get(edge);
    }

    /** The segment edges routed for the edge, in order along it; null where it has none. */
    ElementSet getSegments(Edge edge) {
        return segments.get(edge);
    }

    /** The edge whose segments hold the given one, null where it is no segment. */
    Edge getParentEdge(Edge edge) {
        return parentEdges.get(edge);
    }

    /** True for a segment ripped out of the run: it is no longer in the graph (hidden or removed). */
    boolean isRipped(Edge edge) {
        return !graph.contains(edge);
    }

    /** Same as {@link #getSolver()}. */
    RouteSolver getRouteSolver() {
        return solver;
    }

    PortOrder getPortOrder() {
        return portOrder;
    }

    /** Same as {@link #getMate(Edge)}. */
    Edge getReverse(Edge edge) {
        return getMate(edge);
    }

    /** Same as {@link #getMate(Edge)}. */
    Edge getOpposite(Edge edge) {
        return getMate(edge);
    }

    /** Same as {@link #getMate(Edge)}. */
    Edge getPartner(Edge edge) {
        return getMate(edge);
    }

    /** Makes the segment one of the given edge's: {@link #getParentEdge} gives the edge back. */
    void setParentEdge(Edge segment, Edge edge) {
        parentEdges.put(segment, edge);
    }

    /** Same as {@link #setParentEdge(Edge, Edge)}. */
    void setEdge(Edge segment, Edge edge) {
        setParentEdge(segment, edge);
    }

    /** Same as {@link #getParentEdge(Edge)}. */
    Edge getOwner(Edge segment) {
        return getParentEdge(segment);
    }

    /** Makes the set the segments routed for the edge. */
    void setElements(Edge edge, ElementSet path) {
        segments.put(edge, path);
    }

    /** The segments beside the given one: those of the edge it is a segment of. */
    ElementSet getEdgeList(Edge segment) {
        return getSegments(getParentEdge(segment));
    }

    /** The number of nodes at which the edge's route was split: one less than its segments. */
    int getEdgeCount(Edge edge) {
        ElementSet path = segments.get(edge);
        // An edge routed as three segments was split at two nodes.
        return path == null ? 0 : path.size() - 1;
    }

    void setListNode(Edge segment, ListNode cell) {
        listNodes.put(segment, cell);
    }

    /** The cell of the segment in its edge's segment list. */
    ListNode getListNode(Edge segment) {
        return listNodes.get(segment);
    }

    /** The segment before the given one in its edge's segment list, null for the first. */
    Edge getPrevEdge(Edge segment) {
        ElementSet list = getEdgeList(segment);
        int i = list == null ? -1 : list.indexOf(segment);
        // The first segment, or one not in the list, has no predecessor.
        return i > 0 ? (Edge) list.get(i - 1) : null;
    }

    /** The segment after the given one in its edge's segment list, null for the last. */
    Edge getNextEdge(Edge segment) {
        ElementSet list = getEdgeList(segment);
        int i = list == null ? -1 : list.indexOf(segment);
        return i >= 0 && i + 1 < list.size() ? (Edge) list.get(i + 1) : null;
    }

    /** True where the edge is no segment but its mate is: the route runs the other way. */
    boolean isSplit(Edge edge) {
        Edge mate = mates.get(edge);
        return parentEdges.get(edge) == null && mate != null && parentEdges.get(mate) != null;
    }

    /** Same as {@link #isSplit(Edge)}. */
    boolean isReversed(Edge edge) {
        return isSplit(edge);
    }

    /** True for a segment, an edge the run made to stand for part of another. */
    boolean isVirtual(Edge edge) {
        return parentEdges.get(edge) != null;
    }

    /** Links the second segment to the first one: {@link #getWrapped} goes forward, {@link #getPrevious} back. */
    void addEdge(Edge from, Edge to) {
        links.put(from, to);
        backLinks.put(to, from);
    }

    /** The segment the given one is linked to, null where none. */
    Edge getWrapped(Edge edge) {
        return links.get(edge);
    }

    /** The segment linked to the given one, null where none. */
    Edge getPrevious(Edge edge) {
        return backLinks.get(edge);
    }

    /** Same as {@link #getPrevious(Edge)}. */
    Edge getSegmentOwner(Edge edge) {
        return getPrevious(edge);
    }

    /** The segment linked to the edge's mate, null where none. */
    Edge getLinkedSegment(Edge edge) {
        Edge mate = mates.get(edge);
        return mate == null ? null : getPrevious(mate);
    }

    /** Same as {@link #getWrapped(Edge)}. */
    Edge getAdjacentEdge(Edge edge) {
        return getWrapped(edge);
    }

    /** Same as {@link #addEdge(Edge, Edge)}. */
    void setAdjacentEdge(Edge from, Edge to) {
        addEdge(from, to);
    }

    /** Unlinks the edge from the segments linked to it and from the one it is linked to. */
    void detachEdge(Edge edge) {
        Edge to = links.remove(edge);
        // The back link is dropped only if it still points here, so a later link made to the same
        // segment survives.
        if (to != null && backLinks.get(to) == edge) {
            backLinks.remove(to);
        }
        Edge from = backLinks.remove(edge);
        if (from != null && links.get(from) == edge) {
            links.remove(from);
        }
    }

    /**
     * The entry of an edge at one of its ends in that end's sequence, which holds entering edges:
     * the edge where it enters the node, else its mate.
     */
    private Edge entryAt(Node2 node, Edge edge) {
        // A null edge passes through as null.
        return edge == null || edge.getTarget() == node ? edge : getMate(edge);
    }

    /** Takes the edge out of the node's sequence. */
    void detachEdge(Node2 node, Edge edge) {
        getEdges(node).remove(entryAt(node, edge));
    }

    /** Same as {@link #detachEdge(Node2, Edge)}, for the edge toward the node's parent cluster. */
    void detachParentEdge(Node2 node, Edge edge) {
        detachEdge(node, edge);
    }

    /** Puts the new edge in the old one's place in the node's sequence, at its end where the old one is not in it. */
    void replaceEdge(Node2 node, Edge old, Edge edge) {
        ElementSet sequence = getEdges(node);
        ListNode cell = sequence.findNode(entryAt(node, old));
        if (cell != null) {
            sequence.setValue(cell, entryAt(node, edge));
        } else {
            sequence.add(entryAt(node, edge));
        }
    }

    /** Same as {@link #replaceEdge(Node2, Edge, Edge)}, for the edge toward the node's parent cluster. */
    void replaceParentEdge(Node2 node, Edge old, Edge edge) {
        replaceEdge(node, old, edge);
    }

    /** Same as {@link #replaceEdge(Node2, Edge, Edge)}. */
    void replaceEdgeOf(Node2 node, Edge old, Edge edge) {
        replaceEdge(node, old, edge);
    }

    /** Same as {@link #replaceEdge(Node2, Edge, Edge)}. */
    void setEdgeOf(Node2 node, Edge old, Edge edge) {
        replaceEdge(node, old, edge);
    }

    /** Puts the edge into the node's sequence right after the given one, first where that is null. */
    void insertEdgeAfter(Node2 node, Edge ref, Edge edge) {
        ElementSet sequence = getEdges(node);
        // A null reference is handed on as null, which the sequence takes as "insert first".
        sequence.insertAfter(entryAt(node, edge), ref == null ? null : sequence.findNode(entryAt(node, ref)));
    }

    /** Same as {@link #insertEdgeAfter(Node2, Edge, Edge)}. */
    void insertEdge(Node2 node, Edge ref, Edge edge) {
        insertEdgeAfter(node, ref, edge);
    }

    /** Puts the edge into the node's sequence right before the given one, last where that is null. */
    void insertEdgeBefore(Node2 node, Edge ref, Edge edge) {
        ElementSet sequence = getEdges(node);
        sequence.insertBefore(entryAt(node, edge), ref == null ? null : sequence.findNode(entryAt(node, ref)));
    }

    /** Takes a node the run made, where a route crosses an edge, into the run. */
    void addNode(Node2 node) {
        dummies.add(node);
    }

    /** True for a node the run made. */
    boolean isDummy(Node2 node) {
        return dummies.contains(node);
    }

    /** Same as {@link #isDummy(Node2)}: a node the run made goes again once it is left with two edges. */
    boolean isRemovable(Node2 node) {
        return isDummy(node);
    }

    /** Same as {@link #getAllEdges(Node2)}. */
    ElementSet getIncidentEdges(Node2 node) {
        return getAllEdges(node);
    }

    /** A marked edge is fixed: it is not reduced again. */
    void setMarked(Edge edge, boolean mark) {
        if (mark) {
            marked.add(edge);
        } else {
            marked.remove(edge);
        }
    }

    /** True for a marked edge and for one whose shape the attached embedding keeps (a group border). */
    boolean isFixed(Edge edge) {
        // The && binds tighter, so without a diagram only the mark counts.
        return marked.contains(edge) || diagram != null && diagram.isFixed(edge);
    }

    /** Drops the edge's group, whose pairs are reduced. */
    void release(Edge edge) {
        edgeGroups.remove(edge);
    }

    /** The face on the edge's left as the run's sequences stand now. */
    PathCandidate getPathCandidate(Edge edge) {
        return new FaceNetwork.Model(this).endpoint(edge);
    }

    /** The faces on the two sides of an edge just put into the face p. */
    PathCandidate[] getTracks(PathCandidate p, Edge edge) {
        FaceNetwork.Model model = new FaceNetwork.Model(this);
        PathCandidate left = model.endpoint(edge);
        PathCandidate right = model.endpoint(getMate(edge));
        // Where both sides lie in one face, as for a bridge, that face is returned once.
        return left == right ? new PathCandidate[] {left} : new PathCandidate[] {left, right};
    }

    /** The faces round the node at which an edge just put into the face p ends. */
    PathCandidate[] getTracksAt(PathCandidate p, Edge edge, Node2 node) {
        FaceNetwork.Model model = new FaceNetwork.Model(this);
        // A linked set keeps each face once, in the order of the node's sequence.
        java.util.LinkedHashSet<PathCandidate> faces = new java.util.LinkedHashSet<>();
        for (Object o : getEdges(node)) {
            faces.add(model.endpoint((Edge) o));
        }
        return faces.toArray(new PathCandidate[0]);
    }

    /**
     * Takes each group node without edges of its own whose children have edges leaving it (split at
     * helper nodes) out of the graph until the layout is done, since its border
     * ({@link #buildBorders()}) stands for it and it would stand alone; the parts its children fall
     * into are tied together at their nodes with the fewest edges, and a group node with edges of
     * its own but no path to its children is tied to the outer end of an edge that leaves the
     * group, or where each such end lies in another group to the edge's helper node, so that the
     * run's graph stays connected.
     */
    void hideGroups() {
        Set<Node2> bends = helpers;
        java.util.List<ElementHandle> groups = new java.util.ArrayList<>();
        for (Object o : roots) {
            ElementSet chain = chains.get((Edge) o);
            if (chain != null) {
                // The first edge of a chain ends at the helper node the input edge was split at.
                // bends is the helpers set itself, so this records it there too.
                bends.add(chain.firstEdge().getTarget());
                // the groups that hold one end of the edge but not the other
                java.util.List<ElementHandle> source = ancestors(solver.getNode(((Edge) o).getSource()));
                java.util.List<ElementHandle> target = ancestors(solver.getNode(((Edge) o).getTarget()));
                java.util.List<ElementHandle> both = new java.util.ArrayList<>(source);
                both.addAll(target);
                for (ElementHandle group : both) {
                    // A group holding exactly one end is left by the edge. Each such group is
                    // listed once and collects the helper node as one of its crossings.
                    if (source.contains(group) != target.contains(group) && !groups.contains(group)) {
                        groups.add(group);
                    }
                    if (source.contains(group) != target.contains(group)) {
                        crossings.computeIfAbsent(group.getNode(), g -> new java.util.LinkedHashSet<>()).add(chain.firstEdge().getTarget());
                    }
                }
            }
        }
        // the innermost first, so that a group's parts are already joined by the ties inside it
        groups.sort(java.util.Comparator.comparingInt(g -> -ancestors(g).size()));
        for (ElementHandle group : groups) {
            NodeList2 children = collect(group, bends, new NodeList2());
            // a part runs on through the helper nodes of the edges inside the group, so that no tie
            // closes a cycle round a node outside it
            Set<Node2> reached = new HashSet<>(crossings.get(group.getNode()));
            java.util.List<Node2> tied = new java.util.ArrayList<>();
            // each part is tied at its node with the fewest edges to the tied parts' one, so that
            // the ties raise no node's edges past four where they can
            java.util.Comparator<Node2> fewest = java.util.Comparator.comparingInt(Node2::degree);
            for (NodeIterator it = children.nodes(); it.ok(); it.next()) {
                if (!reached.add(it.node())) {
                    continue;
                }
                java.util.List<Node2> part = new java.util.ArrayList<>(java.util.List.of(it.node()));
                // The list grows while it is read, which makes this a breadth-first search over
                // the part.
                for (int i = 0; i < part.size(); i++) {
                    for (EdgeIterator e = part.get(i).edges(); e.ok(); e.next()) {
                        if (reached.add(e.edge().opposite(part.get(i)))) {
                            part.add(e.edge().opposite(part.get(i)));
                        }
                    }
                }
                // Helper nodes reached inside the group are dropped, so ties end only at real
                // nodes.
                part.removeAll(bends);
                if (!tied.isEmpty()) {
                    tie(java.util.Collections.min(tied, fewest), java.util.Collections.min(part, fewest));
                }
                tied.addAll(part);
            }
            // a group node whose edges lead nowhere its children reach inside the groups above it is
            // tied to the outer end (in those groups alone) of an edge that leaves the group, so that
            // the run's graph stays connected and their borders close round it; its border passes
            // through it there
            boolean[] seen = new boolean[graph.nodeCount()];
            boolean[] cut = new boolean[graph.edgeCount()];
            // Edges at the helper nodes of the enclosing groups are cut, so reachability stays
            // inside those groups.
            for (ElementHandle above : ancestors(group)) {
                for (Node2 b : crossings.getOrDefault(above.getNode(), Set.of())) {
                    for (EdgeIterator e = b.edges(); e.ok(); e.next()) {
                        cut[e.edge().index()] = true;
                    }
                }
            }
            Connectivity.markReachableFrom(graph, tied.get(0), false, seen, cut);
            if (group.getNode().edges().size() > 0 && !seen[group.getNode().index()]) {
                for (Node2 b : crossings.get(group.getNode())) {
                    Node2 end = children.contains(b.firstInEdge().getSource()) ? b.firstOutEdge().getTarget() : b.firstInEdge().getSource();
                    // The outer end must be outside the children, not the group node, and in
                    // exactly the same groups, so that the tie crosses no other border.
                    if (!children.contains(end) && end != group.getNode() && ancestors(group).equals(ancestors(solver.getNode(end)))) {
                        tie(group.getNode(), end);
                        break;
                    }
                }
            }
            crossedGroups.put(group.getNode(), children);
            // A group node is hidden only when no tie gave it an edge.
            if (group.getNode().edges().size() == 0) {
                graph.hideNode(group.getNode());
            }
        }
        // a group node that no tie joins to its children yet, since every edge leaving the group
        // ends in another group, is tied to the helper node of one, which its border leaves outside
        for (Map.Entry<Node2, NodeList2> group : crossedGroups.entrySet()) {
            boolean[] seen = new boolean[graph.nodeCount()];
            // Reachability here runs over the whole graph, ties included, with nothing cut.
            Connectivity.markReachable(graph, group.getValue().firstNode(), false, seen);
            if (group.getKey().edges().size() > 0 && !seen[group.getKey().index()]) {
                // The first helper node of the group's crossings is used; that set is
                // insertion-ordered.
                Edge tie = graph.createEdge(group.getKey(), crossings.get(group.getKey()).iterator().next());
                ties.add(tie);
                addEdge(tie);
            }
        }
    }

    /**
     * Ties the two nodes with an edge; where it leaves a group that edges leave (one that holds one
     * of the nodes but not the other), it runs through a helper node of its own, where that group's
     * border crosses it, so that the border closes round the group's children.
     */
    private void tie(Node2 from, Node2 to) {
        java.util.List<ElementHandle> source = ancestors(solver.getNode(from));
        java.util.List<ElementHandle> target = ancestors(solver.getNode(to));
        java.util.List<ElementHandle> both = new java.util.ArrayList<>(source);
        both.addAll(target);
        java.util.List<Node2> path = new java.util.ArrayList<>(java.util.List.of(from, to));
        for (ElementHandle group : both) {
            if (source.contains(group) != target.contains(group) && crossings.containsKey(group.getNode())) {
                // All groups the tie leaves share a single helper node, made on the first such
                // group.
                if (path.size() == 2) {
                    path.add(1, graph.createNode());
                    helpers.add(path.get(1));
                    corners.add(path.get(1));
                    // it hangs in the deeper end's group, as the run's own helper nodes do, so that
                    // the run can route the tie from it where the tie breaks planarity
                    ElementHandle parent = ((ElementHandle) Selector.choose(solver.getNode(from), solver.getNode(to))).getParent();
                    parent.setRoute(solver.attachNode(parent, path.get(1)));
                }
                // Registering the helper node with each group makes that group's border cross the
                // tie there.
                crossings.get(group.getNode()).add(path.get(1));
            }
        }
        for (int i = 0; i + 1 < path.size(); i++) {
            Edge tie = graph.createEdge(path.get(i), path.get(i + 1));
            ties.add(tie);
            addEdge(tie);
        }
    }

    /**
     * Builds the border of each group {@link #hideGroups()} found, once the run's sequences are its
     * planar embedding: a cycle through the helper nodes of the edges that leave the group (crossings
     * of the embedding), in the order a walk round its children meets them, four corner nodes and
     * the group node where it has edges of its own, each border edge put into the sequences in the
     * face that it runs through, so that the children lie on one side of it and the other nodes on
     * the other. Where a border built before (round a group beside it or round it) crosses a
     * leaving edge at its helper node, the edge is split nearer to the children for this border.
     * A group whose children reach another node without crossing the border, or whose
     * leaving edges lie in more than one face round them, gets none. The group node's edges to
     * its own children cross the border at the group node, between its two border edges, where
     * the walk meets the group node once, else at their helper nodes. A leaving edge whose outer
     * part hangs on it alone is first moved, at its child, into the face of the others, and so is
     * a group node that no stretch's face holds, with the part it hangs on, where that hangs on a
     * node of one.
     */
    void buildBorders() {
        // the outermost first: a border inside another one crosses an edge that leaves both nearer
        // to the children, at a node of its own
        java.util.List<Map.Entry<Node2, NodeList2>> groups = new java.util.ArrayList<>(crossedGroups.entrySet());
        // Fewer ancestors sort first, so an enclosing group's border exists before any inner one
        // is built.
        groups.sort(java.util.Comparator.comparingInt(g -> ancestors(solver.getNode(g.getKey())).size()));
        // A deque lets a group be put back at the front and retried at once.
        java.util.Deque<Map.Entry<Node2, NodeList2>> queue = new java.util.ArrayDeque<>(groups);
        // the group nodes whose edges to their children cross the border at their helper nodes
        Set<Node2> apart = new HashSet<>();
        for (Map.Entry<Node2, NodeList2> group; (group = queue.poll()) != null;) {
            Node2 key = group.getKey();
            Set<Node2> points = new HashSet<>(crossings.get(key));
            // an edge from the group node to its own child crosses the border at the group node
            for (Node2 b : crossings.get(key)) {
                for (Object o : getEdges(b)) {
                    // points.remove succeeds once per helper node, so each node whose sequence
                    // holds an edge from the group node swaps in the group node only once. A group
                    // in apart keeps the helper nodes.
                    if (((Edge) o).getSource() == key && !apart.contains(key) && points.remove(b)) {
                        points.add(key);
                    }
                }
            }
            Set<Node2> within = new HashSet<>();
            java.util.Deque<Node2> todo = new java.util.ArrayDeque<>();
            for (NodeIterator it = group.getValue().nodes(); it.ok(); it.next()) {
                // Hidden children are skipped, and within.add drops duplicates from the children
                // list.
                if (graph.contains(it.node()) && within.add(it.node())) {
                    todo.add(it.node());
                }
            }
            Set<Node2> children = new HashSet<>(within);
            Edge start = null;
            java.util.List<Edge> met = new java.util.ArrayList<>();
            boolean closed = true;
            for (Node2 n; (n = todo.poll()) != null;) {
                for (Object o : new java.util.ArrayList<Object>(getEdges(n))) {
                    Node2 m = ((Edge) o).getSource();
                    // A node whose origin is a border point but which has other than two entries
                    // is where an earlier border crosses this edge. The edge is split nearer the
                    // children, and the new node becomes this border's point in place of the old
                    // one.
                    if (points.contains(origins.getOrDefault(m, m)) && getEdges(m).size() != 2 && m != key) {
                        // a border built before crosses the edge there
                        points.remove(origins.getOrDefault(m, m));
                        o = split((Edge) o);
                        m = ((Edge) o).getSource();
                        points.add(m);
                    }
                    if (points.contains(m)) {
                        // start ends as the last edge met at a helper node. The group node's edge
                        // is kept only while nothing else has been met.
                        start = start != null && m == key ? start : (Edge) o;
                        met.add((Edge) o);
                        // A point joins the border only as a plain helper node with two entries,
                        // or as the group node. Any other node there leaves the group without a
                        // border.
                        closed &= getEdges(m).size() == 2 || m == key;
                    } else if (within.add(m)) {
                        todo.add(m);
                        // the node of a group inside this one, kept for its own edges, lies inside too
                        closed &= children.contains(m) || isDummy(m) || helpers.contains(m) || solver.getNode(m) != null && ancestors(solver.getNode(m)).contains(solver.getNode(group.getKey()));
                    }
                }
            }
            // the leaving edges in the order of a walk round the children, which turns at each
            java.util.List<Edge> leaving = new java.util.ArrayList<>();
            Edge e = start;
            Edge inner = null;
            // the edge after which the walk's face lies at each node it turns at
            Map<Node2, Edge> turns = new HashMap<>();
            boolean moved = false;
            // The cap of four times the edge count stops a walk that never comes back to start.
            for (int steps = 0; closed && e != null && steps < 4 * graph.edgeCount(); steps++) {
                Edge last = leaving.isEmpty() ? null : leaving.get(leaving.size() - 1);
                // At a node other than a point the walk turns into the face, and the first edge it
                // arrives by is kept as that node's turn.
                if (!points.contains(e.getSource())) {
                    turns.putIfAbsent(e.getSource(), getMate(e));
                    e = nextEdge(getMate(e));
                } else if (e == start && last != null) {
                    // a leaving edge the walk missed whose outer part hangs on it alone goes into the
                    // walk's face at its child, and the walk starts again, once
                    boolean again = false;
                    for (Edge p : met) {
                        // past a helper node the walk did not pass, at the node its other edge ends at
                        Edge q = turns.containsKey(p.getTarget()) || !helpers.contains(p.getTarget()) ? p : getMate(nextEdge(p));
                        // A missed leaving edge is moved only on the first round (moved). It goes
                        // right after the edge the walk turned at there, which puts it in the
                        // walk's face.
                        if (!moved && !leaving.contains(p) && turns.containsKey(q.getTarget()) && hangs(q, within)) {
                            getEdges(q.getTarget()).remove(q);
                            insertEdgeAfter(q.getTarget(), turns.get(q.getTarget()), q);
                            again = true;
                        }
                    }
                    if (!again) {
                        break;
                    }
                    moved = true;
                    // The walk starts over from start with the step count, the leaving edges and
                    // the turns reset.
                    steps = 0;
                    leaving.clear();
                    turns.clear();
                } else if (e.getSource() == key && last != null && last.getSource() == key && nextEdge(getMate(e)) == getMate(last)) {
                    // the group node's edges that follow each other round it and in the walk lie
                    // between the same two border edges
                    leaving.set(leaving.size() - 1, e);
                    e = nextEdge(e);
                } else {
                    // inner keeps the last edge the walk leaves the group node by. A stretch that
                    // starts at the group node puts its border edge after it.
                    inner = e.getSource() == key ? e : inner;
                    turns.putIfAbsent(e.getTarget(), e);
                    leaving.add(e);
                    e = nextEdge(e);
                }
            }
            // Only points still in the graph count. A border is built only where the walk met each
            // of them exactly once.
            int all = 0;
            for (Node2 b : points) {
                all += graph.contains(b) ? 1 : 0;
            }
            // apart.add fails the second time, so a group is put back at the front of the queue at
            // most once. That pass keeps the helper nodes of the group node's edges as points.
            if (leaving.size() > all && points.contains(key) && apart.add(key)) {
                // the walk met the group node twice: its edges to its children lie apart round it
                queue.addFirst(group);
                continue;
            }
            if (!closed || leaving.isEmpty() || leaving.size() != all || new HashSet<>(leaving).size() != all) {
                continue;
            }
            // a group node the stretches' faces miss is moved, with the part it hangs on, into the
            // face of the first stretch at the node that part hangs on (a bridge), where there is one
            Map<Node2, Edge> faces = new HashMap<>();
            for (int j = 0, count = 0; j < leaving.size(); j++) {
                Edge prev = leaving.get(j);
                // This walks the outer face of each stretch from the next leaving edge round to
                // the mate of this one. For each node it meets, it records the edge after which
                // that face lies.
                for (Edge f = leaving.get((j + 1) % leaving.size()), before; f != getMate(prev) && count++ < 4 * graph.edgeCount();) {
                    before = f;
                    f = nextEdge(getMate(f));
                    faces.putIfAbsent(f.getTarget(), getMate(before));
                }
            }
            java.util.Deque<Node2> part = new java.util.ArrayDeque<>(java.util.List.of(key));
            Set<Node2> seen = new HashSet<>(part);
            // The search runs only for a visible group node that is no point and lies in no
            // stretch's face. It stops at the first node it meets in a face, after moving one edge
            // there.
            for (Node2 n; graph.contains(key) && !points.contains(key) && !faces.containsKey(key) && (n = part.poll()) != null;) {
                for (Object o : getEdges(n)) {
                    Node2 m = ((Edge) o).getSource();
                    // Only an edge whose far side holds no node inside the group is moved;
                    // otherwise the move would carry children out of the group.
                    if (faces.containsKey(m) && hangs(getMate((Edge) o), within)) {
                        getEdges(m).remove(getMate((Edge) o));
                        insertEdgeAfter(m, faces.get(m), getMate((Edge) o));
                        part.clear();
                        break;
                    } else if (!faces.containsKey(m) && !within.contains(m) && seen.add(m)) {
                        part.add(m);
                    }
                }
            }
            // from each helper node back to the one before it, through the corners that fall to
            // that stretch and the group node where it lies in the stretch's face; at a helper node
            // the border passes between the edge's inner and outer piece
            ElementSet frame = new ElementSet();
            Node2 owner = graph.contains(key) && !points.contains(key) ? key : null;
            // Corners are spread so that four fall in all: stretch j takes each c below 4 with c *
            // size / 4 <= j. With one leaving edge the single stretch takes all four; with two,
            // stretches 0 and 1 take two each; with eight, stretches 0, 2, 4 and 6 take one each.
            for (int j = 0, c = 0, count = 0; j < leaving.size(); j++) {
                Edge next = leaving.get((j + 1) % leaving.size());
                Edge prev = leaving.get(j);
                // The border runs from the helper node of the next leaving edge back to that of
                // this one, so its edges follow the walk's direction round the children.
                java.util.List<Node2> path = new java.util.ArrayList<>(java.util.List.of(next.getSource()));
                for (; c < 4 && c * leaving.size() / 4 <= j; c++) {
                    Node2 corner = graph.createNode();
                    corners.add(corner);
                    path.add(corner);
                }
                // the walk round the stretch's face on the outer side, from one helper node to the other
                Edge at = null;
                for (Edge f = next, before; owner != null && f != getMate(prev) && count++ < 4 * graph.edgeCount();) {
                    before = f;
                    f = nextEdge(getMate(f));
                    if (f.getTarget() == owner) {
                        at = getMate(before);
                        // The group node goes into the middle of the stretch, among its corners,
                        // and the later stretches skip it once owner is null.
                        path.add(path.size() / 2 + 1, owner);
                        owner = null;
                    }
                }
                path.add(prev.getSource());
                if (diagram != null && prev.getSource() != key) {
                    diagram.markCrossing(prev.getSource());
                }
                // When the stretch starts at the group node, its first border edge goes after the
                // last edge the walk left the group node by, not after the stretch's leaving edge.
                Edge ref = next.getSource() == key ? inner : next;
                for (int i = 0; i + 1 < path.size(); i++) {
                    Node2 to = path.get(i + 1);
                    Edge edge = graph.createEdge(path.get(i), to);
                    frame.add(edge);
                    if (ref != null) {
                        insertEdgeAfter(path.get(i), ref, edge);
                    } else {
                        // Without a reference (a new corner), order is irrelevant: the node has
                        // only this stretch's two border edges.
                        getEdges(path.get(i)).add(getMate(edge));
                    }
                    if (i + 2 == path.size()) {
                        // The last border edge enters the helper node just before the leaving
                        // edge, which keeps the inner and outer pieces apart.
                        insertEdgeBefore(to, prev, edge);
                    } else if (to == group.getKey()) {
                        insertEdgeAfter(to, at, edge);
                    } else {
                        getEdges(to).add(edge);
                    }
                    // Past the group node, the next border edge goes right after the one just
                    // made, which keeps both in the face at.
                    ref = to == group.getKey() ? edge : null;
                }
            }
            frames.put(group.getKey(), frame);
            inside.addAll(within);
            // a border inside another one lies inside that one, so that no face between the two counts as outside
            if (ancestors(solver.getNode(group.getKey())).stream().anyMatch(g -> frames.containsKey(g.getNode()))) {
                for (Object o : frame) {
                    inside.add(((Edge) o).getSource());
                }
            }
        }
    }

    /** True where the nodes the edge's source reaches, but through the edge, hold none of the given ones. */
    private boolean hangs(Edge edge, Set<Node2> nodes) {
        Set<Node2> seen = new HashSet<>(java.util.List.of(edge.getSource()));
        java.util.Deque<Node2> todo = new java.util.ArrayDeque<>(seen);
        for (Node2 n; (n = todo.poll()) != null;) {
            for (Object o : getEdges(n)) {
                Node2 m = ((Edge) o).getSource();
                // The search never crosses back over the edge itself, entering the source as its
                // mate. It covers only the source's side.
                if (o != getMate(edge) && seen.add(m)) {
                    if (nodes.contains(m)) {
                        return false;
                    }
                    todo.add(m);
                }
            }
        }
        return true;
    }

    /** Of an edge and its mate, the one the run has as a piece of its routes outranks the other. */
    int rank(Edge e) {
        // A non-auxiliary edge scores 2 and a segment adds 1. An input edge (2) outranks its
        // auxiliary mate (0), and an auxiliary segment scores 1.
        return (isAuxiliary(e) ? 0 : 2) + (isVirtual(e) ? 1 : 0);
    }

    /**
     * Splits an edge the run has entering a node, and its mate, at a new node, which leaves the
     * graph with the corners; the one of the two that the run keeps is hidden and stands as the
     * pieces until the layout is done. Returns the piece that enters the node now.
     */
    private Edge split(Edge in) {
        Edge mate = getMate(in);
        // The piece of higher rank is split, and in is split when the ranks are equal. The other
        // one is hidden with it.
        Edge kept = rank(in) < rank(mate) ? mate : in;
        Node2 node = graph.createNode();
        corners.add(node);
        helpers.add(node);
        // The origin follows earlier splits back, so every node split from a crossing maps to that
        // first helper node.
        origins.put(node, origins.getOrDefault(in.getSource(), in.getSource()));
        Edge first = graph.createEdge(kept.getSource(), node);
        Edge second = graph.createEdge(node, kept.getTarget());
        replaceEdge(kept.getSource(), kept, first);
        replaceEdge(kept.getTarget(), kept, second);
        // The new node's sequence holds the first piece, which enters it, and the mate of the
        // second, which also enters it.
        getEdges(node).add(first);
        getEdges(node).add(getMate(second));
        graph.hideEdge(kept);
        graph.hideEdge(getMate(kept));
        splitEdges.put(kept, new Edge[] {first, second});
        // When the mate was split, it runs from in's target, so the mate of its first piece is the
        // one entering in's target.
        return kept == in ? second : getMate(first);
    }

    /** The edges {@link #buildBorders()} split, each with its two pieces in path order. */
    Map<Edge, Edge[]> getSplitEdges() {
        return splitEdges;
    }

    /** True for a node inside a border {@link #buildBorders()} built. */
    boolean isInside(Node2 node) {
        return inside.contains(node);
    }

    /** The edges of each group's border {@link #buildBorders()} built, without their mates. */
    Map<Node2, ElementSet> getFrames() {
        return frames;
    }

    /** True for a corner node of a border {@link #buildBorders()} built. */
    boolean isCorner(Node2 node) {
        return corners.contains(node);
    }

    /** The groups above the handle, the nearest first. */
    static java.util.List<ElementHandle> ancestors(ElementHandle handle) {
        java.util.List<ElementHandle> groups = new java.util.ArrayList<>();
        // The climb stops at a dummy handle, so that handle and those above it never count as
        // groups.
        for (ElementHandle p = handle.getParent(); p != null && !p.isDummy(); p = p.getParent()) {
            groups.add(p);
        }
        return groups;
    }

    /** The nodes of the leaf handles below the given one, but the helper nodes. */
    private NodeList2 collect(ElementHandle handle, Set<Node2> bends, NodeList2 nodes) {
        for (ElementHandle child : handle.getChildren()) {
            // Recursion goes on below every child, so the nodes of nested groups count as the
            // group's too.
            if (child.isLeaf() && child.isVisible() && !bends.contains(child.getNode())) {
                nodes.add(child.getNode());
            }
            collect(child, bends, nodes);
        }
        return nodes;
    }

    /** The helper nodes of the edges that leave each group {@link #hideGroups()} found. */
    Map<Node2, Set<Node2>> getCrossings() {
        return crossings;
    }

    /** The groups whose children have edges leaving them, each with the nodes inside it. */
    Map<Node2, NodeList2> getCrossedGroups() {
        return crossedGroups;
    }

    /** True for an edge {@link #hideGroups()} tied the parts of a group's children with. */
    boolean isTie(Edge edge) {
        return ties.contains(edge);
    }

    /** Records an edge of the input graph, before the run splits or replaces it. */
    void registerEdge(Edge edge) {
        roots.add(edge);
    }

    /** The input edges recorded by {@link #registerEdge}, in the order they came. */
    ElementSet getRoots() {
        return roots;
    }

    /** Same as {@link #getSegments(Edge)} (the name the task uses for an edge's routed pieces). */
    ElementSet getStructure(Edge edge) {
        return getSegments(edge);
    }

    /** The embedding the run's task builds over the graph. */
    void attach(Diagram diagram) {
        this.diagram = diagram;
    }


    /** True for an edge the run added to the graph as another edge's mate. */
    boolean isAuxiliary(Edge edge) {
        return auxiliary.contains(edge);
    }

    /** The open updates; while one is open, the edges the graph gains are the run's own. */
    private int updates;

    private final Graph.GraphListener recorder = (g, type, element) -> {
        // Every edge created while the listener is attached counts as auxiliary, including edges
        // made outside this class.
        if (type == Graph.EDGE_CREATED) {
            auxiliary.add((Edge) element);
        }
    };

    /** Opens an update: until it is closed, each edge created in the graph counts as auxiliary. */
    void beginUpdate() {
        // The listener is attached only when the first update opens, so nested updates do not add
        // it twice.
        if (updates++ == 0) {
            graph.addGraphListener(recorder);
        }
    }

    /** Closes the innermost open update. */
    void endUpdate() {
        // An unmatched close is ignored, and the listener goes only when the outermost update
        // closes.
        if (updates > 0 && --updates == 0) {
            graph.removeGraphListener(recorder);
        }
    }

    /** Forgets everything the run recorded; the graph and the solver stay. */
    void clearState() {
        mates.clear();
        sequences.clear();
        outgoing.clear();
        done.clear();
        chains.clear();
        groupEdges.clear();
        segments.clear();
        parentEdges.clear();
        edgeGroups.clear();
        roots.clear();
        auxiliary.clear();
        links.clear();
        backLinks.clear();
        listNodes.clear();
        marked.clear();
        dummies.clear();
        crossedGroups.clear();
        ties.clear();
        crossings.clear();
        frames.clear();
        corners.clear();
        inside.clear();
        helpers.clear();
        splitEdges.clear();
        origins.clear();
        diagram = null;
    }
}
