/*
 * Checks RoutePlanner, which takes the router's orthogonal routes and cuts their bends into
 * diagonal pieces. A cut must turn a bend into two points and keep the route clear of a block, and
 * a bendless route must keep its one segment. Under the affected scope only marked edges may
 * change. No cut piece may turn back against the piece before it.
 */
package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.bus.routing.RoutingScope;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.LineSegment;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Rect;
import app.layout.FilterMode;
import app.layout.LayeredGraphImpl;
import app.layout.Layouter;

import org.junit.jupiter.api.Test;

class RoutePlannerTest {

  @Test
  void plannerCutsTheCornersOfAnOrthogonalRouteAndKeepsClearOfTheNodes() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 block = g.createNode();
    g.setSize(a, 30, 30);
    g.setSize(b, 30, 30);
    g.setSize(block, 40, 100);
    g.setCenter(a, 0, 0);
    g.setCenter(b, 300, 0);
    g.setCenter(block, 150, 0);
    Edge e = g.createEdge(a, b);
    // a route without bends is in the planner's scope too and keeps its one segment
    Node2 below = g.createNode();
    g.setSize(below, 30, 30);
    g.setCenter(below, 0, 200);
    Edge straight = g.createEdge(a, below);

    Settings router = new Settings((Layouter) null);
    router.setMinNodeEdgeDistance(0.0);
    router.layout(g);
    // The point count of e before cutting; the planner must make it larger.
    int bends = g.getRoute(e).toArray().length;

    RoutePlanner planner = new RoutePlanner();
    planner.setScope(RoutingScope.ROUTE_ALL_EDGES);
    planner.layout(g);

    Point[] route = g.getRoute(e).toArray();
    Rect obstacle = g.getBounds(block);
    boolean diagonal = false;
    // Each piece must miss the block, and at least one piece must change both x and y.
    for (int i = 0; i + 1 < route.length; i++) {
      assertFalse(LineSegment.segmentHitsRect(obstacle, route[i], route[i + 1]));
      diagonal |= route[i].getX() != route[i + 1].getX() && route[i].getY() != route[i + 1].getY();
    }
    assertTrue(route.length > bends, "a bend becomes two points");
    assertTrue(diagonal, "a bend becomes a diagonal cut");
    assertEquals(2, g.getRoute(straight).toArray().length);
  }

  @Test
  void withTheAffectedScopeOnlyTheMarkedEdgesGetCut() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Edge[] edges = new Edge[2];
    // Two copies of the same setup, 400 apart vertically.
    for (int i = 0; i < 2; i++) {
      Node2 a = g.createNode();
      Node2 b = g.createNode();
      Node2 block = g.createNode();
      g.setSize(a, 30, 30);
      g.setSize(b, 30, 30);
      g.setSize(block, 40, 100);
      g.setCenter(a, 0, 400 * i);
      g.setCenter(b, 300, 400 * i);
      g.setCenter(block, 150, 400 * i);
      edges[i] = g.createEdge(a, b);
    }
    Settings router = new Settings((Layouter) null);
    router.setMinNodeEdgeDistance(0.0);
    router.layout(g);
    // Edge 1's route before the planner; only edge 0 is marked under the affected-edges key.
    Point[] kept = g.getRoute(edges[1]).toArray();
    int bends = g.getRoute(edges[0]).toArray().length;
    final Edge marked = edges[0];
    g.addDataProvider(FilterMode.affectedEdgesKey, new DefaultReader() {
      @Override
      public boolean readBoolean(Object e) {
        return e == marked;
      }
    });

    RoutePlanner planner = new RoutePlanner();
    planner.setScope(RoutingScope.ROUTE_AFFECTED_EDGES);
    planner.layout(g);

    // Only the marked edge gains points; the other keeps its points exactly.
    assertTrue(g.getRoute(edges[0]).toArray().length > bends);
    assertArrayEquals(kept, g.getRoute(edges[1]).toArray());
  }

  @Test
  void aCutAfterAVerticalLegJoinsBothLegsWithoutTurningBack() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setSize(a, 30, 30);
    g.setSize(b, 30, 30);
    g.setCenter(a, 0, 0);
    g.setCenter(b, 300, 300);
    // two blocks in the other corners make the route a Z whose second bend follows a vertical leg
    for (int i = 0; i < 2; i++) {
      Node2 block = g.createNode();
      g.setSize(block, 30, 30);
      // For i = 0 the block sits at (0, 300) and for i = 1 at (300, 0), the two corners of the
      // square that a and b leave free.
      g.setCenter(block, 300 * i, 300 - 300 * i);
    }
    Edge e = g.createEdge(a, b);
    Settings router = new Settings((Layouter) null);
    router.setMinNodeEdgeDistance(0.0);
    router.layout(g);
    RoutePlanner planner = new RoutePlanner();
    planner.setScope(RoutingScope.ROUTE_ALL_EDGES);
    planner.layout(g);

    Point[] r = g.getRoute(e).toArray();
    // A Z route has four points, so more than four means a bend was cut.
    assertTrue(r.length > 4);
    // For every three consecutive points, the dot product of the two pieces must not be negative.
    // A turn from right to down gives 0 and passes, while a piece that reverses gives a negative
    // value and fails.
    for (int i = 0; i + 2 < r.length; i++) {
      double dot = (r[i + 1].getX() - r[i].getX()) * (r[i + 2].getX() - r[i + 1].getX())
          + (r[i + 1].getY() - r[i].getY()) * (r[i + 2].getY() - r[i + 1].getY());
      assertTrue(dot >= 0, "no piece turns back at " + r[i + 1]);
    }
  }
}
