/*
 * Checks Collector, which clears bends from the edges its scope picks out through a boolean
 * provider under the set key. Here only ab and node a read true. ROUTE_AFFECTED_EDGES clears only
 * ab, and ROUTE_EDGES_AT_AFFECTED_NODES clears the edges at a, again only ab. ROUTE_ALL_EDGES also
 * clears bc.
 */
package app.bus.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class CollectorTest {

  @Test
  void theEdgesInScopeLoseTheirBendsAndTheOthersKeepThem() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    Edge ab = g.createEdge(a, b);
    Edge bc = g.createEdge(b, c);
    for (Edge e : new Edge[] {ab, bc}) {
      g.getPointList(e).addPoint(50, 50);
    }
    Object key = new Object();
    g.addDataProvider(key, new DefaultReader() {
      @Override
      public boolean readBoolean(Object item) {
        return item == ab || item == a;
      }
    });
    Collector collector = new Collector(null);
    collector.setKey(key);
    collector.setScope(RoutingScope.ROUTE_AFFECTED_EDGES);
    // The first pass goes through layout and the later passes through collect; both are expected
    // to clear the same edges for the same scope.
    collector.layout(g);
    assertEquals(0, g.getPointList(ab).getCount());
    assertEquals(1, g.getPointList(bc).getCount());

    // at affected nodes: the edges at a; bc touches neither a
    g.getPointList(ab).addPoint(50, 50);
    collector.setScope(RoutingScope.ROUTE_EDGES_AT_AFFECTED_NODES);
    collector.collect(g);
    assertEquals(0, g.getPointList(ab).getCount());
    assertEquals(1, g.getPointList(bc).getCount());

    // The all-edges scope does not consult the provider, so bc loses its bend as well.
    collector.setScope(RoutingScope.ROUTE_ALL_EDGES);
    collector.collect(g);
    assertEquals(0, g.getPointList(bc).getCount());
  }
}
