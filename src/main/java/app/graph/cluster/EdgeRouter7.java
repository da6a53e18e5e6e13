package app.graph.cluster;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Computes the orthogonal shapes (bend strings and angles) of the edges of a
 * planar drawing by solving a flow network.
 */
class EdgeRouter7 implements Routable2, Routable {
	///////////////////////////// PROTECTED FIELDS ///////////////////////////

	/**
	 * Graph to layout.
	 */
	protected app.graph2.Graph graph;

	/**
	 * Context holding the drawing and its session.
	 */
	protected LayoutContext drawing;

	/**
	 * Maps each edge to the flow edge between its path node and the path node of
	 * its reverse edge.
	 */
	protected app.graph2.EdgeMap segments;

	/**
	 * Maps each edge to the corner flow edge leaving its own path node.
	 */
	protected app.graph2.EdgeMap targetLabels;

	/**
	 * Maps each edge to the corner flow edge leaving the path node of the
	 * following edge.
	 */
	protected app.graph2.EdgeMap sourceLabels;

	/**
	 * Maps each edge to the flow edge from its source node to its path node.
	 */
	protected app.graph2.EdgeMap sourceSides;

	/**
	 * Maps each edge to the flow edge from its helper node to its source node.
	 */
	protected app.graph2.EdgeMap timer;

	/**
	 * Links neighboring corner flow edges of a node; passed to the solver.
	 */
	protected app.graph2.EdgeMap reverseEdges;

	/**
	 * Links neighboring corner flow edges of a node in the other direction;
	 * passed to the solver.
	 */
	protected app.graph2.EdgeMap reverseNodes;

	/**
	 * Half the total length of the computed edge shapes.
	 */
	protected int totalCost = 0;

	/**
	 * Zero weight for flow edges.
	 */
	protected static final Integer ZERO = 0;

	/**
	 * @see #setCompact
	 */
	protected boolean compact = false;

	/**
	 * @see #setCostModel
	 */
	protected EdgeRouter costModel;

	/**
	 * @see #setCheckBudget
	 */
	private boolean checkBudget = false;

	/**
	 * Indicates whether or not markers are flipped after routing.
	 */
	private boolean fastPath;

	/**
	 * Indicates whether or not bend directions at degree-one nodes are adjusted.
	 */
	private boolean refine;

	/**
	 * time limit to use total running time for the algorithm
	 */
	private long deadline = Long.MAX_VALUE;

	/**
	 * start time for deadline calculation
	 */
	protected long startTime;

	/**
	 * Cached state of the graph for the current pass.
	 */
	protected app.graph2.CachedState cachedState;

	/**
	 * Optional source of per-edge cost multipliers.
	 */
	private CrossingMinimizer router;

	private boolean preserveEdgeOrder;

	private Point2 orderStage;

	/**
	 * Minimum component size that gets its own region layout.
	 */
	private static final int MIN_NODES = 5;

	/** The bend cost of each edge, read in place of the embedding's edge weight where set. */
	protected app.graph2.EdgeMap edgeCosts;

	///////////////////////// PUBLIC OVERLOADED METHODS /////////////////////

	/**
	 * Instantiates an EdgeRouter with a min cost flow cost model.
	 */
	public EdgeRouter7() {
		costModel = new MinCostFlowSolver();
	}

	///////////////////////// PUBLIC METHODS //////////////////////////

	/**
	 * Whether the given cyclic order of the edges round each node is to be kept; the layout hands
	 * it on, the flow network keeps the embedding's order either way.
	 */
	public void setPreserveEdgeOrder(boolean preserveEdgeOrder) {
		this.preserveEdgeOrder = preserveEdgeOrder;
	}

	/** The layout's order (sweep) stage, may be null. */
	public void setOrderStage(Point2 orderStage) {
		this.orderStage = orderStage;
	}

	public CrossingMinimizer getRouter() {
		return router;
	}

	public void setRouter(CrossingMinimizer router) {
		this.router = router;
	}

	public long getDeadline() {
		return deadline;
	}

	@Override
	public void setDeadline(long deadline) {
		this.deadline = deadline;
	}

	/**
	 * Indicates whether or not bend directions at degree-one nodes are adjusted.
	 */
	public boolean isRefine() {
		return refine;
	}

	/**
	 * Sets whether or not bend directions at degree-one nodes are adjusted.
	 */
	public void setRefine(boolean refine) {
		this.refine = refine;
	}

	/**
	 * Indicates whether or not markers are flipped after routing.
	 */
	public boolean isFastPath() {
		return fastPath;
	}

	/**
	 * Sets whether or not markers are flipped after routing.
	 */
	public void setFastPath(boolean fastPath) {
		this.fastPath = fastPath;
	}

	/**
	 * Sets the LayoutContext drawing on which this router instance operates, and
	 * the corresponding graph.
	 *
	 * @param ctx {@link LayoutContext} object
	 */
	@Override
	public void setGraph(LayoutContext ctx) {
		drawing = ctx;
		graph = ctx.getGraph();
	}

	/**
	 * Indicates whether or not nodes of weight at most four get no corner
	 * constraints.
	 *
	 * @see #setCompact
	 */
	public boolean isCompact() {
		return compact;
	}

	/**
	 * Sets whether or not nodes of weight at most four get no corner constraints.
	 *
	 * @param flag True if compact layout is preferred; False otherwise.
	 * @see #isCompact
	 */
	public void setCompact(boolean flag) {
		compact = flag;
	}

	/**
	 * Indicates whether or not node placement runs after the layout pass while
	 * there is time left.
	 */
	public boolean isCheckBudget() {
		return checkBudget;
	}

	/**
	 * @see #isCheckBudget
	 */
	public void setCheckBudget(boolean flag) {
		checkBudget = flag;
	}

	/**
	 * Sets the cost model used to solve the flow network while there is time
	 * left.
	 */
	public void setCostModel(EdgeRouter lb) {
		costModel = lb;
	}

	/**
	 * Returns the total calculated shape cost.
	 */
	@Override
	public int getCost() {
		return totalCost;
	}

	///////////////////////// ROUTING METHODS ///////////////////////////

	/**
	 * Computes the edge shapes of the stored graph and applies them to the
	 * LayoutContext drawing.
	 */
	@Override
	public void route() {
		// startTime and cachedState must be set before layoutPass, because exceedsBudget reads
		// both of them during the solve.
		startTime = System.currentTimeMillis();
		// Cache the current state
		cachedState = app.graph2.CachedState.create(graph);
		// Edge map receiving the computed edge shapes
		app.graph2.EdgeMap segmentMap = graph.createEdgeMap();

		layoutPass(segmentMap);
		drawing.assignShapes(segmentMap, graph.edges().edge(), NodeOrientation.NORTH);
		if (isFastPath() && exceedsBudget(graph)) {
			GroupBorderFlipper.flipBorders(drawing);
		}
		if (refine) {
			// Check each degree-one node whether its edge needs to be flipped
			app.graph2.NodeIterator nodes = graph.nodes();
			while (nodes.ok()) {
				app.graph2.Node2 node = nodes.node();
				if (node.outDegree() == 1 && drawing.getShape(node.firstOutEdge()).length() == 1
						&& !drawing.isBendNode(node.firstOutEdge().target())) {
					app.graph2.Edge edge = node.firstInEdge();
					EdgeSplit slotPair = EdgeSplit.split(edge.source(), drawing.getDirection(edge),
							drawing);
					// The single-segment edge is bent towards the smaller group. Equal counts
					// leave it straight.
					if (slotPair.sources.size() > slotPair.targets.size()) {
						applyDirection(edge, false, drawing);
					} else if (slotPair.sources.size() < slotPair.targets.size()) {
						applyDirection(edge, true, drawing);
					}
				}

				nodes.next();
			}
		}
		drawing.finish();

		// Dispose the shape map
		graph.disposeEdgeMap(segmentMap);
	}

