package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.Graph;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.Placement;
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
 * with the outgoing edge of v that follows the twin (v, u) in v's cyclic order. One face is the
 * outer face.
 * <p>
 * The class also holds the package's shared switch array that the classes of this package read
 * before their loops. It is installed once, non-null, when the class initializes; with null, the
 * methods that read it take their alternate branches instead of the normal paths (as with
 * {@link app.graph2.Guard#getGuard()}).
 */
class Diagram implements EditableDiagram {

    private static int[] switches;

    static {
        if (switches == null) {
            switches = new int[3];
        }
    }

    static int[] flags() {
        return switches;
    }

    @Nonnull
    private final Graph graph;
    private final Map<Edge, Edge> reverses = new HashMap<>();
    /** The edges that were added as the twins of the graph's edges. */
    private final Set<Edge> reversed = new HashSet<>();
    private final Map<Edge, PathCandidate> faceOf = new HashMap<>();
    private final Guard faces = new Guard();
    @Nullable
    private PathCandidate outerFace;
    private final List<EdgeRouting> routers = new ArrayList<>();

    Diagram(@Nonnull Graph graph) {
        this.graph = graph;
    }

    @Nonnull
    Graph getGraph() {
        return graph;
    }

    /** The twin of an edge, null when it has none. */
    @Nullable
    Edge getReverse(@Nonnull Edge e) {
        return reverses.get(e);
    }

    /** True for an edge that was added as the twin of another one. */
    boolean isReversed(@Nonnull Edge e) {
        return reversed.contains(e);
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
            if (!reverses.containsKey(e)) {
                Edge twin = graph.createEdge(e.target(), e.source());
                reversed.add(twin);
                setReverse(e, twin);
            }
        }
    }

    @Override
    public void removeEdge(@Nonnull Edge e) {
        Edge twin = reverses.remove(e);
        if (twin != null) {
            reverses.remove(twin);
            reversed.remove(twin);
            if (graph.contains(twin)) {
                graph.removeEdge(twin);
            }
        }
        reversed.remove(e);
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
        Edge first = graph.createEdge(e.source(), e, node, null, Placement.AFTER, Placement.AFTER);
        Edge second = graph.createEdge(node, e.target());
        Edge back = null;
        Edge on = null;
        if (twin != null) {
            back = graph.createEdge(twin.source(), twin, node, null, Placement.AFTER, Placement.AFTER);
            on = graph.createEdge(node, twin.target());
            graph.hideEdge(twin);
            setReverse(first, on);
            setReverse(second, back);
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
        for (EdgeRouting router : routers) {
            router.applyFlags(e, new Edge[] {first, second});
            if (twin != null) {
                router.applyFlags(twin, new Edge[] {back, on});
            }
        }
        return node;
    }

    /** The routers hear of every edge that is split. */
    void setEdgeRouter(@Nonnull EdgeRouting router) {
        routers.add(router);
    }

    void removeEdgeRouter(@Nonnull EdgeRouting router) {
        routers.remove(router);
    }

    /**
     * The edge that follows the given one in the cyclic order around its source.
     */
    @Nonnull
    Edge nextInCycle(@Nonnull Edge e) {
        Edge next = e.nextOutEdge();
        return next != null ? next : e.source().firstOutEdge();
    }

    /**
     * Builds the faces again from the cyclic edge order. The outer face stays the face that holds
     * the first edge of the old outer face; without one, the face with the most edges is taken.
     */
    @Override
    public void refresh() {
        Edge outerEdge = outerFace != null && outerFace.size() > 0 ? outerFace.iterator().currentEdge() : null;
        faceOf.clear();
        faces.clear();
        outerFace = null;
        for (Edge start : graph.getEdgeArray()) {
            Edge twin = getReverse(start);
            if (faceOf.containsKey(start) || twin == null) {
                continue;
            }
            PathCandidate face = new PathCandidate();
            Edge e = start;
            do {
                face.addEdge(e);
                faceOf.put(e, face);
                Edge back = getReverse(e);
                if (back == null) {
                    throw new IllegalStateException("edge without a twin: " + e);
                }
                e = nextInCycle(back);
            } while (e != start);
            faces.add(face);
            if (outerEdge != null && faceOf.get(outerEdge) == face) {
                outerFace = face;
            }
        }
        if (outerFace == null) {
            for (Object face : faces) {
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

    @Nullable
    PathCandidate getOuterFace() {
        return outerFace;
    }

    @Override
    public void setOuterFace(@Nonnull PathCandidate face) {
        outerFace = face;
    }

    int faceCount() {
        return faces.size();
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
        Map<Node2, Node2> parts = new HashMap<>();
        for (Node2 v : graph.getNodeArray()) {
            parts.put(v, v);
        }
        for (Edge e : graph.getEdgeArray()) {
            if (getReverse(e) == null) {
                return false;
            }
            Node2 a = find(parts, e.source());
            Node2 b = find(parts, e.target());
            if (a != b) {
                parts.put(a, b);
            }
        }
        Set<Node2> roots = new HashSet<>();
        int isolated = 0;
        for (Node2 v : graph.getNodeArray()) {
            if (v.degree() == 0) {
                isolated++;
            } else {
                roots.add(find(parts, v));
            }
        }
        int nodes = graph.nodeCount() - isolated;
        return nodes - graph.edgeCount() / 2 + faces.size() == 2 * roots.size();
    }

    private static Node2 find(Map<Node2, Node2> parts, Node2 v) {
        Node2 root = v;
        while (parts.get(root) != root) {
            root = parts.get(root);
        }
        return root;
    }
}
