package app.geometry.solver;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.NodeSpacing;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Rect;
import app.graph2.Scoring;
import app.layout.Alignment;
import app.layout.CollisionIndex;
import app.layout.Graph;
import app.layout.LabelState;
import app.layout.PointList;
import app.layout.SpanProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Arithmetic helpers of the fill-area layout.
 */
final class MathUtil {

	private MathUtil() {
	}

	/**
	 * The value rounded to the nearest multiple of the grid spacing, so that a move by it keeps
	 * nodes on the grid; the value itself when there is no grid (a spacing of 0 or less).
	 */
	static double snapToGrid(double value, double gridSpacing) {
		if (gridSpacing <= 0) {
			return value;
		}
		// For example, with spacing 10: 17 gives 20 and 14 gives 10. Math.round takes halves
		// upward, so 15 gives 20 and -15 gives -10.
		return Math.round(value / gridSpacing) * gridSpacing;
	}

	/**
	 * The value rounded down to a multiple of the grid spacing, so that a move by it stays within
	 * the free distance and keeps nodes on the grid; the value itself without a grid.
	 */
	static double clamp(double value, double gridSpacing) {
		if (gridSpacing <= 0) {
			return value;
		}
		// For example, with spacing 10: 17 gives 10, and -3 gives -10 because floor goes towards
		// negative infinity.
		return Math.floor(value / gridSpacing) * gridSpacing;
	}

	/** The spacing of an edge that has none stored: no insets on any side. */
	static final NodeSpacing NO_SPEC = new NodeSpacing(0.0, 0.0, 0.0, 0.0);

	/**
	 * Boxes no wider than this are the helper nodes that stand for the bends of an edge while the
	 * nodes move (see buildNodeRows); the rating leaves them out.
	 */
	static final double MIN_SIZE = 0.0;

	/**
	 * Moves the nodes by (dx, dy). Bends do not move along: while the layout runs they are helper
	 * nodes themselves, which move when they are among the nodes.
	 */
	static void moveNodes(NodeIterator nodes, Graph graph, double dx, double dy) {
		for (; nodes.hasMore(); nodes.advance()) {
			graph.translate(nodes.current2(), dx, dy);
		}
	}

	/**
	 * Gives every node the key of the component it moves with (a LinkMode code): SINGLE its own,
	 * CONNECTED its connected component, CLUSTERING its Louvain community, CUSTOMIZED the value the
	 * graph holds for it under the key (its own where it holds none). The keys are compared by
	 * identity, so one object stands for each component.
	 */
	static void assignKeys(Graph graph, byte strategy, Object key, NodeMap keys) {
		Node2[] nodes = graph.getNodeArray();
		// Each int id gets one new Object, so that the identity comparison in expandNodes sees
		// exactly one key per component.
		if (strategy == (byte) LinkMode.CONNECTED.getCode() || strategy == (byte) LinkMode.CLUSTERING.getCode()) {
			NodeMap ids = graph.createNodeMap();
			if (strategy == (byte) LinkMode.CONNECTED.getCode()) {
				Scoring.assignComponents(graph, ids);
			} else {
				Scoring.assignClusters(graph, ids, null);
			}
			Map<Integer, Object> tokens = new HashMap<>();
			for (Node2 node : nodes) {
				keys.set(node, tokens.computeIfAbsent(ids.readInt(node), i -> new Object()));
			}
			graph.disposeNodeMap(ids);
			return;
		}
		// Any other code, and CUSTOMIZED without data under key, makes every node its own key.
		Reader custom = strategy == (byte) LinkMode.CUSTOMIZED.getCode() ? graph.getDataProvider(key) : null;
		for (Node2 node : nodes) {
			Object value = custom != null ? custom.read(node) : null;
			// A node without a stored value keys itself, so it moves alone.
			keys.set(node, value != null ? value : node);
		}
	}

