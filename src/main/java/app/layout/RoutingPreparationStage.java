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
 * route, without bends when bends are not allowed or the edges are rerouted, with the collinear
 * bends dropped when straightening, cut at the corners when smoothing) and under
 * {@link PreparedDataKeys#SECONDARY} whether its ends may move. After the next layouter it puts
 * back what the keys held before.
 */
public class RoutingPreparationStage extends ChainLink {

	private boolean rerouteEdges = true;
	private boolean rerouteEdgeEnds = true;
	private boolean bendsAllowed = true;
	private boolean straightenEdges;
	private boolean smoothEdges;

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

	public void setStraightenEdges(boolean straightenEdges) {
		this.straightenEdges = straightenEdges;
	}

	public void setSmoothEdges(boolean smoothEdges) {
		this.smoothEdges = smoothEdges;
	}

	@Override
	public void layout(@Nonnull Graph graph) {
		Reader oldRoutes = graph.getDataProvider(PreparedDataKeys.PRIMARY);
		Reader oldEnds = graph.getDataProvider(PreparedDataKeys.SECONDARY);
		EdgeMap routes = graph.createEdgeMap();
		EdgeMap ends = graph.createEdgeMap();
		for (EdgeIterator it = graph.edges(); it.ok(); it.next()) {
			Edge e = it.edge();
			routes.set(e, prepare(graph.getRoute(e).toArray()));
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
			restore(graph, PreparedDataKeys.PRIMARY, oldRoutes);
			restore(graph, PreparedDataKeys.SECONDARY, oldEnds);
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
	Point[] prepare(Point[] route) {
		List<Point> points = new ArrayList<Point>();
		points.add(route[0]);
		if (bendsAllowed && !rerouteEdges) {
			for (int i = 1; i < route.length - 1; i++) {
				Point last = points.get(points.size() - 1);
				// a bend on the line from the point before it to the point after it adds nothing
				if (straightenEdges && collinear(last, route[i], route[i + 1])) {
					continue;
				}
				points.add(route[i]);
			}
		}
		points.add(route[route.length - 1]);
		if (smoothEdges && points.size() > 2) {
			// every bend gives way to the points a quarter of the way toward its neighbours
			List<Point> smooth = new ArrayList<Point>();
			smooth.add(points.get(0));
			for (int i = 1; i < points.size() - 1; i++) {
				Point p = points.get(i);
				smooth.add(between(p, points.get(i - 1), 0.25));
				smooth.add(between(p, points.get(i + 1), 0.25));
			}
			smooth.add(points.get(points.size() - 1));
			points = smooth;
		}
		return points.toArray(new Point[points.size()]);
	}

	private static boolean collinear(Point a, Point b, Point c) {
		double cross = (b.getX() - a.getX()) * (c.getY() - a.getY()) - (b.getY() - a.getY()) * (c.getX() - a.getX());
		return Math.abs(cross) < 1.0E-6 * Math.max(1, a.distanceTo(c.getX(), c.getY()));
	}

	private static Point between(Point from, Point to, double share) {
		return new Point(from.getX() + (to.getX() - from.getX()) * share, from.getY() + (to.getY() - from.getY()) * share);
	}
}
