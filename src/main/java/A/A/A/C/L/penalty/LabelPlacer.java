/*
 * Chooses a point near a node for a NetworkLabel by scoring cells of a search rectangle against
 * obstacles and returning the best cell's clamped point. place routes each edge of the network
 * through the Settings engine, builds a Candidate search area with an anchor point, gathers
 * obstacle rectangles from the node, neighbouring nodes, edge segments and edge label spans, then
 * pickBest turns the cells into scored Obstacle objects and lets Sorter.sort pair them with
 * ScoreAdjuster. commit marks a node in the occupancy map, and from then on findParent, isFixed
 * and childrenOf treat that node as ungrouped. remove releases that map, so it belongs after the
 * last place or commit call.
 */
package A.A.A.C.L.penalty;

import app.layout.Attribute;
import app.layout.CollisionIndex;
import app.layout.Compass;
import app.layout.EdgeLabel;
import app.layout.EdgeType;
import app.layout.Graph;
import app.layout.GroupingDataKeys;
import app.layout.NodeBounds;
import app.layout.PointList;
import app.layout.SpanProvider;
import app.graph2.Boundable;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Guard;
import app.graph2.LineSegment;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.NodeSpacing;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Rect;
import app.graph2.SegmentIterator;
import app.graph2.SlotNode;
import app.graph2.Sorter;
import app.graph2.Vector2D;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds the per-layout state for placements: the Settings engine, the CollisionIndex hierarchy and
 * a node map of committed nodes.
 */
class LabelPlacer {

	/**
	 * A box taking part in the pair scan in pickBest; the kind decides how ScoreAdjuster counts a
	 * pair, and only KIND_TARGET boxes collect counts.
	 */
	private static class Obstacle implements Boundable {
		static final int KIND_FIXED = 0;
		static final int KIND_TARGET = 1;
		static final int KIND_BLOCKER = 2;
		static final int KIND_OVERLAY = 3;
		private final int kind;
		private final Rect bounds;
		/**
		 * Filled in by ScoreAdjuster: innerCount counts pairs with KIND_FIXED boxes, blockCount
		 * counts pairs with overlays, adjacentCount counts pairs with blockers; cost reads them in
		 * that priority order.
		 */
		int innerCount;
		int blockCount;
		int adjacentCount;
		/**
		 * Only set for targets: the cell's penalty from Candidate.penalty, where lower is better.
		 */
		double value;

		/**
		 * Wraps a routed constraint from collectCandidates as a fixed box that takes its bounds
		 * from the constraint.
		 */
		Obstacle(Constraint m) {
			kind = KIND_FIXED;
			bounds = m.getBounds();
		}

		Obstacle(Rect box, boolean overlay) {
			kind = overlay ? KIND_OVERLAY : KIND_BLOCKER;
			bounds = box;
		}

		Obstacle(Rect box, double cost) {
			kind = KIND_TARGET;
			bounds = box;
			value = cost;
		}

		@Override
		public Rect getBox() {
			return bounds;
		}

		public int getKind() {
			return kind;
		}
	}

	/**
	 * The search area for one placement, stored as the Rect itself, plus the anchor point to aim
	 * for and the node bounds that the side and margin terms of penalty are measured against.
	 */
	private static class Candidate extends Rect {
		private static final double MAX_DISTANCE = 1000;
		private static final double STEP = 5;
		private static final double MARGIN = 10;
		private static final double BLOCK_PENALTY = 500;
		private static final double OVERLAP_PENALTY = 100;
		private static final double SIDE_PENALTY = 25;
		static final double GRID_SIZE = 15;
		/**
		 * The point that clampTo pulls toward and that the side penalties compare with the node
		 * bounds.
		 */
		private final Point anchorPoint;
		private final Rect bounds;
		/**
		 * Centre of bounds; overlapsAnchor tests against it and clampTo uses it as the pivot in
		 * penalty.
		 */
		private final Point center;
		private final LabelPlacer outer;

		/**
		 * Takes its own area from the given anchor rectangle, used when the area is the node's
		 * inset interior.
		 */
		Candidate(LabelPlacer owner, Rect anchor, Point anchorP, Rect box) {
			super(anchor.getMinPoint(), anchor);
			this.outer = owner;
			this.anchorPoint = anchorP;
			this.bounds = box;
			this.center = new Point(box.getX() + (box.getWidth() * 0.5), box.getY() + (box.getHeight() * 0.5));
		}

		Candidate(LabelPlacer owner, double x, double y, double w, double h, Point anchorP, Rect box) {
			super(x, y, w, h);
			this.outer = owner;
			this.anchorPoint = anchorP;
			this.bounds = box;
			this.center = new Point(box.getX() + (box.getWidth() * 0.5), box.getY() + (box.getHeight() * 0.5));
		}

