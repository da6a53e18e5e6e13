package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Node2;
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
            mate = graph.createEdge(edge.getTarget(), edge.getSource());
            mates.put(edge, mate);
            mates.put(mate, edge);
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
        return sequences.computeIfAbsent(node, n -> new ElementSet());
    }

    /** A new set of every edge of the graph at the node. */
    ElementSet getAllEdges(Node2 node) {
        return new ElementSet(node.edges());
    }

    /** Same as {@link #getAllEdges(Node2)}. */
    ElementSet getAttachedEdges(Node2 node) {
        return getAllEdges(node);
    }

    /** The edge after the given one in the cyclic sequence of the node it enters. */
    Edge nextEdge(Edge edge) {
        ElementSet sequence = getEdges(edge.getTarget());
        int i = sequence.indexOf(edge);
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
}
