/*
 * Holds the editable settings of an edge arrow and pushes them into a renderer when it is drawn.
 * Each instance owns an ArrowStyleRenderer that wraps an ArrowStyle shape, and getStyleProvider
 * hands that renderer out. When the renderer's bindContext runs, it calls applyTo. applyTo copies
 * the head type, fill, outline, angle and cut ratio onto the shape, and copies the length, width,
 * thickness and a derived threshold onto the renderer. Setters only store values, so a change
 * takes effect at the next bind.
 */
package app.graph.style.node;

import app.binding.Component2;
import app.properties.DefaultValue;
import app.util.Attributes;
import app.view.Colour;
import app.view.Defaults;

import java.awt.Paint;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Attributes(nullable = false, required = true,deprecated = false)
public class ArrowEdgeStyle implements FillStyle, Cloneable
{
    /**
     * Created once per instance and never replaced. clone copies this reference, so a clone and
     * its source share one renderer.
     */
    private final TransformingShape renderer;
    private double arrowLength;
    private double arrowWidth;
    private ArrowStyle2 arrowType;
    private double angle;
    private double cutRatio;
    private double thickness;
    private Colour arrowFill;
    private Paint arrowOutline;

    public ArrowEdgeStyle()
    {
        // Gives each style built this way its own renderer. The renderer-taking constructor is
        // private, so no code outside this class can hand one in.
        this(new ArrowStyleRenderer());
    }

