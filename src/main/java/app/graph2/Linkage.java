package app.graph2;

/**
 * Type for hierarchical clustering methods.
 */
public enum Linkage
{
    SINGLE(0),
    COMPLETE(1),
    AVERAGE(2);

    private final int value;

    Linkage(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Maps integer values to properly typed enum values.
     *
     * @param v The integer to map.
     * @return The corresponding enum value.
     *
     * @throws IllegalArgumentException if @p v doesn't match a valid enum value.
     */
    public static final Linkage fromValue(int v)
    {
        // Matches on the stored value, not the ordinal, so reordering the constants does not
        // change what fromValue returns.
        for(Linkage linkage : values()) {
            try {
                if (v == linkage.value) return linkage;
            } catch (IllegalArgumentException e) {
                throw unwrap(e);
            }
        }

        throw new IllegalArgumentException("Enum has no value " + v);
    }

    private static IllegalArgumentException unwrap(IllegalArgumentException e)
    {
        return e;
    }
}
