package app.graph.cluster;

import app.graph2.CycleDetector;
import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.Placement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nonnull;

/**
 * The checks that {@link GraphFacade} forwards to, and the planarizer that
 * {@link PlanarizingEmbedder} tries first. The directed cycle check hands on to
 * {@link CycleDetector}; the planarizer embeds a planar graph in its {@link Diagram} (the
 * left-right planarity test, whose embedding phase gives the cyclic edge order of every node).
 */
class Core {

  private ElementSet result;

  /** True when the graph has a directed cycle (a self-loop is one). */
  boolean containsNode(@Nonnull Graph graph) {
    return CycleDetector.hasCycle(graph);
  }

  /**
   * When the diagram's graph is planar, adds the missing twins, orders the edges around every
   * node to a planar embedding and builds its faces. Then {@link #getNodes()} holds the edges left
   * out of it: none. A graph that is not planar is left as it was (for the planarizer that gets it
   * next) and false is returned.
   */
  boolean containsPath(@Nonnull Diagram embedding) {
    Graph graph = embedding.getGraph();
    List<Edge> edges = new ArrayList<>();
    for (Edge e : graph.getEdgeArray()) {
      // Only one of each twin pair enters the test, so each undirected edge counts once.
      if (!embedding.isReversed(e)) {
        edges.add(e);
      }
    }
    Map<Node2, List<Edge>> order = embed(graph, edges);
    if (order == null) {
      // The graph is untouched on failure; only the faces are rebuilt.
      embedding.refresh();
      return false;
    }
    // Twins must exist before the reordering, since getReverse is asked for every edge's twin.
    embedding.createReverseEdges();
    // each edge leaves its node as itself where it starts there (a self-loop the first time)
    Set<Edge> moved = new HashSet<>();
    for (Node2 v : graph.getNodeArray()) {
      for (Edge e : order.get(v)) {
        // A self-loop is listed twice: the first time the edge itself moves, the second time its
        // twin. moveLast in this order leaves each node's list in embedding order.
        moveLast(graph, e.source() == v && moved.add(e) ? e : embedding.getReverse(e));
      }
    }
    embedding.refresh();
    // Empty: a planar graph leaves no edge out.
    result = new ElementSet();
    return true;
  }

  /**
   * True when the graph's nodes with the given edges make a planar graph (the left-right test on
   * the simple graph of the edges: self-loops and repeated pairs do not count).
   */
  static boolean isPlanar(@Nonnull Graph graph, @Nonnull Iterable<Edge> edges) {
    Map<Node2, Integer> index = new HashMap<>();
    for (Node2 v : graph.getNodeArray()) {
      index.put(v, index.size());
    }
    Map<Long, int[]> simple = new HashMap<>();
    for (Edge e : edges) {
      int u = index.get(e.source());
      int v = index.get(e.target());
      if (u != v) {
        // Key min*n+max is unique because max < n. Example: n=5, edge 3-1 gives 1*5+3=8. The long
        // keeps the product from overflowing int.
        simple.putIfAbsent((long) Math.min(u, v) * index.size() + Math.max(u, v), new int[] {Math.min(u, v), Math.max(u, v)});
      }
    }
    return new LeftRight(index.size(), new ArrayList<>(simple.values())).embed() != null;
  }

  /**
   * A planar order of the given edges round each node of the graph (parallel edges side by side,
   * a self-loop twice after the others), or null when they are not planar.
   */
  static Map<Node2, List<Edge>> embed(@Nonnull Graph graph, @Nonnull Iterable<Edge> edges) {
    Node2[] nodes = graph.getNodeArray();
    Map<Node2, Integer> index = new HashMap<>();
    Map<Node2, List<Edge>> order = new HashMap<>();
    for (int i = 0; i < nodes.length; i++) {
      index.put(nodes[i], i);
      order.put(nodes[i], new ArrayList<>());
    }
    Map<Long, Integer> simple = new HashMap<>();
    List<List<Edge>> groups = new ArrayList<>();
    List<int[]> ends = new ArrayList<>();
    for (Edge e : edges) {
      int u = index.get(e.source());
      int v = index.get(e.target());
      if (u == v) {
        continue;
      }
      long key = (long) Math.min(u, v) * nodes.length + Math.max(u, v);
      Integer id = simple.get(key);
      if (id == null) {
        id = groups.size();
        simple.put(key, id);
        groups.add(new ArrayList<>());
        ends.add(new int[] {Math.min(u, v), Math.max(u, v)});
      }
      // Parallel edges become one edge of the simple graph and are placed side by side afterwards.
      groups.get(id).add(e);
    }
    List<List<Integer>> rotation = new LeftRight(nodes.length, ends).embed();
    if (rotation == null) {
      return null;
    }
    for (int v = 0; v < nodes.length; v++) {
      for (int x : rotation.get(v)) {
        List<Edge> group = new ArrayList<>(groups.get(x));
        // A group is listed from its lower-index end. At the higher end it is reversed, so the
        // parallel edges appear mirrored round their two nodes.
        if (ends.get(x)[1] == v) {
          Collections.reverse(group);
        }
        order.get(nodes[v]).addAll(group);
      }
    }
    // Self-loops are not tested; each goes twice after the others at its node.
    for (Edge e : edges) {
      if (e.source() == e.target()) {
        order.get(e.source()).add(e);
        order.get(e.source()).add(e);
      }
    }
    return order;
  }

