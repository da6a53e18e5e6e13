/*
 * Checks ConnectorRouter on two or three 40 by 30 nodes. Routes must be orthogonal with ends on
 * node borders, and ends must leave through the sides of given port candidates. A vertical
 * monotonic restriction keeps y from decreasing. With the grid on, bends lie on grid lines through
 * the grid origin. Invalid settings throw, and with an affected-edges provider only the marked
 * edge is routed.
 */
package app.bus.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.Attribute;
import app.layout.Compass;
import app.layout.Keys;
import app.layout.LayeredGraphImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConnectorRouterTest {

  /**
   * Copies the route's points into a list for size checks, indexing and sublists.
   */
  private static List<Point> points(LayeredGraphImpl g, Edge e) {
    List<Point> result = new ArrayList<>();
    for (Point p : g.getRoute(e).toArray()) {
      result.add(p);
    }
    return result;
  }

  /**
   * Fails unless the route has at least two points and each segment is horizontal or vertical
   * within 1e-6.
   */
  private static void assertOrthogonal(List<Point> route) {
    assertTrue(route.size() >= 2, "route " + route);
    for (int i = 1; i < route.size(); i++) {
      Point a = route.get(i - 1);
      Point b = route.get(i);
      assertTrue(Math.abs(a.x - b.x) < 1e-6 || Math.abs(a.y - b.y) < 1e-6, "segment " + a + " " + b);
    }
  }

  @Test
  void edgesAreRoutedOrthogonallyBetweenTheNodeSides() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    g.setSize(a, 40, 30);
    g.setSize(b, 40, 30);
    g.setSize(c, 40, 30);
    // Edge ab must go 200 right and 150 down, and bc 200 left and 150 down, so neither can be a
    // single straight segment.
    g.setCenter(a, 0, 0);
    g.setCenter(b, 200, 150);
    g.setCenter(c, 0, 300);
    Edge ab = g.createEdge(a, b);
    Edge bc = g.createEdge(b, c);

    new ConnectorRouter().layout(g);

    for (Edge e : new Edge[] {ab, bc}) {
      List<Point> route = points(g, e);
      assertOrthogonal(route);
      // an end point lies on the border of its node
      Point s = route.get(0);
      Point t = route.get(route.size() - 1);
      assertTrue(onBorder(g, e.source(), s), "source " + s);
      assertTrue(onBorder(g, e.target(), t), "target " + t);
    }
  }

  /**
   * True when p is inside n's bounds, widened by 1e-6, and on one of its four border lines.
   */
  private static boolean onBorder(LayeredGraphImpl g, Node2 n, Point p) {
    double x = g.getX(n), y = g.getY(n), w = g.getWidth(n), h = g.getHeight(n);
    boolean inX = p.x >= x - 1e-6 && p.x <= x + w + 1e-6;
    boolean inY = p.y >= y - 1e-6 && p.y <= y + h + 1e-6;
    return inX && inY && (Math.abs(p.x - x) < 1e-6 || Math.abs(p.x - x - w) < 1e-6
        || Math.abs(p.y - y) < 1e-6 || Math.abs(p.y - y - h) < 1e-6);
  }

  @Test
  void theEndsLeaveThroughTheSidesOfTheirPortCandidates() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setSize(a, 40, 30);
    g.setSize(b, 40, 30);
    g.setCenter(a, 0, 0);
    g.setCenter(b, 200, 150);
    Edge ab = g.createEdge(a, b);
    // The same candidate list is returned for every edge: source ends on the south side and target
    // ends on the west side.
    g.addDataProvider(Keys.SOURCE_PORT_KEY, candidates(Compass.SOUTH));
    g.addDataProvider(Keys.TARGET_PORT_KEY, candidates(Compass.WEST));

    new ConnectorRouter().layout(g);

    List<Point> route = points(g, ab);
    assertOrthogonal(route);
    // south side of a (y grows downwards: its bottom is at 15), west side of b (its left is at 180)
    assertEquals(15, route.get(0).y, 1e-6);
    assertEquals(180, route.get(route.size() - 1).x, 1e-6);
  }

  /**
   * Returns a provider whose read gives a one-element list with a candidate on the given side,
   * whatever edge is asked for.
   */
  private static DefaultReader candidates(Compass side) {
    return new DefaultReader() {
      @Override
      public Object read(Object edge) {
        return Collections.singletonList(Attribute.create(side));
      }
    };
  }

  @Test
  void aVerticalRestrictionGivesRoutesThatRunOneWayInY() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setSize(a, 40, 30);
    g.setSize(b, 40, 30);
    g.setCenter(a, 0, 0);
    g.setCenter(b, 200, 150);
    Edge ab = g.createEdge(a, b);
    ConnectorRouter router = new ConnectorRouter();
    // The test expects y never to decrease along the route, which works here because b lies 150
    // below a.
    router.setMonotonicPathRestriction(Owner.VERTICAL);

    router.layout(g);

    List<Point> route = points(g, ab);
    assertOrthogonal(route);
    for (int i = 1; i < route.size(); i++) {
      assertTrue(route.get(i).y >= route.get(i - 1).y - 1e-6, "route " + route);
    }
    // it leaves a through its bottom and enters b through its top
    assertEquals(15, route.get(0).y, 1e-6);
    // b's top is its center y of 150 minus half its height of 15, which gives 135.
    assertEquals(135, route.get(route.size() - 1).y, 1e-6);
  }

  @Test
  void withTheGridOnTheBendsLieOnTheGridLinesThroughItsOrigin() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    g.setSize(a, 40, 30);
    g.setSize(b, 40, 30);
    g.setSize(c, 40, 30);
    // The centers are off the grid, so the bends land on grid lines only if the router places them
    // there.
    g.setCenter(a, 3, 7);
    g.setCenter(b, 216, 157);
    g.setCenter(c, 11, 301);
    Edge ab = g.createEdge(a, b);
    Edge bc = g.createEdge(b, c);
    ConnectorRouter router = new ConnectorRouter();
    router.setGridEnabled(true);
    router.setGridSpacing(10);
    // With spacing 10 and origin (5, 5), grid lines are at coordinates that leave 5 when taken mod
    // 10. floorMod keeps negative values on the same rule, so -15 gives 5.
    router.setGridOrigin(new Point(5, 5));

    router.layout(g);

    for (Edge e : new Edge[] {ab, bc}) {
      List<Point> route = points(g, e);
      assertOrthogonal(route);
      assertTrue(route.size() > 2, "route " + route);
      // Only inner points are checked, because the end points lie on node borders off the grid;
      // a's bottom, for example, is at 7 + 15 = 22.
      for (Point p : route.subList(1, route.size() - 1)) {
        assertEquals(5, Math.floorMod(Math.round(p.x), 10), "bend " + p);
        assertEquals(5, Math.floorMod(Math.round(p.y), 10), "bend " + p);
      }
    }
  }

  @Test
  void negativeCostsAndDistancesAreRefused() {
    ConnectorRouter router = new ConnectorRouter();
    assertThrows(IllegalArgumentException.class, () -> router.setMinDistance(-1));
    assertThrows(IllegalArgumentException.class, () -> router.setBendCost(-1));
    // A spacing of 1 is refused, as are the negative distance and cost.
    assertThrows(IllegalArgumentException.class, () -> router.setGridSpacing(1));
  }

  @Test
  void onlyTheMarkedEdgesAreRouted() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setSize(a, 40, 30);
    g.setSize(b, 40, 30);
    g.setCenter(a, 0, 0);
    g.setCenter(b, 200, 150);
    Edge marked = g.createEdge(a, b);
    Edge kept = g.createEdge(b, a);
    // Only the edge from a to b reads true under affectedEdgesDpKey; the reverse edge from b to a
    // is not marked.
    g.addDataProvider(ConnectorRouter.affectedEdgesDpKey, new DefaultReader() {
      @Override
      public boolean readBoolean(Object edge) {
        return edge == marked;
      }
    });

    new ConnectorRouter().layout(g);

    assertOrthogonal(points(g, marked));
    assertTrue(points(g, marked).size() > 2);
    // the other edge keeps its straight line between the centers
    assertEquals(2, points(g, kept).size());
  }
}
