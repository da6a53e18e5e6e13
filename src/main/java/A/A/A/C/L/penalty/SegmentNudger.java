/*
 * Builds shared connecting segments for edges that meet a node under the same key, and feeds them
 * into a path search. findParallelRoutes groups edge ends by primary value and turns the shifted
 * groups into segments. groupByNode groups by secondary value, and spreadGroups either gives those
 * groups a common point or turns them into segments. routeAll then passes each segment to
 * nudgeSegment, which adds a parent node and a bridge edge and reconnects the fixed edges to that
 * parent. The instance hooks act only on paths that have a parent: setContext copies preferred
 * attributes, the enter, visit and leave hooks steer expansions, and mergeSegments folds each
 * parent node back into its outlet.
 */
package A.A.A.C.L.penalty;

import app.bus.routing.Owner;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeSpacing;
import app.graph2.Guard;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Rect;
import app.graph2.Sorting;
import app.layout.Alignment;
import app.layout.Attribute;
import app.layout.CollisionIndex;
import app.layout.Compass;
import app.layout.EdgeLabel2;
import app.layout.Graph;
import app.layout.GroupingDataKeys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Search stage that collects edges sharing a common key at a node into
 * routes and reroutes such routes through a shared connecting node.
 */
class SegmentNudger extends SearchStage {

	/**
	 * Per-coordinate tolerance used by samePoint when collectPoints matches route points.
	 */
	private static final double EPSILON = 1e-6;

	/**
	 * Set in setContext from engine.hasPaths(); every hook returns at once while it is false.
	 */
	private boolean active;
	/**
	 * Path of the edge last handled by onEnter; set to null when that edge has no source route
	 * with a parent.
	 */
	private NetworkLabel current;
	/**
	 * Expansions queued by onEnter and onVisit and read by collectItems; seen keeps each expansion
	 * in it at most once, and both are cleared whenever current changes.
	 */
	private List<Object> pending;
	private Set<Object> seen;
	/**
	 * Refreshed on every onEnter, true unless the entered edge is a self-loop; collectItems does
	 * nothing while it is false.
	 */
	private boolean reversed;

	/**
	 * Point source for nudgeSegment when some edges are movable: it reads each edge's current
	 * route chain from the graph and rejects fixed edges.
	 */
	private static class GraphFilter implements PointSource {
		private final Graph graph;
		private final Engine routing;

		GraphFilter(Graph graph, Engine routing) {
			this.graph = graph;
			this.routing = routing;
		}

		@Override
		public List<Object> pointsFor(Edge edge) {
			return graph.getRouteChain(edge);
		}

		@Override
		public boolean accepts(Edge edge) {
			return !routing.isFixed(edge);
		}
	}

	/**
	 * Point source for nudgeSegment when every edge is fixed: it accepts all edges and reads the
	 * obstacle list of each edge's port state, or null when the edge has none.
	 */
	private static class PointSourceNone implements PointSource {

		private final Engine engine;

		PointSourceNone(Engine engine) {
			this.engine = engine;
		}

		@Override
		public List<Object> pointsFor(Edge edge) {
			NodeState settings = engine.getPort(edge);
			return settings == null ? null : settings.getObstacles();
		}

		@Override
		public boolean accepts(Edge edge) {
			return true;
		}

	}

	/**
	 * Contract for collectPoints: rejected edges are skipped, and a null or empty list from an
	 * accepted edge makes the whole result empty.
	 */
	private interface PointSource {
		boolean accepts(Edge edge);

		List<Object> pointsFor(Edge edge);
	}

	/**
	 * Runs before the hooks and creates the seen and pending collections only when the engine has
	 * paths, so the other hooks rely on active to avoid touching them otherwise.
	 */
	@Override
	protected void setContext(SearchContext context) {
		super.setContext(context);

		Engine routing = context.getEngine();
		active = routing.hasPaths();

		if (active) {
			seen = new HashSet<>();
			pending = new ArrayList<>();
			for (Object entry : routing.getPaths()) {
				NetworkLabel path = (NetworkLabel) entry;
				if (path.hasParent()) {
					collectSegments(context, routing, path);
				}
			}
		}
	}

	/**
	 * Resets the queue when the visit moves to a new path, then seeds it from the path's own
	 * unfixed edges that start at its outlet node.
	 */
	@Override
	protected void onEnter(SearchState visit) {
		if (!active) {
			return;
		}

		Engine routing = getContext().getEngine();
		NetworkLabel path = routing.getSourceRoute(visit.getEdge());
		if (path == null || !path.hasParent()) {
			current = null;
			return;
		}

		// Set before the same-path check so it follows each entered edge, even when pending is
		// kept.
		reversed = !visit.getEdge().isSelfLoop();
		// Entering another edge of the same path keeps the expansions gathered so far.
		if (path == current) {
			return;
		}

		current = path;
		pending.clear();
		seen.clear();
		// Reverse paths get empty collections and nothing seeded.
		if (current == null || current.isReverse()) {
			return;
		}

		for (EdgeIterator it0 = path.getNetwork().newIterator(); it0.hasMore(); it0
				.advance()) {
			Edge edge = it0.currentEdge();
			if (routing.isFixed(edge)) {
				continue;
			}

			if (routing.getSourceRoute(edge) != path) {
				continue;
			}

			// A label stored on the path wins; otherwise the path cache slot is used, and a null
			// slot leaves the edge skipped.
			Bucket info = null;
			if (path.getLabel(edge) != null) {
				info = path.getLabel(edge);
			} else {
				Slot slot = getContext().getPathCache().getOrCreate(edge);
				if (slot != null) {
					info = slot.bucket;
				}
			}

			if (info == null || edge.getSource() != path.getNode()) {
				continue;
			}

			Guard expansions = info.getNodes();
			// Every expansion is switched off with zero cost; only those whose constraint does not
			// name the edge's target and that have a domain and a next expansion are queued, once
			// each through seen.
			for (int i = 0; i < expansions.size(); ++i) {
				Expansion expansion = (Expansion) expansions.get(i);
				Constraint constraint = expansion.getConstraint();
				expansion.setActive(false);
				expansion.setCost(0);
				if (containsTarget(constraint, edge.getTarget())) {
					continue;
				}

				if (expansion.getDomain() != null
						&& expansion.getNextExpansion() != null && seen.add(expansion)) {
					pending.add(expansion);
				}
			}
		}
	}

	/**
	 * True when the target appears in the constraint's node list or its edge list; a null list
	 * counts as not containing it.
	 */
	private boolean containsTarget(Constraint constraint,
			Node2 target) {
		List side = Constraint.getNodes(constraint);
		if (side != null && side.contains(target)) {
			return true;
		}

		side = Constraint.getEdges(constraint);
		return side != null && side.contains(target);
	}

