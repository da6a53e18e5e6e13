/*
 * Tests for TreeLayouter2, which sets node coordinates and edge end points in a LayeredGraphImpl
 * and leaves the graph's edges in place. Every test builds a small tree of fixed-size nodes and
 * runs a fresh layouter. It then compares coordinates with the 30-pixel node size. The options
 * checked are a root chosen through a data provider and the layout style, which decides where
 * edges meet their nodes.
 */
package app.graph.layout.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.LayoutException;
import app.graph2.Node2;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class TreeLayouter2Test {

  /**
   * Gives every node a 30 by 30 size, so the assertions below can measure gaps in node heights and
   * widths.
   */
  private static Node2 node(LayeredGraphImpl g) {
    Node2 n = g.createNode();
    g.setSize(n, 30, 30);
    return n;
  }

  @Test
  void childrenLieOneLevelBelowTheirParentAndTheEdgesStay() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = node(g);
    Node2 a = node(g);
    Node2 b = node(g);
    Node2 a1 = node(g);
    Edge toA = g.createEdge(root, a);
    g.createEdge(root, b);
    g.createEdge(a, a1);
    // The layouter works on g itself: the coordinates read below are the ones it wrote.
    new TreeLayouter2().layout(g);

    // A child must start at least one node height (30) below its parent's top, so the two never
    // overlap vertically.
    assertTrue(g.getY(a) >= g.getY(root) + 30);
    assertEquals(g.getY(a), g.getY(b));
    assertTrue(g.getY(a1) >= g.getY(a) + 30);
    assertTrue(Math.abs(g.getX(a) - g.getX(b)) >= 30, "siblings do not overlap");
    // The run may not add, drop or turn edges: all three remain, and root is still the source of
    // its edge to a.
    assertEquals(3, g.edgeCount());
    assertEquals(root, toA.source());
  }

  @Test
  void aMarkedRootIsLaidOutOnTopAndTheEdgesTurnBack() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 top = node(g);
    Node2 marked = node(g);
    Edge e = g.createEdge(top, marked);
    // The provider under Layout.ROOT_NODE_OPTION answers true only for marked, choosing it as the
    // root even though top has the only incoming edge.
    g.addDataProvider(Layout.ROOT_NODE_OPTION, new DefaultReader() {
      @Override
      public boolean readBoolean(Object n) {
        return n == marked;
      }
    });
    new TreeLayouter2().layout(g);
    // top ends up below marked although the edge runs from top to marked; the edge still has top
    // as its source after the run.
    assertTrue(g.getY(top) >= g.getY(marked) + 30);
    assertEquals(top, e.source());

    // With a second edge from marked back to top, the same graph is refused with a
    // LayoutException.
    g.createEdge(marked, top);
    assertThrows(LayoutException.class, () -> new TreeLayouter2().layout(g));
  }

  @Test
  void withBorderPortsAnEdgeLeavesTheBottomOfItsSourceAndEntersTheTopOfItsTarget() {
    // Runs the check once for each of the layout styles 1 and 2.
    for (int style = 1; style <= 2; style++) {
      LayeredGraphImpl g = new LayeredGraphImpl();
      Node2 root = node(g);
      Node2 child = g.createNode();
      // The child is 50 high, unlike the root, so a source point and a target point taken from the
      // wrong node would differ.
      g.setSize(child, 30, 50);
      Edge e = g.createEdge(root, child);
      TreeLayouter2 layouter = new TreeLayouter2();
      layouter.setLayoutStyle(style);
      layouter.layout(g);

      // Source y is the root's top plus its height 30 (its bottom border); target y is the child's
      // top border.
      assertEquals(g.getY(root) + 30, g.getSourcePoint(e).getY(), 1e-9, "style " + style);
      assertEquals(g.getY(child), g.getTargetPoint(e).getY(), 1e-9, "style " + style);
    }
  }
}
