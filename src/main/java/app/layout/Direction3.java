/*
 * Defines a fixed set of direction and position flags, each a distinct power of two from 1 to
 * 65536, plus five masks formed by OR-ing those flags, all registered in one array that Combiner
 * reads through getValues. fromFlags turns an int back into the registered instance, byValue
 * routes Combiner through the same lookup, and fromName finds a registered value by
 * case-insensitive text. Bit combinations with no registered constant come back as new unlabeled
 * instances.
 */
package app.layout;

import app.util.Combiner;

public final class Direction3 extends Combiner<Direction3>
{
    /**
     * Each single flag owns one power of two, so any OR of flags yields a distinct int and no two
     * flags share a bit.
     */
    public static final Direction3 NORTH = new Direction3(1, "NORTH");
    public static final Direction3 NORTH_WEST = new Direction3(2, "NORTH_WEST");
    public static final Direction3 NORTH_EAST = new Direction3(4, "NORTH_EAST");
    public static final Direction3 EAST = new Direction3(8, "EAST");
    public static final Direction3 WEST = new Direction3(16, "WEST");
    public static final Direction3 SOUTH = new Direction3(32, "SOUTH");
    public static final Direction3 SOUTH_WEST = new Direction3(64, "SOUTH_WEST");
    public static final Direction3 SOUTH_EAST = new Direction3(128, "SOUTH_EAST");
    public static final Direction3 CENTER = new Direction3(256, "CENTER");
    public static final Direction3 BOTTOM = new Direction3(512, "BOTTOM");
    public static final Direction3 TOP = new Direction3(1024, "TOP");
    public static final Direction3 LEFT = new Direction3(2048, "LEFT");
    public static final Direction3 RIGHT = new Direction3(4096, "RIGHT");
    public static final Direction3 TOP_LEFT = new Direction3(8192, "TOP_LEFT");
    public static final Direction3 TOP_RIGHT = new Direction3(16384, "TOP_RIGHT");
    public static final Direction3 BOTTOM_LEFT = new Direction3(32768, "BOTTOM_LEFT");
    public static final Direction3 BOTTOM_RIGHT = new Direction3(65536, "BOTTOM_RIGHT");
    /**
     * Masks read getBits() of constants built above, so they must stay after the single flags in
     * declaration order. NORTH 1 | SOUTH 32 gives 33, the case fromFlags maps back to this
     * constant.
     */
    public static final Direction3 SANDWICH_MASK = new Direction3(NORTH.getBits() | SOUTH.getBits(), "SANDWICH_MASK");
    /**
     * The nine flags from CENTER 256 up to BOTTOM_RIGHT 65536 add up to 130816, the value
     * fromFlags matches for this mask.
     */
    public static final Direction3 INTERNAL_MASK = new Direction3(CENTER.getBits() | BOTTOM.getBits() | TOP.getBits() | LEFT.getBits() | RIGHT.getBits() | TOP_LEFT.getBits() | TOP_RIGHT.getBits() | BOTTOM_LEFT.getBits() | BOTTOM_RIGHT.getBits(), "INTERNAL_MASK");
    /**
     * Builds on SANDWICH_MASK: 33 | EAST 8 | WEST 16 gives 57.
     */
    public static final Direction3 SIDES_MASK = new Direction3(SANDWICH_MASK.getBits() | EAST.getBits() | WEST.getBits(), "SIDES_MASK");
    /**
     * NORTH_EAST 4 | NORTH_WEST 2 | SOUTH_EAST 128 | SOUTH_WEST 64 gives 198.
     */
    public static final Direction3 CORNER_MASK = new Direction3(NORTH_EAST.getBits() | NORTH_WEST.getBits() | SOUTH_EAST.getBits() | SOUTH_WEST.getBits(), "CORNER_MASK");
    /**
     * Union of the corner and side flags, 198 | 57 = 255, which covers the eight lowest bits.
     */
    public static final Direction3 EIGHT_POS_MASK = new Direction3(NORTH_EAST.getBits() | NORTH_WEST.getBits() | SOUTH_EAST.getBits() | SOUTH_WEST.getBits() | NORTH.getBits() | SOUTH.getBits() | EAST.getBits() | WEST.getBits(), "EIGHT_POS_MASK");

    /**
     * Declared after every constant, so static initialization fills it with non-null entries. It
     * is the only table that getValues and fromName see.
     */
    private final static Direction3[] ALL_VALUES = new Direction3[] {
            NORTH, NORTH_WEST, NORTH_EAST, EAST, WEST, SOUTH, SOUTH_WEST, SOUTH_EAST, CENTER, BOTTOM, TOP, LEFT, RIGHT, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, SANDWICH_MASK, INTERNAL_MASK, SIDES_MASK, CORNER_MASK, EIGHT_POS_MASK
    };

    @Override
    protected final Direction3[] getValues()
    {
        return ALL_VALUES;
    }

    /**
     * The constructor is private, so apart from the constants above, fromFlags' default branch is
     * the only source of new instances.
     */
    private Direction3(int bits, String label)
    {
        super(bits, label);
    }

    /**
     * Lets Combiner turn a computed int back into an instance, so registered combinations come
     * back as the shared constants.
     */
    @Override
    protected final Direction3 byValue(int bits)
    {
        return fromFlags(bits);
    }

    public int getBits()
    {
        return getValue();
    }

    /**
     * Matches exact int values only. The mask cases must equal the ORs above, so changing a flag's
     * bit means changing the matching case too. Any other value, such as 9 (NORTH | EAST), reaches
     * default and yields a fresh instance with a null label, so comparing it with == against a
     * constant is always false.
     */
    public final static Direction3 fromFlags(int bits)
    {
        switch (bits)
        {
        case 1:
            return NORTH;
        case 2:
            return NORTH_WEST;
        case 4:
            return NORTH_EAST;
        case 8:
            return EAST;
        case 16:
            return WEST;
        case 32:
            return SOUTH;
        case 64:
            return SOUTH_WEST;
        case 128:
            return SOUTH_EAST;
        case 256:
            return CENTER;
        case 512:
            return BOTTOM;
        case 1024:
            return TOP;
        case 2048:
            return LEFT;
        case 4096:
            return RIGHT;
        case 8192:
            return TOP_LEFT;
        case 16384:
            return TOP_RIGHT;
        case 32768:
            return BOTTOM_LEFT;
        case 65536:
            return BOTTOM_RIGHT;
        case 33:
            return SANDWICH_MASK;
        case 130816:
            return INTERNAL_MASK;
        case 57:
            return SIDES_MASK;
        case 198:
            return CORNER_MASK;
        case 255:
            return EIGHT_POS_MASK;
        default:
            return new Direction3(bits, null);
        }
    }

    /**
     * Linear, case-insensitive scan that compares key with each registered value's toString().
     * Instances made by fromFlags' default branch are never found, and no match returns null.
     */
    public final static Direction3 fromName(String key)
    {
        Direction3 val;
        for (Direction3 row : ALL_VALUES)
            if ((val = row).toString().compareToIgnoreCase(key) == 0)
                return val;

        return null;
    }
}
