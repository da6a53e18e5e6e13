/*
 * Defines three routing styles with integer codes 0, 3 and 4. fromValue maps a code back to its
 * style and throws IllegalArgumentException for any other code, such as 1.
 */
package app.layout;

public enum EdgeRouting
{
    ADOPT(0),
    ORTHOGONAL(3),
    STRAIGHTLINE(4);

    private final int value;

    EdgeRouting(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return this.value;
    }

    public static final EdgeRouting fromValue(int value)
    {
        for (EdgeRouting e : values())
        {
            if (value == e.value)
            {
                return e;
            }
        }

        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
