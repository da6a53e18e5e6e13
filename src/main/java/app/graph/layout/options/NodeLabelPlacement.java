package app.graph.layout.options;

/**
 * Where the tree layout puts the ports of the edges at a node: at the node's center, at the
 * center of the node's border, distributed along the border, or as the port constraints ask.
 */
public enum NodeLabelPlacement {
    /**
     * These codes are what fromValue maps back to a placement, so renumbering one changes which
     * placement an existing code means.
     */
    NODE_CENTER(0),
    BORDER_CENTER(1),
    BORDER_DISTRIBUTED(2),
    PORT_CONSTRAINTS_AWARE(3);

    private final int value;

    NodeLabelPlacement(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The placement of the given code; a code that no placement has throws
     * IllegalArgumentException.
     */
    public static final NodeLabelPlacement fromValue(int value) {
        // This is a linear scan; an unknown code gets no fallback.
        for (NodeLabelPlacement placement : values()) {
            if (value == placement.value) {
                return placement;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
