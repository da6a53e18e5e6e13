package app.layout;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.Point;
import app.graph2.Reader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The curve routing engine: it gives the marked edges of a graph new control points, which a curve
 * edge style draws as a smooth curve. A rerouted edge leaves its source straight out of the side
 * of its port for the first segment length, enters its target likewise for the last segment
 * length, and turns around the nodes (and the label boxes) in its way at the node-to-edge
 * distance; edges between the same two nodes keep the edge-to-edge distance between their middles,
 * and an edge whose target lies behind the side it leaves makes a U-turn. The per-edge and per-node
 * values come from the overridable hooks.
 */
public abstract class CurveRoutingAlgorithm {

	/** The connection style that keeps the port of an edge end where it is (see {@link #getSide}). */
	private static final byte KEEP_PORT = 0;

	private static final double EPS = 1.0E-6;

	/** The graph whose edges are routed. */
	protected final Graph graph;

	/**
	 * Insertion order fixes the order in which applyRouting writes the routes; marking an edge
	 * twice has no effect.
	 */
	private Set<Edge> markedEdges = new LinkedHashSet<Edge>();
	private final Map<Edge, List<Point>> routes = new HashMap<Edge, List<Point>>();
	private List<double[]> labelBoxes = new ArrayList<double[]>();
	private Reader nodeBounds;
	private Reader nodeCosts;

	protected CurveRoutingAlgorithm(@Nonnull Graph graph) {
		this.graph = graph;
	}

	/** Forgets the marks, the routes and the node data of an earlier run. */
	protected void initialize() {
		markedEdges = new LinkedHashSet<Edge>();
		routes.clear();
		labelBoxes = new ArrayList<double[]>();
		nodeBounds = null;
		nodeCosts = null;
	}

	/** Marks an edge to be routed; an edge that is not routable stays unmarked. */
	protected void markEdge(@Nonnull Edge edge) {
		if (isRoutableEdge(edge)) {
			markedEdges.add(edge);
		}
	}

	/** Collects the label boxes the routes keep clear of: the nodes' labels and the unmarked edges' labels. */
	protected void prepareRerouting() {
		// Reads the marks, so it must run after markEdge. Labels of marked edges are no obstacles:
		// rerouted edges do not avoid each other's labels.
		labelBoxes = new ArrayList<double[]>();
		for (NodeIterator it = graph.nodes(); it.ok(); it.next()) {
			addBoxes(getEdgeLayouts(it.node()));
		}
		for (EdgeIterator it = graph.edges(); it.ok(); it.next()) {
			if (!markedEdges.contains(it.edge())) {
				addBoxes(getNodeLayouts(it.edge()));
			}
		}
	}

	private void addBoxes(@Nullable ContextConfig[] layouts) {
		if (layouts != null) {
			for (ContextConfig layout : layouts) {
				if (layout != null) {
					labelBoxes.add(new double[] { layout.getX(), layout.getY(), layout.getX() + layout.getWidth(), layout.getY() + layout.getHeight() });
				}
			}
		}
	}

	/**
	 * Computes new control points for the marked edges among the given ones that are routable and
	 * routed automatically, and whose edge label layouts are not ignored.
	 */
	protected void reroute(@Nonnull ElementSet edges) {
		for (EdgeIterator it = edges.edges(); it.ok(); it.next()) {
			Edge e = it.edge();
			// The default getNodeLayouts never returns null, so only an override can keep an edge
			// out here.
			if (markedEdges.contains(e) && isRoutable(e) && isBlocked(e) && getNodeLayouts(e) != null) {
				routes.put(e, computeRoute(e));
			}
		}
	}

