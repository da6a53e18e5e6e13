package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Node2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The network of the faces of a routing run ({@link GraphContext}), the base of the path search
 * {@link FlowSolver}: a node for each face, and for each edge of the run an arc from the face on
 * its left to the face of its mate, so that a path through the network crosses edges. The faces
 * are traced from the run's cyclic sequences of the edges entering each node; the run's cluster
 * tree comes along for the group nodes a path passes.
 */
abstract class FaceNetwork {

    /** The run's graph. */
    protected final Graph graph;

    /** The face network. */
    protected final Graph network = new Graph();

    /** The run's faces and its edges' order round each node. */
    protected final Model flowModel;

    /** The run's cluster tree. */
    protected final RouteSolver hierarchy;

    private final Map<PathCandidate, Node2> nodes = new HashMap<>();

    private final Map<Edge, Edge> arcs = new HashMap<>();

    private final Map<Edge, Edge> edgesOfArcs = new HashMap<>();

    /**
     * Nothing is traced here; initialize builds the faces and the network.
     */
    FaceNetwork(GraphContext context) {
        graph = context.getGraph();
        hierarchy = context.getSolver();
        flowModel = new Model(context);
    }

    /** Traces the run's faces and makes the network: a node for each face, an arc for each edge. */
    protected void initialize() {
        // First pass: one network node for each distinct face, reached from every edge entering
        // every node. endpoint traces and caches a face the first time it meets one.
        for (Node2 v : graph.getNodeArray()) {
            for (Object o : flowModel.context.getEdges(v)) {
                PathCandidate face = flowModel.endpoint((Edge) o);
                if (!nodes.containsKey(face)) {
                    setPathNode(face, network.createNode());
                }
            }
        }
        // Iterates a copy, because endpoint, called below for the mate, can add entries to faces
        // while the loop runs.
        for (Map.Entry<Edge, PathCandidate> entry : new HashMap<>(flowModel.faces).entrySet()) {
            Edge e = entry.getKey();
            setArc(e, network.createEdge(pathNode(entry.getValue()), networkNode(flowModel.endpoint(flowModel.twin(e)))));
        }
    }

    /** Forgets the faces and arcs. */
    public void dispose() {
        // Clearing faces as well makes a later endpoint trace afresh. The network graph keeps its
        // nodes and arcs.
        nodes.clear();
        arcs.clear();
        edgesOfArcs.clear();
        flowModel.faces.clear();
    }

    /** The node of a face (of the face a {@link Ring} lists). */
    Node2 pathNode(PathCandidate face) {
        // A Ring is looked up by the face it wraps, not by itself.
        return nodes.get(face instanceof Ring ? ((Ring) face).face : face);
    }

    /**
     * The face a network node stands for, as a list of its own that wraps round ({@link Ring}),
     * null for a node that stands for none.
     */
    PathCandidate getCandidate(Node2 node) {
        // A linear search over all faces; every call builds a new Ring.
        for (Map.Entry<PathCandidate, Node2> entry : nodes.entrySet()) {
            if (entry.getValue() == node) {
                return new Ring(entry.getKey());
            }
        }
        return null;
    }

    /**
     * A face's border in its cyclic order as a list of its own: its edges, then its first edge
     * again, so that the edge after each one is the next in the list, and a scan may take edges
     * out of it without changing the face.
     */
    static final class Ring extends PathCandidate {

        final PathCandidate face;

        Ring(PathCandidate face) {
            this.face = face;
            for (app.graph2.EdgeIterator it = face.iterator(); it.ok(); it.next()) {
                addEdge(it.edge());
            }
            // An empty face gets no repeated edge.
            if (face.size() > 0) {
                addEdge(face.iterator().edge());
            }
        }
    }

    /** Same as {@link #pathNode(PathCandidate)}. */
    Node2 networkNode(PathCandidate face) {
        return pathNode(face);
    }

    /** Makes the node stand for the face, the face that of each of its edges. */
    void setPathNode(PathCandidate face, Node2 node) {
        nodes.put(face, node);
        // Each edge of the face now maps to it, so endpoint finds the face without tracing again.
        for (app.graph2.EdgeIterator it = face.iterator(); it.ok(); it.next()) {
            flowModel.faces.put(it.edge(), face);
        }
    }

    /** The arc that crosses the edge, from its face to its mate's. */
    Edge arcOf(Edge e) {
        return arcs.get(e);
    }

    void setArc(Edge e, Edge arc) {
        arcs.put(e, arc);
        // Stored both ways, so an arc leads back to its edge by one lookup.
        edgesOfArcs.put(arc, e);
    }

    /** The edge an arc crosses, null for the arcs a search adds. */
    Edge associatedEdge(Edge arc) {
        return edgesOfArcs.get(arc);
    }

    /** The cost of passing an arc: one for crossing an edge, none for the arcs a search adds. */
    double capacity(Edge arc) {
        // Arcs not made through setArc have no edge and cost nothing.
        return associatedEdge(arc) != null ? 1 : 0;
    }

    /** The faces of a run and the order of its edges round each node. */
    static final class Model {

        final GraphContext context;

        final Map<Edge, PathCandidate> faces = new HashMap<>();

        Model(GraphContext context) {
            this.context = context;
        }

        /** The edges entering the node, in its cyclic order. */
        ElementSet flowEdges(Node2 node) {
            return context.getEdges(node);
        }

        /** Same as {@link #flowEdges(Node2)}. */
        ElementSet arcsAt(Node2 node) {
            return flowEdges(node);
        }

        /** The edge after the given one round the node it enters. */
        Edge mirror(Edge e) {
            return context.nextEdge(e);
        }

        /** The edge's mate, the same edge the other way round. */
        Edge twin(Edge e) {
            return context.getMate(e);
        }

        /** The edges that stand for the same input edge as the given one, which a path crosses freely. */
        ElementSet possibleEdges(Edge e) {
            ElementSet chain = context.getChain(e);
            // An edge with no chain gives an empty set, never null.
            return chain != null ? chain : new ElementSet();
        }

        /**
         * The face on the edge's left: from an edge entering a node the face goes on along the mate
         * of the next edge entering that node. The face lists its edges the other way round, so
         * that an edge leaving a node is followed by the one entering it there, where a new edge
         * goes in after it.
         */
        PathCandidate endpoint(Edge e) {
            PathCandidate face = faces.get(e);
            if (face == null) {
                face = new PathCandidate();
                Edge f = e;
                List<Edge> walk = new ArrayList<>();
                // The walk stops back at the start edge or at any edge already in a face, so a
                // walk that does not close still ends. The face then holds only the edges walked.
                do {
                    walk.add(f);
                    // Recorded before the walk moves on, so the containsKey check also stops at
                    // edges of this same walk.
                    faces.put(f, face);
                    f = twin(mirror(f));
                } while (f != e && !faces.containsKey(f));
                // Added in reverse walk order; for example, the walk e, f, g lists the face as g,
                // f, e.
                for (int i = walk.size() - 1; i >= 0; i--) {
                    face.addEdge(walk.get(i));
                }
            }
            return face;
        }
    }
}
