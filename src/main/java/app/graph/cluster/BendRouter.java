/*
 * Builds, for each node, a list of edge runs with a bend value and a penalty, and stores that list
 * in a node map. setLayout and routeEdges must both be called before assignRoutes. assignRoutes
 * reads the graph, labels and orientations from the layout context and picks each node's start
 * edge through the crossing minimizer. Only marked edges keep their labels. The edges around a
 * node are cut where the label changes, and each run is scored by bendIndex from the orientations
 * of its two end edges.
 */
package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;

/**
 * Groups the edges around each node into runs with a bend count and a
 * penalty.
 */
class BendRouter {
  protected static final int UNSET = -1;
  protected static final int NONE = 0;
  protected static final int ONE = 1;
  protected static final int TWO = 2;
  protected static final int THREE = 3;
  protected Graph graph;
  protected LayoutContext layout;
  protected CrossingMinimizer selector;

  public BendRouter() {
  }

  public void setLayout(LayoutContext ctx) {
    this.layout = ctx;
    graph = ctx.getGraph();
  }

  public void routeEdges(CrossingMinimizer s) {
    selector = s;
  }

  public void assignRoutes(NodeMap routes) {
    // Labels survive only on marked edges, so the runs built below follow marked edges only.
    Edge[] edges = graph.getEdgeArray();
    for (int i = 0; i < edges.length; i++) {
      Edge e = edges[i];
      if (layout.isMarked(e) || layout.labelOf(e) == null) {
        continue;
      }
      layout.clearLabel(e);
    }
    for (NodeIterator nodes = graph.nodeCursor(); nodes.hasNext(); nodes
        .advance()) {
      Node2 node = nodes.current2();
      // The start edge is the node's first outgoing edge, else its first incoming one, else, for a
      // node that needs routing, the first labelled edge the backward cursor meets.
      Edge e = selector.getFirstOutgoing(node);
      Edge prevEdge = selector.getFirstIncoming(node);
      boolean odd = false;
      if (e == null) {
        e = prevEdge;
      }
      if (e == null && layout.needsRouting(node)) {
        Edge firstEdge = null;
        for (EdgeIterator c = node.backwardCursorFrom((Edge) null); c
            .hasNext(); c.advance()) {
          if (layout.labelOf(c.currentEdge()) == null) {
            odd = true;
          } else if (firstEdge == null) {
            firstEdge = c.currentEdge();
          }
        }
        if (firstEdge != null) {
          e = firstEdge;
        }
      }
      Guard offsets = new Guard();
      if (e != null) {
        EdgeIterator c = node.backwardCursorFrom((Edge) null);
        seekEdge(c, e);
        ElementSet sibs = collectPath(c);
        EdgeIterator sc = sibs.newIterator();
        Edge sib = sc.currentEdge();
        sc.advance();
        // collectPath leaves the cursor back on e after one full turn; seeking again makes the
        // first run start there.
        seekEdge(c, e);
        while (sc.hasNext()) {
          Edge prevSib = sib;
          sib = sc.currentEdge();
          OffsetAssigner oc = new OffsetAssigner();
          // Each run takes the cursor's current edge and rewinds up to and including the next
          // boundary. The cursor is not reset, so neighbouring runs share their boundary edge:
          // boundaries e, b, c, f, e give the runs e..b, b..c, c..f and f..e.
          for (oc.addEdge(c.currentEdge());;) {
            c.rewind();
            oc.addEdge(c.currentEdge());
            if (c.currentEdge() == sib) {
              break;
            }
          }
          int bend = bendIndex(prevSib, sib, e);
          oc.setBends(bend);
          // Nodes that need no routing get 5000. Otherwise a bend value of 0 costs 500, and any
          // other value, including -1, costs nothing.
          if (!layout.needsRouting(node)) {
            oc.setPenalty(5000);
          } else if (bend != 0) {
            oc.setPenalty(0);
          } else {
            oc.setPenalty(500);
          }
          offsets.add(oc);
          sc.advance();
        }
      }
      // Every node receives a Guard, which is empty when no start edge was found.
      routes.set(node, offsets);
    }
  }

  /**
   * Walks once round from the edge under the cursor, skipping unlabelled edges, and records the
   * first and last edge of each run of equal labels, with the start edge at both ends. Example: a
   * start edge e labelled X, followed by a(X), b(X), c(Y), d(no label), f(Y), gives e, b, c, f, e.
   */
  private ElementSet collectPath(EdgeIterator c) {
    Edge e = c.currentEdge();
    ElementSet sc = new ElementSet();
    sc.add(e);
    c.rewind();
    Edge lastSib = e;
    Edge firstSibling = e;
    for (; c.currentEdge() != e; c.rewind()) {
      Edge prev = c.currentEdge();
      String label = layout.labelOf(prev);
      if (label == null) {
        continue;
      }
      if (!(layout.labelOf(firstSibling).equals(label))) {
        if (lastSib != firstSibling) {
          sc.add(lastSib);
        }
        sc.add(prev);
        firstSibling = prev;
      }
      lastSib = prev;
    }
    if (lastSib != firstSibling) {
      sc.add(lastSib);
    }
    sc.add(e);
    return sc;
  }

  /**
   * Rewinds the cursor until it rests on e, and throws IllegalArgumentException once it comes back
   * round to the edge it started on.
   */
  private void seekEdge(EdgeIterator c, Edge e) {
    Edge search = c.currentEdge();
    do {
      if (c.currentEdge() == e) {
        return;
      }
      c.rewind();
    } while (c.currentEdge() != search);
    throw new IllegalArgumentException("edge is not in EdgeCursor");
  }

  /**
   * indexA starts at -1 and grows by one per step, so it ends one below the step count. Equal
   * orientations give -1, or THREE when b is the start edge; two steps give 1.
   */
  private int bendIndex(Edge a, Edge b, Edge e) {
    NodeOrientation srcA = layout.orientationOf(a);
    NodeOrientation tgtB = layout.orientationOf(b);
    int indexA = UNSET;
    // counts the steps from b's orientation to a's
    for (NodeOrientation b1 = tgtB; srcA != b1; b1 = b1.next(), ++indexA) {
    }
    if (indexA == UNSET && b == e) {
      return THREE;
    }
    return indexA;
  }
}
