package app.geometry.solver;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Key;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.NodeSpacing;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Reader;
import app.graph2.Rect;
import app.graph2.TypeKey;
import app.layout.ChainLink;
import app.layout.CollisionIndex;
import app.layout.Flags;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.Layouter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the pieces the fill-area layout runs with: the edge routing strategy for a routing
 * style, the orientation the layout works in, the stage that closes the fixed groups of a grouped
 * graph for the run, and the fitting of group nodes around their content.
 */
final class LayoutFactory {

	/**
	 * The keys under which the layout data EdgeRoutingStage binds its node sets, node data, area
	 * and edge paths; nothing in the library reads them.
	 */
	static final Key<Boolean> NODES = new Key<Boolean>(Boolean.class, LayoutFactory.class, "EdgeRoutingData", "NodesDpKey");
	static final Key<Boolean> TARGET_NODES = new Key<Boolean>(Boolean.class, LayoutFactory.class, "EdgeRoutingData", "TargetNodesDpKey");
	static final Key<Boolean> SELECTED_NODES = new Key<Boolean>(Boolean.class, LayoutFactory.class, "EdgeRoutingData", "SelectedNodesDpKey");
	static final Key<Object> NODE_DATA = new Key<Object>(Object.class, LayoutFactory.class, "EdgeRoutingData", "NodeDataDpKey");
	static final Key<Rect> PORT_CONSTRAINTS = new Key<Rect>(Rect.class, LayoutFactory.class, "EdgeRoutingData", "AreaDpKey");
	static final TypeKey<PointPath> SOURCE_BENDS = new TypeKey<PointPath>(PointPath.class, LayoutFactory.class, "EdgeRoutingData", "EdgePathDpKey");

	private LayoutFactory() {
	}

	/**
	 * The strategy that routes the edges in the given style (an EdgeRoutingStyle value): the
	 * path-search router for orthogonal and octilinear edges, straight lines, the organic router,
	 * or the automatic choice among them. Any other value leaves the edges as they are.
	 */
	static RouteStrategy createRouteStrategy(byte style) {
		// ORTHOGONAL and OCTILINEAR share one router. The casts compare the style codes as the
		// bytes that callers pass in.
		if (style == (byte) EdgeRoutingStyle.ORTHOGONAL.getValue()
				|| style == (byte) EdgeRoutingStyle.OCTILINEAR.getValue()) {
			return new OrthogonalEdgeRouter2();
		}
		if (style == (byte) EdgeRoutingStyle.STRAIGHTLINE.getValue()) {
			return new AffectedEdgesListener();
		}
		if (style == (byte) EdgeRoutingStyle.ORGANIC.getValue()) {
			return new DefaultRouter();
		}
		if (style == (byte) EdgeRoutingStyle.AUTOMATIC.getValue()) {
			return new PathFinder();
		}
		// Any code matched by no branch above ends here, so a new style needs its own branch to be
		// routed at all.
		return new NoOpRouter();
	}

	/**
	 * The orientation to work in (a ReadingDirection value). AUTO_DETECT takes the direction in
	 * which the edges mostly run, from their source to their target node: along the axis with the
	 * larger total distance, towards its sign. A graph whose edges run nowhere has no orientation.
	 * Every other value is kept.
	 */
	static byte computeOrientation(Graph graph, byte orientation) {
		if (orientation != (byte) ReadingDirection.AUTO_DETECT.getValue()) {
			return orientation;
		}
		// dx and dy keep signed sums, so opposite edges cancel. sumX and sumY keep absolute sums,
		// which pick the axis. For example, edges (0,0)->(10,0) and (0,0)->(0,-30) give sumY 30 >
		// sumX 10 and dy -30, so BOTTOM_TO_TOP.
		double dx = 0;
		double dy = 0;
		double sumX = 0;
		double sumY = 0;
		for (EdgeIterator it = graph.edges(); it.ok(); it.next()) {
			Edge edge = it.edge();
			double ex = graph.getCenterX(edge.target()) - graph.getCenterX(edge.source());
			double ey = graph.getCenterY(edge.target()) - graph.getCenterY(edge.source());
			dx += ex;
			dy += ey;
			sumX += Math.abs(ex);
			sumY += Math.abs(ey);
		}
		// This also covers a graph without edges, or one whose edge ends all share their centers.
		if (sumX == 0 && sumY == 0) {
			return (byte) ReadingDirection.NONE.getValue();
		}
		// A tie between the axes goes to the vertical one.
		if (sumY >= sumX) {
			// A signed sum of exactly 0 counts as the positive direction.
			return (byte) (dy >= 0 ? ReadingDirection.TOP_TO_BOTTOM : ReadingDirection.BOTTOM_TO_TOP).getValue();
		}
		return (byte) (dx >= 0 ? ReadingDirection.LEFT_TO_RIGHT : ReadingDirection.RIGHT_TO_LEFT).getValue();
	}

