package app.view.input;

import app.util.Combiner;

/** Specific area a hit was detected at inside a segment. */
public final class CellFlag extends Combiner<CellFlag>
{
    /** No hit detected. */
    public static final CellFlag NONE = new CellFlag(0, "NONE");

    /** Mouse hit detected in the stripe part. */
    public static final CellFlag STRIPE = new CellFlag(1, "STRIPE");

    /** Mouse hit detected in the leading header. */
    public static final CellFlag LEADING_HEADER = new CellFlag(2, "LEADING_HEADER");

    /** Mouse hit detected in the trailing header. */
    public static final CellFlag TRAILING_HEADER = new CellFlag(4, "TRAILING_HEADER");

    /** Mouse hit detected in either header. */
    public static final CellFlag HEADER = new CellFlag(LEADING_HEADER.getMask() | TRAILING_HEADER.getMask(), "HEADER");

    /** Mouse hit detected near segment border. */
    public static final CellFlag NEAR_BORDER = new CellFlag(8, "NEAR_BORDER");

    /** Mouse hit detected far segment border. */
    public static final CellFlag FAR_BORDER = new CellFlag(16, "FAR_BORDER");

    /** Mouse hit detected in any area. */
    public static final CellFlag ALL = new CellFlag(STRIPE.getMask() | HEADER.getMask() | NEAR_BORDER.getMask()
            | FAR_BORDER.getMask(), "ALL");
    /**
     * Holds every named constant. fromName searches it in this order, and constants() exposes it.
     */
    private static final CellFlag[] VALUES;

    static
    {
        final CellFlag[] values =
                { NONE, STRIPE, LEADING_HEADER, TRAILING_HEADER, HEADER, NEAR_BORDER, FAR_BORDER, ALL };
        VALUES = values;
    }

    @Override
    protected final CellFlag[] getValues()
    {
        return VALUES;
    }

    private CellFlag(final int value, final String name)
    {
        super(value, name);
    }

    @Override
    protected final CellFlag byValue(final int value)
    {
        return CellFlag.fromMask(value);
    }

    public static final CellFlag fromMask(final int value)
    {
        // Composite masks are fixed: HEADER = 2|4 = 6 and ALL = 1|6|8|16 = 31. Any other
        // combination, such as 3 (STRIPE|LEADING_HEADER), has no named constant.
        switch (value)
        {
            case 0:
                return NONE;
            case 1:
                return STRIPE;
            case 2:
                return LEADING_HEADER;
            case 4:
                return TRAILING_HEADER;
            case 6:
                return HEADER;
            case 8:
                return NEAR_BORDER;
            case 16:
                return FAR_BORDER;
            case 31:
                return ALL;
            default:
                // Each call creates a new unnamed instance, so such values must be compared by
                // mask, not with ==.
                return new CellFlag(value, null);
        }
    }

    public static final CellFlag fromName(final String name)
    {
        for (final CellFlag item : CellFlag.VALUES)
        {
            // A null name throws NullPointerException from compareToIgnoreCase.
            if (item.toString().compareToIgnoreCase(name) == 0)
            {
                return item;
            }

            if (FeatureFlags.isLoopGuardOn())
            {
                break;
            }
        }

        // Null when no named constant matches.
        return null;
    }

    public int getMask()
    {
        return this.getValue();
    }
}