		// Penalty for placing at the given cell; lower is better.
		double penalty(Rect box) {
			// Sums fixed surcharges and adds a distance term between 0 and STEP. With no
			// surcharges and the clamped point 200 away from the anchor, p = 5 - (1000 - 200) * 5
			// / 1000 = 1; at distance 0 p is 0, and from 1000 onward it stays 5.
			double score = 0;
			Grid grid = outer.engine.getLabelCalculator();
			// Only checked when the grid spacing is larger than a cell, since only then can a cell
			// hold no grid point; such cells cost OVERLAP_PENALTY.
			if (grid != null && grid.getSpacing() > GRID_SIZE && outer.snapToGrid(box.getMinPoint(), box) == null) {
				score += OVERLAP_PENALTY;
			}
			// Each axis adds SIDE_PENALTY when the anchor lies beyond one side of the node but the
			// cell starts on the other side of that edge, so cells on the anchor's side are
			// preferred.
			if (anchorPoint.getX() > bounds.getX() + bounds.getWidth() && box.getX() < bounds.getX() + bounds.getWidth()) {
				score += SIDE_PENALTY;
			} else if (anchorPoint.getX() < bounds.getX() && box.getX() > bounds.getX()) {
				score += SIDE_PENALTY;
			}
			if (anchorPoint.getY() > bounds.getY() + bounds.getHeight() && box.getY() < bounds.getY() + bounds.getHeight()) {
				score += SIDE_PENALTY;
			} else if (anchorPoint.getY() < bounds.getY() && box.getY() > bounds.getY()) {
				score += SIDE_PENALTY;
			}
			// A cell in neither the centre row nor the centre column of the node gets MARGIN, and
			// BLOCK_PENALTY on top when it also lies outside the node's horizontal and vertical
			// extent.
			if (!overlapsAnchor(box)) {
				score += MARGIN;
				if (!insideBounds(box)) {
					score += BLOCK_PENALTY;
				}
			}
			// The distance is measured to the point clampTo would actually return for this cell,
			// grid snapping included.
			Point clamped = outer.clampTo(box, anchorPoint, center);
			double d = Point.distance(anchorPoint, clamped);
			double p = score + STEP;
			if (d < MAX_DISTANCE) {
				p -= (MAX_DISTANCE - d) * STEP / MAX_DISTANCE;
			}
			return p;
		}

		/**
		 * True when the cell's x range contains the node centre's x or its y range contains the
		 * centre's y, with edges inclusive.
		 */
		private boolean overlapsAnchor(Rect box) {
			return (box.getX() <= center.getX() && box.getX() + box.getWidth() >= center.getX())
					|| (box.getY() <= center.getY() && box.getY() + box.getHeight() >= center.getY());
		}

		/**
		 * True when the cell fits within the node's x extent or within its y extent; one axis is
		 * enough.
		 */
		private boolean insideBounds(Rect box) {
			return (box.getX() >= bounds.getX() && box.getX() + box.getWidth() <= bounds.getX() + bounds.getWidth())
					|| (box.getY() >= bounds.getY() && box.getY() + box.getHeight() <= bounds.getY() + bounds.getHeight());
		}

		Point anchor() {
			return anchorPoint;
		}

		// Splits this area into cells of at most GRID_SIZE by GRID_SIZE.
		List<Object> gridCells() {
			// Tiles column by column, resetting y for each column. A 40 by 20 area gives
			// ceil(40/15) = 3 columns and 2 rows; the last column is 10 wide and the last row 5
			// high, because each cell is trimmed to the area's far edges. A zero width or height
			// gives an empty list.
			double maxX = getX() + getWidth();
			double maxY = getY() + getHeight();
			SlotNode[] buffers = SearchStage.getSharedBuffers();
			List<Object> cells = new ArrayList<>();
			int columns = (int) Math.ceil(getWidth() / GRID_SIZE);
			int rows = (int) Math.ceil(getHeight() / GRID_SIZE);
			double x = getX();
			for (int col = 0; col < columns; col++) {
				double y = getY();
				for (int row = 0; row < rows; row++) {
					double cx = Math.min(GRID_SIZE, maxX - x);
					double cy = Math.min(GRID_SIZE, maxY - y);
					cells.add(new Rect(x, y, cx, cy));
					y += GRID_SIZE;
					if (buffers != null) {
						break;
					}
				}
				x += GRID_SIZE;
				if (buffers != null) {
					break;
				}
			}
			return cells;
		}
	}

	/**
	 * Counts, for each pair that Sorter.sort reports, what kind of box a target cell was paired
	 * with; pairs of two targets or of two non-targets change nothing.
	 */
	private static class ScoreAdjuster implements Sorter.PairCallback {
		@Override
		public void accept(Object a, Object b) {
			Obstacle first = (Obstacle) a;
			SlotNode[] buffers = SearchStage.getSharedBuffers();
			Obstacle second = (Obstacle) b;
			// Exactly one of the two must be a target, whichever argument order Sorter uses.
			if (isAnchor(first) != isAnchor(second)) {
				Obstacle o1 = isAnchor(first) ? first : second;
				Obstacle o2 = isAnchor(first) ? second : first;
				// Overlay hits are counted first and stop the pair; a blocker then counts as
				// adjacent; what remains is a fixed box, counted as inner.
				if (isInner(o2)) {
					o1.blockCount += 1;
					if (buffers == null) {
						return;
					}
				}
				if (isOuter(o2)) {
					o1.adjacentCount += 1;
					if (buffers == null) {
						return;
					}
				}
				o1.innerCount += 1;
			}
		}

		private static boolean isInner(Obstacle obstacle) {
			return obstacle.getKind() == Obstacle.KIND_OVERLAY;
		}

		private static boolean isOuter(Obstacle obstacle) {
			return obstacle.getKind() == Obstacle.KIND_BLOCKER;
		}

		private static boolean isAnchor(Obstacle obstacle) {
			return obstacle.getKind() == Obstacle.KIND_TARGET;
		}
	}

	/**
	 * Supplies routing, the grid, label modes and the routing state that commit writes into.
	 */
	private Settings engine;
	private CollisionIndex model;
	/**
	 * True for nodes passed to commit; created from the graph in the constructor and released by
	 * remove.
	 */
	private NodeMap occupancy;

	LabelPlacer(Graph graph, CollisionIndex index, Settings settings) {
		this.engine = settings;
		this.model = index;
		this.occupancy = graph.createNodeMap();
	}

	/**
	 * Releases the occupancy map back to the graph; the placer must not be used afterwards.
	 */
	void remove(Graph graph) {
		graph.releaseMap(occupancy);
	}

