package app.layout;

/**
 * An enumeration specifying which alignment to use.
 */
public enum LabelAlignment {
    /**
     * Aligns on the leading side.
     */
    LEADING(1),
    /**
     * Aligns on the trailing side.
     */
    TRAILING(2),
    /**
     * Aligns at both sides.
     */
    JUSTIFIED(3),
    /**
     * Aligns in the center.
     */
    CENTER(4);

    /**
     * These are fixed numeric codes from 1 to 4. They are independent of ordinal(), which starts
     * at 0.
     */
    private final int value;

    /**
     * Creates the enum variable with the specified value.
     *
     * @param value the value associated with the enumeration variable
     */
    LabelAlignment(int value) {
        this.value = value;
    }

    /**
     * Returns the value of this enum variable.
     *
     * @return the value of this enum variable
     */
    public int getValue() {
        return this.value;
    }

    /**
     * Returns the enum variable which has the given value.
     *
     * @param value the value associated with the wanted enum variable.
     * @return the enum variable which has the given value
     * @throws IllegalArgumentException if no such enum variable exists
     */
    public static final LabelAlignment fromValue(int value) {
        // This is a linear scan over the constants. Any value outside 1 to 4, such as 0 or 5,
        // throws.
        for (LabelAlignment variable : LabelAlignment.values()) {
            if (value != variable.value) continue;
            return variable;
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
