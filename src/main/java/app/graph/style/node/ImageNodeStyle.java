package app.graph.style.node;

import java.awt.Image;

import app.properties.DefaultValue;
import app.properties.Binding;
import A.A.A.properties.AccessMode;
import app.geometry.Insets;
import app.geometry.SizeD;
import app.graph.labels.Appearance;
import app.graph.labels.ExteriorLabelModel;
import app.util.Errors;
import app.util.Attributes;

@Attributes(nullable = false, required = true, deprecated = true)
@Binding(contentProperty = "Wrapped")
public class ImageNodeStyle implements NodeView,
        Cloneable
{

    /**
     * Set once by the constructor and never null. A clone shares this same renderer instance.
     */
    private final ShapeNodeStyle renderer;
    private NodeView innerStyle = new EmptyNodeView();
    private boolean visible = true;
    private Image image;
    private SizeD size = SizeD.EMPTY;
    private Appearance shape = ExteriorLabelModel.WEST;
    private Insets insets = new Insets();

    /**
     * Initializes a new instance of the ImageNodeStyle class.
     */
    public ImageNodeStyle()
    {
        // The cast picks the Image overload. A null image is accepted.
        this((Image) null);
    }

    /**
     * Initializes a new instance of the ImageNodeStyle class with the
     * specified image.
     * @param image the image.
     */
    public ImageNodeStyle(Image image)
    {
        // Each instance created this way gets its own ShapeNodeStyle.
        this(image, new ShapeNodeStyle());
    }

    /**
     * Initializes a new instance of the ImageNodeStyle class with the
     * specified image and renderer.
     * @param image the image.
     * @param renderer the renderer.
     */
    public ImageNodeStyle(Image image, ShapeNodeStyle renderer)
    {
        // Rejecting null here means getArrowHead never returns null.
        if (renderer == null)
        {
            throw new IllegalArgumentException("renderer may not be null");
        }

        this.renderer = renderer;
        this.image = image;
    }

    /**
     * Gets the image to display.
     * @return the image
     */
    @Binding(access = AccessMode.HIDDEN)
    public final Image getImage()
    {
        return image;
    }

    /**
     * Sets the image to display.
     * @param value the image
     */
    public final void setImage(Image value)
    {
        image = value;
    }

    /**
     * Gets the size of rendered image.
     * @return the size
     */
    public final SizeD getSize()
    {
        return size;
    }

    /**
     * Sets the size of rendered image.
     * @param value the size
     */
    public final void setSize(SizeD value)
    {
        size = value;
    }

    /**
     * Gets the shape appearance.
     * @return the shape appearance
     */
    public final Appearance getShape()
    {
        return shape;
    }

    /**
     * Sets the shape appearance.
     * @param value the shape appearance, not {@code null}
     */
    public final void setShape(Appearance value)
    {
        // Only shape and innerStyle reject null. Image, size and insets are stored as given, null
        // included.
        if (value == null)
        {
            throw new IllegalArgumentException("value may not be null");
        }

        shape = value;
    }

    /**
     * Gets the node style to render the wrapped node with.
     * @return the inner style
     */
    public final NodeView getInnerStyle()
    {
        return innerStyle;
    }

    /**
     * Sets the node style to render the wrapped node with.
     * @param value the inner style
     */
    public final void setInnerStyle(NodeView value)
    {
        // innerStyle starts as an EmptyNodeView and is never set to null, so callers need no null
        // check.
        if (value == null)
        {
            throw Errors.invalidArgument("value cannot be null!", "value");
        }

        innerStyle = value;
    }

    /**
     * Gets the insets.
     * @return the insets
     */
    @DefaultValue(classValue = Insets.class, stringValue = "0")
    public final Insets getInsets()
    {
        return insets;
    }

    /**
     * Sets the insets.
     * @param value the insets
     */
    @DefaultValue(classValue = Insets.class, stringValue = "0")
    public final void setInsets(Insets value)
    {
        insets = value;
    }

    /**
     * Gets the renderer.
     * @return the renderer
     */
    @Override
    public final ShapeNodeStyle getArrowHead()
    {
        return renderer;
    }

    /**
     * Gets a value indicating whether the image is visible or hidden.
     * @return the value
     */
    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
    public final boolean isVisible()
    {
        return visible;
    }

    /**
     * Sets a value indicating whether the image is visible or hidden.
     * @param value the value
     */
    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
    public final void setVisible(boolean value)
    {
        visible = value;
    }

    /**
     * Creates a copy of {@code this} instance.
     * @return a copy of {@code this}
     */
    @Override
    public ImageNodeStyle clone()
    {
        try
        {
            // Shallow copy: the clone shares the renderer, image, size, insets, shape and inner
            // style with this instance.
            return (ImageNodeStyle) super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
        }
    }
}
