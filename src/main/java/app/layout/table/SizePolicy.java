package app.layout.table;

import javax.annotation.Nonnull;

/**
 * How TabularLayout finds the table: a nearly square table just large enough for the nodes
 * (AUTO_SIZE), the partition grid as given (FIXED_SIZE), or rows and columns read from the current
 * node positions (FROM_SKETCH).
 */
public enum SizePolicy
{
    AUTO_SIZE(0),
    FIXED_SIZE(1),
    FROM_SKETCH(2);

    private final int code;

    SizePolicy(int code)
    {
        this.code = code;
    }

    public int code()
    {
        return code;
    }

    /**
     * An unknown code throws.
     */
    @Nonnull
    public static SizePolicy fromCode(int code)
    {
        for (SizePolicy p : values())
        {
            if (p.code == code)
            {
                return p;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + code);
    }
}
