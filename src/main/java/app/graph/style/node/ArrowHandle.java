package app.graph.style.node;

import app.binding.style.ShapeRendererBase;
import app.geometry.Path;
import app.geometry.Sample;
import app.view.Colour;

import javax.annotation.Nullable;

/**
 * Draws a {@link ShapeOptions} edge: the segments from the source port through the bends to the
 * target port, with the bends smoothed by the style's smoothness, the style's pen and arrows.
 */
public class ArrowHandle extends ShapeRendererBase<ShapeOptions> {

    @Nullable
    private EdgePaths.Sampler sampler;

    public ArrowHandle() {
        super(ShapeOptions.class);
    }

    @Override
    protected Path buildBaseShape() {
        return EdgePaths.polyline(getScene());
    }

    @Override
    protected void updateLayout() {
        super.updateLayout();
        // The sampler is rebuilt after each layout update so it matches the current outline.
        // Without an outline it stays null, every sample is null and the count is 0.
        this.sampler = this.outline != null ? new EdgePaths.Sampler(this.outline) : null;
    }

    /**
     * The smoothing length of the bends.
     */
    @Override
    protected double getInset() {
        // Bends are smoothed over the style's smoothness length.
        return getStyle().getSmoothness();
    }

    @Override
    @Nullable
    public Sample createShape(final double ratio) {
        return this.sampler != null ? this.sampler.sampleAtX(ratio) : null;
    }

    @Override
    @Nullable
    public Sample createShapeFor(final int index, final double ratio) {
        return this.sampler != null ? this.sampler.sampleAt(index, ratio) : null;
    }

    @Override
    public int getCount() {
        return this.sampler != null ? this.sampler.count() : 0;
    }

    @Override
    protected Colour getStrokeSpec() {
        // The stroke colour comes from the style's fill.
        return getStyle().getFill();
    }

    @Override
    protected Arrow getPlacementB() {
        // Placement B is the start arrow and placement A the end arrow; swapping them reverses the
        // arrows.
        return getStyle().getStartStyle();
    }

    @Override
    protected Arrow getPlacementA() {
        return getStyle().getEndStyle();
    }
}
