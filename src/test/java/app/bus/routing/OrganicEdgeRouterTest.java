/*
 * Checks that OrganicEdgeRouter sends an edge round a node lying on the straight line between its
 * ends without moving any node. It also checks that a router built around a null delegate produces
 * the same route as one from the default constructor.
 */
package app.bus.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.Layouter;
import app.layout.LayeredGraphImpl;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class OrganicEdgeRouterTest {

  private static Node2 node(LayeredGraphImpl g, double x, double y, double size) {
    Node2 n = g.createNode();
    g.setSize(n, size, size);
    g.setCenter(n, x, y);
    return n;
  }

  /** Whether the segment from p to q passes through the box, sampled finely. */
  private static boolean crosses(Point p, Point q, double x, double y, double w, double h) {
    // Takes 201 samples per segment; the strict comparisons let a point on the box border pass.
    for (int i = 0; i <= 200; i++) {
      double px = p.x + (q.x - p.x) * i / 200.0;
      double py = p.y + (q.y - p.y) * i / 200.0;
      if (px > x && px < x + w && py > y && py < y + h) {
        return true;
      }
    }
    return false;
  }

  @Test
  void anEdgeIsRoutedAroundTheNodeInItsWay() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = node(g, 0, 0, 30);
    // obstacle's box is x 120 to 180 and y -30 to 30, the box passed to crosses below.
    Node2 obstacle = node(g, 150, 0, 60);
    Node2 b = node(g, 300, 0, 30);
    Edge e = g.createEdge(a, b);

    new OrganicEdgeRouter().layout(g);

    Point[] route = g.getRoute(e).toArray();
    assertTrue(route.length > 2, Arrays.toString(route));
    for (int i = 1; i < route.length; i++) {
      assertFalse(crosses(route[i - 1], route[i], 120, -30, 60, 60), Arrays.toString(route));
    }
    // the ends stay at the node centers, and the nodes do not move
    assertEquals(0, route[0].x, 1e-6);
    assertEquals(300, route[route.length - 1].x, 1e-6);
    assertEquals(150, g.getCenterX(obstacle), 1e-9);
  }

  @Test
  void aRouterMadeAroundADelegateRoutesLikeTheDefaultOne() {
    Point[][] routes = new Point[2][];
    for (int i = 0; i < 2; i++) {
      LayeredGraphImpl g = new LayeredGraphImpl();
      Node2 a = node(g, 0, 0, 30);
      node(g, 150, 0, 60);
      Edge e = g.createEdge(a, node(g, 300, 0, 30));
      (i == 0 ? new OrganicEdgeRouter() : new OrganicEdgeRouter((Layouter) null)).layout(g);
      routes[i] = g.getRoute(e).toArray();
    }
    // Routes are compared through their string form, so every point's printed coordinates must
    // match.
    assertEquals(Arrays.toString(routes[0]), Arrays.toString(routes[1]));
  }
}
