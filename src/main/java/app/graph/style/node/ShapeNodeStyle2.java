package app.graph.style.node;

import java.awt.Paint;

import javax.annotation.Nonnull;

import app.properties.DefaultValue;
import app.properties.Binding;
import app.geometry.Point;
import app.geometry.SizeD;
import app.util.Errors;
import app.util.Attributes;
import app.view.Defaults;

/**
 * Renders a node using a wrapped node style.
 */
@Attributes(nullable = false, required = true, deprecated = false)
@Binding(contentProperty = "NodeStyle")
public class ShapeNodeStyle2
        implements
        ShapeHolder,
        Cloneable
{

    /**
     * Changes the given BoxStyle and returns it, so it can be used inside the this(...) call,
     * which must be the first statement.
     */
    private static BoxStyle configure(BoxStyle boxStyle, BoxShape shape, Paint paint)
    {
        boxStyle.setShape(shape);
        boxStyle.setStroke(paint);

        return boxStyle;
    }

    private final GroupVisual geometry;
    private NodeStyle nodeStyle;
    private SizeD size = new SizeD(5, 5);
    private Point offset = new Point();

    /**
     * Initializes a new instance of the ShapeNodeStyle2 class with the default
     * ellipse shape.
     */
    public ShapeNodeStyle2()
    {
        // By default the node style is a BoxStyle with an ellipse shape, stroked with
        // Defaults.BLACK.
        this(configure(new BoxStyle(),
                BoxShape.ELLIPSE,
                Defaults.BLACK));
    }

    /**
     * Initializes a new instance of the ShapeNodeStyle2 class with the given
     * node style.
     * @param node the node style.
     */
    public ShapeNodeStyle2(@Nonnull NodeStyle node)
    {
        // @Nonnull is not enforced at run time, so null is rejected here explicitly.
        if (node == null)
        {
            throw Errors.nullNamed("nodeStyle");
        }

        nodeStyle = node;
        // A fresh GroupVisual per instance. A clone copies the reference, so the original and the
        // clone share it.
        geometry = new GroupVisual();
    }

    /**
     * Gets the geometry visual.
     * @return the visual
     */
    @Override
    public final Tool getShape()
    {
        return geometry;
    }

    /**
     * Gets the node style used to draw this style.
     * @return the node style
     */
    @Nonnull
    @Attributes(required = true, nullable = false)
    public final NodeStyle getNodeStyle()
    {
        return nodeStyle;
    }

    /**
     * Sets the node style used to draw this style.
     * @param value the node style, not {@code null}
     */
    @Attributes(required = true, nullable = false)
    public final void setNodeStyle(@Nonnull NodeStyle value)
    {
        if (value == null)
        {
            throw Errors.nullArgument();
        }

        nodeStyle = value;
    }

    /**
     * Gets the approximate size of the shape.
     * @return the size
     */
    @DefaultValue(classValue = SizeD.class, stringValue = "5,5")
    @Nonnull
    public final SizeD getSize()
    {
        return size;
    }

    /**
     * Sets the approximate size of the shape.
     * @param value the size
     */
    @DefaultValue(classValue = SizeD.class, stringValue = "5,5")
    public final void setSize(@Nonnull SizeD value)
    {
        // Assigns only when the size differs. Unlike the abstract styles, no change event is
        // fired.
        if (SizeD.areNotEqual(size, value))
        {
            size = value;
        }
    }

    /**
     * Gets the offset.
     * @return the offset
     */
    @DefaultValue(classValue = Point.class, stringValue = "0,0")
    @Attributes(nullable = false, required = true)
    @Nonnull
    public final Point getOffset()
    {
        return offset;
    }

    /**
     * Sets the offset.
     * @param value the offset
     */
    @DefaultValue(classValue = Point.class, stringValue = "0,0")
    @Attributes(nullable = false, required = true)
    public final void setOffset(@Nonnull Point value)
    {
        offset = value;
    }

    /**
     * Creates a copy of this instance.
     * @return a copy of {@code this}
     */
    @Override
    public ShapeNodeStyle2 clone()
    {
        try
        {
            // Shallow copy: the node style, size, offset and geometry are shared with the clone.
            return (ShapeNodeStyle2) super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
        }
    }
}
