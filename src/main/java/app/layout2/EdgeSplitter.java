/*
 * Wraps a parent layout so that long edges are temporarily replaced by chains of small nodes while
 * that layout runs, then restored with routes through wherever the chain nodes ended up. layout
 * splits each masked edge into evenly spaced nodes along its route and records, in a node map,
 * which edge each inserted node stands for. It exposes those nodes as a boolean mask under the
 * split-nodes key while the parent runs. It then rebuilds every original edge from its chain and
 * deletes the inserted nodes; nothing happens unless a parent has been set.
 */
package app.layout2;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.Reader;
import app.layout.FilterMode;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.Layouter;
import app.layout.LayoutAlgorithm;

import javax.annotation.Nonnull;

public class EdgeSplitter implements LayoutAlgorithm {

	/**
	 * Parent layout run between splitting and reconnecting; while null, layout leaves the graph
	 * untouched.
	 */
	Layouter listener;

	/**
	 * Target spacing between inserted nodes: an edge whose end centers are 350 apart gets
	 * floor(350 / 100) = 3 segments, so two new nodes.
	 */
	double segmentLength = 100;

	/**
	 * Width and height given to every inserted node; setNodeSize accepts zero, unlike the segment
	 * length.
	 */
	double nodeSize = 1;

	/**
	 * Key under which the mask of inserted nodes is exposed to the parent during its layout.
	 */
	Object splitNodesKey = FilterMode.affectedNodesKey;

	/**
	 * Key of the reader that chooses which edges to split; when the graph has no reader under it,
	 * every edge is split.
	 */
	Object splitEdgesKey = FilterMode.affectedEdgesKey;

	@Nonnull
	public Object getSplitEdgesKey() {
		return splitEdgesKey;
	}

	/**
	 * Sets the {@link Reader} key from which the edge mask is taken that is used by this algorithm to determine
	 * which edges will be split.
	 * 
	 * @param splitEdgesKey
	 *            the reader key for the mask of edges that will be split by this algorithm.
	 * @throws IllegalArgumentException
	 *             if the key is {@code null}.
	 */
	public void setSplitEdgesKey(@Nonnull Object splitEdgesKey) {
		if (splitEdgesKey == null)
			throw new IllegalArgumentException("Split edges key must not be null!");
		this.splitEdgesKey = splitEdgesKey;
	}

	@Nonnull
	public Object getSplitNodesKey() {
		return splitNodesKey;
	}

	/**
	 * Sets the {@link Reader} key under which the mask of the inserted split nodes is provided to the parent
	 * layout algorithm.
	 * 
	 * @param splitNodesKey
	 *            the reader key for the resulting mask of split nodes that should be considered by the layout algorithm.
	 * @throws IllegalArgumentException
	 *             if the key is {@code null}.
	 */
	public void setSplitNodesKey(@Nonnull Object splitNodesKey) {
		if (splitNodesKey == null)
			throw new IllegalArgumentException("Split nodes key must not be null!");
		this.splitNodesKey = splitNodesKey;
	}

	public double getSegmentLength() {
		return segmentLength;
	}

	/**
	 * Sets the segment length used when splitting edges.
	 * The greater this value is the less nodes will be inserted.
	 * 
	 * @param spacing
	 *            the segment length, must be positive.
	 * @throws IllegalArgumentException
	 *             if the value is non-positive.
	 */
	public void setSegmentLength(double spacing) {
		if (spacing <= 0)
			throw new IllegalArgumentException("Split segment length must be positive");
		segmentLength = spacing;
	}

	public double getNodeSize() {
		return nodeSize;
	}

	public void setNodeSize(double nodeSize) {
		if (nodeSize < 0)
			throw new IllegalArgumentException("Negative node size: " + nodeSize);
		this.nodeSize = nodeSize;
	}

	/**
	 * Order matters: the parent must see the split graph, the mask provider is swapped back before
	 * the chains are dissolved, and reconnectEdges still reads affected, so the maps are disposed
	 * only at the end.
	 */
	@Override
	public void layout(@Nonnull Graph graph) {
		if (listener != null) {
			NodeMap affected = graph.createNodeMap();
			EdgeMap transferred = graph.createEdgeMap();
			splitEachEdge(graph, affected, transferred, getSegmentLength());
			// Whatever provider is already registered under the split-nodes key is kept and put
			// back after the parent finishes; if there was none, the key is left unregistered.
			Reader cachedSplitNodeMask = graph.getReader(getSplitNodesKey());
			SplitNodeFilter splitNodes = new SplitNodeFilter(affected);
			graph.addDataProvider(getSplitNodesKey(), splitNodes);
			listener.layout(graph);
			graph.removeDataProvider(getSplitNodesKey());
			if (cachedSplitNodeMask != null)
				graph.addDataProvider(getSplitNodesKey(), cachedSplitNodeMask);
			reconnectEdges(graph, affected);
			graph.disposeNodeMap(affected);
			graph.disposeEdgeMap(transferred);
		}
	}

