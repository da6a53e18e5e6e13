package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Node2;

/**
 * Answers path queries on the network through an extra source and sink node. Every arc added for a
 * query is tracked, so the next query or dispose removes it again.
 */
class FlowSolver extends FaceNetwork {
	private Node2 source;
	private Node2 sink;
	private ElementSet touched;
	/**
	 * Field initializers run after the superclass constructor returns, so network must already be
	 * set by then.
	 */
	private EdgeMap data = network.createEdgeMap();
	public static final int STATE_UNVISITED = 0;
	public static final int STATE_OPEN = 1;
	public static final int STATE_CLOSED = 2;
	public static final int STATE_START = 3;
	public static final int STATE_DONE = 4;

	/**
	 * Creates a new flow algorithm.
	 */
	public FlowSolver(GraphContext context) {
		super(context);
		// Runs before source and sink exist, so it cannot refer to them.
		initialize();

		source = network.createNode();
		sink = network.createNode();
		touched = new ElementSet();
	}

	/**
	 * Destroys this object.
	 */
	@Override
	public void dispose() {
		// Tracked arcs are removed first, while source and sink are still in the network.
		clearMarks();
		network.removeNode(source);
		network.removeNode(sink);

		network.disposeEdgeMap(data);
		super.dispose();
	}

	/**
	 * Computes the shortest path from an origin to a destination node and returns the resulting edges.
	 *
	 * @param origin the origin
	 * @param destination the destination
	 * @return the shortest path connecting the origin and destination
	 */
	public ElementSet connect(Node2 origin, Node2 destination) {
		Object maxCapacity = null;
		// Drops the arcs of the previous query, so source and sink carry only this query's links.
		clearMarks();
		linkEndpoints(origin, destination);
		// Arc capacities serve as the costs here. The search lists the path from its end, so it is
		// turned round to run from the origin.
		ElementSet path = Relaxer.shortestPathEdgesByCost(network, source, sink, true, arcCapacities(network));
		path.reverse();
		return path;
	}

	/**
	 * Computes a shortest path between the given origin and destination nodes in which the possible edges cost
	 * nothing, and adds its edges to the result path.
	 *
	 * @param origin the origin
	 * @param destination the destination
	 * @param possibleEdges the edges that can be part of a result path
	 * @param resultPath the result path buffer
	 * @return the cost of the path
	 */
	public double maxFlow(Node2 origin, Node2 destination, ElementSet possibleEdges, ElementSet resultPath) {
		clearMarks();
		linkEndpoints(origin, destination);

		// Possible edges cost nothing
		double[] costs = Relaxer.unitCosts(network);

		// Each possible edge gets cost 0 through its arc's index. Every other arc keeps the cost
		// from unitCosts.
		for (EdgeIterator it = possibleEdges.newIterator(); it.ok();) {
			costs[arcOf(it.edge()).index()] = 0;
			it.next();
		}

		// Compute shortest paths
		Edge[] predecessors = new Edge[network.nodeCount()];
		double result = Relaxer.pathCostAlongEdges(network, source, sink, true, costs, predecessors);
		// Walks the predecessors back from sink to source.
		resultPath.addAll(Relaxer.pathEdges(source, sink, predecessors));
		return result;
	}

	/**
	 * Computes a shortest augmenting path.
	 *
	 * @param edge an edge that is part of an augmenting path
	 * @param resultPath the result path buffer
	 * @return the cost of the path
	 */
	public double augment(Edge edge, ElementSet resultPath) {
		// Gather possible edges
		ElementSet possibleEdges = flowModel.possibleEdges(edge);

		// Initialize algorithm
		clearMarks();
		// Links the two endpoints of the given edge, not two chosen nodes.
		linkEndpoints(edge.source(), edge.target());

		// Possible edges cost nothing
		double[] costs = arcCapacities(network);

		for (EdgeIterator it = possibleEdges.newIterator(); it.ok();) {
			costs[arcOf(it.edge()).index()] = 0;
			it.next();
		}

		// Compute shortest paths
		Edge[] predecessors = new Edge[network.nodeCount()];
		double result = Relaxer.pathCostAlongEdges(network, source, sink, true, costs, predecessors);
		resultPath.addAll(Relaxer.pathEdges(source, sink, predecessors));
		return result;
	}

	/**
	 * Returns the capacity of each arc of the given graph, indexed by the arc's index.
	 *
	 * @return weights the capacity of each arc
	 */
	private double[] arcCapacities(Graph graph) {
		// Relies on edge indices lying in 0..edgeCount-1.
		double[] weights = new double[graph.edgeCount()];

		for (EdgeIterator it = graph.edges(); it.ok(); it.next()) {
			Edge item = it.edge();
			weights[item.index()] = capacity(item);
		}

		return weights;
	}

