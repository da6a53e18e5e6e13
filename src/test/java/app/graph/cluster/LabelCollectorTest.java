/*
 * Builds the triangle inner→group, group→other, other→inner in which only inner has group as its
 * parent. It then runs LabelCollector with a GraphContext, the traversal result and a
 * LayoutContext, and checks the cost, the shape length of each edge, and that no reader is left
 * under GroupBorderFlipper.GROUP_BORDER_KEY.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.layout.GroupingDataKeys;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class LabelCollectorTest {

  @Test
  void theEdgesAtAGroupNodeStayStraight() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 group = g.createNode();
    Node2 inner = g.createNode();
    Node2 other = g.createNode();
    Edge[] atGroup = {g.createEdge(inner, group), g.createEdge(group, other)};
    Edge free = g.createEdge(other, inner);
    g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        // Only inner has a parent; every other node reads null, so group is the sole group node.
        return node == inner ? group : null;
      }
    });
    RouteSolver tree = Traversal.traverse(g);
    Diagram d = new Diagram(g);
    // Core.containsPath runs on the diagram before the LayoutContext is made, and its result is
    // not used.
    new Core().containsPath(d);
    LayoutContext ctx = new LayoutContext(d);

    LabelCollector collector = new LabelCollector();
    collector.setGraph(new GraphContext(g, tree));
    collector.setContext(tree);
    collector.setNetwork(ctx);
    collector.run();

    // The triangle's one bend lies on the edge away from the group node.
    assertEquals(1, collector.getCost());
    assertEquals(2, ctx.getShape(free).length());
    for (Edge e : atGroup) {
      assertEquals(1, ctx.getShape(e).length());
    }
    // After run, the graph has no reader registered under GROUP_BORDER_KEY.
    assertEquals(null, g.getReader(GroupBorderFlipper.GROUP_BORDER_KEY));
  }
}
