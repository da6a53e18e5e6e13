package A.A.A.C.L.penalty;

import javax.annotation.Nonnull;

/**
 * What the routing keeps of a node at one end of edges: the node and the edge ends registered
 * at it.
 */
class NodeEntry {

    private final Object node;
    private int ends;

    NodeEntry(@Nonnull Object node) {
        this.node = node;
    }

    @Nonnull
    Object getNode() {
        return node;
    }

    /**
     * Registers one more edge end at the node.
     */
    void addEnd() {
        ends++;
    }

    int getEndCount() {
        return ends;
    }
}