	/**
	 * Resets the bridge edge to the single ANY attribute at its false end, then clears points and
	 * anchors on each member edge. For each member it asks the search context for preferred
	 * attributes at the end that touches the outlet or parent, and keeps those lists that hold a
	 * non-default attribute.
	 */
	private static void collectSegments(SearchContext context, Engine routing,
			NetworkLabel path) {
		Edge pathEdge = path.getEdge();
		routing.setPoints(pathEdge, defaultAttributes(), false);
		List<Object> candidates = new ArrayList<>();
		for (EdgeIterator it = path.getNetwork().newIterator(); it
				.hasMore(); it.advance()) {
			Edge edge = it.currentEdge();
			ClosedSet closedSet = context.findPaths(edge);
			// True when the edge starts at the parent or at the outlet node; the same flag picks
			// which end is read and cleared.
			boolean atEnd = edge.getSource() == path.getParent()
					|| edge.getSource() == path.getNode();
			List preferred = closedSet.getAttributes(atEnd);
			if (hasNonDefault(preferred)) {
				candidates.add(preferred);
			}

			routing.setPoints(edge, null, atEnd);
			routing.setAnchor(edge, null, atEnd);
		}

		// The candidates are sorted largest first, so lists of sizes 2, 5 and 3 leave the
		// 5-element list on the bridge's true end.
		if (!candidates.isEmpty()) {
			// the largest candidate list is used for the shared edge
			Sorting.sortListWith(candidates, new SizeDescending());
			routing.setPoints(pathEdge, (Collection) candidates.get(0), true);
		}
	}

