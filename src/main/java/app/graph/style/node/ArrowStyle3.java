/*
 * Describes an arrow by type, offset, scale, stroke and fill, and hands length, rendering and
 * geometry to a lazily built arrow head. Every setter that actually changes a value clears the
 * cached delegate. ensureDelegate then rebuilds it from the current five values through
 * AbstractArrowHead.create before getLength, createRenderer or createGeometry use it. Equality and
 * hashing cover those five values and leave the cache out.
 */
package app.graph.style.node;

import app.binding.Component2;
import app.geometry.Point;
import app.util.Copyable;
import app.util.NumberUtils;
import app.util.Attributes;
import app.util.Strings;
import app.view.Brush;
import app.view.Colour;
import app.view.Geometry2;
import app.properties.DefaultValue;

import java.awt.Color;
import java.awt.Paint;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Attributes(retained = false, required = true, nullable = false)
public final class ArrowStyle3 implements Arrow, Copyable, Cloneable {

    /**
     * Type starts at DEFAULT and scale at 1, matching the DefaultValue annotations; offset starts
     * at 0, and stroke and paint at null.
     */
    private ArrowType type = ArrowType.DEFAULT;
    private double offset;
    private double scale = 1d;
    private Colour stroke;
    private Paint paint;
    /**
     * Cached arrow head built from the fields above; null means it must be rebuilt before the next
     * length, renderer or geometry request.
     */
    private Arrow delegate;

    public ArrowStyle3() {
    }

    /**
     * Creates a default arrow of the given colour.
     *
     * @param color The paint of the arrow.
     */
    public ArrowStyle3(final Color color) {
        // The same colour becomes the fill paint and is wrapped in a Colour for the stroke, on
        // which freeze is called; type, offset and scale keep their defaults.
        this.stroke = new Colour(this.paint = color, 1.0d);
        this.stroke.freeze();
    }

    /**
     * Creates a default arrow of the given type.
     *
     * @param type The type of the arrow.
     */
    public ArrowStyle3(final ArrowType type) {
        // Stroke and paint stay null; passing DEFAULT leaves the type as it was, because setType
        // skips equal values.
        this.setType(type);
    }

    public ArrowStyle3(final ArrowType type, final Color color) {
        this(color);
        this.setType(type);
    }

    public ArrowStyle3(final ArrowType type, final Colour stroke, final Paint paint) {
        this(type);
        this.setPaint(paint);
        this.setStroke(stroke);
    }

    public ArrowStyle3(final ArrowType type, final Color color, final double offset, final double scale) {
        this(type, color);
        // In a constructor the cache is still null, so these setters only store the values.
        this.setScale(scale);
        this.setOffset(offset);
    }

    public ArrowStyle3(final ArrowType type, final Colour stroke, final Paint paint, final double offset, final double scale) {
        this(type, stroke, paint);
        this.setScale(scale);
        this.setOffset(offset);
    }

