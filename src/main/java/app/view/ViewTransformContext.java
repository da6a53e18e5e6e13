package app.view;

import java.awt.geom.AffineTransform;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.geometry.Bounds;
import app.geometry.Point;
import app.geometry.Transform;
import app.util.Marker;

/**
 * Indicates a transformational and contextual space that exists as a
 * wrapper for the underlying {@link Canvas} context
 */
@Deprecated
@Marker
public class ViewTransformContext implements RenderContext {
    private final Canvas             context;
    private       WeakEntryMap lookupCache;

    /**
     * Creates a new transform context wrapper from the context
     * @param context Context to wrap
     */
    public ViewTransformContext (@Nullable Canvas context) {
        this.context = context;
    }

    
    @Override
    public final <TLookup> TLookup lookup (Class<TLookup> key) {
        if (key == NodeAcceptor.class) {
            // The cache is created on the first NodeAcceptor lookup; later lookups return the same
            // instance.
            if (lookupCache == null) {
                lookupCache = new WeakEntryMap();
            }
            return (TLookup)lookupCache;
        } else if (key == ChangeListener.class) {
            return (TLookup)lookupCache;
        }
        // All other keys are delegated to the canvas; without a canvas the lookup returns null.
        TLookup next = null;
        if (context != null) {
            next = context.lookup(key);
        }
        return next;
    }


    @Override
    public final double getZoom () {
        // Without a canvas the zoom is 1, so the view transform reduces to a translation by the
        // origin.
        return context != null ? context.getZoom() : 1.0d;
    }


    @Override
    public final double getScale () {
        // Without a canvas this returns the fixed fallback scale.
        double scale = 3.0d;
        if (context != null) {
            scale = context.getRenderContext().getScale();
        }
        return scale;
    }


    /**
     * Gets {@link Canvas} context we are using to transform
     */
    @Override
    public final Canvas getCanvas () {
        return context;
    }

    
    @Override
    @Nonnull
    public final Bounds getViewBounds () {
        // The view bounds are always Bounds.INFINITE and do not follow the canvas.
        return Bounds.INFINITE;
    }

    /**
     * Gets the inverse of the view transform
     * @return Inverted view transform
     */
    @Override
    public final AffineTransform getModelTransform () {
        // Inverts the view transform alone, without the device transform.
        return Transform.invert(buildViewTransform());
    }
   

    @Override
    public final AffineTransform getViewTransform() {
        // Inverts the full transform, device transform included.
        return Transform.invert(getPaintTransform());
    }

    /**
     * Builds a view transform that transforms the content from model coordinates
     * to view coordinates based on {@link Canvas#getViewPoint()}
     * @return Output transform that converts model to view coordinates
     */
    private AffineTransform buildViewTransform () {
        double zoom = getZoom();
        double x, y;
        Point pos;
        if (context != null) {
            pos = context.getViewPoint();
        } else {
            pos = Point.ORIGIN;
        }
        x = pos.x;
        y = pos.y;
        // Scales by zoom and translates so the view point maps to the origin: with zoom 2 and view
        // point (10, 5), model (10, 5) maps to (0, 0) and (11, 5) to (2, 0).
        return new AffineTransform(zoom, 0.0d, 0.0d, zoom, -x * zoom, -y * zoom);
    }

    /**
     * Builds the full transform that includes the {@link #getDeviceTransform() device transform}
     * and {@link #buildViewTransform()} combined transform
     * @return Full device to view coordinate transform
     */
    private AffineTransform buildFullTransform () {
        AffineTransform combined = new AffineTransform(getDeviceTransform());
        // concatenate applies the view transform to a point first and the device transform after
        // it.
        combined.concatenate(buildViewTransform());
        return combined;
    }

    /**
     * Gets the device transform of the context using {@link Canvas#getDeviceTransform()}
     * or the identity transform without a context
     */
    @Override
    public final AffineTransform getDeviceTransform () {
        return (context != null) ? context.getDeviceTransform() : Transforms.identity();
    }
    
    @Override
    public final AffineTransform getPaintTransform () {
        // Build full transform
        return buildFullTransform();
    }   

    /**
     * Converts the point provided using the full transform
     *
     * @param point Point to convert
     */
    @Override
    @Nonnull
    public final Point toModelPoint (@Nonnull Point point) {
        // Applies the combined device and view transform as built, without inverting it.
        AffineTransform fullTransform = buildFullTransform();
        return Transform.transform(fullTransform, point);
    }

    /**
     * Converts the point provided using the view transform
     *
     * @param viewCoordinate Coordinate to convert
     *
     * @return transformed coordinate
     */
    @Override
    @Nonnull
    public final Point toViewPoint (@Nonnull Point viewCoordinate) {
        // Applies only the view transform; the device transform is left out.
        AffineTransform viewTransform = buildViewTransform();
        return Transform.transform(viewTransform, viewCoordinate);
    }

    /**
     * Uses the context {@link Canvas#toDeviceCoordinates(Point)} method
     * to convert to device coordinates; without a context the point is returned unchanged
     *
     * @param modelCoordinate Source coordinate to convert to device coordinates
     *
     * @return Device coordinate, transformed from the {@code source} model coordinates
     */
    @Override
    @Nonnull
    public final Point toDevicePoint (@Nonnull Point modelCoordinate) {
        Point result = modelCoordinate;
        if (context != null) {
            result = context.toDeviceCoordinates(modelCoordinate);
        }
        return result;
    }

  
}
