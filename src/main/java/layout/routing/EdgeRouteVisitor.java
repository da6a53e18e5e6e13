package layout.routing;

import app.graph2.Edge;
import app.layout.Graph;

/**
 * Callbacks around the routing of edges.
 */
public interface EdgeRouteVisitor
{
    /**
     * Called before routing.
     *
     * @param graph
     *            The graph.
     * @param lookup
     *            Access to the layout data.
     */
    void beforeRouting(Graph graph, Lookup lookup);

    /**
     * Called for a single edge.
     *
     * @param graph
     *            The graph.
     * @param lookup
     *            Access to the layout data.
     * @param edge
     *            The edge.
     */
    void beforeEdge(Graph graph, Lookup lookup, Edge edge);

    /**
     * Called after routing.
     *
     * @param graph
     *            The graph.
     * @param lookup
     *            Access to the layout data.
     */
    void afterRouting(Graph graph, Lookup lookup);
}
