package layout.routing;

/**
 * Specifies how to place an edge on one side of a box.
 */
public enum EdgeStyle
{
    ORTHOGONAL(0),
    OCTILINEAR(1),
    POLYLINE(2),
    /**
     * Only CURVED is replaced during bend routing; the other values are used as replacements.
     */
    CURVED(3);
    private final int value;

    EdgeStyle(final int value) {
        this.value = value;
    }

    /**
     * Returns this enum´s value.
     * 
     * @return This enum´s value.
     */
    public int getValue() {
        return this.value;
    }

    /**
     * Getter for the enum constant with the given value
     * 
     * @param value
     *            The value of the constant to return.
     * @return Returns the enum constant with the given value.
     * @throws IllegalArgumentException
     *             If the given value is not matched to any enum constant.
     */
    public static final EdgeStyle fromValue(final int value) {
        final EdgeStyle[] values = EdgeStyle.values();
        final boolean trace = LayoutFlags.isDebug();
        final int length = values.length;
        final boolean tracing = trace;
        int c = 0;

        while (c < length) {
            final EdgeStyle style = values[c];

            // Matches on the numeric value rather than the ordinal; an unknown value throws.
            if (value == style.value) {
                return style;
            }

            if (tracing) {
                break;
            }
            c++;
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