	/**
	 * Hands on node data for the given edges: under the node bounds, a box (NodeBounds) per node
	 * that stands for the node instead of its layout box; under the node costs, a number per node
	 * that adds to the distance kept from it. The rerouted edges
	 * among them are routed again with that data. Either reader may be null.
	 */
	protected void applyNodeData(@Nonnull ElementSet edges, @Nullable Reader nodeBounds, @Nullable Reader nodeCosts) {
		// The readers stay set for later reroute calls too; only edges already rerouted are routed
		// again now.
		this.nodeBounds = nodeBounds;
		this.nodeCosts = nodeCosts;
		for (EdgeIterator it = edges.edges(); it.ok(); it.next()) {
			Edge e = it.edge();
			if (routes.containsKey(e)) {
				routes.put(e, computeRoute(e));
			}
		}
	}

	/**
	 * Writes the control points of the marked edges to the graph: the rerouted ones get their new
	 * route, the others the control points prepared for them, if any.
	 */
	public void applyRouting() {
		Reader prepared = graph.getDataProvider(PreparedDataKeys.PRIMARY);
		for (Edge e : markedEdges) {
			List<Point> route = routes.get(e);
			// A route from reroute wins over prepared points; an edge with neither keeps the
			// control points it has.
			if (route == null && prepared != null && prepared.read(e) instanceof Point[]) {
				route = new ArrayList<Point>();
				for (Point p : (Point[]) prepared.read(e)) {
					route.add(p);
				}
			}
			if (route != null) {
				Guard points = new Guard();
				for (Point p : route) {
					points.add(p);
				}
				graph.setRoute(e, points);
			}
		}
	}

	/** Whether the edge can be routed: it belongs to the graph. */
	protected boolean isRoutableEdge(@Nonnull Edge edge) {
		return graph.contains(edge);
	}

	/** The length of the straight first segment at the source. */
	protected abstract double getStartCost(@Nonnull Edge edge);

	/** The length of the straight last segment at the target. */
	protected abstract double getEndCost(@Nonnull Edge edge);

	/** The distance between the middles of edges that join the same two nodes. */
	protected abstract double getCenterCost(@Nonnull Edge edge);

	/** The distance that the routes keep from the node beyond the node-to-edge distance and its node costs value. */
	protected abstract double getFixedCost(@Nonnull Node2 node);

	/** The distance that the edge keeps from the nodes and labels it passes. */
	protected abstract double getMinCost(@Nonnull Edge edge);

	/** Whether the edge gets a route of its own (else it keeps the control points prepared for it). */
	protected abstract boolean isBlocked(@Nonnull Edge edge);

	/** Whether the edge may be rerouted. */
	protected abstract boolean isRoutable(@Nonnull Edge edge);

	/** Whether the U-turn of the edge bends to the right of the side it leaves instead of the left. */
	protected abstract boolean isPreferredSide(@Nonnull Edge edge, boolean source);

	/** Where a U-turn of the edge lies between its ends: 0 at the source, 1 at the target, 0.5 in the middle. */
	protected abstract double getWeight(@Nonnull Edge edge);

	/** The connection style of the edge end: 0 keeps its port, any other value lets it face the other end. */
	protected abstract byte getSide(@Nonnull Edge edge, boolean source);

	/** The label layouts of the node, which the routes keep clear of; null ignores them. */
	@Nullable
	protected ContextConfig[] getEdgeLayouts(@Nonnull Node2 node) {
		Reader labels = graph.getDataProvider(PathKind.nodeLabelLayoutKey);
		Object layouts = labels != null ? labels.read(node) : null;
		return layouts instanceof ContextConfig[] ? (ContextConfig[]) layouts : new ContextConfig[0];
	}

	/** The label layouts of the edge, which the other routes keep clear of; null keeps the edge's route. */
	@Nullable
	protected ContextConfig[] getNodeLayouts(@Nonnull Edge edge) {
		Reader labels = graph.getDataProvider(PathKind.edgeLabelLayoutKey);
		Object layouts = labels != null ? labels.read(edge) : null;
		return layouts instanceof ContextConfig[] ? (ContextConfig[]) layouts : new ContextConfig[0];
	}

