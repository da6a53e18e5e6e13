package app.graph.cluster;

import app.graph2.EdgeIterator;

/**
 * The {@link ListView} over a cursor of a face's edges.
 */
class ListWrapper implements ListView {

    private final EdgeIterator edges;

    /**
     * Keeps the given cursor itself; nothing is read from it here.
     */
    ListWrapper(EdgeIterator edges) {
        this.edges = edges;
    }
}
