package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;

/**
 * The order in which the orthogonal layout's first phase puts edges back into the embedding: the
 * edges of the given order first, in that order, then the others as they come.
 */
class EdgeList {

    private ElementSet order;

    /** The edges that go first, in their order; null for none. */
    void setOrder(ElementSet order) {
        this.order = order;
    }

    /** The given edges, those of the order first. */
    ElementSet sort(ElementSet edges) {
        ElementSet sorted = new ElementSet();
        // A null order puts no edge first. Edges of the order that are not among the given ones
        // are skipped.
        if (order != null) {
            for (EdgeIterator it = order.newIterator(); it.ok(); it.next()) {
                if (edges.contains(it.edge())) {
                    sorted.add(it.edge());
                }
            }
        }
        // The rest keep the given set's order. The contains check keeps edges already placed by
        // the order from going in twice.
        for (EdgeIterator it = edges.newIterator(); it.ok(); it.next()) {
            Edge e = it.edge();
            if (!sorted.contains(e)) {
                sorted.add(e);
            }
        }
        return sorted;
    }
}
