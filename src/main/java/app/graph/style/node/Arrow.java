package app.graph.style.node;

import app.binding.Component2;
import app.geometry.Point;
import app.properties.Binding;
import app.view.Brush;
import app.view.Geometry2;

import javax.annotation.Nonnull;

/**
 * An arrowhead at one end of an edge: its size along the edge and the brush and bounds that draw
 * it between two points of the edge path.
 */
@Binding(converter = LegacyStringConverter.class)
public interface Arrow {

    /** No arrowhead. */
    Arrow NONE = ArrowHeadPresets.noHead();

    /** No arrowhead, under the name "None" that arrow defaults give it. */
    static Arrow getNone() {
        // This always returns the NONE instance, so NONE and "None" can be compared by identity.
        return NONE;
    }

    /** A filled circle. */
    Arrow CIRCLE_ARROW = ArrowHeadPresets.circleHead();

    /** A filled triangle. */
    Arrow TRIANGLE_ARROW = ArrowHeadPresets.triangleHead();

    /**
     * The distance by which the edge path is cut short at this end.
     */
    double getInset();

    /**
     * The length of the arrowhead along the edge.
     */
    double getLength();

    /**
     * The brush that draws the arrowhead at the given end of the edge, pointing from
     * {@code localEnd1} to {@code localEnd2}.
     */
    @Nonnull
    Brush createRenderer(Component2 edge, boolean start, @Nonnull Point localEnd1, @Nonnull Point localEnd2);

    /**
     * The bounds of the arrowhead at the given end of the edge.
     */
    @Nonnull
    Geometry2 createGeometry(Component2 edge, boolean start, @Nonnull Point localEnd1, @Nonnull Point localEnd2);
}
