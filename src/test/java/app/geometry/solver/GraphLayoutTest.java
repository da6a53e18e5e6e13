package app.geometry.solver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.graph2.DefaultReader;
import app.graph2.Factory;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.graph2.Rect;
import app.layout.CollisionIndex;
import app.layout.GroupingDataKeys;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class GraphLayoutTest {

  private static Node2 box(LayeredGraphImpl g, double x, double y) {
    Node2 n = g.createNode();
    g.setSize(n, 20, 20);
    g.setLocation(n, x, y);
    return n;
  }

  /**
   * The fixed nodes are layered from the sketch, the partial node joins a layer, and its slot ends
   * the gap above the next layer; a group node gets no layer, and the graph comes back whole.
   */
  @Test
  void partialNodeGetsTheFreeBandAboveTheNextLayer() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 top = box(g, 0, 0);
    Node2 left = box(g, 0, 100);
    Node2 right = box(g, 50, 100);
    Node2 partial = box(g, 200, 300);
    // Only this node is a group; the edge from top ties it into the graph.
    Node2 group = box(g, 400, 0);
    g.createEdge(top, group);
    NodeMap marks = Factory.createSourceReadable();
    marks.set(partial, true);
    g.addDataProvider(FieldNames.ITEMS_KEY, marks);
    g.addDataProvider(GroupingDataKeys.NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object n) {
        return n;
      }
    });
    // A reader with no overrides gives no node a parent.
    g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() { });
    g.addDataProvider(GroupingDataKeys.GROUP_KEY, new DefaultReader() {
      @Override
      public boolean readBoolean(Object n) {
        return n == group;
      }
    });

    // 10 is the gap that the slots keep to neighbouring layers.
    GraphLayout layering = new GraphLayout(10);
    layering.layout(g, new CollisionIndex(g));

    assertEquals(0, layering.indexOf(top));
    assertEquals(1, layering.indexOf(left));
    assertEquals(1, layering.indexOf(right));
    assertEquals(0, layering.indexOf(partial));
    // The group node has no layer, so it gets no slot.
    assertNull(layering.placeNode(group, g, null));
    assertEquals(5, g.nodeCount());
    assertEquals(1, g.edgeCount());
    Rect slot = layering.placeNode(partial, g, null);
    // from the top of the grown box round all nodes down to 10 above the next layer's top (100)
    assertEquals(-130, slot.getMinY());
    assertEquals(90, slot.getMaxY());
    // the last layer's slot runs from 10 below the layer above (bottom 20) to the grown box's bottom
    Rect last = layering.placeNode(left, g, null);
    // 30 = 20 (bottom of the layer above) + 10.
    assertEquals(30, last.getMinY());
    assertEquals(450, last.getMaxY());
  }
}