	/**
	 * Splits each edge the mask accepts, or all edges when no mask reader exists. The edge array
	 * is fetched once, so its length is fixed before any new edges are connected.
	 */
	private void splitEachEdge(Graph graph, NodeMap target, EdgeMap edgeTarget, double spacing) {
		Reader splitMask = graph.getReader(getSplitEdgesKey());
		Edge[] edges = graph.getEdgeArray();
		int[] _tmp = Guard.getGuard();
		for (int j = 0; j < edges.length; j++) {
			Edge edge = edges[j];
			if (splitMask == null || splitMask.readBoolean(edge))
				splitEdge(graph, edge, target, edgeTarget, spacing);
			if (_tmp == null)
				break;
		}

	}

	/**
	 * The segment count comes from the straight distance between the end centers, but nodes are
	 * then placed every length / count along the edge's route. A bent route longer than that
	 * distance can therefore receive more than count - 1 nodes.
	 */
	private void splitEdge(Graph graph, Edge edge, NodeMap target, EdgeMap edgeTarget, double spacing) {
		double length = edgeLength(graph, edge);
		int[] _tmp = Guard.getGuard();
		int count = (int) (length / spacing);
		// A count of 0 or 1 means the edge is shorter than twice the spacing: length 190 with
		// spacing 100 gives count 1, so the edge is kept as is.
		if (count <= 1)
			return;
		int insertCount = count - 1;
		double numberSpacing = length / count;
		Guard routePoints = graph.getRouteChain(edge);
		Point previousPoint = null;
		Point lastPoint = (Point) routePoints.pollFirst();
		Node2 sourceNode = edge.getSource();
		Edge targetEdge;
		// Every new node and edge is tagged with targetEdge, which is the edge itself unless the
		// edge map already holds an entry for it, in which case the stored edge is used.
		if (edgeTarget.read(edge) == null)
			targetEdge = edge;
		else
			targetEdge = (Edge) edgeTarget.read(edge);
		// offset is the distance walked since the last placed node when a route segment ends; it
		// carries over so the spacing stays even across bends.
		double offset = 0;
		while (routePoints.isEmpty() == false) {
			previousPoint = lastPoint;
			lastPoint = (Point) routePoints.pollFirst();
			double into = Point.distance(previousPoint, lastPoint);
			double skx = (lastPoint.x - previousPoint.x) / into;
			double sky = (lastPoint.y - previousPoint.y) / into;
			// The first placement on this segment lies numberSpacing past the last node. For a
			// straight route of length 350 with count 3, nodes land at 116.7 and 233.3, and 350 is
			// not below into, so none is placed on the target.
			double current = numberSpacing - offset;
			while (current < into) {
				double nx = previousPoint.x + current * skx;
				double ny = previousPoint.y + current * sky;
				Node2 newNode = graph.addNode();
				graph.setSize(newNode, nodeSize, nodeSize);
				graph.setCenter(newNode, nx, ny);
				target.set(newNode, targetEdge);
				// Each new node is linked from the previous chain node, starting at the edge's
				// source.
				Edge newEdge = graph.connect(sourceNode, newNode);
				edgeTarget.set(newEdge, targetEdge);
				sourceNode = newNode;
				current += numberSpacing;
				if (_tmp == null)
					break;
			}

			// If no node fell on this segment, current - numberSpacing equals -offset, so offset
			// grows by the whole segment length.
			offset = into - (current - numberSpacing);
			if (_tmp == null)
				break;
		}

		// The last chain node is joined to the original target and the original edge is removed;
		// reconnectEdges later reinserts that same edge object.
		Node2 targetNode = edge.getTarget();
		Edge newEdge = graph.connect(sourceNode, targetNode);
		edgeTarget.set(newEdge, targetEdge);
		graph.removeEdge(edge);
	}

	private void subdivideEdges(Graph g, int times) {
		int[] _tmp = Guard.getGuard();
		for (EdgeIterator ni = g.edgeCursor(); ni.hasNext();) {
			Edge edge = ni.currentEdge();
			for (int j = 0; j < times; j++) {
				rebuildEdgePoints(g, edge);
				if (_tmp == null)
					break;
			}

			ni.advance();
			if (_tmp == null)
				break;
		}

	}