	/**
	 * Determines whether or not there is time left for the optional passes.
	 *
	 * @param graph - Graph.
	 * @return False if the cached state is done; true for graphs with fewer than
	 * 20 edges or without deadline; otherwise whether the deadline has not
	 * passed yet.
	 * @see #setCheckBudget
	 */
	protected boolean exceedsBudget(app.graph2.Graph graph) {
		// Once the cached state is done, the optional passes are skipped.
		if (cachedState.isStopRequested()) {
			return false;
		}

		// Graphs with fewer than 20 edges, or runs without a deadline, always count as having time
		// left.
		if (graph.edgeCount() < 20 || deadline == Long.MAX_VALUE) {
			return true;
		}
		// The deadline is a duration in milliseconds counted from startTime, not a clock time. For
		// example, with a deadline of 500 and 200 ms already spent, this returns true.
		return deadline > System.currentTimeMillis() - startTime;
	}

	private static void applyDirection(app.graph2.Edge edge, boolean label,
									   LayoutContext ctx) {
		String text = ctx.getShape(edge);

		// Only straight single-segment shapes can be turned here; any other length throws.
		if (text.length() != 1) {
			throw new IllegalStateException();
		}

		NodeOrientation orientation = NodeOrientation.fromChar(text.charAt(0));
		String arrows;

		if (NodeOrientation.NORTH.matches(orientation)) {
			// With label true, the added turn is the one that compatible accepts for this
			// direction, so isValidLabel holds for the new string before it is normalized. With
			// false, the added turn is the opposite one.
			arrows = label ? "^<" : "^>";
		} else if (NodeOrientation.SOUTH.matches(orientation)) {
			arrows = label ? "_>" : "_<";
		} else if (NodeOrientation.WEST.matches(orientation)) {
			arrows = label ? "<_" : "<^";
		} else {
			arrows = label ? ">^" : ">_";
		}

		ctx.setShape(edge, arrows);
		ctx.normalizeShape(edge);
	}

	/**
	 * Assigns weights to each node, processing the partitions from last to
	 * first. The weight of a node is 1 plus the weights of the targets of its
	 * out-edges that lead into the next partition.
	 *
	 * @param partitions - Array of partitions.
	 * @param relation   - Partition index of each node.
	 * @param weights    - Output node weights.
	 */
	private static void propagateWeights(app.graph2.NodeList2[] partitions,
										 app.graph2.Reader relation, app.graph2.NodeMap weights) {
		for (int i = partitions.length - 1; i >= 0; i--) {
			app.graph2.NodeIterator nodes = partitions[i].nodes();

			while (nodes.ok()) {
				app.graph2.Node2 node = nodes.node();
				int weight = 1;
				app.graph2.Edge edge = node.firstOutEdge();

				while (edge != null) {
					if (findNeighbor(edge, relation)) {
						weight += weights.readInt(edge.target());
					}

					edge = edge.nextOutEdge();
				}

				weights.setInt(node, weight);
				nodes.next();
			}
		}
	}

	/**
	 * Finds the node with the highest cost over the layers built from the
	 * graph's first node. The cost of a node adds the products of the weights of
	 * each pair of targets of its out-edges that lead into the next layer, plus
	 * the weight sum times the number of remaining nodes.
	 *
	 * @param graph - Graph.
	 * @param ds    - Session of the drawing.
	 * @return Node with the highest cost.
	 */
	private static app.graph2.Node2 findBestRoute(app.graph2.Graph graph, Diagram ds) {
		// Starting below any possible cost means the first node examined always becomes the
		// candidate. On ties, the earlier node is kept.
		int maxCost = -1;
		app.graph2.Node2 root = graph.firstNode();
		app.graph2.Node2 bestRoot = root;
		int nodeCount = graph.nodeCount();

		app.graph2.NodeMap weights = app.graph2.Factory.nodeInts(new int[nodeCount]);
		app.graph2.NodeMap layers = app.graph2.Factory.nodeInts(new int[nodeCount]);
		app.graph2.NodeList2[] partitions = app.graph2.RankBuilder.assignRanks(graph,
				new app.graph2.NodeList2(root), layers);

		for (int i = partitions.length - 1; i >= 0; --i) {
			app.graph2.NodeIterator nodes = partitions[i].nodes();

			while (nodes.ok()) {
				app.graph2.Node2 node = nodes.node();
				int cost = 0;
				int weight = 0;
				app.graph2.Edge edge = node.firstOutEdge();

				while (edge != null) {
					if (findNeighbor(edge, layers)) {
						weight += weights.readInt(edge.target());
						app.graph2.Edge nextEdge = edge.nextOutEdge();

						while (nextEdge != null) {
							if (findNeighbor(nextEdge, layers)) {
								cost += weights.readInt(edge.target()) * weights.readInt(nextEdge.target());
							}

							nextEdge = nextEdge.nextOutEdge();
						}
					}

					edge = edge.nextOutEdge();
				}

				// For a tree, this counts the pairs of other nodes that are split by this node.
				// For example, with 7 nodes and children of weights 2 and 3, the cost is 2*3 +
				// 5*(7-1-5) = 11.
				cost += weight * (nodeCount - 1 - weight);
				// Stored weights include the node itself, so a leaf stores 1. The loop above reads
				// these values from the next layer, which is why the layers run from last to
				// first.
				weights.setInt(node, weight + 1);

				if (cost > maxCost) {
					maxCost = cost;
					bestRoot = node;
				}

				nodes.next();
			}
		}

		return bestRoot;
	}

	/**
	 * Determines whether or not an edge leads from one layer into the next one.
	 *
	 * @param edge     - Edge.
	 * @param relation - Layer index of each node, -1 if none.
	 * @return True if the target lies in the layer after the source's layer.
	 */
	private static boolean findNeighbor(app.graph2.Edge edge, app.graph2.Reader relation) {
		int source = relation.readInt(edge.source());
		int target = relation.readInt(edge.target());
		// -1 marks a node without a layer, and such a node never takes part in a layer-to-layer
		// edge.
		return source != -1 && target != -1 && source == target - 1;
	}

	/**
	 * Returns the first out-edge whose target has a layer but does not lie in
	 * the next layer.
	 *
	 * @param node     - Node whose edges will be iterated through.
	 * @param relation - Layer index of each node.
	 * @return First such edge or null if none found.
	 */
	private static app.graph2.Edge findUnmarkedEnd(app.graph2.Node2 node,
															   app.graph2.Reader relation) {
		app.graph2.EdgeIterator edges = node.outEdges((app.graph2.Edge) null);

		while (edges.ok()) {
			app.graph2.Edge edge = edges.edge();

			if (relation.readInt(edge.target()) != -1 && !findNeighbor(edge, relation)) {
				return edge;
			}

			edges.next();
		}

		return null;
	}

	/**
	 * Returns the set of out-edges that lead into the next layer.
	 *
	 * @param node     - Node whose edges will be iterated through.
	 * @param relation - Layer index of each node.
	 * @return Collection containing these edges.
	 */
	private static app.graph2.ElementSet collectUnmarked(app.graph2.Node2 node,
																	app.graph2.Reader relation) {
		app.graph2.ElementSet subass = new app.graph2.ElementSet();
		app.graph2.EdgeIterator edges = node.outEdges((app.graph2.Edge) null);

		while (edges.ok()) {
			app.graph2.Edge edge = edges.edge();

			if (findNeighbor(edge, relation)) {
				subass.add(edge);
			}

			edges.next();
		}

		return subass;
	}

