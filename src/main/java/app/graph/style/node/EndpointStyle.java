package app.graph.style.node;

import app.properties.DefaultValue;
import app.util.Attributes;
import app.util.Errors;
import app.view.Colour;
import app.view.Defaults;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Style of a line and its end shapes, painted by a {@link LineRenderer}. */
@Attributes(deprecated = false, nullable = false, required = true)
public class EndpointStyle implements FillStyle, EndpointStyleable, Cloneable {
    /** Gets or sets the fill color (default Black). */
    private Colour fill = new Colour(Defaults.BLACK);

    @Nullable
    @DefaultValue(classValue = Colour.class, stringValue = "Black")
    @Attributes(required = true, nullable = false)
    public final Colour getFill() { return this.fill; }

    @DefaultValue(classValue = Colour.class, stringValue = "Black")
    @Attributes(required = true, nullable = false)
    public final void setFill(@Nullable final Colour value) { this.fill = value; }

    /** Extra distance added around the line in hit tests (default 0). */
    private double length;

    /**
     * Read by LineRenderer as its hit-test tolerance; negative values shrink the test area.
     */
    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0.0)
    @Attributes(required = true, nullable = false)
    public final double getLength() { return this.length; }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0.0)
    @Attributes(required = true, nullable = false)
    public final void setLength(final double value) { this.length = value; }

    /** Start Anchor style. */
    private Arrow startStyle = Arrow.NONE;

    @Override
    @DefaultValue(classValue = Arrow.class, stringValue = "NONE")
    @Nonnull
    @Attributes(nullable = false, required = true)
    public final Arrow getStartStyle() { return this.startStyle; }

    @DefaultValue(classValue = Arrow.class, stringValue = "NONE")
    @Attributes(nullable = false, required = true)
    public final void setStartStyle(@Nonnull final Arrow value) {
        if (value == null) throw Errors.nullNamed("value");
        this.startStyle = value;
    }

    /** End Anchor style. */
    private Arrow endStyle = Arrow.NONE;

    @Override
    @DefaultValue(classValue = Arrow.class, stringValue = "NONE")
    @Nonnull
    @Attributes(nullable = false, required = true)
    public final Arrow getEndStyle() { return this.endStyle; }

    @DefaultValue(classValue = Arrow.class, stringValue = "NONE")
    @Attributes(nullable = false, required = true)
    public final void setEndStyle(@Nonnull final Arrow value) {
        if (value == null) throw Errors.nullNamed("value");
        this.endStyle = value;
    }

    /** Gets the renderer responsible for painting this element. */
    private final LineRenderer renderer;

    @Override
    public final LineRenderer getStyleProvider() { return this.renderer; }

    /** Initializes a new instance of EndpointStyle. */
    public EndpointStyle() { this(new LineRenderer()); }

    /** Initializes a new instance of EndpointStyle.
     * @param renderer Renderer used to paint the shape. */
    public EndpointStyle(@Nonnull final LineRenderer renderer) {
        if (renderer == null) throw Errors.nullNamed("renderer");
        this.renderer = renderer;
    }

    /**
     * Shallow copy: the clone shares the same LineRenderer and fill as the original.
     */
    @Override
    public EndpointStyle clone() {
        try {
            return (EndpointStyle) super.clone();
        } catch (final CloneNotSupportedException e) {
            throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
        }
    }
}
