/*
 * Checks that HideCollinearBendsStage passes the next stage a route without the bends that lie on
 * a straight run, then puts them back at the same fraction of their segment.
 */
package app.bus.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class HideCollinearBendsStageTest {

  private static Guard route(Point... points) {
    Guard g = new Guard();
    for (Point p : points) {
      g.add(p);
    }
    return g;
  }

  @Test
  void collinearBendsAreHiddenFromTheNextStageAndComeBackAtTheSameRelativePlace() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setCenter(a, 0, 0);
    g.setCenter(b, 100, 100);
    Edge e = g.createEdge(a, b);
    // (20, 0) lies on the straight run from (0, 0) to (100, 0), so only the corner at (100, 0) is
    // a real bend.
    g.setRoute(e, route(new Point(0, 0), new Point(20, 0), new Point(100, 0), new Point(100, 100)));
    int[] seen = new int[1];

    new HideCollinearBendsStage(graph -> {
      seen[0] = graph.getPointList(e).getCount();
      // the next stage moves the corner bend to x 50
      graph.setRoute(e, route(new Point(0, 0), new Point(50, 0), new Point(50, 100), new Point(100, 100)));
    }).layout(g);

    // The next stage saw one point, the corner.
    assertEquals(1, seen[0]);
    Point[] result = g.getRoute(e).toArray();
    // The result holds the two ends, the two bends set by the next stage and the restored hidden
    // bend.
    assertEquals(5, result.length);
    // 20 of 100 along the first segment, now 0 to 50
    assertEquals(10, result[1].x, 1e-9);
    assertEquals(0, result[1].y, 1e-9);
    assertEquals(50, result[2].x, 1e-9);
  }
}
