package layout.routing;

import app.layout.Graph;

/**
 * Routes the edges of a graph.
 */
public interface EdgeRouter {
    /**
     * Routes the edges of the specified graph.
     * 
     * @param graph the routed graph.
     * @param edgePositions a {@link Lookup} for the node and edge information.
     * @param leftSection the section to the left.
     * @param rightSection the section to the right.
     */
    void route(Graph graph, Lookup edgePositions, EdgeSection leftSection, EdgeSection rightSection);
}
