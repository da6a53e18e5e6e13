package app.view;

import java.awt.Graphics2D;

import javax.annotation.Nonnull;

import app.geometry.Bounds;

/**
 * Base {@link ViewportLimiter} whose {@link Painter painters} delegate to
 * {@link #paint(RenderContext, Graphics2D, Bounds, Object)}
 */
abstract class PaintCommand implements ViewportLimiter {

    /**
     * Creates a painter for the specified region and optional key
     *
     * @param viewport Viewport to route lookups against
     * @param localRegion Drawable region the painter occupies
     * @param context Contextual key that this is used for
     * @return Painter
     */
    @Override
    public final Painter route (RenderContext viewport, @Nonnull Bounds localRegion, Object context) {
        // Each route call allocates a new record holding the region and payload.
        return new PaintRecord(localRegion, context);
    }


    /**
     * Reuses a painter created by
     * {@link #route(RenderContext, app.geometry.Bounds, java.lang.Object)}
     * with the new region and key, or creates a new one if the painter is
     * of another type
     *
     * @param viewport Viewport that is calling the transition
     * @param delegate Initialized painter
     * @param targetRegion New region the painter occupies when rerouted
     * @param context New request target invoked for update
     * @return Rerouted instance of the initialized painter
     */
    @Override
    public final Painter routeFrom (RenderContext viewport, Painter delegate, @Nonnull Bounds targetRegion, Object context) {
        // A matching record is updated in place and returned, so the painter keeps its identity
        // and no new one is allocated. Any PaintRecord passes this check, including one created by
        // another PaintCommand; a reused record keeps painting through the command that created
        // it.
        if (delegate instanceof PaintRecord) {
            PaintRecord record = (PaintRecord)delegate;
            record.drawingBounds = targetRegion;
            record.payload = context;
            return record;
        }
        return route(viewport, targetRegion, context);
    }

  

    /**
     * Paints the payload into the given region of the target graphics object
     *
     * @param graphics Target graphics surface to paint the output content
     */
    protected abstract void paint (RenderContext context, Graphics2D graphics, Bounds drawingBounds, Object payload);

    /**
     * Provides a paint record instance that calls out
     * {@link #paint(RenderContext, Graphics2D, Bounds, Object)}
     * when painted
     */
    private class PaintRecord implements Painter {
        /**
         * The fields are mutable so routeFrom can re-target the record in place.
         */
        protected Bounds drawingBounds;
        protected Object payload;

        /**
         * Initializes the record using the drawing region and payload
         *
         * @param boundsSpec Drawable region
         * @param payload Target payload request instance
         */
        public PaintRecord (Bounds boundsSpec, Object payload) {
            this.drawingBounds = boundsSpec;
            this.payload = payload;
        }

        @Override
        public void paint (RenderContext context, Graphics2D graphics) {
            // The inner class holds its creating command and always paints through it.
            PaintCommand.this.paint(context, graphics, this.drawingBounds, this.payload);
        }
    }
}
