package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Node2;
import app.graph2.Point;

import org.junit.jupiter.api.Test;

class RadialLayoutTest {

  @Test
  void theChildrenOfAGroupStandOnTheSmallestCircleWhereNoneCollide() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = g.createNode();
    g.setSize(root, 100, 100);
    g.setCenter(root, 0, 0);
    Node2[] children = new Node2[3];
    for (int i = 0; i < children.length; i++) {
      children[i] = g.createNode();
      g.setSize(children[i], 20, 20);
    }
    g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        return node == root ? null : root;
      }
    });
    g.addDataProvider(GroupingDataKeys.GROUP_KEY, new DefaultReader() {
      @Override
      public boolean readBoolean(Object node) {
        return node == root;
      }
    });
    new RadialLayout(new LayoutContext(g, new CollisionIndex(g))).layout(root);
    // Unscaled, a child stands 50 + 10 from the center; the search shrinks that while the
    // children's circles (radius 10) stay apart.
    double radius = Point.distance(g.getCenter(children[0]), g.getCenter(root));
    assertTrue(radius < 60);
    for (int i = 0; i < children.length; i++) {
      assertEquals(radius, Point.distance(g.getCenter(children[i]), g.getCenter(root)), 1e-9);
      Point next = g.getCenter(children[(i + 1) % children.length]);
      assertTrue(Point.distance(g.getCenter(children[i]), next) > 20);
    }
  }
}
