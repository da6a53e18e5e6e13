/*
 * Checks that TreeLayout places a root with six children and one grandchild, all 30 x 30, so that
 * every child is below its parent, no two boxes overlap, the children take more than one row, and
 * all seven edges remain. It also checks that an empty graph stays empty.
 */
package app.graph.layout.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.Node2;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class TreeLayoutTest {

  @Test
  void childrenArePackedBelowTheirParentWithoutOverlaps() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = g.createNode();
    g.setSize(root, 30, 30);
    for (int i = 0; i < 6; i++) {
      Node2 child = g.createNode();
      g.setSize(child, 30, 30);
      g.createEdge(root, child);
    }
    Node2 grandChild = g.createNode();
    g.setSize(grandChild, 30, 30);
    // The grandchild hangs under the target of the root's first out edge.
    g.createEdge(root.firstOutEdge().target(), grandChild);
    new TreeLayout().layout(g);

    // The loop further down treats indexes 1 to 6 of this array as the six children.
    Node2[] nodes = g.getNodeArray();
    for (Edge e : g.getEdgeArray()) {
      assertTrue(g.getY(e.target()) >= g.getY(e.source()) + 30, "child below its parent");
    }
    for (int i = 0; i < nodes.length; i++) {
      for (int j = i + 1; j < nodes.length; j++) {
        // Boxes are 30 wide and tall, so two nodes are apart when they are separated on either
        // axis.
        boolean apartX = g.getX(nodes[i]) + 30 <= g.getX(nodes[j]) || g.getX(nodes[j]) + 30 <= g.getX(nodes[i]);
        boolean apartY = g.getY(nodes[i]) + 30 <= g.getY(nodes[j]) || g.getY(nodes[j]) + 30 <= g.getY(nodes[i]);
        assertTrue(apartX || apartY, "nodes " + i + " and " + j + " overlap");
      }
    }
    // six children of a 1.41 aspect ratio packing take more than one row
    double firstRow = g.getY(nodes[1]);
    // Any child lower than nodes[1] shows that a second row exists.
    boolean secondRow = false;
    for (int i = 1; i <= 6; i++) {
      secondRow |= g.getY(nodes[i]) > firstRow;
    }
    assertTrue(secondRow);
    assertEquals(7, g.edgeCount());
  }

  @Test
  void anEmptyGraphComesBackEmpty() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    // With no nodes, the layout must add neither nodes nor edges.
    new TreeLayout().layout(g);
    assertEquals(0, g.nodeCount());
    assertEquals(0, g.edgeCount());
  }
}
