package app.geometry.solver;

import lib.graph.core.layout.Graph;
import app.layout.Layouter;
import app.bus.routing.OrganicEdgeRouter;
import app.graph2.Reader;

class DefaultRouter implements RouteStrategy {
	private final OrganicEdgeRouter layout;

	DefaultRouter() {
		layout = new OrganicEdgeRouter();
	}
	
	@Override
	public void configure(RoutingContext route) {
		// nothing to do
	}

	@Override
	public void routeEdge(RoutingContext route, Reader edges) {
		Graph graph = route.getGraph();
		// The previous affected-edges reader is saved so it can be restored after routing. If none
		// existed, the key is left removed.
		Reader old = graph.get(OrganicEdgeRouter.affectedEdgesKey);
		graph.set(OrganicEdgeRouter.affectedEdgesKey, edges);
		layout.route(graph);
		graph.remove(OrganicEdgeRouter.affectedEdgesKey);
		if ( old != null )
			graph.set( OrganicEdgeRouter.affectedEdgesKey, old );
	}

	@Override
	public Layouter getLayout() {
		return layout;
	}
}