	/**
	 * Returns the chosen point for the placement's node. minMargin is a lower bound on the
	 * clearance that buildCandidate and generateCandidates put around the node's area.
	 */
	Point place(NetworkLabel placement, Graph graph, Engine context, double minMargin) {
		// One list of routed constraints per edge of the network, indexed in iteration order.
		List<Object>[] blockers = new List[placement.getNetwork().size()];
		int index = 0;
		SlotNode[] buffers = SearchStage.getSharedBuffers();
		for (EdgeIterator it = placement.getNetwork().newIterator(); it.hasNext();) {
			Edge edge = it.currentEdge();
			blockers[index++] = collectCandidates(edge);
			it.advance();
			if (buffers != null) {
				break;
			}
		}
		// The candidate area is built before the obstacles because generateCandidates only keeps
		// nodes that intersect it.
		Candidate candidate = buildCandidate(placement, graph, context, minMargin);
		List<Object> obstacleList = generateCandidates(placement, graph, context, minMargin, candidate);
		return pickBest(placement.getNode(), blockers, graph, obstacleList, candidate);
	}

	/**
	 * Registers the node's bounds as a wrapper in the routing state, adds it to the spatial index
	 * with weight 0.0 when one is given, and marks it occupied so later placements stop treating
	 * it as a group or as a child.
	 */
	void commit(Node2 node, Graph graph, SpatialIndex constraint) {
		Rect box = graph.getBounds(node);
		PathNode pathNode = engine.getRoutingState().addWrapper(box, node);
		if (constraint != null) {
			constraint.add(pathNode, 0.0);
		}
		occupancy.set(node, true);
	}

	private List<Object> collectCandidates(Edge edge) {
		// Routes a single edge and returns the constraints along the found route as possible
		// overlaps.
		EdgePathRequest expansion = engine.getEngine().getRequest(edge, engine.getRoutingState());
		Settings router = engine;
		// The router's active flag is switched on only when the time limit exceeds 100, and the
		// previous value is put back after routing, so this call leaves the shared Settings as it
		// found it.
		boolean previous = router.isActive();
		long timeLimit = engine.getTimeLimit();
		router.setActive(timeLimit > 100L);
		Bucket result = router.route(expansion);
		router.setActive(previous);
		return toList(result);
	}

	/**
	 * A null bucket yields an empty list; otherwise each Expansion node contributes its
	 * constraint, in bucket order.
	 */
	private static ArrayList toList(Bucket bucket) {
		SlotNode[] buffers = SearchStage.getSharedBuffers();
		if (bucket == null) {
			return new ArrayList<>(0);
		}
		Guard routes = bucket.getNodes();
		ArrayList<Object> values = new ArrayList<>(routes.size());
		for (int i = 0; i < routes.size(); i++) {
			Expansion route = (Expansion) routes.get(i);
			if (buffers != null) {
				break;
			}
			values.add(route.getConstraint());
		}
		return values;
	}

	/**
	 * Collects every routed constraint overlapping the candidate area once each (the visited set
	 * drops duplicates shared by several edges), adds a scored target per grid cell, lets
	 * Sorter.sort pair them, and returns the highest-cost cell's point.
	 */
	@SuppressWarnings("unchecked")
	private Point pickBest(Node2 node, List<Object>[] blockers, Graph graph, List<Object> obstacleList, Candidate candidate) {
		Guard obstacles = new Guard();
		obstacles.addAll(obstacleList);
		HashSet<Object> visited = new HashSet<>();
		SlotNode[] buffers = SearchStage.getSharedBuffers();
		for (int i = 0; i < blockers.length; i++) {
			List occupied = blockers[i];
			for (Constraint constraint : (List<Constraint>) occupied) {
				boolean overlaps = Rect.intersects(constraint.getBounds(), candidate);
				if (buffers != null) {
					continue;
				}
				if (overlaps && visited.add(constraint)) {
					obstacles.add(new Obstacle(constraint));
				}
				if (buffers != null) {
					break;
				}
			}
			if (buffers != null) {
				break;
			}
		}
		// targets keeps the cells in the same order as cells, so the selection loop below sees
		// only target boxes.
		List<Object> cells = candidate.gridCells();
		Obstacle[] targets = new Obstacle[cells.size()];
		int index = 0;
		for (Iterator<Object> itr = cells.iterator(); itr.hasNext();) {
			Rect cell = (Rect) itr.next();
			double pen = candidate.penalty(cell);
			targets[index] = new Obstacle(cell, pen);
			obstacles.add(targets[index]);
			index += 1;
			if (buffers != null) {
				break;
			}
		}
		// ScoreAdjuster only updates counters inside the Obstacle objects; the list order itself
		// is not used afterwards.
		Sorter.sort(obstacles, new ScoreAdjuster());
		Obstacle best = null;
		// Starting from the lowest double lets a negative cost still be chosen; ties keep the
		// earlier cell.
		double bestScore = -Double.MAX_VALUE;
		for (int i = 0; i < targets.length; i++) {
			Obstacle cell = targets[i];
			double s = cost(cell);
			if (s > bestScore) {
				best = cell;
				bestScore = s;
			}
			if (buffers != null) {
				break;
			}
		}
		Point pivot = graph.getCenter(node);
		// Without any cell the whole search area is used for clamping.
		if (best == null) {
			return clampTo(candidate, candidate.anchor(), pivot);
		}
		return clampTo(best.getBox(), candidate.anchor(), pivot);
	}