  private static void moveLast(Graph graph, Edge e) {
    // Moves e to the end of the edge lists at both of its nodes.
    graph.changeEdge(e, e.source(), null, e.target(), null, Placement.AFTER, Placement.AFTER);
  }

  /** The edges that the last successful {@link #containsPath(Diagram)} left out. */
  ElementSet getNodes() {
    // Throws until containsPath has succeeded once.
    if (result == null) {
      throw new IllegalStateException("no planar embedding was made yet");
    }
    return result;
  }

  /**
   * True when the diagram is a planar embedding: every edge has a twin that runs back along it
   * and has the edge as its twin, and the faces of its cyclic edge order (built here) satisfy
   * Euler's formula.
   */
  boolean isSegmentValid(@Nonnull Diagram embedding) {
    for (Edge e : embedding.getGraph().getEdgeArray()) {
      Edge twin = embedding.getReverse(e);
      if (twin == null || embedding.getReverse(twin) != e || twin.source() != e.target()
          || twin.target() != e.source()) {
        return false;
      }
    }
    // Faces are rebuilt from the current edge order before the Euler check.
    embedding.refresh();
    return embedding.isPlanar();
  }

  /**
   * The left-right planarity test on a simple graph given by its edges' end node indices: an
   * orientation by depth-first search, the test of the return edges' constraints, and the
   * embedding of the edges by their signed nesting depth.
   */
  private static final class LeftRight {
    /**
     * Indexed by edge: ends, orientation (src to dst), lowest and second-lowest return heights,
     * nesting depth, and the ref/side pair that fixes the side. -1 means none.
     */
    private final int[] eu, ev, src, dst, lowpt, lowpt2, nesting, ref, side, lowptEdge;
    private final int[] height, parentEdge;
    private final ConflictPair[] stackBottom;
    private final List<List<Integer>> adj = new ArrayList<>();
    private final List<List<Integer>> out = new ArrayList<>();
    private final ArrayDeque<ConflictPair> stack = new ArrayDeque<>();
    private final List<List<Integer>> rotation = new ArrayList<>();
    private final int[] leftRef, rightRef;

    LeftRight(int n, List<int[]> ends) {
      int m = ends.size();
      eu = new int[m];
      ev = new int[m];
      src = new int[m];
      dst = new int[m];
      lowpt = new int[m];
      lowpt2 = new int[m];
      nesting = new int[m];
      ref = new int[m];
      side = new int[m];
      lowptEdge = new int[m];
      stackBottom = new ConflictPair[m];
      height = new int[n];
      parentEdge = new int[n];
      leftRef = new int[n];
      rightRef = new int[n];
      for (int v = 0; v < n; v++) {
        adj.add(new ArrayList<>());
        out.add(new ArrayList<>());
        rotation.add(new ArrayList<>());
      }
      for (int e = 0; e < m; e++) {
        eu[e] = ends.get(e)[0];
        ev[e] = ends.get(e)[1];
        adj.get(eu[e]).add(e);
        adj.get(ev[e]).add(e);
      }
      // src -1 marks an edge not yet oriented, height -1 an unvisited node, and side 1 the right
      // side until resolved.
      java.util.Arrays.fill(src, -1);
      java.util.Arrays.fill(ref, -1);
      java.util.Arrays.fill(side, 1);
      java.util.Arrays.fill(lowptEdge, -1);
      java.util.Arrays.fill(height, -1);
      java.util.Arrays.fill(parentEdge, -1);
    }

