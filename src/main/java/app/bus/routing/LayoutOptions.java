package app.bus.routing;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Guard;
import app.graph2.Key;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Reader;
import app.layout.Attribute;
import app.layout.Compass;
import app.layout.EdgeLabel2;
import app.layout.Graph;
import app.layout.Keys;
import app.layout.LayoutAlgorithm;
import app.layout.Layouter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The bus connector of the BusRouter: it joins the nodes of a bus to the chosen backbone segments
 * and lays the bus's free edges along the lines so made.
 * <p>
 * Each end of the bus at a node (a bus node) gets a temporary node on the node's box, with
 * connections to the nearest backbones (at most the connection count, those within the maximum
 * length, the nearest one always); the router routes the connections from the node's port
 * candidates to the backbone side that faces the node. The shortest connection of each bus node
 * and the backbones form the bus lines, reduced to a tree that keeps the connection ends; each free
 * edge of the bus takes the way through the tree from its source end to its target end.
 */
class LayoutOptions {

	/** Marks the connections for the router while they are routed. */
	private static final Key<Boolean> CONNECTION_KEY = new Key<Boolean>(Boolean.class, LayoutOptions.class, "BusConnector", "ConnectionDpKey");

	private final LayoutAlgorithm router;

	private double maxLength;

	private int connectionCount;

	LayoutOptions(@Nonnull LayoutAlgorithm router) {
		this.router = router;
		this.maxLength = 150.0;
		this.connectionCount = 1;
	}

	/** The length up to which a backbone is tried for a connection (the nearest one always is). */
	void setMaxLength(double maxLength) {
		this.maxLength = maxLength;
	}

	/** The number of backbones tried for the connection of each bus node. */
	int getConnectionCount() {
		return this.connectionCount;
	}

	void setConnectionCount(int connectionCount) {
		this.connectionCount = connectionCount;
	}

	/**
	 * The minimum backbone segment length, kept equal to the backbone selector's; the connector
	 * takes the backbones as the selector gives them, so it keeps no copy.
	 */
	void setMinSegmentLength(double minSegmentLength) {
	}

