/*
 * Models an axis-aligned rectangle as a mutable origin point plus a mutable size. Every coordinate
 * read or write is forwarded to those two objects. The rectangle counts as empty when either
 * dimension is negative; the max-edge and anchor getters then collapse to the origin. It also
 * presents itself as an oriented rectangle with a fixed orientation, anchored at its bottom-left
 * corner. Equality and hashing use the four raw coordinates.
 */
package app.geometry;

import app.util.Copyable;
import app.util.NumberUtils;

import javax.annotation.Nonnull;

public final class Accumulator implements Box, OrientedRect, Copyable {
    private final Interactive origin;
    private final MutableSized size;

    /**
     * Keeps the passed objects by reference without copying, so later setter calls on this
     * rectangle change the caller's origin and size objects too.
     */
    public Accumulator(@Nonnull final Interactive origin, @Nonnull final MutableSized size) {
        this.origin = origin;
        this.size = size;
    }

    public Accumulator(final double x, final double y, final double width, final double height) {
        this.origin = new GeoPoint(x, y);
        this.size = new Size(width, height);
    }

    public Accumulator(@Nonnull final Point point, @Nonnull final SizeD sizeD) {
        this(point.x, point.y, sizeD.width, sizeD.height);
    }

    /**
     * A size of -1 by -1 makes a default rectangle empty, since isEmpty tests for any negative
     * dimension.
     */
    public Accumulator() {
        this(0.0, 0.0, -1.0, -1.0);
    }

    public Accumulator(@Nonnull final PointView view) {
        this(view.getX(), view.getY(), view.getWidth(), view.getHeight());
    }

    @Override
    public final boolean isEmpty() {
        // Only negative values mark emptiness, so a 0 by 0 rectangle is not empty.
        return this.size.getWidth() < 0.0 || this.size.getHeight() < 0.0;
    }

    @Nonnull
    @Override
    public final Accumulator clone() {
        // Builds a new GeoPoint and Size from the current values, so the clone shares no mutable
        // state with this rectangle.
        return new Accumulator(new GeoPoint(this.getOrigin()), new Size(this.getSize2()));
    }

    @Override
    public String toString() {
        return "Rectangle[" + this.getX() + ", " + this.getY() + ", " + this.getWidth() + ", " + this.getHeight() + "]";
    }

    @Nonnull
    public final AnchorLocation getOrigin() {
        return this.origin;
    }

    /**
     * Copies the coordinates into the existing origin object rather than replacing it, so the
     * reference from getOrigin stays the one in use.
     */
    public final void setOrigin(@Nonnull final AnchorLocation location) {
        this.origin.setX(location.getX());
        this.origin.setY(location.getY());
    }

    @Nonnull
    public final Dimension2 getSize2() {
        // Returns the live size object, so changes made through it resize this rectangle.
        return this.size;
    }

    public final void setSize(@Nonnull final Dimension2 dimension) {
        this.size.setWidth(dimension.getWidth());
        this.size.setHeight(dimension.getHeight());
    }

    @Override
    public final double getWidth() {
        return this.size.getWidth();
    }

    @Override
    public final void setWidth(final double width) {
        this.size.setWidth(width);
    }

    @Override
    public final double getHeight() {
        return this.size.getHeight();
    }

    @Override
    public final void setHeight(final double height) {
        this.size.setHeight(height);
    }

    @Override
    public final double getX() {
        return this.origin.getX();
    }

    @Override
    public final void setX(final double x) {
        this.origin.setX(x);
    }

    @Override
    public final double getY() {
        return this.origin.getY();
    }

    @Override
    public final void setY(final double y) {
        this.origin.setY(y);
    }

    public final double getMaxX() {
        // For an empty rectangle the right edge is reported as x itself, e.g. x=4 with width -1
        // gives 4 rather than 3.
        return this.isEmpty() ? this.origin.getX() : this.origin.getX() + this.size.getWidth();
    }

    public final void setMaxX(final double maxX) {
        // Derives width from the new edge: with x=10, setMaxX(5) gives width -5, which makes the
        // rectangle empty.
        this.size.setWidth(maxX - this.origin.getX());
    }

    public final double getMaxY() {
        return this.isEmpty() ? this.origin.getY() : this.origin.getY() + this.size.getHeight();
    }

    public final void setMaxY(final double maxY) {
        this.size.setHeight(maxY - this.origin.getY());
    }

    @Override
    public final double getAnchorX() {
        return this.origin.getX();
    }

    public final void setAnchorX(final double x) {
        this.origin.setX(x);
    }

    @Override
    public final double getAnchorY() {
        // The anchor is the bottom edge: y=10 with height 5 gives 15, and setAnchorY(15) below
        // restores y=10 by subtracting the height.
        return this.isEmpty() ? this.origin.getY() : this.origin.getY() + this.size.getHeight();
    }

    public final void setAnchorY(final double y) {
        this.origin.setY(y - this.size.getHeight());
    }

    @Override
    public final double getCos() {
        // Together with getSin returning -1, this fixes the orientation vector at (0, -1) for
        // every rectangle of this class.
        return 0.0;
    }

    @Override
    public final double getSin() {
        return -1.0;
    }

    public final void translate2(@Nonnull final Point offset) {
        this.origin.setX(this.origin.getX() + offset.x);
        this.origin.setY(this.origin.getY() + offset.y);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so subclasses or other Box implementations never
        // compare equal.
        if (o == null || this.getClass() != o.getClass()) return false;
        return compareRect((Accumulator) o);
    }

    @Override
    public int hashCode() {
        // Hashes the same four values that compareRect checks, so equal rectangles get equal
        // hashes.
        return hashCoords(this.origin.getX(), this.origin.getY(), this.size.getWidth(), this.size.getHeight());
    }

    public final boolean equalsRect(final Accumulator other) {
        if (this == other) return true;
        if (null == other) return false;
        return compareRect(other);
    }

    static final int hashCoords(final double x, final double y, final double width, final double height) {
        // Folds the four coordinate hashes with the multiplier 397, so swapping x and y usually
        // changes the result.
        return ((NumberUtils.doubleHash(x) * 397 ^ NumberUtils.doubleHash(y)) * 397 ^ NumberUtils.doubleHash(width)) * 397 ^ NumberUtils.doubleHash(height);
    }

    @Override
    public SizeD getSize() {
        return Geometry.sizeOf(this);
    }

    @Override
    public Point getFloored() {
        // Returns whatever Geometry.center computes for this rectangle.
        return Geometry.center(this);
    }

    private boolean compareRect(final Accumulator other) {
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        if (Double.compare(this.getX(), other.getX()) != 0) {
            return false;
        }
        if (Double.compare(this.getY(), other.getY()) != 0) {
            return false;
        }
        if (Double.compare(this.getWidth(), other.getWidth()) != 0) {
            return false;
        }
        if (Double.compare(this.getHeight(), other.getHeight()) != 0) {
            return false;
        }
        return true;
    }
}
