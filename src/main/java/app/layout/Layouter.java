package app.layout;

import javax.annotation.Nonnull;

/**
 * A layout algorithm: it computes new coordinates for the nodes, edges and labels of a layout graph
 * in place.
 */
public interface Layouter
{
    /**
     * The results are written into the given graph; nothing is returned.
     */
    void layout(@Nonnull Graph graph);
}
