package app.graph2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Walks a graph along an Euler path: a walk that takes every edge once, edges taken undirected.
 */
public final class Walker {

  private Walker() {
  }

  /**
   * Appends the edges of an Euler path of the graph to out, in walking order. It starts at a node of
   * odd degree (else at the first node with an edge). When the graph has none (more than two nodes
   * of odd degree, or edges that no walk joins), out is left as it was.
   */
  public static void walk(@Nonnull Graph graph, @Nonnull ElementSet out) {
    Node2[] nodes = graph.getNodeArray();
    Edge[][] incident = new Edge[nodes.length][];
    Node2 start = null;
    Node2 oddStart = null;
    int odd = 0;
    for (Node2 v : nodes) {
      // A set keeps each edge once. A self-loop is then counted 2 in the degree below, since both
      // its ends are at v.
      Set<Edge> edges = new LinkedHashSet<Edge>();
      for (EdgeIterator it = v.edges(); it.ok(); it.advance()) {
        edges.add(it.edge());
      }
      incident[v.getIndex()] = edges.toArray(new Edge[0]);
      int degree = 0;
      for (Edge e : edges) {
        degree += e.isSelfLoop() ? 2 : 1;
      }
      if (degree % 2 == 1) {
        odd++;
        // The first node of odd degree is kept as the start, since an Euler path must begin at
        // one.
        oddStart = oddStart == null ? v : oddStart;
      } else if (degree > 0 && start == null) {
        start = v;
      }
    }
    start = oddStart != null ? oddStart : start;
    // start is null only when no node has an edge.
    if (start == null || odd > 2) {
      return;
    }
    int[] position = new int[nodes.length];
    Set<Edge> used = new HashSet<Edge>();
    Deque<Node2> nodeStack = new ArrayDeque<Node2>();
    Deque<Edge> edgeStack = new ArrayDeque<Edge>();
    List<Edge> trail = new ArrayList<Edge>();
    nodeStack.push(start);
    while (!nodeStack.isEmpty()) {
      Node2 v = nodeStack.peek();
      Edge[] edges = incident[v.getIndex()];
      Edge next = null;
      // position persists for each node, so each incident edge is scanned once over the whole
      // walk.
      while (next == null && position[v.getIndex()] < edges.length) {
        Edge e = edges[position[v.getIndex()]++];
        // add is false for an edge already taken from its other end.
        if (used.add(e)) {
          next = e;
        }
      }
      if (next != null) {
        nodeStack.push(next.opposite(v));
        edgeStack.push(next);
      } else {
        // Dead end: the edge that led here is final, so the trail is built back to front.
        nodeStack.pop();
        if (!edgeStack.isEmpty()) {
          trail.add(edgeStack.pop());
        }
      }
    }
    // Fewer edges mean some lie in a part the start does not reach, so no single walk exists.
    if (trail.size() != graph.edgeCount()) {
      return;
    }
    // Reversed into walking order.
    for (int i = trail.size() - 1; i >= 0; i--) {
      out.add(trail.get(i));
    }
  }
}