    // Sets the arrow width and hands the same value back.
    private static double initArrowWidth(final ArrowEdgeStyle style, int init)
    {
        style.setArrowWidth(init);
        return init;
    }
    private ArrowEdgeStyle(@Nonnull final ArrowStyleRenderer renderer)
    {
        // The setters called below are all final, so no subclass override can run on a half-built
        // object.
        this.arrowType = ArrowStyle2.ARROW;
        this.renderer = renderer;
        setArrowType(ArrowStyle2.ARROW);
        setAngle(0.7853981633974483);
        setCutRatio(0.3333333333333333);
        setArrowFill(Colour.preset08());
        setArrowOutline(Defaults.WHITE);
        setThickness(10.0);
        // initArrowWidth sets the width to 3 and returns 3, which then becomes the length, so both
        // start at 3.
        setArrowLength(initArrowWidth(this, 3));
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 3.0)
    @Attributes(required = true, nullable = false)
    public final double getArrowLength()
    {
        return this.arrowLength;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 3.0)
    @Attributes(required = true, nullable = false)
    public final void setArrowLength(double arrowLength)
    {
        this.arrowLength = arrowLength;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 3.0)
    @Attributes(required = true, nullable = false)
    public final double getArrowWidth()
    {
        return this.arrowWidth;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 3.0)
    @Attributes(required = true, nullable = false)
    public final void setArrowWidth(double arrowWidth)
    {
        this.arrowWidth = arrowWidth;
    }

    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = ArrowStyle2.class, stringValue = "ARROW")
    @Nonnull
    @Attributes(required = true, nullable = false)
    public final ArrowStyle2 getArrowType()
    {
        return this.arrowType;
    }

    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = ArrowStyle2.class, stringValue = "ARROW")
    @Attributes(required = true, nullable = false)
    public final void setArrowType(@Nonnull ArrowStyle2 arrowType)
    {
        this.arrowType = arrowType;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0.7853981633974483)
    @Attributes(required = true, nullable = false)
    public final double getAngle()
    {
        return this.angle;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0.7853981633974483)
    @Attributes(required = true, nullable = false)
    public final void setAngle(double angle)
    {
        this.angle = angle;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0.3333333333333333)
    @Attributes(required = true, nullable = false)
    public final double getCutRatio()
    {
        return this.cutRatio;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0.3333333333333333)
    @Attributes(required = true, nullable = false)
    public final void setCutRatio(double cutRatio)
    {
        this.cutRatio = cutRatio;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 10.0)
    @Attributes(required = true, nullable = false)
    public final double getThickness()
    {
        return this.thickness;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 10.0)
    @Attributes(required = true, nullable = false)
    public final void setThickness(double thickness)
    {
        this.thickness = thickness;
    }

    @Nullable
    @DefaultValue(classValue = Colour.class, stringValue = "Black")
    @Attributes(required = true, nullable = false)
    public final Colour getArrowFill()
    {
        return this.arrowFill;
    }

    @DefaultValue(classValue = Colour.class, stringValue = "Black")
    @Attributes(required = true, nullable = false)
    public final void setArrowFill(@Nullable Colour arrowFill)
    {
        this.arrowFill = arrowFill;
    }

    @Nullable
    @DefaultValue(classValue = Paint.class, stringValue = "White")
    @Attributes(required = true, nullable = false)
    public final Paint getArrowOutline()
    {
        return this.arrowOutline;
    }

    @DefaultValue(classValue = Paint.class, stringValue = "White")
    @Attributes(required = true, nullable = false)
    public final void setArrowOutline(@Nullable Paint arrowOutline)
    {
        this.arrowOutline = arrowOutline;
    }

    @Override
    public final StyleProvider getStyleProvider()
    {
        return this.renderer;
    }

    @Override
    public ArrowEdgeStyle clone()
    {
        try
        {
            // Object.clone makes a shallow copy. Numbers and the enum are copied, while the
            // Colour, the Paint and the renderer are shared with the source. The catch cannot be
            // reached, because the class implements Cloneable.
            return (ArrowEdgeStyle) super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
        }
    }

    /**
     * Called from ArrowStyleRenderer.bindContext with the renderer's own shape and the renderer
     * itself. arrowLength feeds startPadding, arrowWidth feeds endPadding and thickness feeds the
     * renderer's arrowWidth field. The threshold is recomputed on every bind from the current head
     * type, angle and thickness.
     */
    final void applyTo(ArrowStyle arrowStyle, ArrowStyleRenderer styleRenderer)
    {
        arrowStyle.setArrowHead(getArrowType());
        arrowStyle.setFill(getArrowFill());
        arrowStyle.setStroke(getArrowOutline());
        arrowStyle.setAngle(getAngle());
        arrowStyle.setRatio(getCutRatio());
        styleRenderer.startPadding = getArrowLength();
        styleRenderer.endPadding = getArrowWidth();
        styleRenderer.arrowWidth = getThickness();
        styleRenderer.threshold = computeLength();
    }

    // Parallelograms and trapezoids use the full thickness; other heads derive it from the tip angle.
    private double computeLength()
    {
        // The absolute angle is used, so a negative angle gives the same result as its positive
        // value. For ARROW and other heads the result is tan(angle) times half the thickness. With
        // thickness 10 and angle 0.5, tan is about 0.546, giving about 2.73, and DOUBLE_ARROW
        // doubles that to about 5.46.
        final ArrowStyle2 arrowHead = getArrowType();
        final double absAngle = Math.abs(getAngle());
        final double width = getThickness();
        final double tangent = Math.tan(absAngle);
        // The labelled block lets PARALLELOGRAM and TRAPEZOID jump past both returns to the final
        // return of the full thickness. Every other value leaves through a return inside the try.
        useFullWidth:
        {
            try
            {
                // A null head type makes this switch throw NullPointerException, which the catch
                // passes on.
                switch (arrowHead)
                {
                    case DOUBLE_ARROW:
                        // Twice half the thickness times the tangent, which is tan(angle) times
                        // the full thickness.
                        return 2.0 * (tangent * width * 0.5);
                    case PARALLELOGRAM:
                    case TRAPEZOID:
                    {
                        break useFullWidth;
                    }
                }
                return tangent * width * 0.5;
            }
            catch (RuntimeException ex)
            {
                // checkException returns its argument, so the original exception is rethrown
                // unchanged.
                throw checkException(ex);
            }
        }
        return width;
    }

    private static RuntimeException checkException(RuntimeException e)
    {
        return e;
    }

    /**
     * Renderer bound to the one ArrowStyle shape created in its constructor. The style's values
     * reach that shape only through bindContext.
     */
    static final class ArrowStyleRenderer extends TransformingShape
    {
        public ArrowStyleRenderer()
        {
            super(new ArrowStyle());
        }

        @Override
        protected void bindContext(final Component2 context, final FillStyle holder)
        {
            ((ArrowEdgeStyle) holder).applyTo((ArrowStyle) this.shape, this);
            // Runs after applyTo, so the shape and the paddings already hold the holder's current
            // values when the base binding runs. The casts above expect an ArrowEdgeStyle holder
            // and an ArrowStyle shape; anything else throws ClassCastException.
            super.bindContext(context, holder);
        }
    }
}
