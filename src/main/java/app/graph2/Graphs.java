package app.graph2;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tests of a graph's shape (trees, forests, chains, rings, regular, balanced and simple graphs)
 * and the rooted-tree walks the tree layouts run on: roots, tree edges, depth layers, subtree
 * sizes and heights. A tree's edges point from the parent to the child.
 */
public final class Graphs {

  private Graphs() {
  }

  /**
   * True when the graph is one directed tree: one node without incoming edge, every other node
   * with one, all reached from the first. An empty graph counts as a tree.
   */
  public static boolean isTree(@Nonnull Graph graph) {
    if (graph.isEmpty()) {
      return true;
    }
    // A tree on n nodes has n - 1 edges. This count is the cheapest test, so it runs first.
    if (graph.edgeCount() != graph.nodeCount() - 1 || !isForest(graph)) {
      return false;
    }
    return Connectivity.isConnected(graph);
  }

  /** True when every node has at most one incoming edge and there is no directed cycle. */
  public static boolean isForest(@Nonnull Graph graph) {
    for (NodeIterator it = graph.nodes(); it.ok(); it.advance()) {
      if (it.node().inDegree() > 1) {
        return false;
      }
    }
    return CycleDetector.isAcyclic(graph);
  }

  /** True when the graph, its edges taken undirected, is connected and has no cycle. */
  public static boolean isTreeLike(@Nonnull Graph graph) {
    // With no undirected cycle, c components give n - c edges. So n - 1 edges means c is 1:
    // connected.
    return graph.isEmpty()
        || (graph.edgeCount() == graph.nodeCount() - 1 && CycleDetector.isForest(graph));
  }

  /** The first node without incoming edge, else the first node; null for an empty graph. */
  @Nullable
  public static Node2 findRoot(@Nonnull Graph graph) {
    for (NodeIterator it = graph.nodes(); it.ok(); it.advance()) {
      // Nodes are checked in node order, so with several sources the first wins.
      if (it.node().inDegree() == 0) {
        return it.node();
      }
    }
    return graph.firstNode();
  }

  /** Same as {@link #findRoot}. */
  @Nullable
  public static Node2 rootOf(@Nonnull Graph graph) {
    return findRoot(graph);
  }

  /** Same as {@link #findRoot}. */
  @Nullable
  public static Node2 findSource(@Nonnull Graph graph) {
    return findRoot(graph);
  }

  /** Same as {@link #findRoot}. */
  @Nullable
  public static Node2 findSourceNode(@Nonnull Graph graph) {
    return findRoot(graph);
  }

  /** Same as {@link #findRoot}. */
  @Nullable
  public static Node2 firstTreeNode(@Nonnull Graph graph) {
    return findRoot(graph);
  }

  /** The graph's first node, or null. */
  @Nullable
  public static Node2 firstNode(@Nonnull Graph graph) {
    return graph.firstNode();
  }

  /** Any node of the graph (its first one), or null. */
  @Nullable
  public static Node2 anyNode(@Nonnull Graph graph) {
    return graph.firstNode();
  }

  /**
   * The nodes without incoming edge. withIsolated false leaves out the nodes that have no edge
   * at all.
   */
  @Nonnull
  public static NodeList2 findSources(@Nonnull Graph graph, boolean withIsolated) {
    NodeList2 sources = new NodeList2();
    for (NodeIterator it = graph.nodes(); it.ok(); it.advance()) {
      Node2 v = it.node();
      // An isolated node has in- and out-degree 0. withIsolated false drops it through the
      // outDegree test.
      if (v.inDegree() == 0 && (withIsolated || v.outDegree() > 0)) {
        sources.add(v);
      }
    }
    return sources;
  }

  /** The nodes without outgoing edges (leaves true) or without incoming edges, in node order. */
  @Nonnull
  public static NodeList2 collectNodes(@Nonnull Graph graph, boolean leaves) {
    NodeList2 result = new NodeList2();
    for (NodeIterator it = graph.nodes(); it.ok(); it.advance()) {
      if ((leaves ? it.node().outDegree() : it.node().inDegree()) == 0) {
        result.add(it.node());
      }
    }
    return result;
  }

