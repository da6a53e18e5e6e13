package layout.routing;

/**
 * How the layering of a group is aligned to the layers around it when groups are layered
 * recursively.
 */
public enum GroupAlignment {
    TOP(0),
    CENTER(1),
    BOTTOM(2);

    private final int value;

    GroupAlignment(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * This returns the same number as getValue; every value, 0 to 2, fits a byte.
     */
    public int getByteValue() {
        return value;
    }

    /**
     * Returns the constant with the given value; an unknown value throws.
     */
    public static GroupAlignment fromValue(final int value) {
        for (GroupAlignment constant : values()) {
            if (constant.value == value) {
                return constant;
            }
        }
        // An option value outside 0 to 2 ends here rather than falling back to a default.
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
