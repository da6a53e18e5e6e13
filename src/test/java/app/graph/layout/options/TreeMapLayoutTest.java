/*
 * Tests for TreeMapLayout, which sizes every node of a tree as a rectangle nested inside its
 * parent's. With no sizes given, the root is expected to become 600 by 600. A child's area follows
 * its leaf count, or a weight read from a data provider under NODE_WEIGHT_KEY. The tests check
 * containment, area shares, the slice-and-dice tiling, and reuse of one layout instance on a
 * second graph.
 */
package app.graph.layout.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Accessors;
import app.graph2.Node2;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class TreeMapLayoutTest {

  /**
   * Checks that inner lies within outer; the far edges get 1e-9 of slack for rounding in the
   * computed sizes.
   */
  private static void assertInside(LayeredGraphImpl g, Node2 inner, Node2 outer) {
    assertTrue(g.getX(inner) >= g.getX(outer) && g.getY(inner) >= g.getY(outer)
        && g.getX(inner) + g.getWidth(inner) <= g.getX(outer) + g.getWidth(outer) + 1e-9
        && g.getY(inner) + g.getHeight(inner) <= g.getY(outer) + g.getHeight(outer) + 1e-9);
  }

  @Test
  void childrenTileTheirParentByTheirLeafCount() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = g.createNode();
    Node2 inner = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    Node2 leaf1 = g.createNode();
    Node2 leaf2 = g.createNode();
    g.createEdge(root, inner);
    g.createEdge(root, b);
    g.createEdge(root, c);
    g.createEdge(inner, leaf1);
    g.createEdge(inner, leaf2);
    new TreeMapLayout().layout(g);

    // No size was set on any node, yet the root comes out as a 600 by 600 square.
    assertEquals(600, g.getWidth(root));
    assertEquals(600, g.getHeight(root));
    for (Node2 child : new Node2[] {inner, b, c}) {
      assertInside(g, child, root);
    }
    assertInside(g, leaf1, inner);
    assertInside(g, leaf2, inner);
    // inner holds two of the four leaves: half of the area
    assertEquals(0.5, g.getWidth(inner) * g.getHeight(inner) / (600 * 600), 0.02);
    // b and c each hold one leaf, so their areas must match to within 5 percent.
    assertEquals(1, g.getWidth(b) * g.getHeight(b) / (g.getWidth(c) * g.getHeight(c)), 0.05);
    // b must not overlap inner: it lies wholly to the right of it or wholly below it.
    assertTrue(g.getX(b) >= g.getX(inner) + g.getWidth(inner) || g.getY(b) >= g.getY(inner) + g.getHeight(inner));
  }

  @Test
  void aLeafWithoutWeightIsRejected() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = g.createNode();
    Node2 leaf = g.createNode();
    g.createEdge(root, leaf);
    // A constant weight of 0.0 for every node leaves the leaf with no weight, and the run throws
    // IllegalArgumentException.
    g.addDataProvider(TreeMapLayout.NODE_WEIGHT_KEY, Accessors.constant(0.0));
    assertThrows(IllegalArgumentException.class, () -> new TreeMapLayout().layout(g));
  }

  @Test
  void sliceAndDiceAlternatesTheCuttingDirectionByDepth() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = g.createNode();
    Node2 inner = g.createNode();
    Node2 leaf = g.createNode();
    Node2 leaf1 = g.createNode();
    Node2 leaf2 = g.createNode();
    g.createEdge(root, inner);
    g.createEdge(root, leaf);
    g.createEdge(inner, leaf1);
    g.createEdge(inner, leaf2);
    TreeMapLayout layout = new TreeMapLayout();
    // Slice and dice cuts the root's square into horizontal strips and each strip into columns,
    // switching direction at each depth.
    layout.setTilingPolicy(TreemapStrategy.SLICE_AND_DICE);
    layout.layout(g);

    // the root's children are stacked rows of its full width, their children columns of full height
    assertEquals(600, g.getWidth(inner));
    assertEquals(600, g.getWidth(leaf));
    assertTrue(g.getY(leaf) >= g.getY(inner) + g.getHeight(inner));
    assertEquals(g.getHeight(inner), g.getHeight(leaf1));
    assertEquals(g.getHeight(inner), g.getHeight(leaf2));
    // leaf1 and leaf2 share inner's height and stand side by side, leaf2 right of leaf1.
    assertTrue(g.getX(leaf2) >= g.getX(leaf1) + g.getWidth(leaf1));
  }

  @Test
  void aSecondLayoutOfATreeAfterAForestLeavesTheTreeWhole() {
    TreeMapLayout layout = new TreeMapLayout();
    LayeredGraphImpl forest = new LayeredGraphImpl();
    forest.createNode();
    forest.createNode();
    // A graph of two unconnected nodes is laid out without nodes or edges being added or removed.
    layout.layout(forest);
    assertEquals(2, forest.nodeCount());
    assertEquals(0, forest.edgeCount());

    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = g.createNode();
    Node2 leaf1 = g.createNode();
    Node2 leaf2 = g.createNode();
    g.createEdge(root, leaf1);
    g.createEdge(root, leaf2);
    // The same TreeMapLayout instance is run again; the tree must keep its three nodes and two
    // edges and the leaves must lie inside the root.
    layout.layout(g);

    assertEquals(3, g.nodeCount());
    assertEquals(2, g.edgeCount());
    assertInside(g, leaf1, root);
    assertInside(g, leaf2, root);
  }
}
