package app.graph.cluster;

import app.graph2.Key;

/** Data keys that the steps of this package read from the graph. */
final class LayoutOptions {

    /**
     * The node data that marks a node with ports: {@link EdgePairCollector} scans only the nodes
     * with an entry under it.
     */
    static final Key<Object> PORT_KEY = new Key<>(Object.class, LayoutOptions.class, "PortDpKey");

    /** Node data: a node with a value here keeps the labels of its edges where they are placed. */
    static final Key<Object> NODE_DATA_KEY = new Key<>(Object.class, LayoutOptions.class, "NodeDataDpKey");

    /**
     * The edge data the orthogonal layout engine ({@link LayoutEngine}) lends its main phase to
     * flag edges in: the engine does not realign the edges around a node next to a flagged one.
     */
    static final Key<Object> FLAGGED_EDGE_KEY = new Key<>(Object.class, LayoutOptions.class, "FlaggedEdgeDpKey");

    /**
     * Holds only keys that the steps of this package read from the graph, so it is never
     * instantiated; each key is a shared constant that the steps compare by identity.
     */
    private LayoutOptions() {
    }
}
