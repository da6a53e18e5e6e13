/*
 * Holds a mutable width and height pair. It is the concrete size used by Accumulator. Values are
 * stored unchecked, so negative sizes are kept as given, which Accumulator reads as empty.
 * Equality, hashing and cloning work on the two fields.
 */
package app.geometry;

import app.util.Copyable;
import app.util.NumberUtils;

import javax.annotation.Nonnull;

public final class Size implements MutableSized, Copyable, Cloneable {
    private double width;
    private double height;

    public Size(@Nonnull Dimension2 dim) {
        this(dim.getWidth(), dim.getHeight());
    }

    public Size() {
        this(0.0, 0.0);
    }

    public Size(final double width, final double height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public final double getWidth() {
        return this.width;
    }

    @Override
    public final void setWidth(final double width) {
        this.width = width;
    }

    @Override
    public final double getHeight() {
        return this.height;
    }

    @Override
    public final void setHeight(final double height) {
        this.height = height;
    }

    @Nonnull
    @Override
    public final Size clone() {
        try {
            // Object.clone copies both double fields, which is all the state this class holds.
            return (Size) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
        }
    }

    public final boolean equalsSize(final Size other) {
        if (this == other) return true;
        if (null == other) return false;
        return this.compareSize(other);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, and compareSize uses Double.compare, so NaN
        // widths compare equal.
        if (o == null || this.getClass() != o.getClass()) return false;
        return this.compareSize((Size) o);
    }

    @Override
    public int hashCode() {
        // Uses the same fields and multiplier 397 as compareSize, so equal sizes hash alike.
        return NumberUtils.doubleHash(this.width) * 397 ^ NumberUtils.doubleHash(this.height);
    }

    private boolean compareSize(final Size other) {
        if (Double.compare(this.width, other.width) != 0) return false;
        if (Double.compare(this.height, other.height) != 0) return false;
        return true;
    }
}
