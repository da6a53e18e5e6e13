package app.graph.cluster;

/**
 * The cycle styles of the orthogonal layout (OrthogonalLayout.setCycleStyle); codes in declaration order.
 */
public enum Source {
    /**
     * Codes run from 0 in declaration order; fromCode matches the code, not the ordinal.
     */
    NONE(0),
    CIRCULAR_WITH_BENDS_AT_CORNERS(1),
    CIRCULAR_WITH_NODES_AT_CORNERS(2);

    private final int code;

    Source(int code) {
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
    public static Source fromCode(int code) {
        // An unknown code throws instead of falling back to NONE.
        for (Source value : Source.values()) {
            if (code == value.code) {
                return value;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + code);
    }
}