	/**
	 * Builds breadth-first layers from a starting node, visiting only the nodes
	 * accepted by the relation.
	 *
	 * @param graph    - Graph.
	 * @param root     - Root node of the traversal.
	 * @param relation - Accepted nodes.
	 * @param ranks    - Output layer index of each visited node.
	 * @return Array of layer node lists.
	 */
	private static app.graph2.NodeList2[] traverseRegion(app.graph2.Graph graph,
																	app.graph2.Node2 root, app.graph2.Reader relation,
																	app.graph2.NodeMap ranks) {
		app.graph2.Guard partitions = new app.graph2.Guard();

		if (graph.isEmpty()) {
			return new app.graph2.NodeList2[0];
		}

		int rank = 0;
		ranks.setInt(root, rank);
		app.graph2.NodeList2 partition = new app.graph2.NodeList2(root);
		HashSet<app.graph2.Node2> visited = new HashSet<>();
		visited.add(root);

		while (!partition.isEmpty()) {
			app.graph2.NodeList2 additions = partition;
			partitions.addLast(additions);
			partition = new app.graph2.NodeList2();
			++rank;
			app.graph2.NodeIterator nodes = additions.nodes();

			while (nodes.ok()) {
				app.graph2.NodeIterator iter = nodes.node().neighbors();

				while (iter.ok()) {
					app.graph2.Node2 node = iter.node();

					// The visited set admits each node once, at the first layer that reaches it.
					// The root is taken even if the relation rejects it.
					if (relation.readBoolean(node) && visited.add(node)) {
						ranks.setInt(node, rank);
						partition.addLast(node);
					}

					iter.next();
				}

				nodes.next();
			}
		}

		return (app.graph2.NodeList2[]) partitions
				.toArray(new app.graph2.NodeList2[partitions.size()]);
	}

	/**
	 * Traverses a region as in {@link #traverseRegion}, sorts the nodes'
	 * edges, and assigns shapes and angles to the edges of the region.
	 *
	 * @param graph         - Graph to traverse and layout.
	 * @param ranks         - Nodes that belong to the region.
	 * @param root          - Root node of the region.
	 * @param ctx           - The LayoutContext whose session is used.
	 * @param edgeLocations - Output parameter for the edge shapes.
	 */
	private static void layoutRegion(app.graph2.Graph graph, app.graph2.Reader ranks,
									 app.graph2.Node2 root, LayoutContext ctx,
									 app.graph2.EdgeMap edgeLocations) {
		app.graph2.NodeMap layers = app.graph2.Factory.nodeInts(new int[graph.nodeCount()]);
		app.graph2.NodeList2[] partitions = traverseRegion(graph, root, ranks, layers);
		app.graph2.NodeMap nodeWeights = app.graph2.Factory.nodeInts(new int[graph.nodeCount()]);
		propagateWeights(partitions, layers, nodeWeights);
		Diagram session = ctx.getDiagram();
		app.graph2.EdgeMap nodeDeltas = app.graph2.Factory.edgeInts(new int[graph.edgeCount()]);
		app.graph2.NodeList2 nodeQueue = new app.graph2.NodeList2();
		nodeQueue.add(root);

		while (!nodeQueue.isEmpty()) {
			app.graph2.Node2 node = (app.graph2.Node2) nodeQueue.pollFirst();
			app.graph2.ElementSet connectors = collectUnmarked(node, layers);

			// A root with edges outside the next layer is not shaped, only passed on
			if (node == root && connectors.size() != node.degree()) {
				app.graph2.EdgeIterator branches = connectors.edges();
				while (branches.ok()) {
					nodeQueue.add(branches.edge().target());
					branches.next();
				}
				continue;
			}

			connectors.sort(new IndexComparator(nodeWeights));
			app.graph2.Edge e0 = findUnmarkedEnd(node, layers);
			if (e0 == null) {
				e0 = connectors.firstEdge();
				edgeLocations.set(e0, "");
				edgeLocations.set(session.getReverse(e0), "");
				nodeQueue.add(e0.target());
			}

			// This value is larger than any alternating delta below, so the sort puts e0 after all
			// other edges unless the loop overwrites it.
			nodeDeltas.setInt(e0, graph.edgeCount());
			// Alternate the remaining edges around the node: 0, -1, 2, -3, ...
			int shift = 0;
			app.graph2.EdgeIterator branches = connectors.edges();
			while (branches.ok()) {
				// The connectors are sorted by falling target weight and get deltas 0, -1, 2, -3,
				// ... For example, weights 5, 3, 2, 1 get deltas 0, -1, 2, -3 and end up ordered
				// 1, 3, 5, 2 by delta, which places the heaviest subtree in the middle.
				int edgeLocation = shift % 2 == 1 ? -shift : shift;
				nodeDeltas.setInt(branches.edge(), edgeLocation);
				++shift;
				branches.next();
			}

			node.sortPrimary(app.graph2.Sorting.comparingByA(nodeDeltas));
			connectors.sort(app.graph2.Sorting.comparingByA(nodeDeltas));
			app.graph2.Edge[] edgeOrder = connectors.toEdgeArray();

			for (int j = 0; j < edgeOrder.length; ++j) {
				app.graph2.Edge path = edgeOrder[j];
				nodeQueue.add(path.target());
				int delta = nodeDeltas.readInt(path);
				if (delta < 0) {
					if (j == 0) {
						edgeLocations.set(path, "");
						edgeLocations.set(session.getReverse(path), "");
						ctx.setAngle(path, 1);
					} else {
						edgeLocations.set(path, "<");
						edgeLocations.set(session.getReverse(path), ">");
						ctx.setAngle(path, j == 1 ? 1 : 0);
					}
				} else if (delta > 0) {
					if (j == edgeOrder.length - 1) {
						edgeLocations.set(path, "");
						edgeLocations.set(session.getReverse(path), "");
						ctx.setAngle(path, 1);
					} else {
						edgeLocations.set(path, ">");
						edgeLocations.set(session.getReverse(path), "<");
						ctx.setAngle(path, 0);
					}
				} else {
					edgeLocations.set(path, "");
					edgeLocations.set(session.getReverse(path), "");
					ctx.setAngle(path, j == 0 ? 2 : (j == 1 ? 1 : 0));
				}
			}

			if (node.outDegree() == 1) {
				ctx.setAngle(e0, 4);
			} else if (node.outDegree() == 2) {
				ctx.setAngle(e0, 2);
			} else if (node.outDegree() == 3) {
				ctx.setAngle(e0, ctx.getAngle(edgeOrder[0]) == 1 ? 2 : 1);
			} else if (node.outDegree() >= 4) {
				ctx.setAngle(e0, 1);
			}
		}

		// An edge of the outer path is remembered before the rebuild, so the outer path can be
		// found again through that edge afterwards.
		app.graph2.Edge e = session.getOuterFace().edges().edge();
		session.refresh();
		session.setOuterFace(session.getFace(e));
	}

	/**
	 * Lays out the whole graph as one region if the session is in mode 1,
	 * otherwise each component with at least {@link #MIN_NODES} nodes, and marks
	 * the handled edges.
	 */
	private static void layoutPassInternal(app.graph2.Graph factor,
										   LayoutContext ctx, app.graph2.EdgeMap coords,
										   app.graph2.EdgeMap ranks) {
		Diagram session = ctx.getDiagram();
		// In mode 1, the whole graph is one region rooted at the node chosen by findBestRoute, and
		// every edge is marked as fixed.
		if (session.getMode() == 1) {
			app.graph2.Node2 root = findBestRoute(factor, session);
			layoutRegion(factor, app.graph2.Accessors.constant(Boolean.valueOf(true)), root, ctx, coords);
			app.graph2.EdgeIterator edges = factor.edges();

			while (edges.ok()) {
				ranks.setBool(edges.edge(), true);
				edges.next();
			}
			return;
		}

		app.graph2.NodeList2[] subasses = app.graph2.Graphs.connectedComponents(factor,
				new NonDummyFilter(session));

		for (int i = 0; i < subasses.length; ++i) {
			app.graph2.NodeList2 region = subasses[i];
			// Components with fewer than MIN_NODES nodes are left as the flow solution shaped
			// them.
			if (region.size() < MIN_NODES) {
				continue;
			}

			app.graph2.NodeMap partition = app.graph2.Factory.nodeBooleans(new boolean[factor.nodeCount()]);
			app.graph2.NodeIterator iterator = region.nodes();
			while (iterator.ok()) {
				partition.setBool(iterator.node(), true);
				iterator.next();
			}

			app.graph2.Node2 root = region.firstNode();
			layoutRegion(factor, partition, root, ctx, coords);

			iterator = region.nodes();
			while (iterator.ok()) {
				app.graph2.Node2 node = iterator.node();
				// The root's out-edges stay unfixed, so the angle pass may still adjust them.
				if (node != root) {
					app.graph2.EdgeIterator edges = node.outEdges((app.graph2.Edge) null);
					while (edges.ok()) {
						ranks.setBool(edges.edge(), true);
						edges.next();
					}
				}
				iterator.next();
			}

			iterator = region.nodes();
			while (iterator.ok()) {
				partition.setBool(iterator.node(), false);
				iterator.next();
			}
		}
	}

