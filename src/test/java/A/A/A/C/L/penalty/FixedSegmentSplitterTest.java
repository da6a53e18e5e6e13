/*
 * Checks FixedSegmentSplitter on one edge whose route makes a rectangular detour between two
 * nodes, with a route provider marking segment 0 as moved. One test calls buildSegments directly
 * with an Engine and expects two pieces, the first fixed and the second not. The other runs the
 * whole router and expects the route, node count and edge count to come back unchanged once the
 * pieces are joined.
 */
package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.Layouter;
import app.layout.LayeredGraphImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class FixedSegmentSplitterTest {

  /**
   * Nodes are centred at (0, 0) and (300, 0). The route runs along y 0 to x 100, up to y -100,
   * across to x 200, down to y 0 and on to x 300, giving five segments.
   */
  private static Edge edgeWithDetour(LayeredGraphImpl g) {
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setSize(a, 30, 30);
    g.setSize(b, 30, 30);
    g.setCenter(a, 0, 0);
    g.setCenter(b, 300, 0);
    Edge e = g.createEdge(a, b);
    Guard route = new Guard();
    for (double[] p : new double[][] {{0, 0}, {100, 0}, {100, -100}, {200, -100}, {200, 0}, {300, 0}}) {
      route.add(new Point(p[0], p[1]));
    }
    g.setRoute(e, route);
    return e;
  }

  /**
   * For every edge the provider returns a view on the router's own descriptor with false and a
   * list holding index 0. The same list object is shared across calls.
   */
  private static Settings movingFirstSegment() {
    Settings router = new Settings((Layouter) null);
    ArrayList moved = new ArrayList(List.of(0));
    router.setRouteProvider(new DefaultReader() {
      @Override
      public Object read(Object edge) {
        return new RoutingSettingsView(router.getEdgeLayoutDescriptor(), false, moved);
      }
    });
    return router;
  }

  /** Engine.isFixed read any stored flag as set, so the kept piece counted as one to route. */
  @Test
  void theKeptPieceIsNotRouted() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Edge e = edgeWithDetour(g);
    Settings router = movingFirstSegment();
    // The edge is marked affected so the engine treats it as one to route.
    EdgeMap affected = g.createEdgeMap();
    affected.setBool(e, true);
    Engine engine = new Engine(g, router.getEdgeLayoutDescriptor(), affected, false);

    // The result holds one split entry per split edge, and entry 0 belongs to the single edge
    // here.
    ArrayList splits = FixedSegmentSplitter.buildSegments(g, router, engine, g.createEdgeMap());

    ArrayList pieces = ((FixedSegmentSplitter.SplitEdge) splits.get(0)).segments;
    assertEquals(2, pieces.size());
    assertTrue(engine.isFixed(((FixedSegmentSplitter.DummyEdge) pieces.get(0)).edge));
    assertFalse(engine.isFixed(((FixedSegmentSplitter.DummyEdge) pieces.get(1)).edge));
  }

  /** Only the moved first segment is routed again; the detour after it keeps its points. */
  @Test
  void anEdgeWithAMovedSegmentIsSplitRoutedInPiecesAndJoinedBack() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Edge e = edgeWithDetour(g);
    Settings router = movingFirstSegment();

    router.layout(g);

    // All six route points come back unchanged and in order.
    assertEquals(Arrays.asList(new Point(0, 0), new Point(100, 0), new Point(100, -100),
        new Point(200, -100), new Point(200, 0), new Point(300, 0)), Arrays.asList(g.getRoute(e).toArray()));
    // Only the two nodes and the one edge remain, so no piece or added node is left in the graph.
    assertEquals(2, g.nodeCount());
    assertEquals(1, g.edgeCount());
  }
}
