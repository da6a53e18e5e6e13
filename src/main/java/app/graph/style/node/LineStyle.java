/*
 * Holds plain stroke and fill settings for drawing a line, together with the RoundedBoxPainter
 * given at construction and exposed as its view state. The constructor assigns starting values
 * through the setters after the field initializers have run, and clone makes a shallow copy.
 */
package app.graph.style.node;

import app.properties.DefaultValue;
import app.util.Attributes;
import app.util.Errors;
import app.view.Colour;
import app.view.Defaults;

import java.awt.Paint;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Style properties for drawing a line. */
@Attributes(deprecated = false, nullable = false, required = true)
public class LineStyle implements NodeStyle, Cloneable {
    /** Gets or sets the end cap of the line. */
    private CornerType capStyle = CornerType.ROUND;
    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = CornerType.class, stringValue = "ROUND")
    @Nonnull
    @Attributes(required = true, nullable = false)
    public final CornerType getCapStyle() { return this.capStyle; }
    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = CornerType.class, stringValue = "ROUND")
    @Attributes(required = true, nullable = false)
    public final void setCapStyle(@Nonnull final CornerType value) { this.capStyle = value; }

    /** Gets or sets the stroke width (default 10). */
    private double width;
    /**
     * The field starts at 0 from Java's default and only reaches 10.0 through the constructor's
     * setWidth call.
     */
    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 10.0)
    @Attributes(required = true, nullable = false)
    public final double getWidth() { return this.width; }
    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 10.0)
    @Attributes(required = true, nullable = false)
    public final void setWidth(final double value) { this.width = value; }

    /** Gets or sets a value indicating whether the line is dashed. */
    private boolean dashed;
    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
    @Attributes(required = true, nullable = false)
    public final boolean isDashed() { return this.dashed; }
    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
    @Attributes(required = true, nullable = false)
    public final void setDashed(final boolean value) { this.dashed = value; }

    /** Gets or sets the conversion. */
    private CornerSet conversion = CornerSet.ALL;
    /**
     * CornerSet.ALL is assigned both by this initializer and again in the constructor, as ROUND is
     * for the cap.
     */
    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = CornerSet.class, stringValue = "ALL")
    @Nonnull
    @Attributes(required = true, nullable = false)
    public final CornerSet getConversion() { return this.conversion; }
    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = CornerSet.class, stringValue = "ALL")
    @Attributes(required = true, nullable = false)
    public final void setConversion(@Nonnull final CornerSet value) { this.conversion = value; }

    /** Gets or sets the fill color (default Black). */
    private Colour fill;
    /**
     * Unlike most settings this field has no initializer; the constructor gives it a new black
     * Colour, and the setter also accepts null.
     */
    @Nullable
    @DefaultValue(classValue = Colour.class, stringValue = "Black")
    @Attributes(required = true, nullable = false)
    public final Colour getFill() { return this.fill; }
    @DefaultValue(classValue = Colour.class, stringValue = "Black")
    @Attributes(required = true, nullable = false)
    public final void setFill(@Nullable final Colour value) { this.fill = value; }

    /** Gets or sets the paint (default White). */
    private Paint paint;
    @Nullable
    @DefaultValue(classValue = Paint.class, stringValue = "White")
    @Attributes(required = true, nullable = false)
    public final Paint getPaint() { return this.paint; }
    @DefaultValue(classValue = Paint.class, stringValue = "White")
    @Attributes(required = true, nullable = false)
    public final void setPaint(@Nullable final Paint value) { this.paint = value; }

    /** Gets the renderer responsible for painting this element. */
    private final RoundedBoxPainter renderer;

    /**
     * Returns the painter passed to the constructor; the field is final, so it is never replaced.
     */
    @Override
    public final RenderState getViewState() { return this.renderer; }

    /** Initializes a new instance of LineStyle. */
    public LineStyle() { this(new RoundedBoxPainter()); }

    /**
     * Only the renderer is null-checked; it is stored before the setters run, so a null painter
     * fails before any setting changes.
     */
    public LineStyle(@Nonnull final RoundedBoxPainter renderer) {
        if (renderer == null) throw Errors.nullNamed("renderer");
        this.renderer = renderer;
        // These calls run after the field initializers and overwrite them, so the values set here
        // are the ones a new instance starts with.
        setCapStyle(CornerType.ROUND);
        setWidth(10.0);
        setDashed(false);
        setConversion(CornerSet.ALL);
        setFill(new Colour(Defaults.BLACK));
        setPaint(Defaults.BLACK);
    }

    @Override
    public LineStyle clone() {
        try {
            // Object.clone copies references, so the copy shares the RoundedBoxPainter, fill
            // Colour and Paint with the original, while primitive settings are copied by value.
            return (LineStyle) super.clone();
        } catch (final CloneNotSupportedException e) {
            throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
        }
    }

    /** Gets or sets a value indicating whether the style is enabled. */
    private boolean enabled = true;
    /**
     * The true initializer holds for every new instance, since the constructor does not set this
     * flag.
     */
    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
    @Attributes(required = true, nullable = false)
    public boolean isEnabled() { return this.enabled; }
    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
    @Attributes(required = true, nullable = false)
    public void setEnabled(final boolean value) { this.enabled = value; }
}
