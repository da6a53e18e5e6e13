package app.geometry.solver;

import app.graph2.CachedState;
import app.graph2.Node2;
import app.layout.Layouter;

/**
 * The settings of a partial edge routing run that {@link EdgeRouter} is built from and routes
 * with: the caller hands it in; nothing in the library creates one.
 */
interface Heuristic extends RouteOptions {

	/** The key under which the router registers the edges to route: the key the strategies' routers read. */
	Object HEURISTIC_KEY = FieldNames.DEFAULT_KEY;

	/** Whether both ends of an edge keep their present geometry (else labels or candidates give them). */
	boolean isFixedPorts();

	/** The run's state; routing is skipped once it is asked to stop. */
	CachedState getSelector();

	/**
	 * The routing style of the run. LayoutFactory.createRouteStrategy maps such a style value to a
	 * strategy, and leaves the edges as they are for a value it does not know.
	 */
	EdgeRoutingStyle getStyle();

	/** Whether the routes are compact (the router's StyleOptions keep it as frozen). */
	boolean isStrict();

	/** The grid spacing of the routes; 0 or less for none. */
	double getPenalty();

	/** The node whose id becomes the parent id of the temporary group node; null for none. */
	Node2 getAnchorNode();

	/** The time limit of a run in milliseconds. */
	long getSeed();

	/** Receives the layouter of the strategy that routes (null for a strategy without one). */
	void setLayout(Layouter layout);
}