	private void rebuildEdgePoints(Graph g, Edge e) {
		int[] _tmp = Guard.getGuard();
		if (g.getBendPointList(e).size() == 0)
			return;
		Guard points = g.getRouteChain(e);
		Point lastpoint = (Point) points.pollFirst();
		Guard newPoints = new Guard();
		while (!points.isEmpty()) {
			Point newpoint = (Point) points.pollFirst();
			newPoints.add(Point.midpoint(lastpoint, newpoint));
			lastpoint = newpoint;
			if (_tmp == null)
				return;
		}
		g.setBendPoints(e, newPoints);
	}

	/**
	 * Restores each original edge stored in hintsMap and then removes the inserted nodes. An
	 * original edge is handled only at the first of its chain nodes the cursor meets, because once
	 * it is reinserted the contains check excludes it.
	 */
	private void reconnectEdges(Graph g, NodeMap hintsMap) {
		int[] _tmp = Guard.getGuard();
		NodeIterator ni = g.nodeCursor();
		boolean split = false;
		Object hint = null;
		while (ni.hasNext()) {
			Node2 n1 = ni.current2();
			Edge original = (Edge) hintsMap.read(n1);
			hint = original;
			if (_tmp == null) {
				split = true;
				break;
			}
			if (hint != null && !g.contains(original)) {
				// walk back to the first node of the split chain
				Node2 previous = n1.forwardCursorFrom((Edge) null).currentEdge().getSource();
				// Stops at the first node with no hint, which leaves n1 on the first inserted node
				// of the chain.
				while (hintsMap.read(previous) != null) {
					n1 = previous;
					previous = n1.forwardCursorFrom((Edge) null).currentEdge().getSource();
					if (_tmp == null)
						break;
				}
				g.reinsertEdge(original);
				Edge edge = n1.getSecondHead();
				Guard points = new Guard();
				Point lastPoint = null;
				Point pointToAdd;
				// collect the route of every segment of the chain
				while (hintsMap.read(edge.getTarget()) != null) {
					pointToAdd = g.getSourcePoint(edge);
					// Points shared by consecutive segments are added once: a source point equal
					// to the previous target point is skipped, as is a target point equal to its
					// own source point.
					if (!pointToAdd.equals(lastPoint))
						points.add(pointToAdd);
					points.addAll(g.getBendPointChain(edge));
					lastPoint = g.getTargetPoint(edge);
					if (!lastPoint.equals(pointToAdd))
						points.add(lastPoint);
					edge = edge.getTarget().getHead();
					if (_tmp == null)
						break;
				}

				// The final segment, whose target is not an inserted node, ends the route at the
				// original target.
				pointToAdd = g.getSourcePoint(edge);
				if (!pointToAdd.equals(lastPoint))
					points.add(pointToAdd);
				points.addAll(g.getBendPointChain(edge));
				Point targetPoint = g.getTargetPoint(edge);
				if (!targetPoint.equals(pointToAdd))
					points.add(targetPoint);
				g.setRoute(original, points);
			}
			ni.advance();
		}

		// This second pass deletes every node that has a hint, only after all routes have been
		// rebuilt from those nodes' positions.
		if (!split)
			ni = g.nodeCursor();
		while (split || ni.hasNext()) {
			if (!split)
				hint = hintsMap.read(ni.current2());
			split = false;
			if (hint != null)
				g.removeNode(ni.current2());
			ni.advance();
			if (_tmp == null)
				return;
		}
	}

	/**
	 * Mean straight center-to-center length over all edges; with no edges the division is 0 / 0
	 * and the result is NaN.
	 */
	double averageEdgeLength(Graph g) {
		double length = 0;
		int[] _tmp = Guard.getGuard();
		EdgeIterator ei;
		for (ei = g.edgeCursor(); ei.hasNext(); ei.advance()) {
			length += edgeLength(g, ei.currentEdge());
			if (_tmp == null)
				return length;
		}
		length /= g.edgeCount();
		return length;
	}

	/**
	 * Bends are ignored: only the two end centers count.
	 */
	double edgeLength(Graph g, Edge e) {
		return Point.distance(g.getCenter(e.getSource()), g.getCenter(e.getTarget()));
	}

	@Override
	public Layouter getParent() {
		return listener;
	}

	@Override
	public void setParent(Layouter l) {
		listener = l;
	}

	/**
	 * Mask handed to the parent: readBoolean is true exactly for nodes stored in the map by
	 * splitEdge, so original nodes read false.
	 */
	private static final class SplitNodeFilter extends DefaultReader {
		private final NodeMap nodes;

		public SplitNodeFilter(NodeMap nodes) {
			this.nodes = nodes;
		}

		@Override
		public boolean readBoolean(Object elementKey) {
			return nodes.read(elementKey) != null;
		}
	}
}

// class EdgeSplitter