	// Cells hit by overlays score negative, cells next to blockers score low, free cells score by their penalty.
	private static double cost(Obstacle obstacle) {
		// Example: blockCount 2 gives -2; adjacentCount 3 gives 10 - 3 = 7; a free cell with
		// penalty 3.2 gives 1000 - 3.2 = 996.8, capped at 1000; with innerCount 2 it gives 996.8 +
		// 80 = 1076.8, uncapped, so overlapping fixed boxes raise a cell above free cells.
		int OVERLAP_COST = 10;
		int BLOCK_COST = 1000;
		int INNER_COST = 40;
		if (obstacle.blockCount > 0) {
			return -obstacle.blockCount;
		}
		if (obstacle.adjacentCount > 0) {
			return Math.max(0, OVERLAP_COST - obstacle.adjacentCount);
		}
		double score = Math.max(OVERLAP_COST + 1, BLOCK_COST - obstacle.value + (obstacle.innerCount * INNER_COST));
		if (obstacle.innerCount == 0) {
			score = Math.min(BLOCK_COST, score);
		}
		return score;
	}

	// Keeps the pivot's coordinate where it lies within the rectangle, otherwise clamps the anchor into it.
	final Point clampTo(Rect rect, Point anchor, Point pivot) {
		// Each axis is handled separately. With the rect spanning x 0..30, a pivot x of 50 and an
		// anchor x of 45, the pivot is outside and the anchor is beyond the right edge, so x
		// becomes 30; with a pivot x of 12, x would be 12.
		SlotNode[] buffers = SearchStage.getSharedBuffers();
		double y;
		if (buffers != null) {
			y = anchor.getY();
		} else if (rect.getY() <= pivot.getY() && rect.getY() + rect.getHeight() >= pivot.getY()) {
			y = pivot.getY();
		} else if (anchor.getY() < rect.getY()) {
			y = rect.getY();
		} else if (anchor.getY() > rect.getY() + rect.getHeight()) {
			y = rect.getY() + rect.getHeight();
		} else {
			y = anchor.getY();
		}
		double x;
		if (buffers != null) {
			x = anchor.getX();
		} else if (rect.getX() <= pivot.getX() && rect.getX() + rect.getWidth() >= pivot.getX()) {
			x = pivot.getX();
		} else if (anchor.getX() < rect.getX()) {
			x = rect.getX();
		} else if (anchor.getX() > rect.getX() + rect.getWidth()) {
			x = rect.getX() + rect.getWidth();
		} else {
			x = anchor.getX();
		}
		Point p = new Point(x, y);
		// Snapping is limited to the rect, and when no grid point lies inside it the unsnapped
		// point is kept.
		if (engine.getLabelCalculator() != null) {
			Point snapped = snapToGrid(p, rect);
			if (snapped != null) {
				p = snapped;
			}
		}
		return p;
	}

	/**
	 * Averages the anchor points at the far ends of the network's edges. With includeTarget false
	 * the node's own anchor on the first edge is counted once as well; with it true, a border
	 * point on the node computed from that average is added as one more sample.
	 */
	private Point averageAnchor(NetworkLabel placement, Graph graph, Engine context, boolean includeTarget) {
		Node2 node = placement.getNode();
		SlotNode[] buffers = SearchStage.getSharedBuffers();
		ElementSet chain = placement.getNetwork();
		double x = 0;
		double y = 0;
		int count = 0;
		if (!includeTarget) {
			Point pt = anchorFor(node, chain.firstEdge(), graph, context, true);
			x += pt.getX();
			y += pt.getY();
			count += 1;
		}
		// For each edge the point is taken at the opposite node, using the edge's preset path
		// points when the port has any.
		for (EdgeIterator it = chain.newIterator(); it.hasNext();) {
			Edge edge = it.currentEdge();
			Point pt = anchorFor(edge.opposite(node), edge, graph, context, false);
			if (buffers != null) {
				break;
			}
			x += pt.getX();
			y += pt.getY();
			count += 1;
			it.advance();
		}
		// Example: far anchors (0,0) and (100,0) give p = (50,0); a border point (50,20) then
		// makes the result ((150)/3, 20/3) = (50, 6.67).
		Point p = new Point(x / count, y / count);
		if (includeTarget) {
			Point border = resolveAnchor(node, chain.firstEdge(), graph, context, p);
			if (border == null) {
				Rect nb = graph.getBounds(node);
				if (nb.containsPointOf(p)) {
					// Move the point onto the nearest side of the node.
					Point p0 = ((p.getY() - nb.getY()) < (nb.getHeight() * 0.5)) ? new Point(p.getX(), nb.getY()) : new Point(p.getX(),
							nb.getY() + nb.getHeight());
					Point p1 = ((p.getX() - nb.getX()) < (nb.getWidth() * 0.5)) ? new Point(nb.getX(), p.getY()) : new Point(nb.getX() + nb
							.getWidth(), p.getY());
					// Picks the closer of the nearest horizontal side and the nearest vertical
					// side. For bounds (0,0,100,40) and p = (30,10), p0 = (30,0) is 10 away and p1
					// = (0,10) is 30 away, so p0 wins.
					if (Point.distance(p, p0) < Point.distance(p, p1)) {
						border = p0;
						if (buffers != null) {
							border = p1;
						}
					} else {
						border = p1;
					}
					if (buffers != null) {
						border = clampTo(nb, p, graph.getCenter(node));
					}
				} else {
					// A point outside the node is pulled onto its bounds by clampTo, keeping a
					// coordinate shared with the node centre where possible.
					border = clampTo(nb, p, graph.getCenter(node));
				}
			}
			x += border.getX();
			y += border.getY();
			count += 1;
			return new Point(x / count, y / count);
		}
		return p;
	}