	/**
	 * Connects the nodes of the group to the backbones and routes its free edges along the bus.
	 *
	 * @param group the bus.
	 * @param backbones the chosen backbones (NodePortLayout).
	 * @return the temporary bus nodes; their outgoing edges are the connections. The caller removes
	 *         them from the graph.
	 */
	@Nonnull
	NodeList2 connect(@Nonnull BusRouterSupport.Bus group, @Nonnull List<Object> backbones) {
		Graph graph = group.getGraph();
		NodeList2 busNodes = new NodeList2();
		if (backbones.isEmpty()) {
			return busNodes;
		}
		// Enforced before the backbone shapes serve as connection targets.
		for (Object backbone : backbones) {
			((NodePortLayout) backbone).enforceMinimumSize(graph);
		}
		EdgeMap connections = graph.createEdgeMap();
		Map<Edge, Object> sourceCandidates = new HashMap<Edge, Object>();
		Map<Edge, Object> targetCandidates = new HashMap<Edge, Object>();
		Map<Edge, NodePortLayout> backboneOf = new HashMap<Edge, NodePortLayout>();
		Map<Object, List<Edge>> connectionsOf = new HashMap<Object, List<Edge>>();
		for (Object o : group.getAllBusNodes()) {
			BusRouterSupport.BusNode busNode = (BusRouterSupport.BusNode) o;
			Node2 node = busNode.getNode();
			Node2 temporary = graph.createNode();
			// The temporary node takes the bus node's box, so the router starts the connection
			// from the node's outline.
			graph.setSize(temporary, graph.getWidth(node), graph.getHeight(node));
			graph.setLocation(temporary, graph.getX(node), graph.getY(node));
			busNodes.add(temporary);
			Collection<Attribute> ports = ports(graph, group, busNode);
			List<Edge> own = new ArrayList<Edge>();
			for (NodePortLayout backbone : nearest(graph, node, backbones)) {
				Edge connection = graph.createEdge(temporary, backbone.getShape());
				connections.set(connection, true);
				// All connections of one bus node share the same candidates, which may be null.
				sourceCandidates.put(connection, ports);
				targetCandidates.put(connection, Collections.singletonList(facing(graph, node, backbone)));
				backboneOf.put(connection, backbone);
				own.add(connection);
			}
			connectionsOf.put(busNode, own);
		}
		route(graph, connections, sourceCandidates, targetCandidates);
		graph.disposeEdgeMap(connections);

		/*
		 *  The bus lines: the backbones and the shortest connection of each bus node.
		 */
		BusRouterSupport.SweepRouter lines = new BusRouterSupport.SweepRouter();
		for (Object backbone : backbones) {
			Guide anchor = ((NodePortLayout) backbone).getAnchor();
			lines.addPath(BusRouterSupport.snapPoints(new Point[] {anchor.getStart(), anchor.getEnd()}));
		}
		Map<Object, Point> terminals = new HashMap<Object, Point>();
		for (Map.Entry<Object, List<Edge>> entry : connectionsOf.entrySet()) {
			Point[] best = null;
			double bestLength = Double.POSITIVE_INFINITY;
			for (Edge connection : entry.getValue()) {
				Point[] path = toBackbone(graph.getRoute(connection).toArray(), backboneOf.get(connection));
				double length = path != null ? new PointPath(path).length() : Double.POSITIVE_INFINITY;
				if (path != null && length < bestLength) {
					best = path;
					bestLength = length;
				}
			}
			if (best != null) {
				lines.addPath(best);
				// The terminal is the connection's start at the node. Free edges are matched to
				// the tree by this exact snapped point.
				lines.addTerminal(best[0]);
				terminals.put(entry.getKey(), best[0]);
			}
		}
		// With fewer than two terminals no free edge has both ends, so the lines are not routed.
		// The temporary nodes are still returned for the caller to remove.
		if (terminals.size() < 2) {
			return busNodes;
		}
		lines.route();

		/*
		 *  Each free edge takes the way through the tree between its two ends.
		 */
		for (EdgeIterator it = group.getFreeEdges(); it.ok(); it.next()) {
			Edge edge = it.edge();
			Point source = terminals.get(group.getSourceBusNode(edge));
			Point target = terminals.get(group.getTargetBusNode(edge));
			// Edges whose ends share a terminal, or lack one, keep their current route.
			if (source == null || target == null || source.equals(target)) {
				continue;
			}
			Guard way = treePath(lines, source, target);
			// With no way found, the edge keeps its route.
			if (way != null) {
				graph.setRoute(edge, way);
			}
		}
		return busNodes;
	}

	/**
	 * The port candidates of a bus node: the place where a fixed edge pins it, else the candidates
	 * that the group holds for its node; null (any side) without them.
	 */
	private static Collection<Attribute> ports(Graph graph, BusRouterSupport.Bus group, BusRouterSupport.BusNode busNode) {
		Node2 node = busNode.getNode();
		Point pinned = busNode.getPosition();
		if (pinned != null) {
			// Candidate offsets are relative to the node's center.
			return Collections.singletonList(Attribute.of(pinned.getX() - graph.getCenterX(node), pinned.getY() - graph.getCenterY(node), Compass.ANY, 0));
		}
		EdgeLabel2 labels = (EdgeLabel2) group.getLabels().read(node);
		if (labels == null || labels.getCount() == 0) {
			return null;
		}
		List<Attribute> result = new ArrayList<Attribute>();
		for (Iterator<EdgeLabel2.Item> items = labels.items(); items.hasNext();) {
			result.add(items.next().getPoint());
		}
		return result;
	}

	/**
	 * The backbones to try for a node: by their distance from the node's box, those within the
	 * maximum length up to the connection count, the nearest one always.
	 */
	private List<NodePortLayout> nearest(Graph graph, Node2 node, List<Object> backbones) {
		List<NodePortLayout> sorted = new ArrayList<NodePortLayout>();
		for (Object backbone : backbones) {
			sorted.add((NodePortLayout) backbone);
		}
		final Map<NodePortLayout, Double> distance = new HashMap<NodePortLayout, Double>();
		for (NodePortLayout backbone : sorted) {
			Guide anchor = backbone.getAnchor();
			double x = graph.getX(node), y = graph.getY(node);
			// Gap between the node's box and the anchor's bounds on each axis, zero where they
			// overlap. Example: node x=0, width 40, anchor minX=100 gives dx=60.
			double dx = Math.max(0, Math.max(anchor.getMinX() - (x + graph.getWidth(node)), x - anchor.getMaxX()));
			double dy = Math.max(0, Math.max(anchor.getMinY() - (y + graph.getHeight(node)), y - anchor.getMaxY()));
			distance.put(backbone, dx + dy);
		}
		Collections.sort(sorted, (a, b) -> Double.compare(distance.get(a), distance.get(b)));
		List<NodePortLayout> result = new ArrayList<NodePortLayout>();
		for (NodePortLayout backbone : sorted) {
			// The nearest backbone is always taken, even beyond the maximum length or with a
			// connection count of zero or less. Because the list is sorted by distance, the first
			// backbone that fails either limit ends the loop.
			if (!result.isEmpty() && (result.size() >= this.connectionCount || distance.get(backbone) > this.maxLength)) {
				break;
			}
			result.add(backbone);
		}
		return result;
	}

