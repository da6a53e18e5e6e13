package app.bus.routing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.PointPath;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class ChannelEdgeRouterTest {

  @Test
  void pathAsNeededReroutesOnlyTheEdgesWhosePathIsNotOrthogonal() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    for (Node2 n : new Node2[] {a, b, c}) {
      g.setSize(n, 40, 30);
    }
    g.setCenter(a, 0, 0);
    g.setCenter(b, 200, 150);
    g.setCenter(c, 0, 300);
    Edge ab = g.createEdge(a, b);
    Edge bc = g.createEdge(b, c);
    // ab leaves a at its bottom and enters b at its left side; bc runs slanted between the centers
    Point[] kept = {new Point(0, 15), new Point(0, 150), new Point(180, 150)};
    g.setRoute(ab, new PointPath(kept));
    ChannelEdgeRouter router = new ChannelEdgeRouter();
    router.setRoutingPolicy(RouteMode.PATH_AS_NEEDED);

    router.layout(g);

    assertArrayEquals(kept, g.getRoute(ab).toArray());
    Point[] route = g.getRoute(bc).toArray();
    assertTrue(route.length > 2);
    for (int i = 1; i < route.length; i++) {
      Point p = route[i - 1];
      Point q = route[i];
      assertTrue(Math.abs(p.x - q.x) < 1e-6 || Math.abs(p.y - q.y) < 1e-6, "segment " + p + " " + q);
    }
    // the edges to reroute were swapped in for the run only
    assertTrue(g.getDataProvider(ChannelEdgeRouter.affectedEdgesKey) == null);
  }

  @Test
  void onlyAlwaysAndPathAsNeededArePolicies() {
    assertThrows(IllegalArgumentException.class,
        () -> new ChannelEdgeRouter().setRoutingPolicy(RouteMode.SEGMENTS_AS_NEEDED));
  }
}