	/**
	 * The given nodes together with every node that moves with one of them, leaving out those
	 * already in added (when given), each once: the nodes that share a component key, and the other
	 * end of a straight edge whose ends are tied (see ItemInfo) when the move runs across the edge.
	 */
	static NodeList2 expandNodes(NodeList2 nodes, Graph graph, Alignment side, Set<Object> added, NodeMap keys) {
		// listed makes every node appear once, even when it is reached both by key and by tie.
		Set<Object> listed = new HashSet<>();
		NodeList2 result = new NodeList2();
		List<Node2> queue = new ArrayList<>();
		for (NodeIterator it = nodes.nodes(); it.hasMore(); it.advance()) {
			queue.add(it.current2());
		}
		Map<Object, List<Node2>> members = null;
		// queue grows inside the loop. An index loop reaches the appended nodes, where an iterator
		// over the list would throw ConcurrentModificationException.
		for (int i = 0; i < queue.size(); i++) {
			Node2 node = queue.get(i);
			// Nodes in added are neither listed nor expanded from.
			if ((added != null && added.contains(node)) || !listed.add(node)) {
				continue;
			}
			result.add(node);
			Object key = keys.read(node);
			if (key != null) {
				// The key-to-members table is built once per call, at first need, by one pass over
				// all nodes. It uses identity because the keys are compared by identity.
				if (members == null) {
					members = new IdentityHashMap<>();
					for (NodeIterator it = graph.nodeCursor(); it.hasMore(); it.advance()) {
						Object k = keys.read(it.current2());
						if (k != null) {
							members.computeIfAbsent(k, x -> new ArrayList<>()).add(it.current2());
						}
					}
				}
				// The members include the node itself, which listed then skips.
				queue.addAll(members.getOrDefault(key, Collections.emptyList()));
			}
			for (EdgeIterator it = node.incidentEdges(); it.hasMore(); it.advance()) {
				// The ties that ItemInfo.assign stores under the edge live in the same map as the
				// node keys.
				Object tie = keys.read(it.currentEdge());
				// Only a move whose axis differs from the edge's (across it) takes the other end
				// along.
				if (tie instanceof ItemInfo && ((ItemInfo) tie).horizontal != side.isHorizontal()) {
					queue.add(it.currentEdge().opposite(node));
				}
			}
		}
		return result;
	}

	/** The node's box. */
	static Rect nodeBounds(Node2 node, Graph graph, boolean resize) {
		return graph.getBounds(node);
	}

	/** The box that the segment from source to target spans, grown by the edge's insets. */
	static Rect edgeBounds(Point source, Point target, NodeSpacing spec, Alignment side) {
		// For example, source (10,0), target (0,5) and insets of 1 on each side give a box at
		// (-1,-1) of size 12 x 7.
		double minX = Math.min(source.getX(), target.getX()) - spec.left;
		double minY = Math.min(source.getY(), target.getY()) - spec.top;
		double maxX = Math.max(source.getX(), target.getX()) + spec.right;
		double maxY = Math.max(source.getY(), target.getY()) + spec.bottom;
		return new Rect(minX, minY, maxX - minX, maxY - minY);
	}

	/**
	 * The groups of a grouped graph, innermost first; each direct child of a group node maps to
	 * its group's info in groupMap.
	 */
	static GroupInfo[] buildGroups(Graph graph, NodeMap groupMap, EdgeMap specs, double spacing) {
		// No groups gives an empty array, and groupMap stays untouched.
		if (!CollisionIndex.isGrouped(graph)) {
			return new GroupInfo[0];
		}
		CollisionIndex index = new CollisionIndex(graph);
		List<GroupInfo> infos = new ArrayList<>();
		for (NodeIterator it = index.getDescendants(index.getRoot()).nodes(); it.hasMore(); it.advance()) {
			Node2 node = it.current2();
			if (index.isGroupNode(node) && index.hasChildren(node)) {
				GroupInfo info = new GroupInfo(graph, node, index.getChildren(node), spacing);
				infos.add(info);
				for (NodeIterator c = info.children.nodes(); c.hasMore(); c.advance()) {
					// Only direct children are mapped, so a node in nested groups maps to its
					// innermost group.
					groupMap.set(c.current2(), info);
				}
			}
		}
		index.dispose();
		// Innermost first, so finish on an inner group runs before its outer group measures its
		// content.
		Collections.reverse(infos);
		return infos.toArray(new GroupInfo[0]);
	}

