package app.graph2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class EdgeEnumeratorTest {

  @Test
  void visibleNodesArePairedAcrossInvisibleOnes() {
    Graph g = new Graph();
    Node2 a = g.createNode();
    Node2 x = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    g.createEdge(a, x);
    g.createEdge(x, b);
    g.createEdge(b, a);
    // x is never set, so it counts as invisible and only joins a to b.
    NodeMap visible = g.createNodeMap();
    visible.set(a, true);
    visible.set(b, true);
    visible.set(c, true);
    // Directed: a reaches b through x, b reaches a by its edge; c is joined to nothing.
    ElementSet directed = EdgeEnumerator.enumerate(g, visible, true);
    // a to b through x and b to a directly give two directed pairs.
    assertEquals(2, directed.size());
    assertSame(a, directed.first().source());
    assertSame(b, directed.first().target());
    // Undirected: the pair {a, b} once.
    assertEquals(1, EdgeEnumerator.enumerate(g, visible, false).size());
  }
}
