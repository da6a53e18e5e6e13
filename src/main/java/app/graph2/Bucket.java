package app.graph2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Removes nodes and edges from a graph and reinserts them later.
 * Nodes are grouped by the key that a key function reads for them,
 * so that the nodes of one key can be removed or restored together.
 */
public class Bucket {

	/**
	 * Source graph of the bucket.
	 */
	private Graph graph;

	/**
	 * Edges removed from the graph, in removal order.
	 */
	private List<Object> edges;

	/**
	 * Nodes removed from the graph, in removal order.
	 */
	private List<Object> nodes;


	/**
	 * Whether removal and reinsertion use the graph's propagating
	 * operations or the silent ones.
	 */
	private boolean propagating = true;

	/**
	 * Mapping of node keys to the KeyGroup of that key.
	 */
	private Map<Object, Object> buckets;

	/**
	 * Stands in for the null key in the buckets map.
	 */
	private static final Object nullKey = new Object();

	private Reader keyFunction;


	public Bucket(
			final @Nonnull Graph graph,
			final @Nonnull Reader keyFunction
			) {
		this.graph = graph;
		edges = new ArrayList<Object>(graph.edgeCount());
		nodes = new ArrayList<Object>(graph.nodeCount());
		reindex(keyFunction);
	}

	public void reindex(final @Nonnull Reader keyFunction) {
	/// OK(groups the nodes of the graph by the key of the given key function)
		buckets = new HashMap<Object, Object>();
		this.keyFunction = keyFunction;
		for (
			NodeIterator nodes = graph.nodes();
			nodes.hasCurrent();
			nodes.next()) {
			Node2 node = nodes.current2();
			Object key = keyFunction.read(node);
			// HashMap keys for a null key are always the nullKey sentinel, so every lookup must
			// apply the same mapping.
			KeyGroup b = (KeyGroup) buckets.get(key == null ? nullKey : key);
			if (b == null) buckets.put(key == null ? nullKey : key, b = new KeyGroup());
			b.nodes.add(node);
	/// OK(edges between two nodes of the same key go to inEdges once, edges to other keys go to outEdges)
			Object k2;
			for (Edge e = node.getSecondHead(), e2; e != null; e = e2) {
				// A key counts as equal when it is the same object or equal by equals, and a null
				// key only matches null. Edges to the same key are skipped here so that the
				// head-list pass below records them once.
				if ((k2 = keyFunction.read(e.getSource())) != key && (k2 == null || !k2.equals(key))) b.outEdges.add(e);
				e2 = e.nextSecondary();
			}
			for (Edge e = node.getHead(), e2; e != null; e = e2) {
				// An edge within one key lands in inEdges only from its source's side. An edge to
				// another key is listed in the outEdges of both groups.
				if ((k2 = keyFunction.read(e.getTarget())) == key || (k2 != null && k2.equals(key))) b.inEdges.add(e);
				else b.outEdges.add(e);
				e2 = e.nextPrimary();
			}
		} /// /For all nodes
	}/// /reindex

	public void removeAllFor(final @Nullable Object key) {
		KeyGroup l = (KeyGroup) buckets.get(key == null ? nullKey : key);
		if (l == null) return;
		for (int n = l.nodes.size() - 1; n >= 0; n--) addNode((Node2) l.nodes.get(n));
	}/// /removeAllFor

	public void pruneFor(final @Nullable Object key) {
		KeyGroup l = (KeyGroup) buckets.get(key == null ? nullKey : key);
		if (l == null) return;
		for (int n = l.nodes.size() - 1; n >= 0; n--)
			if (!graph.containsNode((Node2) l.nodes.get(n))) notifyNodeRemoved((Node2) l.nodes.get(n));
		for (int n = l.inEdges.size() - 1; n >= 0; n--)
			if (!graph.containsEdge((Edge) l.inEdges.get(n))) notifyEdgeRemoved((Edge) l.inEdges.get(n));
		// an edge to another key comes back only if both of its ends are in the graph
		for (int n = l.outEdges.size() - 1; n >= 0; n--) {
			Edge e = (Edge) l.outEdges.get(n);
			if (graph.containsNode(e.getTarget())
			&& graph.containsNode(e.getSource())
			&& !graph.containsEdge(e))
				notifyEdgeRemoved(e);
		}
	}/// /pruneFor

