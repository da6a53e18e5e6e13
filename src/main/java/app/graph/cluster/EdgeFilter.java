/*
 * Declares two acceptance tests, one taking a Diagram and one taking a Graph.
 */
package app.graph.cluster;

import app.graph2.Graph;

interface EdgeFilter {
    boolean acceptsNode(Diagram diagram);
    
    boolean acceptsEdge(Graph network);
}
