/*
 * Exposes a route's edges as a set and an iterator, plus its end nodes, and takes a route and edge
 * costs.
 */
package app.graph.cluster;

import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Node2;

interface RouteResult extends EmbeddingAlgorithm {

	public ElementSet getEdges();
	public EdgeIterator getEdgeIterator();
	public void setRoute(CrossingMinimizer route);
	public void setCosts(EdgeMap criticalEdges);
	public Node2 getLastNode();
	public Node2 getFirstNode();
}
