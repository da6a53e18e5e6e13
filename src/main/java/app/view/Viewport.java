package app.view;

import app.binding.Lookup;

import javax.annotation.Nullable;

/**
 * Provides the zoom, the scale and the canvas of the current view.
 */
public interface Viewport extends Lookup {
    /**
     * Shared default created once when the interface is initialised.
     */
    Viewport DEFAULT = ContextFactory.createDefaultContext();

    /**
     * Returns the zoom for this <code>Viewport</code>.
     */
    double getZoom();

    double getScale();

    /**
     * Gets the canvas, if any.
     */
    @Nullable
    Canvas getCanvas();

    static Viewport withZoom(Canvas canvas, double zoom) {
        // An angle of -1.0 is passed for both convenience factories.
        return withZoomAndAngle(canvas, zoom, -1.0);
    }

    static Viewport forContext(Canvas canvas) {
        // Uses a zoom of 0.0.
        return withZoomAndAngle(canvas, 0.0, -1.0);
    }

    static Viewport withZoomAndAngle(Canvas canvas, double zoom, double angle) {
        return ContextFactory.createContext(canvas, zoom, angle);
    }

}
