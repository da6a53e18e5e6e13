/*
 * Checks that the router, set to route only as needed, keeps an edge whose stored route is already
 * axis-parallel exactly as it is, and routes the edge that has no stored route so that every
 * segment is horizontal or vertical.
 */
package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.bus.routing.RouteMode;
import app.graph2.Edge;
import app.graph2.LineSegment;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.PointPath;
import app.layout.Layouter;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class GridRouteFilterTest {

  @Test
  void routedAsNeededOnlyTheEdgeWhosePathIsNotOrthogonalGetsANewRoute() {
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
    // The kept route leaves a's bottom side at (0, 15), turns at (0, 150) and ends on b's left
    // side at x = 200 - 20 = 180, so both of its pieces are axis-parallel.
    Point[] kept = {new Point(0, 15), new Point(0, 150), new Point(180, 150)};
    g.setRoute(ab, new PointPath(kept));
    Settings router = new Settings((Layouter) null);
    router.getEdgeLayoutDescriptor().setRoutingPolicy(RouteMode.PATH_AS_NEEDED);

    router.layout(g);

    assertArrayEquals(kept, g.getRoute(ab).toArray());
    // bc gets no route beforehand, so each segment it ends up with comes from the router.
    for (LineSegment segment : Settings.computeSegments(bc, g)) {
      assertTrue(Settings.isAxisSegment(segment), segment.toString());
    }
  }
}