	/**
	 * Links the source and sink nodes with the given origin and destination, resp., and marks the arcs along the
	 * paths up to their common ancestor.
	 *
	 * @param origin the origin
	 * @param destination the destination
	 */
	private void linkEndpoints(Node2 origin, Node2 destination) {
		// Link source to the nodes of the origin's flow edges
		EdgeIterator en;

		// One arc from source per flow edge of the origin, labelled 0. The destination's arcs into
		// sink are labelled 1.
		for (en = flowModel.flowEdges(origin).newIterator(); en.ok(); en.next()) {
			Edge edge = en.edge();
			Node2 node = networkNode(flowModel.endpoint(edge));
			Edge arc = network.createEdge(source, node);
			setLabel(arc, 0);
			track(arc);
		}

		// Link the nodes of the destination's flow edges to the sink
		for (en = flowModel.flowEdges(destination).newIterator(); en.ok(); en.next()) {
			Edge edge = en.edge();
			Node2 node = networkNode(flowModel.endpoint(edge));
			Edge arc = network.createEdge(node, sink);
			setLabel(arc, 1);
			track(arc);
		}

		// Mark starting and ending paths
		Element2 node1 = hierarchy.elementOf(origin);
		Element2 node2 = hierarchy.elementOf(destination);
		// Both loops stop at common, so it must lie on both parent chains. The two elements
		// themselves and common are never marked.
		Element2 common = Selector.commonAncestor(node1, node2);

		for (Element2 item = node1.parent(); item != common; item = item.parent()) {
			// Every element strictly between an endpoint and common must be an ElementHandle.
			markArcs(((ElementHandle)item).node(), STATE_START);
		}

		for (Element2 item = node2.parent(); item != common; item = item.parent()) {
			markArcs(((ElementHandle)item).node(), STATE_DONE);
		}
	}

	/**
	 * Adds an arc for each arc at the given node, in forward direction for starting paths and in backward
	 * direction otherwise.
	 *
	 * @param root the arc's root
	 * @param state STATE_START for starting paths or STATE_DONE for ending paths
	 */
	public void markArcs(Node2 root, int state) {
		ElementSet arcs = flowModel.arcsAt(root);

		for (EdgeIterator it = arcs.newIterator(); it.ok(); it.next()) {
			Edge cur = it.edge();

			Node2 curOrigin = networkNode(flowModel.endpoint(cur));
			// After mirroring, the twin is taken when the edge starts at root, so the destination
			// comes from an edge that does not start at root.
			cur = flowModel.mirror(cur);

			if (cur.source() == root) {
				cur = flowModel.twin(cur);
			}

			Node2 curDestination = networkNode(flowModel.endpoint(cur));

			// STATE_START gives forward arcs. Any other state, such as STATE_DONE from linkEndpoints,
			// gives backward arcs.
			if (state == STATE_START) {
				Edge arc = network.createEdge(curOrigin, curDestination);
				setParent(arc, root);
				setLabel(arc, STATE_START);
				track(arc);
			} else {
				Edge arc = network.createEdge(curDestination, curOrigin);
				setParent(arc, root);
				setLabel(arc, STATE_DONE);
				track(arc);
			}
		}
	}

	/****** State handling functions ********************************************/

	/**
	 * Removes all tracked arcs that are still in the network.
	 */
	private void clearMarks() {
		for (EdgeIterator t = touched.newIterator(); t.ok(); t.next()) {
			// A tracked arc may already be gone from the network. Only those still present are
			// removed.
			if (network.contains(t.edge())) {
				network.removeEdge(t.edge());
			}
		}

		// Emptied so removed arcs are never visited again and the set does not grow across
		// queries.
		touched.clear();
	}

	/**
	 * Adds the arc to the list of affected arcs.
	 *
	 * @param arc the arc to track
	 */
	private void track(Edge arc) {
		touched.add(arc);
	}

