/*
 * Lays out a chain of six 30 x 30 nodes placed 100 apart with Metrics and checks that the drawing
 * ends up narrower than 200 and taller than 100 with no two node boxes intersecting.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Node2;
import app.graph2.Rect;

import org.junit.jupiter.api.Test;

class MetricsTest {

  @Test
  void aWideDrawingIsWrappedIntoRows() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 previous = null;
    for (int i = 0; i < 6; i++) {
      Node2 n = g.createNode();
      g.setSize(n, 30, 30);
      g.setLocation(n, i * 100, 0);
      if (previous != null) {
        g.createEdge(previous, n);
      }
      previous = n;
    }
    Metrics wrapping = new Metrics();
    wrapping.layout(g);
    // Six nodes in one line, 530 wide, are cut between the nodes into rows of about square size.
    assertTrue(g.getBoundingBox().width < 200, "width " + g.getBoundingBox().width);
    assertTrue(g.getBoundingBox().height > 100, "height " + g.getBoundingBox().height);
    Node2[] nodes = g.getNodeArray();
    // Each pair i < j is compared once.
    for (int i = 0; i < nodes.length; i++) {
      for (int j = i + 1; j < nodes.length; j++) {
        assertTrue(!Rect.intersects(g.getBounds(nodes[i]), g.getBounds(nodes[j])), i + " overlaps " + j);
      }
    }
  }
}
