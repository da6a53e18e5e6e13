/*
 * Runs PathRouter on graphs with unit edge costs and a node order paired with ascending values.
 * The first test checks that after computeRoutes the edges left in the graph are exactly the union
 * of primary and secondary paths. It also checks that these together with getUsedEdges account for
 * all ten input edges. The second test checks that routing over an order whose ends a and d are
 * not adjacent leaves the four original edges and no a-d edge.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.NodeList2;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

class PathRouterTest {

  @Test
  void onlyTheEdgesOfBothRoutesStayVisible() {
    Graph g = new Graph();
    Node2[] v = new Node2[5];
    NodeList2 order = new NodeList2();
    for (int i = 0; i < 5; i++) {
      v[i] = g.createNode();
      order.add(v[i]);
    }
    // These ten pairs cover every pair of the five nodes, so the graph is complete.
    int[][] pairs = {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {0, 2}, {1, 3}, {2, 4}, {0, 4}, {1, 4}, {0, 3}};
    for (int[] p : pairs) {
      g.createEdge(v[p[0]], v[p[1]]);
    }
    EdgeMap cost = g.createEdgeMap();
    for (Edge e : g.getEdgeArray()) {
      cost.set(e, 1);
    }
    PathRouter router = new PathRouter(g, cost);

    // The array gives one value per node of order, here 1 to 5 in sequence.
    router.computeRoutes(order, new int[] {1, 2, 3, 4, 5});

    Set<Object> routes = new HashSet<>(router.getPrimaryPaths());
    routes.addAll(router.getSecondaryPaths());
    Set<Object> visible = new HashSet<>();
    for (Edge e : g.getEdgeArray()) {
      visible.add(e);
    }
    assertEquals(routes, visible);
    // Visible and used edge counts must add up to ten, so 7 visible edges would require exactly 3
    // used.
    assertEquals(pairs.length, visible.size() + router.getUsedEdges().size());
    assertFalse(visible.contains(router.getUsedEdges().first()));
  }

  @Test
  void aMissingEdgeBetweenTheEndsIsOnlyUsedWhileRouting() {
    Graph g = new Graph();
    Node2 a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    g.createEdge(c, d);
    g.createEdge(a, c);
    EdgeMap cost = g.createEdgeMap();
    for (Edge e : g.getEdgeArray()) {
      cost.set(e, 1);
    }
    NodeList2 order = new NodeList2();
    order.add(a);
    order.add(b);
    order.add(c);
    order.add(d);

    new PathRouter(g, cost).computeRoutes(order, new int[] {1, 2, 3, 4});

    assertEquals(4, g.edgeCount());
    // findEntry returning null both ways means no edge joins a and d in either direction.
    assertTrue(a.findEntry(d) == null && d.findEntry(a) == null);
  }
}
