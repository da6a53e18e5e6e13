package app.view;

import app.geometry.Bounds;
import app.geometry.Point;

import java.awt.geom.AffineTransform;

import javax.annotation.Nonnull;

/**
 * Provides the transforms and coordinate conversions of the current rendering.
 */
public interface RenderContext extends Viewport
{

    /**
     * Determines the area that is currently viewed.
     * 
     * @return actual value.
     */
    @Nonnull
    public Bounds getViewBounds();

    /**
     * Returns the model transformation.
     * 
     * @return a non-null {@link AffineTransform} instance.
     */
    @Nonnull
    public AffineTransform getModelTransform();

    /**
     * Returns the view transformation.
     * 
     * @return a non-null {@link AffineTransform} instance.
     */
    @Nonnull
    public AffineTransform getViewTransform();

    /**
     * Returns the device transformation.
     * 
     * @return a non-null {@link AffineTransform} instance.
     */
    @Nonnull
    public AffineTransform getDeviceTransform();

    /**
     * Gets the transform to be applied on the Graphics instance in order to paint in the current context.
     * 
     * @return a non-null {@link AffineTransform} instance.
     */
    @Nonnull
    public AffineTransform getPaintTransform();

    /**
     * Converts the given point to model coordinates.
     * 
     * @param point to convert.
     * @return converted Point.
     */
    @Nonnull
    public Point toModelPoint(@Nonnull Point point);

    /**
     * Converts the given point to view coordinates.
     * 
     * @param point to convert.
     * @return converted Point.
     */
    @Nonnull
    public Point toViewPoint(@Nonnull Point point);

    /**
     * Converts the given point to device coordinates.
     * 
     * @param point to convert.
     * @return converted Point.
     */
    @Nonnull
    public Point toDevicePoint(@Nonnull Point point);

    /**
     * The transform from world to intermediate coordinates: world coordinates scaled by the zoom,
     * without the translation of the view.
     */
    @Nonnull
    public default AffineTransform getIntermediateTransform()
    {
        return AffineTransform.getScaleInstance(getZoom(), getZoom());
    }

    /**
     * Converts a world point to intermediate coordinates (scaled by the zoom).
     */
    @Nonnull
    public default Point toIntermediateCoordinates(@Nonnull Point point)
    {
        return Point.multiply(point, getZoom());
    }

    /**
     * @param source the painter
     * @param value the value passed along with the painter
     */
    public default void applyStyle(Painter source, Renderable value)
    {
        // Forwards this context, the painter and the value to Factory, so implementations
        // inherit the behaviour without overriding it.
        Factory.fireValueEvent(this, source, value);
    }

    /**
     * @param target the painter
     */
    public default void applyStyle(Painter target)
    {
        // Forwards only the painter, without a value, to Factory.fireNodeEvent.
        Factory.fireNodeEvent(this, target);
    }

    /**
     * @param source the painter
     * @param value the value passed along with the painter
     */
    public default void clearStyle(Painter source, Renderable value)
    {
        // Has the same signature as the two-argument applyStyle but goes to
        // Factory.fireNodeValueEvent.
        Factory.fireNodeValueEvent(this, source, value);
    }
}