	public void layoutPass(app.graph2.EdgeMap edgeLocations) {
		app.graph2.Graph segmentGraph = new app.graph2.Graph();
		app.graph2.EdgeMap segmentCosts = segmentGraph.createEdgeMap();
		ArrayList segmentPaths = new ArrayList<>();
		ArrayList groupNodes = new ArrayList<>();
		app.graph2.NodeMap segmentWeights = segmentGraph.createNodeMap();
		app.graph2.Node2[] partition = new app.graph2.Node2[2];
		int segmentCost = buildSlots(segmentGraph, segmentCosts, segmentPaths, partition, segmentWeights, groupNodes);

		app.graph2.CachedState.attach(graph, segmentGraph);
		measureCost(segmentGraph, segmentCost, segmentCosts, partition, segmentPaths, groupNodes, edgeLocations, segmentWeights);
		app.graph2.CachedState.detach(segmentGraph);
		if (checkBudget && exceedsBudget(graph)) {
			placeNodes(edgeLocations);
		}

		segmentGraph.disposeEdgeMap(segmentCosts);
		segmentGraph.disposeNodeMap(segmentWeights);
	}

	protected void placeNodes(app.graph2.EdgeMap segmentPlacement) {
		layoutStep(drawing, segmentPlacement);
		app.graph2.EdgeMap fixedEdges = app.graph2.Factory.edgeBooleans(new boolean[graph.edgeCount()]);
		layoutPassInternal(graph, drawing, segmentPlacement, fixedEdges);
		app.graph2.EdgeMap edgeOrder = app.graph2.Factory.edgeInts(new int[graph.edgeCount()]);
		Diagram s = drawing.getDiagram();
		SegmentIterator paths = s.segments();

		while (paths.ok()) {
			PathCandidate path = paths.current();

			// Long paths are only handled while there is time left
			if (!(path.size() > 30 && !exceedsBudget(graph))) {
				app.graph2.Edge e0 = leadEdge(path, s);

				if (isPlaced(e0, s)) {
					assignRanks(e0, edgeOrder, s);
					int pathLength = labelWidth(e0, segmentPlacement);
					app.graph2.Edge e = nextEdgeOf(e0, s);

					for (int i = 0; i < path.size() - 2; i++) {
						int aRank = drawing.getAngle(e);
						app.graph2.Edge p2 = s.getNext(e);
						int bRank = drawing.getAngle(p2);
						// Most branches below move angle from one edge to the next and keep aRank
						// + bRank unchanged. For example, a=3 and b=1 become 1 and 3.
						int angleSum = aRank + bRank - 1;
						app.graph2.Node2 source = e.source();

						boolean skip = !isPlaced(e, s) || aRank <= 1 && bRank <= 1 && source.outDegree() != 3 || p2 == e
								|| fixedEdges.readBoolean(e) || fixedEdges.readBoolean(p2);
						if (!skip) {
							if (source.outDegree() == 2 && angleSum >= 2) {
								drawing.setAngle(e, 2);
								drawing.setAngle(p2, 2);
								fixedEdges.setBool(e, true);
								fixedEdges.setBool(p2, true);
							} else if (source.outDegree() == 3 && countPositive(source, drawing) == 3 && isPlaced(p2, s)) {
								int dist = edgeDistance(e, edgeOrder, s) - edgeDistance(p2, edgeOrder, s);
								if (dist > 0) {
									if (aRank == 1 && bRank == 2) {
										drawing.setAngle(e, 2);
										drawing.setAngle(p2, 1);
									} else if (aRank == 1 && bRank == 1) {
										drawing.setAngle(e, 2);
										drawing.setAngle(s.getNext(p2), 1);
									}
								} else {
									if (aRank == 1 && bRank == 2) {
										drawing.setAngle(p2, 1);
										drawing.setAngle(s.getNext(p2), 2);
									} else if (aRank == 2 && bRank == 1) {
										drawing.setAngle(e, 1);
										drawing.setAngle(s.getNext(p2), 2);
									}
								}

								fixedEdges.setBool(e, true);
								fixedEdges.setBool(p2, true);
								fixedEdges.setBool(s.getNext(p2), true);
							} else if (pathLength > 0) {
								if (angleSum >= 1) {
									drawing.setAngle(e, 1);
									drawing.setAngle(p2, bRank + aRank - 1);
									fixedEdges.setBool(e, true);
									fixedEdges.setBool(p2, true);
								}
							} else if (pathLength < 0) {
								if (angleSum >= 3) {
									drawing.setAngle(e, 3);
									drawing.setAngle(p2, bRank + aRank - 3);
									fixedEdges.setBool(e, true);
									fixedEdges.setBool(p2, true);
								} else if (angleSum == 2) {
									drawing.setAngle(e, 2);
									drawing.setAngle(p2, bRank + aRank - 2);
									fixedEdges.setBool(e, true);
									fixedEdges.setBool(p2, true);
								}
							} else if (angleSum >= 2) {
								drawing.setAngle(e, 2);
								drawing.setAngle(p2, bRank + aRank - 2);
								fixedEdges.setBool(e, true);
								fixedEdges.setBool(p2, true);
							}
						}

						pathLength = pathLength + directionCode(e, drawing) + labelWidth(e, segmentPlacement);
						// The running turn restarts at a node whose four out-edges all have a
						// positive angle.
						if (countPositive(source, drawing) == 4) {
							pathLength = 0;
						}
						e = nextEdgeOf(e, s);
					}
				}

				if (path.size() > 4 && path != s.getOuterFace()) {
					List junctions = new ArrayList<>();
					Map slotsByPath = new HashMap<>();
					List origins = new ArrayList<>();
					app.graph2.Edge edge = e0;
					int length = 0;
					int segmentCount = 0;

					// Two slots per edge: before and after its bend string
					for (int j = 0; j < path.size(); j++) {
						if (j > 0) {
							length += directionCode(edge, drawing);
						}

						RouteSlot slot = new RouteSlot(edge, length, segmentCount++, drawing, true);
						origins.add(slot);
						PathCandidate opp = s.getFace(s.getReverse(edge));
						List list = (List) slotsByPath.get(opp);
						if (list == null) {
							list = new ArrayList<>();
							slotsByPath.put(opp, list);
							junctions.add(opp);
						}

						list.add(slot);
						length += labelWidth(edge, segmentPlacement);
						slot = new RouteSlot(edge, length, segmentCount++, drawing, false);
						origins.add(slot);
						list.add(slot);
						edge = nextEdgeOf(edge, s);
					}

					RouteSlot[] slots = (RouteSlot[]) origins.toArray(new RouteSlot[origins.size()]);
					Iterator it = junctions.iterator();

					while (it.hasNext()) {
						PathCandidate junction = (PathCandidate) it.next();
						if (junction == path) {
							continue;
						}

						List junctionSlots = (List) slotsByPath.get(junction);
						boolean changed = true;

						// A junction is revisited at most 10 times, and stops early once a full
						// round changes nothing.
						for (int times = 0; times < 10 && changed; times++) {
							changed = false;
							SlotPair[] pairs = pairSlots(junctionSlots);

							for (int pi = 0; pi < pairs.length; pi++) {
								RouteSlot forward = pairs[pi].forward;
								RouteSlot backward = pairs[pi].backward;
								int bestShift = 0;
								int bestCost = slotCost(forward, backward, slots, 0);
								if (bestCost > 0) {
									// A shift is tried only if the opposite slot has slack in the
									// other direction to absorb it. Shifts are searched only when
									// the unshifted cost is above zero.
									for (int len = -forward.leftSlack; len <= forward.rightSlack; len++) {
										if (len < 0 && backward.rightSlack >= -len || len > 0 && backward.leftSlack >= len) {
											int aCost = slotCost(forward, backward, slots, len);
											if (aCost < bestCost) {
												bestCost = aCost;
												bestShift = len;
											}
										}
									}
								}

								if (bestShift != 0) {
									shiftSlot(forward, bestShift, drawing);
									shiftSlot(backward, -bestShift, drawing);
									// Recompute the slot positions along the path
									int base = slots[0].position;

									// The slots come in pairs (before and after the bend string of
									// the same edge), so k advances twice per round. Both slots of
									// an edge get positions, and the edge's turn is added between
									// them.
									for (int k = 0; k < slots.length; k++) {
										if (k > 0) {
											base += directionCode(slots[k].edge, drawing);
										}

										slots[k].position = base;
										slots[k].update();
										base += labelWidth(slots[k].edge, segmentPlacement);
										++k;
										slots[k].position = base;
										slots[k].update();
									}

									changed = true;
								}
							}
						}
					}
				}
			}

			paths.next();
		}
	}

