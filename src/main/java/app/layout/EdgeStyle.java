package app.layout;

import javax.annotation.Nonnull;

/**
 * How self-loops are drawn: with right-angled corners or with rounded ones.
 */
public enum EdgeStyle
{
    /**
     * These values are what fromValue maps back; any other value throws.
     */
    ORTHOGONAL(0),
    ROUNDED(1);

    private final int value;

    EdgeStyle(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * An unknown value throws.
     */
    @Nonnull
    public static EdgeStyle fromValue(int value)
    {
        for (EdgeStyle s : values())
        {
            if (s.value == value)
            {
                return s;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
