/*
 * Checks RadialLayout on one group: three 20x20 children inside a 100x100 root centred at the
 * origin. The first test asserts that the children share one radius below the unscaled 60 while
 * neighbouring centres stay more than 20 apart. The second adds a label to one child and asserts
 * that the label keeps its offset from that child while the root widens to hold it.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Shape2;

import org.junit.jupiter.api.Test;

class RadialLayoutTest {

  /**
   * nodes[0] becomes the root; every later slot in the array becomes a child, so an array of four
   * gives three children.
   */
  private static LayeredGraphImpl groupOfThree(Node2[] nodes) {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = g.createNode();
    g.setSize(root, 100, 100);
    g.setCenter(root, 0, 0);
    nodes[0] = root;
    for (int i = 1; i < nodes.length; i++) {
      nodes[i] = g.createNode();
      g.setSize(nodes[i], 20, 20);
    }
    g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        // Every node except the root reports the root as its parent.
        return node == root ? null : root;
      }
    });
    g.addDataProvider(GroupingDataKeys.GROUP_KEY, new DefaultReader() {
      @Override
      public boolean readBoolean(Object node) {
        return node == root;
      }
    });
    return g;
  }

  @Test
  void theChildrenOfAGroupStandOnTheSmallestCircleWhereNoneCollide() {
    Node2[] nodes = new Node2[4];
    LayeredGraphImpl g = groupOfThree(nodes);
    Node2 root = nodes[0];
    Node2[] children = {nodes[1], nodes[2], nodes[3]};
    new RadialLayout(new LayoutContext(g, new CollisionIndex(g))).layout(root);
    // Unscaled, a child stands 50 + 10 from the center; the search shrinks that while the
    // children's circles (radius 10) stay apart.
    double radius = Point.distance(g.getCenter(children[0]), g.getCenter(root));
    assertTrue(radius < 60);
    // Each child is compared with the next one round the ring, the last wrapping to the first;
    // more than 20 apart means two radii of 10 do not touch.
    for (int i = 0; i < children.length; i++) {
      assertEquals(radius, Point.distance(g.getCenter(children[i]), g.getCenter(root)), 1e-9);
      Point next = g.getCenter(children[(i + 1) % children.length]);
      assertTrue(Point.distance(g.getCenter(children[i]), next) > 20);
    }
  }

  @Test
  void aNodeLabelTurnsWithItsNodeAndTheGroupGrowsToHoldIt() {
    Node2[] nodes = new Node2[4];
    LayeredGraphImpl g = groupOfThree(nodes);
    g.setCenter(nodes[1], 100, 0);
    NodeElementHolder label = new NodeElementHolder();
    label.setElement(new LineShape());
    label.setBox(new Shape2(0, 0, 20, 10));
    // The label's upper left corner 30 right of the node's: its center is (30, -5) from the node's.
    label.setValue(new LineShape.LabelPosition(30, 0));
    g.addNodeLabel(nodes[1], label);
    new RadialLayout(new LayoutContext(g, new CollisionIndex(g))).layout(nodes[0]);
    Shape2 box = label.getLabelPlacer().createNode(label.getBox().getSize(), g.getNodeBounds(nodes[1]), label.getValue());
    // hypot(30, 5), about 30.41, is the distance from the node centre to the label centre at (30,
    // -5), so the offset survives the turn.
    assertEquals(Math.hypot(30, 5), Point.distance(box.getCenter(), g.getCenter(nodes[1])), 1e-6);
    // The label needs hypot(0.55 * 10, 20 / 2) of the node's half side 10: the group grows by that.
    assertEquals(100 * Math.hypot(5.5, 10) / 10, g.getWidth(nodes[0]), 1e-6);
  }
}
