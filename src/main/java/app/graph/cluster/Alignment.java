package app.graph.cluster;

/**
 * The tree styles of the orthogonal layout (OrthogonalLayout.setTreeStyle, AbstractTreeLayout); codes in declaration order.
 */
public enum Alignment {
    NONE(0),
    DEFAULT(1),
    INTEGRATED(2),
    COMPACT(3),
    ASPECT_RATIO(4);

    private final int code;

    Alignment(int code) {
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
    public static Alignment fromCode(int code) {
        // Codes run 0 to 4 in declaration order; an unknown code throws IllegalArgumentException.
        for (Alignment value : Alignment.values()) {
            if (code == value.code) {
                return value;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + code);
    }
}
