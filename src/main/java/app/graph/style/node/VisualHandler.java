package app.graph.style.node;

import app.binding.Binding;
import app.binding.Lookup;
import app.geometry.SizeD;
import app.util.Attributes;
import app.view.Brush;
import app.view.Geometry2;
import app.view.Handler;
import app.view.input.HitTester2;
import app.view.input.PopupFilter;

import javax.annotation.Nonnull;

/**
 * Creates the visual and interaction parts for a node and its style.
 */
public interface VisualHandler {

    /**
     * Returns the preferred size for the node and style.
     *
     * @param node The node
     * @param style The style that delivers the desired size
     * @return The desired size of the node
     */
    @Nonnull
    SizeD measure(@Nonnull Binding node, @Nonnull NodeView style);

    /**
     * Creates the brush for the node with the given style.
     * @param node The node
     * @param arrowHead The style
     * @return the brush
     */
    @Nonnull
    @Attributes(required = true, nullable = false)
    Brush createEditor(@Nonnull Binding node, @Nonnull NodeView arrowHead);

    /**
     * Creates the handle for the node with the given style.
     * @param node The node
     * @param arrowHead The style
     * @return the handle
     */
    @Nonnull
    @Attributes(required = true, nullable = false)
    Geometry2 createHandle(@Nonnull Binding node, @Nonnull NodeView arrowHead);

    /**
     * Creates the drag handler for the node with the given style.
     * @param node The node
     * @param arrowHead The style
     * @return the drag handler
     */
    @Nonnull
    @Attributes(required = true, nullable = false)
    Handler createDrag(@Nonnull Binding node, @Nonnull NodeView arrowHead);

    /**
     * Creates the hit tester for the node with the given style.
     * @param node The node
     * @param arrowHead The style
     * @return the hit tester
     */
    @Nonnull
    @Attributes(required = true, nullable = false)
    HitTester2 createMove(@Nonnull Binding node, @Nonnull NodeView arrowHead);


    /**
     * Creates the filter for the node with the given style.
     * @param node The node
     * @param arrowHead The style
     * @return the filter
     */
    @Nonnull
    @Attributes(required = true, nullable = false)
    PopupFilter createResize(@Nonnull Binding node, @Nonnull NodeView arrowHead);


    /**
     * Creates the lookup for the node with the given style.
     * @param node The node
     * @param arrowHead The style
     * @return the lookup
     */
    @Nonnull
    @Attributes(required = true, nullable = false)
    Lookup createSelect(@Nonnull Binding node, @Nonnull NodeView arrowHead);
}