	/** The union of the boxes of the nodes still in the graph; null for none. */
	static Rect unionOf(Graph graph, NodeList2 nodes) {
		Rect result = null;
		for (NodeIterator it = nodes.nodes(); it.hasMore(); it.advance()) {
			Node2 node = it.current2();
			// Nodes that left the graph are skipped. The result is null for an empty list or when
			// none remain.
			if (!graph.contains(node)) {
				continue;
			}
			Rect box = graph.getBounds(node);
			if (result == null) {
				result = box;
			} else {
				double minX = Math.min(result.getMinX(), box.getMinX());
				double minY = Math.min(result.getMinY(), box.getMinY());
				result = new Rect(minX, minY, Math.max(result.getMaxX(), box.getMaxX()) - minX,
						Math.max(result.getMaxY(), box.getMaxY()) - minY);
			}
		}
		return result;
	}

	/** A group node and its children; finish fits the group node around them again. */
	static final class GroupInfo {
		private final Graph graph;
		private final Node2 group;
		final NodeList2 children;
		private final NodeSpacing margins;

		/**
		 * Keeps the margins between the group node and its content as they are; where the content
		 * reaches over the border, the spacing is its margin.
		 */
		GroupInfo(Graph graph, Node2 group, NodeList2 children, double spacing) {
			this.graph = graph;
			this.group = group;
			this.children = children;
			Rect box = graph.getBounds(group);
			Rect content = unionOf(graph, children);
			// NodeSpacing.create takes top, left, bottom, right. For example, box minY 0 and
			// content minY 10 give top 10; content minY -5 gives the spacing instead.
			margins = NodeSpacing.create(margin(content.getMinY() - box.getMinY(), spacing),
					margin(content.getMinX() - box.getMinX(), spacing),
					margin(box.getMaxY() - content.getMaxY(), spacing),
					margin(box.getMaxX() - content.getMaxX(), spacing));
		}

		private static double margin(double value, double spacing) {
			// A margin of exactly 0 is kept as 0.
			return value >= 0 ? value : spacing;
		}

		Node2 getGroupNode() {
			return group;
		}

		/** The group node takes the box of its moved content grown by its margins. */
		void finish() {
			Rect content = unionOf(graph, children);
			// With no child left, or with the group node gone, the group keeps its box.
			if (content != null && graph.contains(group)) {
				graph.setSize(group, content.getWidth() + margins.left + margins.right,
						content.getHeight() + margins.top + margins.bottom);
				graph.setLocation(group, content.getMinX() - margins.left, content.getMinY() - margins.top);
			}
		}
	}

	/** The edges without bends whose ends line up along an axis. */
	static EdgeInfo[] collectEdgeInfos(Graph graph) {
		List<EdgeInfo> infos = new ArrayList<>();
		for (Edge edge : graph.getEdgeArray()) {
			Point source = graph.getSourcePoint(edge);
			Point target = graph.getTargetPoint(edge);
			// Self-loops and edges with bends are never collected.
			if (!edge.isSelfLoop() && graph.getPadding((Object) edge).getCount() == 0
					&& EdgeRouter.isAligned(source, target)) {
				// horizontal when the ends differ less in y than in x. A tie, such as both ends at
				// one point, counts as vertical.
				infos.add(new EdgeInfo(edge, Math.abs(source.getY() - target.getY()) < Math.abs(source.getX() - target.getX())));
			}
		}
		return infos.toArray(new EdgeInfo[0]);
	}

	/** A straight edge along an axis; prepare lines it up again after the nodes moved. */
	static final class EdgeInfo {
		final Edge edge;
		final boolean horizontal;

		EdgeInfo(Edge edge, boolean horizontal) {
			this.edge = edge;
			this.horizontal = horizontal;
		}