    /**
     * Gets the type of this arrow.
     *
     * @return The type of the arrow, never null.
     */
    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = ArrowType.class, stringValue = "DEFAULT")
    @Nonnull
    @Attributes(required = true, nullable = false)
    public final ArrowType getType() {
        return this.type;
    }

    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = ArrowType.class, stringValue = "DEFAULT")
    @Attributes(required = true, nullable = false)
    public final void setType(@Nonnull final ArrowType type) {
        // Enum constants compare by identity, so setting the current type again keeps the cached
        // head.
        if (this.type != type) {
            this.delegate = null;
            this.type = type;
        }
    }

    /**
     * Returns the scale factor, which modifies the arrows size.<br/>
     * The default scaling is {@code 1.0d}.
     *
     * @return The scale of the arrow.
     */
    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 1.0)
    @Attributes(required = true, nullable = false)
    public final double getScale() {
        return this.scale;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 1.0)
    @Attributes(required = true, nullable = false)
    public final void setScale(final double scale) {
        // Plain double comparison: setting NaN always clears the cache because NaN never equals
        // itself, while switching between 0.0 and -0.0 keeps it since they compare equal.
        if (this.scale != scale) {
            this.delegate = null;
            this.scale = scale;
        }
    }

    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    @Nullable
    @Attributes(required = true, nullable = false)
    public final Colour getStroke() {
        return this.stroke;
    }

    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    @Attributes(required = true, nullable = false)
    public final void setStroke(@Nullable final Colour stroke) {
        // Compared by reference, so an equal but distinct Colour still clears the cache; paint
        // below works the same way.
        if (this.stroke != stroke) {
            this.delegate = null;
            this.stroke = stroke;
        }
    }

    /**
     * Returns the fill paint of this arrow.
     *
     * @return The fill paint.
     */
    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    @Nullable
    @Attributes(required = true, nullable = false)
    public final Paint getPaint() {
        return this.paint;
    }

    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    @Attributes(required = true, nullable = false)
    public final void setPaint(@Nullable final Paint paint) {
        if (this.paint != paint) {
            this.delegate = null;
            this.paint = paint;
        }
    }

    /**
     * Returns the offset of this arrow.
     *
     * @return The offset.
     */
    @Override
    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0.0)
    @Attributes(required = true, nullable = false)
    public final double getInset() {
        // Returns the value stored by setOffset, which is also passed to AbstractArrowHead.create.
        return this.offset;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0.0)
    @Attributes(required = true, nullable = false)
    public final void setOffset(final double offset) {
        if (this.offset != offset) {
            this.delegate = null;
            this.offset = offset;
        }
    }

    @Override
    @Attributes(required = true, nullable = false)
    public final double getLength() {
        this.ensureDelegate();
        return (this.delegate.getLength());
    }

    final void ensureDelegate() {
        if (null == this.delegate) {
            // Built from whatever the fields hold at this moment, including a null stroke or
            // paint; the result is reused until a setter changes a value.
            this.delegate = AbstractArrowHead.create(this.type, this.stroke, this.paint, this.offset, this.scale);
        }
    }

    @Override
    public final Brush createRenderer(final Component2 node, final boolean a, @Nonnull final Point p1, @Nonnull final Point p2) {
        this.ensureDelegate();
        return (this.delegate.createRenderer(node, a, p1, p2));
    }

    @Override
    public final Geometry2 createGeometry(final Component2 node, final boolean a, @Nonnull final Point p1, @Nonnull final Point p2) {
        this.ensureDelegate();
        return this.delegate.createGeometry(node, a, p1, p2);
    }

    public final boolean isEqualTo(@Nullable final ArrowStyle3 as) {
        if (null == as) {
            return false;
        }
        if (this == as) {
            return true;
        }

        //noinspection SimplifiableIfStatement
        if (!Objects.equals(as.type, this.type)) {
            return (false);
        } else if (as.offset != this.offset) {
            return (false);
        } else if (as.scale != this.scale) {
            return (false);
        } else if (!Objects.equals(as.stroke, this.stroke)) {
            return (false);
        } else {
            return (Objects.equals(as.paint, this.paint));
        }

    }

    @Override
    public boolean equals(final Object o) {
        if (null == o) {
            return false;
        }
        if (this == o) {
            return true;
        }
        // Requires the exact class, which keeps equality symmetric.
        if (o.getClass() != ArrowStyle3.class) {
            return false;
        }
        return (this.isEqualTo((ArrowStyle3) o));
    }

    @Override
    public int hashCode() {
        // Type must be non-null here or this throws; each step multiplies by 397 before the XOR,
        // since * binds tighter than ^. Enum hashCode is the identity hash, so results can differ
        // between runs.
        int result = this.type.hashCode();
        result = 397 * result ^ NumberUtils.doubleHash(this.offset);
        result = 397 * result ^ NumberUtils.doubleHash(this.scale);
        result = 397 * result ^ (this.stroke != null ? this.stroke.hashCode() : 0);
        result = 397 * result ^ (this.paint != null ? this.paint.hashCode() : 0);
        return (result);
    }

    @Override
    public final ArrowStyle3 clone() {
        try {
            // Shallow copy: the clone shares stroke, paint and the current cached head, and a
            // setter on either copy clears only its own delegate field.
            return (ArrowStyle3) super.clone();
        } catch (final CloneNotSupportedException e) {
            throw (new RuntimeException("Class doesn't implement java.lang.Cloneable"));
        }
    }

    @Override
    public String toString() {
        // Only the type is shown; offset, scale and colours are left out.
        return (Strings.format("Arrow[Type: {0}]", this.type));
    }
}
