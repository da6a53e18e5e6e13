/*
 * Checks tree layout helpers on small hand-built graphs. They cover moving one edge within a
 * node's out-edge order, collecting the edges found by a walk from the root, and testing whether a
 * node list is a valid placement when a key map is given.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Factory;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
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

    // Moving e0 to just after e2 turns the out order e0, e1, e2, e3 into e1, e2, e0, e3.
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

    // The root's own outgoing edge root -> a is not collected, while b -> root and c -> a, which
    // end at tree nodes, are.
    ElementSet collected = AbstractTreeLayout.walkFrom(g, root);

    assertEquals(2, collected.size());
    assertEquals(true, collected.contains(up) && collected.contains(upFromLeaf));
  }

  @Test
  void aChainKeepsItsPlacementCheckWhenAKeyMapIsGiven() {
    Graph g = new Graph();
    Node2 root = g.createNode();
    g.createEdge(root, g.createNode());
    g.createEdge(root, g.createNode());
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 fork = g.createNode();
    g.createEdge(root, a);
    g.createEdge(a, b);
    g.createEdge(root, fork);
    g.createEdge(fork, g.createNode());
    g.createEdge(fork, g.createNode());
    NodeMap keys = Factory.createSourceReadable();
    for (Node2 n : new Node2[] {root, a, b, fork}) {
      // Every node in both lists gets the same key "k".
      keys.set(n, "k");
    }
    AbstractTreeLayout layout = new TreeLayoutAlgorithm(false, false, 1, (byte) 0, false, null,
        null, true);
    layout.setEdgeStyle(EdgeStyle.STRAIGHT);

    NodeList2 chain = new NodeList2(new Node2[] {root, a, b});
    // root, a, b passes, and a has the single child b; root, fork fails, and fork has two
    // children.
    assertEquals(true, layout.isValidPlacement(chain, Factory.createSourceProperty(), keys));
    NodeList2 branch = new NodeList2(new Node2[] {root, fork});
    assertEquals(false, layout.isValidPlacement(branch, null, keys));
  }
}
