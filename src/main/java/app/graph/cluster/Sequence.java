package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Graph;

/**
 * The order a routing run ({@link RouteLayout}) takes the edges of its graph in: the input edges
 * still in the graph in the order they were recorded, then the graph's other edges in its own
 * order.
 */
final class Sequence {

    private final ElementSet edges = new ElementSet();

    private Sequence() {
    }

    /** The sequence of the graph's edges, the given ones first. */
    static Sequence of(Graph graph, ElementSet first) {
        Sequence sequence = new Sequence();
        for (EdgeIterator it = first.edges(); it.ok(); it.next()) {
            // Recorded edges that are no longer in the graph are skipped.
            if (graph.contains(it.edge())) {
                sequence.edges.add(it.edge());
            }
        }
        for (Edge e : graph.getEdgeArray()) {
            // This keeps each edge once, so a recorded edge is not taken again in the graph's
            // order.
            if (!sequence.edges.contains(e)) {
                sequence.edges.add(e);
            }
        }
        return sequence;
    }

    EdgeIterator iterator() {
        return edges.edges();
    }

    /** True when the graph is solved as it stands: all its edges together are planar. */
    static boolean isSolved(Graph graph, RouteSolver solver) {
        // This tests all edges at once: it is true only when the whole graph is planar.
        return Core.isPlanar(graph, java.util.Arrays.asList(graph.getEdgeArray()));
    }
}
