/*
 * Checks that CurveEdgeRouter, with auto-routing and organic end styles, bends edges around a node
 * lying between their ends. It also checks that parallel edges are spaced, that node costs widen
 * the gap, that the affected-edges scope is kept and that an edge turns back on the chosen side.
 * Each test builds a fresh LayeredGraphImpl with 40 by 30 nodes placed by their centers, runs
 * layout once and inspects the control points from getRoute. The enters helper judges clearance by
 * sampling the straight lines between those points, not the drawn curve.
 */
package app.bus.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.Keys;
import app.layout.LayeredGraphImpl;
import app.layout.Link;

import org.junit.jupiter.api.Test;

class CurveEdgeRouterTest {

  /**
   * The node is centered at (cx, cy), so a node at (0, 0) spans x -20 to 20 and y -15 to 15.
   */
  private static Node2 node(LayeredGraphImpl g, double cx, double cy) {
    Node2 n = g.createNode();
    g.setSize(n, 40, 30);
    g.setCenter(n, cx, cy);
    return n;
  }

  private static EdgeRouteSettings autoRouted() {
    // Turns on auto-routing with organic connections at both ends; every test but the last starts
    // from this descriptor.
    EdgeRouteSettings settings = new EdgeRouteSettings();
    settings.setAutoRoute(true);
    settings.setStartConnectionStyle(Link.ORGANIC);
    settings.setEndConnectionStyle(Link.ORGANIC);
    return settings;
  }

  /** Whether a line of the control polygon enters the node's box widened by the margin. */
  private static boolean enters(LayeredGraphImpl g, Point[] route, Node2 n, double margin) {
    // getX and getY give the box's top-left corner, so b at center 150 with margin 9 becomes x 121
    // to 179 and y -24 to 24. Each segment is tested at 101 evenly spaced points, and the strict
    // comparisons let a point on the widened border pass.
    double x0 = g.getX(n) - margin, y0 = g.getY(n) - margin;
    double x1 = g.getX(n) + g.getWidth(n) + margin, y1 = g.getY(n) + g.getHeight(n) + margin;
    for (int i = 1; i < route.length; i++) {
      for (int k = 0; k <= 100; k++) {
        double x = route[i - 1].x + (route[i].x - route[i - 1].x) * k / 100.0;
        double y = route[i - 1].y + (route[i].y - route[i - 1].y) * k / 100.0;
        if (x > x0 && x < x1 && y > y0 && y < y1) {
          return true;
        }
      }
    }
    return false;
  }

  @Test
  void anAutoRoutedEdgeLeavesStraightAndTurnsAroundTheNodeInItsWay() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = node(g, 0, 0);
    Node2 b = node(g, 150, 0);
    Node2 c = node(g, 300, 0);
    Edge ac = g.createEdge(a, c);
    CurveEdgeRouter router = new CurveEdgeRouter();
    router.setDefaultEdgeLayoutDescriptor(autoRouted());

    router.layout(g);

