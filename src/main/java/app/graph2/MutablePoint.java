package app.graph2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.util.ClassNames;
import app.util.Marker;

/**
 * 2-dimensional point class designed for mutation.
 */
@SuppressWarnings({"RedundantIfStatement", "WeakerAccess"})
public class MutablePoint implements app.util.Copyable
{
    /**
     * Creates one instance with {@code x} and {@code y} initialized to 0.
     */
    public MutablePoint()
    {
    }

    /**
     * Creates a new instance with specific coordinates.
     *
     * @param x The point X.
     * @param y The point Y.
     */
    public MutablePoint(double x, double y)
    {
        this.x = x; this.y = y;
    }

    /**
     * Set the coordinates of an existing instance.
     *
     * @param x New X.
     * @param y New Y.
     */
    @SuppressWarnings("WeakerAccess")
    public void set(double x, double y)
    {
        this.x = x;
        this.y = y;
    }

    /**
     * Copies the contents of another point.
     *
     * @param other Source point.
     */
    public void copyFrom(@Nonnull MutablePoint other)
    {
        set(other.getX(), other.getY());
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String toString()
    {
        // Uses the runtime class, so subclasses print their own name.
        return ClassNames.nameOf(getClass()) + "[x=" + getX() + ",y=" + getY() + "]";
    }

    /**
     * Computes the squared distance from one location to another.
     *
     * @param x1 X of the first location.
     * @param y1 Y of the first location.
     * @param x2 X of the second location.
     * @param y2 Y of the second location.
     * @return The squared distance.
     *
     * @see #squaredDistanceTo(double, double)
     */
    public static final double squaredDistance(double x1, double y1, double x2, double y2)
    {
        double dx = x1 - x2, dy = y1 - y2;
        // Example: (0, 0) to (3, 4) gives 25. This skips the square root, so it suits comparing
        // distances.
        return dx*dx + dy*dy;
    }

    /**
     * Computes the distance from one location to another.
     *
     * @param x1 X of the first location.
     * @param y1 Y of the first location.
     * @param x2 X of the second location.
     * @param y2 Y of the second location.
     * @return The distance.
     *
     * @see #distanceTo(double, double)
     */
    public static final double distance(double x1, double y1, double x2, double y2)
    {
        double dx = x1 - x2, dy = y1 - y2;
        // Example: (0, 0) to (3, 4) gives 5.
        return Math.sqrt(dx*dx + dy*dy);
    }

    /**
     * Computes the squared distance from coordinates to this instance.
     *
     * @param x The X.
     * @param y The Y.
     * @return The squared distance.
     *
     * @see #squaredDistance(double, double, double, double)
     */
    public double squaredDistanceTo(double x, double y)
    {
        // Goes through getX() and getY(), so a subclass overriding them is honored here and in
        // equals, hashCode and the distance methods.
        return squaredDistance(getX(), getY(), x, y);
    }

    /**
     * Computes the squared distance from {@code pt} to this instance.
     *
     * @param pt The location to measure.
     * @return The squared distance.
     *
     * @throws NullPointerException if {@code pt == null}.
     *
     * @see #squaredDistance(double, double, double, double)
     */
    public double squaredDistanceTo(@Nonnull MutablePoint pt)
    {
        return squaredDistanceTo(pt.getX(), pt.getY());
    }

    /**
     * Computes the distance from coordinates to this instance.
     *
     * @param x The X.
     * @param y The Y.
     * @return The distance.
     *
     * @see #squaredDistanceTo(double, double)
     */
    public double distanceTo(double x, double y)
    {
        return distance(getX(), getY(), x, y);
    }

    /**
     * Computes the distance from {@code pt} to this instance.
     *
     * @param pt The location to measure.
     * @return The distance.
     *
     * @throws NullPointerException if @p pt is {@code null}.
     */
    public double distanceTo(@Nonnull MutablePoint pt)
    {
        return distanceTo(pt.getX(), pt.getY());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Each coordinate is hashed the same way Double.hashCode does. Mutating x or y changes the
        // hash, so an instance must not change while it is a key in a hash-based collection.
        return 37 * hashOf(getX()) + hashOf(getY());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(@Nullable Object obj)
    {
        if (obj == this) return true;
        if (obj instanceof MutablePoint == false) return false;
        MutablePoint other = (MutablePoint)obj;
        // Exact == comparison, with no tolerance.
        return other.getX() == getX() && other.getY() == getY();
    }

    /**
     * @return X co-ordinate.
     */
    public double getX()
    {
        return x;
    }

    /**
     * @return Y co-ordinate.
     */
    public double getY()
    {
        return y;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public MutablePoint clone()
    {
        // Always returns a plain MutablePoint, even for a subclass instance.
        return new MutablePoint(getX(), getY());
    }

    static final int hashOf(double value)
    {
        long lv = Double.doubleToLongBits(value);
        // Folds the high 32 bits of the IEEE bit pattern into the low 32.
        return (int)(lv ^ (lv >>> 32));
    }

    @Deprecated
    @Marker
    public double x;

    @Deprecated
    @Marker
    public double y;
}