	public void removeUnmatched(final @Nullable Object key) {
		KeyGroup l = (KeyGroup) buckets.get(key == null ? nullKey : key);
		for (NodeIterator nodes = graph.nodes(); nodes.hasCurrent(); nodes.next()) {
			Node2 node = nodes.current2();
			Object key2 = keyFunction.read(node);
			// Every node whose key differs is removed, and that happens even when no group exists
			// for the key.
			if (key2 != key && (key == null || !key.equals(key2)))
				addNode(node);
		}
		if (l == null) return;
		for (int n = l.nodes.size() - 1; n >= 0; n--)
			if (!graph.containsNode((Node2) l.nodes.get(n)))
				notifyNodeRemoved((Node2) l.nodes.get(n));
		// Only the group's inEdges are restored here, so its edges to other keys stay out.
		for (int n = l.inEdges.size() - 1; n >= 0; n--)
			if (!graph.containsEdge((Edge) l.inEdges.get(n))) notifyEdgeRemoved((Edge) l.inEdges.get(n));
	}/// /removeUnmatched

	public void clearNodes() {
		// Restoring runs from the last removal to the first, the reverse of removal order.
		for (int n = nodes.size() - 1; n >= 0; n--)
			if (!graph.containsNode((Node2) nodes.get(n))) notifyNodeRemoved((Node2) nodes.get(n));
		this.nodes.clear();
	}

	public void clearEdges() {
		for (int n = edges.size() - 1; n >= 0; n--)
			if (!graph.containsEdge((Edge) edges.get(n))) notifyEdgeRemoved((Edge) edges.get(n));
		this.edges.clear();
	}

	public void addNode(final @Nonnull Node2 n) {
		/// OK(removes the edges of the node first, then the node itself)
		if (!graph.containsNode(n)) return;
		// The successor is read before the edge is removed, so the walk never follows an edge that
		// has left the graph.
		Edge e2, e = n.getSecondHead();
		while (e != null) {
			e2 = e.nextSecondary();
			edges.add(e);
			if (propagating) graph.removeEdge(e);
			else graph.removeEdgeSilently(e);
			e = e2;
		}
		e = n.getHead();
		while (e != null) {
			e2 = e.nextPrimary();
			edges.add(e);
			if (propagating) graph.removeEdge(e);
			else graph.removeEdgeSilently(e);
			e = e2;
		}
		// The node is removed only after all its edges, so no edge is left pointing at a node
		// missing from the graph.
		nodes.add(n);
		if (propagating) graph.removeNode(n);
		else graph.removeNodeSilently(n);
	}

	public void addEdge(final @Nonnull Edge e) {
		if (!graph.containsEdge(e)) return;
		edges.add(e);
		if (propagating) graph.removeEdge(e);
		else graph.removeEdgeSilently(e);
	}

	public void addEdgesOf(final @Nonnull ElementSet cursor) {
		for (ListNode e = cursor.head(); e != null; e = e.getPrev()) addEdge((Edge) e.getValue());
	}/// /addEdgesOf

	public void addNodesOf(final @Nonnull NodeList2 cursor) {
		for (ListNode n = cursor.head(); n != null; n = n.getPrev()) addNode((Node2) n.getValue());
	}/// /addNodesOf

	public void addEdgeIterator(final @Nonnull EdgeIterator cursor) {
		for (; cursor.hasCurrent(); cursor.next()) addEdge(cursor.currentEdge());
	}/// /addEdgeIterator

