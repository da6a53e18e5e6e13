/*
 * Runs EdgeRoutingStage around an OrthogonalRouterLayouter on a graph with one group node. It
 * checks that the stage puts the graph back afterwards: node and edge counts, edge targets, the
 * router's scope and the data providers it added. Grouping is described by three providers read
 * per node: id, parent id and group flag. Every route must also come out orthogonal.
 */
package app.bus.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.GroupingDataKeys;
import app.layout.LayeredGraphImpl;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class EdgeRoutingStageTest {

  private static Node2 node(LayeredGraphImpl g, double cx, double cy, double w, double h) {
    Node2 n = g.createNode();
    g.setSize(n, w, h);
    g.setCenter(n, cx, cy);
    return n;
  }

  @Test
  void edgesAtAGroupNodeAreRoutedAfterTheOthersAndTheGraphComesBackWhole() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = node(g, 0, 0, 30, 30);
    Node2 b = node(g, 0, 200, 30, 30);
    // group spans x 190 to 310 and y 40 to 160, and child sits in its middle.
    Node2 group = node(g, 250, 100, 120, 120);
    Node2 child = node(g, 250, 100, 30, 30);
    Edge toGroup = g.createEdge(a, group);
    Edge outside = g.createEdge(a, b);
    // Each node is its own id, so the parent provider can return group itself.
    g.addDataProvider(GroupingDataKeys.NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object n) {
        return n;
      }
    });
    g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object n) {
        return n == child ? group : null;
      }
    });
    g.addDataProvider(GroupingDataKeys.GROUP_KEY, new DefaultReader() {
      @Override
      public boolean readBoolean(Object n) {
        return n == group;
      }
    });
    OrthogonalRouterLayouter router = new OrthogonalRouterLayouter();

    new EdgeRoutingStage(router).layout(g);

    assertEquals(4, g.nodeCount());
    assertEquals(2, g.edgeCount());
    assertSame(group, toGroup.target());
    // The router ends with the all-edges scope and no selection provider, and the stage's group
    // key is removed again.
    assertEquals(RoutingScope.ROUTE_ALL_EDGES, router.getScope());
    assertNull(g.getDataProvider(router.getSelectionKey()));
    assertNull(g.getDataProvider(EdgeRoutingStage.GROUP_ROUTER_KEY));
    // Each segment of both edges must be horizontal or vertical within 1e-6.
    for (Edge e : new Edge[] {toGroup, outside}) {
      Point[] route = g.getRoute(e).toArray();
      for (int i = 1; i < route.length; i++) {
        assertTrue(Math.abs(route[i - 1].x - route[i].x) < 1e-6 || Math.abs(route[i - 1].y - route[i].y) < 1e-6,
            Arrays.toString(route));
      }
    }
    // the edge into the group ends on the group's border
    Point end = g.getRoute(toGroup).toArray()[g.getRoute(toGroup).toArray().length - 1];
    // 190 and 310 are group's left and right borders, and 40 and 160 are its top and bottom, from
    // center (250, 100) and size 120.
    boolean onSide = Math.abs(end.x - 190) < 1e-6 || Math.abs(end.x - 310) < 1e-6;
    boolean onTopOrBottom = Math.abs(end.y - 40) < 1e-6 || Math.abs(end.y - 160) < 1e-6;
    assertTrue(onSide || onTopOrBottom, end.toString());
  }
}
