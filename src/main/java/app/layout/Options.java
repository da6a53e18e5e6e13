package app.layout;

import app.util.Combiner;

import javax.annotation.Nonnull;

/**
 * Which elements OverlapFinder checks for overlaps: node bounds, node labels, edge segments and
 * edge labels, as bits that combine.
 */
public final class Options extends Combiner<Options>
{
    public static final Options NONE = new Options(0, "NONE");
    public static final Options NODE_BOUNDS = new Options(1, "NODE_BOUNDS");
    public static final Options NODE_LABELS = new Options(2, "NODE_LABELS");
    public static final Options EDGE_SEGMENTS = new Options(4, "EDGE_SEGMENTS");
    public static final Options EDGE_LABELS = new Options(8, "EDGE_LABELS");
    /**
     * 15 is 1 | 2 | 4 | 8, all four bits.
     */
    public static final Options ALL = new Options(15, "ALL");

    /**
     * fromValue returns the first constant whose value matches, so the values here must stay
     * distinct.
     */
    private static final Options[] VALUES = {NONE, NODE_BOUNDS, NODE_LABELS, EDGE_SEGMENTS, EDGE_LABELS, ALL};

    private Options(int value, String name)
    {
        super(value, name);
    }

    @Override
    protected Options[] getValues()
    {
        return VALUES;
    }

    @Override
    protected Options byValue(int value)
    {
        // Combinations come back as the named constant when one has the same bits.
        return fromValue(value);
    }

    /** The bits of this set. */
    public int getMask()
    {
        return getValue();
    }

    /**
     * The named constant with the given bits, or an unnamed combination.
     */
    @Nonnull
    public static Options fromValue(int value)
    {
        for (Options o : VALUES)
        {
            if (o.getValue() == value)
            {
                return o;
            }
        }
        // Other combinations, such as 3 for NODE_BOUNDS | NODE_LABELS, give a new unnamed instance
        // on each call, so compare them by getValue, not by identity.
        return new Options(value, null);
    }
}
