package app.graph.cluster;

/**
 * The chain styles of the orthogonal layout (OrthogonalLayout.setChainStyle, AbstractTreeLayout); codes in declaration order.
 */
public enum EdgeStyle {
    NONE(0),
    STRAIGHT(1),
    WRAPPED_WITH_NODES_AT_TURNS(2),
    WRAPPED_WITH_BENDS_AT_TURNS(3);

    private final int code;

    EdgeStyle(int code) {
        this.code = code;
    }

    /**
     * Get the code associated with this enumeration.
     */
    public int getCode() {
        return this.code;
    }

    /**
     * Map a code to its enumeration value.
     */
    public static EdgeStyle fromCode(int code) {
        // Linear scan over all values. Codes must stay unique, or the first value declared wins.
        // An unknown code throws rather than returning null.
        for (EdgeStyle value : EdgeStyle.values()) {
            if (code == value.code) {
                return value;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + code);
    }
}
