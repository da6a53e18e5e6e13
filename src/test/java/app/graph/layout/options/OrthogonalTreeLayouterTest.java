/*
 * Checks the orthogonal tree layouter in four orientations, where the assertions show 40 as the
 * node-to-children distance and 10 as the gap between children. It also checks where edge routes
 * start and where a median-aligned parent stands. layOut builds a fresh 30 x 30 root with two 20 x
 * 20 children on each call, runs Layout with the given core layouter, and returns the top-left
 * corners of root, a and b in that order. This lets one placer be changed and run again.
 */
package app.graph.layout.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class OrthogonalTreeLayouterTest {

  /** Lays out a node (30 x 30) with two children (20 x 20); the node's bounds and the children's. */
  private static double[][] layOut(OrthogonalTreeLayouter placer) {
    // A new graph on each call keeps one orientation's result from affecting the next.
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = g.createNode();
    g.setSize(root, 30, 30);
    Node2 a = g.createNode();
    g.setSize(a, 20, 20);
    Node2 b = g.createNode();
    g.setSize(b, 20, 20);
    g.createEdge(root, a);
    g.createEdge(root, b);
    Layout layout = new Layout();
    layout.setCoreLayouter(placer);
    layout.layout(g);
    // Each row holds x then y, for root, a and b in that order.
    double[][] result = new double[3][];
    Node2[] nodes = {root, a, b};
    for (int i = 0; i < 3; i++) {
      result[i] = new double[] {g.getX(nodes[i]), g.getY(nodes[i])};
    }
    return result;
  }

  @Test
  void theRowOfChildrenLiesBelowAboveOrBesideTheNodeByTheOrientation() {
    OrthogonalTreeLayouter placer = new OrthogonalTreeLayouter(
        Orientation.HORIZONTAL_DOWNWARD, PortAlignment.CENTER, EdgeStyle2.FORK, 40, 10);
    double[][] p = layOut(placer);
    // below, 40 apart; the children 10 apart; the node centered over them
    assertEquals(p[0][1] + 30 + 40, p[1][1], 1e-9);
    // Both children share one row.
    assertEquals(p[1][1], p[2][1], 1e-9);
    assertEquals(p[1][0] + 20 + 10, p[2][0], 1e-9);
    // The root's center (x + 15) is the midpoint of the row: with a at 0 and b at 30 the row spans
    // 0 to 50, so the root's x is 25 - 15 = 10.
    assertEquals((p[1][0] + p[2][0] + 20) / 2, p[0][0] + 15, 1e-9);

    placer.setOrientation(Orientation.HORIZONTAL_UPWARD);
    p = layOut(placer);
    // Upward: a child's bottom (y + 20) plus 40 meets the root's top.
    assertEquals(p[1][1] + 20 + 40, p[0][1], 1e-9);
    assertEquals(p[1][0] + 20 + 10, p[2][0], 1e-9);

    placer.setOrientation(Orientation.VERTICAL_TO_RIGHT);
    p = layOut(placer);
    // To the right: the children stand in a column 40 right of the root, 10 apart vertically.
    assertEquals(p[0][0] + 30 + 40, p[1][0], 1e-9);
    assertEquals(p[1][1] + 20 + 10, p[2][1], 1e-9);

    placer.setOrientation(Orientation.VERTICAL_TO_LEFT);
    p = layOut(placer);
    // To the left: a child's right edge plus 40 meets the root's left edge.
    assertEquals(p[1][0] + 20 + 40, p[0][0], 1e-9);
    assertEquals(p[1][1] + 20 + 10, p[2][1], 1e-9);
  }

  @Test
  void theConnectorsLeaveTheNodeWhereItWasPlaced() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = g.createNode();
    g.setSize(root, 30, 30);
    Layout layout = new Layout();
    layout.setCoreLayouter(new OrthogonalTreeLayouter(
        Orientation.HORIZONTAL_DOWNWARD, PortAlignment.CENTER, EdgeStyle2.FORK, 40, 10));
    for (int i = 0; i < 2; i++) {
      Node2 child = g.createNode();
      g.setSize(child, 20, 20);
      g.createEdge(root, child);
    }
    layout.layout(g);
    for (Edge e : g.getEdgeArray()) {
      // the route starts at the node's port where the node was placed
      Point first = (Point) g.getBendPointChain(e).peekFirst();
      // The first bend of each route must lie within the root's box.
      assertTrue(first.getX() >= g.getX(root) && first.getX() <= g.getX(root) + 30);
      assertTrue(first.getY() >= g.getY(root) && first.getY() <= g.getY(root) + 30);
    }
  }

  @Test
  void aMedianAlignedNodeStandsOverItsMiddleChild() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = g.createNode();
    g.setSize(root, 30, 30);
    Layout layout = new Layout();
    layout.setCoreLayouter(new OrthogonalTreeLayouter(
        Orientation.HORIZONTAL_DOWNWARD, PortAlignment.MEDIAN, EdgeStyle2.FORK, 40, 10));
    Node2[] children = new Node2[3];
    for (int i = 0; i < 3; i++) {
      children[i] = g.createNode();
      // The third child is 60 wide, so the root's row center differs from the middle child's
      // center.
      g.setSize(children[i], i == 2 ? 60 : 20, 20);
      g.createEdge(root, children[i]);
    }
    layout.layout(g);
    // The middle child's center (x + 10) equals the root's center (x + 15).
    assertEquals(g.getX(children[1]) + 10, g.getX(root) + 15, 1e-9);
  }
}
