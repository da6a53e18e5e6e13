package app.graph.cluster;

import app.graph2.Node2;
import java.util.HashMap;
import java.util.Map;

/**
 * The sides on which the nodes of a routing run have their ports. A node without a side of its own
 * has its ports on the north side.
 */
class PortOrder {

    /**
     * Written by PortSide.setSide through a slot; a node without an entry reads as NORTH.
     */
    final Map<Node2, PortSide> sides = new HashMap<>();

    /** The side of the node's ports. */
    PortSide getSide(Node2 node) {
        return sides.getOrDefault(node, PortSide.NORTH);
    }

    /** The node's port slot, on which {@link PortSide#setSide} places a side; the side is the one asked for. */
    Slot getPortSide(PortSide side, Node2 node) {
        // A fresh handle on every call; nothing is stored until setSide is called on it.
        return new Slot(this, node);
    }

    /** The port of one node in an order. */
    static final class Slot {
        final PortOrder order;
        final Node2 node;

        Slot(PortOrder order, Node2 node) {
            this.order = order;
            this.node = node;
        }
    }
}
