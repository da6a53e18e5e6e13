/*
 * Maps five transform kinds to the ints 0 through 4, with fromValue doing the reverse lookup.
 */
package app.layout;

public enum TransformKind
{
    MIRROR_X_AXIS(0), MIRROR_Y_AXIS(1), ROTATE(2), SCALE(3), TRANSLATE(4);

    private final int value;

    private TransformKind(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Linear scan over values(). For example, fromValue(3) returns SCALE, while any value outside
     * 0 to 4 falls through and throws IllegalArgumentException naming the value.
     */
    public final static TransformKind fromValue(int value)
    {
        TransformKind[] values = TransformKind.values();

        for (TransformKind field : values)
        {
            try
            {
                if (value == field.value)
                    return field;
            }
            catch (IllegalArgumentException ex)
            {
                throw unwrap(ex);
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }

    private static IllegalArgumentException unwrap(IllegalArgumentException ex)
    {
        return ex;
    }
}