	/**
	 * True as soon as one attribute is not default; a null or empty list gives false.
	 */
	private static boolean hasNonDefault(List<Object> attributes) {
		if (attributes == null) {
			return false;
		}

		for (Iterator it = attributes.iterator(); it.hasNext();) {
			if (!isDefaultAttribute((Attribute) it.next())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Default means not strong and on the block whose index equals Compass.ANY's.
	 */
	private static boolean isDefaultAttribute(Attribute attribute) {
		return !attribute.isFixed()
				&& attribute.getDirection().getValue() == Compass.ANY.getValue();
	}

	/**
	 * Marks queued expansions as blocked, but only for visits that start at the current path's
	 * parent. A reversed visit on a path that is not forward adds nothing. pending itself is not
	 * changed here.
	 */
	@Override
	protected void collectItems(List<Object> blocked) {
		if (!active || current == null || !reversed) {
			return;
		}

		SearchState visit = getState();
		if (current.getParent() != visit.getStart().getNode()) {
			return;
		}

		boolean reverse = isReversed(visit);
		if (!current.isForward() && reverse) {
			return;
		}

		for (Iterator it = pending.iterator(); it.hasNext();) {
			Expansion expansion = (Expansion) it.next();
			Constraint constraint = expansion.getConstraint();
			boolean touchesSource = visit.reachesStart(constraint);
			boolean touchesTarget = visit.reachesGoal(constraint);
			// A forward visit blocks an expansion whose constraint reaches neither start nor goal;
			// a reversed visit also blocks one that reaches only one of them. For example, an
			// expansion that reaches only the start is blocked when reversed and kept otherwise.
			if (!touchesSource && !touchesTarget
					|| reverse && (!touchesSource || !touchesTarget)) {
				expansion.setActive(false);
				expansion.setCost(0);
				blocked.add(expansion);
			}
		}
	}

	/**
	 * When the visited edge is the current path's bridge, the last bucket node's alignment sets
	 * candidate ports on the requests of every member edge. Any other edge gets its expansions
	 * switched off, and those failing the reach test used in collectItems are queued.
	 */
	@Override
	protected void onVisit(SearchState visit) {
		if (!active || current == null) {
			return;
		}

		Edge edge = visit.getEdge();
		Bucket info = visit.getBucket(edge);
		if (info == null) {
			return;
		}

		if (current.getEdge() == edge) {
			// Reads the bucket's last node, so it assumes the bucket is not empty.
			Alignment side = info.getNode(info.size() - 1).getAlignment();
			for (EdgeIterator it = current.getNetwork().newIterator(); it
					.hasMore(); it.advance()) {
				edge = it.currentEdge();
				// Edges that start at the parent get forward candidate nodes and all others get
				// backward ones.
				boolean source = edge.getSource() == current.getParent();
				List side2 = buildCandidates(edge, side);
				EdgePathRequest request = getContext().getEngine().getRequest(edge,
						getContext().getConfig().getRoutingState());
				if (source) {
					request.setForwardNodes(side2);
				} else {
					request.setBackwardNodes(side2);
				}
			}
			return;
		}

		boolean reverse = isReversed(visit);
		boolean side;
		boolean third;
		Guard expansions = info.getNodes();
		for (int i = 0; i < expansions.size(); ++i) {
			Expansion expansion = (Expansion) expansions.get(i);
			Constraint constraint = expansion.getConstraint();
			expansion.setActive(false);
			expansion.setCost(0);
			side = visit.reachesStart(constraint);
			third = visit.reachesGoal(constraint);
			// Kept expansions are exactly those collectItems would not block: at least one end
			// reached, and both ends reached on a reversed visit.
			if ((side || third) && !(reverse && (!side || !third))) {
				continue;
			}

			if (expansion.getDomain() != null && expansion.getNextExpansion() != null
					&& seen.add(expansion)) {
				pending.add(expansion);
			}
		}
	}

	/**
	 * Whether the visit's search runs against its edge: it starts at the edge's target.
	 */
	private static boolean isReversed(SearchState visit) {
		Edge edge = visit.getEdge();
		return !edge.isSelfLoop() && visit.getStart().getNode() == edge.getTarget();
	}

	/**
	 * Gives three attributes for a known alignment: the alignment's own direction with zero as its
	 * last argument, then the two crosswise directions with the port's octilinear segment length.
	 * Any other alignment, including null, gives an empty list. The edge must have a port state.
	 */
	private List<Object> buildCandidates(Edge edge, Alignment side) {
		List side2 = new ArrayList();
		NodeState settings = getContext().getEngine().getPort(edge);
		double extent = settings.getOctilinearSegmentLength();

		if (side == Alignment.UP) {
			side2.add(Attribute.of(0, 0, Compass.NORTH, 0));
			side2.add(Attribute.of(0, 0, Compass.EAST, extent));
			side2.add(Attribute.of(0, 0, Compass.WEST, extent));
		}

		if (side == Alignment.RIGHT) {
			side2.add(Attribute.of(0, 0, Compass.EAST, 0));
			side2.add(Attribute.of(0, 0, Compass.NORTH, extent));
			side2.add(Attribute.of(0, 0, Compass.SOUTH, extent));
		}

		if (side == Alignment.DOWN) {
			side2.add(Attribute.of(0, 0, Compass.SOUTH, 0));
			side2.add(Attribute.of(0, 0, Compass.EAST, extent));
			side2.add(Attribute.of(0, 0, Compass.WEST, extent));
		}

		if (side == Alignment.LEFT) {
			side2.add(Attribute.of(0, 0, Compass.WEST, 0));
			side2.add(Attribute.of(0, 0, Compass.NORTH, extent));
			side2.add(Attribute.of(0, 0, Compass.SOUTH, extent));
		}

		return side2;
	}

	/**
	 * A new list each call, holding one ANY attribute with zero in every numeric argument.
	 */
	private static List<Object> defaultAttributes() {
		List<Object> list = new ArrayList<>();
		list.add(Attribute.of(0, 0, Compass.ANY, 0));
		return list;
	}

	/**
	 * Drops the per-search collections and the current path; active keeps its value.
	 */
	@Override
	protected void reset() {
		super.reset();
		current = null;
		pending = null;
		seen = null;
	}

	/**
	 * Groups segments once for each distinct source route among the visit's edges, skipping routes
	 * without a parent and reverse routes.
	 */
	@Override
	protected void onLeave(SearchState visit) {
		if (!active) {
			return;
		}

		Engine routing = getContext().getEngine();
		Set<Object> routes = new HashSet();
		for (EdgeIterator iter = visit.getEdges(); iter.hasMore(); iter
				.advance()) {
			NetworkLabel route = routing.getSourceRoute(iter.currentEdge());
			if (route != null && route.hasParent() && !route.isReverse()
					&& routes.add(route)) {
				groupSegments(visit, route);
			}
		}
	}

	/**
	 * Gathers a record for each member edge that has a bucket, taken from the visit or else from
	 * the path cache. It then splits the records into groups that share the first expansion. Each
	 * group of two or more is run through a queue of search frames built over the group's cache
	 * slots.
	 */
	private void groupSegments(SearchState visit, NetworkLabel route) {
		Grid labeler = getContext().getConfig().getLabelCalculator();
		List<Object> infoList = new ArrayList<>();
		for (EdgeIterator edgeIterator = route.getNetwork()
				.newIterator(); edgeIterator.hasMore(); edgeIterator.advance()) {
			Edge edge = edgeIterator.currentEdge();
			Bucket info = visit.getBucket(edge);
			if (info == null) {
				info = getContext().getPathCache().getDirect(edge);
			}

			if (info == null) {
				continue;
			}

			infoList.add(new SegmentRecord(edge, info));
		}

		// The first remaining record always starts its own group and is removed, so each pass
		// shrinks the list and the loop ends.
		while (!infoList.isEmpty()) {
			List<Object> groupInfo = new ArrayList<>(infoList.size());
			List<Object> groupedInfo = new ArrayList<>(infoList.size());
			Expansion group = null;
			for (int i = 0; i < infoList.size(); ++i) {
				SegmentRecord record = (SegmentRecord) infoList.get(i);
				Expansion expansion = record.info.getNode(0);
				if (group == null) {
					group = expansion;
					groupedInfo.add(record);
					groupInfo.add(getContext().getPathCache().getOrCreate(record.edge));
				} else if (group.equals(expansion) || group.getConstraint()
						.equals(expansion.getConstraint())
						&& group.getAlignment() == expansion.getAlignment()
						&& (group.getAlignment() == null || group.getDomain()
								.approxEquals(expansion.getDomain()))) {
					groupInfo.add(getContext().getPathCache().getOrCreate(record.edge));
					groupedInfo.add(record);
				}
			}
			// A single record forms no frame but is still removed below.
			if (groupInfo.size() > 1) {
				Guard queue = new Guard();
				queue.add(new SearchFrame(groupInfo, 0, labeler));
				// buildClusters may return further frames, which go to the back of the queue;
				// processing stops once no frame yields more.
				while (!queue.isEmpty()) {
					Guard frames = ((SearchFrame) queue.remove(0))
							.buildClusters();
					if (frames.size() > 0) {
						queue.appendList(frames);
					}
				}
			}

			// When every remaining record was grouped, the list is cleared directly.
			if (infoList.size() == groupedInfo.size()) {
				infoList.clear();
			} else {
				infoList.removeAll(groupedInfo);
			}
		}

	}

	/**
	 * Returns the segments that pass canShift. Segments that fail and whose anchor edge ends at
	 * the outlet are shifted through shiftSegment. Every segment made here is also registered with
	 * the engine by createSegment, whether or not it is returned.
	 */
	static final ArrayList findParallelRoutes(Graph graph, Engine engine,
			EdgeMap forwardNudge) {
		ArrayList routes = new ArrayList<>();
		Node2[] nodes = graph.getNodeArray();
		for (int i = 0; i < nodes.length; ++i) {
			Node2 node = nodes[i];
			ArrayList keys = new ArrayList<>();
			HashMap map = new HashMap<>();
			// keys that occur at more than one edge end of this node
			Set shared = new HashSet<>();

			for (EdgeIterator edges = node.outEdges(); edges
					.hasMore(); edges.advance()) {
				Edge edge = edges.currentEdge();
				// Out-edges are keyed by their source-end value and in-edges by their target-end
				// value.
				Object key = engine.getValue(edge, true);
				if (key != null) {
					if (!map.containsKey(key)) {
						map.put(key, new ElementSet());
						keys.add(key);
					} else {
						// A key seen for the second time at this node becomes shared.
						shared.add(key);
					}
					((ElementSet) map.get(key)).add(edge);
				}
			}

			for (EdgeIterator edges = node.inEdges(); edges
					.hasMore(); edges.advance()) {
				Edge edge = edges.currentEdge();
				Object key = engine.getValue(edge, false);
				if (key != null) {
					// A self-loop with the same key at both ends was already added by the out-edge
					// pass, so it is only marked shared and not added twice.
					if (!edge.isSelfLoop()
							|| !key.equals(engine.getValue(edge, true))) {
						if (!map.containsKey(key)) {
							map.put(key, new ElementSet());
							keys.add(key);
						} else {
							shared.add(key);
						}
						((ElementSet) map.get(key)).add(edge);
					} else {
						shared.add(key);
					}
				}
			}

			// keys keeps first-seen order, so groups are handled in the order their keys first
			// appeared.
			for (Object key : keys) {
				if (!shared.contains(key)) {
					continue;
				}

				ElementSet group = (ElementSet) map.get(key);
				ElementSet unassigned = new ElementSet();
				ElementSet assigned = new ElementSet();
				for (EdgeIterator it = group.newIterator(); it.hasMore(); it
						.advance()) {
					Edge edge = it.currentEdge();
					// An edge counts as assigned when the forward nudge map gives it a placed node
					// that is this node.
					PlacedNode owner = forwardNudge != null
							? (PlacedNode) forwardNudge.get(edge)
							: null;
					if (owner != null && owner.getNode() == node) {
						assigned.add(edge);
					} else {
						unassigned.add(edge);
					}
				}

				if (unassigned.size() > 1) {
					// In a short group the key moves from the primary value to the secondary value
					// at every end that carries it, so groupByNode picks these ends up later.
					if (isShortGroup(unassigned, graph, engine)) {
						for (EdgeIterator it = unassigned.newIterator(); it
								.hasMore(); it.advance()) {
							Edge edge = it.currentEdge();
							Object sourceKey = engine.getValue(edge, true);
							if (key.equals(sourceKey)) {
								engine.setValue(edge, null, true);
								engine.setSecondaryValue(edge, sourceKey, true);
							}

							Object targetKey = engine.getValue(edge, false);
							if (key.equals(targetKey)) {
								engine.setValue(edge, null, false);
								engine.setSecondaryValue(edge, targetKey, false);
							}
						}
					} else {
						NetworkLabel route = createSegment(engine, node, unassigned,
								false, false, key);
						if (route != null) {
							routes.add(route);
						}
					}
				}

				if (assigned.size() > 1) {
					// Assigned edges form a segment created with reverse set to true.
					NetworkLabel route = createSegment(engine, node, assigned, true,
							false, key);
					if (route != null) {
						routes.add(route);
					}
				}
			}
		}

		ArrayList result = new ArrayList<>();
		if (!routes.isEmpty()) {
			// The collision index is built only when there are segments to test, and disposed
			// after the loop.
			CollisionIndex index = new CollisionIndex(graph);
			for (Object entry : routes) {
				NetworkLabel route = (NetworkLabel) entry;
				if (canShift(route, engine, index, graph, forwardNudge)) {
					result.add(route);
				} else if (isHorizontal(pickAnchorEdge(route), route.getNode())) {
					shiftSegment(route, engine);
				}
			}
			index.dispose();
		}
		return result;
	}

	/**
	 * Returns the first edge that is not a self-loop, or the network's first edge when all members
	 * are self-loops.
	 */
	private static Edge pickAnchorEdge(NetworkLabel path) {
		for (EdgeIterator it = path.getNetwork().newIterator(); it
				.hasMore(); it.advance()) {
			Edge edge = it.currentEdge();
			if (!edge.isSelfLoop()) {
				return edge;
			}
		}
		return path.getNetwork().firstEdge();
	}

	/**
	 * True only when every edge is at most 150 long. Length is the distance between the end nodes'
	 * centers minus the port's bend and crossing penalties. For example, centers 200 apart with
	 * penalties 40 and 20 give 140, which counts as short.
	 */
	private static boolean isShortGroup(ElementSet edges, Graph graph,
			Engine routing) {
		double limit = 150.0;
		for (EdgeIterator it = edges.newIterator(); it.hasMore(); it
				.advance()) {
			Edge edge = it.currentEdge();
			double length = graph.getCenter(edge.getSource())
					.distanceTo(graph.getCenter(edge.getTarget()));
			NodeState state = routing.getPort(edge);
			if (state != null) {
				length = length - state.getBendPenalty()
						- state.getCrossingPenalty();
			}

			if (length > limit) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each edge gets a fresh copy of its port state, changed by moveEdge, and the copy is stored
	 * back.
	 */
	private static void shiftSegment(NetworkLabel path, Engine routing) {
		for (EdgeIterator it = path.getNetwork().newIterator(); it
				.hasMore(); it.advance()) {
			Edge edge = it.currentEdge();
			NodeState settings = routing.getPort(edge).copy();
			moveEdge(edge, path, settings, routing);
			routing.setPort(edge, settings);
		}
	}

	/**
	 * Detaches the edge from the engine and swaps its labels on this path and on its target route
	 * if it has one. It then writes the current port's bend and crossing penalties into dest the
	 * other way round, and copies any obstacles into a new list in order.
	 */
	private static void moveEdge(Edge edge, NetworkLabel path, NodeState dest,
			Engine routing) {
		routing.removeEdge(edge);
		path.swapLabels(edge);
		NetworkLabel target = routing.getTargetRoute(edge);
		if (target != null) {
			target.swapLabels(edge);
		}

		NodeState current = routing.getPort(edge);
		// Both values are read from the stored state and not from dest, so bend 5 and crossing 8
		// become bend 8 and crossing 5 even though dest began as a copy.
		dest.setCrossingPenalty(current.getBendPenalty());
		dest.setBendPenalty(current.getCrossingPenalty());
		List obstacles = current.getObstacles();
		if (obstacles != null && !obstacles.isEmpty()) {
			Guard users = new Guard();

			for (Iterator it = obstacles.iterator(); it.hasNext(); users
					.addLast(it.next())) {
				;
			}

			dest.setObstacles(users);
		}
	}

	/**
	 * Forward paths always pass. Other paths pass when the outlet is a group node and some member
	 * is blocked, or when any member is nudged, unfixed, repeats another member's far end, differs
	 * from the anchor edge in which end touches the outlet, or belongs to another source route.
	 * Only a path clear of all these fails.
	 */
	private static boolean canShift(NetworkLabel path, Engine routing,
			CollisionIndex index, Graph graph, EdgeMap forwardNudge) {
		if (path.isForward()) {
			return true;
		} else {
			Node2 outlet = path.getNode();
			Edge anchorEdge;
			if (index.isGroupNode(outlet)) {
				for (EdgeIterator it0 = path.getNetwork()
						.newIterator(); it0.hasMore(); it0.advance()) {
					Edge edge = it0.currentEdge();
					if (isBlocked(edge, outlet, graph.getBounds(outlet),
							routing)) {
						return true;
					}
				}

				anchorEdge = pickAnchorEdge(path);
			} else {
				anchorEdge = pickAnchorEdge(path);
			}

			boolean vertical = isVertical(anchorEdge, outlet);
			Set<Object> links = new HashSet();

			for (EdgeIterator it1 = path.getNetwork()
					.newIterator(); it1.hasMore(); it1.advance()) {
				Edge edge = it1.currentEdge();
				if (forwardNudge != null && forwardNudge.get(edge) != null) {
					return true;
				}

				if (!routing.isFixed(edge)) {
					return true;
				}

				if (!links.add(edge.otherEnd(outlet))) {
					return true;
				}

				// isVertical means the edge starts at the outlet and isHorizontal means it ends
				// there, so with an anchor that starts at the outlet, any edge ending at the
				// outlet passes the check.
				if (vertical && !isVertical(edge, outlet)
						|| !vertical && !isHorizontal(edge, outlet)) {
					return true;
				}

				if (routing.getSourceRoute(edge) != path) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * True only when the visible list for the edge's side is non-empty and isFreeCandidate holds
	 * for every entry; a null or empty list gives false.
	 */
	private static boolean isBlocked(Edge edge, Node2 outlet, Rect bounds,
			Engine routing) {
		ClosedSet free = routing.getOrCreateHandler(edge);
		boolean vertical = isVertical(edge, outlet);
		List source = free.getVisible(vertical);
		if (source != null && !source.isEmpty()) {
			for (Iterator it = source.iterator(); it.hasNext();) {
				Attribute user = (Attribute) it.next();
				boolean clash = EdgePortRouter.isFreeCandidate(bounds, free,
						user, vertical);
				if (!clash) {
					return false;
				}
			}

			return true;
		} else {
			return false;
		}
	}

	private static boolean isVertical(Edge edge, Node2 node) {
		return edge.getSource() == node;
	}

	private static boolean isHorizontal(Edge edge, Node2 node) {
		return edge.getTarget() == node;
	}

	/**
	 * Picks the dominant axis, with equal deltas going to the y axis. From (0,0) to (10,3) gives
	 * EAST; from (0,0) to (5,5) gives SOUTH, because a larger target y maps to SOUTH.
	 */
	private static byte directionBetween(Point value, Point target) {
		if (Math.abs(value.getY()
				- target.getY()) < Math.abs(value.getX() - target.getX())) {
			return (byte) (value.getX() < target.getX() ? Compass.EAST
					.getValue() : Compass.WEST.getValue());
		} else {
			return (byte) (value.getY() < target.getY() ? Compass.SOUTH
					.getValue() : Compass.NORTH.getValue());
		}
	}

	/**
	 * Edges at one node whose ends carry the same secondary key.
	 */
	private static class EdgeGroup {
		Object key;
		ElementSet edges;

		EdgeGroup(Object object) {
			key = object;
			edges = new ElementSet();
		}
	}

	/**
	 * Keys follow the same sharing rule as findParallelRoutes, but use secondary values. Each node
	 * maps to its shared groups in first-seen order, and nodes without any shared group are left
	 * out.
	 */
	static final HashMap groupByNode(Graph graph, Engine engine) {
		Node2[] nodes = graph.getNodeArray();
		HashMap map = new HashMap();

		for (int i = 0; i < nodes.length; ++i) {
			Node2 node = nodes[i];
			ArrayList list = new ArrayList();
			HashMap groups = new HashMap();
			HashSet shared = new HashSet();

			for (EdgeIterator edges = node.outEdges(); edges
					.hasMore(); edges.advance()) {
				Edge edge = edges.currentEdge();
				Object key = engine.getSecondaryValue(edge, true);
				if (key != null) {
					if (!groups.containsKey(key)) {
						EdgeGroup group = new EdgeGroup(key);
						groups.put(key, group);
						list.add(group);
					} else {
						shared.add(key);
					}

					((EdgeGroup) groups.get(key)).edges.add(edge);
				}
			}

			for (EdgeIterator edges = node.inEdges(); edges
					.hasMore(); edges.advance()) {
				Edge edge = edges.currentEdge();
				Object key = engine.getSecondaryValue(edge, false);
				if (key != null) {
					if (!edge.isSelfLoop()
							|| !key.equals(engine.getSecondaryValue(edge, true))) {
						if (!groups.containsKey(key)) {
							EdgeGroup group = new EdgeGroup(key);
							groups.put(key, group);
							list.add(group);
						} else {
							shared.add(key);
						}

						((EdgeGroup) groups.get(key)).edges.add(edge);
					} else {
						shared.add(key);
					}
				}
			}

			for (Iterator it = list.iterator(); it.hasNext();) {
				EdgeGroup group = (EdgeGroup) it.next();
				if (!shared.contains(group.key)) {
					it.remove();
				}
			}

			if (!list.isEmpty()) {
				map.put(node, list);
			}
		}

		return map;
	}

	/**
	 * Groups is the output list for new segments. If PointMaker gives an attribute for a group,
	 * every fixed member takes that single attribute at its matching end, with its anchor cleared
	 * there. Otherwise the group is split by forward nudge owner, and each side that has more than
	 * one edge adds its segment.
	 */
	static final void spreadGroups(Graph graph, Settings labels,
			Engine routing, EdgeMap forwardNudge, HashMap nodeGroups,
			ArrayList groups) {
		if (nodeGroups.isEmpty()) {
			return;
		}

		Reader id = graph.getDataProvider(EdgeLabel2.NODE_CANDIDATES_KEY);
		PointMaker points = new PointMaker(labels, id);
		NodeIterator it = graph.nodeIterator();

		while (it.hasMore()) {
			Node2 node = it.current2();
			ArrayList groupList = (ArrayList) nodeGroups.get(node);

			if (groupList != null) {
				for (Iterator it2 = groupList.iterator(); it2.hasNext();) {
					EdgeGroup info = (EdgeGroup) it2.next();
					Object key = info.key;
					ElementSet edges = info.edges;
					Attribute attribute = points.create(edges, node, graph,
							routing, key);
					if (attribute != null) {
						Collection obstacles = new Guard();
						obstacles.add(attribute);

						for (EdgeIterator edgesIterator = edges
								.newIterator(); edgesIterator
										.hasMore(); edgesIterator.advance()) {
							Edge edge = edgesIterator.currentEdge();
							if (routing.isFixed(edge)) {
								// The source end is used only when the edge starts here and its
								// source key is this group's key; otherwise the target end is
								// used.
								boolean atSource = edge.getSource() == node
										&& key.equals(
												routing.getSecondaryValue(edge, true));
								routing.setAnchor(edge, null, atSource);
								routing.setPoints(edge, obstacles, atSource);
								// A self-loop keyed at both ends also gets the attribute on its
								// target end.
								if (atSource && edge.getTarget() == node
										&& key.equals(
												routing.getSecondaryValue(edge, false))) {
									routing.setAnchor(edge, null, atSource);
									routing.setPoints(edge, obstacles, false);
								}
							}
						}
					} else {
						ElementSet forwardEdges = new ElementSet();
						ElementSet backwardEdges = new ElementSet();

						for (EdgeIterator itEdges = edges
								.newIterator(); itEdges
										.hasMore(); itEdges.advance()) {
							Edge edge = itEdges.currentEdge();
							PlacedNode owner = forwardNudge != null
									? (PlacedNode) forwardNudge.get(edge)
									: null;

							if (owner != null && owner.getNode() == node) {
								backwardEdges.add(edge);
							} else {
								forwardEdges.add(edge);
							}
						}

						// createSegment registers even a one-edge segment with the engine; only
						// the list addition depends on the size.
						NetworkLabel path = createSegment(routing, node,
								forwardEdges, false, true, key);
						if (path != null && forwardEdges.size() > 1) {
							groups.add(path);
						}

						path = createSegment(routing, node, backwardEdges,
								true, true, key);
						if (path != null && backwardEdges.size() > 1) {
							groups.add(path);
						}
					}
				}
			}

			// Advances after the node is handled, so each node is visited once.
			it.advance();
		}
	}

	/**
	 * One label placer serves all segments in list order and is removed from the graph at the end.
	 */
	static final void routeAll(Graph graph, CollisionIndex collisionIndex,
			Settings labels, Engine routing, EdgeMap forwardNudge,
			ArrayList groups) {
		if (groups.isEmpty()) {
			return;
		}

		LabelPlacer placer = new LabelPlacer(graph, collisionIndex, labels);
		Iterator it = groups.iterator();

		while (it.hasNext()) {
			NetworkLabel path = (NetworkLabel) it.next();
			nudgeSegment(graph, labels, routing, path, placer, forwardNudge);
		}

		placer.remove(graph);
	}

	/**
	 * Returns null for an empty set or when no edge is fixed; otherwise the new segment is
	 * registered with the engine before it is returned.
	 */
	private static NetworkLabel createSegment(Engine routing, Node2 outlet,
			ElementSet edges, boolean reverse, boolean prepare, Object key) {
		if (edges.isEmpty()) {
			return null;
		} else {
			boolean fixed = false;

			// The loop stops at the first fixed edge, so fixed ends true only when such an edge
			// exists.
			for (EdgeIterator it = edges.newIterator(); it.hasMore()
					&& !(fixed = routing.isFixed(it.currentEdge()))
					; it.advance()) {
				;
			}

			if (fixed) {
				NetworkLabel path = new NetworkLabel(outlet, edges, reverse, prepare, key,
						routing);
				routing.addPath(path);
				return path;
			} else {
				return null;
			}
		}
	}

	private static ElementSet unfixedEdges(NetworkLabel path, Engine routing) {
		ElementSet edges = new ElementSet();

		for (EdgeIterator it = path.getNetwork().newIterator(); it
				.hasMore(); it.advance()) {
			Edge edge = it.currentEdge();
			if (!routing.isFixed(edge)) {
				edges.add(edge);
			}
		}

		return edges;
	}

	/**
	 * Does nothing unless the segment has at least one fixed edge. It picks the bridge's bend
	 * points, places a new parent node at the last point or through the labeller, and reconnects
	 * the fixed edges to that node. Their penalties are reduced by the length already covered, and
	 * finally the outlet is linked to the parent by a bridge edge.
	 */
	private static void nudgeSegment(Graph graph, Settings labels,
			Engine routing, NetworkLabel path, LabelPlacer labeller,
			EdgeMap forwardNudge) {
		ElementSet movable = unfixedEdges(path, routing);
		ElementSet external = path.getNetwork();
		if (movable.size() == external.size()) {
			return;
		}

		RouteListenerHub context = labels.getRoutingState().getContext();
		SpatialIndex attach = context instanceof SpatialIndex
				? (SpatialIndex) context
				: null;
		Node2 outlet = path.getNode();
		double spacing = 0.0D;

		// spacing is the largest bend penalty among fixed forward-labelled edges and crossing
		// penalty among fixed backward-labelled edges.
		for (EdgeIterator it0 = external.newIterator(); it0
				.hasMore(); it0.advance()) {
			Edge edge = it0.currentEdge();
			if (routing.isFixed(edge)) {
				NodeState adjacent = routing.getPort(edge);
				if (path.hasForwardLabel(edge)) {
					spacing = Math.max(spacing, adjacent.getBendPenalty());
				}

				if (path.hasBackwardLabel(edge)) {
					spacing = Math.max(spacing, adjacent.getCrossingPenalty());
				}
			}
		}

		int attachSide = Compass.ANY.getValue();
		List points;
		if (!movable.isEmpty()) {
			points = new ArrayList();
			List temp = collectPoints(path, new GraphFilter(graph,
					routing));
			Rect bounds = boundsOf(path, graph, forwardNudge);
			// Example: spacing 20 and a shared prefix (0,0),(0,10),(0,40) give totalSpacing 10,
			// which is below 20, so the shortest-edge branch runs.
			if (temp.size() <= 2 || totalSpacing(temp) < spacing
					|| bounds != null) {
				double shortest = Double.MAX_VALUE;

				for (EdgeIterator edges = movable.newIterator(); edges
						.hasMore(); edges.advance()) {
					Edge edge = edges.currentEdge();
					// Requires at least two route points per movable edge; the edge whose first
					// point lies closest to its clamped second point gives two points and the
					// attach side.
					Point[] portPoints = orderPoints(edge, path,
							graph.getRouteChain(edge));
					Point center = clampPoint(portPoints[1], bounds);
					double length = Point.distance(portPoints[0], center);
					if (length < shortest) {
						shortest = length;
						points.clear();
						points.add(portPoints[0]);
						// The clamped point is kept when the route has more points and there are
						// no owner bounds; otherwise the midpoint is used.
						if (portPoints.length > 2 && bounds == null) {
							points.add(center);
						} else {
							points.add(Point.midpoint(portPoints[0], center));
						}

						attachSide = directionBetween(portPoints[0], center);
					}
				}
			} else {
				// This branch needs more than two prefix points, so the limit is at least 2. A
				// prefix of 6 allows 4 points.
				int limit = Math.min(4, temp.size() - 1);
				double buffer = 100.0D;
				Rect area = graph.getBounds(outlet);
				Rect grown = new Rect(area.getMinX() - buffer,
						area.getMinY() - buffer,
						area.getWidth() + 2.0D * buffer,
						area.getHeight() + 2.0D * buffer);

				for (Iterator it = temp.iterator(); it.hasNext();) {
					if (points.size() >= limit) {
						break;
					}

					Point point = (Point) it.next();
					// The first two points are always kept; later points stop at the first one
					// outside the outlet bounds grown by 100 on each side.
					if (points.size() >= 2 && !grown.containsPointOf(point)) {
						break;
					}

					points.add(point);
				}
			}
		} else {
			points = collectPoints(path, new PointSourceNone(routing));
		}

		Point targetPoint;
		if (points.isEmpty()) {
			targetPoint = labeller.place(path, graph, routing, spacing);
		} else {
			// Trimming uses the full point count, target point included, before that point is
			// removed.
			updateOffsets(routing, path, points);
			targetPoint = (Point) points.remove(points.size() - 1);
		}

		Node2 target = routing.createNode(targetPoint);
		labeller.commit(target, graph, attach);
		path.setParent(target);
		// Measured after the target point is removed, so it is the first remaining leg. For
		// example, points (0,0),(0,12) give 12, and an old bend penalty of 30 leaves 18.
		double offset = totalSpacing(points);
		Guard usePoints = new Guard();
		usePoints.add(Attribute.of(0, 0, Compass.fromValue(attachSide), 0));

		for (EdgeIterator it2 = external.newIterator(); it2
				.hasMore(); it2.advance()) {
			Edge edge = it2.currentEdge();
			if (routing.isFixed(edge)) {
				NodeState old = routing.getPort(edge);
				NodeState updated = old.copy();
				if (path.hasForwardLabel(edge)) {
					graph.changeEdge(edge, target, edge.getTarget());
					// With no movable edges nothing is subtracted and the penalty becomes zero.
					double remaining = movable.isEmpty() ? 0.0D
							: Math.max(0, old.getBendPenalty() - offset);
					updated.setBendPenalty(remaining);
					if (remaining > 0.0D) {
						routing.setPoints(edge, usePoints, true);
					}

					if (path.hasBackwardLabel(edge)) {
						graph.changeEdge(edge, edge.getSource(), target);
						double backRemaining = movable.isEmpty() ? 0.0D
								: Math.max(0, old.getCrossingPenalty() - offset);
						updated.setCrossingPenalty(backRemaining);
						if (backRemaining > 0.0D) {
							routing.setPoints(edge, usePoints, false);
						}
					}
				} else {
					graph.changeEdge(edge, edge.getSource(), target);
					double remaining = movable.isEmpty() ? 0.0D
							: Math.max(0, old.getCrossingPenalty() - offset);
					// Edges that start elsewhere but are owned by this path go through moveEdge,
					// which swaps their penalties before the reduced bend penalty is set.
					if (routing.getSourceRoute(edge) == path) {
						moveEdge(edge, path, updated, routing);
						updated.setBendPenalty(remaining);
						if (remaining > 0.0D) {
							routing.setPoints(edge, usePoints, true);
						}
					} else {
						updated.setCrossingPenalty(remaining);
						if (remaining > 0.0D) {
							routing.setPoints(edge, usePoints, false);
						}
					}
				}

				routing.setPort(edge, updated);
			}
		}

		Edge bridge = routing.createEdge(outlet, target);
		// The bridge is fixed exactly when every member is fixed; otherwise its route is the
		// chosen points followed by the parent's center.
		if (movable.isEmpty()) {
			routing.setFixed(bridge, true);
		} else {
			routing.setFixed(bridge, false);
			Guard obstacles = new Guard(points);
			obstacles.add(graph.getCenter(target));
			graph.setRoute(bridge, obstacles);
		}

		path.setEdge(bridge);
		routing.setSourceRoute(bridge, path);
		if (movable.isEmpty()) {
			// A fully fixed bridge copies the first member's layout, with spacing as bend penalty,
			// length weight 10 and offset cost 5. With no points it has no obstacles and
			// Owner.BOTH assignment.
			NodeState bridgeState = labels.lookupLayout(external.firstEdge()).copy();
			bridgeState.setBendPenalty(spacing);
			bridgeState.setRoundTrip(path.isForward());
			double length = 10.0D;
			bridgeState.getPenaltySettings().setLengthWeight(length);
			bridgeState.getPenaltySettings().setOffsetCost(length * 0.5D);
			if (points.isEmpty()) {
				bridgeState.setObstacles(null);
				bridgeState.setAssignmentMode(Owner.BOTH);
			} else {
				bridgeState.setObstacles(points);
			}

			routing.setPort(bridge, bridgeState);
			// For forward paths the bridge takes the nudge owner at the outlet, and each member's
			// entry is cleared.
			if (path.isForward()) {
				forwardNudge.set(bridge, new PlacedNode(outlet));

				for (EdgeIterator it1 = path.getNetwork()
						.newIterator(); it1.hasMore(); it1.advance()) {
					forwardNudge.set(it1.currentEdge(), null);
				}
			}
		}

	}

	/**
	 * Gives only the distance between the first two points, and 0 for fewer than two.
	 */
	private static double totalSpacing(List<Object> posibleObstacles) {
		if (posibleObstacles.size() < 2) {
			return 0.0D;
		} else {
			double value = Point.distance(
					(Point) posibleObstacles.get(0),
					(Point) posibleObstacles.get(1));
			return value;
		}
	}

	/**
	 * Returns the point unchanged when bounds are null or already contain it; otherwise each
	 * coordinate is clamped. Bounds (0,0,10,10) move (15,-3) to (10,0).
	 */
	private static Point clampPoint(Point point, Rect bounds) {
		if (bounds != null && !bounds.containsPointOf(point)) {
			double x = point.getX();
			if (x < bounds.getMinX()) {
				x = bounds.getMinX();
			} else if (x > bounds.getMinX() + bounds.getWidth()) {
				x = bounds.getMinX() + bounds.getWidth();
			}

			double y = point.getY();
			if (y < bounds.getMinY()) {
				y = bounds.getMinY();
			} else if (y > bounds.getMinY() + bounds.getHeight()) {
				y = bounds.getMinY() + bounds.getHeight();
			}

			return new Point(x, y);
		}
		return point;
	}

	/**
	 * Returns the group insets for the node, or null when the graph has no such data provider.
	 */
	private static NodeSpacing portInfo(Node2 node, Graph graph) {
		Reader id = graph.getDataProvider(GroupingDataKeys.GROUP_NODE_INSETS_KEY);
		return id == null ? null : (NodeSpacing) id.get(node);
	}

	/**
	 * Shrinks the node bounds by its insets on each side; without insets the bounds are returned
	 * as they are.
	 */
	private static Rect paddedBounds(Node2 node, Graph graph) {
		Rect base = graph.getBounds(node);
		NodeSpacing padding = portInfo(node, graph);
		return padding == null ? base
				: new Rect(base.x + padding.left,
						base.y + padding.top,
						base.width - padding.left - padding.right,
						base.height - padding.top - padding.bottom);
	}

	/**
	 * For a path that is not forward, intersects the padded bounds of each member's owner node.
	 * Rects (0,0,100,100) and (50,20,100,100) give (50,20,50,80). The result is null when no
	 * member has an owner, or for forward paths.
	 */
	private static Rect boundsOf(NetworkLabel path, Graph graph, Reader labels) {
		if (!path.isForward() && labels != null) {
			double minX = -1.7976931348623157E308D;
			double maxX = Double.MAX_VALUE;
			double minY = -1.7976931348623157E308D;
			double maxY = Double.MAX_VALUE;

			for (EdgeIterator it = path.getNetwork()
					.newIterator(); it.hasMore(); it.advance()) {
				PlacedNode owner = (PlacedNode) labels.get(it.currentEdge());
				if (owner != null) {
					Rect rect = paddedBounds(owner.getNode(), graph);
					minX = Math.max(minX, rect.getMinX());
					minY = Math.max(minY, rect.getMinY());
					maxX = Math.min(maxX, rect.getMinX() + rect.getWidth());
					maxY = Math.min(maxY, rect.getMinY() + rect.getHeight());
				}
			}

			return minX > -1.7976931348623157E308D
					? new Rect(minX, minY, maxX - minX, maxY - minY)
					: null;
		} else {
			return null;
		}
	}

	/**
	 * For each fixed edge with obstacles, drops the first points.size() obstacles in path order,
	 * which the bridge now covers. Edges starting at the outlet keep the rest in path order, and
	 * others keep it in reverse. Five obstacles and two points leave indices 2,3,4.
	 */
	private static void updateOffsets(Engine routing, NetworkLabel path,
			List<Object> points) {
		ElementSet external = path.getNetwork();
		int pointRef = 0;

		for (EdgeIterator it = external.newIterator(); it
				.hasMore(); it.advance()) {
			Edge edge = it.currentEdge();
			if (routing.isFixed(edge)) {
				NodeState info = routing.getPort(edge);
				List source = info.getObstacles();
				if (source != null && !source.isEmpty()) {
					Point[] portPoints = orderPoints(edge, path, source);
					List dest = new ArrayList();
					if (edge.getSource() == path.getNode()) {
						for (int i = points.size(); i < portPoints.length; ++i) {
							dest.add(portPoints[i]);
						}
					} else {
						for (int i = portPoints.length - 1; i >= points.size(); --i) {
							dest.add(portPoints[i]);
						}
					}

					NodeState copy = info.copy();
					copy.setObstacles(dest);
					routing.setPort(edge, copy);
				}
			}

			++pointRef;
		}

	}

	/**
	 * Gives the longest common prefix, in path order, of the accepted edges' points. Lists a,b,c
	 * and a,b,d give a,b. A null or empty list from an accepted edge, or a mismatch at the first
	 * point, gives an empty list, as does having no accepted edge.
	 */
	private static List<Object> collectPoints(NetworkLabel path, PointSource source) {
		List arr = new ArrayList();

		for (EdgeIterator it0 = path.getNetwork()
				.newIterator(); it0.hasMore(); it0.advance()) {
			Edge edge = it0.currentEdge();
			if (!source.accepts(edge)) {
				continue;
			}

			List obstacles = source.pointsFor(edge);
			if (obstacles == null || obstacles.isEmpty()) {
				arr.clear();
				break;
			}

			Point[] points = orderPoints(edge, path, obstacles);
			if (arr.isEmpty()) {
				for (int i = 0; i < points.length; ++i) {
					arr.add(points[i]);
				}
			} else {
				for (int i = 0; i < arr.size(); ++i) {
					Point delta = (Point) arr.get(i);
					// Entries past the end of a shorter list also count as a mismatch; entries
					// already nulled are skipped.
					if (delta != null
							&& (i > points.length - 1 || !samePoint(delta,
									points[i]))) {
						// drop the part that differs from the common prefix
						for (int j = i; j < arr.size(); ++j) {
							arr.set(j, null);
						}
						break;
					}
				}
			}

			if (!arr.isEmpty() && arr.get(0) == null) {
				arr.clear();
				break;
			}
		}

		if (!arr.isEmpty()) {
			for (Iterator it1 = arr.iterator(); it1.hasNext();) {
				if (it1.next() == null) {
					it1.remove();
				}
			}
		}

		return arr;
	}

	/**
	 * Puts a backward-labelled edge's points in reverse, so p,q,r becomes r,q,p and every array
	 * runs in path order.
	 */
	private static Point[] orderPoints(Edge edge, NetworkLabel path,
			List<Object> source) {
		Point[] points = new Point[source.size()];
		boolean forward = path.hasForwardLabel(edge);
		int index = forward ? 0 : source.size() - 1;

		for (Iterator it = source.iterator(); it.hasNext(); index =
				forward ? index + 1 : index - 1) {
			points[index] = (Point) it.next();
		}

		return points;
	}

	private static boolean samePoint(Point a, Point b) {
		return Math.abs(a.getX() - b.getX()) < EPSILON
				&& Math.abs(a.getY() - b.getY()) < EPSILON;
	}

	/**
	 * For each segment with a parent, every other edge at the parent is reconnected to the outlet,
	 * with the bridge's route chain joined to its own, and then the parent node is removed. Edges
	 * leaving the parent get the bridge chain in front of their points.
	 */
	static final void mergeSegments(Graph graph, Engine engine) {
		if (!engine.hasPaths()) {
			return;
		}

		for (Iterator it = engine.getPaths().iterator(); it.hasNext();) {
			NetworkLabel path = (NetworkLabel) it.next();
			if (!path.hasParent()) {
				continue;
			}

			Node2 outlet = path.getNode();
			Node2 target = path.getParent();
			Edge pathEdge = path.getEdge();
			Guard routeEdges = graph.getRouteChain(pathEdge);
			// A copy of the parent's edges is iterated, since each changeEdge detaches an edge
			// from the parent.
			ElementSet builders = new ElementSet(target.edges());

			for (EdgeIterator it1 = builders.newIterator(); it1.hasMore(); it1
					.advance()) {
				Edge edge = it1.currentEdge();
				if (edge != pathEdge) {
					Guard edges = graph.getRouteChain(edge);
					if (edge.getSource() == target) {
						Guard points = new Guard(routeEdges);
						points.appendList(edges);
						graph.changeEdge(edge, outlet, edge.getTarget());
						graph.setRoute(edge, points);
					} else {
						for (ListNode node = routeEdges
								.tail(); node != null; node = node.getNext()) {
							edges.add(node.getValue());
						}

						graph.changeEdge(edge, edge.getSource(), outlet);
						graph.setRoute(edge, edges);
					}
				}
			}

			graph.removeNode(target);
		}

	}

	/**
	 * Pairs a member edge with the bucket found for it, so groupSegments can look up the edge's
	 * cache slot after grouping.
	 */
	private static class SegmentRecord {
		Edge edge;
		Bucket info;

		SegmentRecord(Edge edge, Bucket info) {
			this.edge = edge;
			this.info = info;
		}
	}

	/**
	 * Negates the size comparison, so larger lists sort first.
	 */
	private static class SizeDescending implements Comparator<Object> {
		@Override
		public int compare(Object o, Object o1) {
			List first = (List) o;
			List second = (List) o1;
			return -Sorting.compareInts(first.size(), second.size());
		}
	}

}
