package app.graph.layout.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Node2;
import app.graph2.NodeMap;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class TreeEdgeRouter3Test {

  @Test
  void eachHalfOfTheChildrenStacksAboveAndBelowItsBand() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = g.createNode();
    g.setSize(root, 30, 30);
    Node2[] c = new Node2[4];
    for (int i = 0; i < c.length; i++) {
      c[i] = g.createNode();
      // Four equal children of 20 x 20, split two and two.
      g.setSize(c[i], 20, 20);
      g.createEdge(root, c[i]);
    }
    NodeMap placers = g.createNodeMap();
    TreeEdgeRouter3 placer = new TreeEdgeRouter3();
    placer.setSpacing(10);
    placers.set(root, placer);
    g.addDataProvider(Layout.REGION_KEY, placers);
    new Layout().layout(g);

    double top = g.getY(root);
    double bottom = top + 30;
    double center = top + 15;
    // first half in the node's column: one below the node, one above it
    assertEquals(g.getX(root), g.getX(c[0]), 1e-9);
    assertEquals(g.getX(root), g.getX(c[1]), 1e-9);
    // Worked: root top 0 puts c[0]'s top at 40.
    assertEquals(bottom + 10, g.getY(c[0]), 1e-9);
    // the node's connector side (any side for a root) keeps one more spacing free above it
    assertEquals(top - 10 - 10, g.getY(c[1]) + 20, 1e-9);
    // second half two spacings further right, around the band at the node's center
    assertEquals(g.getX(root) + 20, g.getX(c[2]), 1e-9);
    assertEquals(g.getX(root) + 20, g.getX(c[3]), 1e-9);
    // The band spans center ± 5; worked: center 15 puts c[2]'s top at 30 and c[3]'s bottom at 0.
    assertEquals(center + 5 + 10, g.getY(c[2]), 1e-9);
    assertEquals(center - 5 - 10, g.getY(c[3]) + 20, 1e-9);
  }
}
