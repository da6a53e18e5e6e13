package app.geometry.solver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Accessors;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Rect;
import app.graph2.Factory;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class FieldNamesTest {

  private static Node2 box(LayeredGraphImpl g, double x, double y) {
    Node2 n = g.createNode();
    g.setSize(n, 20, 20);
    g.setLocation(n, x, y);
    return n;
  }

  /**
   * Two boxes are apart when, along one axis, their gap is at least spacing.
   */
  private static boolean apart(Rect a, Rect b, double spacing) {
    return a.getMaxX() + spacing <= b.getMinX() || b.getMaxX() + spacing <= a.getMinX()
        || a.getMaxY() + spacing <= b.getMinY() || b.getMaxY() + spacing <= a.getMinY();
  }

  /** The marked node leaves the fixed one, keeps the spacing and stays close to its sketch place. */
  @Test
  void markedNodeMovesToTheNearestFreePlace() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 fixed = box(g, 0, 0);
    Node2 moved = box(g, 5, 0);
    NodeMap marks = Factory.createSourceReadable();
    marks.set(moved, true);
    g.addDataProvider(FieldNames.OVERLAP_KEY, marks);

    FieldNames placement = new FieldNames(null);
    placement.setSpacing(10);
    placement.setLinkMode(LinkMode.SINGLE);
    placement.setInitMethod(InitMethod.FROM_SKETCH);
    // a limit near the largest time is no deadline (now + limit must not overflow)
    placement.setTimeLimit(Long.MAX_VALUE - 1);
    placement.apply(g);

    assertEquals(new Point(0, 0), g.getLocation(fixed));
    assertTrue(apart(g.getBounds(fixed), g.getBounds(moved), 10));
    // three steps of 10 up is the nearest free place (the first of the equally near ones)
    assertEquals(new Point(5, -30), g.getLocation(moved));
  }

  /** Connected marked nodes move as one body, single ones each on their own; bends at moved nodes go. */
  @Test
  void linkModeDecidesWhatMovesTogether() {
    for (LinkMode mode : new LinkMode[] {LinkMode.CONNECTED, LinkMode.SINGLE}) {
      LayeredGraphImpl g = new LayeredGraphImpl();
      Node2 fixed = box(g, 0, 0);
      Node2 a = box(g, 10, 0);
      Node2 b = box(g, 40, 0);
      Edge e = g.createEdge(a, b);
      // The bend lies far below both nodes.
      g.setBendPoints(e, new PointPath(new Point[] {new Point(30, 50)}));
      NodeMap marks = Factory.createSourceReadable();
      marks.set(a, true);
      marks.set(b, true);
      g.addDataProvider(FieldNames.OVERLAP_KEY, marks);

      FieldNames placement = new FieldNames(null);
      placement.setSpacing(5);
      placement.setLinkMode(mode);
      placement.apply(g);

      assertTrue(apart(g.getBounds(fixed), g.getBounds(a), 5));
      assertTrue(apart(g.getBounds(a), g.getBounds(b), 5));
      // Moving the marked nodes drops the bends of their edge.
      assertEquals(0, g.getBendPointList(e).size());
      // The fixed box is 20 wide; with spacing 5, a lands at x 25.
      assertEquals(new Point(25, 0), g.getLocation(a));
      // together b keeps its offset to a; alone it goes to the nearest place free of a
      assertEquals(new Point(mode == LinkMode.CONNECTED ? 55 : 50, 0), g.getLocation(b));
    }
  }

  /** Without the key, or with nothing marked, no node moves. */
  @Test
  void nothingMarkedLeavesTheGraph() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = box(g, 0, 0);
    Node2 b = box(g, 5, 5);
    // This first run has no key at all.
    new FieldNames(null).apply(g);
    // A constant false marks no node.
    g.addDataProvider(FieldNames.OVERLAP_KEY, Accessors.constant(Boolean.FALSE));
    new FieldNames(null).apply(g);
    assertEquals(new Point(0, 0), g.getLocation(a));
    assertEquals(new Point(5, 5), g.getLocation(b));
    // The boxes still overlap, so nothing was moved apart.
    assertFalse(apart(g.getBounds(a), g.getBounds(b), 0));
  }
}
