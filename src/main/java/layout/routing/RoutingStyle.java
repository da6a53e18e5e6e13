package layout.routing;

import app.layout.Link;

import javax.annotation.Nonnull;

/**
 * How the edges of one edge descriptor are routed: the style of the edge itself and the styles
 * of its special parts (target side, port sides and the middle segment).
 */
public class RoutingStyle {

    private EdgeStyle edgeStyle;
    private EdgeStyle targetStyle;
    private EdgeStyle sourcePortStyle;
    private EdgeStyle targetPortStyle;
    private EdgeStyle middleStyle;
    /**
     * Fixed at construction: there is no setter, and copy() passes it on.
     */
    private final boolean curveShortcuts;
    /**
     * Both ends keep their ports unless a constraint is set.
     */
    private Link startConstraint = Link.KEEP_PORT;
    private Link endConstraint = Link.KEEP_PORT;

    /**
     * Creates a routing style whose parts all use the given style.
     */
    public RoutingStyle(@Nonnull EdgeStyle style, boolean curveShortcuts) {
        // All five parts start out sharing one style; later setters change only their own part.
        this.edgeStyle = style;
        this.targetStyle = style;
        this.sourcePortStyle = style;
        this.targetPortStyle = style;
        this.middleStyle = style;
        this.curveShortcuts = curveShortcuts;
    }

    @Nonnull
    public RoutingStyle copy() {
        // The constructor gives every part edgeStyle, and the lines below then overwrite them, so
        // the copy matches field for field; the style objects themselves are shared.
        RoutingStyle copy = new RoutingStyle(edgeStyle, curveShortcuts);
        copy.targetStyle = targetStyle;
        copy.sourcePortStyle = sourcePortStyle;
        copy.targetPortStyle = targetPortStyle;
        copy.middleStyle = middleStyle;
        copy.startConstraint = startConstraint;
        copy.endConstraint = endConstraint;
        return copy;
    }

    public boolean isCurveShortcuts() {
        return curveShortcuts;
    }

    @Nonnull
    public EdgeStyle getEdgeStyle() {
        return edgeStyle;
    }

    /**
     * Changes only the edge's own style; the target, port and middle parts keep theirs.
     */
    public void setEdgeStyle(@Nonnull EdgeStyle style) {
        this.edgeStyle = style;
    }

    @Nonnull
    public EdgeStyle getTargetStyle() {
        return targetStyle;
    }

    @Nonnull
    public EdgeStyle getSourcePortStyle() {
        return sourcePortStyle;
    }

    @Nonnull
    public EdgeStyle getTargetPortStyle() {
        return targetPortStyle;
    }

    @Nonnull
    public EdgeStyle getMiddleStyle() {
        return middleStyle;
    }

    public void setTargetStyle(@Nonnull EdgeStyle style) {
        this.targetStyle = style;
    }

    public void setSourcePortStyle(@Nonnull EdgeStyle style) {
        this.sourcePortStyle = style;
    }

    public void setTargetPortStyle(@Nonnull EdgeStyle style) {
        this.targetPortStyle = style;
    }

    public void setMiddleStyle(@Nonnull EdgeStyle style) {
        this.middleStyle = style;
    }

    /** Whether the source end keeps its port or may move along its node (ORGANIC). */
    @Nonnull
    public Link getStartConstraint() {
        return startConstraint;
    }

    public void setStartConstraint(@Nonnull Link constraint) {
        this.startConstraint = constraint;
    }

    /** Whether the target end keeps its port or may move along its node (ORGANIC). */
    @Nonnull
    public Link getEndConstraint() {
        return endConstraint;
    }

    public void setEndConstraint(@Nonnull Link constraint) {
        this.endConstraint = constraint;
    }
}
