package app.graph.layout.options;

/**
 * How the tree layout places the leaves of a node: stacked below the node on one or both sides of
 * a bus, all leaves of the tree on one layer, or siblings on one layer (the default).
 */
public enum LeafStackingMode {
    /**
     * These codes are what fromValue maps back to a mode, so renumbering one changes which mode an
     * existing code means.
     */
    LEAVES_STACKED(0),
    LEAVES_STACKED_LEFT(1),
    LEAVES_STACKED_RIGHT(2),
    LEAVES_STACKED_LEFT_AND_RIGHT(3),
    ALL_LEAVES_ON_SAME_LAYER(4),
    SIBLINGS_ON_SAME_LAYER(5);

    private final int value;

    LeafStackingMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The mode of the given code; a code that no mode has throws IllegalArgumentException.
     */
    public static final LeafStackingMode fromValue(int value) {
        // This is a linear scan over the six modes; an unknown code gets no fallback.
        for (LeafStackingMode mode : values()) {
            if (value == mode.value) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
