/*
 * An immutable width-height pair of doubles used as a value: two sizes are equal when both fields
 * match with ==, and hashCode mixes the hashes of the two fields. A negative component marks a
 * size as negative, as in EMPTY, and isValid also rejects a positive-infinite component, as in
 * INFINITE. Static helpers convert to and from Size and NodeSize, and return new instances for
 * scaling, dividing and component-wise min and max, leaving their inputs unchanged.
 */
package app.geometry;

import app.properties.Binding;
import app.graph2.NodeSize;
import app.util.Marker;
import app.util.NumberUtils;
import app.util.Attributes;
import app.util.Strings;

import javax.annotation.Nonnull;

@Attributes(required = true, nullable = false, cascade = false)
@Binding(name = "SizeD", converter = PointConverter.class)
public final class SizeD implements Cloneable, Dimension2 {
    @Attributes(required = true, nullable = false)
    public final double width;
    @Attributes(required = true, nullable = false)
    public final double height;
    /**
     * Both components are -1, so isNegative is true; getArea on it returns 1.
     */
    @Attributes(required = true, nullable = false)
    @Binding(name = "Empty")
    public static final SizeD EMPTY = new SizeD(-1, -1);
    @Attributes(required = true, nullable = false)
    @Binding(name = "Zero")
    public static final SizeD ZERO = new SizeD(0, 0);
    @Attributes(required = true, nullable = false)
    @Binding(name = "Infinite")
    public static final SizeD INFINITE = new SizeD(Double.POSITIVE_INFINITY,
            Double.POSITIVE_INFINITY);

    /**
     * Equal in value to ZERO but a separate instance.
     */
    public SizeD() {this(0, 0);}

    public SizeD(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public SizeD(@Nonnull Dimension2 size) {
        this.width = size.getWidth();
        this.height = size.getHeight();
    }

    /**
     * Sides are not checked: EMPTY yields 1, and (0, +Infinity) yields NaN.
     */
    public final double getArea() {
        return this.width * this.height;
    }

    @Attributes(required = true, nullable = false)
    public final boolean isNegative() {return this.width < 0 || this.height < 0;}

    @Attributes(required = true, nullable = false)
    public final boolean isValid() {
        // A size counts as valid only when it is neither negative nor positive-infinite in either
        // dimension; ZERO passes, while EMPTY and INFINITE do not.
        return !isNegative() && !NumberUtils.isPositiveInfinity(this.width)
                && !NumberUtils.isPositiveInfinity(this.height);
    }

    @Nonnull
    public final Size toSizeF() {
        return new Size(this.width, this.height);
    }

    public static final SizeD fromSizeF(@Nonnull Size size) {
        return new SizeD(size.getWidth(), size.getHeight());
    }

    public static final Size toSizeF(@Nonnull SizeD size) {
        return new Size(size.width, size.height);
    }

    /**
     * Exact == comparison: a NaN component never matches, and 0.0 matches -0.0.
     */
    public static final boolean areEqual(@Nonnull SizeD size1, @Nonnull SizeD size2) {
        return size1.width == size2.width && size1.height == size2.height;
    }

    @Marker
    @Deprecated
    public static final SizeD scale(@Nonnull SizeD size, double factor) {
        return new SizeD(size.width * factor, size.height * factor);
    }

    @Marker
    @Deprecated
    public static final SizeD scale(double factor, @Nonnull SizeD size) {
        return new SizeD(size.width * factor, size.height * factor);
    }

    @Marker
    @Deprecated
    public static final SizeD divide(@Nonnull SizeD size, double factor) {
        // A zero factor follows IEEE division: (2, 0) divided by 0 gives (+Infinity, NaN).
        return new SizeD(size.width / factor, size.height / factor);
    }

    @Marker
    @Deprecated
    public static final boolean areNotEqual(@Nonnull SizeD size1, @Nonnull SizeD size2) {
        return !areEqual(size1, size2);
    }

    @Override public String toString() {
        return Strings.format("SizeD [Width: {0}, Height: {1}]", this.width, this.height);
    }

    private boolean isSameSize(@Nonnull SizeD other) {
        return other.width == this.width && other.height == this.height;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) { return false; }
        // Rejects every other type, including other Dimension2 implementations holding the same
        // width and height.
        if (obj.getClass() != SizeD.class) { return false; }
        return isSameSize((SizeD) obj);
    }

    @Override
    public int hashCode() {
        int hashCode = NumberUtils.doubleHash(this.width);
        // Multiplication binds tighter than ^, so this is (hash(width) * 397) XOR hash(height),
        // and swapping width and height usually changes the result.
        hashCode = hashCode * 397 ^ NumberUtils.doubleHash(this.height);
        return hashCode;
    }

    @Marker
    @Nonnull
    @Deprecated
    public static final SizeD max(@Nonnull SizeD size1, @Nonnull SizeD size2) {
        // Component-wise, so the result can mix both inputs: max((3, 1), (2, 5)) is (3, 5).
        return new SizeD(Math.max(size1.width, size2.width),
                Math.max(size1.height, size2.height));
    }

    @Marker
    @Nonnull
    @Deprecated
    public static final SizeD min(@Nonnull SizeD size1, @Nonnull SizeD size2) {
        return new SizeD(Math.min(size1.width, size2.width),
                Math.min(size1.height, size2.height));
    }

    @Override
    public final double getWidth() {
        return this.width;
    }

    @Override
    public final double getHeight() {
        return this.height;
    }

    @Override
    public SizeD getSize() {
        // Returns this instance itself; its fields are final, so callers cannot change it through
        // the returned value.
        return this;
    }

    public static SizeD fromPointD(NodeSize shape) {
        return new SizeD( shape.getWidth(), shape.getHeight());
    }
}