	public void addNodeIterator(final @Nonnull NodeIterator cursor) {
		for (; cursor.hasCurrent(); cursor.next()) addNode(cursor.current2());
	}/// /addNodeIterator

	public void addElements(final @Nonnull Cursor2 cursor) {
		for (; cursor.hasCurrent(); cursor.next()) {
			Object o = cursor.current();
			if (o instanceof Node2) addNode((Node2) o);
			else if (o instanceof Edge) addEdge((Edge) o);
			else throw new IllegalArgumentException("Node or Edge expected");
		}
	}/// /addElements

	public void refresh() {
	/// OK(removes the selected edges and all but one edge between any two nodes)
		addSelectedEdges();
		reindexEdges();
	}/// /refresh

	public void reindexEdges() {
		NodeMap map = graph.createNodeMap();
		for (
			NodeIterator nodes = graph.nodes();
			nodes.hasCurrent();
			nodes.next()) {
			Node2 node = nodes.current2();
			EdgeIterator iterator;
			// the first edge to each neighbour is remembered, every further one is removed
			for (
				iterator = node.headCursor();
				iterator.hasCurrent();
				iterator.next()) {
				Edge e = iterator.currentEdge();
				Node2 n = e.opposite(node);
				// The map holds the first edge seen from this node to each neighbour. An edge
				// equal to its own mark is kept, not treated as a duplicate.
				Edge e2 = (Edge) map.read(n);
				if (e2 != e) {
					if (e2 == null) map.set(n, e);
					else addEdge(e);
				}
			}
			// clear the marks again before the next node
			for (
				iterator = node.headCursor();
				iterator.hasCurrent();
				iterator.next()) {
				Edge previous = iterator.currentEdge();
				Node2 n = previous.opposite(node);
				// The marks are reset so that each node starts with an empty map.
				map.set(n, null);
			}
		}/// /for nodes
		graph.disposeNodeMap(map);
	}/// /reindexEdges

	public void addAllNodes() {
		for (NodeIterator iterator = graph.nodes();
			iterator.hasCurrent(); iterator.next()) addNode(iterator.current2());
	}

	public void addAllEdges() {
		for (EdgeIterator iterator = graph.edges();
			iterator.hasCurrent(); iterator.next()) addEdge(iterator.currentEdge());
	}

	public void addSelectedEdges() {
		for (EdgeIterator iterator = graph.edges(); iterator.hasCurrent(); iterator.next())
			if (iterator.currentEdge().isSelfLoop()) addEdge(iterator.currentEdge());
	}

	public void clear() {
		// Nodes are put back before edges so that both ends of every recorded edge exist when the
		// edge returns.
		clearNodes();
		clearEdges();
	}

	public @Nonnull Graph getGraph() {
	/// OK(return the graph this bucket removes from)
		return graph;
	}/// /getGraph

	/**
	 * Puts the edge back into the graph, and propagating chooses between the propagating and the
	 * silent reinsert.
	 */
	protected void notifyEdgeRemoved(final @Nonnull Edge e) {
		if (propagating) graph.reinsertEdge(e);
		else graph.reinsertEdgeSilently(e);
	}/// /notifyEdgeRemoved

	protected void notifyNodeRemoved(final @Nonnull Node2 n) {
		if (propagating) graph.reinsertNode(n);
		else graph.reinsertNodeSilently(n);
	}/// /notifyNodeRemoved

	/**
	 * Leaves only the nodes of the key in the graph, with the edges between them; the nodes of any
	 * key added before are removed again.
	 */
	public void addKey(final @Nullable Object key) {
		removeUnmatched(key);
	}

	static final class KeyGroup {

		List<Object> nodes = new ArrayList<Object>(32);

		List<Object> inEdges = new ArrayList<Object>(32);

		List<Object> outEdges = new ArrayList<Object>(16);

		public KeyGroup() {}

	}/// /KeyGroup


}/// /Bucket
