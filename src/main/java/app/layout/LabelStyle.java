package app.layout;

import app.util.Combiner;

import javax.annotation.Nonnull;

/**
 * Flags of a preferred label placement. NEAR, MIDDLE and FAR tell where along the edge a label
 * goes (at the source, the center or the target); the other flags tell on which side of the edge
 * (ON_EDGE is also named CENTERED, LEFT_OF_EDGE LEADING and RIGHT_OF_EDGE TRAILING). X allows all
 * places.
 */
public final class LabelStyle extends Combiner<LabelStyle>
{
    /**
     * Each constant is one bit, and MIDDLE is 4 even though it is listed between NEAR (1) and FAR
     * (2).
     */
    public static final LabelStyle NEAR = new LabelStyle(1, "NEAR");
    public static final LabelStyle MIDDLE = new LabelStyle(4, "MIDDLE");
    public static final LabelStyle FAR = new LabelStyle(2, "FAR");
    public static final LabelStyle ON_EDGE = new LabelStyle(8, "ON_EDGE");
    public static final LabelStyle CENTERED = ON_EDGE;
    public static final LabelStyle LEFT_OF_EDGE = new LabelStyle(16, "LEFT_OF_EDGE");
    public static final LabelStyle LEADING = LEFT_OF_EDGE;
    public static final LabelStyle RIGHT_OF_EDGE = new LabelStyle(32, "RIGHT_OF_EDGE");
    public static final LabelStyle TRAILING = RIGHT_OF_EDGE;
    public static final LabelStyle ABOVE = new LabelStyle(64, "ABOVE");
    public static final LabelStyle BELOW = new LabelStyle(128, "BELOW");
    /**
     * X is all eight bits, 255, so it includes every flag above.
     */
    public static final LabelStyle X = new LabelStyle(255, "X");
    /** The side a group routing puts a left label on: left of the edge. */
    public static final LabelStyle PRIMARY = LEFT_OF_EDGE;
    /** The side a group routing puts a label that follows the edge's direction on: right of the edge. */
    public static final LabelStyle SECONDARY = RIGHT_OF_EDGE;

    /** The flags that tell where along the edge a label goes. */
    static final int ALONG_EDGE = 7;

    /**
     * The aliases are the same objects, so they are not listed again; fromCode therefore finds
     * each value once.
     */
    private static final LabelStyle[] ALL = {NEAR, MIDDLE, FAR, ON_EDGE, LEFT_OF_EDGE, RIGHT_OF_EDGE, ABOVE, BELOW, X};

    private LabelStyle(int value, String name)
    {
        super(value, name);
    }

    @Override
    protected LabelStyle[] getValues()
    {
        return ALL;
    }

    @Override
    protected LabelStyle byValue(int value)
    {
        // Combiner's combinations come back as the named constant where the value matches one.
        return fromCode(value);
    }

    public int getCode()
    {
        return getValue();
    }

    public int flags()
    {
        return getValue();
    }

    /**
     * The named constant with the given value, or an unnamed combination of flags.
     */
    @Nonnull
    public static LabelStyle fromCode(int code)
    {
        for (LabelStyle s : ALL)
        {
            if (s.getValue() == code)
            {
                return s;
            }
        }
        // A combination such as 9 (NEAR | ON_EDGE) gets a new unnamed instance on each call, so
        // compare these by value, not by identity.
        return new LabelStyle(code, null);
    }

    @Nonnull
    public static LabelStyle fromFlags(int flags)
    {
        // Only the low eight bits count: 0x109 gives the same flags as 9.
        return fromCode(flags & 0xFF);
    }
}