	/**
	 * Fits each marked group node around its children, innermost first: with insets the group node
	 * becomes their box grown by them; without, it only grows, to take in children that moved out.
	 */
	static void applyStrategy(Graph graph, NodeMap groups, NodeSpacing insets) {
		// An ungrouped graph has no group nodes to fit.
		if (!CollisionIndex.isGrouped(graph)) {
			return;
		}
		CollisionIndex index = new CollisionIndex(graph);
		List<Node2> marked = new ArrayList<>();
		for (NodeIterator it = index.getDescendants(index.getRoot()).nodes(); it.hasMore(); it.advance()) {
			Node2 node = it.current2();
			if (groups.readBoolean(node) && index.hasChildren(node)) {
				marked.add(node);
			}
		}
		// Reversed so that inner groups are fitted before the groups around them, and an outer
		// group takes in its inner groups' new boxes.
		Collections.reverse(marked);
		for (Node2 group : marked) {
			Rect content = MathUtil.unionOf(graph, index.getChildren(group));
			Rect box = graph.getBounds(group);
			// For example, with left inset 5 and content minX 20, minX becomes 15. Without insets,
			// a box at 10 stays at 10, since it only grows.
			double minX = insets != null ? content.getMinX() - insets.left : Math.min(box.getMinX(), content.getMinX());
			double minY = insets != null ? content.getMinY() - insets.top : Math.min(box.getMinY(), content.getMinY());
			double maxX = insets != null ? content.getMaxX() + insets.right : Math.max(box.getMaxX(), content.getMaxX());
			double maxY = insets != null ? content.getMaxY() + insets.bottom : Math.max(box.getMaxY(), content.getMaxY());
			graph.setSize(group, maxX - minX, maxY - minY);
			graph.setLocation(group, minX, minY);
		}
		index.dispose();
	}

	/**
	 * Runs the fill-area engine on a grouped graph with its fixed groups closed: the content of
	 * each outermost group node that the graph marks fixed (under Flags.FIXED_NODE_KEY) is hidden,
	 * the edges that leave it end at the group node meanwhile, and afterwards the content moves by
	 * as much as its group node did and the edges get their ends back (the first ends that the
	 * pairs recorded).
	 */
	static final class AccumulatorSource extends ChainLink {
		private final EdgeMap pairs;

		AccumulatorSource(Layouter core, EdgeMap pairs) {
			super(core);
			this.pairs = pairs;
		}

		@Override
		public void layout(Graph graph) {
			Reader fixed = graph.getDataProvider(Flags.FIXED_NODE_KEY);
			// Without fixed marks or without groups, the core runs on the graph unchanged.
			if (fixed == null || !CollisionIndex.isGrouped(graph)) {
				propagate(graph);
				return;
			}
			CollisionIndex index = new CollisionIndex(graph);
			Map<Node2, NodeList2> closed = new HashMap<>();
			Map<Node2, Node2> owner = new HashMap<>();
			// Only outermost fixed groups are closed: the children of a fixed group are never
			// queued, so fixed groups inside it are hidden with its content.
			NodeList2 queue = index.getChildren(index.getRoot());
			while (!queue.isEmpty()) {
				Node2 node = queue.head2();
				// A node without children has no content to close.
				if (!index.hasChildren(node)) {
					continue;
				}
				if (fixed.readBoolean(node)) {
					NodeList2 content = index.getDescendants(node);
					closed.put(node, content);
					for (NodeIterator it = content.nodes(); it.hasMore(); it.advance()) {
						owner.put(it.current2(), node);
					}
				} else {
					queue.addAll(index.getChildren(node));
				}
			}
			index.dispose();
			// No fixed group has content, so there is nothing to close.
			if (closed.isEmpty()) {
				propagate(graph);
				return;
			}
			List<Edge> redirected = new ArrayList<>();
			Map<Edge, Point[]> offsets = new HashMap<>();
			for (Edge edge : graph.getEdgeArray()) {
				// An end inside a closed group is replaced by that group node; other ends stay.
				Node2 source = owner.getOrDefault(edge.source(), edge.source());
				Node2 target = owner.getOrDefault(edge.target(), edge.target());
				// An edge whose ends lie in the same closed group is not redirected; it is hidden
				// with the content.
				if ((source != edge.source() || target != edge.target()) && source != target) {
					// The offsets are saved before changeEdge so that they can be put back after
					// the run.
					offsets.put(edge, new Point[] {graph.getSourceOffset(edge), graph.getTargetOffset(edge)});
					graph.changeEdge(edge, source, target);
					redirected.add(edge);
				}
			}
			Map<Node2, Point> before = new HashMap<>();
			NodeGroup hidden = new NodeGroup(graph);
			for (Map.Entry<Node2, NodeList2> entry : closed.entrySet()) {
				// The center before the run; its difference to the center afterwards is how far
				// the content moves.
				before.put(entry.getKey(), graph.getCenter(entry.getKey()));
				for (NodeIterator it = entry.getValue().nodes(); it.hasMore(); it.advance()) {
					hidden.removeNodeAndEdges(it.current2());
				}
			}
			// The core runs with the content hidden and the cut edges ending at the group nodes.
			propagate(graph);
			// The content returns before it is moved and before the edges are changed back to it.
			hidden.flushPending();
			for (Map.Entry<Node2, NodeList2> entry : closed.entrySet()) {
				Point from = before.get(entry.getKey());
				Point to = graph.getCenter(entry.getKey());
				GraphUtils.translateNodes(graph, entry.getValue().nodes(), to.getX() - from.getX(), to.getY() - from.getY());
			}
			for (Edge edge : redirected) {
				// pairs must hold an EdgeRoutePair for every redirected edge, or the cast or its
				// field access fails.
				EdgeBendCleaner.EdgeRoutePair pair = (EdgeBendCleaner.EdgeRoutePair) pairs.get(edge);
				graph.changeEdge(edge, pair.sourceEndpoint, pair.targetEndpoint);
				graph.setSourceOffset(edge, offsets.get(edge)[0]);
				graph.setTargetOffset(edge, offsets.get(edge)[1]);
			}
		}
	}
}
