/*
 * Checks grouping-aware ordering and routing on a graph with a group node. tree() registers group
 * as the parent of the triangle a, b, c and builds a RouteSolver by traversal. Metrics and
 * EdgeRouting2.route then work from that solver, and assertRestored checks that they hand the
 * graph back with its six nodes and edges. The last test builds its own graph with one group
 * nested in another.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.NodeList2;
import app.layout.GroupingDataKeys;
import app.layout.LayeredGraphImpl;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class EdgeMergerTest {

  /**
   * The fixture: the triangle a-b-c, the path t-u and the edges t-a and u-b, with group starting
   * out edgeless.
   */
  LayeredGraphImpl g = new LayeredGraphImpl();
  Node2 group = g.createNode();
  Node2 a = g.createNode();
  Node2 b = g.createNode();
  Node2 c = g.createNode();
  Node2 t = g.createNode();
  Node2 u = g.createNode();
  Edge ab = g.createEdge(a, b);
  Edge bc = g.createEdge(b, c);
  Edge ca = g.createEdge(c, a);
  Edge tu = g.createEdge(t, u);
  Edge ta = g.createEdge(t, a);
  Edge ub = g.createEdge(u, b);

  /**
   * Registers group as the parent of a, b and c and traverses the graph with that provider in
   * place.
   */
  RouteSolver tree() {
    g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        return node == a || node == b || node == c ? group : null;
      }
    });
    return Traversal.traverse(g);
  }

  /**
   * Six nodes and six edges, each still belonging to g, is the fixture as built, so any node or
   * edge a call adds or hides must be undone by the time it returns.
   */
  void assertRestored() {
    assertEquals(6, g.nodeCount());
    assertEquals(6, g.edgeCount());
    for (Edge e : new Edge[] {ab, bc, ca, tu, ta, ub}) {
      assertTrue(e.getGraph() == g);
    }
  }

  @Test
  void metricsOrdersTheLeavesGroupByGroupAndRestoresTheGraph() {
    RouteSolver tree = tree();
    NodeList2 order = new NodeList2();

    new Metrics(g, tree).traverse(order);

    // each level in the order taken (least degree first), the group's nodes in the group's place
    assertEquals(List.of(a, b, c, t, u), new ArrayList<>(order));
    assertRestored();
  }

  @Test
  void theEdgesLeftOutOfEachGroupsSpanningTreeAreTheResult() {
    // Worked example: a spanning tree of the triangle a-b-c uses two of its three edges, so
    // exactly one inside edge is left over, and the second result edge comes from the outside
    // edges.
    ElementSet result = EdgeRouting2.route(g, tree());

    assertEquals(2, result.size());
    int inside = 0;
    for (Object e : result) {
      if (e == ab || e == bc || e == ca) {
        inside++;
      } else {
        assertTrue(e == tu || e == ta || e == ub);
      }
    }
    assertEquals(1, inside);
    assertRestored();
  }

  @Test
  void edgesIntoNestedGroupsStandInForTheTopmostDistinctElements() {
    LayeredGraphImpl n = new LayeredGraphImpl();
    Node2 outer = n.createNode();
    Node2 inner = n.createNode();
    Node2 x = n.createNode();
    Node2 y = n.createNode();
    Node2 z = n.createNode();
    Node2 top = n.createNode();
    n.createEdge(x, y);
    Edge xt = n.createEdge(x, top);
    Edge yt = n.createEdge(y, top);
    n.createEdge(z, x);
    // inner holds x and y and sits inside outer together with z; top has no parent.
    n.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        return node == x || node == y ? inner : node == inner || node == z ? outer : null;
      }
    });

    ElementSet result = EdgeRouting2.route(n, Traversal.traverse(n));

    // x-top and y-top both stand in for outer-top: one of them is left out of the tree
    assertEquals(1, result.size());
    assertTrue(result.first() == xt || result.first() == yt);
    assertEquals(4, n.edgeCount());
  }
}
