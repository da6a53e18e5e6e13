package app.layout;

import app.graph2.Edge;
import app.graph2.Reader;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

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

    /**
     * Use the factory methods; there is no public constructor.
     */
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
        // Without a strength the end is weak and may move along its side.
        return new EdgeLabel(side, false);
    }

    @Nonnull
    public static EdgeLabel of(@Nonnull Compass side, boolean strong)
    {
        return new EdgeLabel(side, strong);
    }

    /**
     * The constraint the graph holds for the edge's source end (under
     * {@link Keys#SOURCE_PORT_CONSTRAINT_KEY}), or null when it has none.
     */
    @Nullable
    public static EdgeLabel forSource(@Nonnull Graph graph, @Nonnull Edge edge)
    {
        Reader reader = graph.getReader(Keys.SOURCE_PORT_CONSTRAINT_KEY);
        // The value is cast unchecked, so a value of another type under the key throws
        // ClassCastException.
        return reader != null ? (EdgeLabel) reader.read(edge) : null;
    }

    /**
     * The constraint the graph holds for the edge's target end (under
     * {@link Keys#TARGET_PORT_CONSTRAINT_KEY}), or null when it has none.
     */
    @Nullable
    public static EdgeLabel forTarget(@Nonnull Graph graph, @Nonnull Edge edge)
    {
        Reader reader = graph.getReader(Keys.TARGET_PORT_CONSTRAINT_KEY);
        return reader != null ? (EdgeLabel) reader.read(edge) : null;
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

    /**
     * Same as isStrong.
     */
    public boolean usePrevious()
    {
        return strong;
    }

    /**
     * Same as isStrong.
     */
    public boolean isFixed()
    {
        return strong;
    }

    /** Whether the end may connect at any side. */
    public boolean isAnySide()
    {
        return side == Compass.ANY;
    }

    /**
     * Same as isAnySide; the side checks below are all false for ANY.
     */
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
        // Two constraints are equal exactly when side and strength match, so either factory gives
        // interchangeable instances.
        return o instanceof EdgeLabel && ((EdgeLabel) o).side == side && ((EdgeLabel) o).strong == strong;
    }

    @Override
    public int hashCode()
    {
        // The strong and weak forms of one side differ by one, and equal constraints get equal
        // hashes.
        return side.hashCode() * 2 + (strong ? 1 : 0);
    }

    @Override
    public String toString()
    {
        return "EdgeLabel[" + side + (strong ? ", strong]" : ", weak]");
    }
}
