/*
 * Checks PlaneRouter on three 30-by-30 nodes set in a zigzag. It plans a single backbone segment
 * that is horizontal or vertical and overlaps none of the node boxes, and afterwards the graph
 * again holds only the three input nodes.
 */
package app.bus.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import A.A.A.C.L.penalty.CostWeights;
import A.A.A.C.L.penalty.Settings;
import app.graph2.LineSegment;
import app.graph2.Node2;
import app.layout.LayeredGraphImpl;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlaneRouterTest {

  @Test
  void theBackboneIsAnAxisParallelLineInTheFreeSpaceBetweenTheNodes() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] nodes = new Node2[3];
    // Node i is centered at (200i, 100·(i % 2)), which gives (0,0), (200,100) and (400,0). The
    // outer nodes span y -15..15 and the middle one spans y 85..115, so there is free space
    // between the rows for an axis-parallel line.
    for (int i = 0; i < nodes.length; i++) {
      nodes[i] = g.createNode();
      g.setSize(nodes[i], 30, 30);
      g.setCenter(nodes[i], 200 * i, 100 * (i % 2));
    }
    PlaneRouter router = new PlaneRouter(new Settings(null), 10, 1, 5);

    List<Object> backbone = router.planRoutes(g, g.nodes(), CostWeights.DEFAULT);

    // Exactly one element is expected, and the cast below fails the test if that element is not a
    // LineSegment.
    assertEquals(1, backbone.size());
    LineSegment line = (LineSegment) backbone.get(0);
    assertTrue(line.isHorizontal() || line.isVertical(), "line " + line);
    for (Node2 n : nodes) {
      // Each node's box goes into the failure message so that a crossing shows which box was hit.
      assertFalse(line.overlapsRect(g.getBounds(n)), "line " + line + " crosses " + g.getBounds(n));
    }
    // the candidate nodes the placement adds are taken out again
    assertEquals(3, g.nodeCount());
  }
}
