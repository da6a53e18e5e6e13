/*
 * Builds an ordering of a graph's nodes by repeatedly eliminating a lowest-degree node and adding
 * edges among its neighbours. It then takes the path that Container2.longestPath finds on what
 * remains as a node sequence, and splices the nodes left out of that path next to neighbours
 * already listed. cursorOf stores the graph in a field that buildMatching and finalizeEdges then
 * read. Once the ordering exists, cursorOf removes the edges it gathered from Connectivity, and
 * the enabled and restricted flags choose which of those edge sets are gathered.
 */
package app.graph;

import app.graph2.Connectivity;
import app.graph2.Container2;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.ListNode;
import app.graph2.CursorFactory;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;

class GraphMatcher implements CursorFactory {
	private Graph graph;
	private boolean restricted;
	/**
	 * The setters keep restricted true only while enabled is also true.
	 */
	private boolean enabled;

	@Override
	@SuppressWarnings("unchecked")
	public NodeIterator cursorOf(Graph g) {
		this.graph = g;

		ElementSet set;

		// With enabled off, the set starts from chainEdges; with restricted off, cycleChain is
		// added as well, so with both flags off both sets are collected.
		if (!this.isEnabled())
			set = Connectivity.chainEdges(this.graph);
		else
			set = new ElementSet();

		if (!this.isRestricted())
			set.addAll(Connectivity.cycleChain(this.graph));

		NodeList2 list = this.buildMatching();

		// The collected edges are removed only after buildMatching has run, so they are present
		// while the ordering is built.
		while (!set.isEmpty())
			this.graph.removeEdge((Edge) set.pop());

		return list.nodes();
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enabled) {
		// Turning enabled off also clears restricted.
		if ((this.enabled = enabled) == false)
			this.restricted = false;
	}

	public boolean isRestricted() {
		return this.restricted;
	}

	public void setRestricted(boolean restricted) {
		// Turning restricted on forces enabled on, so restricted never holds while enabled is
		// false.
		if ((this.restricted = restricted) == true)
			this.enabled = true;
	}

	@SuppressWarnings("unchecked")
	NodeList2 buildMatching() {
		// Graphs with 0, 1 or 2 nodes are returned in the graph's own node order.
		if (this.graph.nodeCount() < 3)
			return new NodeList2(this.graph.nodes());

		// nm holds a per-round colour, ns records whether a neighbour already has an edge inside
		// the neighbourhood, and em marks the edges this method added.
		NodeMap nm = this.graph.newNodeMap();
		NodeMap ns = this.graph.newNodeMap();
		EdgeMap em = this.graph.newEdgeMap();

		BucketQueue lo;
		// The queue orders nodes by their current degree, in buckets from 0 up to the largest
		// degree.
		lo = new BucketQueue(this.graph, new EdgeCost(), 0,
				this.maxCost(this.graph));

		ElementSet edges = new ElementSet();
		ElementSet output = new ElementSet();
		NodeGroup group = new NodeGroup(this.graph);

		// level starts at the node count and drops once per round, so nodeCount - 3 nodes are
		// eliminated; for example, 7 nodes give four rounds.
		int level = this.graph.nodeCount();

		// take nodes from the queue one by one and link up their neighbours
		while (level > 3) {
			Node2 node = lo.pollLowest();
			// Because level changes every round, the colour is always new, so stale colours from
			// earlier rounds never match and nm never needs clearing.
			Integer color = level;

			for (NodeIterator j = node.neighbors(); j.ok(); j.next()) {
				Node2 n = j.node();
				nm.set(n, color);
				ns.set(n, false);
			}

			for (NodeIterator j = node.neighbors(); j.ok(); j.next()) {

				Node2 n = j.node();

				for (EdgeIterator ej = n.outEdges((Edge) null); ej.ok(); ej.next()) {
					Edge e = ej.edge();
					int c = nm.readInt(e.target());

					if (c == color) {
						output.add(e);
						ns.set(e.source(), true);
						ns.set(e.target(), true);
					}
				}

			}

			// Fewer than degree - 1 edges among the neighbours means they are not joined enough,
			// so unmarked neighbours are first paired off with new edges; unmarked a, b, c gives
			// a-b and leaves c over.
			if (output.size() < node.degree() - 1) {

				Node2 lastNode = null;

				for (NodeIterator j = node.neighbors(); j.ok(); j.next()) {
					Node2 n = j.node();
					int c = nm.readInt(n);
					if (c == color && !ns.getBool(n)) {
						if (lastNode == null) {
							lastNode = n;
							continue;
						}
						Edge newEdge = this.graph.addEdge(lastNode, n);
						em.set(newEdge, true);
						output.add(newEdge);
						lastNode = null;
					}
				}

				// A leftover neighbour is linked to the first other neighbour it has no edge to.
				if (lastNode != null) {

					for (NodeIterator j = node.neighbors(); j.ok(); j.next()) {
						Node2 n = j.node();

						if (n == lastNode || n.edgeTo(lastNode) != null)
							continue;

						Edge newEdge = this.graph.addEdge(lastNode, n);
						em.set(newEdge, true);
						output.add(newEdge);

						break;
					}
				}

				// If still short, the lowest-degree neighbour is joined to the other neighbours
				// until degree - 1 edges are reached or the neighbours run out.
				if (output.size() < node.degree() - 1) {
					int cost = Integer.MAX_VALUE;
					Node2 minim = null;

					for (NodeIterator j = node.neighbors(); j.ok(); j.next()) {
						Node2 n = j.node();
						if (n.degree() < cost) {
							minim = n;
							cost = n.degree();
						}
					}

					for (NodeIterator j = node.neighbors(); j.ok(); j.next()) {

						Node2 n = j.node();

						if (minim.edgeTo(n) != null || minim == n)
							continue;

						Edge newEdge = this.graph.addEdge(minim, n);
						em.set(newEdge, true);
						output.add(newEdge);

						if (output.size() >= node.degree() - 1)
							break;
					}
				}

			}

			// Neighbours lose the eliminated node, so they move down a bucket, while the ends of
			// added edges move up.
			for (NodeIterator j = node.neighbors(); j.ok(); j.next())
				lo.moveDown(j.node());

			for (EdgeIterator ej = output.newIterator(); ej.ok(); ej.next()) {
				Edge e = ej.edge();
				if (em.getBool(e)) {
					lo.moveUp(e.source());
					lo.moveUp(e.target());
				}
			}

			edges.appendList(output);
			group.removeNodeAndEdges(node);
			--level;
		}

		group.unhideAll();
		lo.clear();

		// Every collected edge that is still attached is removed, so the graph lacks them while
		// longestPath runs.
		for (EdgeIterator ei = edges.newIterator(); ei.ok(); ei.next()) {
			Edge e = ei.edge();
			Graph ng = e.graph();
			if (ng != null)
				if (em.getBool(e))
					this.graph.removeEdge(e);
				else
					this.graph.removeEdge(e);
		}

		ElementSet matching = Container2.longestPath(this.graph);
		NodeList2 result = new NodeList2();

		// At least two path edges are needed here. The start is the end of e1 that e2 does not
		// share: for e1 = (a,b) and e2 = (b,c), a is chosen and the walk yields a, b, c.
		Edge e1 = (Edge) matching.get(0);
		Edge e2 = (Edge) matching.get(1);
		Node2 node2 = null;

		if (e1.source() == e2.source() || e1.source() == e2.target())
			node2 = e1.target();
		else
			node2 = e1.source();

		result.add(node2);

		for (EdgeIterator ei = matching.newIterator(); ei.ok(); ei.next()) {
			node2 = ei.edge().opposite(node2);
			result.add(node2);
		}

		// Original edges are put back, while the edges this method added stay removed.
		for (EdgeIterator ei = edges.newIterator(); ei.ok(); ei.next()) {
			Edge e = ei.edge();
			if (!em.getBool(e) && e.graph() == null)
				this.graph.reinsertEdge(e);
		}

		this.graph.disposeNodeMap(ns);
		this.graph.disposeEdgeMap(em);
		this.graph.disposeNodeMap(nm);

		this.finalizeEdges(result);

		return result;
	}

