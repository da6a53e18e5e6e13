package app.graph.style.node;

import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JComponent;

import app.properties.DefaultValue;
import app.binding.Endpoint2;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.SizeD;
import app.util.ContentRectEventArgs;
import app.util.Attributes;
import app.view.RenderContext;

/**
 * Base class for label styles that render with a component. Subclasses
 * implement {@link #createComponent(app.view.RenderContext, app.binding.Endpoint2) }
 * for creating the root component.
 */
@Attributes(nullable = false, deprecated = false, required = true)
public abstract class AbstractLabelStyle
        extends
        Guard<Endpoint2>
        implements
        ShapeHolder
{

    /**
     * Fixed per instance. computeSize and getShape both use this object.
     */
    private final ComponentShape shape;
    private Path outline;
    private SizeD size = new SizeD(5, 5);
    /**
     * Shared event arguments whose names tell fireChange listeners which property changed.
     */
    private static final ContentRectEventArgs OUTLINE_PROPERTY = new ContentRectEventArgs("NormalizedOutline");
    private static final ContentRectEventArgs SIZE_PROPERTY = new ContentRectEventArgs("RenderSize");
    private Point offset = new Point();

    protected AbstractLabelStyle()
    {
        // Each label style built this way gets its own ComponentShape.
        this(new ComponentShape());
    }

    /**
     * Initializes a new instance of the {@link AbstractLabelStyle} class with
     * the given component shape.
     * @param shape the component shape to use
     */
    protected AbstractLabelStyle(@Nonnull ComponentShape shape)
    {
        this.shape = shape;
    }

    /**
     * Gets the approximate size of the component.
     * @return the size
     */
    @DefaultValue(classValue = SizeD.class, stringValue = "5,5")
    @Nonnull
    @Attributes(nullable = false, required = true)
    public final SizeD getSize()
    {
        return size;
    }

    /**
     * Sets the approximate size of the component.
     * @param value the size
     */
    @DefaultValue(classValue = SizeD.class, stringValue = "5,5")
    @Attributes(nullable = false, required = true)
    public final void setSize(@Nonnull SizeD value)
    {
        // Fires SIZE_PROPERTY only when the size actually differs.
        if (SizeD.areNotEqual(size, value))
        {
            size = value;
            fireChange(SIZE_PROPERTY);
        }
    }

    /**
     * Gets the offset of the component.
     * @return the offset
     */
    @DefaultValue(classValue = Point.class, stringValue = "0,0")
    @Nonnull
    @Attributes(nullable = false, required = true)
    public final Point getOffset()
    {
        return offset;
    }

    /**
     * Sets the offset of the component.
     * @param value the offset
     */
    @DefaultValue(classValue = Point.class, stringValue = "0,0")
    @Attributes(nullable = false, required = true)
    public final void setOffset(@Nonnull Point value)
    {
        // Unlike size and outline, changing the offset fires no event.
        offset = value;
    }

    /**
     * Gets outline of the label.
     * @return the outline
     */
    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    @Attributes(nullable = false, required = true)
    public final Path getOutline()
    {
        return outline;
    }

    /**
     * Sets outline of the label.
     * @param value the outline
     */
    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    @Attributes(nullable = false, required = true)
    public final void setOutline(Path value)
    {
        // Compares by reference: an equal but distinct Path still fires OUTLINE_PROPERTY. Null
        // clears the outline.
        if (value != outline)
        {
            outline = value;
            fireChange(OUTLINE_PROPERTY);
        }
    }

    /**
     * Gets the component shape.
     * @return the component shape
     */
    @Override
    @Nonnull
    public final ComponentShape getShape()
    {
        return shape;
    }

    /**
     * Computes the preferred size of the label by means of the component
     * shape.
     * @param context the context
     * @param item the item to compute
     * @return the recommended size
     */
    @Nonnull
    public SizeD computeSize(
            @Nullable RenderContext context,
            @Nonnull Endpoint2 item)
    {
        // Delegates to the component shape, passing this style along with the item.
        return getShape().initialize(context, item, this);
    }

    /**
     * Creates the label component with the specified context and endpoint.
     * @param context the context
     * @param endpoint the endpoint
     * @return a new instance of the label component
     */
    @Nonnull
    public abstract JComponent createComponent(
            @Nullable RenderContext context,
            @Nonnull Endpoint2 endpoint);

    @Override
    protected void configureComponent(
            @Nonnull RenderContext sender,
            @Nonnull JComponent node,
            @Nonnull BiConsumer<RenderContext, JComponent> handler)
    {
        // Only forwards to Guard. Subclasses can override it to adjust the component.
        super.configureComponent(sender, node, handler);
    }
}
