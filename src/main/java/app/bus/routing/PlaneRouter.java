/*
 * Picks a small group of line segments, at most the inherited max count, either from port layouts
 * made by the inherited placeLabels pass or from segment lists handed in. planRoutes runs that
 * pass with the active flag on, and again with it off when smoothness or reverse cost is positive.
 * It then shortens layouts under 4 units, removes their shapes from the graph, and scores single
 * items, linked pairs and linked triples through minimalCost and groupCost. A score adds a
 * short-span penalty, a penalty per reported pairing with axis-parallel edge route segments, and
 * the normalized distance from each node under the cursor to the nearest chosen box.
 * selectCandidates instead links vertical to non-vertical segments and keeps the group with the
 * greatest total length.
 */
package app.bus.routing;

import A.A.A.C.L.penalty.CostWeights;
import A.A.A.C.L.penalty.Grid;
import A.A.A.C.L.penalty.Settings;
import app.graph2.Boundable;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Guard;
import app.graph2.LineSegment;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Reader;
import app.graph2.Rect;
import app.graph2.Rectangle2;
import app.graph2.SegmentIterator;
import app.graph2.Sorter;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.util.Marker;

import java.util.ArrayList;
import java.util.List;

@Deprecated
@Marker
public class PlaneRouter extends LabelPlacer {

	/**
	 * Source of the grid and of the minimum node-edge distance that getWidth reports; isExpandable
	 * reads it on each call.
	 */
	private final Settings settings;

	private final double padding;

	/**
	 * Grid origin built from the grid's even and odd offsets; null when the settings have no label
	 * calculator.
	 */
	private final Point frame;

	/**
	 * Grid spacing, or 0 when there is no grid.
	 */
	private final double spacing;

	public PlaneRouter(Settings settings, double minSpan, int maxCount, double padding) {
		this.settings = settings;
		this.padding = padding;

		// minSpan is both the threshold below which groupCost adds a shortfall penalty and the
		// shortest segment selectCandidates will link.
		setMinSpan(minSpan);
		setMaxCount(maxCount);

		Grid grid = settings.getLabelCalculator();

		if (grid != null) {
			frame = new Point(grid.getEvenOffset(), grid.getOddOffset());
			spacing = grid.getSpacing();
		} else {
			frame = null;
			spacing = 0.0d;
		}
	}

	@Override
	Point getFrame() {
		return frame;
	}

	@Override
	boolean isExpandable() {
		// Reads the settings on each call instead of checking the cached frame.
		return settings.getLabelCalculator() != null;
	}

	@Override
	double getSpacing() {
		return spacing;
	}

	@Override
	double getWidth() {
		return settings.getMinNodeEdgeDistance();
	}

	@Override
	double getPadding() {
		return padding;
	}

	/**
	 * Layouts without a shape, or with one g no longer holds, are left as they are.
	 */
	private static void commitNodes(List<Object> nodes, Graph g) {
		for (Object object : nodes) {
			NodePortLayout pn = (NodePortLayout) object;
			Node2 node = pn.getShape();
			if (node != null && g.contains(node)) {
				g.removeNode(node);
			}
		}
	}