  /**
   * The edges of the tree below root: breadth-first over outgoing edges, the edge that first
   * reaches each node. Empty for a null root.
   */
  @Nonnull
  public static ElementSet edgesOf(@Nonnull Graph graph, @Nullable Node2 root) {
    ElementSet edges = new ElementSet();
    if (root == null) {
      return edges;
    }
    // The arrays are indexed by getIndex, so node indices must lie in 0 .. nodeCount - 1.
    boolean[] reached = new boolean[graph.nodeCount()];
    reached[root.getIndex()] = true;
    NodeList2 queue = new NodeList2(root);
    while (!queue.isEmpty()) {
      Node2 v = queue.head2();
      for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        Node2 w = e.target();
        // The first edge to reach a node wins. In breadth-first order that edge lies on a shortest
        // path from root.
        if (!reached[w.getIndex()]) {
          reached[w.getIndex()] = true;
          edges.add(e);
          queue.add(w);
        }
      }
    }
    return edges;
  }

  /**
   * The edges off the tree that {@link #edgesOf} finds from root: hidden, they leave the graph
   * that tree.
   */
  @Nonnull
  public static ElementSet collectTree(@Nonnull Graph graph, @Nullable Node2 root) {
    ElementSet tree = edgesOf(graph, root);
    ElementSet rest = new ElementSet();
    for (EdgeIterator it = graph.edges(); it.ok(); it.advance()) {
      if (!tree.contains(it.currentEdge())) {
        rest.add(it.currentEdge());
      }
    }
    return rest;
  }

  /** Appends the nodes below node (breadth-first over outgoing edges) to result. */
  public static void collectSubtree(@Nonnull Node2 node, @Nonnull NodeList2 result) {
    ElementSet edges = edgesOf(node.getGraph(), node);
    for (EdgeIterator it = edges.edges(); it.ok(); it.advance()) {
      // Each tree edge's target is one node below; node itself is not added.
      result.add(it.currentEdge().target());
    }
  }

  /**
   * Directs the tree that holds root away from it: breadth-first over all edges, every edge
   * that first reaches a node from its target side is reversed. Returns the reversed edges.
   */
  @Nonnull
  public static ElementSet directTree(@Nonnull Graph graph, @Nonnull Node2 root) {
    ElementSet reversed = new ElementSet();
    boolean[] reached = new boolean[graph.nodeCount()];
    reached[root.getIndex()] = true;
    NodeList2 queue = new NodeList2(root);
    while (!queue.isEmpty()) {
      Node2 v = queue.head2();
      // edges() gives both directions, so the walk ignores edge direction. A self-loop leads back
      // to v, which is already reached.
      for (EdgeIterator it = v.edges(); it.ok(); it.advance()) {
        Edge e = it.currentEdge();
        Node2 w = e.opposite(v);
        if (!reached[w.getIndex()]) {
          reached[w.getIndex()] = true;
          // Here w is the edge's source, so the edge points toward v. Reversing it makes it point
          // away from root.
          if (e.target() != w) {
            graph.reverseEdge(e);
            reversed.add(e);
          }
          queue.add(w);
        }
      }
    }
    return reversed;
  }

  /** Same as {@link #directTree}. */
  @Nonnull
  public static ElementSet applyRoot(@Nonnull Graph graph, @Nonnull Node2 root) {
    return directTree(graph, root);
  }

  /**
   * The trees that hang off the rest of the graph, one list for each node they hang from: that
   * node first, then the nodes of its trees breadth-first. A tree node has one incoming edge and
   * only tree nodes below it (over outgoing edges); a tree on its own hangs from its root.
   */
  @Nonnull
  public static NodeList2[] getLayers(@Nonnull Graph graph) {
    return hangingTrees(graph, false);
  }

  /** The trees of {@link #getLayers} with the edges taken backwards: they point to their root. */
  @Nonnull
  public static NodeList2[] getLayersMirrored(@Nonnull Graph graph) {
    return hangingTrees(graph, true);
  }

  private static NodeList2[] hangingTrees(Graph graph, boolean backwards) {
    boolean[] inTree = new boolean[graph.nodeCount()];
    // Children not yet known to be tree nodes; a node is decided once it has none.
    int[] open = new int[graph.nodeCount()];
    NodeList2 queue = new NodeList2();
    for (NodeIterator it = graph.nodes(); it.ok(); it.advance()) {
      Node2 v = it.node();
      // Nodes with no children start at 0 open, so leaves seed the queue.
      open[v.getIndex()] = backwards ? v.inDegree() : v.outDegree();
      if (open[v.getIndex()] == 0) {
        queue.add(v);
      }
    }
    while (!queue.isEmpty()) {
      Node2 v = queue.head2();
      // Only a node with exactly one parent edge joins a tree. A root (no parent) or a shared node
      // stays out and becomes the node a tree hangs from.
      if ((backwards ? v.outDegree() : v.inDegree()) == 1) {
        inTree[v.getIndex()] = true;
        Node2 parent = backwards ? v.firstOutEdge().target() : v.firstInEdge().source();
        // The parent is queued once its last child is settled. A child that is not a tree node
        // never decrements it, and nodes on a cycle never reach 0.
        if (--open[parent.getIndex()] == 0) {
          queue.add(parent);
        }
      }
    }
    List<NodeList2> trees = new ArrayList<NodeList2>();
    for (NodeIterator it = graph.nodes(); it.ok(); it.advance()) {
      if (inTree[it.node().getIndex()]) {
        continue;
      }
      // Every non-tree node opens a list. It is dropped below if no tree hangs from it.
      NodeList2 tree = new NodeList2(it.node());
      queue.add(it.node());
      while (!queue.isEmpty()) {
        Node2 v = queue.head2();
        for (EdgeIterator e = backwards ? v.inEdges() : v.outEdges(); e.ok(); e.advance()) {
          Node2 w = e.currentEdge().opposite(v);
          // Only tree children are followed, and each has one parent edge, so every tree node is
          // added once.
          if (inTree[w.getIndex()]) {
            tree.add(w);
            queue.add(w);
          }
        }
      }
      if (tree.size() > 1) {
        trees.add(tree);
      }
    }
    return trees.toArray(new NodeList2[0]);
  }

  /** For each list, the edges between its nodes. */
  @Nonnull
  public static ElementSet[] getLayerEdges(@Nonnull Graph graph, @Nonnull NodeList2[] layers) {
    ElementSet[] result = new ElementSet[layers.length];
    // in is cleared after each list, so one array serves all lists even when they share nodes.
    boolean[] in = new boolean[graph.nodeCount()];
    for (int i = 0; i < layers.length; i++) {
      result[i] = new ElementSet();
      for (NodeIterator it = layers[i].nodes(); it.ok(); it.advance()) {
        in[it.node().getIndex()] = true;
      }
      for (NodeIterator it = layers[i].nodes(); it.ok(); it.advance()) {
        for (Edge e = it.node().firstOutEdge(); e != null; e = e.nextOutEdge()) {
          if (in[e.target().getIndex()]) {
            result[i].add(e);
          }
        }
      }
      for (NodeIterator it = layers[i].nodes(); it.ok(); it.advance()) {
        in[it.node().getIndex()] = false;
      }
    }
    return result;
  }

  /** Writes each node's subtree size (itself included) over the tree edges from the roots. */
  public static void computeWeights(@Nonnull Graph graph, @Nonnull NodeMap weights) {
    accumulate(graph, weights, false);
  }

  /** Writes each node's height: the length of the longest tree path from it down to a leaf. */
  public static void registerNodeMap(@Nonnull Graph graph, @Nonnull NodeMap heights) {
    accumulate(graph, heights, true);
  }

  private static void accumulate(Graph graph, NodeMap map, boolean height) {
    List<Edge> treeEdges = new ArrayList<Edge>();
    boolean[] reached = new boolean[graph.nodeCount()];
    // Isolated sources are included. Nodes reached from no source, such as those on a cycle
    // without a source, keep the start value.
    NodeList2 queue = findSources(graph, true);
    for (NodeIterator it = queue.nodes(); it.ok(); it.advance()) {
      reached[it.node().getIndex()] = true;
    }
    // One breadth-first walk from all sources, over outgoing edges, as edgesOf takes from one.
    while (!queue.isEmpty()) {
      for (Edge e = queue.head2().firstOutEdge(); e != null; e = e.nextOutEdge()) {
        if (!reached[e.target().getIndex()]) {
          reached[e.target().getIndex()] = true;
          treeEdges.add(e);
          queue.add(e.target());
        }
      }
    }
    for (NodeIterator it = graph.nodes(); it.ok(); it.advance()) {
      // Start values: a leaf has height 0 and subtree size 1.
      map.setInt(it.node(), height ? 0 : 1);
    }
    // Breadth-first order puts each child's edge after its parent's, so backwards a child is done
    // before its parent reads it.
    for (int i = treeEdges.size() - 1; i >= 0; i--) {
      Edge e = treeEdges.get(i);
      int child = map.getInt(e.target());
      int parent = map.getInt(e.source());
      // Example: root r with children a and b, and a with child c. Sizes: c 1, a 2, b 1, r 4.
      // Heights: c 0, a 1, b 0, r 2.
      map.setInt(e.source(), height ? Math.max(parent, child + 1) : parent + child);
    }
  }

  /** The connected components (edges taken undirected). */
  @Nonnull
  public static NodeList2[] connectedComponents(@Nonnull Graph graph) {
    return Connectivity.partition(graph);
  }

  /** The connected components over the edges for which edgeFilter reads true. */
  @Nonnull
  public static NodeList2[] connectedComponents(@Nonnull Graph graph, @Nonnull Reader edgeFilter) {
    // Union-find over node indices: each index starts as its own root.
    int[] parent = new int[graph.nodeCount()];
    for (int i = 0; i < parent.length; i++) {
      parent[i] = i;
    }
    for (EdgeIterator it = graph.edges(); it.ok(); it.advance()) {
      Edge e = it.currentEdge();
      if (edgeFilter.readBoolean(e)) {
        // Links the root of the source's set to the root of the target's set.
        parent[CycleDetector.find(parent, e.source().getIndex())] = CycleDetector.find(parent, e.target().getIndex());
      }
    }
    NodeList2[] byRoot = new NodeList2[parent.length];
    List<NodeList2> components = new ArrayList<NodeList2>();
    for (NodeIterator it = graph.nodes(); it.ok(); it.advance()) {
      int r = CycleDetector.find(parent, it.node().getIndex());
      // Components are listed in the node order of their first node, and nodes keep node order
      // inside each.
      if (byRoot[r] == null) {
        byRoot[r] = new NodeList2();
        components.add(byRoot[r]);
      }
      byRoot[r].add(it.node());
    }
    return components.toArray(new NodeList2[0]);
  }

  /** For each component, the edges that leave its nodes. */
  @Nonnull
  public static ElementSet[] componentEdges(@Nonnull Graph graph, @Nonnull NodeList2[] components) {
    ElementSet[] result = new ElementSet[components.length];
    for (int i = 0; i < components.length; i++) {
      result[i] = new ElementSet();
      for (NodeIterator it = components[i].nodes(); it.ok(); it.advance()) {
        for (Edge e = it.node().firstOutEdge(); e != null; e = e.nextOutEdge()) {
          // Only outgoing edges are taken, including those whose target lies in another component.
          result[i].add(e);
        }
      }
    }
    return result;
  }

  /** True when the graph, edges taken undirected, is one simple path (a single node is one). */
  public static boolean isChain(@Nonnull Graph graph) {
    // The empty graph passes isTreeLike but is not a chain.
    if (graph.isEmpty() || !isTreeLike(graph)) {
      return false;
    }
    for (NodeIterator it = graph.nodes(); it.ok(); it.advance()) {
      // A connected acyclic graph with no degree above 2 is a single path.
      if (it.node().degree() > 2) {
        return false;
      }
    }
    return true;
  }

  /** True when the graph, edges taken undirected, is one cycle through all its nodes. */
  public static boolean isRingGraph(@Nonnull Graph graph) {
    // n nodes, n edges, all of degree 2 and connected give one cycle. A self-loop counts twice, so
    // a single node with one self-loop passes.
    if (graph.isEmpty() || graph.edgeCount() != graph.nodeCount()) {
      return false;
    }
    return isKRegular(graph, 2) && Connectivity.isConnected(graph);
  }

  /**
   * The closed rings: the nodes of each biconnected block that holds a cycle (edges taken
   * undirected).
   */
  @Nonnull
  public static NodeList2[] closedRings(@Nonnull Graph graph) {
    List<NodeList2> rings = new ArrayList<NodeList2>();
    for (ElementSet block : Connectivity.splitBlocks(graph)) {
      // A block of one edge is a bridge and holds no cycle, unless that edge is a self-loop.
      if (block.size() > 1 || (block.size() == 1 && block.first().isSelfLoop())) {
        rings.add(nodesOf(graph, block));
      }
    }
    return rings.toArray(new NodeList2[0]);
  }

  /**
   * The open rings: the maximal chains of nodes of degree two or less that lie on no closed
   * ring, each from one end to the other.
   */
  @Nonnull
  public static NodeList2[] openRings(@Nonnull Graph graph) {
    boolean[] onRing = new boolean[graph.nodeCount()];
    for (NodeList2 ring : closedRings(graph)) {
      for (NodeIterator it = ring.nodes(); it.ok(); it.advance()) {
        onRing[it.node().getIndex()] = true;
      }
    }
    boolean[] done = new boolean[graph.nodeCount()];
    List<NodeList2> chains = new ArrayList<NodeList2>();
    for (NodeIterator it = graph.nodes(); it.ok(); it.advance()) {
      Node2 v = it.node();
      // Only chain ends start a walk: nodes with fewer than two chain neighbours. A node with none
      // becomes a chain of its own.
      if (done[v.getIndex()] || !inChain(v, onRing) || countChainNeighbours(v, onRing) == 2) {
        continue;
      }
      // v ends a chain: walk to the other end.
      NodeList2 chain = new NodeList2();
      Node2 prev = null;
      for (Node2 cur = v; cur != null; ) {
        chain.add(cur);
        done[cur.getIndex()] = true;
        Node2 next = null;
        for (EdgeIterator ei = cur.edges(); ei.ok(); ei.advance()) {
          Node2 w = ei.currentEdge().opposite(cur);
          // prev and done keep the walk from turning back, including over parallel edges. The
          // first fitting neighbour is taken.
          if (w != prev && !done[w.getIndex()] && inChain(w, onRing)) {
            next = w;
            break;
          }
        }
        prev = cur;
        cur = next;
      }
      chains.add(chain);
    }
    return chains.toArray(new NodeList2[0]);
  }

  private static boolean inChain(Node2 v, boolean[] onRing) {
    return v.degree() <= 2 && !onRing[v.getIndex()];
  }

  private static int countChainNeighbours(Node2 v, boolean[] onRing) {
    int count = 0;
    for (EdgeIterator ei = v.edges(); ei.ok(); ei.advance()) {
      if (inChain(ei.currentEdge().opposite(v), onRing)) {
        count++;
      }
    }
    return count;
  }

  private static NodeList2 nodesOf(Graph graph, ElementSet edges) {
    boolean[] seen = new boolean[graph.nodeCount()];
    NodeList2 nodes = new NodeList2();
    for (EdgeIterator it = edges.edges(); it.ok(); it.advance()) {
      Edge e = it.currentEdge();
      for (Node2 v : new Node2[] {e.source(), e.target()}) {
        if (!seen[v.getIndex()]) {
          seen[v.getIndex()] = true;
          nodes.add(v);
        }
      }
    }
    return nodes;
  }

  /** True when every node has degree k (a self-loop counts twice). */
  public static boolean isKRegular(@Nonnull Graph graph, int k) {
    for (NodeIterator it = graph.nodes(); it.ok(); it.advance()) {
      if (it.node().degree() != k) {
        return false;
      }
    }
    return true;
  }

  /** True when the graph is simple and all its nodes have the same degree. */
  public static boolean isRegularGraph(@Nonnull Graph graph) {
    return isSimple(graph) && isRegularMultigraph(graph);
  }

  /** True when all nodes have the same degree, parallel edges and self-loops counted. */
  public static boolean isRegularMultigraph(@Nonnull Graph graph) {
    // An empty graph counts as regular.
    return graph.isEmpty() || isKRegular(graph, graph.firstNode().degree());
  }

  /**
   * True when every node has as many incoming as outgoing edges; with checkSelfLoops a graph
   * with a self-loop is not balanced.
   */
  public static boolean checkBalancedGraph(@Nonnull Graph graph, boolean checkSelfLoops) {
    for (NodeIterator it = graph.nodes(); it.ok(); it.advance()) {
      Node2 v = it.node();
      // A self-loop adds one incoming and one outgoing edge, so it passes this test. That is why
      // self-loops have their own check.
      if (v.inDegree() != v.outDegree()) {
        return false;
      }
    }
    if (checkSelfLoops) {
      for (EdgeIterator it = graph.edges(); it.ok(); it.advance()) {
        if (it.currentEdge().isSelfLoop()) {
          return false;
        }
      }
    }
    return true;
  }

  /** True when no edge is a self-loop and no two edges join the same two nodes, either way. */
  public static boolean isSimple(@Nonnull Graph graph) {
    // mark[w] holds the last node from which w was seen. Meeting w again from the same v means a
    // second edge between them, in either direction.
    Node2[] mark = new Node2[graph.nodeCount()];
    for (NodeIterator it = graph.nodes(); it.ok(); it.advance()) {
      Node2 v = it.node();
      for (EdgeIterator ei = v.edges(); ei.ok(); ei.advance()) {
        Edge e = ei.currentEdge();
        if (e.isSelfLoop()) {
          return false;
        }
        Node2 w = e.opposite(v);
        if (mark[w.getIndex()] == v) {
          return false;
        }
        mark[w.getIndex()] = v;
      }
    }
    return true;
  }

  /** True when the graph has at most one node. */
  public static boolean isTrivial(@Nonnull Graph graph) {
    return graph.nodeCount() <= 1;
  }
}
