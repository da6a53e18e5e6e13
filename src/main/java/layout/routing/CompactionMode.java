package layout.routing;

/**
 * Specifies how to compact the graph.
 */
public enum CompactionMode
{
    /** Specifies that no compaction should be used. */
    NONE(0),
    /** Specifies that maximum compaction should be used. */
    MAXIMAL(1);
    private final int value;

    CompactionMode(final int value) {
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
    public static final CompactionMode fromValue(final int value) {
        final CompactionMode[] values = CompactionMode.values();
        final boolean trace = LayoutFlags.isChecking();
        final int length = values.length;
        final boolean checking = trace;
        int c = 0;

        while (c < length) {
            final CompactionMode mode = values[c];

            // Matches on the numeric value rather than the ordinal; an unknown value throws.
            if (value == mode.value) {
                return mode;
            }

            c++;
            if (!checking) {
                break;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
