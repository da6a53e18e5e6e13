/*
 * Tests for TreeLayouter on LayeredGraphImpl graphs of 30 by 30 nodes: children one layer below
 * their parent, siblings side by side, and the edge count kept after a run. Most expected gaps are
 * the 30-pixel size plus 20. The tests also cover a node marked through a data provider under
 * BUS_PROPERTY and a graph where one node has two parents. Two settings decide where edge ends
 * meet their nodes: border ports and leaves stacked left and right.
 */
package app.graph.layout.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.LayoutException;
import app.graph2.Node2;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class TreeLayouterTest {

  /**
   * Every node created here is 30 by 30; the 30 in the assertions below is this size.
   */
  private static Node2 node(LayeredGraphImpl g) {
    Node2 v = g.createNode();
    g.setSize(v, 30, 30);
    return v;
  }

  @Test
  void placesEachChildBelowItsParentAndKeepsTheEdges() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = node(g);
    Node2 a = node(g);
    Node2 b = node(g);
    Node2 c = node(g);
    g.createEdge(root, a);
    g.createEdge(root, b);
    g.createEdge(a, c);
    new TreeLayouter().layout(g);
    assertEquals(3, g.edgeCount());
    // A child's top lies at least the parent's height 30 plus a 20 spacing below the parent's top;
    // a and b, both children of root, share one y.
    assertTrue(g.getY(a) >= g.getY(root) + 30 + 20);
    assertEquals(g.getY(a), g.getY(b), 1e-9);
    assertTrue(g.getY(c) >= g.getY(a) + 30 + 20);
    // Siblings a and b must sit at least 30 + 20 = 50 apart horizontally.
    assertTrue(Math.abs(g.getX(b) - g.getX(a)) >= 30 + 20);
  }

  @Test
  void theEdgesOffTheTreeBelowTheMarkedRootComeBackAfterTheRun() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 top = node(g);
    Node2 marked = node(g);
    Node2 a = node(g);
    Node2 b = node(g);
    g.createEdge(top, marked);
    g.createEdge(marked, a);
    g.createEdge(marked, b);
    // The provider answers true only when asked about marked, as a Boolean from read.
    g.addDataProvider(TreeLayouter.BUS_PROPERTY, new DefaultReader() {
      @Override
      public Object read(Object key) {
        return key == marked;
      }
    });
    new TreeLayouter().layout(g);
    // After the run the graph again has its three edges, top keeps its single outgoing edge, and a
    // lies a layer below marked.
    assertEquals(3, g.edgeCount());
    assertEquals(1, top.outDegree());
    assertTrue(g.getY(a) >= g.getY(marked) + 30 + 20);
  }

  @Test
  void withBusConstraintsASecondParentIsHiddenForTheRunAndComesBackOnce() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = node(g);
    Node2 b = node(g);
    Node2 c = node(g);
    g.createEdge(a, c);
    g.createEdge(b, c);
    TreeLayouter layouter = new TreeLayouter();
    // This is the only setting changed here; with it the graph where c has two parents is laid
    // out, while the default layouter in aNodeWithTwoParentsIsRefused throws.
    layouter.setUniformLayerSpacing(false);
    layouter.layout(g);
    assertEquals(2, g.edgeCount());
    // c keeps both incoming edges after the run, and lies a layer (30 + 20) below a.
    assertEquals(2, c.inDegree());
    assertTrue(g.getY(c) >= g.getY(a) + 30 + 20);
    // the two parents stand side by side as one bundle, the node distance apart
    assertEquals(g.getY(a), g.getY(b), 1e-9);
    // Worked: if a's x is 0, b's x must be 0 + 30 + 20 = 50.
    assertEquals(g.getX(a) + 30 + 20, g.getX(b), 1e-9);
  }

  @Test
  void aNodeWithTwoParentsIsRefused() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = node(g);
    Node2 b = node(g);
    Node2 c = node(g);
    g.createEdge(a, c);
    g.createEdge(b, c);
    // Same graph as above with default settings: c has two parents and the run fails with a
    // LayoutException.
    assertThrows(LayoutException.class, () -> new TreeLayouter().layout(g));
  }

  @Test
  void borderPortsPutTheEdgeEndsOnTheBordersOfTheirOwnNodes() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = node(g);
    Node2 child = g.createNode();
    // The child is 60 by 50, so the centre of a left or right side is 30 from its centre
    // horizontally and 0 vertically, and the centre of the top or bottom is 0 and 25.
    g.setSize(child, 60, 50);
    app.graph2.Edge e = g.createEdge(root, child);
    TreeLayouter layouter = new TreeLayouter();
    layouter.setPortConstraints(NodeLabelPlacement.BORDER_CENTER);
    layouter.layout(g);

    // the edge leaves the bottom centre of the root and enters the child at the centre of a side
    assertEquals(g.getCenterX(root), g.getSourcePoint(e).getX(), 1e-9);
    assertEquals(g.getY(root) + 30, g.getSourcePoint(e).getY(), 1e-9);
    double dx = Math.abs(g.getTargetPoint(e).getX() - g.getCenterX(child));
    double dy = Math.abs(g.getTargetPoint(e).getY() - g.getCenterY(child));
    // Accepts either case, with exact values, as the child may be entered through a side or
    // through the top or bottom.
    assertTrue(dx == 30 && dy == 0 || dx == 0 && dy == 25, dx + ", " + dy);
  }

  @Test
  void leavesStackedLeftAndRightTakeTheirBorderPortOnTheSideFacingTheParent() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = node(g);
    Node2[] leaves = new Node2[4];
    app.graph2.Edge[] edges = new app.graph2.Edge[4];
    for (int i = 0; i < leaves.length; i++) {
      leaves[i] = node(g);
      edges[i] = g.createEdge(root, leaves[i]);
    }
    TreeLayouter layouter = new TreeLayouter();
    // Four leaves under one root are stacked on both sides of it, so some leaves lie left and some
    // right of the root's centre.
    layouter.setPolicy(LeafStackingMode.LEAVES_STACKED_LEFT_AND_RIGHT);
    layouter.setPortConstraints(NodeLabelPlacement.BORDER_CENTER);
    layouter.layout(g);

    double center = g.getCenterX(root);
    for (int i = 0; i < leaves.length; i++) {
      // A leaf left of the root's centre must take its port on its right border (x + 30), one to
      // the right on its left border (x).
      boolean west = g.getCenterX(leaves[i]) < center;
      double side = west ? g.getX(leaves[i]) + 30 : g.getX(leaves[i]);
      assertEquals(side, g.getTargetPoint(edges[i]).getX(), 1e-9, "leaf " + i);
    }
  }
}
