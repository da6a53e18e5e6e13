package app.graph.cluster;

import app.graph2.Connectivity;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Factory;
import app.graph2.Graph;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.Placement;
import app.graph2.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A combinatorial (planar) embedding of a graph. Every edge is paired with a reverse edge (its
 * twin) that runs the other way; the cyclic order of the edges around a node is the order of the
 * node's outgoing edges. The faces follow from that order: after an edge (u, v) a face goes on
 * with the outgoing edge of v that follows the twin (v, u) in v's cyclic order, and a face lists
 * its border the other way round. One face is the outer face.
 * <p>
 * The class also holds the package's shared switch array that the classes of this package read
 * before their loops. It is installed once, non-null, when the class initializes; with null, the
 * methods that read it take their alternate branches instead of the normal paths (as with
 * {@link app.graph2.Guard#getGuard()}).
 */
class Diagram implements EditableDiagram {

    private static int[] switches;

    static {
        // A static field starts null, so this always installs a three-slot array with every switch
        // at zero.
        if (switches == null) {
            switches = new int[3];
        }
    }

    /**
     * Returns the array itself, so a write through it changes the switches for every reader in the
     * package.
     */
    static int[] flags() {
        return switches;
    }

    @Nonnull
    private final Graph graph;
    /**
     * Holds both directions of each pair: setReverse stores e1 to e2 and e2 to e1.
     */
    private final Map<Edge, Edge> reverses = new HashMap<>();
    /** The edges that were added as the twins of the graph's edges. */
    private final Set<Edge> reversed = new HashSet<>();
    /**
     * Maps each edge to the face left of it; an edge without a twin is on no face.
     */
    private final Map<Edge, PathCandidate> faceOf = new HashMap<>();
    private final Guard faces = new Guard();
    @Nullable
    private PathCandidate outerFace;
    private final List<EdgeRouting> routers = new ArrayList<>();
    private final Map<Edge, ElementSet> paths = new HashMap<>();
    private final Map<Edge, MergeKind> pathKinds = new HashMap<>();
    /** The edge whose registered split path holds the piece. */
    private final Map<Edge, Edge> wholeOf = new HashMap<>();
    /** The kinds of the nodes that the embedding added: 1 a crossing (a split), 2 a bend. */
    private final Map<Node2, Integer> nodeTypes = new HashMap<>();
    /** The edge each piece of a split (or each joined edge) stands for. */
    private final Map<Edge, Edge> origins = new HashMap<>();
    /** The layout's sweep stage, may be null. */
    @Nullable
    private Point2 sweep;
    /** The number of nodes the graph had before a run added its crossings. */
    private int nodeCount;

    Diagram(@Nonnull Graph graph) {
        this.graph = graph;
    }

    @Override
    @Nonnull
    public Graph getGraph() {
        return graph;
    }

    /** The twin of an edge, null when it has none. */
    @Nullable
    Edge getReverse(@Nonnull Edge e) {
        return reverses.get(e);
    }

    /**
     * The edge after the given one in the cyclic order round its source. After the twin of an
     * edge it is the edge that follows the edge on the face left of it.
     */
    @Override
    @Nonnull
    public Edge getNext(@Nonnull Edge e) {
        Edge next = e.nextOutEdge();
        // Wraps from the last outgoing edge to the first, which makes the order cyclic; e is
        // itself outgoing, so the source has a first edge.
        return next != null ? next : e.source().firstOutEdge();
    }

    /**
     * The edge before the given one in the cyclic order round its source: its face holds the
     * corner on the other side of the edge before it.
     */
    @Override
    @Nonnull
    public Edge partner(@Nonnull Edge e) {
        Edge prev = e.prevOutEdge();
        // Wraps from the first outgoing edge to the last, the mirror of getNext.
        return prev != null ? prev : e.source().lastOutEdge();
    }

    /**
     * The kind of a node: 0 a node of the input, 1 a crossing that a split added, 2 a bend, 3 a
     * label.
     */
    int typeOf(@Nonnull Node2 n) {
        Integer type = nodeTypes.get(n);
        // Nodes that were never marked are the input's own, kind 0.
        return type == null ? 0 : type;
    }

    /** Records that the node stands for a crossing (of an edge and a group border). */
    void markCrossing(@Nonnull Node2 n) {
        nodeTypes.put(n, 1);
    }

    /** Records that the node (one that a split added) stands for a bend. */
    void markBend(@Nonnull Node2 n) {
        nodeTypes.put(n, 2);
    }

    /**
     * True for an edge that takes no part in a tree of the embedding: a twin the embedding added,
     * or an edge of a connected part with a cycle (its face has an edge whose twin lies in another
     * face).
     */
    boolean isDummy(@Nonnull Edge e) {
        PathCandidate face = getFace(e);
        // A twin the embedding added counts as a dummy even when it has a face.
        if (isReversed(e) || face == null) {
            return true;
        }
        for (EdgeIterator it = face.edges(); it.ok(); it.next()) {
            Edge twin = getReverse(it.edge());
            if (twin == null || getFace(twin) != face) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for an edge whose shape is kept: it or its twin is a group border
     * ({@link GroupBorderFlipper#GROUP_BORDER_KEY} in the graph's data).
     */
    boolean isFixed(@Nonnull Edge e) {
        Reader borders = graph.getReader(GroupBorderFlipper.GROUP_BORDER_KEY);
        Edge twin = getReverse(e);
        // The && binds first, so the twin is read only when there is one; without the border data
        // no edge is fixed.
        return borders != null && (borders.readBoolean(e) || twin != null && borders.readBoolean(twin));
    }

    /**
     * 1 when the embedding has a single face (a tree: all its edges border the outer face), else 0.
     */
    int getMode() {
        return faces.size() == 1 ? 1 : 0;
    }

    /** True for an edge that was added as the twin of another one. */
    @Override
    public boolean isReversed(@Nonnull Edge e) {
        return reversed.contains(e);
    }

    @Override
    public void addDirectEdge(@Nonnull Edge e) {
        reversed.add(e);
    }

    /** Makes the edge one of the graph's own, not a twin (the other of {@link #addDirectEdge}). */
    void addEdge(@Nonnull Edge e) {
        reversed.remove(e);
    }

    @Override
    public void setReverse(@Nullable Edge e1, @Nonnull Edge e2) {
        if (e1 == null) {
            reverses.remove(e2);
            return;
        }
        reverses.put(e1, e2);
        reverses.put(e2, e1);
    }

    @Override
    public void createReverseEdges() {
        for (Edge e : graph.getEdgeArray()) {
            // Edges that already have a twin are left alone, and this includes the twins made
            // earlier in this loop, so every edge gets exactly one twin.
            prepareEdge(e);
        }
    }

    @Override
    public Edge prepareEdge(@Nonnull Edge e) {
        // Repeated calls make no new edge and return the twin from the first call.
        if (!reverses.containsKey(e)) {
            Edge twin = graph.createEdge(e.target(), e.source());
            reversed.add(twin);
            setReverse(e, twin);
        }
        return reverses.get(e);
    }

    @Override
    public void removeEdge(@Nonnull Edge e) {
        // A hidden or already removed edge is passed over.
        if (graph.contains(e)) {
            graph.removeEdge(e);
        }
    }

    /**
     * Splits an edge and its twin at a new node: new pieces take their places in the cyclic
     * orders, the pieces of the edge are paired with those of the twin, and the edge and its twin
     * are hidden (they keep their ends). The routers hear of both splits, with the pieces in path
     * order. Returns the new node.
     */
    @Nonnull
    Node2 splitEdge(@Nonnull Edge e) {
        Edge twin = getReverse(e);
        Node2 node = graph.createNode();
        nodeTypes.put(node, 1);
        // The piece is placed after e at the source, so once e is hidden the piece takes e's slot
        // in the cyclic order.
        Edge first = graph.createEdge(e.source(), e, node, null, Placement.AFTER, Placement.AFTER);
        Edge second = graph.createEdge(node, e.target());
        Edge back = null;
        Edge on = null;
        if (twin != null) {
            back = graph.createEdge(twin.source(), twin, node, null, Placement.AFTER, Placement.AFTER);
            on = graph.createEdge(node, twin.target());
            graph.hideEdge(twin);
            // Pieces with the same two ends are paired: first (source to node) with on (node back
            // to the source), and second with back.
            setReverse(first, on);
            setReverse(second, back);
            // Pieces take over the twin status of the edge they replace, so isReversed and isDummy
            // give the same answers for them.
            if (isReversed(twin)) {
                reversed.add(back);
                reversed.add(on);
            }
        }
        graph.hideEdge(e);
        if (isReversed(e)) {
            reversed.add(first);
            reversed.add(second);
        }
        // The face entries move only after both edges are hidden, so each piece takes the face of
        // the edge it replaces.
        splice(e, first, second);
        // These entries let resolve map a piece back to e and, through e, to any earlier origin.
        origins.put(first, e);
        origins.put(second, e);
        if (twin != null) {
            splice(twin, back, on);
            origins.put(back, twin);
            origins.put(on, twin);
        }
        for (EdgeRouting router : routers) {
            router.applyFlags(e, new Edge[] {first, second});
            if (twin != null) {
                router.applyFlags(twin, new Edge[] {back, on});
            }
        }
        return node;
    }

    /** Puts the two pieces (in path order) in the place of the edge on its face's border. */
    private void splice(Edge e, Edge first, Edge second) {
        // The entry is removed so that the hidden edge no longer counts as being on a face. When
        // the edge had no face, its pieces get none either.
        PathCandidate face = faceOf.remove(e);
        if (face != null) {
            // The border runs against the walking direction, so the second piece comes first.
            face.splice(e, second, first);
            faceOf.put(first, face);
            faceOf.put(second, face);
        }
    }

    /**
     * Embeds the edge (u, v) with a new twin inside the face, which it splits in two: the edge is
     * placed in u's cyclic order before the border edge of the face that leaves u (the given one,
     * or the first one found), its twin likewise at v. A hidden edge is shown again first. The
     * routers hear of the split face.
     */
    @Nonnull
    Edge insertEdge(@Nonnull PathCandidate face, @Nonnull Edge e, @Nullable Edge atSource, @Nullable Edge atTarget) {
        if (!graph.contains(e)) {
            graph.unhideEdge(e);
        }
        Node2 u = e.source();
        Node2 v = e.target();
        // A given border edge that does not leave u is ignored, and the first edge of the face
        // that leaves u is used instead.
        if (atSource == null || atSource.source() != u) {
            atSource = leaving(face, u);
        }
        if (atTarget == null || atTarget.source() != v) {
            atTarget = leaving(face, v);
        }
        // When no border edge of the face leaves u, e keeps its place at u.
        if (atSource != null) {
            graph.changeEdge(e, u, atSource, v, null, Placement.BEFORE, Placement.AFTER);
        }
        Edge twin = atTarget != null
                ? graph.createEdge(v, atTarget, u, null, Placement.BEFORE, Placement.AFTER)
                : graph.createEdge(v, u);
        reversed.add(twin);
        setReverse(e, twin);
        // The old face goes before tracing, and trace registers the two faces that replace it.
        // Every old border edge lies on one of them, so their face entries are overwritten.
        faces.remove(face);
        PathCandidate left = trace(e);
        PathCandidate right = trace(twin);
        if (outerFace == face) {
            // The larger new face stays outer; on a tie it is the face left of e.
            outerFace = left.size() >= right.size() ? left : right;
        }
        for (EdgeRouting router : routers) {
            router.placeLabels(e, new PathCandidate[] {face}, new PathCandidate[] {left, right});
        }
        return twin;
    }

    /**
     * Embeds the edge without crossings in a face next to the given border edges: the face of the
     * first given one, else a face that has border edges leaving both ends.
     */
    @Nonnull
    Edge insertEdgeBetween(@Nonnull Edge e, @Nullable Edge atSource, @Nullable Edge atTarget) {
        PathCandidate face = atSource != null ? getFace(atSource) : atTarget != null ? getFace(atTarget) : null;
        // Stops at the first face, in face order, that has border edges leaving both ends.
        for (int i = 0; face == null && i < faces.size(); i++) {
            PathCandidate f = (PathCandidate) faces.get(i);
            if (leaving(f, e.source()) != null && leaving(f, e.target()) != null) {
                face = f;
            }
        }
        if (face == null) {
            throw new IllegalArgumentException("no face has both ends of " + e);
        }
        return insertEdge(face, e, atSource, atTarget);
    }

    @Override
    public void linkEdges(@Nonnull Edge e1, @Nonnull Edge e2) {
        setReverse(e1, e2);
    }

    /** The routers hear that the edge now runs as the given pieces. */
    void setSplitEdges(@Nonnull Edge edge, @Nonnull Object[] pieces) {
        // Throws ArrayStoreException if any element is not an Edge.
        Edge[] edges = java.util.Arrays.copyOf(pieces, pieces.length, Edge[].class);
        for (EdgeRouting router : routers) {
            router.applyFlags(edge, edges);
        }
    }

    /** Records that the edge is represented by the path of the given edges. */
    void registerPath(@Nonnull Edge edge, @Nonnull ElementSet path, @Nonnull MergeKind kind) {
        paths.put(edge, path);
        pathKinds.put(edge, kind);
        // Only SPLIT paths point their pieces back at the edge, because the condition ends the
        // loop at once for other kinds.
        for (EdgeIterator it = path.newIterator(); kind == MergeKind.SPLIT && it.ok(); it.advance()) {
            wholeOf.put(it.currentEdge(), edge);
        }
    }

    /**
     * How many edges of the input the edge stands for: the size of the path registered as unified
     * into it, the weight of the edge it is a piece of, else 1.
     */
    int getWeight(@Nonnull Edge e) {
        // For example, an edge unified from a path of 3 edges weighs 3, and so does each piece it
        // is later split into.
        if (pathKinds.get(e) == MergeKind.UNIFY) {
            return paths.get(e).size();
        }
        Edge whole = wholeOf.get(e);
        return whole != null ? getWeight(whole) : 1;
    }

    @Nullable
    private static Edge leaving(PathCandidate face, Node2 node) {
        for (EdgeIterator it = face.iterator(); it.ok(); it.advance()) {
            if (it.currentEdge().source() == node) {
                return it.currentEdge();
            }
        }
        return null;
    }

    /**
     * Registers the face of the edge. Its border is listed against the walking direction: each
     * edge is followed by the one that ends where it starts; edges without a twin are passed.
     */
    private PathCandidate trace(Edge start) {
        PathCandidate face = new PathCandidate();
        Edge e = start;
        do {
            face.addEdge(e);
            faceOf.put(e, face);
            // An edge without a twin (one still to go in) is on no face: the walk passes it.
            Edge p = partner(e);
            // The scan skips outgoing edges that have no twin. If it gets all the way round to e,
            // the walk goes on along e's own twin.
            while (getReverse(p) == null && p != e) {
                p = partner(p);
            }
            e = getReverse(p);
            if (e == null) {
                // This can only happen when the scan came back to e and e itself has no twin.
                throw new IllegalStateException("edge without a twin at " + start.source());
            }
        } while (e != start);
        faces.add(face);
        return face;
    }

    /** The routers hear of every edge that is split. */
    void setEdgeRouter(@Nonnull EdgeRouting router) {
        routers.add(router);
    }

    void removeEdgeRouter(@Nonnull EdgeRouting router) {
        routers.remove(router);
    }

    /** Same as {@link #setEdgeRouter(EdgeRouting)}. */
    void addListener(@Nonnull EdgeRouting router) {
        setEdgeRouter(router);
    }

    /** Same as {@link #removeEdgeRouter(EdgeRouting)}. */
    void removeListener(@Nonnull EdgeRouting router) {
        removeEdgeRouter(router);
    }

    /** Same as {@link #getGraph()}. */
    @Nonnull
    Graph getLayoutGraph() {
        return graph;
    }

    /** True for an edge that is no longer in the graph (a split or joined one). */
    boolean isRemoved(@Nonnull Edge e) {
        return !graph.contains(e);
    }

    /** Records that the node (one that a split added) stands for a label of its edge. */
    void registerLabelNode(@Nonnull Node2 n) {
        nodeTypes.put(n, 3);
    }

    /** A label node that {@link #registerLabelNode(Node2)} marked stands again for a plain split. */
    void releaseLabelNode(@Nonnull Node2 n) {
        if (typeOf(n) == 3) {
            nodeTypes.put(n, 1);
        }
    }

    /**
     * Splits the edge at the given number of new nodes, one after the other; the routers hear
     * once, of the edge and all its pieces in path order. The pieces of its twin stay paired with
     * them as {@link #splitEdge(Edge)} pairs them. Returns the pieces.
     */
    @Nonnull
    Edge[] splitEdge(@Nonnull Edge e, int nodes) {
        // The routers are taken out while the splits repeat, so they hear nothing in between;
        // finally puts them back even when a split throws.
        List<EdgeRouting> heard = new ArrayList<>(routers);
        routers.clear();
        // There is one piece more than there are new nodes. With nodes 0 the result is just {e}.
        Edge[] pieces = new Edge[nodes + 1];
        Edge rest = e;
        try {
            for (int i = 0; i < nodes; i++) {
                Edge split = rest;
                Node2 node = splitEdge(split);
                for (EdgeIterator it = node.edges(); it.ok(); it.next()) {
                    // Only the pieces of the split edge match here, because the pieces of its twin
                    // resolve to the twin. The piece ending at the new node is kept; the other one
                    // is split next.
                    if (origins.get(it.edge()) == split) {
                        if (it.edge().target() == node) {
                            pieces[i] = it.edge();
                        } else {
                            rest = it.edge();
                        }
                    }
                }
            }
        } finally {
            routers.addAll(heard);
        }
        // For example, with nodes 2: e splits into p0 and r1, r1 splits into p1 and r2, and the
        // result is {p0, p1, r2}.
        pieces[nodes] = rest;
        // The twin's pieces are not announced here.
        setSplitEdges(e, pieces);
        return pieces;
    }

    /**
     * Builds the faces again from the cyclic edge order. The outer face stays the face that holds
     * the first edge of the old outer face; without one, the face with the most edges is taken.
     */
    @Override
    public void refresh() {
        // The outer face's first edge is remembered before the faces are dropped. If that edge has
        // been split or removed since, no new face holds it.
        Edge outerEdge = outerFace != null && outerFace.size() > 0 ? outerFace.iterator().currentEdge() : null;
        faceOf.clear();
        faces.clear();
        outerFace = null;
        for (Edge start : graph.getEdgeArray()) {
            Edge twin = getReverse(start);
            // Each face is traced once, from its first edge in graph order. Edges without a twin
            // start no face.
            if (faceOf.containsKey(start) || twin == null) {
                continue;
            }
            PathCandidate face = trace(start);
            if (outerEdge != null && faceOf.get(outerEdge) == face) {
                outerFace = face;
            }
        }
        if (outerFace == null) {
            for (Object face : faces) {
                // The comparison is strict, so on a tie the first largest face wins. With no faces
                // at all, outerFace stays null.
                if (outerFace == null || ((PathCandidate) face).size() > outerFace.size()) {
                    outerFace = (PathCandidate) face;
                }
            }
        }
    }

    /** The face that lies left of the edge (the one whose border runs along it). */
    @Nullable
    PathCandidate getFace(@Nonnull Edge e) {
        return faceOf.get(e);
    }

    @Override
    @Nullable
    public PathCandidate faceOf(@Nonnull Edge e) {
        return getFace(e);
    }

    @Override
    @Nullable
    public Edge reverseOf(@Nonnull Edge e) {
        return getReverse(e);
    }

    @Override
    @Nullable
    public PathCandidate getOuterFace() {
        return outerFace;
    }

    @Override
    public void setOuterFace(@Nonnull PathCandidate face) {
        outerFace = face;
    }

    /** A new, empty map from the faces (or paths) of the embedding to values. */
    @Nonnull
    Dominators newSegmentMap() {
        return new Dominators();
    }

    @Override
    public void disposeSegmentMap(@Nonnull Dominators map) {
        // Only empties the map, so it can be used again.
        map.clear();
    }

    /** Readies the embedding for a first phase: its faces are built from the cyclic edge order. */
    void prepare() {
        refresh();
    }

    /**
     * Frees what the embedding keeps beside its graph: its faces and its listeners. The graph with
     * its edges and their twins stays.
     */
    void release() {
        // After this no router hears of splits until one is added again.
        routers.clear();
        faceOf.clear();
        faces.clear();
        outerFace = null;
    }

    /** A cursor over the faces. */
    @Nonnull
    SegmentIterator segments() {
        return new EdgeCursor(faces);
    }

    /**
     * True when the faces make the embedding planar: in every connected part, nodes less edge
     * pairs plus faces is two (Euler). {@link #refresh()} must have built the faces.
     */
    boolean isPlanar() {
        for (Edge e : graph.getEdgeArray()) {
            // Every edge must have a twin, because the count below takes the edges in pairs.
            if (getReverse(e) == null) {
                return false;
            }
        }
        int isolated = 0;
        for (Node2 v : graph.getNodeArray()) {
            // An isolated node has no face, so it would count 1 where Euler needs 2; these nodes
            // are left out of both sides.
            if (v.degree() == 0) {
                isolated++;
            }
        }
        int nodes = graph.nodeCount() - isolated;
        int parts = Connectivity.countComponents(graph, Factory.nodeInts(new int[graph.nodeCount()])) - isolated;
        // For example, a triangle with twins has 3 nodes, 6 edges and 2 faces: 3 - 3 + 2 = 2,
        // which is 2 times 1 part.
        return nodes - graph.edgeCount() / 2 + faces.size() == 2 * parts;
    }

    /** The edge of the input that the edge stands for: through the splits and joins, else itself. */
    @Nonnull
    Edge resolve(@Nonnull Edge e) {
        Edge origin = origins.get(e);
        // The chain is followed to its end; an edge recorded as its own origin ends the chain.
        return origin == null || origin == e ? e : resolve(origin);
    }

    /** Records that the joined edge stands for the given one. */
    void joinEdges(@Nonnull Edge origin, @Nonnull Edge joined) {
        origins.put(joined, origin);
    }

    /** Same as {@link #getGraph()}. */
    @Nonnull
    Graph nodes() {
        return graph;
    }

    @Override
    public void setNodeCount(int count) {
        nodeCount = count;
    }

    @Override
    public Edge getSibling(@Nonnull Edge e) {
        return partner(e);
    }

    @Override
    public Edge getSlot(@Nonnull Edge e) {
        return getReverse(e);
    }

    /**
     * Puts the edge back into the cyclic orders with a twin (made when it has none): at its source
     * right after the twin of atSource, at its target its twin right after the twin of atTarget;
     * a null reference puts it last.
     */
    void relayout(@Nonnull Edge e, @Nullable Edge atSource, @Nullable Edge atTarget) {
        Node2 u = e.source();
        Node2 v = e.target();
        // A null reference, or an atSource without a twin, puts the edge last at u.
        graph.changeEdge(e, u, atSource != null ? getReverse(atSource) : null, v, null, Placement.AFTER, Placement.AFTER);
        Edge twin = getReverse(e);
        Edge next = atTarget != null ? getReverse(atTarget) : null;
        if (twin == null) {
            twin = graph.createEdge(v, next, u, null, Placement.AFTER, Placement.AFTER);
            reversed.add(twin);
            setReverse(e, twin);
        } else {
            graph.changeEdge(twin, v, next, u, null, Placement.AFTER, Placement.AFTER);
        }
    }

    /** Builds the faces after the changes of a run ({@link #refresh()}). */
    void commit() {
        refresh();
    }

    /** Same as {@link #refresh()}: the faces that the edge order changed are built again. */
    void clearEdgeMarks() {
        refresh();
    }

    /** Drops the faces; {@link #refresh()} builds them again. */
    void reset() {
        faceOf.clear();
        faces.clear();
        outerFace = null;
    }

    /**
     * The edges of the graph that stand for the edge: its pieces where it was split or went in
     * along a path, else itself.
     */
    @Nonnull
    EdgeIterator incidentEdges(@Nonnull Edge e) {
        ElementSet standing = new ElementSet();
        for (Edge x : graph.getEdgeArray()) {
            // Scans every edge of the graph on each call.
            if (resolve(x) == e || wholeOf.get(x) == e) {
                standing.add(x);
            }
        }
        return standing.edges();
    }

    /**
     * Takes the edges out of the graph with their twins and the pieces they were split into, so
     * the faces on their two sides become one.
     */
    void removeFaces(@Nonnull ElementSet edges) {
        for (EdgeIterator it = edges.edges(); it.ok(); it.advance()) {
            Edge e = it.currentEdge();
            Edge twin = getReverse(e);
            for (Edge x : graph.getEdgeArray()) {
                Edge origin = resolve(x);
                // This also removes e itself, which resolves to itself. Faces are not rebuilt
                // here, so faceOf keeps the old faces until refresh().
                if (origin == e || origin == twin) {
                    graph.removeEdge(x);
                }
            }
        }
    }

    /** The layout's sweep stage that hears of the splits of its edges, may be null. */
    @Nullable
    Point2 getSweep() {
        return sweep;
    }

    void setSweep(@Nullable Point2 sweep) {
        this.sweep = sweep;
    }
}
