/*
 * Holds a mutable x/y point. It is the concrete origin used by Accumulator. Equality, hashing and
 * cloning all work on the two coordinate fields.
 */
package app.geometry;

import app.util.Copyable;
import app.util.NumberUtils;

import javax.annotation.Nonnull;

public final class GeoPoint implements Interactive, Copyable, Cloneable {
    private double x;
    private double y;

    public GeoPoint() {
        this(0.0, 0.0);
    }

    public GeoPoint(@Nonnull final AnchorLocation location) {
        this(location.getX(), location.getY());
    }

    public GeoPoint(final double x, final double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public final double getX() {
        return this.x;
    }

    @Override
    public final void setX(final double x) {
        this.x = x;
    }

    @Override
    public final double getY() {
        return this.y;
    }

    @Override
    public final void setY(final double y) {
        this.y = y;
    }

    public final void normalize() {
        // Builds an immutable Point from this one, normalizes it, and writes the result back into
        // this object through PointUtils.setLocation.
        PointUtils.setLocation(this, new Point(this).normalize());
    }

    @Nonnull
    @Override
    public final GeoPoint clone() {
        try {
            // Object.clone copies both double fields, which is a complete copy because the class
            // holds no other state.
            return (GeoPoint) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
        }
    }

    @Override
    public String toString() {
        return "Point[" + this.getX() + ", " + this.getY() + "]";
    }

    public final void offsetBy(@Nonnull final Point offset) {
        // Adds the offset in place, e.g. (1, 2) offset by (3, -1) becomes (4, 1).
        this.x += offset.x;
        this.y += offset.y;
    }

    public final boolean equalsPoint(final GeoPoint other) {
        if (this == other) return true;
        if (null == other) return false;
        return this.compareFields(other);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, and compareFields uses Double.compare, so NaN
        // coordinates compare equal.
        if (o == null || this.getClass() != o.getClass()) return false;
        return this.compareFields((GeoPoint) o);
    }

    @Override
    public int hashCode() {
        // Uses the same multiplier 397 as Size and Accumulator, keeping the hash consistent with
        // compareFields.
        return NumberUtils.doubleHash(this.x) * 397 ^ NumberUtils.doubleHash(this.y);
    }

    private boolean compareFields(final GeoPoint other) {
        if (Double.compare(this.x, other.x) != 0) return false;
        if (Double.compare(this.y, other.y) != 0) return false;
        return true;
    }
}