    Point[] route = g.getRoute(ac).toArray();
    // the ends face each other on the borders, with the first and last segment lengths 5 and 15
    assertEquals(20, route[0].x, 1e-6);
    assertEquals(0, route[0].y, 1e-6);
    assertEquals(25, route[1].x, 1e-6);
    assertEquals(265, route[route.length - 2].x, 1e-6);
    assertEquals(280, route[route.length - 1].x, 1e-6);
    // More points than the two ends and their two neighbours means extra points were placed to go
    // round b.
    assertTrue(route.length > 4, "control points around b");
    assertFalse(enters(g, route, b, 9), "keeps the node-to-edge distance from b");
  }

  @Test
  void parallelEdgesThatGoRoundANodeKeepTheEdgeToEdgeAndTheNodeToEdgeDistance() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = node(g, 0, 0);
    Node2 b = node(g, 150, 0);
    Node2 c = node(g, 300, 0);
    // Three edges between the same pair of nodes form one bundle routed round b.
    Edge[] bundle = {g.createEdge(a, c), g.createEdge(a, c), g.createEdge(a, c)};
    CurveEdgeRouter router = new CurveEdgeRouter();
    router.setDefaultEdgeLayoutDescriptor(autoRouted());

    router.layout(g);

    // Neighbouring edges in the bundle are compared point by point, only from index 2 up to length
    // - 3, which leaves out each end and its neighbour; the rest must be exactly 3 apart.
    for (int k = 1; k < bundle.length; k++) {
      Point[] one = g.getRoute(bundle[k - 1]).toArray();
      Point[] two = g.getRoute(bundle[k]).toArray();
      assertEquals(one.length, two.length);
      assertTrue(one.length > 4, "control points around b");
      for (int i = 2; i < one.length - 2; i++) {
        assertEquals(3, one[i].distanceTo(two[i].x, two[i].y), 1e-6, "point " + i);
      }
    }
    // the inner edge of the bundle, too, keeps the node-to-edge distance (10) from b
    for (Edge e : bundle) {
      assertFalse(enters(g, g.getRoute(e).toArray(), b, 10), "edge " + e);
    }
  }

  @Test
  void theNodeCostsWidenTheDistanceKeptFromTheNode() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = node(g, 0, 0);
    Node2 b = node(g, 150, 0);
    Node2 c = node(g, 300, 0);
    Edge ac = g.createEdge(a, c);
    // Only b gets a cost of 20; null is returned for every other node.
    g.addDataProvider(Keys.NODE_COSTS, new DefaultReader() {
      @Override
      public Object read(Object node) {
        return node == b ? 20.0 : null;
      }
    });
    CurveEdgeRouter router = new CurveEdgeRouter();
    router.setDefaultEdgeLayoutDescriptor(autoRouted());

    router.layout(g);

    // With the cost, the route must clear b by 29, against 9 in the first test, which has no
    // costs.
    assertFalse(enters(g, g.getRoute(ac).toArray(), b, 29));
  }

  @Test
  void theAffectedScopeRoutesOnlyTheMarkedEdgesAndKeepsTheOthersBends() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = node(g, 0, 0);
    // The unnamed middle node still blocks the straight line from a to c.
    node(g, 150, 0);
    Node2 c = node(g, 300, 0);
    Edge ac = g.createEdge(a, c);
    Edge ca = g.createEdge(c, a);
    CurveEdgeRouter router = new CurveEdgeRouter();
    router.setDefaultEdgeLayoutDescriptor(autoRouted());
    router.setRoutingScope(RoutingScope.ROUTE_AFFECTED_EDGES);
    // The router's own edge key marks ac alone as affected; ca reads as false.
    g.addDataProvider(router.getEdgeDataProviderKey(), new DefaultReader() {
      @Override
      public boolean readBoolean(Object edge) {
        return edge == ac;
      }
    });
    // Records ca's route before layout so it can be compared with the route afterwards.
    Point[] before = g.getRoute(ca).toArray();

    router.layout(g);

    // ac is routed round the middle node, so it gets more than four points.
    assertTrue(g.getRoute(ac).toArray().length > 4);
    Point[] after = g.getRoute(ca).toArray();
    assertEquals(before.length, after.length);
    assertEquals(before[0].x, after[0].x, 1e-6);
  }

  @Test
  void anEdgeWhoseTargetLiesBehindItsPortSideTurnsBackBesideTheSourceOnTheFlippedSide() {
    // Runs the same layout without and with flipping; the graph and router are rebuilt on each
    // pass.
    for (boolean flipped : new boolean[] {false, true}) {
      LayeredGraphImpl g = new LayeredGraphImpl();
      Node2 a = node(g, 0, 0);
      // c lies 200 to the left of a, behind the port on a's right border.
      Node2 c = node(g, -200, 0);
      Edge ac = g.createEdge(a, c);
      // The source is on a's right border and the target on c's right border, so the edge leaves
      // away from its target and must turn back.
      g.setSourcePoint(ac, new Point(20, 0));
      g.setTargetPoint(ac, new Point(-180, 0));
      EdgeRouteSettings settings = new EdgeRouteSettings();
      settings.setAutoRoute(true);
      settings.setFlipped(flipped);
      CurveEdgeRouter router = new CurveEdgeRouter();
      router.setDefaultEdgeLayoutDescriptor(settings);

      router.layout(g);

      Point[] route = g.getRoute(ac).toArray();
      assertEquals(20, route[0].x, 1e-6);
      assertEquals(-180, route[route.length - 1].x, 1e-6);
      // the turn lies beside a, above it by default and below it when flipped
      Point turn = route[2];
      // With a half height of 15, a turn with y beyond -15 or 15 lies past a's top or bottom
      // border.
      assertTrue(flipped ? turn.y > 15 : turn.y < -15, "turn " + turn);
      // Margin 0 means no sampled point may lie strictly inside a.
      assertFalse(enters(g, route, a, 0));
    }
  }
}