	@SuppressWarnings("unchecked")
	void finalizeEdges(NodeList2 result) {
		// Nothing is done when the path already covers every node.
		if (result.size() >= this.graph.nodeCount())
			return;

		NodeMap nm = this.graph.newNodeMap();

		for (ListNode ln = result.head(); ln != null; ln = ln.next())
			nm.set((Node2) ln.value(), ln);

		// Unlisted nodes are ranked by how many listed neighbours they have, from 0 up to the list
		// size.
		BucketQueue lo = new BucketQueue(this.graph,
				new EdgeMapFilter(nm), 0, result.size(), new EdgeMapFilter(nm));

		// place each missing node next to a neighbour that is already in the list
		while (!lo.isEmpty2()) {
			// The node with the most listed neighbours is placed first.
			Node2 node = lo.pollHighest();

			for (NodeIterator j = node.neighbors(); j.ok(); j.next()) {
				Node2 n = j.node();
				Object ln = nm.get(n);
				if (ln != null) {
					ListNode l2 = (ListNode) nm.get(n);
					Node2 n2 = (Node2) result.cyclicNext(l2).value();

					// With n as its first listed neighbour, the node goes between n and n's cyclic
					// successor when it is adjacent to that successor, and otherwise just before
					// n; a node with no listed neighbour is not inserted.
					ln = node.edgeTo(n2) != null ? result.insertAfter(node, l2) : result.insertBefore(
							node, l2);

					nm.set(node, ln);
					break;
				}
			}

			for (NodeIterator j = node.neighbors(); j.ok(); j.next()) {
				Node2 n = j.node();
				Object prev = nm.get(n);

				// Each still-unlisted neighbour has gained a listed neighbour, so it moves up a
				// bucket.
				if (prev == null)
					lo.moveUp(n);
			}

		}

		this.graph.disposeNodeMap(nm);
		lo.clear();
	}

	/**
	 * Gives the largest node degree, or 0 for an empty graph.
	 */
	int maxCost(Graph g) {
		int result = 0;

		for (NodeIterator i = g.nodes(); i.ok(); i.next())
			result = Math.max(result, i.node().degree());

		return result;
	}

	private final static class EdgeCost extends DefaultReader {
		@Override
		public int readInt(Object datum) {
			return ((Node2) datum).degree();
		}
	}

	private final static class EdgeMapFilter extends DefaultReader {
		NodeMap map;

		EdgeMapFilter(NodeMap map) {
			this.map = map;
		}

		/**
		 * Counts the neighbours that already have a list entry in the map.
		 */
		@Override
		public int readInt(Object datum) {
			int count = 0;

			for (NodeIterator i = ((Node2) datum).neighbors(); i.ok(); i.next())
				if (this.map.get(i.node()) != null)
					++count;

			return count;
		}

		@Override
		public boolean readBoolean(Object datum) {
			return this.map.get((Node2) datum) == null;
		}
	}
}
