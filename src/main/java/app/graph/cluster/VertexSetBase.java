package app.graph.cluster;

import app.graph2.Graph;
import app.graph2.Node2;
import java.util.Arrays;
import java.util.Iterator;

/**
 * The nodes of a graph, iterated in the graph's order; subclasses may iterate them in another
 * order.
 */
abstract class VertexSetBase {

    protected Graph graph;

    VertexSetBase() {
    }

    VertexSetBase(Graph graph) {
        this.graph = graph;
    }

    /** Drops what a subclass computed for its order. */
    protected abstract void reset();

    Iterator iterator() {
        // This iterates the graph's nodes in the graph's order; the graph must be set first, as
        // the no-argument constructor leaves it null.
        return Arrays.asList((Object[]) graph.getNodeArray()).iterator();
    }
}