	public List<Object> planRoutes(Graph g, NodeIterator cursor, CostWeights weights) {
		// Spaced mode runs a second placement pass and weighs pairings with existing routes; with
		// both weights at zero or below, only the first pass is scored.
		boolean spaced = weights.getSmoothness() > 0.0d || weights.getReverseCost() > 0.0d;
		int max = getMaxCount();
		// Placement runs with two more than the configured count; both branches restore max before
		// scoring, and minimalCost receives the original max.
		setMaxCount(max + 2);
		setActive(true);
		cursor.reset();
		// First pass with the active flag on; its layouts become the terminal backbone.
		List<Object> candidates = super.placeLabels(g, cursor);
		trimSegments(candidates, g);
		// Trimmed layouts have a null shape and are skipped here, since trimSegments already
		// removed their old shapes.
		commitNodes(candidates, g);
		Guard terminals = wrapNodes(candidates);
		if (spaced) {
			cursor.reset();
			setActive(false);
			// Second pass with the active flag off gives the pass-through backbone.
			List<Object> passThrough = super.placeLabels(g, cursor);
			trimSegments(passThrough, g);
			commitNodes(passThrough, g);
			setMaxCount(max);
			Guard wrapper = new Guard();
			Guard wrappedPass = wrapNodes(passThrough);
			// wrapper holds the same NodeWrapper objects as wrappedPass and terminals, so visit
			// counts set by VisitCounter below are seen when each backbone is scored.
			wrapper.addAll(wrappedPass);
			wrapper.addAll(terminals);
			EdgeIterator cursor2;
			for (cursor2 = g.edgeCursor(); cursor2.hasMore();) {
				Edge edge = cursor2.currentEdge();
				PointPath route = g.getRoute(edge);
				for (SegmentIterator r2 = route.segmentCursor(); r2.hasMore();) {
					LineSegment segment = r2.segment();
					// Only horizontal or vertical route segments take part; other segments add no
					// visits.
					if (segment.isHorizontal() || segment.isVertical()) {
						wrapper.add(new NodeWrapper(segment));
					}
					r2.advance();
				}
				cursor2.advance();
			}
			// Must run before minimalCost, which reads the visit counts through groupCost.
			Sorter.sort(wrapper, new VisitCounter());
			List<Object> list0 = new Guard();
			double separatedCost = minimalCost(list0, wrappedPass, max, cursor, g, weights);
			List<Object> list2 = new Guard();
			double terminalCost = minimalCost(list2, terminals, max, cursor, g, weights);
			// Ties go to the pass-through selection, since only a strictly lower terminal cost
			// wins.
			return terminalCost < separatedCost ? list2 : list0;
		} else {
			setMaxCount(max);
			List<Object> list2 = new Guard();
			// Visits stay 0 in this branch, so only span and distance terms matter; the cost
			// itself is not needed.
			minimalCost(list2, terminals, max, cursor, g, weights);
			return list2;
		}
	}

	private static void trimSegments(List<Object> candidates, Graph g) {
		for (int i = 0; i < candidates.size(); i++) {
			NodePortLayout portNode = (NodePortLayout) candidates.get(i);
			// Layouts with a port offset under 4 are replaced by a 4-unit guide at the endpoint
			// with the smaller coordinate. For example, an aligned layout from (10,5) to (12,5)
			// becomes (10,5) to (14,5).
			if (portNode.getPortOffset() < 4.0d) {
				Point point0 = portNode.getAnchor().getStart();
				Point point1 = portNode.getAnchor().getEnd();
				Point point0r;
				Point point1r;
				// A zero or negative offset gives a horizontal 4-unit guide to the right of the
				// start point.
				if (portNode.getPortOffset() <= 0.0d) {
					point0r = point0;
					point1r = new Point(point0.getX() + 4.0d, point0.getY());
				} else if (portNode.isAligned()) {
					// When the start lies right of the end, the guide runs from 4 units right of
					// the end back to the end.
					point0r = point0.getX() < point1.getX() ? point0 : new Point(point1.getX() + 4.0d, point0.getY());
					point1r = point0.getX() < point1.getX() ? new Point(point0.getX() + 4.0d, point1.getY()) : point1;
				} else {
					// Same rule along y for layouts that are not aligned.
					point0r = point0.getY() < point1.getY() ? point0 : new Point(point0.getX(), point1.getY() + 4.0d);
					point1r = point0.getY() < point1.getY() ? new Point(point1.getX(), point0.getY() + 4.0d) : point1;
				}
				Guide guide = new Guide(point0r, point1r);
				// The replacement has no shape, so commitNodes leaves it alone; the old shape is
				// removed from g here instead.
				NodePortLayout trimmed = new NodePortLayout(guide, portNode.isKeepOrientation(), null);
				candidates.set(i, trimmed);
				if (portNode.getShape() != null && g.contains(portNode.getShape())) {
					g.removeNode(portNode.getShape());
				}
			}
		}
	}

