/*
 * Routes nothing and reports no layouter, so applyRoute hands the heuristic a null layout.
 */
package app.geometry.solver;

import app.layout.Layouter;
import app.graph2.Reader;

class NoOpRouter implements RouteStrategy {
	
	@Override
	public void configure(StyleOptions route) {
		// nothing to do
	}
	@Override
	public void routeEdge(StyleOptions route, Reader edges) {
		// nothing to do
	}
	@Override
	public Layouter getLayout() {
		return null;
	}	
}
