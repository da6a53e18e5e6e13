/*
 * Checks OrthogonalRouterLayouter on small graphs of 40 by 30 nodes placed by their centers. It
 * covers axis-parallel routes that avoid nodes, a later edge taking the side where it crosses no
 * other edge, and the affected-edges scope with its required selection provider. It also covers
 * port constraints with fixed port candidates, and a self-loop spaced from the node corner. The
 * crosses helper compares each segment's bounding box with the node box, which for horizontal and
 * vertical segments is the same as the segment running through the node.
 */
package app.bus.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.Attribute;
import app.layout.Compass;
import app.layout.EdgeLabel;
import app.layout.Keys;
import app.layout.LayeredGraphImpl;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class OrthogonalRouterLayouterTest {

  private static Node2 node(LayeredGraphImpl g, double cx, double cy) {
    Node2 n = g.createNode();
    g.setSize(n, 40, 30);
    g.setCenter(n, cx, cy);
    return n;
  }

  /** Whether a segment of the route passes through the inside of the node. */
  private static boolean crosses(LayeredGraphImpl g, Point[] route, Node2 n) {
    // The comparisons are strict, so a segment lying on the node border does not count.
    for (int i = 1; i < route.length; i++) {
      double minX = Math.min(route[i - 1].x, route[i].x), maxX = Math.max(route[i - 1].x, route[i].x);
      double minY = Math.min(route[i - 1].y, route[i].y), maxY = Math.max(route[i - 1].y, route[i].y);
      if (maxX > g.getX(n) && minX < g.getX(n) + g.getWidth(n)
          && maxY > g.getY(n) && minY < g.getY(n) + g.getHeight(n)) {
        return true;
      }
    }
    return false;
  }

  @Test
  void edgesAreRoutedOrthogonallyAroundTheNodesBetweenTheirEnds() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = node(g, 0, 0);
    // obstacle sits on the straight line from a to b.
    Node2 obstacle = node(g, 150, 0);
    Node2 b = node(g, 300, 0);
    Edge ab = g.createEdge(a, b);

    new OrthogonalRouterLayouter().layout(g);

    Point[] route = g.getRoute(ab).toArray();
    assertTrue(route.length > 2, "bends around the obstacle");
    for (int i = 1; i < route.length; i++) {
      assertTrue(Math.abs(route[i - 1].x - route[i].x) < 1e-6 || Math.abs(route[i - 1].y - route[i].y) < 1e-6);
    }
    assertFalse(crosses(g, route, obstacle));
    assertFalse(crosses(g, route, a));
    assertFalse(crosses(g, route, b));
  }

  @Test
  void aLaterEdgeGoesAroundANodeOnTheSideWhereItCrossesNoEdge() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    // a spans x -20 to 20 and y 135 to 165, so the vertical line x 0 from c at y 100 to d at y 300
    // would run through it.
    Node2 a = node(g, 0, 150);
    Edge ab = g.createEdge(a, node(g, 200, 150));
    Edge cd = g.createEdge(node(g, 0, 100), node(g, 0, 300));

    new OrthogonalRouterLayouter().layout(g);

    // ab runs straight east from a; cd passes a on its west side, where it does not cross ab
    assertEquals(2, g.getRoute(ab).toArray().length);
    for (Point p : g.getRoute(cd).toArray()) {
      assertTrue(p.x <= 0, "west of a: " + p);
    }
  }

  @Test
  void theAffectedScopeRoutesOnlyTheMarkedEdgesAndNeedsTheirMarks() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = node(g, 0, 0);
    Node2 b = node(g, 200, 100);
    Node2 c = node(g, 0, 200);
    Edge ab = g.createEdge(a, b);
    Edge bc = g.createEdge(b, c);
    OrthogonalRouterLayouter router = new OrthogonalRouterLayouter();
    router.setScope(RoutingScope.ROUTE_AFFECTED_EDGES);
    // Under the affected-edges scope, layout without a selection provider throws.
    assertThrows(IllegalStateException.class, () -> router.layout(g));

    g.addDataProvider(router.getSelectionKey(), new DefaultReader() {
      @Override
      public boolean readBoolean(Object edge) {
        return edge == ab;
      }
    });
    router.layout(g);

    assertTrue(g.getRoute(ab).toArray().length > 2, "the marked edge is routed with bends");
    // bc was not marked, so its route keeps just two points.
    assertEquals(2, g.getRoute(bc).toArray().length, "the other edge keeps its straight line");
    assertEquals(RoutingScope.ROUTE_AFFECTED_EDGES, router.getScope());
  }

  @Test
  void theEndsLeaveThroughTheSidesThatTheirConstraintAndCandidatesAllow() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = node(g, 0, 0);
    Node2 b = node(g, 300, 0);
    Edge ab = g.createEdge(a, b);
    g.addDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        // Every edge's source must leave through the south side; the false flag is passed as it
        // stands.
        return EdgeLabel.create(Compass.SOUTH, false);
      }
    });
    g.addDataProvider(Keys.TARGET_PORT_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        // One fixed candidate at offset (0, -15) from b's center on its north side gives the end
        // point (300, -15).
        return Collections.singletonList(Attribute.createFixedCandidate(0, -15, Compass.NORTH, 0));
      }
    });

    new OrthogonalRouterLayouter().layout(g);

    Point[] route = g.getRoute(ab).toArray();
    // the source leaves its bottom side downwards, the target is entered at its fixed top point
    assertEquals(15, route[0].y, 1e-6);
    assertTrue(route[1].y > route[0].y);
    assertEquals(300, route[route.length - 1].x, 1e-6);
    assertEquals(-15, route[route.length - 1].y, 1e-6);
    // The point before the end lies beyond -15, so the route reaches the top side from outside the
    // node.
    assertTrue(route[route.length - 2].y < -15);
  }

  @Test
  void aSelfLoopRunsAroundTheNodeCornerAtTheLoopSpacing() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = node(g, 0, 0);
    Edge loop = g.createEdge(a, a);
    OrthogonalRouterLayouter router = new OrthogonalRouterLayouter();
    // With spacing 6, the loop spacing read below is 12.
    router.setSpacing(6);

    router.layout(g);

    Point[] route = g.getRoute(loop).toArray();
    assertEquals(12, router.getLoopSpacing(), 1e-6);
    // out of the east side, up past the top side at the loop spacing, into the top side
    assertEquals(20, route[0].x, 1e-6);
    assertEquals(32, route[1].x, 1e-6);
    assertEquals(-27, route[2].y, 1e-6);
    assertEquals(-15, route[route.length - 1].y, 1e-6);
  }
}