    /** The edges around each node in cyclic order, or null when the graph is not planar. */
    List<List<Integer>> embed() {
      int n = height.length;
      // A simple planar graph with n >= 3 nodes has at most 3n-6 edges. For n=5 that is 9, so K5
      // with 10 is rejected at once.
      if (n > 2 && eu.length > 3 * n - 6) {
        return null;
      }
      List<Integer> roots = new ArrayList<>();
      for (int v = 0; v < n; v++) {
        // Each unvisited node roots a depth-first tree, so every component is tested.
        if (height[v] == -1) {
          height[v] = 0;
          roots.add(v);
          orient(v);
        }
      }
      // test must visit the leaving edges in nesting order.
      for (int v = 0; v < n; v++) {
        sortOut(v);
      }
      for (int root : roots) {
        if (!test(root)) {
          return null;
        }
      }
      for (int e = 0; e < eu.length; e++) {
        // Left edges get negative depths and sort before the right ones in the final order.
        nesting[e] = sign(e) * nesting[e];
      }
      for (int v = 0; v < n; v++) {
        sortOut(v);
        rotation.get(v).addAll(out.get(v));
      }
      for (int root : roots) {
        place(root);
      }
      return rotation;
    }

    private void sortOut(int v) {
      out.get(v).sort((a, b) -> Integer.compare(nesting[a], nesting[b]));
    }

    private void orient(int v) {
      int e = parentEdge[v];
      for (int x : adj.get(v)) {
        // Already oriented from its other end.
        if (src[x] != -1) {
          continue;
        }
        int w = eu[x] == v ? ev[x] : eu[x];
        src[x] = v;
        dst[x] = w;
        out.get(v).add(x);
        // A tree edge's low points are lowered by its subtree below; a back edge's lowpt is its
        // target's height.
        lowpt[x] = height[v];
        lowpt2[x] = height[v];
        if (height[w] == -1) {
          parentEdge[w] = x;
          height[w] = height[v] + 1;
          orient(w);
        } else {
          lowpt[x] = height[w];
        }
        // Example: lowpt 1 gives 2, or 3 when a second return point lies below v. At equal lowpt,
        // such edges sort later.
        nesting[x] = 2 * lowpt[x] + (lowpt2[x] < height[v] ? 1 : 0);
        if (e != -1) {
          // Folds x's low points into the parent edge e, keeping the two smallest distinct
          // heights.
          if (lowpt[x] < lowpt[e]) {
            lowpt2[e] = Math.min(lowpt[e], lowpt2[x]);
            lowpt[e] = lowpt[x];
          } else if (lowpt[x] > lowpt[e]) {
            lowpt2[e] = Math.min(lowpt2[e], lowpt[x]);
          } else {
            lowpt2[e] = Math.min(lowpt2[e], lowpt2[x]);
          }
        }
      }
    }

    private boolean test(int v) {
      int e = parentEdge[v];
      List<Integer> edges = out.get(v);
      for (int i = 0; i < edges.size(); i++) {
        int x = edges.get(i);
        // Marks where x's constraints begin; addConstraints pops down to this mark. The mark is
        // null on an empty stack.
        stackBottom[x] = stack.peek();
        if (x == parentEdge[dst[x]]) {
          if (!test(dst[x])) {
            return false;
          }
        } else {
          lowptEdge[x] = x;
          ConflictPair p = new ConflictPair();
          p.right.low = x;
          p.right.high = x;
          stack.push(p);
        }
        if (lowpt[x] < height[v]) {
          // The first edge returning below v sets the parent's lowpt edge; later ones must be
          // merged.
          if (i == 0) {
            lowptEdge[e] = lowptEdge[x];
          } else if (!addConstraints(x, e)) {
            return false;
          }
        }
      }
      // Roots have no parent edge and nothing to pass up.
      if (e != -1) {
        int u = src[e];
        // Back edges that end at the parent u are settled now.
        trimBackEdges(u);
        if (lowpt[e] < height[u]) {
          ConflictPair top = stack.peek();
          int hl = top.left.high;
          int hr = top.right.high;
          // The higher of the top pair's two high edges becomes the reference.
          ref[e] = hl != -1 && (hr == -1 || lowpt[hl] > lowpt[hr]) ? hl : hr;
        }
      }
      return true;
    }

