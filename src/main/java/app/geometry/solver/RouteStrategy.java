/*
 * Configure from route options, route a marked edge set, expose the layouter used.
 */
package app.geometry.solver;

import app.layout.Layouter;
import app.graph2.Reader;

interface RouteStrategy {
	
	void configure(StyleOptions route);
	
	void routeEdge(StyleOptions route, Reader edges);
	
	Layouter getLayout();

}
