package layout.routing;

/**
 * The kind of an edge of a layered graph, as its edge layout data reports it.
 */
public enum EdgeType {
    /** An edge of the input graph, or a part of one. */
    NORMAL(0),
    /** An edge that was redirected from a group node to a node inside the group. */
    REDIRECTED_GROUP_EDGE(1),
    /** An edge between the border nodes of a group. */
    BORDER_EDGE(2),
    /** An edge that connects the group nodes of a group to each other. */
    GROUP_NODE_INTERCONNECTOR(3),
    /** An edge between two nodes of the same layer that is routed directly. */
    DIRECT_SAME_LAYER_EDGE(4);

    private final int value;

    /**
     * Each constant carries a fixed number from 0 for NORMAL to 4 for DIRECT_SAME_LAYER_EDGE,
     * following declaration order.
     */
    EdgeType(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
