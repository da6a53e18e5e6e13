package app.layout;

import javax.annotation.Nonnull;

/**
 * The main direction of a layout: the direction in which most edges point after it is applied.
 */
public enum Direction
{
    /**
     * The codes are what fromCode and fromValue map back, so changing one changes how stored codes
     * are read.
     */
    TOP_TO_BOTTOM(0),
    LEFT_TO_RIGHT(1),
    BOTTOM_TO_TOP(2),
    RIGHT_TO_LEFT(3);

    private final int code;

    Direction(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    public int getValue()
    {
        return code;
    }

    public byte getByteValue()
    {
        // The cast is exact because every code lies between 0 and 3.
        return (byte) code;
    }

    /**
     * Only the four codes map back; any other code throws.
     */
    @Nonnull
    public static Direction fromCode(int code)
    {
        for (Direction d : values())
        {
            if (d.code == code)
            {
                return d;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + code);
    }

    @Nonnull
    public static Direction fromValue(int code)
    {
        return fromCode(code);
    }
}
