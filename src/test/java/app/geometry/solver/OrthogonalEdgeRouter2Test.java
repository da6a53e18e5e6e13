/*
 * Exercises OrthogonalEdgeRouter2 on small LayeredGraphImpl graphs whose nodes are given by center
 * and size. Edges are marked for routing through a boolean provider under FieldNames.DEFAULT_KEY,
 * and a StyleOptions in orthogonal mode is built; each test calls configure before routeEdge. The
 * first test checks that the marked edge gets only axis-parallel segments that stay out of the
 * node between its ends, that the unmarked edge keeps its two points, and that the graph's port
 * constraint providers are as they were before routing. The second test checks that the caller's
 * source port constraint provider is still asked about the edge when its source end has port
 * candidates.
 */
package app.geometry.solver;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Reader;
import app.layout.Attribute;
import app.layout.Compass;
import app.layout.Keys;
import app.layout.LayeredGraphImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class OrthogonalEdgeRouter2Test {

  /**
   * Puts a square node of side size around (cx, cy), so its box spans cx ± size/2 and cy ± size/2;
   * the 60-wide node at (150, 0) covers x 120..180 and y -30..30.
   */
  private static Node2 node(LayeredGraphImpl g, double cx, double cy, double size) {
    Node2 n = g.createNode();
    g.setSize(n, size, size);
    g.setCenter(n, cx, cy);
    return n;
  }

  @Test
  void theMarkedEdgesAreRoutedOrthogonallyAroundTheNodesAndTheCallersKeysComeBack() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = node(g, 0, 0, 30);
    // This node is never referenced again; it sits on the straight line from a to b, so a direct
    // route would pass through it.
    node(g, 150, 0, 60);
    Node2 b = node(g, 300, 0, 30);
    Node2 c = node(g, 0, 200, 30);
    Edge ab = g.createEdge(a, b);
    Edge bc = g.createEdge(b, c);
    // Only ab reads true here, so bc is left for the check that an unmarked edge is not routed.
    g.addDataProvider(FieldNames.DEFAULT_KEY, new DefaultReader() {
      @Override
      public boolean readBoolean(Object edge) {
        return edge == ab;
      }
    });
    // An empty reader whose only role is its identity, checked with assertSame once routing is
    // done.
    Reader callers = new DefaultReader() {
    };
    g.addDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY, callers);
    StyleOptions options = new StyleOptions(g, (byte) EdgeRoutingStyle.ORTHOGONAL.getValue(), true);
    options.setTimestamp(10000);
    OrthogonalEdgeRouter2 router = new OrthogonalEdgeRouter2();

    router.configure(options);
    router.routeEdge(options, new DefaultReader() {
    });

    Point[] route = g.getRoute(ab).toArray();
    // The obstacle blocks the straight line, so a valid route needs at least one bend and thus
    // more than two points.
    assertTrue(route.length > 2, Arrays.toString(route));
    for (int i = 1; i < route.length; i++) {
      // Consecutive points share x or y within 1e-6, which makes every segment horizontal or
      // vertical.
      assertTrue(Math.abs(route[i - 1].x - route[i].x) < 1e-6 || Math.abs(route[i - 1].y - route[i].y) < 1e-6);
      // no segment runs through the node between the ends (x 120..180, y -30..30)
      double minX = Math.min(route[i - 1].x, route[i].x), maxX = Math.max(route[i - 1].x, route[i].x);
      double minY = Math.min(route[i - 1].y, route[i].y), maxY = Math.max(route[i - 1].y, route[i].y);
      // Open-interval overlap of the segment's bounding box with the obstacle box; the straight
      // segment (0, 0) to (300, 0) would give 300 > 120, 0 < 180, 0 > -30 and 0 < 30, and so fail.
      assertFalse(maxX > 120 && minX < 180 && maxY > -30 && minY < 30, Arrays.toString(route));
    }
    assertTrue(g.getRoute(bc).toArray().length == 2, "the unmarked edge is not routed");
    // The provider registered by the test is in place again, and no target port constraint
    // provider is left behind.
    assertSame(callers, g.getDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY));
    assertNull(g.getDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY));
  }

  @Test
  void anEndWithPortCandidatesGetsNoPortHint() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Edge ab = g.createEdge(node(g, 0, 0, 30), node(g, 0, 200, 30));
    g.addDataProvider(FieldNames.DEFAULT_KEY, new DefaultReader() {
      @Override
      public boolean readBoolean(Object edge) {
        return true;
      }
    });
    g.addDataProvider(Keys.SOURCE_PORT_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        // Each call returns a fresh one-element list holding a single west-side candidate.
        return Collections.singletonList(Attribute.createCandidate(Compass.WEST, 0));
      }
    });
    List<Object> asked = new ArrayList<>();
    // Records every edge the router asks about and gives no constraint back, so the list shows how
    // often the source end is handed over.
    g.addDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        asked.add(edge);
        return null;
      }
    });
    StyleOptions options = new StyleOptions(g, (byte) EdgeRoutingStyle.ORTHOGONAL.getValue(), true);
    options.setTimestamp(10000);
    OrthogonalEdgeRouter2 router = new OrthogonalEdgeRouter2();

    router.configure(options);
    router.routeEdge(options, new DefaultReader() {
      @Override
      public boolean readBoolean(Object edge) {
        return true;
      }
    });

    // with no hint of its own, the router hands the edge's source end to the caller's constraints
    assertTrue(asked.size() > 1, asked.toString());
  }
}