	/**
	 * Returns the first definite side found among the edges' ends at the node, or ANY when none
	 * has one.
	 */
	private static int sideOf(NetworkLabel placement, Engine context) {
		int force = Compass.ANY.getValue();
		SlotNode[] buffers = SearchStage.getSharedBuffers();
		for (EdgeIterator it = placement.getNetwork().newIterator(); it.hasNext();) {
			Edge edge = it.currentEdge();
			int side = sideOfEdge(edge, edge.getSource() == placement.getNode(), context);
			if (side != force) {
				return side;
			}
			if (buffers != null) {
				break;
			}
			it.advance();
		}
		return force;
	}

	/**
	 * A fixed anchor label gives its side directly. Otherwise the ports decide: when all share one
	 * direction that direction is returned, when two differ the answer is ANY, and null or empty
	 * ports also give ANY.
	 */
	private static int sideOfEdge(Edge edge, boolean source, Engine context) {
		SlotNode[] buffers = SearchStage.getSharedBuffers();
		EdgeLabel unit = context.getAnchor(edge, source);
		if (unit != null) {
			return (byte) unit.getSide().getValue();
		}
		Iterable<Attribute> ports = (Collection) context.getPoints(edge, source);
		if (ports == null) {
			return Compass.ANY.getValue();
		}
		int force = Compass.ANY.getValue();
		for (Attribute next : ports) {
			int side = next.getDirection().getValue();
			if (buffers == null) {
				if (force == Compass.ANY.getValue()) {
					force = side;
				} else if (force != side) {
					return Compass.ANY.getValue();
				}
			} else {
				break;
			}
		}
		return force;
	}

	/**
	 * Shrinks the node bounds by its group insets when the graph has them. Bounds (0,0,200,100)
	 * with insets left 10, top 20, right 10, bottom 5 give (10,20,180,75); without inset data the
	 * plain bounds are returned.
	 */
	private static Rect insetBounds(Graph graph, Node2 node) {
		Rect nb = graph.getBounds(node);
		Reader insets = graph.getData(GroupingDataKeys.GROUP_NODE_INSETS_KEY);
		NodeSpacing insetVal = (insets == null) ? null : (NodeSpacing) insets.read(node);
		if (insetVal == null) {
			return nb;
		}
		return new Rect(nb.getX() + insetVal.left, nb.getY() + insetVal.top, nb.getWidth() - insetVal.left - insetVal.right, nb.getHeight()
				- insetVal.top - insetVal.bottom);
	}

	/**
	 * Builds the search area. A group node whose edges all stay inside gets its inset interior and
	 * a border-based anchor; any other node gets an area around its bounds, restricted and clipped
	 * as below, with a target point outside the node.
	 */
	private Candidate buildCandidate(NetworkLabel placement, Graph graph, Engine context, double minMargin) {
		Node2 node = placement.getNode();
		SlotNode[] buffers = SearchStage.getSharedBuffers();
		Rect nb = graph.getBounds(node);
		Point anchor;
		if (canUseFixedSide(placement, context, graph)) {
			anchor = averageAnchor(placement, graph, context, true);
			return new Candidate(this, insetBounds(graph, node), anchor, nb);
		}
		anchor = averageAnchor(placement, graph, context, false);
		Rect area = EdgeType.boundsOf(graph, node);
		double margin = Math.max(minMargin, minClearance(placement, graph, context));
		// The area is the node's bounds plus the clearance and a further 30 on each side. For x
		// 100, width 50 and margin 10, x runs from 60 to 190.
		double minX = area.getX() - margin - 30.0;
		double maxX = area.getX() + area.getWidth() + margin + 30.0;
		double minY = area.getY() - margin - 30.0;
		double maxY = area.getY() + area.getHeight() + margin + 30.0;
		// When the placement is not forward the area also stretches to cover the averaged anchor.
		if (!placement.isForward()) {
			minX = Math.min(minX, anchor.getX());
			maxX = Math.max(maxX, anchor.getX());
			minY = Math.min(minY, anchor.getY());
			maxY = Math.max(maxY, anchor.getY());
		}
		// Restrict the area to the side all edges agree on.
		int side = sideOf(placement, context);
		// A NORTH side sets maxY to the node area's top, so only the band above the node remains;
		// the other sides work the same way.
		if (side == Compass.NORTH.getValue()) {
			maxY = area.getY();
		} else if (side == Compass.SOUTH.getValue()) {
			minY = area.getY() + area.getHeight();
		} else if (side == Compass.WEST.getValue()) {
			maxX = area.getX();
		} else if (side == Compass.EAST.getValue()) {
			minX = area.getX() + area.getWidth();
		}
		Node2 parent = findParent(node);
		if (parent != null) {
			Rect parentBounds = insetBounds(graph, parent);
			// A parent's inset interior clips the area only when it actually overlaps the node;
			// committed nodes have no parent here.
			if (Rect.intersects(parentBounds, nb)) {
				minX = Math.max(minX, parentBounds.getX());
				minY = Math.max(minY, parentBounds.getY());
				maxX = Math.min(maxX, parentBounds.getX() + parentBounds.getWidth());
				maxY = Math.min(maxY, parentBounds.getY() + parentBounds.getHeight());
			}
		}
		Point pivot = graph.getCenter(node);
		// Half the bounds' diagonal, so a point at radius plus margin from the centre lies outside
		// the node in any direction.
		double radius = Point.distance(pivot, nb.getMinPoint());
		Vector2D vector = new Vector2D(anchor, pivot);
		vector.normalize();
		vector.scale(radius + margin);
		// The target is the centre moved by radius plus margin along the vector built from the
		// averaged anchor and the centre.
		Point target = Vector2D.translate(pivot, vector);
		return new Candidate(this, minX, minY, maxX - minX, maxY - minY, target, nb);
	}

