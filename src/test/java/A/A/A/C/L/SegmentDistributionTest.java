/*
 * Runs SegmentDistributionStage over parallel edges whose routes lie on top of one another. It
 * checks that they are spread at least the minimum distance apart while keeping their orthogonal
 * shape. Each test gives every edge the same route, sets the same three fields (route all edges,
 * distance 10, fill free slots), runs the stage, and reads the routes back from the graph.
 */
package A.A.A.C.L;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.bus.routing.RoutingScope;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.PointPath;
import app.layout.LayeredGraphImpl;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SegmentDistributionTest {

  /**
   * The routes treat (x, y) as the top-left corner, so for a 60 by 30 node at (0, 0) the point
   * (30, 30) is the middle of its bottom side.
   */
  private static Node2 node(LayeredGraphImpl g, double x, double y) {
    Node2 n = g.createNode();
    g.setSize(n, 60, 30);
    g.setLocation(n, x, y);
    return n;
  }

  @Test
  void straightSegmentsSharingAChannelAreSpreadApart() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 top = node(g, 0, 0), bottom = node(g, 0, 200);
    Edge[] edges = new Edge[3];
    // Three identical vertical routes from (30, 30) to (30, 200) all occupy one channel.
    for (int i = 0; i < 3; i++) {
      edges[i] = g.createEdge(top, bottom);
      g.setRoute(edges[i], new PointPath(new Point[] { new Point(30, 30), new Point(30, 200) }));
    }
    SegmentDistributionStage stage = new SegmentDistributionStage();
    stage.routingMode = RoutingScope.ROUTE_ALL_EDGES;
    stage.minDistance = 10;
    stage.fillFreeSlots = true;

    stage.layout(g);

    double[] xs = new double[3];
    for (int i = 0; i < 3; i++) {
      Point[] route = g.getRoute(edges[i]).toArray();
      xs[i] = route[0].x;
      // Every point must share the first point's x, so each route stays one vertical line.
      for (Point p : route) {
        assertEquals(xs[i], p.x, 1e-6, "stays straight");
      }
    }
    // Sorting makes the range and gap checks independent of which edge got which lane.
    Arrays.sort(xs);
    // All lanes must stay within the nodes' width, from 0 to 60.
    assertTrue(xs[0] >= 0 && xs[2] <= 60, Arrays.toString(xs));
    // Neighbouring lanes must be at least minDistance (10) apart.
    assertTrue(xs[1] - xs[0] >= 10 && xs[2] - xs[1] >= 10, Arrays.toString(xs));
  }

  @Test
  void bendingEdgesKeepOrthogonalRoutesWhileTheirEndsSpread() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 top = node(g, 0, 0), right = node(g, 200, 55);
    // At (200, 55) with height 90, the right node's west side spans y 55 to 145, which covers the
    // turn row at y 100.
    g.setSize(right, 60, 90);
    Edge[] edges = new Edge[3];
    for (int i = 0; i < 3; i++) {
      edges[i] = g.createEdge(top, right);
      // Each route drops from the top node to y 100 and then runs right into the right node's west
      // side.
      g.setRoute(edges[i], new PointPath(new Point[] { new Point(30, 30), new Point(30, 100), new Point(200, 100) }));
    }
    SegmentDistributionStage stage = new SegmentDistributionStage();
    stage.routingMode = RoutingScope.ROUTE_ALL_EDGES;
    stage.minDistance = 10;
    stage.fillFreeSlots = true;

    stage.layout(g);

    Point[][] routes = new Point[3][];
    for (int i = 0; i < 3; i++) {
      routes[i] = g.getRoute(edges[i]).toArray();
      // Each route keeps three points, one vertical piece followed by one horizontal piece.
      assertEquals(3, routes[i].length);
      assertEquals(routes[i][0].x, routes[i][1].x, 1e-6, Arrays.toString(routes[i]));
      assertEquals(routes[i][1].y, routes[i][2].y, 1e-6, Arrays.toString(routes[i]));
    }
    // both ends spread, and the route turning nearest to the right node takes the top lane: no crossings
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        if (i != j) {
          assertTrue(routes[i][0].x != routes[j][0].x && routes[i][2].y != routes[j][2].y);
          // A larger start x at the top must go with a smaller end y at the right node. The nested
          // L shapes then cannot cross.
          assertEquals(routes[i][0].x > routes[j][0].x, routes[i][2].y < routes[j][2].y);
        }
      }
    }
  }

  @Test
  void anEdgeWithBothEndsInOneChannelMovesOnlyTheEndAtTheNodeBeingSpread() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 top = node(g, 0, 0), bottom = node(g, 0, 200);
    // The wider nodes (120) leave room to spread the ends.
    g.setSize(top, 120, 30);
    g.setSize(bottom, 120, 30);
    Edge zig = g.createEdge(top, bottom);
    // The zig starts at x 40, jogs at y 100 to x 80 and ends at x 80. The two straight edges below
    // run at x 40, so only the zig's top end shares a crowded channel.
    g.setRoute(zig, new PointPath(new Point[] { new Point(40, 30), new Point(40, 100), new Point(80, 100), new Point(80, 200) }));
    for (int i = 0; i < 2; i++) {
      g.setRoute(g.createEdge(top, bottom), new PointPath(new Point[] { new Point(40, 30), new Point(40, 200) }));
    }
    SegmentDistributionStage stage = new SegmentDistributionStage();
    stage.routingMode = RoutingScope.ROUTE_ALL_EDGES;
    stage.minDistance = 10;
    stage.fillFreeSlots = true;

    stage.layout(g);

    // the zig's end at the top moves aside; its end at the bottom, where nothing crowds it, stays
    Point[] route = g.getRoute(zig).toArray();
    assertTrue(route[0].x != 40, Arrays.toString(route));
    assertEquals(80, route[route.length - 1].x, 1e-6, Arrays.toString(route));
  }
}
