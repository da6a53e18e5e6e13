package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Node2;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class AbstractTreeLayoutTest {

  @Test
  void anEdgeIsMovedRightAfterTheFloorEdgeInItsNodesOrder() {
    Graph g = new Graph();
    Node2 n = g.createNode();
    Edge e0 = g.createEdge(n, g.createNode());
    Edge e1 = g.createEdge(n, g.createNode());
    Edge e2 = g.createEdge(n, g.createNode());
    Edge e3 = g.createEdge(n, g.createNode());

    // e0 is moved to directly after e2 in n's out-edge list, so e0 e1 e2 e3 becomes e1 e2 e0 e3.
    AbstractTreeLayout.assignOffset(n, e0, e2, true);

    List<Edge> order = new ArrayList<>();
    for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      order.add(e);
    }
    assertEquals(List.of(e1, e2, e0, e3), order);
  }

  @Test
  void theWalkFromTheRootCollectsTheTreeEdgesThatPointAtIt() {
    Graph g = new Graph();
    Node2 root = g.createNode();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    g.createEdge(root, a);
    Edge up = g.createEdge(b, root);
    Edge upFromLeaf = g.createEdge(c, a);

    // root-a points away from root, while b-root and c-a point toward nodes on the walk. Only
    // those two are collected.
    ElementSet collected = AbstractTreeLayout.walkFrom(g, root);

    assertEquals(2, collected.size());
    assertEquals(true, collected.contains(up) && collected.contains(upFromLeaf));
  }
}