	// Puts the cheapest single item, pair or triple of backbone items (up to max)
	// into output and returns its cost. The backbone must not be empty.
	private double minimalCost(List<Object> output, Guard backbone, int max, NodeIterator cursor, Graph g, CostWeights weights) {
		if (backbone.isEmpty()) {
			throw new IllegalStateException("Plane backbone objects list is empty.");
		}
		Rectangle2 bb = GraphUtils.collectBounds(g, g.nodes(), g.edges(), false);
		// Width plus height of the whole drawing is the normalizer for the summed node distances
		// in groupCost.
		double scorePrecision = bb.getWidth() + bb.getHeight();
		double bestScore = Double.MAX_VALUE;
		// Singles are scored first; strict comparisons throughout keep the earliest group among
		// equal scores.
		for (Object o0 : backbone) {
			NodeWrapper wrap = (NodeWrapper) o0;
			double score = singleCost(wrap, cursor, g, weights, scorePrecision);
			if (score < bestScore) {
				output.clear();
				output.add(wrap.node);
				bestScore = score;
			}
		}
		if (max == 1) {
			return bestScore;
		}
		// Helper graph with one vertex per backbone item; only pairs linked by EdgeLinker, and
		// paths through them, are scored below.
		app.graph2.Graph g0 = new app.graph2.Graph();
		NodeMap mapping = g0.createNodeMap();
		for (Object o0 : backbone) {
			NodeWrapper wrap = (NodeWrapper) o0;
			// vertex is overwritten on every call, so it is only valid within the current g0.
			wrap.vertex = g0.addNode();
			mapping.set(wrap.vertex, wrap);
		}
		Sorter.sort(backbone, new EdgeLinker(g0));
		for (EdgeIterator c0 = g0.edgeCursor(); c0.hasMore(); c0.advance()) {
			Edge edge0 = c0.currentEdge();
			NodeWrapper wrap0 = (NodeWrapper) mapping.read(edge0.source());
			NodeWrapper wrap1 = (NodeWrapper) mapping.read(edge0.target());
			double score = pairCost(wrap0, wrap1, cursor, g, weights, scorePrecision);
			if (score < bestScore) {
				output.clear();
				output.add(wrap0.node);
				output.add(wrap1.node);
				bestScore = score;
			}
		}
		if (max == 2) {
			g0.disposeNodeMap(mapping);
			return bestScore;
		}
		// A triple is a vertex plus two of its neighbours, so the two neighbours need not be
		// linked to each other; vertices whose getTotalSize is under 2 are skipped.
		for (NodeIterator q = g0.nodeCursor(); q.hasMore(); q.advance()) {
			Node2 node0 = q.current2();
			if (node0.getTotalSize() < 2) {
				continue;
			}
			NodeWrapper wrap0 = (NodeWrapper) mapping.read(node0);
			NodeList2 list = new NodeList2(node0.mergedCursorView());
			Node2[] nodes = list.toNodeArray();
			// For neighbours A, B, C this tries (A,B), (A,C) and (B,C), each with the centre
			// vertex.
			for (int i = 0; i < nodes.length - 1; i++) {
				NodeWrapper wrap1 = (NodeWrapper) mapping.read(nodes[i]);
				for (int j = i + 1; j < nodes.length; j++) {
					NodeWrapper wrap2 = (NodeWrapper) mapping.read(nodes[j]);
					List<Object> candidates = new ArrayList<Object>();
					candidates.add(wrap0);
					candidates.add(wrap1);
					candidates.add(wrap2);
					double score = groupCost(candidates, cursor, g, weights, scorePrecision);
					if (score < bestScore) {
						output.clear();
						// Output receives the wrapped segments, not the wrappers.
						for (Object o1 : candidates) {
							NodeWrapper w1 = (NodeWrapper) o1;
							output.add(w1.node);
						}
						bestScore = score;
					}
				}
			}
		}
		g0.disposeNodeMap(mapping);
		return bestScore;
	}

	/**
	 * Each wrapper carries the layout's segment plus a visit count and a helper-graph vertex.
	 */
	private static Guard wrapNodes(List<Object> candidates) {
		Guard output = new Guard();
		for (Object o0 : candidates) {
			NodePortLayout node0 = (NodePortLayout) o0;
			output.add(new NodeWrapper(node0));
		}
		return output;
	}

	private double singleCost(NodeWrapper n0, NodeIterator cursor, Graph g, CostWeights weights, double normalizer) {
		List<Object> candidates = new ArrayList<Object>();
		candidates.add(n0);
		return groupCost(candidates, cursor, g, weights, normalizer);
	}

	private double pairCost(NodeWrapper n0, NodeWrapper n1, NodeIterator cursor, Graph g, CostWeights weights, double normalizer) {
		List<Object> candidates = new ArrayList<Object>();
		candidates.add(n0);
		candidates.add(n1);
		return groupCost(candidates, cursor, g, weights, normalizer);
	}

