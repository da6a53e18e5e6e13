package app.bus.routing;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Node2;
import app.layout.Graph;

import java.util.ArrayList;
import java.util.Collection;

/** The order of the edges at an end of an edge, as a bus node keeps it. */
final class EdgeOrder {
    private EdgeOrder() {
    }

    /** The edges at the node of the given end, in the node's order. */
    static Collection<Object> collect(Graph graph, Edge edge, boolean source) {
        Node2 node = source ? edge.source() : edge.target();
        Collection<Object> result = new ArrayList<>();
        // The result keeps the iterator's order and holds each edge the node returns, self-loops
        // included.
        for (EdgeIterator it = node.edges(); it.hasNext(); it.advance()) {
            result.add(it.currentEdge());
        }
        return result;
    }

    /** Those of the candidates that have the same end (source or target) at that node. */
    static Collection<Object> filter(Graph graph, Edge edge, Collection<Object> candidates, boolean source) {
        Node2 node = source ? edge.source() : edge.target();
        Collection<Object> result = new ArrayList<>();
        for (Object candidate : candidates) {
            // Every candidate must be an Edge, or the cast throws ClassCastException.
            Edge other = (Edge) candidate;
            // Ends are compared by reference. A self-loop at the node passes for either end.
            if ((source ? other.source() : other.target()) == node) {
                result.add(other);
            }
        }
        return result;
    }
}
