package app.graph2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.util.Marker;

/**
 * Immutable point class.
 */
public final class Point implements Comparable
{
    public Point()
    {
        x = y = 0;
    }

    public Point(double x, double y)
    {
        this.x = x;
        this.y = y;
    }

    /**
     * @return X co-ordinate.
     */
    public final double getX()
    {
        return x;
    }

    /**
     * @return Y co-ordinate.
     */
    public final double getY()
    {
        return y;
    }

    /**
     * Computes the distance from coordinates to this instance.
     *
     * @param x The X.
     * @param y The Y.
     * @return The distance.
     */
    public final double distanceTo(double x, double y)
    {
        double dx = x - this.x, dy = y - this.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Computes the distance from {@code pt} to this instance.
     *
     * @param pt The location to measure.
     * @return The distance.
     *
     * @throws NullPointerException if @p pt is {@code null}.
     */
    public final double distanceTo(@Nonnull Point pt)
    {
        double dx = x - pt.x, dy = y - pt.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Computes the distance between two points.
     *
     * @param pt1 The first point.
     * @param pt2 The second point.
     * @return The distance.
     *
     * @throws NullPointerException if any parameter is {@code null}.
     */
    public static final double distance(@Nonnull Point pt1, @Nonnull Point pt2)
    {
        // The result is symmetric in its arguments and never negative.
        return Math.sqrt((pt1.x - pt2.x) * (pt1.x - pt2.x) + (pt1.y - pt2.y) * (pt1.y - pt2.y));
    }

    /**
     * Computes the distance between two points.
     *
     * @param x1 X of the first point.
     * @param y1 Y of the first point.
     * @param x2 X of the second point.
     * @param y2 Y of the second point.
     * @return The distance.
     */
    public static final double distance(double x1, double y1, double x2, double y2)
    {
        double dx = x1 - x2, dy = y1 - y2;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Computes the sum of two points.
     *
     * @param pt1 First point.
     * @param pt2 Second point.
     * @return The translation.
     *
     * @throws NullPointerException if any parameter is {@code null}.
     */
    @Nonnull
    public static final Point add(@Nonnull Point pt1, @Nonnull Point pt2)
    {
        return new Point(pt1.x + pt2.x, pt1.y + pt2.y);
    }

    /**
     * Computes the difference of two points.
     *
     * @param pt1 The minuend.
     * @param pt2 The subtrahend.
     *
     * @return The difference.
     *
     * @throws NullPointerException if any parameter is {@code null}.
     */
    @Nonnull
    public static final Point subtract(@Nonnull Point pt1, @Nonnull Point pt2)
    {
        return new Point(pt1.x - pt2.x, pt1.y - pt2.y);
    }

    /**
     * Computes the midpoint of two points.
     *
     * @param pt1 First point.
     * @param pt2 Second point.
     * @return The midpoint.
     *
     * @throws NullPointerException if any parameter is {@code null}.
     */
    @Nonnull
    public static final Point midpoint(@Nonnull Point pt1, @Nonnull Point pt2)
    {
        // Example: (0, 0) and (4, 2) give (2, 1).
        return new Point((pt1.x + pt2.x) / 2, (pt1.y + pt2.y) / 2);
    }

    /**
     * Computes a new translation of this point.
     *
     * @param dx The X distance to translate.
     * @param dy The Y distance to translate.
     * @return The translation.
     */
    @Nonnull
    public final Point translate(double dx, double dy)
    {
        return new Point(x + dx, y + dy);
    }

    /**
     * Swaps the coordinates of a point.
     *
     * @param pt1 The original point.
     * @return  The result.
     *
     * @throws NullPointerException if any parameter is {@code null}.
     */
    @Nonnull
    public static final Point swap(@Nonnull Point pt1)
    {
        // Example: (3, 5) becomes (5, 3).
        return new Point(pt1.y, pt1.x);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(@Nullable Object o)
    {
        if (this == o) return true;
        if (!(o instanceof Point)) return false;

        Point pt = (Point)o;
        // Coordinates are compared with ==, so equality is exact, with no tolerance.
        return pt.x == x && pt.y == y;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Shifting x by one bit keeps swapped coordinates apart. Without it, Point(1, 2) and
        // Point(2, 1) would XOR to the same bits.
        long bits = Double.doubleToLongBits(x) << 1;
        bits ^= Double.doubleToLongBits(y);
        // Folds the high 32 bits into the low ones, so both halves affect the hash.
        return (int)(bits ^ (bits >> 32));
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String toString()
    {
        return "X: " + x + " Y: " + y;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int compareTo(@Nonnull Object o)
    {
        // Orders by x, then by y. A non-Point argument fails the cast with ClassCastException.
        if (this == o) return 0;

        Point pt = (Point)o;
        if (x < pt.x) return -1;
        if (x > pt.x) return 1;
        if (y < pt.y) return -1;
        if (y > pt.y) return 1;
        return 0;
    }

    @Deprecated
    @Marker
    public final double x;
    @Deprecated
    @Marker
    public final double y;

    /**
     * A single shared instance; sharing works because both fields are final.
     */
    @Nonnull
    public static final Point ORIGIN = new Point(0, 0);
}
