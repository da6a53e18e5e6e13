/*
 * Checks that RenderNode spreads apart vertical edge segments that overlap. Two edges each run
 * from a node at x 0 to one at x 200, stepping vertically at x 100. Their y ranges, 0 to 300 and
 * 100 to 200, overlap, so both segments start on the same line.
 */
package app.layout.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.PointPath;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class RenderNodeTest {

  private static Edge edge(LayeredGraphImpl g, double y1, double y2) {
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setSize(a, 30, 30);
    g.setSize(b, 30, 30);
    g.setCenter(a, 0, y1);
    g.setCenter(b, 200, y2);
    Edge e = g.createEdge(a, b);
    g.setBendPoints(e, new PointPath(new Point[] {new Point(100, y1), new Point(100, y2)}));
    return e;
  }

  @Test
  void overlappingVerticalSegmentsAreSpreadApart() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Edge outer = edge(g, 0, 300);
    Edge inner = edge(g, 100, 200);
    new RenderNode().layout(g);
    double x1 = g.getRoute(outer).toArray()[1].getX();
    double x2 = g.getRoute(inner).toArray()[1].getX();
    // each vertical segment keeps its own x along its length, between the two node columns
    assertEquals(x1, g.getRoute(outer).toArray()[2].getX(), 1e-9);
    assertEquals(x2, g.getRoute(inner).toArray()[2].getX(), 1e-9);
    // 15 and 185 are the inner sides of the 30-wide nodes centred at x 0 and x 200.
    assertTrue(x1 > 15 && x1 < 185 && x2 > 15 && x2 < 185, x1 + " " + x2);
    // The two segments must end at least 10 apart.
    assertTrue(Math.abs(x1 - x2) >= 10 - 1e-9, x1 + " " + x2);
  }
}
