package app.graph.style.node;

import app.util.Errors;
import app.view.Colour;

import javax.annotation.Nonnull;

/**
 * An edge style that draws the edge as a curve bowed to one side of the line between its ports.
 * The curvature is a fraction of the distance between the ports, or an absolute offset when the
 * style is not normalized; an interactive style offers a handle that drags the curvature.
 */
public class Connector implements FillStyle, EndpointStyleable, Cloneable {

    private final CurvedConnectorTool renderer;
    /**
     * With normalized on, 0.25 bows the curve out by a quarter of the distance between the ports:
     * ports 200 apart give 50. With it off, the same number is an absolute offset of 0.25.
     */
    private double curvature = 0.25;
    private boolean normalized = true;
    private boolean interactive = true;
    private Colour stroke = Colour.preset08();
    private Arrow startStyle = Arrow.NONE;
    private Arrow endStyle = Arrow.NONE;

    public Connector() {
        this(new CurvedConnectorTool());
    }

    public Connector(@Nonnull CurvedConnectorTool renderer) {
        // The renderer is final and handed out as the style provider, so it is set only here and
        // never replaced.
        if (renderer == null) throw Errors.nullNamed("renderer");
        this.renderer = renderer;
    }

    /**
     * How far the curve bows away from the line between the ports.
     */
    public final double getCurvature() {
        return curvature;
    }

    public final void setCurvature(double value) {
        this.curvature = value;
    }

    /**
     * Whether the curvature is a fraction of the distance between the ports.
     */
    public final boolean isNormalized() {
        return normalized;
    }

    public final void setNormalized(boolean value) {
        this.normalized = value;
    }

    /**
     * Whether the curve offers a handle that changes the curvature.
     */
    public final boolean isInteractive() {
        return interactive;
    }

    public final void setInteractive(boolean value) {
        this.interactive = value;
    }

    @Nonnull
    public final Colour getStroke() {
        return stroke;
    }

    public final void setStroke(@Nonnull Colour value) {
        this.stroke = value;
    }

    @Override
    @Nonnull
    public final Arrow getStartStyle() {
        return startStyle;
    }

    /**
     * Arrows are checked for null. NONE, not null, stands for no arrow.
     */
    public final void setStartStyle(@Nonnull Arrow value) {
        if (value == null) throw Errors.nullNamed("value");
        this.startStyle = value;
    }

    @Override
    @Nonnull
    public final Arrow getEndStyle() {
        return endStyle;
    }

    public final void setEndStyle(@Nonnull Arrow value) {
        if (value == null) throw Errors.nullNamed("value");
        this.endStyle = value;
    }

    @Override
    @Nonnull
    public final StyleProvider getStyleProvider() {
        return renderer;
    }

    /**
     * super.clone copies fields by reference. The copy shares the renderer, the stroke colour and
     * the arrows with this style, so a change to a shared object shows in both.
     */
    @Override
    public Connector clone() {
        try {
            return (Connector) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
