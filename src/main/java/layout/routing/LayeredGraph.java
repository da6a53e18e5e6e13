package layout.routing;

import app.layout.Graph;

import javax.annotation.Nonnull;

/**
 * The node placer of the layered layouter ({@link LayoutConstants}): it sets the coordinates of
 * the nodes of a layering whose layers are ordered.
 */
public interface LayeredGraph {

    /**
     * Sets the coordinates along the layering: each layer lies below the one before it, at least
     * the layer distance apart.
     */
    void assignLayerCoordinates(@Nonnull Graph graph, @Nonnull Lookup lookup, @Nonnull EdgeSection layers,
            double layerDistance);

    /**
     * Sets the coordinates along each layer, keeping the order of the layer and the gaps that the
     * spacing phase measures between neighbours.
     */
    void assignSequenceCoordinates(@Nonnull Graph graph, @Nonnull Lookup lookup, @Nonnull EdgeSection layers,
            @Nonnull OrderingPhase spacing);
}
