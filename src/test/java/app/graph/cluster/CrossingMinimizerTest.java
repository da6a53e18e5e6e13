/*
 * Checks two kinds of per-edge bookkeeping in the cluster package. The first test gives an edge
 * and its reverse a level and makes them the first outgoing and first incoming edges at their
 * ends. It then splits the edge in the diagram and checks that the pieces carry that data on. The
 * second test gives a RankedSelector a classifier that marks one edge, and checks that the
 * traversal starts with the marked edge's source.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.graph2.Edge;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.NodeList2;
import app.graph2.Reader;
import org.junit.jupiter.api.Test;

class CrossingMinimizerTest {

  @Test
  void aSplitEdgeHandsItsSideAndFirstEdgesToThePieces() {
    Graph g = new Graph();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Edge e = g.createEdge(a, b);
    Diagram d = new Diagram(g);
    // The reverse of e is looked up below, so reverse edges must exist before the sides are set.
    d.createReverseEdges();
    CrossingMinimizer sides = new CrossingMinimizer(d);
    sides.setLevel(e, CrossingMinimizer.FIRST);
    sides.setLevel(d.getReverse(e), CrossingMinimizer.SECOND);
    sides.setFirstOutgoing(a, e);
    sides.setFirstIncoming(b, d.getReverse(e));

    Node2 middle = d.splitEdge(e);

    // Which of middle's out-edges leads on to b is not fixed by the split, so the piece is picked
    // by its target.
    Edge second = middle.firstOutEdge().target() == b ? middle.firstOutEdge() : middle.lastOutEdge();
    assertEquals(CrossingMinimizer.FIRST, sides.getLevel(second));
    assertEquals(CrossingMinimizer.SECOND, sides.getLevel(d.getReverse(second)));
    assertSame(a, sides.getFirstOutgoing(a).source());
    assertSame(middle, sides.getFirstOutgoing(a).target());
    assertSame(d.getReverse(second), sides.getFirstIncoming(b));
    // The piece toward b is expected at index 1 in the index function built from the minimizer's
    // state.
    assertEquals(1, sides.createIndexFunction().getInt(second));
  }

  @Test
  void theRankedSelectorHoldsANodeBackUntilItsMarkedSourcesAreTaken() {
    Graph g = new Graph();
    Node2 leaf = g.createNode();
    Node2 hub = g.createNode();
    Node2 other = g.createNode();
    Edge held = g.createEdge(hub, leaf);
    g.createEdge(hub, other);
    g.createEdge(other, leaf);
    // The classifier reads 1 only for the hub-to-leaf edge and 0 for every other key, so held is
    // the one marked edge.
    Reader marks = new app.graph2.DefaultReader() {
      @Override
      public int readInt(Object key) {
        return key == held ? 1 : 0;
      }
    };
    RankedSelector selector = new RankedSelector();
    selector.setEdgeClassifier(marks);
    selector.prepare(g);
    NodeList2 order = new NodeList2();

    selector.traverse(order);

    // all have degree 2: the plain order takes the leaf first, the selector makes it wait for the hub
    assertSame(hub, order.first());
    assertEquals(3, order.size());
  }
}
