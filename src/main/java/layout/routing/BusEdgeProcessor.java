package layout.routing;

import app.layout.Graph;

import javax.annotation.Nonnull;

/**
 * Processes the edges of a bus.
 */
public interface BusEdgeProcessor
{
    /**
     * Processes the edges of the given bus.
     *
     * @param graph The graph that contains the bus.
     * @param bus The bus elements.
     * @param lookup Access to the layout data of nodes and edges.
     * @param editor Receives the results.
     */
    void processBusEdges(@Nonnull Graph graph, @Nonnull EdgeSection bus, @Nonnull Lookup lookup, @Nonnull GraphEditor editor);
}
