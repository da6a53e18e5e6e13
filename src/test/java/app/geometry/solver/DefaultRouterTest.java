/*
 * Routes edges with DefaultRouter on a small graph where a larger node stands between each pair of
 * endpoints. The test checks that only the edges chosen by the passed Reader get new routes, and
 * that the provider the caller registered under affectedEdgesKey is still the one found
 * afterwards.
 */
package app.geometry.solver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.bus.routing.OrganicEdgeRouter;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Reader;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class DefaultRouterTest {

  /**
   * Makes a square node of the given side, centered on (x, y).
   */
  private static Node2 node(LayeredGraphImpl g, double x, double y, double size) {
    Node2 n = g.createNode();
    g.setSize(n, size, size);
    g.setCenter(n, x, y);
    return n;
  }

  @Test
  void theGivenEdgesAreRoutedOrganicallyAndTheCallersMarksComeBack() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = node(g, 0, 0, 30);
    // This 60-wide node at (150, 0) blocks the straight line from a to b.
    node(g, 150, 0, 60);
    Node2 b = node(g, 300, 0, 30);
    Node2 c = node(g, 0, 150, 30);
    Node2 d = node(g, 300, 150, 30);
    node(g, 150, 150, 60);
    Edge ab = g.createEdge(a, b);
    Edge cd = g.createEdge(c, d);
    // It marks every edge and is registered only so the test can check that the same object is
    // still there after routing.
    Reader callers = new DefaultReader() {
      @Override
      public boolean readBoolean(Object edge) {
        return true;
      }
    };
    g.addDataProvider(OrganicEdgeRouter.affectedEdgesKey, callers);

    new DefaultRouter().routeEdge(new StyleOptions(g, (byte) 0), new DefaultReader() {
      @Override
      public boolean readBoolean(Object edge) {
        // Only ab is selected for routing.
        return edge == ab;
      }
    });

    assertTrue(g.getRoute(ab).toArray().length > 2, "the given edge goes around the node in its way");
    // cd also has a node in its way at (150, 150), yet it keeps its two-point straight route.
    assertEquals(2, g.getRoute(cd).toArray().length, "the other edge is not touched");
    assertSame(callers, g.getDataProvider(OrganicEdgeRouter.affectedEdgesKey));
  }
}
