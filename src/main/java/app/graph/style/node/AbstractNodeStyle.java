package app.graph.style.node;

import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JComponent;

import app.properties.DefaultValue;
import app.binding.Node2;
import app.geometry.Insets;
import app.geometry.Path;
import app.geometry.SizeD;
import app.util.ContentRectEventArgs;
import app.util.Attributes;
import app.view.RenderContext;

/**
 * Base class for node styles that render a node with a component. Subclasses
 * implement {@link #createComponent(app.view.RenderContext, app.binding.Node2) }.
 */
@Attributes(nullable = false, deprecated = false, required = true)
public abstract class AbstractNodeStyle
        extends
        Guard<Node2>
        implements
        NodeStyle
{

    /**
     * Fixed for the lifetime of the style. computeSize delegates all measurement to it.
     */
    private final ShapeVisual viewState;
    private Path outline;
    private Insets padding = new Insets(5);
    /**
     * Shared event arguments; the name tells fireChange listeners which property changed.
     */
    private static final ContentRectEventArgs OUTLINE_PROPERTY = new ContentRectEventArgs("NormalizedOutline");
    private static final ContentRectEventArgs INSETS_PROPERTY = new ContentRectEventArgs("Insets");
    private static final ContentRectEventArgs MINIMUM_SIZE_PROPERTY = new ContentRectEventArgs("MinimumSize");
    private SizeD size = SizeD.EMPTY;

    /**
     * Initializes a new instance of the {@link AbstractNodeStyle} class with
     * the specified {@link ShapeVisual}.
     * @param shape the shape visual.
     */
    protected AbstractNodeStyle(@Nonnull ShapeVisual shape)
    {
        viewState = shape;
    }

    protected AbstractNodeStyle()
    {
        // Each style built this way gets its own ShapeVisual.
        this(new ShapeVisual());
    }

    /**
     * Gets the insets of the node.
     * @return the insets
     */
    @DefaultValue(classValue = Insets.class, stringValue = "5")
    @Nonnull
    @Attributes(required = true, nullable = false)
    public final Insets getPadding()
    {
        return padding;
    }

    /**
     * Sets the insets of the node.
     * @param value the insets
     */
    @DefaultValue(classValue = Insets.class, stringValue = "5")
    @Attributes(required = true, nullable = false)
    public final void setPadding(@Nonnull Insets value)
    {
        // Fires INSETS_PROPERTY only when the insets differ, so setting an equal value raises no
        // event.
        if (Insets.notEquals(padding, value))
        {
            padding = value;
            fireChange(INSETS_PROPERTY);
        }
    }

    /**
     * Gets the minimum layout size.
     * @return the minimum size
     */
    @DefaultValue(classValue = SizeD.class, stringValue = "Empty")
    @Nonnull
    @Attributes(required = true, nullable = false)
    public final SizeD getSize()
    {
        return size;
    }

    /**
     * Sets the minimum layout size.
     * @param value the minimum size
     */
    @DefaultValue(classValue = SizeD.class, stringValue = "Empty")
    @Attributes(required = true, nullable = false)
    public final void setSize(@Nonnull SizeD value)
    {
        // Fires MINIMUM_SIZE_PROPERTY only on an actual change.
        if (SizeD.areNotEqual(size, value))
        {
            size = value;
            fireChange(MINIMUM_SIZE_PROPERTY);
        }
    }

    /**
     * Gets the outline of the node.
     * @return the outline, may be {@code null}
     */
    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    @Attributes(nullable = false, required = true)
    public final Path getOutline()
    {
        return outline;
    }

    /**
     * Sets the outline of the node.
     * @param value the path
     */
    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    @Attributes(nullable = false, required = true)
    public final void setOutline(Path value)
    {
        // Compares by reference: a distinct but equal Path still fires OUTLINE_PROPERTY. Passing
        // null clears the outline and also fires the event.
        if (value != outline)
        {
            outline = value;
            fireChange(OUTLINE_PROPERTY);
        }
    }

    /**
     * Computes the size of the specified node by means of the view state.
     * @param context the context, which may be {@code null}
     * @param item the node
     * @return the size
     */
    @Nonnull
    public SizeD computeSize(@Nullable RenderContext context, @Nonnull Node2 item)
    {
        // Passes this style along with the item, so the view state can measure against this
        // style's settings.
        return getViewState().measureSizeIn(context, item, this);
    }

    /**
     * Gets the view state used to measure the node.
     * @return the view
     */
    @Override
    @Nonnull
    public final ShapeVisual getViewState()
    {
        return viewState;
    }

    /**
     * Creates the component with the specified context and node.
     * @param context the context
     * @param node the node
     * @return the component
     */
    @Nonnull
    public abstract JComponent createComponent(@Nonnull RenderContext context, @Nonnull Node2 node);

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
