package app.layout;

import javax.annotation.Nonnull;

/**
 * Where CurvedLabelPlacer puts labels relative to the edge path: centered on the path, or at a
 * distance beside it on both sides.
 */
public enum LabelPosition
{
    /**
     * The codes are the int form that fromCode maps back: 0 is CENTER, 1 is SIDE.
     */
    CENTER(0),
    SIDE(1);

    private final int code;

    LabelPosition(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    /**
     * An unknown code throws.
     */
    @Nonnull
    public static LabelPosition fromCode(int code)
    {
        for (LabelPosition p : values())
        {
            if (p.code == code)
            {
                return p;
            }
        }
        // Codes other than 0 and 1 throw instead of falling back to a default.
        throw new IllegalArgumentException("Enum has no value " + code);
    }
}