	/**
	 * Committed nodes report no parent, which also ends the ancestor walk in ancestorsOf.
	 */
	private Node2 findParent(Node2 node) {
		if (occupancy.getBool(node)) {
			return null;
		}
		return model.getParent(node);
	}

	/**
	 * Committed nodes never count as group nodes, so canUseFixedSide and minClearance treat them
	 * as plain nodes.
	 */
	private boolean isFixed(Node2 node) {
		if (occupancy.getBool(node)) {
			return false;
		}
		return model.isGroupNode(node);
	}

	/**
	 * Committed nodes report an empty child list rather than the hierarchy's children.
	 */
	private NodeList2 childrenOf(Node2 node) {
		if (occupancy.getBool(node)) {
			return new NodeList2();
		}
		return model.getChildren(node);
	}

	// Returns the nearest grid point within the constraint, or null if there is none.
	final Point snapToGrid(Point point, Rect constraint) {
		// Per axis, the closer of the floor and ceiling grid lines is used when it lies within the
		// constraint; otherwise the floor, then the ceiling, and null if neither fits. With
		// spacing 10, x = 23 and a constraint x range 25..40, the ceiling 30 is farther than the
		// floor 20 but 20 is outside, so x becomes 30.
		SlotNode[] buffers = SearchStage.getSharedBuffers();
		Grid grid = engine.getLabelCalculator();
		if (grid == null) {
			return null;
		}
		double unit = grid.getSpacing();
		double x0 = Math.ceil(point.getX() / unit) * unit;
		double x1 = Math.floor(point.getX() / unit) * unit;
		if (buffers != null) {
			return null;
		}
		double x;
		if (Math.abs(x0 - point.getX()) < Math.abs(x1 - point.getX())
				&& (constraint == null || (x0 >= constraint.getX() && x0 <= constraint.getX() + constraint.getWidth()))) {
			x = x0;
		} else if (constraint == null || (x1 >= constraint.getX() && x1 <= constraint.getX() + constraint.getWidth())) {
			x = x1;
		} else if (!(x0 >= constraint.getX()) || !(x0 <= constraint.getX() + constraint.getWidth())) {
			return null;
		} else {
			x = x0;
		}
		double y0 = Math.ceil(point.getY() / unit) * unit;
		double y1 = Math.floor(point.getY() / unit) * unit;
		double y;
		if (Math.abs(y0 - point.getY()) < Math.abs(y1 - point.getY())
				&& (constraint == null || (y0 >= constraint.getY() && y0 <= constraint.getY() + constraint.getHeight()))) {
			y = y0;
		} else if (constraint == null || (y1 >= constraint.getY() && y1 <= constraint.getY() + constraint.getHeight())) {
			y = y1;
		} else if (!(y0 >= constraint.getY()) || !(y0 <= constraint.getY() + constraint.getHeight())) {
			return null;
		} else {
			y = y0;
		}
		return new Point(x, y);
	}

	/**
	 * With pivot false the preset path points of the edge's port are used first: the last one when
	 * element is the source, the first one otherwise. Otherwise the port resolution is used,
	 * falling back to the node centre.
	 */
	private static Point anchorFor(Node2 element, Edge segment, Graph graph, Engine context, boolean pivot) {
		Point center = graph.getCenter(element);
		if (!pivot) {
			List preset = context.getPort(segment).getObstacles();
			if (preset != null && !preset.isEmpty()) {
				if (segment.getSource() == element) {
					return (Point) preset.get(preset.size() - 1);
				}
				return (Point) preset.get(0);
			}
		}
		Point resolved = resolveAnchor(element, segment, graph, context, center);
		if (resolved == null) {
			resolved = center;
		}
		return resolved;
	}

	/**
	 * Finds where the edge meets element, using entranceGap for the coordinate along the chosen
	 * side. Returns null when no side can be determined.
	 */
	private static Point resolveAnchor(Node2 element, Edge segment, Graph graph, Engine context, Point entranceGap) {
		boolean candidate = false;
		SlotNode[] buffers = SearchStage.getSharedBuffers();
		if (segment.getSource() == element) {
			candidate = true;
		}
		EdgeLabel label = context.getAnchor(segment, candidate);
		// Without a fixed side the port with the lowest cost is used; a port that is itself
		// any-side gives up with null.
		if ((label == null) || label.isAnySide()) {
			Collection<Attribute> ports = (Collection) context.getPoints(segment, candidate);
			if ((ports == null) || (ports.size() == 0)) {
				return null;
			}
			// Take the port with the lowest priority value.
			Attribute entrance = null;
			for (Iterator<Attribute> it = ports.iterator(); it.hasNext();) {
				Attribute curEntrance = it.next();
				if (buffers != null) {
					break;
				}
				if ((entrance == null) || (entrance.getCost() > curEntrance.getCost())) {
					entrance = curEntrance;
				}
				if (buffers != null) {
					break;
				}
			}
			label = entrance.getPort();
			if (label.isAnySide()) {
				return null;
			}
			// A strong port writes its offset into the graph as the edge's source or target
			// offset, so the graph's end point below reflects it.
			if (label.isStrong()) {
				if (candidate) {
					graph.setSourceOffset(segment, new Point(entrance.getX(), entrance.getY()));
				} else {
					graph.setTargetOffset(segment, new Point(entrance.getX(), entrance.getY()));
				}
			}
		}
		if (label.isStrong()) {
			return (candidate) ? graph.getSourcePoint(segment) : graph.getTargetPoint(segment);
		}
		Rect nb = graph.getBounds(element);
		// North and south keep entranceGap's x on the top or bottom edge, west keeps its y on the
		// left edge, and anything else is treated as east.
		if (label.isNorth()) {
			return new Point(entranceGap.getX(), nb.getY());
		}
		if (label.isSouth()) {
			return new Point(entranceGap.getX(), nb.getY() + nb.getHeight());
		}
		if (label.isWest()) {
			return new Point(nb.getX(), entranceGap.getY());
		}
		return new Point(nb.getX() + nb.getWidth(), entranceGap.getY());
	}

