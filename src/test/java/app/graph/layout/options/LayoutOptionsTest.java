/*
 * Checks a radial layout around the first created node, in which edge direction does not matter.
 * The four neighbours must lie on one ring within a 180 degree range, and the grandchild must lie
 * on a ring twice as far out.
 */
package app.graph.layout.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Node2;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class LayoutOptionsTest {

  @Test
  void childrenSpreadOverTheAngleOnRingsAroundTheFirstNode() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 center = g.createNode();
    g.setSize(center, 30, 40);
    // A location of 100,100 and a size of 30 x 40 give the center 115,120 that the assertions
    // expect to stay put.
    g.setLocation(center, 100, 100);
    Node2[] leaves = new Node2[4];
    for (int i = 0; i < leaves.length; i++) {
      leaves[i] = g.createNode();
      g.setSize(leaves[i], 30, 40);
      // the edges may point either way
      if (i % 2 == 0) {
        g.createEdge(center, leaves[i]);
      } else {
        g.createEdge(leaves[i], center);
      }
    }
    Node2 deep = g.createNode();
    g.setSize(deep, 30, 40);
    g.createEdge(leaves[0], deep);
    LayoutOptions layout = new LayoutOptions();
    layout.setAngle(180);
    layout.doLayout(g);

    assertEquals(115, g.getCenterX(center), 1e-9);
    assertEquals(120, g.getCenterY(center), 1e-9);
    // The expected ring radius, 70; the grandchild is checked against 140.
    double ring = 50 + 20;
    for (Node2 leaf : leaves) {
      double dx = g.getCenterX(leaf) - 115;
      double dy = g.getCenterY(leaf) - 120;
      assertEquals(ring, Math.hypot(dx, dy), 1e-9);
      // an angle range of 180 degrees keeps them on one side of the first node
      assertTrue(dy >= -1e-9);
    }
    // deep hangs off leaves[0], one ring further out.
    assertEquals(2 * ring, Math.hypot(g.getCenterX(deep) - 115, g.getCenterY(deep) - 120), 1e-9);
  }
}