	/**
	 * Removes the arcs of the primary path and its node, then creates a node for each path of the buffer and
	 * connects it with arcs for the path's edges.
	 *
	 * @param primaryPath the path to replace
	 * @param traversalBuffer the paths to add
	 */
	public void propagate(PathCandidate primaryPath, PathCandidate[] traversalBuffer) {
		// Read before the node is removed below.
		Node2 origin = pathNode(primaryPath);

		// Remove the arcs of the path's edges
		for (EdgeIterator it = primaryPath.iterator(); it.ok(); it.next()) {
			Edge edge = it.edge();
			Edge twinEdge = flowModel.twin(edge);
			Edge flowLink = arcOf(edge);
			Edge reverseFlowLink = arcOf(twinEdge);

			// When a path holds both an edge and its twin, the second one finds both arcs already
			// removed.
			if (network.contains(flowLink)) {
				network.removeEdge(flowLink);
			}

			if (network.contains(reverseFlowLink)) {
				network.removeEdge(reverseFlowLink);
			}
		}

		// Remove the path's node
		network.removeNode(origin);

		// Create a node for each path
		for (int j = 0; j < traversalBuffer.length; j++) {
			PathCandidate path = traversalBuffer[j];
			Node2 target = network.createNode();
			setPathNode(path, target);
		}

		// Add arcs for the paths' edges
		boolean[] visited = new boolean[graph.edgeCount()];

		for (int j = 0; j < traversalBuffer.length; j++) {
			PathCandidate path = traversalBuffer[j];
			Node2 target = pathNode(path);

			for (EdgeIterator it = path.iterator(); it.ok(); it.next()) {
				Edge edge = it.edge();
				Edge twinEdge = flowModel.twin(edge);
				Node2 neighbor = networkNode(flowModel.endpoint(twinEdge));

				if (!visited[edge.index()]) {
					Edge targetEdge = network.createEdge(target, neighbor);
					setArc(edge, targetEdge);
					visited[edge.index()] = true;

					// The reverse arc belongs to the twin edge.
					Edge targetTwinEdge = network.createEdge(neighbor, target);
					setArc(twinEdge, targetTwinEdge);
					visited[twinEdge.index()] = true;
				}
			}
		}
	}

	public void setLabel(Edge e, int state) {
		NodeData data = getData(e);
		data.label = state;
	}

	/**
	 * An arc with an associated edge reports STATE_CLOSED whatever label is stored.
	 */
	public int getLabel(Edge e) {
		// Arcs with an associated edge
		if (associatedEdge(e) != null) {
			return STATE_CLOSED;
		}

		NodeData data = getData(e);
		return data.label;
	}

	public void setParent(Edge e, Node2 parent) {
		NodeData data = getData(e);
		data.parent = parent;
	}

	public Node2 getParent(Edge e) {
		NodeData data = getData(e);
		return data.parent;
	}

	/**
	 * Returns the edge associated with the given arc.
	 *
	 * @param edge the edge to process
	 */
	public Edge getTwin(Edge edge) {
		return associatedEdge(edge);
	}

	/**
	 * Returns the data object associated with the given edge, ensuring that one exists.
	 *
	 * @param e the edge to process
	 * @return the data object associated with the given edge
	 */
	private NodeData getData(Edge e) {
		// Creates data on first access, so an arc never labelled reads 0 (STATE_UNVISITED) and has
		// a null parent.
		NodeData data = (NodeData)this.data.get(e);

		if (data == null) {
			data = newData();
			this.data.set(e, data);
		}

		return data;
	}

	/**
	 * Creates a new data object.
	 *
	 * @return a new data object
	 */
	private NodeData newData() {
		return new NodeData();
	}

	/** Same as {@link #connect(Node2, Node2)}. */
	public ElementSet findPath(Node2 origin, Node2 destination) {
		return connect(origin, destination);
	}

	/** Same as {@link #getLabel(Edge)}. */
	public int classify(Edge e) {
		return getLabel(e);
	}

	/** Same as {@link #getParent(Edge)}. */
	public Node2 getNode(Edge e) {
		return getParent(e);
	}

	/** Same as {@link #getTwin(Edge)}. */
	public Edge getPeer(Edge arc) {
		return getTwin(arc);
	}

	/** Same as {@link #augment(Edge, ElementSet)}. */
	public double computeCost(Edge edge, ElementSet resultPath) {
		return augment(edge, resultPath);
	}

	/** Same as {@link #propagate(PathCandidate, PathCandidate[])}. */
	public void assign(PathCandidate primaryPath, PathCandidate[] traversalBuffer) {
		propagate(primaryPath, traversalBuffer);
	}

	/** Same as {@link #dispose()}. */
	public void flush() {
		dispose();
	}

	/**
	 * A class holding variables of an edge.
	 */
	private static class NodeData {
		/**
		 * The state of this edge.
		 */
		int label;

		/**
		 * The edge's parent.
		 */
		Node2 parent;
	}
}