    private boolean addConstraints(int x, int e) {
      ConflictPair p = new ConflictPair();
      do {
        ConflictPair q = stack.pop();
        if (!q.left.empty()) {
          q.swap();
        }
        // Still non-empty after the swap means x's return edges must lie on both sides: not
        // planar.
        if (!q.left.empty()) {
          return false;
        }
        if (lowpt[q.right.low] > lowpt[e]) {
          if (p.right.empty()) {
            p.right.high = q.right.high;
          } else {
            ref[p.right.low] = q.right.high;
          }
          p.right.low = q.right.low;
        } else {
          ref[q.right.low] = lowptEdge[e];
        }
      } while (stack.peek() != stackBottom[x]);
      // Pairs further down that return above x's lowpt must go to the other side of x's edges.
      while (!stack.isEmpty() && (conflicting(stack.peek().left, x) || conflicting(stack.peek().right, x))) {
        ConflictPair q = stack.pop();
        if (conflicting(q.right, x)) {
          q.swap();
        }
        if (conflicting(q.right, x)) {
          return false;
        }
        ref[p.right.low] = q.right.high;
        if (q.right.low != -1) {
          p.right.low = q.right.low;
        }
        if (p.left.empty()) {
          p.left.high = q.left.high;
        } else {
          ref[p.left.low] = q.left.high;
        }
        p.left.low = q.left.low;
      }
      // An empty pair is never pushed.
      if (!p.left.empty() || !p.right.empty()) {
        stack.push(p);
      }
      return true;
    }

    private void trimBackEdges(int u) {
      // Pairs whose lowest return is at u are complete; their left low edge is marked for the left
      // side.
      while (!stack.isEmpty() && lowest(stack.peek()) == height[u]) {
        ConflictPair p = stack.pop();
        if (p.left.low != -1) {
          side[p.left.low] = -1;
        }
      }
      if (!stack.isEmpty()) {
        ConflictPair p = stack.pop();
        // Skips the high edges that end at u along the ref chain.
        while (p.left.high != -1 && dst[p.left.high] == u) {
          p.left.high = ref[p.left.high];
        }
        if (p.left.high == -1 && p.left.low != -1) {
          ref[p.left.low] = p.right.low;
          side[p.left.low] = -1;
          p.left.low = -1;
        }
        while (p.right.high != -1 && dst[p.right.high] == u) {
          p.right.high = ref[p.right.high];
        }
        if (p.right.high == -1 && p.right.low != -1) {
          ref[p.right.low] = p.left.low;
          side[p.right.low] = -1;
          p.right.low = -1;
        }
        stack.push(p);
      }
    }

    private boolean conflicting(Interval i, int b) {
      // Conflicts when the interval's highest edge returns above b.
      return !i.empty() && lowpt[i.high] > lowpt[b];
    }

    private int lowest(ConflictPair p) {
      if (p.left.empty()) {
        return lowpt[p.right.low];
      }
      if (p.right.empty()) {
        return lowpt[p.left.low];
      }
      return Math.min(lowpt[p.left.low], lowpt[p.right.low]);
    }

    private int sign(int e) {
      // The sign resolves the ref chain once; clearing ref stops it from being applied twice.
      if (ref[e] != -1) {
        side[e] = side[e] * sign(ref[e]);
        ref[e] = -1;
      }
      return side[e];
    }

    private void place(int v) {
      for (int x : out.get(v)) {
        int w = dst[x];
        List<Integer> around = rotation.get(w);
        if (x == parentEdge[w]) {
          // The tree edge comes first at the child. Later back edges into v are placed relative to
          // it.
          around.add(0, x);
          leftRef[v] = x;
          rightRef[v] = x;
          place(w);
        } else if (side[x] == 1) {
          // Right-side back edges go just after the right reference, left ones just before the
          // left reference and then become it.
          around.add(around.indexOf(rightRef[w]) + 1, x);
        } else {
          around.add(around.indexOf(leftRef[w]), x);
          leftRef[w] = x;
        }
      }
    }
  }

  private static final class Interval {
    int low = -1;
    int high = -1;

    boolean empty() {
      // Both ends -1: the interval holds no edge.
      return low == -1 && high == -1;
    }
  }

  private static final class ConflictPair {
    Interval left = new Interval();
    Interval right = new Interval();

    void swap() {
      Interval t = left;
      left = right;
      right = t;
    }
  }
}
