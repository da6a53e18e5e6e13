/*
 * Checks that ProgressMonitor reorders a graph's nodes and edges by the comparables its two data
 * providers give, and fails with IllegalStateException when only the node comparables are
 * registered.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;

import java.util.Map;

import org.junit.jupiter.api.Test;

class NormalizeOrderTest {

  private static DefaultReader of(Map<Object, Comparable> values) {
    return new DefaultReader() {
      @Override
      public Object read(Object key) {
        return values.get(key);
      }
    };
  }

  @Test
  void elementsEndUpInTheOrderOfTheirComparables() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    Edge ab = g.createEdge(a, b);
    Edge ac = g.createEdge(a, c);
    // a 2, b 3, c 1 give node order c, a, b; ac 1 before ab 2 also makes ac a's first out edge.
    g.addDataProvider(ProgressMonitor.NODE_COMPARABLE_DP_KEY, of(Map.of(a, 2, b, 3, c, 1)));
    g.addDataProvider(ProgressMonitor.EDGE_COMPARABLE_DP_KEY, of(Map.of(ab, 2, ac, 1)));
    new ProgressMonitor().layout(g);
    assertArrayEquals(new Node2[] {c, a, b}, g.getNodeArray());
    assertArrayEquals(new Edge[] {ac, ab}, g.getEdgeArray());
    assertSame(ac, a.firstOutEdge());
  }

  @Test
  void bothComparablesMustBeGiven() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    // Only the node key is registered, so the edge comparables are missing.
    g.addDataProvider(ProgressMonitor.NODE_COMPARABLE_DP_KEY, of(Map.of()));
    assertThrows(IllegalStateException.class, () -> new ProgressMonitor().layout(g));
  }
}
