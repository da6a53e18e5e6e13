package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.layout.GroupingDataKeys;
import app.layout.LayeredGraphImpl;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class CostPassTest {

  @Test
  void selfLoopsOfGroupNodesAreHiddenFromTheCoreAndRoutedAfterwards() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 group = g.createNode();
    Node2 inner = g.createNode();
    Node2 plain = g.createNode();
    g.setSize(group, 60, 40);
    g.setSize(plain, 30, 30);
    Edge groupLoop = g.createEdge(group, group);
    Edge plainLoop = g.createEdge(plain, plain);
    g.addDataProvider(GroupingDataKeys.GROUP_KEY, new DefaultReader() {
      @Override
      public boolean readBoolean(Object node) {
        return node == group;
      }
    });
    g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        return node == inner ? group : null;
      }
    });
    List<Edge> seen = new ArrayList<>();
    CostPass pass = new CostPass(false);
    pass.setNext(graph -> {
      for (Edge e : graph.getEdgeArray()) {
        seen.add(e);
      }
      graph.setCenter(group, 100, 100);
    });

    pass.layout(g);

    assertFalse(seen.contains(groupLoop));
    assertTrue(seen.contains(plainLoop));
    assertTrue(g.contains(groupLoop));
    assertTrue(g.getBendPointChain(groupLoop).size() > 0);
    assertEquals(0, g.getBendPointChain(plainLoop).size());
  }
}
