/*
 * Checks that points given to the edge layout descriptor through setObstacles act as waypoints.
 * The routed edge must pass through them using only axis-parallel segments. With two waypoints,
 * the route must reach the first before it touches the later one.
 */
package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import app.graph2.Edge;
import app.graph2.LineSegment;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Rect;
import app.layout.Layouter;
import app.layout.LayeredGraphImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class IntermediatePointPenaltyTest {

  @Test
  void theRouteRunsThroughTheWaypointsOfItsDescriptor() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setSize(a, 30, 30);
    g.setSize(b, 30, 30);
    g.setCenter(a, 0, 0);
    g.setCenter(b, 300, 0);
    Edge e = g.createEdge(a, b);
    Settings router = new Settings((Layouter) null);
    List<Object> waypoints = new ArrayList<>();
    // The waypoint lies 120 below the straight line between the nodes, so the route has to detour
    // to reach it.
    waypoints.add(new Point(150, 120));
    router.getEdgeLayoutDescriptor().setObstacles(waypoints);

    router.layout(g);

    boolean passes = false;
    for (LineSegment segment : Settings.computeSegments(e, g)) {
      assertTrue(Settings.isAxisSegment(segment), segment.toString());
      // A 1 x 1 rectangle centred on (150, 120) stands for the waypoint; a segment that runs
      // through the point hits it.
      passes |= LineSegment.segmentHitsRect(new Rect(149.5, 119.5, 1, 1), segment.getStart(), segment.getEnd());
    }
    assertTrue(passes, g.getRoute(e).toString());
  }

  @Test
  void aLegDoesNotPassALaterWaypointOnItsWay() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setCenter(a, 0, 0);
    g.setCenter(b, 300, 0);
    Edge e = g.createEdge(a, b);
    Settings router = new Settings((Layouter) null);
    List<Object> waypoints = new ArrayList<>();
    waypoints.add(new Point(150, 120));
    // The second waypoint at (150, 60) lies between the straight line and the first waypoint, on
    // the short way there.
    waypoints.add(new Point(150, 60));
    router.getEdgeLayoutDescriptor().setObstacles(waypoints);

    router.layout(g);

    // up to the first waypoint the route keeps off the second one, which lies on the short way
    Point[] route = g.getRoute(e).toArray();
    Rect later = new Rect(149.5, 59.5, 1, 1);
    // Walks the route piece by piece and stops at the first point equal to (150, 120). Every piece
    // before that point must miss the later waypoint, and a route that never reaches (150, 120)
    // fails.
    for (int i = 1; i < route.length; i++) {
      assertFalse(LineSegment.segmentHitsRect(later, route[i - 1], route[i]), g.getRoute(e).toString());
      if (route[i].getX() == 150 && route[i].getY() == 120) {
        return;
      }
    }
    fail("the route misses the first waypoint: " + g.getRoute(e));
  }
}
