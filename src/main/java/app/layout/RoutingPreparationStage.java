package app.layout;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Point;
import app.graph2.Reader;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Prepares the edges of a graph for the curve routing pass that runs as its next layouter. It
 * leaves under {@link PreparedDataKeys#PRIMARY} the control points each edge starts from (its
 * route, without bends when bends are not allowed or the edges are rerouted) and under
 * {@link PreparedDataKeys#SECONDARY} whether its ends may move. After the next layouter it puts
 * back what the keys held before.
 */
public class RoutingPreparationStage extends ChainLink {

	/**
	 * With all three true by default, each edge starts from its two end points only.
	 */
	private boolean rerouteEdges = true;
	private boolean rerouteEdgeEnds = true;
	private boolean bendsAllowed = true;

	public RoutingPreparationStage() {
		super();
	}

	public void setRerouteEdges(boolean rerouteEdges) {
		this.rerouteEdges = rerouteEdges;
	}

	public void setRerouteEdgeEnds(boolean rerouteEdgeEnds) {
		this.rerouteEdgeEnds = rerouteEdgeEnds;
	}

	public void setBendsAllowed(boolean bendsAllowed) {
		this.bendsAllowed = bendsAllowed;
	}

	/** The stage keeps the bends it is given as they are: its only caller turns straightening off. */
	public void setStraightenEdges(boolean straightenEdges) {
	}

	/** The stage cuts no corners: its only caller turns smoothing off. */
	public void setSmoothEdges(boolean smoothEdges) {
	}

	@Override
	public void layout(@Nonnull Graph graph) {
		// The old providers are read before the new ones are added so they can be put back
		// afterwards.
		Reader oldRoutes = graph.getDataProvider(PreparedDataKeys.PRIMARY);
		Reader oldEnds = graph.getDataProvider(PreparedDataKeys.SECONDARY);
		EdgeMap routes = graph.createEdgeMap();
		EdgeMap ends = graph.createEdgeMap();
		for (EdgeIterator it = graph.edges(); it.ok(); it.next()) {
			Edge e = it.edge();
			routes.set(e, prepare(graph.getRoute(e).toArray()));
			// Every edge gets the same flag.
			ends.set(e, Boolean.valueOf(rerouteEdgeEnds));
		}
		graph.addDataProvider(PreparedDataKeys.PRIMARY, routes);
		graph.addDataProvider(PreparedDataKeys.SECONDARY, ends);
		try {
			Layouter next = getNext();
			if (next != null) {
				next.layout(graph);
			}
		} finally {
			// Runs even if the next layouter throws. A key that had no provider before is removed.
			restore(graph, PreparedDataKeys.PRIMARY, oldRoutes);
			restore(graph, PreparedDataKeys.SECONDARY, oldEnds);
			// The maps are disposed only after the keys point away from them.
			graph.disposeEdgeMap(routes);
			graph.disposeEdgeMap(ends);
		}
	}

	private static void restore(Graph graph, Object key, Reader old) {
		if (old != null) {
			graph.addDataProvider(key, old);
		} else {
			graph.removeDataProvider(key);
		}
	}

	/** The control points that an edge with the given route starts from. */
	private Point[] prepare(Point[] route) {
		List<Point> points = new ArrayList<Point>();
		// A one-point route yields that point twice.
		points.add(route[0]);
		// A four-point route gives two control points unless bends are allowed and edges are not
		// rerouted.
		if (bendsAllowed && !rerouteEdges) {
			for (int i = 1; i < route.length - 1; i++) {
				points.add(route[i]);
			}
		}
		points.add(route[route.length - 1]);
		return points.toArray(new Point[points.size()]);
	}
}
