/*
 * Checks that TreeCompactor moves each subtree toward its parent along the edge direction only,
 * stopping while the boxes are still at least 10 apart, and that the root stays put and the edges
 * keep their direction.
 */
package app.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Node2;
import app.graph2.Point;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class TreeCompactorTest {

  /**
   * A 20 by 20 node, so half a side is 10 and a gap between two boxes in a row is center distance
   * minus 20.
   */
  private static Node2 node(LayeredGraphImpl g, double x, double y) {
    Node2 v = g.createNode();
    g.setSize(v, 20, 20);
    g.setCenter(v, new Point(x, y));
    return v;
  }

  @Test
  void pullsEachSubtreeTowardItsParentKeepingTheSpacing() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = node(g, 0, 0);
    Node2 right = node(g, 400, 0);
    Node2 below = node(g, 0, 400);
    Node2 far = node(g, 800, 0);
    // right lies 400 east of root and far 400 further east; below lies 400 south of root.
    g.createEdge(root, right);
    g.createEdge(root, below);
    g.createEdge(right, far);
    new TreeCompactor().compact(g);
    // each subtree moves along its edge only, and stops before its node comes nearer than the spacing
    assertEquals(0, g.getCenterY(right), 1e-9);
    assertEquals(0, g.getCenterX(below), 1e-9);
    // right must have moved in from 400 while its box stays at least 10 clear of the root's box.
    assertTrue(g.getCenterX(right) < 400 && g.getCenterX(right) - 20 >= 10);
    assertTrue(g.getCenterY(below) < 400 && g.getCenterY(below) - 20 >= 10);
    // far moves in as well and stays at least 10 clear of right, so right's subtree is not
    // squeezed together.
    assertTrue(g.getCenterX(far) < 800 && g.getCenterX(far) - g.getCenterX(right) - 20 >= 10);
    assertEquals(0, g.getCenterX(root), 1e-9);
    // the tree edges are turned back to their own direction
    assertSame(root, g.firstEdge().source());
  }
}