	/**
	 * Every candidate must have a port layout as source; backbones built by wrapNodes meet this.
	 */
	private double groupCost(List<Object> candidates, NodeIterator cursor, Graph g, CostWeights weights, double normalizer) {
		double cost = 0.0d;
		double guideDistance = 0.0d;
		List<Object> boxes = new ArrayList<Object>();
		// Each visit costs the smaller of smoothness and reverse cost, so with either at zero,
		// visits add nothing.
		double parallelPenalty = Math.min(weights.getSmoothness(), weights.getReverseCost());
		for (Object o0 : candidates) {
			NodeWrapper n0 = (NodeWrapper) o0;
			double offset = n0.source.getPortOffset();
			// An offset below the minimum span adds 5 plus the shortfall to the cost. For example,
			// min span 10 and offset 6 give 9.
			if (offset < getMinSpan()) {
				cost += 5.0d + getMinSpan() - offset;
			}
			cost += parallelPenalty * n0.visits;
			boxes.add(n0.getBox());
		}
		// Resetting first lets each call walk all nodes, even though the same cursor is shared
		// across calls.
		cursor.reset();
		while (cursor.hasMore()) {
			// Minimal distance from the node under the cursor to any candidate box.
			Rect node1Box = g.getBounds(cursor.current2());
			double nodeDistance = Double.MAX_VALUE;
			for (Object o0 : boxes) {
				nodeDistance = Math.min(nodeDistance, node1Box.distanceTo((Rect) o0));
			}
			guideDistance += nodeDistance;
			cursor.advance();
		}
		// For example, node distances 3 and 7, normalizer 100 and heading weight 2 add 0.2.
		cost += guideDistance / normalizer * weights.getHeadingWeight();
		return cost;
	}

	/**
	 * Each links entry is a list of LineSegment objects. The longest one is returned alone when
	 * max is 1, when no segment reaches the minimum span, or when no vertical and non-vertical
	 * pair gets linked.
	 */
	public List<Object> selectCandidates(List<Object>[] links) {
		int max = getMaxCount();
		app.graph2.Graph g;
		NodeMap mapping;
		g = new app.graph2.Graph();
		mapping = g.createNodeMap();
		Guard selection;
		double maxEdgeLength = -1.0d;
		LineSegment longestEdge = null;
		Guard extra = new Guard();
		for (int i = 0; i < links.length; i++) {
			for (Object o0 : links[i]) {
				LineSegment wrap0 = (LineSegment) o0;
				double length = wrap0.getLength();
				// The longest segment is tracked over all segments, including ones too short to be
				// candidates.
				if (length > maxEdgeLength) {
					longestEdge = wrap0;
					maxEdgeLength = length;
				}
				if (max > 1 && length >= getMinSpan()) {
					Node2 node0 = g.addNode();
					mapping.set(node0, wrap0);
					extra.add(new Candidate(wrap0, node0));
				}
			}
		}
		selection = new Guard();
		if (g.isEmpty() || max == 1) {
			selection.add(longestEdge);
			g.disposeNodeMap(mapping);
			return selection;
		}
		EdgeMap weights = g.createEdgeMap();
		// PairJoiner links only vertical to non-vertical pairs, weighting each link by the two
		// lengths.
		Sorter.sort(extra, new PairJoiner(g, weights));
		if (g.edgeCount() == 0) {
			selection.add(longestEdge);
			g.disposeNodeMap(mapping);
			g.disposeEdgeMap(weights);
			return selection;
		}
		double maxTotalLength = 0.0d;
		for (NodeIterator q = g.nodeCursor(); q.hasMore(); q.advance()) {
			Node2 node0 = q.current2();
			LineSegment wrap0 = (LineSegment) mapping.read(node0);
			Guard list0 = new Guard();
			list0.add(wrap0);
			double length0 = wrap0.getLength();
			// Each vertex takes its heaviest link and, if max exceeds 2, its second heaviest; both
			// partners lie in the other orientation. For example, a vertical of 5 linked to
			// horizontals of 8 and 3 totals 16.
			Edge max0 = maxEdge(node0, null, weights);
			if (max0 != null) {
				LineSegment wrap1 = (LineSegment) mapping.read(max0.opposite(node0));
				length0 += wrap1.getLength();
				list0.add(wrap1);
				if (max > 2) {
					Edge max1 = maxEdge(node0, max0, weights);
					if (max1 != null) {
						LineSegment wrap2 = (LineSegment) mapping.read(max1.opposite(node0));
						length0 += wrap2.getLength();
						list0.add(wrap2);
					}
				}
			}
			// Strict comparison keeps the first group on equal totals.
			if (length0 > maxTotalLength) {
				selection.clear();
				selection.appendList(list0);
				maxTotalLength = length0;
			}
		}
		g.disposeNodeMap(mapping);
		g.disposeEdgeMap(weights);
		return selection;
	}

