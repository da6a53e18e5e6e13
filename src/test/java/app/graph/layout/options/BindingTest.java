/*
 * Runs Layout on a one-level tree whose root gets a Binding placer through REGION_KEY, then checks
 * where the children land relative to the root's center. With alternation on and five children,
 * even indices go left and odd indices go right, each side stacking downward, and the last child
 * hangs centered under the root. With alternation off, every child marked true through
 * LEFT_RIGHT_DP_KEY must land east of the center.
 */
package app.graph.layout.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Node2;
import app.graph2.NodeMap;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class BindingTest {

  @Test
  void childrenAlternateLeftAndRightBelowTheNodeAndTheLastGoesUnderIt() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = g.createNode();
    g.setSize(root, 30, 30);
    Node2[] children = new Node2[5];
    for (int i = 0; i < children.length; i++) {
      children[i] = g.createNode();
      g.setSize(children[i], 40, 20);
      g.createEdge(root, children[i]);
    }
    // Placers are assigned per node through a node map. Only the root has one.
    NodeMap placers = g.createNodeMap();
    placers.set(root, new Binding());
    g.addDataProvider(Layout.REGION_KEY, placers);
    new Layout().layout(g);

    double center = g.getCenterX(root);
    for (int i = 0; i < 4; i++) {
      Node2 c = children[i];
      boolean left = i % 2 == 0;
      // Even indices sit left: their right edge, x + 40, must not pass the center. Odd indices
      // must start at or right of it.
      assertTrue(left ? g.getX(c) + 40 <= center : g.getX(c) >= center, "child " + i + " side");
      // The root's bottom is its y + 30.
      assertTrue(g.getY(c) >= g.getY(root) + 30, "child " + i + " below the node");
    }
    // each side stacks its children downward
    assertTrue(g.getY(children[2]) >= g.getY(children[0]) + 20);
    assertTrue(g.getY(children[3]) >= g.getY(children[1]) + 20);
    // the edge to a side child runs down the bus under the node, then across to the child
    app.layout.PointList bends = g.getPointList(children[0].firstInEdge());
    // The only in-edge of child 0 has one bend at (center, child's center y): straight down the
    // bus, then horizontally to the child.
    assertEquals(1, bends.getCount());
    assertEquals(center, bends.getPoint(0).x, 1e-9);
    assertEquals(g.getCenterY(children[0]), bends.getPoint(0).y, 1e-9);
    // the last child hangs under the node, below both columns
    assertEquals(center, g.getCenterX(children[4]), 1e-9);
    assertTrue(g.getY(children[4]) >= g.getY(children[2]) + 20);
    assertTrue(g.getY(children[4]) >= g.getY(children[3]) + 20);
  }

  @Test
  void childrenMarkedEastByTheLeftRightKeyArePlacedEastOfTheNode() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = g.createNode();
    g.setSize(root, 30, 30);
    Node2[] children = new Node2[3];
    NodeMap east = g.createNodeMap();
    for (int i = 0; i < children.length; i++) {
      children[i] = g.createNode();
      g.setSize(children[i], 40, 20);
      g.createEdge(root, children[i]);
      east.set(children[i], Boolean.TRUE);
    }
    // Every child reads true. With setAlternate(false), the key alone is expected to decide the
    // side.
    g.addDataProvider(Binding.LEFT_RIGHT_DP_KEY, east);
    Binding placer = new Binding();
    placer.setAlternate(false);
    NodeMap placers = g.createNodeMap();
    placers.set(root, placer);
    g.addDataProvider(Layout.REGION_KEY, placers);
    new Layout().layout(g);

    double center = g.getCenterX(root);
    for (int i = 0; i < children.length; i++) {
      assertTrue(g.getX(children[i]) >= center, "child " + i + " east");
    }
  }
}