		/**
		 * Where the ends no longer line up, both ends take the middle of the range that the two
		 * nodes share across the axis; without such a range the edge gets two bends halfway.
		 */
		void prepare(Graph graph) {
			if (!graph.contains(edge)) {
				return;
			}
			Point source = graph.getSourcePoint(edge);
			Point target = graph.getTargetPoint(edge);
			// An edge that is still aligned, or that has gained bends, is left as it is.
			if (EdgeRouter.isAligned(source, target) || graph.getPadding((Object) edge).getCount() != 0) {
				return;
			}
			Rect s = graph.getBounds(edge.source());
			Rect t = graph.getBounds(edge.target());
			// The overlap of the two boxes across the axis. For example, y ranges 0..20 and 10..40
			// give low 10, high 20 and mid 15.
			double low = horizontal ? Math.max(s.getMinY(), t.getMinY()) : Math.max(s.getMinX(), t.getMinX());
			double high = horizontal ? Math.min(s.getMaxY(), t.getMaxY()) : Math.min(s.getMaxX(), t.getMaxX());
			// Boxes that only touch (low == high) still count as overlapping.
			if (low <= high) {
				double mid = (low + high) / 2;
				graph.setSourcePoint(edge, horizontal ? new Point(source.getX(), mid) : new Point(mid, source.getY()));
				graph.setTargetPoint(edge, horizontal ? new Point(target.getX(), mid) : new Point(mid, target.getY()));
				return;
			}
			// The bends go straight into the edge's list. For example, a horizontal edge
			// (0,0)->(100,50) gets (50,0) and (50,50).
			PointList points = graph.getPadding((Object) edge);
			if (horizontal) {
				double x = (source.getX() + target.getX()) / 2;
				points.addPoint(x, source.getY());
				points.addPoint(x, target.getY());
			} else {
				double y = (source.getY() + target.getY()) / 2;
				points.addPoint(source.getX(), y);
				points.addPoint(target.getX(), y);
			}
		}
	}

	/** One item a straight aligned edge: its ends are to stay in line. */
	static ItemInfo[] buildItems(Graph graph, EdgeInfo[] edges, NodeMap keys) {
		if (edges == null) {
			return new ItemInfo[0];
		}
		Reader fixed = graph.getDataProvider(FillAreaLayout.FIXED_NODE_KEY);
		ItemInfo[] items = new ItemInfo[edges.length];
		for (int i = 0; i < edges.length; i++) {
			Edge edge = edges[i].edge;
			// With no data under FillAreaLayout.FIXED_NODE_KEY, no item is pinned.
			boolean pinned = fixed != null && (fixed.readBoolean(edge.source()) || fixed.readBoolean(edge.target()));
			// The keys are compared by identity, as assignKeys makes them. Two ends without keys
			// (null) also count as shared.
			items[i] = new ItemInfo(edge, edges[i].horizontal, keys.read(edge.source()) == keys.read(edge.target()), pinned);
		}
		return items;
	}

	/** An item whose ends move together anyway: they share a component key. */
	static boolean isSkippable(ItemInfo item) {
		return item.shared;
	}

	/** An item whose ends may be tied: neither end is a fixed node. */
	static boolean isProcessable(ItemInfo item) {
		return !item.pinned;
	}

	/** A straight aligned edge whose ends are to stay in line while the nodes move. */
	static final class ItemInfo {
		private final Edge edge;
		final boolean horizontal;
		private final boolean shared;
		private final boolean pinned;

		ItemInfo(Edge edge, boolean horizontal, boolean shared, boolean pinned) {
			this.edge = edge;
			this.horizontal = horizontal;
			this.shared = shared;
			this.pinned = pinned;
		}

		/**
		 * Ties the ends: a move across the edge (up or down for a horizontal edge) takes the
		 * other end along; a move along it may close the gap between them.
		 */
		void assign(NodeMap keys) {
			// The edge is the key in the node map; expandNodes reads the tie there and detach
			// clears it.
			keys.set(edge, this);
		}

		/** The edge is hidden while the nodes move, so that its fixed end pulls no node along. */
		void attach(Graph graph, NodeGroup groups, NodeMap keys) {
			groups.deleteEdge(edge);
		}

		/** Unties the ends in the given map, if any. */
		void detach(NodeMap keys) {
			// Only this item's own tie is cleared, so a tie stored later for the same edge stays.
			if (keys != null && keys.read(edge) == this) {
				keys.set(edge, null);
			}
		}
	}

