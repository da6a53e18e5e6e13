/*
 * Routes edges with an OrganicEdgeRouter. routeEdge temporarily registers the given edge set under
 * the affected-edges key of the route's owner graph, runs the layout, then puts back any provider
 * that was there before. configure does nothing.
 */
package app.geometry.solver;

import app.layout.Graph;
import app.layout.Layouter;
import app.bus.routing.OrganicEdgeRouter;
import app.graph2.Reader;

class DefaultRouter implements RouteStrategy {
	private final OrganicEdgeRouter layout;

	DefaultRouter() {
		layout = new OrganicEdgeRouter();
	}
	
	@Override
	public void configure(StyleOptions route) {
		// nothing to do
	}

	@Override
	public void routeEdge(StyleOptions route, Reader edges) {
		Graph graph = route.getOwner();
		Reader old = graph.getDataProvider(OrganicEdgeRouter.affectedEdgesKey);
		graph.addDataProvider(OrganicEdgeRouter.affectedEdgesKey, edges);
		layout.layout(graph);
		graph.removeDataProvider(OrganicEdgeRouter.affectedEdgesKey);
		if ( old != null )
			graph.addDataProvider( OrganicEdgeRouter.affectedEdgesKey, old );
	}

	@Override
	public Layouter getLayout() {
		return layout;
	}
}