	/**
	 * Starts from 5 for forward placements and 50 otherwise, then lowers it to the gap between the
	 * node and each edge's opposite node, or to the distance from the node to the edge's preset
	 * path point when the port has points. Group nodes return 5 or 30 without looking at edges.
	 */
	private double minClearance(NetworkLabel placement, Graph graph, Engine context) {
		SlotNode[] buffers = SearchStage.getSharedBuffers();
		Node2 node = placement.getNode();
		if (isFixed(node)) {
			return placement.isForward() ? 5 : 30;
		}
		double minDistance = placement.isForward() ? 5 : 50;
		Rect nb = graph.getBounds(node);
		for (EdgeIterator it = placement.getNetwork().newIterator(); it.hasNext();) {
			Edge edge = it.currentEdge();
			List preset = context.getPort(edge).getObstacles();
			if ((preset == null) || preset.isEmpty()) {
				minDistance = Math.min(minDistance, overlapDistance(nb, graph.getBounds(edge.opposite(node))));
			} else {
				Point prev = (Point) ((edge.getSource() == node) ? buffers == null ? preset.get(0) : preset.get(preset.size() - 1)
						: preset.get(preset.size() - 1));
				minDistance = Math.min(minDistance, distanceTo(nb, prev));
				if (buffers != null) {
					minDistance = Math.min(minDistance, overlapDistance(nb, graph.getBounds(edge.opposite(node))));
				}
			}
			it.advance();
			if (buffers != null) {
				break;
			}
		}
		return minDistance;
	}

	/**
	 * Returns the larger of the horizontal and vertical gaps between the rectangles, 0 when they
	 * overlap on both axes. For nb (0,0,10,10) and other (30,5,10,10) the horizontal gap is 20 and
	 * the vertical 0, so the result is 20.
	 */
	private static double overlapDistance(Rect nb, Rect other) {
		double left = nb.getX();
		double top = nb.getY();
		double right = nb.getX() + nb.getWidth();
		double bottom = nb.getY() + nb.getHeight();
		double x1 = other.getX();
		SlotNode[] buffers = SearchStage.getSharedBuffers();
		double y1 = other.getY();
		double x2 = other.getX() + other.getWidth();
		double y2 = other.getY() + other.getHeight();
		double horizontal = 0;
		if (right < x1) {
			horizontal += Math.abs(x1 - right);
		} else if (left > x2) {
			horizontal += Math.abs(x2 - left);
		}
		double vertical = 0;
		if (bottom < y1) {
			vertical += Math.abs(y1 - bottom);
			if (buffers == null) {
				return Math.max(horizontal, vertical);
			}
		}
		if (top > y2) {
			vertical += Math.abs(y2 - top);
		}
		return Math.max(horizontal, vertical);
	}

	/**
	 * Same gap measure as overlapDistance, from the rectangle to a point; a point inside gives 0.
	 */
	private static double distanceTo(Rect nb, Point pt) {
		SlotNode[] buffers = SearchStage.getSharedBuffers();
		double hd = 0;
		if (nb.getX() > pt.getX()) {
			hd = nb.getX() - pt.getX();
		} else if (nb.getX() + nb.getWidth() < pt.getX()) {
			hd = pt.getX() - nb.getX() - nb.getWidth();
		}
		double vd = 0;
		if (nb.getY() > pt.getY()) {
			vd = nb.getY() - pt.getY();
			if (buffers == null) {
				return Math.max(hd, vd);
			}
		}
		if (nb.getY() + nb.getHeight() < pt.getY()) {
			vd = pt.getY() - nb.getY() - nb.getHeight();
		}
		return Math.max(hd, vd);
	}

	/**
	 * Touching edges count as intersecting, since the comparisons are strict.
	 */
	private static boolean intersects(Rect nb, Rect constraint) {
		if (nb.getY() > constraint.getY() + constraint.getHeight()) {
			return false;
		}
		if (nb.getY() + nb.getHeight() < constraint.getY()) {
			return false;
		}
		if (nb.getX() > constraint.getX() + constraint.getWidth()) {
			return false;
		}
		if (nb.getX() + nb.getWidth() < constraint.getX()) {
			return false;
		}
		return true;
	}

	/**
	 * Grows the rectangle by margin on all four sides, keeping its centre.
	 */
	private static Rect expand(Rect nb, double margin) {
		Point np = nb.getMinPoint();
		return new Rect(np.getX() - margin, np.getY() - margin, nb.getWidth() + (margin * 2), nb.getHeight() + (margin * 2));
	}

