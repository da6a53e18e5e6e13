/*
 * Defines four policies whose codes 0 to 3 follow declaration order. fromValue scans every
 * constant for a matching code and throws IllegalArgumentException when none matches.
 */
package app.layout;

public enum LengthenPolicy
{
    NEVER(0),
    LENGTHEN(1),
    SHORTEN(2),
    ALWAYS(3);

    private final int value;

    private LengthenPolicy(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return this.value;
    }

    public static final LengthenPolicy fromValue(int value)
    {
        LengthenPolicy[] policies = values();
        int count = policies.length;

        for (int i = 0; i < count; ++i)
        {
            LengthenPolicy e = policies[i];

            if (value == e.value)
            {
                return e;
            }
        }

        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