	/**
	 * One row a edge (in the graph's edge order): a helper node of no size at each of its bends,
	 * so that the bends move with the nodes around them. An edge with labels gets the room the
	 * labels take beyond its segment as its insets in specs.
	 */
	static Node2[][] buildNodeRows(Graph graph, EdgeMap specs, double spacing) {
		// commitBends pairs the rows with getEdgeArray by index, so the edge order must stay the
		// same in between.
		Edge[] edges = graph.getEdgeArray();
		Node2[][] rows = new Node2[edges.length][];
		for (int i = 0; i < edges.length; i++) {
			PointList points = graph.getPadding((Object) edges[i]);
			rows[i] = new Node2[points.getCount()];
			for (int j = 0; j < rows[i].length; j++) {
				Node2 helper = graph.createNode();
				// Size 0, so these boxes are no wider than MIN_SIZE and the rating leaves them
				// out.
				graph.setSize(helper, 0.0, 0.0);
				graph.setCenter(helper, points.getPoint(j));
				rows[i][j] = helper;
			}
			SpanProvider[] labels = graph.getPorts((Object) edges[i]);
			if (labels != null && labels.length > 0) {
				// The segment runs between the end points only, ignoring bends; NO_SPEC leaves it
				// ungrown.
				Rect segment = edgeBounds(graph.getSourcePoint(edges[i]), graph.getTargetPoint(edges[i]), NO_SPEC, null);
				double top = 0, left = 0, bottom = 0, right = 0;
				for (LabelState label : labels) {
					Rect box = label.getBounds();
					// The insets start at 0, so a label within the segment adds nothing. For
					// example, segment y 10..50 and label minY 0 give top 10.
					top = Math.max(top, segment.getMinY() - box.getMinY());
					left = Math.max(left, segment.getMinX() - box.getMinX());
					bottom = Math.max(bottom, box.getMaxY() - segment.getMaxY());
					right = Math.max(right, box.getMaxX() - segment.getMaxX());
				}
				specs.set(edges[i], NodeSpacing.create(top, left, bottom, right));
			}
		}
		return rows;
	}

	/** The helper nodes of the rows, which leave the graph before the bends are written back. */
	static NodeList2 buildNodeList(Graph graph, EdgeMap specs, Node2[][] rows, double spacing) {
		NodeList2 result = new NodeList2();
		for (Node2[] row : rows) {
			for (Node2 helper : row) {
				result.add(helper);
			}
		}
		return result;
	}

	/**
	 * Each bend takes the y of its helper node. Where the helpers of an edge moved apart (some
	 * further than others), its route would lose its shape: the edge loses its bends instead.
	 */
	static void commitRows(Node2[][] rows, Graph graph) {
		commitBends(rows, graph, false);
	}

	/** Each bend takes the x of its helper node. */
	static void commitColumns(Node2[][] rows, Graph graph) {
		commitBends(rows, graph, true);
	}

	private static void commitBends(Node2[][] rows, Graph graph, boolean columns) {
		Edge[] edges = graph.getEdgeArray();
		for (int i = 0; i < rows.length && i < edges.length; i++) {
			PointList points = graph.getPadding((Object) edges[i]);
			// Edges without bends, or whose bend count no longer matches their row, are left
			// alone.
			if (rows[i].length == 0 || rows[i].length != points.getCount()) {
				continue;
			}
			Point first = graph.getCenter(rows[i][0]);
			double dx = first.getX() - points.getPoint(0).getX();
			double dy = first.getY() - points.getPoint(0).getY();
			boolean together = true;
			for (int j = 1; j < rows[i].length && together; j++) {
				Point helper = graph.getCenter(rows[i][j]);
				// Every helper must have moved by the first helper's offset, within 1e-9 for
				// rounding.
				together = Math.abs(helper.getX() - points.getPoint(j).getX() - dx) < 1e-9
						&& Math.abs(helper.getY() - points.getPoint(j).getY() - dy) < 1e-9;
			}
			if (!together) {
				// The bends are dropped, so the edge runs straight between its ends.
				points.clear();
				continue;
			}
			for (int j = 0; j < rows[i].length; j++) {
				Point bend = points.getPoint(j);
				Point helper = graph.getCenter(rows[i][j]);
				// Rows write only y and columns only x; the other coordinate of each bend is kept.
				points.setPoint(j, columns ? helper.getX() : bend.getX(), columns ? bend.getY() : helper.getY());
			}
		}
	}

	/**
	 * Adds the end nodes of the edge to the result, each only when added did not hold it yet (it
	 * is recorded there), so that no node is listed twice.
	 */
	static void collectEdge(Edge edge, NodeList2 result, Set<Object> added) {
		// Set.add returns false for a node already recorded, which is what keeps it from being
		// listed twice.
		if (added.add(edge.source())) {
			result.add(edge.source());
		}
		if (added.add(edge.target())) {
			result.add(edge.target());
		}
	}
}
