/*
 * Tests GridLayouter wrapping a simple row layout. The graph has one group node holding a and b,
 * plus a top-level node c. Each level is laid out on its own. The group is sized to its laid-out
 * content, plus any insets and any growth needed for the grid. The content is then moved into the
 * group. With 30 by 30 nodes placed 100 apart, each expected coordinate can be worked out by hand.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph2.DefaultReader;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeSpacing;

import org.junit.jupiter.api.Test;

class GridLayouterTest {

  /** Puts the shown nodes in a row, 100 apart. */
  private static final Layouter ROW = graph -> {
    int i = 0;
    for (NodeIterator it = graph.nodeIterator(); it.hasMore(); it.advance()) {
      graph.setCenter(it.node(), 100 * i++, 0);
    }
  };

  private static LayeredGraphImpl groupedGraph(Node2[] nodes) {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 group = g.createNode();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    for (Node2 n : new Node2[] {group, a, b, c}) {
      g.setSize(n, 30, 30);
    }
    g.createEdge(a, b);
    g.addDataProvider(GroupingDataKeys.NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        return node;
      }
    });
    g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        // a and b are children of the group; the group node and c have no parent.
        return node == a || node == b ? group : null;
      }
    });
    g.addDataProvider(GroupingDataKeys.GROUP_KEY, new DefaultReader() {
      @Override
      public boolean readBoolean(Object node) {
        return node == group;
      }
    });
    nodes[0] = group;
    nodes[1] = a;
    nodes[2] = b;
    nodes[3] = c;
    return g;
  }

  @Test
  void eachLevelIsLaidOutAloneAndPlacedInsideItsGroupNode() {
    Node2[] n = new Node2[4];
    LayeredGraphImpl g = groupedGraph(n);
    new GridLayouter(ROW).layout(g);
    assertEquals(4, g.nodeCount());
    assertEquals(1, g.edgeCount());
    // the group is sized to its laid out content, then laid out with the top level
    assertEquals(130, g.getWidth(n[0]), 1e-9);
    assertEquals(0, g.getCenterX(n[0]), 1e-9);
    assertEquals(100, g.getCenterX(n[3]), 1e-9);
    // the content is moved into the group
    assertEquals(-50, g.getCenterX(n[1]), 1e-9);
    assertEquals(50, g.getCenterX(n[2]), 1e-9);
  }

  @Test
  void theContentKeepsItsPlaceWithinTheGroupsInsets() {
    Node2[] n = new Node2[4];
    LayeredGraphImpl g = groupedGraph(n);
    g.addDataProvider(GroupingDataKeys.GROUP_NODE_INSETS_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        // The expected values use 10 as the top inset, 40 as the left and 20 as the right: 130 +
        // 40 + 20 = 190.
        return new NodeSpacing(10, 20, 10, 40);
      }
    });
    new GridLayouter(ROW).layout(g);
    // content box -15..115, group box -55..135 (width 190), laid out at center 0: -95..95
    assertEquals(190, g.getWidth(n[0]), 1e-9);
    // The group spans -95..95, and a's left border lies 40 inside it at -55. a's centre is 15
    // further, at -40.
    assertEquals(-95 + 40 + 15, g.getCenterX(n[1]), 1e-9);
    assertEquals(g.getY(n[0]) + 10, g.getY(n[1]), 1e-9);
  }

  @Test
  void withAGridTheGroupIsGrownSoThatItsCenterLiesOnTheGrid() {
    Node2[] n = new Node2[4];
    LayeredGraphImpl g = groupedGraph(n);
    GridLayouter layouter = new GridLayouter(ROW);
    layouter.setGridSize(40);
    layouter.layout(g);
    // content box -15..115 has its center at 50, the nearest grid line is 40: grown by 2 * 10
    assertEquals(150, g.getWidth(n[0]), 1e-9);
  }
}
