/*
 * Finds connected pieces of a graph and links them with new edges. Weakly connected components
 * come from a labelling search that treats edges as undirected. Blocks come from the BlockFinder
 * depth-first visitor, which writes a block number to each edge and marks cut nodes. Strongly
 * connected components come from an iterative search over out-edges. Layered expansion and
 * reachability marking walk out of given start nodes. Most entry points fill a NodeMap or EdgeMap
 * with integer labels and then group nodes or edges by those labels, so each label must lie
 * between zero and the returned count.
 */
package app.graph2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class Connectivity {
	private Connectivity() {
	}

	/**
	 * Array slot i holds the nodes labelled i, and components are numbered in the order
	 * graph.nodes() first reaches them.
	 */
	@Nonnull
	public static final NodeList2[] partition(@Nonnull Graph graph) {
		NodeMap map = Factory.nodeInts(new int[graph.nodeCount()]);
		int nc = countComponents(graph, map);
		return groupByLabel(graph, map, nc);
	}

	/**
	 * Every node is first reset to -1, meaning unlabelled, so labels from an earlier use of the
	 * map cannot stop a search. On return the map holds labels 0 to cc-1.
	 */
	public static final int countComponents(@Nonnull Graph graph, @Nonnull NodeMap map) {
		NodeIterator it = graph.nodes();
		while (it.ok()) {
			map.setInt(it.node(), -1);
			it.next();
		}
		int cc = 0;
		ObjectStack queue = new ObjectStack(graph.nodeCount());
		it = graph.nodes();
		while (it.ok()) {
			Node2 node = it.node();
			int label = map.getInt(node);
			if (label == -1) {
				labelFrom(node, queue, map, cc++);
			}
			it.next();
		}
		return cc;
	}

	/**
	 * Adds new edges to the graph itself: k components give k-1 edges, each from the last node of
	 * one component to the first node of the next. A connected or empty graph gains none.
	 */
	@Nonnull
	public static final ElementSet chainEdges(@Nonnull Graph graph) {
		ElementSet fc = new ElementSet();
		NodeList2[] parts = partition(graph);
		for (int i = 0; i < parts.length - 1; i++) {
			Edge edge = graph.createEdge(parts[i].last(), parts[i + 1].first());
			fc.add(edge);
		}
		return fc;
	}

	/**
	 * Each node's label indexes the array directly, so a label outside 0 to nc-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	@Nonnull
	public static final NodeList2[] groupByLabel(@Nonnull Graph graph, @Nonnull NodeMap map, int nc) {
		NodeList2[] result = new NodeList2[nc];
		for (int i = 0; i < nc; i++) {
			result[i] = new NodeList2();
		}
		NodeIterator it = graph.nodes();
		while (it.ok()) {
			result[map.getInt(it.node())].addLast(it.node());
			it.next();
		}
		return result;
	}

	public static final boolean isConnected(@Nonnull Graph graph) {
		if (graph.isEmpty()) {
			return true;
		}
		// A connected graph with n nodes needs at least n-1 edges, so 5 nodes with 3 edges return
		// false without any search.
		if (graph.edgeCount() < graph.nodeCount() - 1) {
			return false;
		}
		NodeMap map = Factory.nodeInts(new int[graph.nodeCount()]);
		int cc = countComponents(graph, map);
		return cc <= 1;
	}

	// breadth-first labelling over in- and out-edges
	private static void labelFrom(Node2 start, ObjectStack queue, NodeMap map, int label) {
		// Nodes are labelled when pushed, not when popped, so each node enters the worklist at
		// most once.
		queue.push(start);
		map.setInt(start, label);
		while (!queue.isEmpty()) {
			Node2 s = (Node2) queue.pop();
			Edge t;
			int q;
			for (t = s.firstOutEdge(); t != null; t = t.nextOutEdge()) {
				Node2 u = t.target();
				q = map.getInt(u);
				if (q == -1) {
					map.setInt(u, label);
					queue.push(u);
				}
			}
			for (t = s.firstInEdge(); t != null; t = t.nextInEdge()) {
				Node2 u = t.source();
				q = map.getInt(u);
				if (q == -1) {
					map.setInt(u, label);
					queue.push(u);
				}
			}
		}
	}

	// depth-first search assigning block numbers to edges and marking cut nodes
	static class BlockFinder extends DfsVisitor {
		/**
		 * Number given to the next block that closes, and after the search the total number of
		 * blocks.
		 */
		int blockCount;
		/**
		 * Receives true for each node found to be a cut node.
		 */
		NodeMap visitedSet;
		EdgeMap output;
		/**
		 * Whether the current DFS root has already closed one block. A root is a cut node only if
		 * a second block closes at it.
		 */
		boolean rootSeen;
		/**
		 * Indexed by node.index(). index holds each node's DFS number, and low holds the smallest
		 * DFS number reachable through a back edge.
		 */
		int[] low;
		int[] index;
		ObjectStack stack;

		BlockFinder(EdgeMap output, NodeMap visitedSet) {
			this.visitedSet = visitedSet;
			this.output = output;
			rootSeen = false;
		}

		/**
		 * The arrays and the edge stack are sized before the search starts, because the callbacks
		 * index them during super.collectDistinct.
		 */
		@Override
		public void collectDistinct(Graph graph) {
			low = new int[graph.nodeCount()];
			index = new int[graph.nodeCount()];
			stack = new ObjectStack(graph.edgeCount());
			super.collectDistinct(graph);
		}

		@Override
		protected void onEnter(Node2 node, int dfsNumber) {
			low[node.index()] = index[node.index()] = dfsNumber;
		}

		@Override
		protected void onEdge(Edge edge, Node2 node, boolean treeEdge) {
			stack.push(edge);
			if (treeEdge)
				return;
			// A self-loop is labelled -1 and popped straight away, so it never joins a block, and
			// groupEdges skips it.
			if (edge.isSelfLoop()) {
				output.setInt(edge, -1);
				stack.pop();
				return;
			}
			Node2 u = edge.opposite(node);
			low[u.index()] = Math.min(low[u.index()], index[node.index()]);
		}

		@Override
		protected void onNewRoot(Node2 node) {
			rootSeen = false;
		}

		/**
		 * Called after a tree edge's far side has been fully explored.
		 */
		@Override
		protected void onLink(Edge edge, Node2 node) {
			Node2 u = edge.opposite(node);
			// Nothing below node reaches above u, so the edges pushed since this tree edge form
			// one block. They are popped down to and including edge.
			if (low[node.index()] >= index[u.index()]) {
				Edge popped;
				do {
					popped = (Edge) stack.pop();
					output.setInt(popped, blockCount);
				} while (popped != edge);
				blockCount++;
				// An empty stack means u is the DFS root. For example, a root with two child
				// subtrees closes two blocks, and only the second marks it as a cut node.
				if (stack.isEmpty()) {
					if (rootSeen)
						visitedSet.setBool(u, true);
					rootSeen = true;
				} else
					visitedSet.setBool(u, true);
			}
			// Passes the child's low value up to its parent.
			low[u.index()] = Math.min(low[u.index()], low[node.index()]);
		}
	}

	@Nonnull
	public static final ElementSet[] splitBlocks(@Nonnull Graph graph) {
		EdgeMap edgeMap = Factory.edgeInts(new int[graph.edgeCount()]);
		return groupEdges(graph, edgeMap, countBlocksWith(graph, edgeMap, null));
	}

	public static final int countBlocks(@Nonnull Graph graph, @Nonnull EdgeMap edgeMap) {
		return countBlocksWith(graph, edgeMap, null);
	}

	/**
	 * A null cutNodes is replaced by a scratch boolean map, so callers that do not need cut nodes
	 * can pass null.
	 */
	public static final int countBlocksWith(@Nonnull Graph graph, @Nonnull EdgeMap edgeMap, @Nonnull NodeMap cutNodes) {
		if (cutNodes == null)
			cutNodes = Factory.nodeBooleans(new boolean[graph.nodeCount()]);
		BlockFinder t = new BlockFinder(edgeMap, cutNodes);
		t.collectDistinct(graph);
		return t.blockCount;
	}

	/**
	 * Edges labelled -1 (self-loops) are left out of every group.
	 */
	@Nonnull
	public static final ElementSet[] groupEdges(@Nonnull Graph graph, @Nonnull EdgeMap edgeMap, int nc) {
		ElementSet[] array = new ElementSet[nc];
		for (int i = 0; i < nc; i++)
			array[i] = new ElementSet();
		for (EdgeIterator t = graph.edges(); t.ok(); t.next()) {
			int label = edgeMap.getInt(t.edge());
			if (label > -1)
				array[label].add(t.edge());
		}
		return array;
	}

	/**
	 * Needs more than one block. It picks one end node from each block that qualifies, then adds
	 * new edges that join those nodes one after another, and returns the new edges.
	 */
	@Nonnull
	public static final ElementSet cycleChain(@Nonnull Graph graph) {
		ElementSet fc = new ElementSet();
		NodeMap vs = Factory.nodeBooleans(new boolean[graph.nodeCount()]);
		EdgeMap edgeMap = Factory.edgeInts(new int[graph.edgeCount()]);
		int nc = countBlocksWith(graph, edgeMap, vs);
		ElementSet[] groups = groupEdges(graph, edgeMap, nc);
		if (groups.length > 1) {
			NodeList2 ends = new NodeList2();
			for (int i = 0; i < groups.length; i++) {
				Node2 ten = null;
				ElementSet card = groups[i];
				// For a single-edge block, the source is used if it is a forward path end,
				// otherwise the target if it is a backward path end.
				if (card.size() == 1) {
					Edge s = card.first();
					if (isPathEnd(s.source(), true))
						ten = s.source();
					else if (isPathEnd(s.target(), false))
						ten = s.target();
				} else {
					// For a larger block, ten becomes the block's only cut node. Meeting a second,
					// different cut node clears it and ends the scan.
					EdgeIterator si = card.newIterator();
					while (si.ok()) {
						Edge e = si.edge();
						boolean u = vs.getBool(e.source());
						if (u)
							if (ten == null)
								ten = e.source();
							else if (ten != e.source()) {
								ten = null;
								break;
							}
						u = vs.getBool(e.target());
						if (u)
							if (ten == null)
								ten = e.target();
							else if (ten != e.target()) {
								ten = null;
								break;
							}
						si.next();
					}
					// A block with exactly one cut node contributes an endpoint of its first edge
					// that is not that cut node.
					if (ten != null) {
						Edge e = card.first();
						if (e.source() != ten)
							ten = e.source();
						else
							ten = e.target();
					}
				}
				if (ten != null)
					ends.add(ten);
			}
			Node2 v = ends.head2();
			while (!ends.isEmpty()) {
				Node2 w = ends.head2();
				fc.addLast(graph.createEdge(v, w));
				v = w;
			}
		}
		return fc;
	}

	/**
	 * A node of degree 1 is always an end. Otherwise, going forward, it needs exactly one more
	 * out-edge than in-edges, and all its in-edges must be self-loops. Going backward, the roles
	 * of in-edges and out-edges swap.
	 */
	private static boolean isPathEnd(Node2 node, boolean forward) {
		if (node.degree() == 1)
			return true;
		if (forward) {
			if (node.outDegree() - node.inDegree() != 1)
				return false;
			for (Edge s = node.firstInEdge(); s != null; s = s.nextInEdge()) {
				boolean d = s.isSelfLoop();
				if (!d)
					return false;
			}
			return true;
		}
		if (node.inDegree() - node.outDegree() != 1)
			return false;
		Edge t = node.firstOutEdge();
		while (t != null) {
			boolean d = t.isSelfLoop();
			if (!d)
				return false;
			t = t.nextOutEdge();
		}
		return true;
	}

	/**
	 * Self-loops belong to no block, so a graph with only self-loops or no edges has zero blocks
	 * and counts as biconnected.
	 */
	public static final boolean isBiconnected(@Nonnull Graph graph) {
		EdgeMap edgeMap = Factory.edgeInts(new int[graph.edgeCount()]);
		int nc = countBlocksWith(graph, edgeMap, null);
		return nc <= 1;
	}

	public static final void markReachable(@Nonnull Graph graph, @Nonnull Node2 start, boolean forward, @Nonnull boolean[] reached) {
		markReachableFrom(graph, start, forward, reached, null);
	}

	public static final void markReachableFrom(@Nonnull Graph graph, @Nonnull Node2 start, boolean forward, @Nonnull boolean[] reached, @Nullable boolean[] hiddenEdges) {
		markReach(graph, start, forward, hiddenEdges, reached);
	}

	/**
	 * reached is indexed by node.index() and fully cleared first, so it must hold at least one
	 * slot per node.
	 */
	final static void markReach(Graph graph, Node2 start, boolean forward, boolean[] hiddenEdges, @Nonnull boolean[] reached) {
		for (int i = 0; i < reached.length; i++)
			reached[i] = false;
		collect(start, forward, reached, hiddenEdges);
	}

	/**
	 * Direction 1 follows out-edges only, -1 follows in-edges only, and 0 follows both.
	 */
	@Nonnull
	public static final NodeList2 chainOf(@Nonnull Graph graph, @Nonnull NodeList2 nodes, int steps) {
		return expand(graph, nodes, steps, 1);
	}

	@Nonnull
	public static final NodeList2 expandBackward(@Nonnull Graph graph, @Nonnull NodeList2 nodes, int steps) {
		return expand(graph, nodes, steps, -1);
	}

	@Nonnull
	public static final NodeList2 expandNeutral(@Nonnull Graph graph, @Nonnull NodeList2 nodes, int steps) {
		return expand(graph, nodes, steps, 0);
	}

	// layered expansion; the start nodes themselves are not part of the result
	private static NodeList2 expand(Graph graph, NodeList2 nodes, int steps, int direction) {
		// seen is set for the start nodes first, so they are never added again as neighbours.
		NodeList2 result = new NodeList2();
		NodeMap seen = Factory.nodeBooleans(new boolean[graph.nodeCount()]);
		if (graph.isEmpty() || nodes.isEmpty())
			return result;
		NodeList2 frontier = new NodeList2();
		for (NodeIterator it = nodes.iterator4(); it.ok(); it.next()) {
			Node2 node = it.node();
			seen.setBool(node, true);
			frontier.addLast(node);
		}
		boolean over = true;
		// With steps=1 and start set S, the first pass builds layer L1 and adds nothing. The
		// second pass builds L2 and appends L1. Then the test fails, so the result is L1. Each
		// pass adds the previous layer, and the last layer built is thrown away.
		while ((!frontier.isEmpty()) && steps-- >= 0) {
			NodeList2 prev = frontier;
			frontier = new NodeList2();
			for (NodeIterator it = prev.iterator4(); it.ok(); it.next()) {
				Node2 node = it.node();
				boolean visited;
				if (direction >= 0)
					for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
						Node2 n = e.target();
						visited = seen.getBool(n);
						if (!visited) {
							seen.setBool(n, true);
							frontier.addLast(n);
						}
					}
				if (direction <= 0)
					for (Edge e = node.firstInEdge(); e != null; e = e.nextInEdge()) {
						Node2 n = e.source();
						visited = seen.getBool(n);
						if (!visited) {
							seen.setBool(n, true);
							frontier.addLast(n);
						}
					}
			}
			if (over)
				over = false;
			else
				result.appendList(prev);
		}
		return result;
	}

	/**
	 * Edges whose index is true in not_div are skipped. Without forward, edges are followed in
	 * both directions, taking the opposite endpoint.
	 */
	private static void collect(Node2 v, boolean forward, boolean[] visited, boolean[] not_div) {
		NodeList2 pending = new NodeList2();
		pending.addFirst(v);
		visited[v.index()] = true;
		while (!pending.isEmpty()) {
			Node2 w = pending.head2();
			EdgeIterator ei = forward ? w.outEdges((Edge) null) : w.edges();
			while (ei.ok()) {
				Edge e = ei.edge();
				if (not_div == null || !not_div[e.index()]) {
					Node2 u = e.opposite(w);
					int ntid = u.index();
					if (!visited[ntid]) {
						visited[ntid] = true;
						pending.addFirst(u);
					}
				}
				ei.next();
			}
		}
	}

	@Nonnull
	public static final NodeList2[] cutComponents(@Nonnull Graph graph) {
		NodeMap map = Factory.nodeInts(new int[graph.nodeCount()]);
		int nc = countCuts(graph, map);
		return groupByLabel(graph, map, nc);
	}

	/**
	 * Resets labels to -1 and then labels strongly connected components along out-edges using the
	 * path-based search in labelBlocks.
	 */
	public static final int countCuts(@Nonnull Graph graph, @Nonnull NodeMap map) {
		for (NodeIterator it = graph.nodes(); it.ok(); it.next())
			map.setInt(it.node(), -1);
		return labelBlocks(graph, map);
	}

	public static final boolean isSingleCut(@Nonnull Graph graph) {
		NodeMap map = Factory.nodeInts(new int[graph.nodeCount()]);
		int nc = countCuts(graph, map);
		return nc <= 1;
	}

	// iterative depth-first search following out-edges, with a stack of root candidates
	private static int labelBlocks(Graph graph, NodeMap map) {
		// mark means the node is on the DFS stack, and perm_mark means it is not yet assigned to a
		// component. f keeps each node's current out-edge cursor, so the search resumes at the
		// next edge after a child returns.
		boolean[] mark = new boolean[graph.nodeCount()];
		boolean[] perm_mark = new boolean[graph.nodeCount()];
		int[] order = new int[graph.nodeCount()];
		Edge[] f = new Edge[graph.nodeCount()];
		ObjectStack dfsStack = new ObjectStack(graph.nodeCount());
		ObjectStack rootStack = new ObjectStack(graph.nodeCount());
		ObjectStack compStack = new ObjectStack(graph.nodeCount());
		int cc = 0;
		int preorder = 1;
		for (NodeIterator it = graph.nodes(); it.ok(); it.next()) {
			Node2 root = it.node();
			int root_i = root.index();
			if (order[root_i] != 0)
				continue;
			order[root_i] = preorder++;
			dfsStack.push(root);
			mark[root_i] = true;
			rootStack.push(root);
			compStack.push(root);
			perm_mark[root_i] = true;
			while (!dfsStack.isEmpty()) {
				Node2 v = (Node2) dfsStack.peek();
				int v_i = v.index();
				if (f[v_i] == null)
					f[v_i] = v.firstOutEdge();
				else
					f[v_i] = f[v_i].nextOutEdge();
				Edge t = f[v_i];
				if (t != null) {
					Node2 w = t.target();
					int w_i = w.index();
					// order 0 means the node has not been visited, which is why preorder starts at
					// 1.
					if (order[w_i] == 0) {
						order[w_i] = preorder++;
						dfsStack.push(w);
						mark[w_i] = true;
						compStack.push(w);
						perm_mark[w_i] = true;
						rootStack.push(w);
					} else if ((mark[w_i] && order[w_i] <= order[v_i])
							|| (!mark[w_i] && order[w_i] < order[v_i] && perm_mark[w_i])) {
						// w reaches back into an open component, so root candidates discovered
						// after w are merged by popping them.
						while (order[w_i] < order[((Node2) rootStack.peek()).index()])
							rootStack.pop();
					}
				} else {
					Node2 u = (Node2) dfsStack.pop();
					int u_i = u.index();
					mark[u_i] = false;
					// u is still a root candidate, so every node on compStack discovered at or
					// after u forms one component with label cc.
					if (u == rootStack.peek()) {
						rootStack.pop();
						while (!compStack.isEmpty() && order[u_i] <= order[((Node2) compStack.peek()).index()]) {
							Node2 x = (Node2) compStack.pop();
							perm_mark[x.index()] = false;
							map.setInt(x, cc);
						}
						cc++;
					}
				}
			}
		}
		return cc;
	}

	public final static int countStrong(@Nonnull Graph graph, @Nonnull NodeMap map) {
		return labelBlocks(graph, map);
	}

	/**
	 * Recomputes the full partition on every call, and id must lie between 0 and the component
	 * count minus one.
	 */
	@Nonnull
	public static final NodeList2 subgraphOf(@Nonnull Graph graph, int id) {
		return partition(graph)[id];
	}
}
