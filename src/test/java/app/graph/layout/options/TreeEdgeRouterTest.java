/*
 * Checks bundles, meaning two parents that share exactly one child and have no other children.
 * With TreeLayouter the two parents must stand side by side in one layer, with downward edges
 * meeting before the shared child. Giving one parent an extra child makes Layout.isCompatible
 * reject the graph. With an orthogonal layouter growing right and bus constraints on, the parents
 * stack in one column.
 */
package app.graph.layout.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class TreeEdgeRouterTest {

  private static Node2 node(LayeredGraphImpl g) {
    Node2 v = g.createNode();
    g.setSize(v, 30, 30);
    return v;
  }

  @Test
  void parentsThatShareTheirChildArePlacedSideBySideAsOneBundle() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 r = node(g);
    Node2 a = node(g);
    Node2 b = node(g);
    Node2 c = node(g);
    g.createEdge(r, a);
    g.createEdge(r, b);
    Edge ac = g.createEdge(a, c);
    Edge bc = g.createEdge(b, c);
    TreeLayouter layouter = new TreeLayouter();
    layouter.setUniformLayerSpacing(false);
    layouter.layout(g);
    // No dummy nodes or edges are left behind.
    assertEquals(4, g.nodeCount());
    assertEquals(4, g.edgeCount());
    assertEquals(g.getY(a), g.getY(b), 1e-9);
    // The parents are at least one node width apart, so they cannot overlap.
    assertTrue(Math.abs(g.getX(a) - g.getX(b)) >= 30);
    assertTrue(g.getY(a) >= g.getY(r) + 30);
    assertTrue(g.getY(c) >= g.getY(a) + 30);
    // the edges into the shared child run together from a bus below the bundle, and every edge
    // runs downward
    assertEquals(g.getBendPointChain(ac).peekLastValue(), g.getBendPointChain(bc).peekLastValue());
    for (Edge e : g.getEdgeArray()) {
      double y = g.getSourcePoint(e).getY();
      // y tracks the previous point, starting at the source, so every bend must be at or below the
      // one before it.
      for (Object p : g.getBendPointChain(e)) {
        assertTrue(((Point) p).getY() >= y);
        y = ((Point) p).getY();
      }
    }
  }

  @Test
  void parentsThatDoNotShareAllTheirChildrenAreNoBundle() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 r = node(g);
    Node2 a = node(g);
    Node2 b = node(g);
    Node2 c = node(g);
    g.createEdge(r, a);
    g.createEdge(r, b);
    g.createEdge(a, c);
    g.createEdge(b, c);
    // b now has a second child, so a and b no longer share all their children.
    g.createEdge(b, node(g));
    // With these flags, isCompatible must reject the graph.
    assertFalse(Layout.isCompatible(g, false, true));
  }

  @Test
  void aBundleInATreeGrowingRightIsAColumn() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 r = node(g);
    Node2 a = node(g);
    Node2 b = node(g);
    Node2 c = node(g);
    g.createEdge(r, a);
    g.createEdge(r, b);
    g.createEdge(a, c);
    g.createEdge(b, c);
    OrthogonalTreeLayouter placer = new OrthogonalTreeLayouter();
    placer.setOrientation(Orientation.VERTICAL_TO_RIGHT);
    Layout layout = new Layout();
    layout.setCoreLayouter(placer);
    layout.setBusConstraints(true);
    layout.layout(g);
    assertEquals(g.getX(a), g.getX(b), 1e-9);
    // One node height (30) plus a gap of 20 separates the two parents in the column.
    assertEquals(30 + 20, Math.abs(g.getY(b) - g.getY(a)), 1e-9);
    // The shared child lies to the right of the column.
    assertTrue(g.getX(c) >= g.getX(a) + 30);
  }
}
