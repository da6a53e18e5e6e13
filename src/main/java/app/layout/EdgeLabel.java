package app.layout;

import javax.annotation.Nonnull;

/**
 * Where an edge end may connect to its node: a side of the node (or any side), and whether the
 * end keeps its current point (a strong constraint) or may move along that side (a weak one).
 * Instances are immutable.
 */
public final class EdgeLabel
{
    @Nonnull
    private final Compass side;
    private final boolean strong;

    private EdgeLabel(@Nonnull Compass side, boolean strong)
    {
        this.side = side;
        this.strong = strong;
    }

    @Nonnull
    public static EdgeLabel create(@Nonnull Compass side, boolean strong)
    {
        return new EdgeLabel(side, strong);
    }

    @Nonnull
    public static EdgeLabel create(@Nonnull Compass side)
    {
        return new EdgeLabel(side, false);
    }

    @Nonnull
    public static EdgeLabel of(@Nonnull Compass side, boolean strong)
    {
        return new EdgeLabel(side, strong);
    }

    @Nonnull
    public Compass getSide()
    {
        return side;
    }

    /** Whether the end keeps its current point. */
    public boolean isStrong()
    {
        return strong;
    }

    public boolean usePrevious()
    {
        return strong;
    }

    public boolean isFixed()
    {
        return strong;
    }

    /** Whether the end may connect at any side. */
    public boolean isAnySide()
    {
        return side == Compass.ANY;
    }

    public boolean isUnconstrained()
    {
        return side == Compass.ANY;
    }

    public boolean isNorth()
    {
        return side == Compass.NORTH;
    }

    public boolean isSouth()
    {
        return side == Compass.SOUTH;
    }

    public boolean isEast()
    {
        return side == Compass.EAST;
    }

    public boolean isWest()
    {
        return side == Compass.WEST;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof EdgeLabel && ((EdgeLabel) o).side == side && ((EdgeLabel) o).strong == strong;
    }

    @Override
    public int hashCode()
    {
        return side.hashCode() * 2 + (strong ? 1 : 0);
    }

    @Override
    public String toString()
    {
        return "EdgeLabel[" + side + (strong ? ", strong]" : ", weak]");
    }
}