	/**
	 * Returns the heaviest edge from the anchor's headCursor other than excluded, or null if there
	 * is none. Starting at -1 lets a zero-weight edge win, and equal weights keep the first edge.
	 */
	private static Edge maxEdge(Node2 anchor, Edge excluded, Reader module) {
		Edge winner = null;
		double winnerMetric = -1.0d;
		for (EdgeIterator cursor = anchor.headCursor(); cursor.hasMore(); cursor.advance()) {
			Edge edge = cursor.currentEdge();
			if (edge == excluded) {
				continue;
			}
			double metric = module.readDouble(edge);
			if (metric > winnerMetric) {
				winner = edge;
				winnerMetric = metric;
			}
		}
		return winner;
	}

	private static class EdgeLinker implements Sorter.PairCallback {

		private final app.graph2.Graph graph;

		EdgeLinker(app.graph2.Graph graph) {
			this.graph = graph;
		}

		@Override
		public void accept(Object o0, Object o1) {
			NodeWrapper n0 = (NodeWrapper) o0;
			NodeWrapper n1 = (NodeWrapper) o1;
			// A pair is linked only when findEntry finds no existing link from the first vertex to
			// the second.
			if (n0.vertex.findEntry(n1.vertex) == null) {
				graph.connect(n0.vertex, n1.vertex);
			}
		}
	}

	// Wraps either a port layout or a route segment as a boundable item.
	private static class NodeWrapper implements Boundable {

		/**
		 * Segment returned as the chosen item; for a layout, a new segment between its anchor's
		 * endpoints.
		 */
		final LineSegment node;

		/**
		 * Wrapped port layout, or null for a route segment.
		 */
		final NodePortLayout source;

		/**
		 * Set by VisitCounter; groupCost multiplies it by the parallel penalty.
		 */
		int visits;

		/**
		 * Vertex in minimalCost's helper graph, reassigned on each call.
		 */
		Node2 vertex;

		NodeWrapper(NodePortLayout node) {
			this.source = node;
			Guide guide = node.getAnchor();
			this.node = new LineSegment(guide.getStart(), guide.getEnd());
		}

		NodeWrapper(LineSegment node) {
			this.node = node;
			this.source = null;
		}

		boolean hasSource() {
			return source != null;
		}

		@Override
		public Rect getBox() {
			return node.getBounds();
		}
	}

	// Wraps a candidate segment together with its node in the selection graph.
	private static class Candidate implements Boundable {

		private final LineSegment node;

		/**
		 * Length fixed at construction; PairJoiner sums two of these as a link weight.
		 */
		private final double weight;

		/**
		 * Vertex of this segment in selectCandidates' graph.
		 */
		private final Node2 route;

		Candidate(LineSegment node, Node2 route) {
			this.node = node;
			this.weight = node.getLength();
			this.route = route;
		}

		double getWeight() {
			return weight;
		}

		Node2 getRoute() {
			return route;
		}

		/**
		 * Vertical segments count as blocked; PairJoiner only links a blocked one to an unblocked
		 * one.
		 */
		boolean isBlocked() {
			return node.isVertical();
		}

		@Override
		public Rect getBox() {
			return node.getBounds();
		}
	}

	private static class VisitCounter implements Sorter.PairCallback {

		@Override
		public void accept(Object o0, Object o1) {
			NodeWrapper n0 = (NodeWrapper) o0;
			NodeWrapper n1 = (NodeWrapper) o1;
			// Pairs of two port layouts don't count; a pair with at least one route segment raises
			// both counts.
			if (!(n0.hasSource() && n1.hasSource())) {
				n0.visits++;
				n1.visits++;
			}
		}
	}

	private static final class PairJoiner implements Sorter.PairCallback {

		private final app.graph2.Graph graph;

		private final EdgeMap sink;

		public PairJoiner(app.graph2.Graph graph, EdgeMap sink) {
			this.graph = graph;
			this.sink = sink;
		}

		@Override
		public final void accept(Object o0, Object o1) {
			Candidate pn0 = (Candidate) o0;
			Candidate pn1 = (Candidate) o1;
			// For example, a vertical of 6 and a horizontal of 4 get one link of weight 10, while
			// two verticals get none.
			if (pn0.isBlocked() != pn1.isBlocked()) {
				if (pn0.getRoute().findEntry(pn1.getRoute()) == null) {
					Edge bridge = graph.connect(pn0.getRoute(), pn1.getRoute());
					sink.set(bridge, pn0.getWeight() + pn1.getWeight());
				}
			}
		}
	}
}
