/*
 * Checks that OverlapFinder.findOverlaps reports each overlapping pair of node boxes once and
 * reports crossing edge segments together with their crossing point.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Node2;
import app.graph2.Point;

import java.util.List;

import org.junit.jupiter.api.Test;

class OverlapFinderTest {

  private static Node2 node(LayeredGraphImpl g, double x, double y, double size) {
    Node2 n = g.createNode();
    g.setLocation(n, x, y);
    g.setSize(n, size, size);
    return n;
  }

  @Test
  void overlappingNodesAreReportedOnce() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = node(g, 0, 0, 10);
    Node2 b = node(g, 5, 5, 10);
    node(g, 100, 100, 10);
    // a spans 0 to 10 and b 5 to 15 on both axes, so they overlap; the third node at 100 touches
    // neither, and the pair may come in either order.
    List<Listener> found = OverlapFinder.findOverlaps(g, Options.NODE_BOUNDS, null);
    assertEquals(1, found.size());
    Listener l = found.get(0);
    assertTrue((l.getFirst() == a && l.getSecond() == b) || (l.getFirst() == b && l.getSecond() == a));
  }

  @Test
  void crossingEdgesAreReportedWithTheirCrossing() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = node(g, -1, -1, 2);
    Node2 b = node(g, 99, 99, 2);
    Node2 c = node(g, -1, 99, 2);
    Node2 d = node(g, 99, -1, 2);
    g.createEdge(a, b);
    g.createEdge(c, d);
    // The node centers are (0, 0), (100, 100), (0, 100) and (100, 0), so the two edges are
    // diagonals crossing at (50, 50).
    List<Listener> found = OverlapFinder.findOverlaps(g, Options.EDGE_SEGMENTS, null);
    assertEquals(1, found.size());
    Point crossing = (Point) found.get(0).getResult().get(0);
    assertEquals(50, crossing.getX(), 1e-6);
    assertEquals(50, crossing.getY(), 1e-6);
  }
}
