package A.A.A.C.L.penalty;

import javax.annotation.Nonnull;

/**
 * What the routing keeps of a node at one end of edges: the node.
 */
class NodeEntry {

    /**
     * Set once and never replaced. A null node is not expected here.
     */
    private final Object node;

    NodeEntry(@Nonnull Object node) {
        this.node = node;
    }
}
