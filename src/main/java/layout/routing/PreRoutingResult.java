package layout.routing;

/**
 * How the components of a graph are arranged in the layering: each starting at the top layer,
 * or packed compactly.
 */
public enum PreRoutingResult {
    TOPMOST(0),
    COMPACT(1);

    private final int value;

    PreRoutingResult(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The same int as getValue. Both values, 0 and 1, fit in a byte.
     */
    public int getByteValue() {
        return value;
    }

    /**
     * Returns the constant with the given value; an unknown value throws.
     */
    public static PreRoutingResult fromValue(final int value) {
        for (PreRoutingResult constant : values()) {
            if (constant.value == value) {
                return constant;
            }
        }
        // An IllegalArgumentException for any value other than 0 or 1.
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
