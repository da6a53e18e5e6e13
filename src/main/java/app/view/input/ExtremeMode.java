package app.view.input;

/**
 * Modes for picking an extreme, each with a fixed integer code.
 */
public enum ExtremeMode {
    NONE(0),

    MAXIMUM(1),

    MINIMUM(2),

    HORIZONTAL(3),

    VERTICAL(4),

    PROJECTION(5);

    /**
     * The code for retrieval of the instance.
     */
    private final int code;

    /**
     * @param code the mode identifier
     */
    ExtremeMode(int code) {
        this.code = code;
    }

    /**
     * @return the code
     */
    public int getCode() {
        return code;
    }

    /**
     * Returns the enumeration value associated with this code.
     *
     * @param code the enumeration code
     * @return the enumeration value
     */
    public static ExtremeMode fromCode(int code) {
        // With the check flag on, only the first value is tried, so any code other than 0 then
        // throws.
        boolean enable = FeatureFlags.isCheckEnabled();
        for (ExtremeMode mode : values()) {
            try {
                if (code == mode.code) {
                    return mode;
                }
            } catch (IllegalArgumentException e) {
                throw e;
            }
            if (enable) {
                break;
            }
        }
        // Unknown codes, such as a negative one or 6, end in this exception.
        throw new IllegalArgumentException("Enum has no value " + code);
    }
}
