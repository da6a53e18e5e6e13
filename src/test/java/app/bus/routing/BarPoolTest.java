/*
 * Checks that BarPool reuses graph elements. A recycled node and its edge leave the graph, and the
 * next obtain calls hand them back, with the reused edge reconnected to its new ends.
 */
package app.bus.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.graph2.Edge;
import app.graph2.Graph;
import app.graph2.Node2;
import org.junit.jupiter.api.Test;

class BarPoolTest {

  @Test
  void recycledNodesAndEdgesAreHandedOutAgainInTheGraph() {
    Graph graph = new Graph();
    BarPool pool = new BarPool(graph);
    Node2 a = pool.obtainPoint();
    Node2 b = pool.obtainPoint();
    Edge ab = pool.obtainBar(a, b);
    Node2 c = pool.obtainPoint();

    // Recycling a node frees its edges first, and both go back to the pool.
    pool.recyclePoint(b);
    assertEquals(2, graph.nodeCount());
    assertEquals(0, graph.edgeCount());

    // The pool returns b, the node recycled last, and then the edge freed with it, now running
    // from c to b.
    Node2 reused = pool.obtainPoint();
    assertSame(b, reused);
    Edge again = pool.obtainBar(c, reused);
    assertSame(ab, again);
    assertSame(c, again.source());
    assertSame(reused, again.target());
    assertEquals(3, graph.nodeCount());
    assertEquals(1, graph.edgeCount());
  }
}