	/**
	 * Shifts a slot by a given number of angle units
	 *
	 * @param slot    - Segment slot object
	 * @param shift   - Shift amount
	 * @param drawing - LayoutContext object
	 */
	private static void shiftSlot(RouteSlot slot, int shift, LayoutContext drawing) {
		Diagram ds = drawing.getDiagram();
		if (slot.isForward()) {
			// Moving angle from the slot's edge to the next edge keeps their sum. Backward slots
			// work on the twin and its next edge, with the sign flipped.
			drawing.setAngle(slot.edge, drawing.getAngle(slot.edge) + shift);
			app.graph2.Edge right = ds.getNext(slot.edge);
			drawing.setAngle(right, drawing.getAngle(right) - shift);
			return;
		}

		app.graph2.Edge left = ds.getReverse(slot.edge);
		drawing.setAngle(left, drawing.getAngle(left) - shift);
		app.graph2.Edge next = ds.getNext(left);
		drawing.setAngle(next, drawing.getAngle(next) + shift);
	}

	/**
	 * Pairs up the slots of a list that may be shifted against each other
	 *
	 * @param slots - List containing slot objects
	 * @return Array of slot pair objects
	 */
	private SlotPair[] pairSlots(List<Object> slots) {
		ArrayList list = new ArrayList<>();
		RouteSlot[] candidates = slots.toArray(new RouteSlot[slots.size()]);

		for (int i = 0; i < candidates.length - 1; i++) {
			RouteSlot a = candidates[i];
			if (a.leftSlack <= 0 && a.rightSlack <= 0) {
				continue;
			}

			for (int j = i + 1; j < candidates.length; j++) {
				RouteSlot b = candidates[j];
				if (RouteSlot.conflicts(a, b)) {
					list.add(new SlotPair(a, b));
				}
			}
		}

		return (SlotPair[]) list.toArray(new SlotPair[list.size()]);
	}

	/**
	 * Returns the cost of the slots from a to b when they are displaced by delta
	 *
	 * @param a     - the first slot being evaluated
	 * @param b     - the last slot being evaluated
	 * @param slots - all of the slots in the path
	 * @param delta - the displacement.
	 * @return An integer value specifying the cost.
	 */
	private static int slotCost(RouteSlot a, RouteSlot b, RouteSlot[] slots,
								int delta) {
		int min = Math.min(a.position, b.position);
		int max = Math.max(a.position, b.position);
		int minHeavy = slots[a.index].position;
		if (a.isForward()) {
			minHeavy += delta;
		}

		int cost = 0;
		for (int k = a.index + 1; k <= b.index; k++) {
			RouteSlot slot = slots[k];
			// The last slot keeps its position when it is forward. Every other slot in the range
			// is moved by delta.
			int ek = k == b.index && b.isForward() ? slot.position : slot.position + delta;
			if (ek > minHeavy) {
				++cost;
			}

			// Positions above 0 cost their value, positions below -4 cost how far they go past -4,
			// and positions outside [min, max] cost their distance to that range. Each rise over
			// the previous position adds 1 more.
			if (ek > 0) {
				cost += ek;
			} else if (ek < -4) {
				cost += Math.abs(ek + 4);
			}

			if (ek < min) {
				cost += min - ek;
			} else if (ek > max) {
				cost += ek - max;
			}

			minHeavy = ek;
		}

		return cost;
	}

	/**
	 * Returns the difference between the ranks of an edge and its twin
	 *
	 * @param e       - edge the distance is measured from
	 * @param drawing - edge map holding the ranks
	 * @param ds      - a Session object containing segments of the layout
	 * @return integer value of the distance
	 */
	private static int edgeDistance(app.graph2.Edge e, app.graph2.EdgeMap drawing,
									Diagram ds) {
		app.graph2.Edge op = ds.getReverse(e);
		// Edge ranks come from assignRanks, so a twin that lies outside the numbered path reads
		// whatever value the map holds for it.
		return Math.abs(drawing.readInt(e) - drawing.readInt(op));
	}

	/**
	 * Returns the number of out-edges of a node with a positive angle
	 *
	 * @param n       - the node being counted
	 * @param drawing - a LayoutContext object containing the layout
	 * @return number of such edges
	 */
	private static int countPositive(app.graph2.Node2 n, LayoutContext drawing) {
		int count = 0;
		app.graph2.EdgeIterator edges = n.outEdges((app.graph2.Edge) null);

		while (edges.ok()) {
			if (drawing.getAngle(edges.edge()) > 0) {
				++count;
			}

			edges.next();
		}

		return count;
	}

	/**
	 * Numbers the edges of a path starting at the given edge
	 *
	 * @param path  - the first edge of the path
	 * @param ranks - an edge map to receive the rank values per edge
	 * @param ds    - the Session object of the drawing
	 */
	private static void assignRanks(app.graph2.Edge path, app.graph2.EdgeMap ranks,
									Diagram ds) {
		int i = 0;
		ranks.setInt(path, i++);
		app.graph2.Edge e = nextEdgeOf(path, ds);

		// This loop ends only if following nextEdgeOf from path leads back to path.
		while (e != path) {
			ranks.setInt(e, i++);
			e = nextEdgeOf(e, ds);
		}
	}

	/**
	 * Returns the turn contributed by the angle of an edge
	 *
	 * @param edge    - the edge getting the direction
	 * @param drawing - a LayoutContext object containing the edge
	 * @return -1 for angle 1, 1 for angle 3, 2 for angle 4, -2 for angle 0,
	 * otherwise 0
	 */
	private static int directionCode(app.graph2.Edge edge, LayoutContext drawing) {
		int code = drawing.getAngle(edge);
		// Angle 2 yields 0. For example, angles 1, 3, 4 and 0 give -1, 1, 2 and -2.
		if (code == 1) {
			return -1;
		}
		if (code == 3) {
			return 1;
		}
		if (code == 4) {
			return 2;
		}
		if (code == 0) {
			return -2;
		}
		return 0;
	}