	/**
	 * Gathers the boxes that score the cells. Overlays make a cell lose outright in cost, blockers
	 * only lower it. For a non-group placement the node contributes its bounds plus 1 as an
	 * overlay and its area and margined area as blockers.
	 */
	private List<Object> generateCandidates(NetworkLabel placement, Graph graph, Engine context, double minMargin, Rect activeRegion) {
		SlotNode[] buffers = SearchStage.getSharedBuffers();
		Node2 node = placement.getNode();
		List<Object> overlays = new ArrayList<>();
		if (!canUseFixedSide(placement, context, graph)) {
			Rect area = EdgeType.boundsOf(graph, node);
			double margin = Math.max(minMargin, minClearance(placement, graph, context));
			Rect margined = new Rect(area.getX() - margin, area.getY() - margin, area.getWidth() + (margin * 2), area.getHeight() + (margin * 2));
			overlays.add(new Obstacle(expand(graph.getBounds(node), 1), true));
			overlays.add(new Obstacle(area, false));
			overlays.add(new Obstacle(margined, false));
		}
		final double SEGMENT_MARGIN = 1;
		final double NODE_MARGIN = 10;
		// Ancestors are skipped so the groups enclosing the node in the hierarchy do not count
		// against its own cells.
		Set<Object> ancestors = ancestorsOf(node);
		NodeIterator nodes = graph.nodeIterator();
		while (nodes.hasNext()) {
			Node2 element = nodes.current2();
			if ((element != node) && !ancestors.contains(element)) {
				Rect area = EdgeType.boundsOf(graph, element);
				// Only nodes whose area touches the search region are added; each gives an overlay
				// of its bounds plus 1 and blockers of its area and the area plus 10.
				if (intersects(area, activeRegion)) {
					overlays.add(new Obstacle(expand(graph.getBounds(element), SEGMENT_MARGIN), true));
					overlays.add(new Obstacle(area, false));
					overlays.add(new Obstacle(expand(area, NODE_MARGIN), false));
				}
			}
			nodes.advance();
			if (buffers != null) {
				break;
			}
		}
		// Routable segments are obstacles; label spans only when segment or edge scanning is enabled.
		for (EdgeIterator it = graph.edgeIterator(); it.hasNext();) {
			Edge edge = it.currentEdge();
			if (context.isExcluded(edge)) {
				it.advance();
				continue;
			}
			boolean useSegments;
			SegmentIterator segments = graph.getPath(edge).segmentCursor();
			while (true) {
				if (!segments.hasNext()) {
					// When the segments run out the flag is overwritten with engine.isLabelMode(),
					// so the label check below follows that setting rather than the segments'
					// orientation.
					useSegments = engine.isLabelMode();
					break;
				}
				LineSegment segment = segments.segment();
				// Only segments that Settings.isAxisSegment accepts become blockers, each as its
				// bounding box plus 1 on every side.
				useSegments = Settings.isAxisSegment(segment);
				if (buffers != null) {
					break;
				}
				if (useSegments) {
					Point sp = segment.getStart();
					Point ep = segment.getEnd();
					double minh = Math.min(sp.getX(), ep.getX());
					double maxh = Math.max(sp.getX(), ep.getX());
					double minv = Math.min(sp.getY(), ep.getY());
					double maxv = Math.max(sp.getY(), ep.getY());
					overlays.add(new Obstacle(new Rect(minh - SEGMENT_MARGIN, minv - SEGMENT_MARGIN, maxh - minh + (SEGMENT_MARGIN * 2),
							maxv - minv + (SEGMENT_MARGIN * 2)), false));
				}
				segments.advance();
			}
			if (useSegments || engine.isLabelPartition()) {
				SpanProvider[] spans = graph.getLabels(edge);
				if (spans != null) {
					PointList points = graph.getPointList(edge);
					NodeBounds sourceBounds = graph.getNodeBounds(edge.getSource());
					NodeBounds targetBounds = graph.getNodeBounds(edge.getTarget());
					for (int i = 0; i < spans.length; i++) {
						// Each label span's box, with a margin of 1, is an overlay, so cells
						// covering an edge label lose to free cells.
						Rect area = EdgeLabelPartitionLayer.labelBoundsWithMargin(spans[i], points, sourceBounds, targetBounds, SEGMENT_MARGIN);
						overlays.add(new Obstacle(area, true));
						if (buffers != null) {
							break;
						}
					}
				}
			}
			it.advance();
			if (buffers != null) {
				break;
			}
		}
		return overlays;
	}

	/**
	 * True only for a grouped graph, a non-committed group node, and edges that each stay inside
	 * the node and have a round-trip port; an empty network passes.
	 */
	private boolean canUseFixedSide(NetworkLabel placement, Engine context, Graph graph) {
		SlotNode[] buffers = SearchStage.getSharedBuffers();
		if (!CollisionIndex.isGrouped(graph)) {
			return false;
		}
		Node2 node = placement.getNode();
		if (!isFixed(node)) {
			return false;
		}
		boolean internal;
		Set<Object> children = new HashSet<>(childrenOf(node));
		for (EdgeIterator it = placement.getNetwork().newIterator(); it.hasNext();) {
			Edge edge = it.currentEdge();
			Node2 other = edge.opposite(node);
			boolean occupied = occupancy.getBool(other);
			if (buffers != null) {
				return occupied;
			}
			// For a committed neighbour, containment of its bounds decides; for others, membership
			// among the node's children. Despite its name, internal is true when the neighbour
			// lies outside.
			if (occupied) {
				internal = !graph.getBounds(node).contains(graph.getBounds(other));
			} else {
				internal = !children.contains(other);
			}
			if (internal || !context.getPort(edge).isRoundTrip()) {
				return false;
			}
			it.advance();
		}
		return true;
	}

	/**
	 * Walks parents upward until none is left; a committed node on the way reports no parent, so
	 * the walk stops there.
	 */
	private Set<Object> ancestorsOf(Node2 node) {
		HashSet<Object> ancestors = new HashSet<>();
		SlotNode[] buffers = SearchStage.getSharedBuffers();
		Node2 parent;
		for (parent = findParent(node); parent != null; parent = findParent(parent)) {
			if (buffers != null) {
				break;
			}
			ancestors.add(parent);
		}
		return ancestors;
	}
}
