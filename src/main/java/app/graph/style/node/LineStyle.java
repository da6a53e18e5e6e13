package app.graph.style.node;

import app.properties.PropertyDefault;
import app.util.ApiInfo;
import app.util.Errors;
import app.view.Colour;
import app.view.Defaults;

import java.awt.Paint;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Style properties for drawing a line. */
@ApiInfo(deprecated = false, nullable = false, required = true)
public class LineStyle implements RenderNode, Cloneable {
    /** Gets or sets the end cap of the line. */
    private CapStyle capStyle = CapStyle.ROUND;
    @PropertyDefault(valueClass = CapStyle.class, type = PropertyDefault.AttributeType.ENUM_TYPE, defaultValue = "ROUND")
    @Nonnull
    @ApiInfo(required = true, nullable = false)
    public final CapStyle getCapStyle() { return this.capStyle; }
    @PropertyDefault(valueClass = CapStyle.class, type = PropertyDefault.AttributeType.ENUM_TYPE, defaultValue = "ROUND")
    @ApiInfo(required = true, nullable = false)
    public final void setCapStyle(@Nonnull final CapStyle value) { this.capStyle = value; }

    /** Gets or sets the stroke width (default 10). */
    private double width;
    /**
     * The field starts at 0 and gets its default 10 only through the constructor.
     */
    @PropertyDefault(type = PropertyDefault.AttributeType.DOUBLE_TYPE, defaultNumber = 10.0)
    @ApiInfo(required = true, nullable = false)
    public final double getWidth() { return this.width; }
    @PropertyDefault(type = PropertyDefault.AttributeType.DOUBLE_TYPE, defaultNumber = 10.0)
    @ApiInfo(required = true, nullable = false)
    public final void setWidth(final double value) { this.width = value; }

    /** Gets or sets a value indicating whether the line is dashed. */
    private boolean dashed;
    @PropertyDefault(type = PropertyDefault.AttributeType.BOOLEAN_TYPE, defaultFlag = false)
    @ApiInfo(required = true, nullable = false)
    public final boolean isDashed() { return this.dashed; }
    @PropertyDefault(type = PropertyDefault.AttributeType.BOOLEAN_TYPE, defaultFlag = false)
    @ApiInfo(required = true, nullable = false)
    public final void setDashed(final boolean value) { this.dashed = value; }

    /** Gets or sets the conversion. */
    private ConversionContext conversion = ConversionContext.ALL;
    @PropertyDefault(valueClass = ConversionContext.class, type = PropertyDefault.AttributeType.ENUM_TYPE, defaultValue = "ALL")
    @Nonnull
    @ApiInfo(required = true, nullable = false)
    public final ConversionContext getConversion() { return this.conversion; }
    @PropertyDefault(valueClass = ConversionContext.class, type = PropertyDefault.AttributeType.ENUM_TYPE, defaultValue = "ALL")
    @ApiInfo(required = true, nullable = false)
    public final void setConversion(@Nonnull final ConversionContext value) { this.conversion = value; }

    /** Gets or sets the fill color (default Black). */
    private Colour fill;
    /**
     * Marked nullable in code although the annotation says otherwise; setFill accepts null.
     */
    @Nullable
    @PropertyDefault(valueClass = Colour.class, defaultValue = "Black")
    @ApiInfo(required = true, nullable = false)
    public final Colour getFill() { return this.fill; }
    @PropertyDefault(valueClass = Colour.class, defaultValue = "Black")
    @ApiInfo(required = true, nullable = false)
    public final void setFill(@Nullable final Colour value) { this.fill = value; }

    /** Gets or sets the paint (default White). */
    private Paint paint;
    @Nullable
    @PropertyDefault(valueClass = Paint.class, defaultValue = "White")
    @ApiInfo(required = true, nullable = false)
    public final Paint getPaint() { return this.paint; }
    @PropertyDefault(valueClass = Paint.class, defaultValue = "White")
    @ApiInfo(required = true, nullable = false)
    public final void setPaint(@Nullable final Paint value) { this.paint = value; }

    /** Gets the renderer responsible for painting this element. */
    private final RoundedBoxPainter renderer;

    @Override
    public final PathPainter getRenderState() { return this.renderer; }

    /** Initializes a new instance of LineStyle. */
    public LineStyle() { this(new RoundedBoxPainter()); }

    /**
     * A null painter throws; the setters then apply the defaults, overriding field initialisers.
     */
    public LineStyle(@Nonnull final RoundedBoxPainter renderer) {
        if (renderer == null) throw Errors.nullArgument("renderer");
        this.renderer = renderer;
        setCapStyle(CapStyle.ROUND);
        setWidth(10.0);
        setDashed(false);
        // The field initialiser uses ALL, but this constructor replaces it with DEFAULT.
        setConversion(ConversionContext.DEFAULT);
        setFill(Colour.defaultColour());
        setPaint(Defaults.paint);
    }

    /**
     * Shallow copy: the painter, fill and paint objects are shared with the clone.
     */
    @Override
    public LineStyle clone() {
        try {
            final LineStyle clone = (LineStyle) super.clone();
            return clone;
        } catch (final CloneNotSupportedException e) {
            throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
        }
    }

    /** Gets or sets a value indicating whether the style is enabled. */
    private boolean enabled = true;
    @PropertyDefault(type = PropertyDefault.AttributeType.BOOLEAN_TYPE, defaultFlag = true)
    @ApiInfo(required = true, nullable = false)
    public boolean isEnabled() { return this.enabled; }
    @PropertyDefault(type = PropertyDefault.AttributeType.BOOLEAN_TYPE, defaultFlag = true)
    @ApiInfo(required = true, nullable = false)
    public void setEnabled(final boolean value) { this.enabled = value; }
}
