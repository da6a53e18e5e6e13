package app.graph.style.node;

import app.binding.Lookup;
import app.graph.Node;
import app.util.ApiFlags;
import app.view.Brush;
import app.view.HitTester;
import app.view.NodeGeometry;
import app.view.Handler;
import app.view.input.PopupFilter;

import javax.annotation.Nonnull;

/**
 * Hands out the rendering, geometry, input and lookup views for a node. Each method takes the
 * viewport node and the node's style data.
 */
public interface RenderState {

    /**
     * Returns the clipper used when drawing this node.
     */
    public @Nonnull
    Clipper getClipper(
        @Nonnull final Node node,
        @Nonnull final RenderNode data
    );

    /**
     * Returns the brush that creates and updates painters for this node.
     */
    public @Nonnull @ApiFlags(nullable = false, required = true)
    Brush getBrush(
        @Nonnull final Node node,
        @Nonnull final RenderNode data
    );


    public @Nonnull @ApiFlags(nullable = false, required = true)
    NodeGeometry getGeometry(
        @Nonnull final Node node,
        @Nonnull final RenderNode data
    );


    public @Nonnull @ApiFlags(nullable = false, required = true)
    Handler getHandler(
        @Nonnull final Node node,
        @Nonnull final RenderNode data
    );


    public @Nonnull @ApiFlags(nullable = false, required = true)
    HitTester getHitTester(
        @Nonnull final Node node,
        @Nonnull final RenderNode data
    );


    public @Nonnull @ApiFlags(nullable = false, required = true)
    PopupFilter getPopupFilter(
        @Nonnull final Node node,
        @Nonnull final RenderNode data
    );


    /**
     * Returns the lookup for further services of this node.
     */
    public @Nonnull @ApiFlags(nullable = false, required = true)
    Lookup getLookup(
        @Nonnull final Node node,
        @Nonnull final RenderNode data
    );


}
