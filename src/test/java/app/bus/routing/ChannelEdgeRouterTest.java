/*
 * Checks ChannelEdgeRouter with the PATH_AS_NEEDED policy, under which an existing route is either
 * kept or rerouted. Rerouted routes include a slanted route, a route through another node, a route
 * that leaves off its fixed port side, and a route with inner segments off the first router's
 * grid. Kept routes include an orthogonal route and one inside the group node of both its ends.
 * SEGMENTS_AS_NEEDED is refused as a policy.
 */
package app.bus.routing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.LineSegment;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.PointPath;
import app.layout.Compass;
import app.layout.EdgeLabel;
import app.layout.GroupingDataKeys;
import app.layout.Keys;
import app.layout.LayeredGraphImpl;

import java.util.Arrays;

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

    // The orthogonal route of ab is kept point for point, while bc gains bends and only horizontal
    // or vertical segments.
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
  void anOrthogonalPathIsReroutedWhenItCrossesANodeOrLeavesOffItsPortSide() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    Node2 d = g.createNode();
    for (Node2 n : new Node2[] {a, b, c, d}) {
      g.setSize(n, 40, 30);
    }
    g.setCenter(a, 0, 0);
    g.setCenter(b, 300, 0);
    g.setCenter(c, 150, 0);
    g.setCenter(d, 0, 200);
    // ab runs straight through c; ad leaves a at its bottom, but its fixed source port is on top
    Point[] through = {new Point(20, 0), new Point(280, 0)};
    Point[] down = {new Point(0, 15), new Point(0, 185)};
    Edge ab = g.createEdge(a, b);
    Edge ad = g.createEdge(a, d);
    g.setRoute(ab, new PointPath(through));
    g.setRoute(ad, new PointPath(down));
    // Only ad gets a source port constraint, on the north side; every other edge reads null.
    g.addDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        return edge == ad ? EdgeLabel.create(Compass.NORTH, true) : null;
      }
    });
    ChannelEdgeRouter router = new ChannelEdgeRouter();
    router.setRoutingPolicy(RouteMode.PATH_AS_NEEDED);

    router.layout(g);

    Point[] routeAb = g.getRoute(ab).toArray();
    for (int i = 1; i < routeAb.length; i++) {
      // Every segment of the new route for ab must miss c's bounds.
      assertFalse(new LineSegment(routeAb[i - 1], routeAb[i]).overlapsRect(g.getBounds(c)), "ab crosses c");
    }
    // The old route for ad leaves a downward, away from its north port, so it must not survive
    // unchanged.
    assertFalse(Arrays.equals(down, g.getRoute(ad).toArray()), "ad is kept");
  }

  @Test
  void onTheFirstRoutersGridOnlyPathsWithInnerSegmentsOffTheGridAreRerouted() {
    // The loop runs once with the middle segment at y = 100, which is on the 10-unit grid, and
    // once at y = 105, which is off it. Only the first route is expected to be kept.
    for (double y : new double[] {100, 105}) {
      LayeredGraphImpl g = new LayeredGraphImpl();
      Node2 a = g.createNode();
      Node2 b = g.createNode();
      g.setSize(a, 40, 30);
      g.setSize(b, 40, 30);
      g.setCenter(a, 0, 0);
      g.setCenter(b, 200, 200);
      Edge ab = g.createEdge(a, b);
      // The inner bends sit at x 0 and 200, multiples of 10, so the middle y alone decides whether
      // the inner segments lie on the grid.
      Point[] path = {new Point(0, 15), new Point(0, y), new Point(200, y), new Point(200, 185)};
      g.setRoute(ab, new PointPath(path));
      ChannelEdgeRouter router = new ChannelEdgeRouter();
      // The first router is cast to ConnectorRouter so its grid can be turned on; the test expects
      // PATH_AS_NEEDED to judge paths by that grid.
      ConnectorRouter pattern = (ConnectorRouter) router.getFirstRouter();
      pattern.setGridEnabled(true);
      pattern.setGridSpacing(10);
      router.setRoutingPolicy(RouteMode.PATH_AS_NEEDED);

      router.layout(g);

      assertEquals(y == 100, Arrays.equals(path, g.getRoute(ab).toArray()), "y " + y + ": " + g.getRoute(ab));
    }
  }

  @Test
  void aPathInsideTheGroupNodeOfBothItsEndsIsKept() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 group = g.createNode();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setSize(group, 400, 300);
    g.setCenter(group, 200, 150);
    g.setSize(a, 40, 30);
    g.setSize(b, 40, 30);
    g.setCenter(a, 100, 100);
    g.setCenter(b, 300, 100);
    Edge ab = g.createEdge(a, b);
    Point[] path = {new Point(100, 115), new Point(100, 200), new Point(300, 200), new Point(300, 115)};
    g.setRoute(ab, new PointPath(path));
    // Only the node named group reads as a group. It spans 0 to 400 by 0 to 300, which holds both
    // a and b and the path's low run at y = 200.
    g.addDataProvider(GroupingDataKeys.GROUP_KEY, new DefaultReader() {
      @Override
      public boolean readBoolean(Object node) {
        return node == group;
      }
    });
    ChannelEdgeRouter router = new ChannelEdgeRouter();
    router.setRoutingPolicy(RouteMode.PATH_AS_NEEDED);

    router.layout(g);

    assertArrayEquals(path, g.getRoute(ab).toArray());
  }

  @Test
  void onlyAlwaysAndPathAsNeededArePolicies() {
    assertThrows(IllegalArgumentException.class,
        () -> new ChannelEdgeRouter().setRoutingPolicy(RouteMode.SEGMENTS_AS_NEEDED));
  }
}
