/*
 * Checks that CurveSmoother bends two roughly parallel edges toward each other, while an edge at a
 * right angle to them gets no points. The edges join unsized nodes placed by their centers, and
 * the middle route point shows how far a curve moved.
 */
package app.bus.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class CurveSmootherTest {

  private static Edge edge(LayeredGraphImpl g, double x1, double y1, double x2, double y2) {
    Node2 s = g.createNode();
    Node2 t = g.createNode();
    g.setCenter(s, x1, y1);
    g.setCenter(t, x2, y2);
    return g.createEdge(s, t);
  }

  private static double middleY(LayeredGraphImpl g, Edge e) {
    Point[] route = g.getRoute(e).toArray();
    // For a four-point route this is index 2; for a straight two-point route it is the target end.
    return route[route.length / 2].y;
  }

  @Test
  void compatibleEdgesArePulledTogetherAndOthersStayStraight() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Edge upper = edge(g, 0, 0, 300, 0);
    Edge lower = edge(g, 0, 40, 300, 40);
    // crosses the two at a right angle: not compatible with them
    Edge across = edge(g, 500, -200, 500, 200);

    new CurveSmoother().layout(g);

    assertTrue(g.getPointList(upper).getCount() > 0);
    // upper starts at y 0 and lower at y 40, so each must move more than 5 toward the other.
    assertTrue(middleY(g, upper) > 5, "upper " + middleY(g, upper));
    assertTrue(middleY(g, lower) < 35, "lower " + middleY(g, lower));
    // the curves stay between the two lines
    assertTrue(middleY(g, upper) <= 40 && middleY(g, lower) >= 0);
    assertEquals(0, g.getPointList(across).getCount());
  }
}