	/**
	 * Returns the turn of the bend string of an edge: each '&gt;' counts 1,
	 * each '&lt;' counts -1
	 *
	 * @param edge       - the edge whose bend string is measured
	 * @param edgeLabels - the edge map containing the bend strings
	 * @return integer value of the turn
	 */
	private static int labelWidth(app.graph2.Edge edge, app.graph2.EdgeMap edgeLabels) {
		String text = (String) edgeLabels.get(edge);
		// Null and empty strings count as no turn, and characters other than '<' and '>' are
		// ignored. For example, "<<>" gives -1.
		if (text == null || text.length() == 0) {
			return 0;
		}

		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '<') {
				--width;
			} else if (ch == '>') {
				++width;
			}
		}

		return width;
	}

	/**
	 * Returns the next edge in the path given a lead edge
	 *
	 * @param edge The lead edge in the path
	 * @return the next edge after the leadedge
	 */
	private static app.graph2.Edge nextEdgeOf(app.graph2.Edge edge, Diagram ds) {
		return ds.getNext(ds.getReverse(edge));
	}

	/**
	 * Returns the lead edge of a path: the first placed edge whose source is of
	 * type 2, else the last placed edge, else the first edge
	 *
	 * @param p  - the path to determine the lead edge for
	 * @param ds - a Session Object containing segment data for the drawing
	 * @return the lead edge of the path
	 */
	private static app.graph2.Edge leadEdge(PathCandidate p, Diagram ds) {
		// This falls back to the first edge when no edge of the path is placed.
		app.graph2.Edge retVal = p.edges().edge();
		app.graph2.EdgeIterator segmentEdges = p.edges();

		while (segmentEdges.ok()) {
			app.graph2.Edge candidate = segmentEdges.edge();

			if (isPlaced(candidate, ds)) {
				// A placed edge whose source has type 2 wins at once. Otherwise the last placed
				// edge is kept.
				if (ds.typeOf(candidate.source()) == 2) {
					return candidate;
				}
				retVal = candidate;
			}

			segmentEdges.next();
		}

		return retVal;
	}

	/**
	 * @param e  - the edge whose placement needs to be determined
	 * @param ds - the Session Object associated with a drawing
	 * @return True if the edge and its twin lie on the same path
	 */
	private static boolean isPlaced(app.graph2.Edge e, Diagram ds) {
		return ds.getFace(e) == ds.getFace(ds.getReverse(e));
	}

	private int getCostOf(app.graph2.Edge pathSeg) {
		int cost = drawing.getDiagram().getWeight(pathSeg);
		if (edgeCosts != null) {
			cost = edgeCosts.getInt(pathSeg);
		}
		if (router == null) {
			return cost;
		}

		// A reversed edge uses the level of its reverse, so both directions of an edge are priced
		// alike.
		app.graph2.Edge original = drawing.getDiagram().isReversed(pathSeg) ? drawing.reverseOf(pathSeg) : pathSeg;
		// Adding one keeps level 0 at the base cost. For example, level 2 and cost 5 give 15.
		return (router.getLevel(original) + 1) * cost;
	}

	protected int buildSlots(app.graph2.Graph factor, app.graph2.EdgeMap segmentWeights,
							 ArrayList knots, app.graph2.Node2[] pathAttachments,
							 app.graph2.NodeMap nodeLabels, ArrayList families) {
		sourceSides = graph.createEdgeMap();
		timer = graph.createEdgeMap();
		segments = graph.createEdgeMap();
		targetLabels = graph.createEdgeMap();
		sourceLabels = graph.createEdgeMap();
		app.graph2.NodeMap mirror = graph.createNodeMap();
		Dominators disconnector = drawing.getFaceMapping();
		reverseNodes = factor.createEdgeMap();
		reverseEdges = factor.createEdgeMap();

		app.graph2.Node2 sourceNode = factor.createNode();
		nodeLabels.set(sourceNode, "S");
		app.graph2.Node2 sinkNode = factor.createNode();
		nodeLabels.set(sinkNode, "T");
		pathAttachments[0] = sourceNode;
		pathAttachments[1] = sinkNode;
		int pathCost = 0;

		// One flow node per graph node
		app.graph2.NodeIterator endpoints = graph.nodes();
		while (endpoints.ok()) {
			app.graph2.Node2 endpoint = endpoints.node();
			app.graph2.Node2 fragmentNode = factor.createNode();
			nodeLabels.set(fragmentNode, "V(" + endpoint + ")");
			mirror.set(endpoint, fragmentNode);
			if (endpoint.outDegree() < 4) {
				// Nodes of weight exactly four get neither a source nor a sink edge.
				app.graph2.Edge sourceSegment = factor.createEdge(sourceNode, fragmentNode);
				segmentWeights.set(sourceSegment, ZERO);
				// A node of weight w below four supplies 4 - w units from the source. For example,
				// weight 1 supplies 3 units. The sum of all supplies is returned as the flow
				// value.
				knots.add(new PathBundle(sourceSegment, 4 - endpoint.outDegree()));
				pathCost += 4 - endpoint.outDegree();
			}

			if (endpoint.outDegree() > 4) {
				app.graph2.Edge sourceSegment = factor.createEdge(fragmentNode, sinkNode);
				segmentWeights.set(sourceSegment, ZERO);
				knots.add(new PathBundle(sourceSegment, endpoint.outDegree() - 4));
			}

			endpoints.next();
		}

		// One flow node per path
		int fragmentCount = 0;
		SegmentIterator paths = drawing.paths();
		while (paths.ok()) {
			PathCandidate path = paths.current();
			app.graph2.Node2 fragmentNode = factor.createNode();
			nodeLabels.set(fragmentNode, "F(" + fragmentCount++ + ")");
			int edgeCount = path.edges().size();
			if (edgeCount < 4 && drawing.getOuterFace() != path) {
				app.graph2.Edge sourceSegment = factor.createEdge(sourceNode, fragmentNode);
				segmentWeights.set(sourceSegment, ZERO);
				knots.add(new PathBundle(sourceSegment, 4 - path.edges().size()));
				// A path of e edges below four supplies 4 - e units. For example, a path of 3
				// edges supplies 1 unit.
				pathCost += 4 - path.edges().size();
			}

			if (path.edges().size() > 4 && drawing.getOuterFace() != path) {
				app.graph2.Edge sourceSegment = factor.createEdge(fragmentNode, sinkNode);
				segmentWeights.set(sourceSegment, ZERO);
				knots.add(new PathBundle(sourceSegment, path.edges().size() - 4));
			}

			if (drawing.getOuterFace() == path) {
				app.graph2.Edge sourceSegment = factor.createEdge(fragmentNode, sinkNode);
				segmentWeights.set(sourceSegment, ZERO);
				// The outer path always demands size + 4 units, whatever its size, so it takes no
				// part in the two rules above.
				knots.add(new PathBundle(sourceSegment, path.edges().size() + 4));
			}

			disconnector.put(path, fragmentNode);
			paths.next();
		}

		paths = drawing.paths();
		while (paths.ok()) {
			PathCandidate path = paths.current();
			app.graph2.Node2 fNode = (app.graph2.Node2) disconnector.read(path);
			app.graph2.EdgeIterator incidentEdges = path.edges();

			while (incidentEdges.ok()) {
				app.graph2.Edge incidentEdge = incidentEdges.edge();
				app.graph2.Node2 iNode = (app.graph2.Node2) mirror.get(incidentEdge.source());
				// Only sources of degree at most four get an edge into the path. Dummy sources get
				// capacity 0.
				if (incidentEdge.source().outDegree() <= 4) {
					app.graph2.Edge sourceSegment = factor.createEdge(iNode, fNode);
					segmentWeights.set(sourceSegment, ZERO);
					if (drawing.isDummyNode(incidentEdge.source())) {
						knots.add(new PathBundle(sourceSegment, 0));
					} else {
						knots.add(new PathBundle(sourceSegment, 3));
					}

					sourceSides.set(incidentEdge, sourceSegment);
				}

				app.graph2.Edge knot = factor.createEdge(fNode,
						(app.graph2.Node2) disconnector.read(drawing.faceOf(drawing.reverseOf(incidentEdge))));
				segmentWeights.setInt(knot, getCostOf(incidentEdge));
				segments.set(incidentEdge, knot);
				// The capacity of 10000 leaves the flow between neighbouring paths practically
				// unbounded. Each unit crossing this edge becomes one bend, priced by getCostOf.
				knots.add(new PathBundle(knot, 10000));
				incidentEdges.next();
			}

			paths.next();
		}

		// Corner constraints around each node
		app.graph2.EdgeMap cornerNodes = graph.createEdgeMap();
		app.graph2.NodeIterator originalEndpoints = graph.nodes();
		while (originalEndpoints.ok()) {
			app.graph2.Node2 endpoint = originalEndpoints.node();
			if (!drawing.isDummyNode(endpoint) && !(compact && endpoint.outDegree() <= 4)) {
				app.graph2.Node2 iNode = (app.graph2.Node2) mirror.get(endpoint);
				app.graph2.EdgeIterator incidentEdges = endpoint.outEdges((app.graph2.Edge) null);

				while (incidentEdges.ok()) {
					app.graph2.Node2 targetNode = factor.createNode();
					nodeLabels.set(targetNode, "H(" + endpoint + ","
							+ nodeLabels.get(disconnector.read(drawing.faceOf(incidentEdges.edge()))) + ")");
					cornerNodes.set(incidentEdges.edge(), targetNode);
					app.graph2.Edge edge2 = factor.createEdge(targetNode, iNode);
					segmentWeights.set(edge2, ZERO);
					// Each out-edge gets a helper node whose single edge into the node flow node
					// has capacity 1.
					knots.add(new PathBundle(edge2, 1));
					timer.set(incidentEdges.edge(), edge2);
					incidentEdges.next();
				}

				// toLast moves the reused iterator onto the last out-edge, so the first rewind
				// yields the first edge. The corner pairs are then (last, first), (first, second)
				// and so on, one pair per angle between neighbouring edges.
				incidentEdges.toLast();
				app.graph2.Edge oldPathHeadEdge = incidentEdges.edge();
				app.graph2.Edge newPathHeadEdge = null;
				app.graph2.Edge newPathTailEdge = null;
				app.graph2.Edge firstHeadEdge = null;
				app.graph2.Edge firstTailEdge = null;
				ArrayList operator = new ArrayList<>();

				for (int i = 0; i < endpoint.outDegree(); ++i) {
					incidentEdges.rewind();
					app.graph2.Edge oldPathTailEdge = oldPathHeadEdge;
					oldPathHeadEdge = incidentEdges.edge();
					PathCandidate oldPath = drawing.faceOf(oldPathHeadEdge);
					PathCandidate newPath = drawing.faceOf(oldPathTailEdge);
					app.graph2.Node2 firstCornerNode = factor.createNode();
					app.graph2.Node2 secondCornerNode = factor.createNode();
					nodeLabels.set(firstCornerNode, "NC-L (" + oldPathTailEdge.target() + "," + endpoint + ")");
					nodeLabels.set(secondCornerNode, "NC-R (" + oldPathTailEdge.target() + "," + endpoint + ")");
					int tailcost = getCostOf(oldPathTailEdge);
					app.graph2.Edge outgoingFragmentSegment = factor.createEdge(
							(app.graph2.Node2) disconnector.read(oldPath),
							(app.graph2.Node2) cornerNodes.get(oldPathTailEdge));
					segmentWeights.setInt(outgoingFragmentSegment, tailcost);
					sourceLabels.set(oldPathTailEdge, outgoingFragmentSegment);
					app.graph2.Edge incomingFragmentSegment = factor.createEdge(
							(app.graph2.Node2) disconnector.read(newPath),
							(app.graph2.Node2) cornerNodes.get(oldPathHeadEdge));
					segmentWeights.setInt(incomingFragmentSegment, tailcost);
					targetLabels.set(oldPathTailEdge, incomingFragmentSegment);

					if (newPathTailEdge != null) {
						reverseEdges.set(outgoingFragmentSegment, newPathTailEdge);
						reverseNodes.set(newPathTailEdge, outgoingFragmentSegment);
					}

					if (newPathHeadEdge != null) {
						reverseNodes.set(incomingFragmentSegment, newPathHeadEdge);
						reverseEdges.set(newPathHeadEdge, incomingFragmentSegment);
					}

					newPathHeadEdge = incomingFragmentSegment;
					newPathTailEdge = outgoingFragmentSegment;
					if (firstHeadEdge == null) {
						firstHeadEdge = newPathHeadEdge;
					}

					if (firstTailEdge == null) {
						firstTailEdge = newPathTailEdge;
					}

					// Both corner edges of a pair go into one constraint with bound 1. They are
					// also collected per node in families.
					PathBundle segmentSet = new PathBundle(1);
					segmentSet.addEdge(incomingFragmentSegment);
					segmentSet.addEdge(outgoingFragmentSegment);
					knots.add(segmentSet);
					operator.add(segmentSet);
				}

				families.add(operator);
				// Close the ring of corner edges
				reverseEdges.set(firstTailEdge, newPathTailEdge);
				reverseNodes.set(newPathTailEdge, firstTailEdge);
				reverseNodes.set(firstHeadEdge, newPathHeadEdge);
				reverseEdges.set(newPathHeadEdge, firstHeadEdge);
			}

			originalEndpoints.next();
		}

		graph.disposeEdgeMap(cornerNodes);
		graph.disposeNodeMap(mirror);
		return pathCost;
	}

	protected double measureCost(app.graph2.Graph factor, int pathId, app.graph2.EdgeMap e,
								 app.graph2.Node2[] pathAttachments, ArrayList knots, ArrayList families,
								 app.graph2.EdgeMap segmentMap, app.graph2.NodeMap nodeLabels) {
		app.graph2.EdgeMap labelSizes = factor.createEdgeMap();

		double returnValue;
		// The configured cost model runs only while there is time left. Otherwise the FallbackSolver
		// solver is used instead.
		if (exceedsBudget(graph)) {
			returnValue = costModel.route(factor, pathAttachments[0], pathAttachments[1], e, labelSizes, pathId,
					knots, families, reverseEdges, reverseNodes);
		} else {
			FallbackSolver resolver = new FallbackSolver();
			returnValue = resolver.route(factor, pathAttachments[0], pathAttachments[1], e, labelSizes, pathId,
					knots, families, reverseEdges, reverseNodes);
		}

		// Build the bend string of each edge from the flow values
		totalCost = 0;
		StringBuilder labelText = new StringBuilder(12);
		app.graph2.EdgeIterator edges = graph.edges();
		while (edges.ok()) {
			app.graph2.Edge edge = edges.edge();
			app.graph2.Edge oppositeEdge = drawing.reverseOf(edges.edge());
			labelText.setLength(0);

			Object label = sourceLabels.get(edge);
			int headInLabelLength = label != null ? labelSizes.readInt(label) : 0;
			label = targetLabels.get(edge);
			int headOutLabelLength = label != null ? labelSizes.readInt(label) : 0;
			// The characters are concatenated in a fixed order: corner flows at the edge's own
			// end, then the segment flows (the twin's as '>', the edge's own as '<'), then corner
			// flows at the twin's end. labelWidth later uses only the count of '>' minus the count
			// of '<'.
			appendRepeated(labelText, headOutLabelLength, '<');
			appendRepeated(labelText, headInLabelLength, '>');

			int ownSegmentLength = labelSizes.readInt(segments.get(edge));
			appendRepeated(labelText, labelSizes.readInt(segments.get(oppositeEdge)), '>');
			appendRepeated(labelText, ownSegmentLength, '<');

			label = sourceLabels.get(oppositeEdge);
			int tailInLabelLength = label != null ? labelSizes.readInt(label) : 0;
			label = targetLabels.get(oppositeEdge);
			int tailOutLabelLength = label != null ? labelSizes.readInt(label) : 0;
			appendRepeated(labelText, tailInLabelLength, '<');
			appendRepeated(labelText, tailOutLabelLength, '>');

			totalCost += labelText.length();
			segmentMap.set(edge, labelText.toString());

			Object labelNode = sourceLabels == null ? null : sourceSides.get(edge);
			int secondLabelHeight = labelNode != null ? labelSizes.readInt(labelNode) : 0;
			labelNode = timer.get(edge);
			int labelHeight = labelNode != null ? labelSizes.readInt(labelNode) : 0;
			// The angle is the flow from the node into the path, minus the flow through the helper
			// edge, plus one. For example, flows 2 and 0 give angle 3. A missing map entry counts
			// as 0 flow, which happens for degree above four, dummy nodes, or compact light nodes.
			drawing.setAngle(edge, secondLabelHeight - labelHeight + 1);
			edges.next();
		}

		// Each edge's string was also built from its reverse edge's side, so every bend was
		// counted twice. totalCost is reset before the loop, so it holds only this call's count.
		totalCost /= 2;
		graph.disposeEdgeMap(sourceSides);
		graph.disposeEdgeMap(timer);
		graph.disposeEdgeMap(segments);
		graph.disposeEdgeMap(targetLabels);
		graph.disposeEdgeMap(sourceLabels);
		factor.disposeEdgeMap(labelSizes);
		factor.disposeEdgeMap(reverseEdges);
		factor.disposeEdgeMap(reverseNodes);
		return returnValue;
	}

	/**
	 * Normalizes the bends of the edges that carry a non-empty bend string.
	 *
	 * @param layoutCtx   The {@link LayoutContext} wrapping the drawing.
	 * @param labelFilter Edge map holding the bend strings.
	 */
	protected void layoutStep(LayoutContext layoutCtx,
							  app.graph2.EdgeMap labelFilter) {
		BendNormalizer.normalize(graph, layoutCtx, new LabelFilter(labelFilter), labelFilter);
	}

	/**
	 * Appends length number of the specified character to the given string buffer
	 *
	 * @param buffer String buffer
	 * @param length Number of times the character value is appended
	 * @param value  Character value to repeat
	 */
	protected static final void appendRepeated(StringBuilder buffer, int length,
											   char value) {
		// A length of zero or less appends nothing.
		for (int i = 0; i < length; i++) {
			buffer.append(value);
		}
	}

	///////////////////////// PRIVATE CLASSES ///////////////////////////

	private static class LabelFilter extends app.graph2.DefaultReader {
		private final app.graph2.EdgeMap labels;

		LabelFilter(app.graph2.EdgeMap labels) {
			this.labels = labels;
		}

		@Override
		public boolean readBoolean(Object o) {
			Object edge = labels.get(o);
			// Only non-empty string values count as having bends.
			return edge instanceof String && ((String) edge).length() > 0;
		}
	}

	private static class RouteSlot {
		final app.graph2.Edge edge;
		int position;
		int leftSlack;
		int rightSlack;
		final int index;
		private final boolean forward;
		private final LayoutContext context;

		RouteSlot(app.graph2.Edge edge, int offset, int order,
				  LayoutContext ctx, boolean direction) {
			this.edge = edge;
			this.position = offset;
			this.index = order;
			this.context = ctx;
			this.forward = direction;
			update();
		}

		static final boolean conflicts(RouteSlot a, RouteSlot b) {
			// Two slots of the same edge never pair. A pair needs one slot able to give on the
			// left while the other gives on the right.
			return a.edge != b.edge && (a.leftSlack > 0 && b.rightSlack > 0 || a.rightSlack > 0 && b.leftSlack > 0);
		}

		boolean isForward() {
			return forward;
		}

		void update() {
			if (isForward()) {
				int aRank = context.getAngle(edge);
				app.graph2.Edge b = context.getDiagram().getNext(edge);
				int bRank = context.getAngle(b);
				// Slack is the angle minus one, which is how many units the angle can give up
				// while staying at least 1.
				leftSlack = aRank - 1;
				rightSlack = bRank - 1;
				return;
			}

			app.graph2.Edge alpha = context.getDiagram().getReverse(edge);
			int alphaRank = context.getAngle(alpha);
			app.graph2.Edge beta = context.getDiagram().getNext(alpha);
			int betaRank = context.getAngle(beta);
			rightSlack = alphaRank - 1;
			leftSlack = betaRank - 1;
		}
	}

	private static class SlotPair {
		final RouteSlot forward;
		final RouteSlot backward;

		SlotPair(RouteSlot fwd, RouteSlot rev) {
			this.forward = fwd;
			this.backward = rev;
		}
	}

	private static final class NonDummyFilter extends app.graph2.DefaultReader {
		private final Diagram state;

		public NonDummyFilter(Diagram ds) {
			this.state = ds;
		}

		@Override
		public boolean readBoolean(Object o) {
			// Only edges pass this filter, and only if they are not dummies.
			return o instanceof app.graph2.Edge && !state.isDummy((app.graph2.Edge) o);
		}
	}

	private static final class IndexComparator implements Comparator<Object> {
		private final app.graph2.NodeMap weights;

		public IndexComparator(app.graph2.NodeMap polarity) {
			this.weights = polarity;
		}

		@Override
		public final int compare(Object o1, Object o2) {
			app.graph2.Edge e1 = (app.graph2.Edge) o1;
			app.graph2.Edge e2 = (app.graph2.Edge) o2;
			// Sorts in descending order of target weight.
			return weights.readInt(e2.target()) - weights.readInt(e1.target());
		}
	}

	private static class EdgeSplit {
		final app.graph2.ElementSet sources;
		final app.graph2.ElementSet targets;
		final app.graph2.Edge move;

		private EdgeSplit(app.graph2.ElementSet sources,
						  app.graph2.ElementSet targets, app.graph2.Edge move) {
			this.sources = sources;
			this.targets = targets;
			this.move = move;
		}

		static final EdgeSplit split(app.graph2.Node2 node,
									 NodeOrientation direction, LayoutContext ctx) {
			app.graph2.Edge move = null;
			app.graph2.ElementSet sources = new app.graph2.ElementSet();
			app.graph2.ElementSet targets = new app.graph2.ElementSet();
			Diagram session = ctx.getDiagram();
			app.graph2.EdgeIterator edges = node.outEdges((app.graph2.Edge) null);

			while (edges.ok()) {
				app.graph2.Edge connector = edges.edge();
				if (ctx.getDirection(connector).matches(direction)) {
					String label = ctx.getShape(connector);
					if (ctx.isBendNode(connector.target())) {
						app.graph2.Edge opp = session.getReverse(connector);
						if (sameSide(connector, session.getNext(opp), ctx)) {
							sources.add(connector);
						} else {
							targets.add(connector);
						}
					} else if (label.length() == 1) {
						// At most one single-segment edge may point in the given direction.
						if (move != null) {
							throw new IllegalStateException();
						}
						move = connector;
					} else if (isValidLabel(label)) {
						sources.add(connector);
					} else {
						targets.add(connector);
					}
				}

				edges.next();
			}

			return new EdgeSplit(sources, targets, move);
		}

		private static boolean sameSide(app.graph2.Edge e1,
										app.graph2.Edge e2, LayoutContext ctx) {
			// Precondition: e1 ends at a bend node, has a one-character shape, and e2 starts at
			// that bend node. Anything else throws.
			if (ctx.isBendNode(e1.target()) && ctx.getShape(e1).length() == 1 && e1.target() == e2.source()) {
				return compatible(ctx.getDirection(e1), ctx.getDirection(e2));
			}

			throw new IllegalStateException();
		}

		private static boolean isValidLabel(String label) {
			// Callers pass only shapes of at least two characters; a shorter one throws.
			if (label.length() < 2) {
				throw new IllegalStateException();
			}

			return compatible(NodeOrientation.fromChar(label.charAt(0)),
					NodeOrientation.fromChar(label.charAt(1)));
		}

		/**
		 * Each accepted pair is a quarter turn in the same rotational sense: UP to LEFT, DOWN to
		 * RIGHT, LEFT to DOWN, and otherwise to UP.
		 */
		private static boolean compatible(NodeOrientation source,
										  NodeOrientation target) {
			if (NodeOrientation.NORTH.matches(source)) {
				return NodeOrientation.WEST.matches(target);
			}

			if (NodeOrientation.SOUTH.matches(source)) {
				return NodeOrientation.EAST.matches(target);
			}

			if (NodeOrientation.WEST.matches(source)) {
				return NodeOrientation.SOUTH.matches(target);
			}

			return NodeOrientation.NORTH.matches(target);
		}
	}
}
