package app.bus.routing;

import app.graph2.ElementSet;
import app.layout.Graph;

/**
 * Sorts edges by their routing penalty.
 *
 */
class EdgeSorter
{

	Graph edgeKeys;
	OrthogonalRouterLayouter router;
	private ElementSet edgeList;
	
	public EdgeSorter(Graph routerData, ElementSet edges, OrthogonalRouterLayouter router)
	{
		edgeKeys =  routerData;
		this.router = router;
		edgeList = edges;
		
	}
	
	/**
	 * Gets a sorted ElementSet of Edges
	 * @return The Sorted Edges
	 */
	public ElementSet getSortedEdges()
	{
		EdgeOrderComparator comparator = new EdgeOrderComparator (edgeKeys, router);
		
		// Sorts a fresh copy, so the set given to the constructor keeps its order. Each call
		// builds a new comparator and a new set.
		ElementSet edges = new ElementSet( edgeList );
		edges.sort( comparator );
		
		return edges;
	}
}
