package app.layout.table;

import javax.annotation.Nonnull;

/**
 * How TabularLayout finds the table: a nearly square table just large enough for the nodes
 * (AUTO_SIZE), the partition grid as given (FIXED_SIZE), or rows and columns read from the current
 * node positions (FROM_SKETCH).
 */
public enum SizePolicy
{
    AUTO_SIZE,
    FIXED_SIZE,
    FROM_SKETCH;

    /** The policy's code: its ordinal. */
    public int code()
    {
        // The code is the ordinal, so reordering or inserting constants changes every stored code
        // and what fromCode returns for it.
        return ordinal();
    }

    /**
     * An unknown code throws.
     */
    @Nonnull
    public static SizePolicy fromCode(int code)
    {
        if (code < 0 || code >= values().length)
        {
            throw new IllegalArgumentException("Enum has no value " + code);
        }
        return values()[code];
    }
}