	/** The box of the node that routes keep clear of: its node bounds data, else its layout. */
	private double[] boxOf(Node2 node) {
		Object data = nodeBounds != null ? nodeBounds.read(node) : null;
		if (data instanceof NodeBounds) {
			NodeBounds b = (NodeBounds) data;
			return new double[] { b.getX(), b.getY(), b.getX() + b.getWidth(), b.getY() + b.getHeight() };
		}
		return new double[] { graph.getX(node), graph.getY(node), graph.getX(node) + graph.getWidth(node), graph.getY(node) + graph.getHeight(node) };
	}

	/** The new control points of the edge. */
	private List<Point> computeRoute(Edge e) {
		Node2 s = e.source(), t = e.target();
		double[] sBox = boxOf(s), tBox = boxOf(t);
		Reader ends = graph.getDataProvider(PreparedDataKeys.SECONDARY);
		// Missing data, or any value but Boolean.FALSE, lets the ends move.
		boolean endsMove = ends == null || !Boolean.FALSE.equals(ends.read(e));
		// An end that may move sits on the border of its box on the line toward the centre of the
		// other end's box.
		Point ps = endsMove && getSide(e, true) != KEEP_PORT ? borderToward(sBox, center(tBox)) : graph.getSourcePoint(e);
		Point pt = endsMove && getSide(e, false) != KEEP_PORT ? borderToward(tBox, center(sBox)) : graph.getTargetPoint(e);
		int[] ds = outward(sBox, ps), dt = outward(tBox, pt);
		double clearance = Math.max(0, getMinCost(e));
		// A self-loop's stubs are at least clearance + 1 long, e.g. clearance 10 and start cost 5
		// give 11.
		Point a = move(ps, ds, Math.max(getStartCost(e), s == t ? clearance + 1 : 0));
		Point b = move(pt, dt, Math.max(getEndCost(e), s == t ? clearance + 1 : 0));
		List<Point> route = new ArrayList<Point>();
		route.add(ps);
		route.add(a);
		double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
		// A negative dot product of the leaving direction with a to b means the target lies
		// behind, e.g. ds (1, 0), a (100, 0), b (40, 0).
		if (s == t || ds[0] * dx + ds[1] * dy < -EPS) {
			// the target lies behind the side the edge leaves: the edge turns back beside it
			double w = getWeight(e);
			// Example: a (0, 0), b (-60, 0), ds (1, 0), w 0.5, clearance 10, source 40 wide: reach
			// = max(30, 10 + 20) = 30, and with side 1 the turn lies at (0, 30).
			double reach = Math.max(Math.hypot(dx, dy) / 2, clearance + Math.max(sBox[2] - sBox[0], sBox[3] - sBox[1]) / 2);
			int side = isPreferredSide(e, false) ? 1 : -1;
			Point turn = new Point(a.getX() + dx * w + side * -ds[1] * reach + ds[0] * reach,
					a.getY() + dy * w + side * ds[0] * reach + ds[1] * reach);
			route.add(turn);
			route.add(b);
		} else {
			List<Point> middle = new ArrayList<Point>();
			double[] offset = parallelOffset(e);
			// the detour keeps the bundle's half width more, so that its inner edge keeps the clearance
			detour(obstaclesOf(e, clearance + offset[1]), a, b, middle, 0);
			double len = Math.hypot(dx, dy);
			// Without an offset and without obstacles the middle stays empty and the way runs
			// straight from a to b.
			if (Math.abs(offset[0]) > EPS && len > EPS) {
				if (middle.isEmpty()) {
					middle.add(new Point((a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2));
				}
				// the middle point, or each point of the detour, moves sideways by the offset
				for (int i = 0; i < middle.size(); i++) {
					Point m = middle.get(i);
					// Shifts along the normal (-dy, dx) / len, the same normal for every point of
					// the way.
					middle.set(i, new Point(m.getX() - dy / len * offset[0], m.getY() + dx / len * offset[0]));
				}
			}
			route.addAll(middle);
			route.add(b);
		}
		route.add(pt);
		// drop repeated points (a zero first or last segment length)
		List<Point> result = new ArrayList<Point>();
		for (Point p : route) {
			// Points closer than EPS to the one before are dropped.
			if (result.isEmpty() || result.get(result.size() - 1).distanceTo(p.getX(), p.getY()) > EPS) {
				result.add(p);
			}
		}
		// When all points coincide, pt is added again so the route keeps two points.
		if (result.size() == 1) {
			result.add(pt);
		}
		return result;
	}

	/** The offset of the edge's middle among the edges that join the same two nodes, centred on 0, and the half width of their bundle. */
	private double[] parallelOffset(Edge e) {
		List<Edge> bundle = new ArrayList<Edge>();
		for (EdgeIterator it = graph.edges(); it.ok(); it.next()) {
			Edge f = it.edge();
			// Bundle order is the graph's edge order, not the mark order; e itself is in it, since
			// only marked edges are routed.
			if (markedEdges.contains(f) && (f.source() == e.source() && f.target() == e.target()
					|| f.source() == e.target() && f.target() == e.source())) {
				bundle.add(f);
			}
		}
		// Example: 3 edges, centre cost 10: half 10, offsets -10, 0 and 10. The centre cost of e
		// is used for the whole bundle.
		double half = (bundle.size() - 1) / 2.0 * getCenterCost(e);
		double offset = bundle.indexOf(e) * getCenterCost(e) - half;
		// an edge running the other way sees the sides swapped
		return new double[] { e.source() == bundle.get(0).source() ? offset : -offset, half };
	}

	/**
	 * Adds to points the corners by which the way from p to q passes the first obstacle box in its
	 * way (a node other than the edge's ends, or a label box, widened by the clearance), then the
	 * corners for the two parts of the way, up to a depth of eight.
	 */
	private void detour(List<double[]> obstacles, Point p, Point q, List<Point> points, int depth) {
		double[] hit = null;
		double first = Double.POSITIVE_INFINITY;
		for (double[] box : obstacles) {
			// A box holding an end would be hit by every way out of it, so it is passed over.
			if (inside(box, p) || inside(box, q)) {
				continue;
			}
			double at = entry(box, p, q);
			if (at < first) {
				first = at;
				hit = box;
			}
		}
		// The depth limit bounds the recursion at 2^8 sub-ways, even when boxes overlap.
		if (hit == null || depth >= 8) {
			return;
		}
		// the corner of the box (moved out a little) that makes the way around it shortest
		double[][] corners = { { hit[0] - 1, hit[1] - 1 }, { hit[2] + 1, hit[1] - 1 }, { hit[2] + 1, hit[3] + 1 }, { hit[0] - 1, hit[3] + 1 } };
		Point best = null;
		double bestLength = Double.POSITIVE_INFINITY;
		for (double[] c : corners) {
			Point corner = new Point(c[0], c[1]);
			double length = p.distanceTo(c[0], c[1]) + q.distanceTo(c[0], c[1]);
			boolean clear = entry(hit, p, corner) == Double.POSITIVE_INFINITY && entry(hit, corner, q) == Double.POSITIVE_INFINITY;
			if (clear && length < bestLength) {
				bestLength = length;
				best = corner;
			}
		}
		if (best == null) {
			// no single corner sees both ends: go by the corner nearest to p and on from there
			for (double[] c : corners) {
				double length = p.distanceTo(c[0], c[1]);
				if (length < bestLength && entry(hit, p, new Point(c[0], c[1])) == Double.POSITIVE_INFINITY) {
					bestLength = length;
					best = new Point(c[0], c[1]);
				}
			}
			// No corner is visible from p: the way stays straight through the box.
			if (best == null) {
				return;
			}
		}
		// p to best first, then best, then best to q, so the points stay in order along the way.
		detour(obstacles, p, best, points, depth + 1);
		points.add(best);
		detour(obstacles, best, q, points, depth + 1);
	}

	/**
	 * The boxes the way of the edge keeps clear of: the label boxes, and the nodes other than the
	 * edge's ends, each widened by the clearance and its own distance.
	 */
	private List<double[]> obstaclesOf(Edge e, double clearance) {
		// Label boxes enter as they are; only node boxes get the margin.
		List<double[]> obstacles = new ArrayList<double[]>(labelBoxes);
		for (NodeIterator it = graph.nodes(); it.ok(); it.next()) {
			Node2 n = it.node();
			if (n != e.source() && n != e.target()) {
				double[] box = boxOf(n);
				Object cost = nodeCosts != null ? nodeCosts.read(n) : null;
				// A negative fixed cost plus node cost never brings the margin below the
				// clearance; a cost that is not a Number counts as 0.
				double margin = clearance + Math.max(0, getFixedCost(n) + (cost instanceof Number ? ((Number) cost).doubleValue() : 0));
				obstacles.add(new double[] { box[0] - margin, box[1] - margin, box[2] + margin, box[3] + margin });
			}
		}
		return obstacles;
	}

	private static boolean inside(double[] box, Point p) {
		// Strict tests: a point on the border is not inside.
		return p.getX() > box[0] && p.getX() < box[2] && p.getY() > box[1] && p.getY() < box[3];
	}

	/** The share of the way from p to q at which it enters the inside of the box; infinity if it never does. */
	private static double entry(double[] box, Point p, Point q) {
		double t0 = 0, t1 = 1;
		double dx = q.getX() - p.getX(), dy = q.getY() - p.getY();
		double[] ps = { -dx, dx, -dy, dy };
		double[] qs = { p.getX() - box[0], box[2] - p.getX(), p.getY() - box[1], box[3] - p.getY() };
		for (int i = 0; i < 4; i++) {
			// A way parallel to a side that lies outside it never enters the box.
			if (Math.abs(ps[i]) < EPS) {
				if (qs[i] <= EPS) {
					return Double.POSITIVE_INFINITY;
				}
			} else {
				double r = qs[i] / ps[i];
				if (ps[i] < 0) {
					t0 = Math.max(t0, r);
				} else {
					t1 = Math.min(t1, r);
				}
			}
		}
		// Touching the box at one point or along a side counts as no entry.
		return t1 - t0 > EPS ? t0 : Double.POSITIVE_INFINITY;
	}

	private static Point center(double[] box) {
		return new Point((box[0] + box[2]) / 2, (box[1] + box[3]) / 2);
	}

	/** The point where the line from the box's centre toward the given point leaves the box. */
	private static Point borderToward(double[] box, Point toward) {
		Point c = center(box);
		double dx = toward.getX() - c.getX(), dy = toward.getY() - c.getY();
		double hw = (box[2] - box[0]) / 2, hh = (box[3] - box[1]) / 2;
		if (Math.abs(dx) < EPS && Math.abs(dy) < EPS) {
			// Coincident centres: the middle of the right side.
			return new Point(box[2], c.getY());
		}
		double scale = Math.min(Math.abs(dx) > EPS ? hw / Math.abs(dx) : Double.POSITIVE_INFINITY,
				Math.abs(dy) > EPS ? hh / Math.abs(dy) : Double.POSITIVE_INFINITY);
		// Example: box 0..100 by 0..40, toward (250, 20): scale = 50 / 200 = 0.25, giving (100,
		// 20).
		return new Point(c.getX() + dx * scale, c.getY() + dy * scale);
	}

	/** The outward direction of the side of the box nearest to the point (x, y steps of -1, 0 or 1). */
	private static int[] outward(double[] box, Point p) {
		double[] d = { Math.abs(box[2] - p.getX()), Math.abs(box[3] - p.getY()), Math.abs(p.getX() - box[0]), Math.abs(p.getY() - box[1]) };
		int best = 0;
		for (int i = 1; i < 4; i++) {
			// Ties go to the max x side, then max y, then min x, then min y.
			if (d[i] < d[best]) {
				best = i;
			}
		}
		return best == 0 ? new int[] { 1, 0 } : best == 1 ? new int[] { 0, 1 } : best == 2 ? new int[] { -1, 0 } : new int[] { 0, -1 };
	}

	private static Point move(Point p, int[] dir, double length) {
		return new Point(p.getX() + dir[0] * length, p.getY() + dir[1] * length);
	}
}
