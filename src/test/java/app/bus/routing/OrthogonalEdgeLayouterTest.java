/*
 * Checks that OrthogonalEdgeLayouter with a search limit routes a grid of edges orthogonally and
 * leaves the node and edge counts and the router's scope as they were.
 */
package app.bus.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.LayeredGraphImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class OrthogonalEdgeLayouterTest {

  @Test
  void aLargeGraphIsRoutedLaneByLaneAndComesBackWhole() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    List<Node2> nodes = new ArrayList<>();
    // Nodes are added column by column, so index k is column k / 3 and row k % 3.
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 3; j++) {
        Node2 n = g.createNode();
        g.setSize(n, 30, 30);
        g.setCenter(n, i * 120, j * 100);
        nodes.add(n);
      }
    }
    List<Edge> edges = new ArrayList<>();
    // This gives eight edges, each joining node k to node k + 4. For example, 0 at (0, 0) joins 4
    // at (120, 100), and 2 at (0, 200) joins 6 at (240, 0).
    for (int k = 0; k + 4 < nodes.size(); k++) {
      edges.add(g.createEdge(nodes.get(k), nodes.get(k + 4)));
    }
    OrthogonalRouterLayouter router = new OrthogonalRouterLayouter();
    OrthogonalEdgeLayouter layouter = new OrthogonalEdgeLayouter(router);
    layouter.setSearchLimit(8);

    layouter.layout(g);

    assertEquals(12, g.nodeCount());
    assertEquals(edges.size(), g.edgeCount());
    assertEquals(RoutingScope.ROUTE_ALL_EDGES, router.getScope());
    for (Edge e : edges) {
      Point[] route = g.getRoute(e).toArray();
      for (int i = 1; i < route.length; i++) {
        assertTrue(Math.abs(route[i - 1].x - route[i].x) < 1e-6 || Math.abs(route[i - 1].y - route[i].y) < 1e-6,
            Arrays.toString(route));
      }
    }
  }
}
