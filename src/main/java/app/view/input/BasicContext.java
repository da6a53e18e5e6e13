/*
 * Provides a fixed tool context: a canvas, an input mode returned as its state, and a lookup that
 * answers every type query. Zoom and scale are read from the canvas each time they are asked for,
 * with constants when there is no canvas.
 */
package app.view.input;

import app.binding.Lookup;
import app.view.Canvas;

import app.util.Errors;

class BasicContext implements ToolContext {
    private final Canvas view;
    /**
     * Returned by getState; lookup never consults it.
     */
    private final InputMode lookup;
    private final Lookup defaultLookups;

    public BasicContext(Canvas view) {
        this(view, null, Lookup.EMPTY);
    }

    /**
     * defaultLookups may not be null, while the view and the input mode may be.
     */
    public BasicContext(Canvas view, InputMode lookup, Lookup defaultLookups) {
        if (defaultLookups == null) {
            throw Errors.illegalNamed("lookup", "lookup cannot be null, use Lookups.Empty instead.");
        }
        this.view = view;
        this.lookup = lookup;
        this.defaultLookups = defaultLookups;
    }

    @Override
    public final Canvas getCanvas() {
        return view;
    }

    @Override
    public final InputMode getState() {
        return lookup;
    }

    @Override
    public <TLookup> TLookup lookup(Class<TLookup> type) {
        return defaultLookups.lookup(type);
    }

    @Override
    public final double getZoom() {
        // Without a canvas, the zoom falls back to 1.0 and the hit test radius to 3.0.
        return this.getCanvas() != null ? this.getCanvas().getZoom() : 1.0D;
    }

    @Override
    public final double getScale() {
        // Converts the canvas hit-test radius into world units: radius 3.0 at zoom 2.0 gives 1.5.
        return this.getCanvas() != null ? this.getCanvas().getHitTestRadius() / this.getCanvas().getZoom() : 3.0D;
    }
}
