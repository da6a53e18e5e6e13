package app.geometry.solver;

/**
 * The two switches an {@link EdgeRouter} takes from the layout it routes for: whether a routing
 * run frames the routed area by a temporary group node, and whether the labels of the routed
 * edges are placed afterwards (the router's {@link StyleOptions} keep them as visible and locked).
 */
interface RouteOptions {

	boolean getSpacingMode();

	boolean getMinimumLength();
}