	/**
	 * The candidate on the backbone's side that faces the node, across from the node's center; the
	 * middle of the backbone's end for a node beyond that end.
	 */
	private static Attribute facing(Graph graph, Node2 node, NodePortLayout backbone) {
		Node2 shape = backbone.getShape();
		double cx = graph.getCenterX(shape), cy = graph.getCenterY(shape);
		double w = graph.getWidth(shape), h = graph.getHeight(shape);
		double x = graph.getCenterX(node), y = graph.getCenterY(node);
		if (backbone.isAligned()) {
			// A node beyond either end of an aligned backbone connects to the middle of that end.
			if (x < graph.getX(shape) || x > graph.getX(shape) + w) {
				return x < cx ? Attribute.of(-w / 2, 0, Compass.WEST, 0) : Attribute.of(w / 2, 0, Compass.EAST, 0);
			}
			return y < cy ? Attribute.of(x - cx, -h / 2, Compass.NORTH, 0) : Attribute.of(x - cx, h / 2, Compass.SOUTH, 0);
		}
		if (y < graph.getY(shape) || y > graph.getY(shape) + h) {
			return y < cy ? Attribute.of(0, -h / 2, Compass.NORTH, 0) : Attribute.of(0, h / 2, Compass.SOUTH, 0);
		}
		return x < cx ? Attribute.of(-w / 2, y - cy, Compass.WEST, 0) : Attribute.of(w / 2, y - cy, Compass.EAST, 0);
	}

	/**
	 * Routes the marked connections with the router, from and to the given candidates. The
	 * orthogonal router in the router's chain routes only them while they are marked; its scope,
	 * selection key and the graph's port candidates are put back afterwards.
	 */
	private void route(Graph graph, EdgeMap connections, final Map<Edge, Object> sourceCandidates, final Map<Edge, Object> targetCandidates) {
		OrthogonalRouterLayouter core = findRouter(this.router);
		RoutingScope scope = core != null ? core.getScope() : null;
		Object selectionKey = core != null ? core.getSelectionKey() : null;
		// The previous readers are read before they are replaced, so that the wrappers can fall
		// back to them and the finally block can put them back.
		final Reader sources = graph.getDataProvider(Keys.SOURCE_PORT_KEY);
		final Reader targets = graph.getDataProvider(Keys.TARGET_PORT_KEY);
		if (core != null) {
			core.setScope(RoutingScope.ROUTE_AFFECTED_EDGES);
			core.setSelectionKey(CONNECTION_KEY);
		}
		graph.addDataProvider(CONNECTION_KEY, connections);
		graph.addDataProvider(Keys.SOURCE_PORT_KEY, new CandidateReader(sourceCandidates, sources));
		graph.addDataProvider(Keys.TARGET_PORT_KEY, new CandidateReader(targetCandidates, targets));
		try {
			this.router.layout(graph);
		} finally {
			restore(graph, Keys.SOURCE_PORT_KEY, sources);
			restore(graph, Keys.TARGET_PORT_KEY, targets);
			graph.removeDataProvider(CONNECTION_KEY);
			if (core != null) {
				core.setScope(scope);
				core.setSelectionKey(selectionKey);
			}
		}
	}

	private static void restore(Graph graph, Object key, Reader previous) {
		if (previous != null) {
			graph.addDataProvider(key, previous);
		} else {
			graph.removeDataProvider(key);
		}
	}

