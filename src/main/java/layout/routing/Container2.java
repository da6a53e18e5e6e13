package layout.routing;

/**
 * How the space of the child nodes of a parent node is considered when the layout of the parent
 * is computed.
 */
public enum Container2 {
    NEVER(0),
    CONSIDER_FOR_SELF_LOOPS(1),
    CONSIDER_FOR_ROUTING(2),
    CONSIDER_FOR_DRAWING(3);

    private final int value;

    /**
     * fromValue looks up this value, so it must stay distinct across the constants.
     */
    Container2(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns the constant with the given value; an unknown value throws.
     */
    public static Container2 fromValue(final int value) {
        // A linear scan is enough for four constants.
        for (Container2 mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
