/*
 * Checks that OrthogonalEdgeRouter, with a routing threshold, routes the marked edge with
 * orthogonal bends and then restores the graph's nodes and edges. It also checks that the router
 * throws IllegalStateException when its chain holds no OrthogonalRouterLayouter.
 */
package app.bus.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class OrthogonalEdgeRouterTest {

  private static Node2 node(LayeredGraphImpl g, double cx, double cy) {
    Node2 n = g.createNode();
    g.setSize(n, 30, 30);
    g.setCenter(n, cx, cy);
    return n;
  }

  @Test
  void aLargeGraphIsRoutedInTheAreaAroundTheAffectedEdgeAndComesBackWhole() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = node(g, 0, 0);
    Node2 b = node(g, 150, 100);
    // far1 and far2 lie about 2000 away from a and b, far from the marked edge.
    Node2 far1 = node(g, 2000, 2000);
    Node2 far2 = node(g, 2300, 2000);
    Edge ab = g.createEdge(a, b);
    Edge farEdge = g.createEdge(far1, far2);
    OrthogonalRouterLayouter router = new OrthogonalRouterLayouter();
    router.setScope(RoutingScope.ROUTE_AFFECTED_EDGES);
    g.addDataProvider(router.getSelectionKey(), new DefaultReader() {
      @Override
      public boolean readBoolean(Object edge) {
        return edge == ab;
      }
    });
    OrthogonalEdgeRouter stage = new OrthogonalEdgeRouter(router);
    stage.setRoutingThreshold(4);

    stage.layout(g);

    assertEquals(4, g.nodeCount(), "the border nodes are gone and the far nodes are back");
    assertEquals(2, g.edgeCount());
    // farEdge still belongs to a graph after layout.
    assertTrue(farEdge.getGraph() != null);
    Point[] route = g.getRoute(ab).toArray();
    assertTrue(route.length > 2);
    for (int i = 1; i < route.length; i++) {
      assertTrue(Math.abs(route[i - 1].x - route[i].x) < 1e-6 || Math.abs(route[i - 1].y - route[i].y) < 1e-6);
    }
  }

  @Test
  void withoutAnOrthogonalRouterInItsChainTheStageRefuses() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    // A chain of a Collector over null holds no OrthogonalRouterLayouter, so layout throws even on
    // an empty graph.
    OrthogonalEdgeRouter stage = new OrthogonalEdgeRouter(new Collector(null));
    assertThrows(IllegalStateException.class, () -> stage.layout(g));
  }
}