	/** The orthogonal router in the chain of the layouter, or null. */
	private static OrthogonalRouterLayouter findRouter(Layouter layouter) {
		Layouter pick = layouter;
		// The chain walk stops at the first layouter that is not a LayoutAlgorithm.
		while (pick instanceof LayoutAlgorithm) {
			if (pick instanceof OrthogonalRouterLayouter) {
				return (OrthogonalRouterLayouter) pick;
			}
			pick = ((LayoutAlgorithm) pick).getNext();
		}
		return null;
	}

	/**
	 * The route of a connection, snapped, with its last point moved from the backbone's side onto
	 * the backbone line; null when the route is not orthogonal.
	 */
	private static Point[] toBackbone(Point[] route, NodePortLayout backbone) {
		Point last = route[route.length - 1];
		Guide anchor = backbone.getAnchor();
		// The router ends the connection on the side of the backbone's shape. The end is moved
		// onto the anchor line, keeping the coordinate that runs along the backbone: an aligned
		// backbone's line lies at the anchor's start y.
		route[route.length - 1] = backbone.isAligned() ? new Point(last.getX(), anchor.getStartY()) : new Point(anchor.getStartX(), last.getY());
		BusRouterSupport.snapPoints(route);
		// A route that is not orthogonal after snapping gives null, and connect treats it as
		// infinitely long.
		return BusRouterSupport.isOrthogonal(new Guard(route)) ? route : null;
	}

	/** The points of the way through the tree of the bus lines from one end to the other, or null. */
	private static Guard treePath(BusRouterSupport.SweepRouter lines, Point source, Point target) {
		Graph tree = lines.getGraph();
		Node2 start = (Node2) lines.nodesByPoint.get(source);
		Node2 end = (Node2) lines.nodesByPoint.get(target);
		// The node of an end can be missing from the reduced tree, and then there is no way.
		if (start == null || end == null || !tree.contains(start) || !tree.contains(end)) {
			return null;
		}
		Map<Node2, Node2> previous = new HashMap<Node2, Node2>();
		List<Node2> queue = new ArrayList<Node2>();
		queue.add(start);
		// start maps to itself. This marks it as visited and stops the walk back below.
		previous.put(start, start);
		// Breadth-first search that stops once end is reached. The tree gives a single way anyway.
		for (int i = 0; i < queue.size() && !previous.containsKey(end); i++) {
			Node2 node = queue.get(i);
			for (NodeIterator it = node.neighbors(); it.ok(); it.next()) {
				Node2 next = it.node();
				if (!previous.containsKey(next)) {
					previous.put(next, node);
					queue.add(next);
				}
			}
		}
		if (!previous.containsKey(end)) {
			return null;
		}
		List<Point> points = new ArrayList<Point>();
		for (Node2 node = end; ; node = previous.get(node)) {
			// Inserting at the front turns the end-to-start walk into start-to-end order.
			points.add(0, tree.getCenter(node));
			if (node == start) {
				break;
			}
		}
		Guard way = new Guard();
		for (int i = 0; i < points.size(); i++) {
			// The indices are clamped so that the first and last points compare with themselves.
			// They are always kept.
			Point a = points.get(Math.max(0, i - 1)), b = points.get(i), c = points.get(Math.min(points.size() - 1, i + 1));
			// the middle point of a straight run is left out
			if (i == 0 || i == points.size() - 1 || !(BusRouterSupport.nearlyEqual(a.getX(), b.getX()) && BusRouterSupport.nearlyEqual(b.getX(), c.getX())
					|| BusRouterSupport.nearlyEqual(a.getY(), b.getY()) && BusRouterSupport.nearlyEqual(b.getY(), c.getY()))) {
				// The ends take the exact terminal points rather than the tree nodes' centers.
				way.add(i == 0 ? source : i == points.size() - 1 ? target : b);
			}
		}
		return way;
	}

	/** The candidates of the connections; other edges read the graph's own. */
	private static final class CandidateReader extends DefaultReader {
		private final Map<Edge, Object> candidates;
		private final Reader fallback;

		CandidateReader(Map<Edge, Object> candidates, Reader fallback) {
			this.candidates = candidates;
			this.fallback = fallback;
		}

		@Override
		public Object read(Object key) {
			// containsKey, not a null check: a connection whose port candidates are null (any
			// side) must read null here rather than the graph's own candidates.
			if (this.candidates.containsKey(key)) {
				return this.candidates.get(key);
			}
			return this.fallback != null ? this.fallback.read(key) : null;
		}
	}
}
