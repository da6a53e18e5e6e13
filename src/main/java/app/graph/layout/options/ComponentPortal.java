package app.graph.layout.options;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Graphs;
import app.graph2.Key;
import app.graph2.Node2;
import app.graph2.NodeList2;
import app.graph2.Reader;
import app.graph2.TypeKey;
import app.layout.Graph;
import app.layout.GraphUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A tree layout that picks its root by a {@link RootMode}: a node without incoming edges, the
 * center of the tree (least eccentricity), its weighted center (the node whose largest remaining
 * part is smallest) or the node that {@link #PORTAL_KEY} selects. For the run, the edges are taken
 * undirected: a spanning forest is grown from the root, the edges off it are hidden and the tree
 * edges that point toward the root are reversed; the children of each node are placed in a row
 * below it ({@link SpacedPlacer}).
 */
public class ComponentPortal extends Layout {

  /** Data key of the node reader that selects the root for {@link RootMode#SELECTED_ROOT}. */
  @Nonnull
  public static final TypeKey<Boolean> PORTAL_KEY =
      new TypeKey<Boolean>(Boolean.class, ComponentPortal.class, "ComponentPortal", "SelectedRootDpKey");

  /** Data key of the edge reader that marks the edges the edge bundler routes straight. */
  @Nonnull
  public static final Key<Boolean> BUNDLE_ENABLED =
      new Key<Boolean>(Boolean.class, ComponentPortal.class, "BundleEnabled");

  private RootMode rootMode = RootMode.DIRECTED_ROOT;

  private final SpacedPlacer placer = new SpacedPlacer();

  public ComponentPortal() {
    // The spaced placer is the core layouter, which is why the spacing setters forward to it.
    setCoreLayouter(placer);
  }

  @Nonnull
  public RootMode getRootMode() {
    return rootMode;
  }

  public void setRootMode(@Nonnull RootMode rootMode) {
    this.rootMode = rootMode;
  }

  /** The gap between neighbouring children. */
  public void setHorizontalSpacing(int spacing) {
    placer.setHorizontalSpacing(spacing);
  }

  /** The gap between a node and the row of its children. */
  public void setVerticalSpacing(int spacing) {
    placer.setVerticalSpacing(spacing);
  }

  @Override
  protected void doLayout(@Nonnull Graph graph) {
    // An empty graph would leave findRoot with no node to return, and the walk below would start
    // from null.
    if (graph.nodeCount() == 0) {
      return;
    }
    Node2[] nodes = graph.getNodeArray();
    Edge[] edges = graph.getEdgeArray();
    boolean[] reached = new boolean[nodes.length];
    boolean[] inTree = new boolean[edges.length];
    List<Edge> reversed = new ArrayList<Edge>();
    List<Node2> starts = new ArrayList<Node2>();
    // The root goes first, so its component is grown from it. Every other node starts the
    // component it lies in, unless an earlier walk already reached it.
    starts.add(findRoot(graph));
    for (Node2 v : nodes) {
      starts.add(v);
    }
    for (Node2 start : starts) {
      if (reached[start.getIndex()]) {
        continue;
      }
      reached[start.getIndex()] = true;
      NodeList2 queue = new NodeList2(start);
      while (!queue.isEmpty()) {
        Node2 v = queue.head2();
        // Incoming and outgoing edges are walked alike, so the tree ignores edge direction.
        for (EdgeIterator it = v.edges(); it.ok(); it.advance()) {
          Edge e = it.currentEdge();
          Node2 w = e.opposite(v);
          // An edge to a node that is already reached stays off the tree and is hidden below. This
          // covers self-loops, parallel edges and cycle-closing edges.
          if (!reached[w.getIndex()]) {
            reached[w.getIndex()] = true;
            inTree[e.getIndex()] = true;
            // The tree edge was walked against its direction, so it points toward the root.
            // Reversing it makes every tree edge point away from the root.
            if (e.target() != w) {
              reversed.add(e);
            }
            queue.add(w);
          }
        }
      }
    }
    List<Edge> hidden = new ArrayList<Edge>();
    for (Edge e : edges) {
      if (!inTree[e.getIndex()]) {
        hidden.add(e);
      }
    }
    for (Edge e : hidden) {
      graph.hideEdge(e);
    }
    for (Edge e : reversed) {
      graph.reverseEdge(e);
    }
    // The finally restores the graph even when the layout throws. Reversed edges are turned back,
    // and their bends are reversed so that they run from the restored source. Only then are the
    // hidden edges shown again.
    try {
      super.doLayout(graph);
    } finally {
      for (Edge e : reversed) {
        graph.reverseEdge(e);
        GraphUtils.reverseEdgeLayout(graph.getPointList(e));
      }
      for (Edge e : hidden) {
        graph.unhideEdge(e);
      }
    }
  }

  /** The root that the root mode picks. */
  @Nonnull
  private Node2 findRoot(@Nonnull Graph graph) {
    Node2[] nodes = graph.getNodeArray();
    switch (rootMode) {
      case SELECTED_ROOT:
        Reader selected = graph.getDataProvider(PORTAL_KEY);
        if (selected != null) {
          for (Node2 v : nodes) {
            if (selected.readBoolean(v)) {
              return v;
            }
          }
        }
        // With no reader or no marked node, the root is found as in the default mode.
        break;
      case CENTER_ROOT:
      case WEIGHTED_CENTER_ROOT:
        Node2 best = null;
        int bestValue = Integer.MAX_VALUE;
        for (Node2 v : nodes) {
          // With strict less-than, a tie keeps the earlier node in array order.
          int value = rootMode == RootMode.CENTER_ROOT ? eccentricity(graph, v) : largestPart(graph, v);
          if (value < bestValue) {
            best = v;
            bestValue = value;
          }
        }
        // Null only when there are no nodes, which doLayout rules out.
        return best;
      default:
        break;
    }
    return Graphs.findRoot(graph);
  }

  /** The most hops from v to a node it reaches, edges taken undirected. */
  private static int eccentricity(Graph graph, Node2 v) {
    int[] hops = new int[graph.nodeCount()];
    java.util.Arrays.fill(hops, -1);
    // Nodes outside v's component stay at -1 and never raise the maximum.
    walk(v, hops);
    int max = 0;
    for (int h : hops) {
      max = Math.max(max, h);
    }
    return max;
  }

  /** The most nodes of one part that is left of v's component when v is taken out. */
  private static int largestPart(Graph graph, Node2 v) {
    int[] seen = new int[graph.nodeCount()];
    java.util.Arrays.fill(seen, -1);
    // v is marked first so that no walk crosses it. Each unseen neighbour then starts a new part.
    // For a star of v and three leaves the result is 1.
    seen[v.getIndex()] = 0;
    int largest = 0;
    for (EdgeIterator it = v.edges(); it.ok(); it.advance()) {
      Node2 w = it.currentEdge().opposite(v);
      if (seen[w.getIndex()] == -1) {
        largest = Math.max(largest, walk(w, seen));
      }
    }
    return largest;
  }

  /**
   * Breadth-first from start over the nodes still at -1 in hops, writing their hops from start;
   * returns how many nodes it reached.
   */
  private static int walk(Node2 start, int[] hops) {
    // The start gets 0 even when the caller pre-set it, and the count includes it.
    hops[start.getIndex()] = 0;
    int count = 1;
    NodeList2 queue = new NodeList2(start);
    while (!queue.isEmpty()) {
      Node2 u = queue.head2();
      for (EdgeIterator it = u.edges(); it.ok(); it.advance()) {
        Node2 w = it.currentEdge().opposite(u);
        // Only nodes still at -1 are visited, so a node marked before the walk acts as a barrier.
        if (hops[w.getIndex()] == -1) {
          hops[w.getIndex()] = hops[u.getIndex()] + 1;
          count++;
          queue.add(w);
        }
      }
    }
    return count;
  }
}
