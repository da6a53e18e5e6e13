package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.GraphNode;
import app.geometry.Bounds;
import app.geometry.Point;

/**
 * Allows looking up model elements by location, for example by row and column within a chart.
 *
 */
public interface CellLookup
{
    /**
     * Gets the model element at the point on screen.
     *
     * @param model
     *            Context of the tool performing the lookup.
     * @param pt
     *            Point reported by mouse events.
     *
     * @return Model element at the point.
     */
    @Nullable
    public GraphNode cellAt(@Nonnull final ToolContext model, @Nonnull final Point pt);

    /**
     * Gets the model elements within the rectangle.
     *
     * @param model
     *            Context of the tool performing the lookup.
     * @param rect
     *            Rectangle used to filter cells by their geometry.
     *
     * @return Model elements within the rectangle.
     */
    @Nonnull
    public Iterable<GraphNode> cellsOf(@Nonnull final ToolContext model, @Nonnull final Bounds rect);
}
