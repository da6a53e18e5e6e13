package app.graph.layout.options;

import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Node2;
import app.graph2.NodeSpacing;
import app.layout.GroupingDataKeys;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class NodeBoundsTest {

  private static Node2 node(LayeredGraphImpl g) {
    Node2 v = g.createNode();
    g.setSize(v, 30, 30);
    return v;
  }

  private static boolean inside(LayeredGraphImpl g, Node2 v, Node2 group) {
    return g.getX(v) >= g.getX(group) && g.getY(v) >= g.getY(group)
        && g.getX(v) + g.getWidth(v) <= g.getX(group) + g.getWidth(group)
        && g.getY(v) + g.getHeight(v) <= g.getY(group) + g.getHeight(group);
  }

  @Test
  void aGroupNodeIsPlacedAroundTheSubtreeOfItsMembers() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 r = node(g);
    Node2 a = node(g);
    Node2 b = node(g);
    Node2 c = node(g);
    Node2 group = node(g);
    g.createEdge(r, a);
    g.createEdge(a, b);
    g.createEdge(a, c);
    Node2 d = node(g);
    g.createEdge(r, d);
    g.addDataProvider(GroupingDataKeys.GROUP_NODE_INSETS_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        return new NodeSpacing(10, 10, 10, 10);
      }
    });
    g.addDataProvider(GroupingDataKeys.NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        return node;
      }
    });
    g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        return node == a || node == b || node == c ? group : null;
      }
    });
    g.addDataProvider(GroupingDataKeys.GROUP_KEY, new DefaultReader() {
      @Override
      public boolean readBoolean(Object node) {
        return node == group;
      }
    });
    new TreeLayouter().layout(g);
    // the insets keep the members off the group's border, and the sibling off the group
    assertTrue(g.getX(b) >= g.getX(group) + 10);
    assertTrue(g.getX(d) >= g.getX(group) + g.getWidth(group) || g.getX(d) + 30 <= g.getX(group));
    assertTrue(inside(g, a, group) && inside(g, b, group) && inside(g, c, group));
    assertTrue(g.getY(r) + 30 <= g.getY(group));
  }
}
