/*
 * Checks that the rooted tree placer hangs five 40-wide children of different heights below a 30 x
 * 30 root with no two children overlapping, and that the second child is pushed below both the
 * first and the third.
 */
package app.graph.layout.options;

import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Node2;
import app.graph2.NodeMap;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class RootedTreeLayoutTest {

  @Test
  void childrenHangBelowTheRootWithoutOverlapping() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = g.createNode();
    g.setSize(root, 30, 30);
    Node2[] children = new Node2[5];
    for (int i = 0; i < children.length; i++) {
      children[i] = g.createNode();
      // Heights run 20, 30, 40, 50, 60.
      g.setSize(children[i], 40, 20 + 10 * i);
      g.createEdge(root, children[i]);
    }
    NodeMap placers = g.createNodeMap();
    placers.set(root, new RootedTreeLayout());
    g.addDataProvider(Layout.REGION_KEY, placers);
    new Layout().layout(g);

    for (int i = 0; i < children.length; i++) {
      Node2 c = children[i];
      // The top of every child must be at or below the root's bottom.
      assertTrue(g.getY(c) >= g.getY(root) + 30, "child " + i + " below the root");
      for (int j = i + 1; j < children.length; j++) {
        Node2 d = children[j];
        // Two boxes are apart when they are separated on either axis; each child is 40 wide.
        boolean apart = g.getX(c) + 40 <= g.getX(d) || g.getX(d) + 40 <= g.getX(c)
            || g.getY(c) + g.getHeight(c) <= g.getY(d) || g.getY(d) + g.getHeight(d) <= g.getY(c);
        assertTrue(apart, "children " + i + " and " + j + " overlap");
      }
    }
    // the second child (the first of a pair) lies lower than the first and the third
    assertTrue(g.getY(children[1]) >= g.getY(children[0]) + g.getHeight(children[0]));
    assertTrue(g.getY(children[1]) >= g.getY(children[2]) + g.getHeight(children[2]));
  }
}
