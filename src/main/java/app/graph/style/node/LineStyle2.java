package app.graph.style.node;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.properties.DefaultValue;
import app.serial.ExtensionMarker;
import app.util.Errors;
import app.util.Attributes;
import app.view.Colour;

/**
 * A style with a pen and arrows at both ends of the path.
 */
@Attributes(nullable = false, required = true, deprecated = false)
public class LineStyle2
        implements
        FillStyle,
        EndpointStyleable,
        Cloneable
{

    /**
     * The arrows at the start and at the end of the edge.
     */
    private Arrow startArrow;
    private Arrow endArrow;
    private final StyleProvider renderer;
    private Colour pen;

    /**
     * Initializes a new instance of {@code LineStyle2}.
     */
    public LineStyle2()
    {
        // Without an argument, a new ArrowRenderer is used.
        this(new ArrowRenderer());
    }

    /**
     * Initializes a new instance of {@code LineStyle2} with the given arrow
     * renderer.
     * @param renderer the renderer, not {@code null}.
     */
    public LineStyle2(@Nonnull ArrowRenderer renderer)
    {
        // Checked before any setter runs, so the final renderer field is never null.
        if (renderer == null)
        {
            throw Errors.nullNamed("renderer");
        }

        this.renderer = renderer;
        // The setters are used so the constructor applies the same null checks as later calls.
        // Both ends start without arrowheads.
        setPen(Colour.preset08());
        setEndStyle(Arrow.NONE);
        setStartStyle(Arrow.NONE);
    }

    /**
     * Gets the pen to be used for drawing the path.
     * @return the pen
     */
    @DefaultValue(classValue = ExtensionMarker.class, stringValue = "System.Drawing.Pens.Black")
    @Nullable
    @Attributes(required = true, nullable = false)
    public final Colour getPen()
    {
        return pen;
    }

    /**
     * Sets the pen to be used for drawing the path.
     * @param value the pen
     */
    @DefaultValue(classValue = ExtensionMarker.class, stringValue = "System.Drawing.Pens.Black")
    @Attributes(required = true, nullable = false)
    public final void setPen(@Nullable Colour value)
    {
        // No null check: a null pen is stored as given.
        pen = value;
    }

    /**
     * Gets the arrow to use to draw the path at the start of the edge.
     * @return the start style
     */
    @Override
    @DefaultValue(classValue = NoArrowHead.class, stringValue = "None")
    @Nonnull
    @Attributes(nullable = false, required = true)
    public final Arrow getStartStyle()
    {
        return startArrow;
    }

    /**
     * Sets the arrow to use to draw the path at the start of the edge.
     * @param value the start style, not {@code null}
     */
    @DefaultValue(classValue = NoArrowHead.class, stringValue = "None")
    @Attributes(nullable = false, required = true)
    public final void setStartStyle(@Nonnull Arrow value)
    {
        // Rejecting null keeps getStartStyle non-null.
        if (value == null)
        {
            throw Errors.nullNamed("value");
        }

        startArrow = value;
    }

    /**
     * Gets the arrow to use to draw the path at the end of the edge.
     * @return the end style
     */
    @Override
    @DefaultValue(classValue = NoArrowHead.class, stringValue = "None")
    @Nonnull
    @Attributes(nullable = false, required = true)
    public final Arrow getEndStyle()
    {
        return endArrow;
    }

    /**
     * Sets the arrow to use to draw the path at the end of the edge.
     * @param value the end style, not {@code null}
     */
    @DefaultValue(classValue = NoArrowHead.class, stringValue = "None")
    @Attributes(nullable = false, required = true)
    public final void setEndStyle(@Nonnull Arrow value)
    {
        // Rejecting null keeps getEndStyle non-null.
        if (value == null)
        {
            throw Errors.nullNamed("value");
        }

        endArrow = value;
    }

    @Override
    public final StyleProvider getStyleProvider()
    {
        return renderer;
    }

    /**
     * Creates a copy of this instance.
     * @return a copy of {@code this}
     */
    @Override
    public final LineStyle2 clone()
    {
        try
        {
            // Shallow copy: the renderer, pen and both arrows are shared with the clone.
            return (LineStyle2) super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
        }
    }
}
