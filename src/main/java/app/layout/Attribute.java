package app.layout;

import app.graph2.Key;

import javax.annotation.Nonnull;

/**
 * A port candidate: a place where an edge end may connect to its node. A fixed candidate lies at a
 * given offset from the node's center; a free one only names the side (or any side). The direction
 * is the side of the node that the edge leaves through; the cost makes routers prefer cheap
 * candidates. Instances are immutable.
 */
public final class Attribute
{
    /**
     * Per-edge route values that EdgeRouter2 hands to the last segment of a split edge only (see
     * Keys.SOURCE_ROUTE).
     */
    public static final Key<Object> TARGET_ROUTE = new Key<Object>(Object.class, Attribute.class, "EdgeRouting", "TargetRouteDpKey");

    private final double x;
    private final double y;
    @Nonnull
    private final Compass direction;
    private final double cost;
    private final boolean fixed;

    /**
     * Private: instances come only from the factories, which set fixed.
     */
    private Attribute(double x, double y, @Nonnull Compass direction, double cost, boolean fixed)
    {
        this.x = x;
        this.y = y;
        this.direction = direction;
        this.cost = cost;
        this.fixed = fixed;
    }

    /**
     * A fixed candidate at the offset (x, y) from the node's center.
     */
    @Nonnull
    public static Attribute of(double x, double y, @Nonnull Compass direction, double cost)
    {
        return new Attribute(x, y, direction, cost, true);
    }

    /**
     * A free candidate on the given side.
     */
    @Nonnull
    public static Attribute of(@Nonnull Compass direction, double cost)
    {
        // A free candidate keeps offset (0, 0), so getX and getY give 0.
        return new Attribute(0, 0, direction, cost, false);
    }

    /**
     * The candidate that a port constraint stands for: a strong constraint keeps the end where it
     * is (a fixed candidate at the center offset), a weak one allows its whole side.
     */
    @Nonnull
    public static Attribute of(@Nonnull EdgeLabel constraint)
    {
        // Takes no offset from the constraint: a strong one becomes a fixed candidate at the
        // center with cost 0.
        return new Attribute(0, 0, constraint.getSide(), 0, constraint.isStrong());
    }

    @Nonnull
    public static Attribute create(@Nonnull Compass direction)
    {
        return of(direction, 0);
    }

    @Nonnull
    public static Attribute create(@Nonnull EdgeLabel constraint)
    {
        return of(constraint);
    }

    @Nonnull
    public static Attribute createCandidate(@Nonnull Compass direction, double cost)
    {
        return of(direction, cost);
    }

    @Nonnull
    public static Attribute createFixedCandidate(double x, double y, @Nonnull Compass direction, double cost)
    {
        return of(x, y, direction, cost);
    }

    /** The x offset from the node's center; 0 for a free candidate. */
    public double getX()
    {
        return x;
    }

    /** The y offset from the node's center; 0 for a free candidate. */
    public double getY()
    {
        return y;
    }

    @Nonnull
    public Compass getDirection()
    {
        return direction;
    }

    /**
     * Not checked, so a negative cost is kept as given.
     */
    public double getCost()
    {
        return cost;
    }

    public boolean isFixed()
    {
        return fixed;
    }

    /**
     * The port constraint this candidate stands for, the inverse of {@link #of(EdgeLabel)}: a fixed
     * candidate is a strong constraint on its side, a free one a weak one.
     */
    @Nonnull
    public EdgeLabel getPort()
    {
        // Keeps the side and strength, but not the offset or cost, so of(getPort()) can differ
        // from this.
        return EdgeLabel.create(direction, fixed);
    }

    /**
     * Whether an edge end on the given side fits this candidate: a candidate for any side fits
     * every side.
     */
    public boolean covers(@Nonnull Compass side)
    {
        // Only the candidate's side is treated as a wildcard; a side of ANY passed in matches only
        // ANY candidates.
        return direction == Compass.ANY || direction == side;
    }

    /**
     * The side as seen in the top-to-bottom frame in which a layout with the given orientation
     * works (the turn of {@link StackLayout}; for example, LEFT_TO_RIGHT turns NORTH to EAST).
     */
    @Nonnull
    public Compass getSideFor(@Nonnull Direction orientation)
    {
        switch (orientation)
        {
            case BOTTOM_TO_TOP:
                return turn(direction, Compass.SOUTH, Compass.NORTH, Compass.WEST, Compass.EAST);
            case LEFT_TO_RIGHT:
                // The four sides map in order NORTH, SOUTH, EAST, WEST. For example, EAST becomes
                // NORTH and WEST becomes SOUTH here.
                return turn(direction, Compass.EAST, Compass.WEST, Compass.NORTH, Compass.SOUTH);
            case RIGHT_TO_LEFT:
                return turn(direction, Compass.WEST, Compass.EAST, Compass.SOUTH, Compass.NORTH);
            default:
                return direction;
        }
    }

    private static Compass turn(Compass side, Compass north, Compass south, Compass east, Compass west)
    {
        switch (side)
        {
            case NORTH:
                return north;
            case SOUTH:
                return south;
            case EAST:
                return east;
            case WEST:
                return west;
            default:
                // ANY, and any other value, is not turned.
                return side;
        }
    }

    /**
     * The x offset in the layout frame of the orientation: turned like {@link #getSideFor}, or
     * mirrored where the mirror mask has the orientation's flag (as {@link StackLayout} does).
     */
    public double getOffsetX(@Nonnull Direction orientation, @Nonnull PortSide mirror)
    {
        // Builds a new array on every call; getOffsetY repeats the work.
        return toLayoutFrame(orientation, mirror)[0];
    }

    /** The y offset in the layout frame, see {@link #getOffsetX}. */
    public double getOffsetY(@Nonnull Direction orientation, @Nonnull PortSide mirror)
    {
        return toLayoutFrame(orientation, mirror)[1];
    }

    private double[] toLayoutFrame(Direction orientation, PortSide mirror)
    {
        int flag;
        switch (orientation)
        {
            case BOTTOM_TO_TOP: flag = PortSide.BOTTOM_TO_TOP.getValue(); break;
            case LEFT_TO_RIGHT: flag = PortSide.LEFT_TO_RIGHT.getValue(); break;
            case RIGHT_TO_LEFT: flag = PortSide.RIGHT_TO_LEFT.getValue(); break;
            default: flag = PortSide.TOP_TO_BOTTOM.getValue(); break;
        }
        // mirror is a bit mask; only the bit of this orientation matters.
        if ((mirror.getValue() & flag) != 0)
        {
            switch (orientation)
            {
                case BOTTOM_TO_TOP: return new double[] {x, -y};
                case LEFT_TO_RIGHT: return new double[] {y, x};
                case RIGHT_TO_LEFT: return new double[] {-y, -x};
                // Top to bottom mirrored flips x only: (3, 5) becomes (-3, 5).
                default: return new double[] {-x, y};
            }
        }
        switch (orientation)
        {
            case BOTTOM_TO_TOP: return new double[] {-x, -y};
            // Example: (3, 5) becomes (-5, 3) unmirrored and (5, 3) when mirrored.
            case LEFT_TO_RIGHT: return new double[] {-y, x};
            case RIGHT_TO_LEFT: return new double[] {y, -x};
            default: return new double[] {x, y};
        }
    }

    @Override
    public String toString()
    {
        return (fixed ? "Attribute[fixed " + x + "," + y + " " : "Attribute[free ") + direction + ", cost " + cost + "]";
    }
}
