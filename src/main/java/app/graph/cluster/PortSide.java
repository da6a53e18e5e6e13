package app.graph.cluster;

/**
 * The side of a node on which the ports of a routed edge stand.
 */
enum PortSide {
    NORTH, EAST, SOUTH, WEST;

    /** The side across the node. */
    PortSide opposite() {
        // Adding 2 modulo 4 swaps north with south and east with west.
        return values()[(ordinal() + 2) % 4];
    }

    /** Puts the port of the slot's node on this side. */
    void setSide(PortOrder.Slot slot) {
        slot.order.sides.put(slot.node, this);
    }
}
