/*
 * Checks BusRouter on small LayeredGraphImpl graphs whose edges carry EdgeData descriptors that
 * name a bus; the descriptors reach the router through a provider under
 * BusRouter.EdgeDescriptorKey. Bus edges must run orthogonally from border to border and share
 * their start at the hub. Fixed edges keep their routes while free edges of the bus follow them.
 * End ids appear as group keys only while an EdgeRouter wraps the router. A hub with no stored
 * candidates gets candidates on all four sides.
 */
package app.bus.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.Compass;
import app.layout.EdgeLabel2;
import app.layout.Keys;
import app.layout.LayeredGraphImpl;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BusRouterTest {

  /**
   * Makes a 40 by 30 node centered at (cx, cy), so its bounds run from cx - 20 to cx + 20 and from
   * cy - 15 to cy + 15.
   */
  private static Node2 node(LayeredGraphImpl g, double cx, double cy) {
    Node2 n = g.createNode();
    g.setSize(n, 40, 30);
    g.setCenter(n, cx, cy);
    return n;
  }

  /**
   * True when p lies on a border line of n within 0.001. That means on the top or bottom edge with
   * x inside the node's width, or on the left or right edge with y inside its height.
   */
  private static boolean onBorder(LayeredGraphImpl g, Node2 n, Point p) {
    double x = g.getX(n), y = g.getY(n), w = g.getWidth(n), h = g.getHeight(n);
    boolean inX = p.x >= x - 1e-3 && p.x <= x + w + 1e-3, inY = p.y >= y - 1e-3 && p.y <= y + h + 1e-3;
    return inX && (Math.abs(p.y - y) < 1e-3 || Math.abs(p.y - y - h) < 1e-3)
        || inY && (Math.abs(p.x - x) < 1e-3 || Math.abs(p.x - x - w) < 1e-3);
  }

  @Test
  void theEdgesOfOneBusRunOrthogonallyFromBorderToBorderAlongSharedLines() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 hub = node(g, 0, 0);
    Node2[] leaves = { node(g, -150, 200), node(g, 0, 200), node(g, 150, 200) };
    Edge[] edges = new Edge[3];
    EdgeMap descriptors = g.createEdgeMap();
    // Every edge gets a descriptor with the same bus id, so all three edges belong to one bus.
    Object bus = "bus";
    for (int i = 0; i < 3; i++) {
      edges[i] = g.createEdge(hub, leaves[i]);
      descriptors.set(edges[i], new EdgeData(bus));
    }
    g.addDataProvider(BusRouter.EdgeDescriptorKey, descriptors);

    new BusRouter().layout(g);

    for (int i = 0; i < 3; i++) {
      Point[] route = g.getRoute(edges[i]).toArray();
      // Each pair of neighbouring points must share x or y within 0.001, so no segment is slanted.
      for (int j = 1; j < route.length; j++) {
        assertTrue(Math.abs(route[j - 1].x - route[j].x) < 1e-3 || Math.abs(route[j - 1].y - route[j].y) < 1e-3,
            "orthogonal");
      }
      assertTrue(onBorder(g, hub, route[0]), "leaves the hub at its border");
      assertTrue(onBorder(g, leaves[i], route[route.length - 1]), "enters the leaf at its border");
    }
    // the three edges leave the hub at one place: they share the bus there
    Point start = g.getSourcePoint(edges[0]);
    assertEquals(start.x, g.getSourcePoint(edges[1]).x, 1e-3);
    assertEquals(start.y, g.getSourcePoint(edges[2]).y, 1e-3);
    // the temporary nodes of the bus lines are gone again
    assertEquals(4, g.nodeCount());
  }

  @Test
  void aFixedEdgeKeepsItsRouteAndTheFreeEdgesOfItsBusRunAlongIt() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 hub = node(g, 0, 0);
    Node2[] leaves = { node(g, 0, 200), node(g, -150, 200), node(g, 150, 200) };
    Edge[] edges = new Edge[3];
    EdgeMap descriptors = g.createEdgeMap();
    for (int i = 0; i < 3; i++) {
      edges[i] = g.createEdge(hub, leaves[i]);
      // The second EdgeData argument is true only for edge 0, the straight edge to the leaf
      // directly below the hub, which the test treats as fixed.
      descriptors.set(edges[i], new EdgeData("bus", i == 0));
    }
    Guard fixed = new Guard();
    // The fixed route runs from the hub's bottom border at y = 15 straight down to the top border
    // of the leaf centered at (0, 200), at y = 185.
    fixed.add(new Point(0, 15));
    fixed.add(new Point(0, 185));
    g.setRoute(edges[0], fixed);
    g.addDataProvider(BusRouter.EdgeDescriptorKey, descriptors);

    new BusRouter().layout(g);

    Point[] kept = g.getRoute(edges[0]).toArray();
    // The fixed edge keeps exactly its two points, with the lower one still at y = 185.
    assertEquals(2, kept.length);
    assertEquals(185, kept[1].y, 1e-9);
    for (int i = 1; i < 3; i++) {
      Point[] route = g.getRoute(edges[i]).toArray();
      // from the fixed edge's port down along the fixed edge, then off to the leaf
      assertEquals(0, route[0].x, 1e-3);
      assertEquals(15, route[0].y, 1e-3);
      assertEquals(0, route[1].x, 1e-3);
      // Past the shared port the free edge is still on x = 0 below y = 100, more than halfway down
      // the 15 to 185 stretch, so it runs along the fixed edge before turning.
      assertTrue(route[1].y > 100, "runs along the fixed edge");
      assertTrue(onBorder(g, leaves[i], route[route.length - 1]));
    }
  }

  @Test
  void whileItsRerouterWorksTheEndsOfABusEdgeAreGroupedByTheirOwnEndIds() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Edge e = g.createEdge(node(g, 0, 0), node(g, 0, 200));
    EdgeMap descriptors = g.createEdgeMap();
    // The two strings after the fixed flag are the edge's own end ids, which the rerouter must
    // publish as its source and target group ids.
    descriptors.set(e, new EdgeData("bus", false, "out", "in", RouteMode.PATH_AS_NEEDED));
    g.addDataProvider(BusRouter.EdgeDescriptorKey, descriptors);
    EdgeMap selected = g.createEdgeMap();
    selected.set(e, true);
    EdgeRouter rerouter = new EdgeRouter(new BusRouter());

    // While initialized, the rerouter exposes the end ids under the group keys; after dispose, no
    // target group provider remains.
    assertTrue(rerouter.initialize(g, null, selected));
    assertEquals("out", g.getDataProvider(Keys.SOURCE_GROUP_KEY).read(e));
    assertEquals("in", g.getDataProvider(Keys.TARGET_GROUP_KEY).read(e));
    rerouter.dispose(g);
    assertEquals(null, g.getDataProvider(Keys.TARGET_GROUP_KEY));
  }

  @Test
  void aFixedEdgeWithADiagonalRouteKeepsItAndLeavesItsBusOneEdgeToRoute() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = node(g, 0, 0), b = node(g, 150, 200);
    Edge single = g.createEdge(a, b);
    Edge fixed = g.createEdge(a, node(g, 300, 200));
    EdgeMap descriptors = g.createEdgeMap();
    descriptors.set(single, new EdgeData("bus"));
    descriptors.set(fixed, new EdgeData("bus", true));
    g.addDataProvider(BusRouter.EdgeDescriptorKey, descriptors);
    // The fixed edge's ends differ in both x and y, so its route as created is not orthogonal. It
    // is captured so the test can check that the layout leaves it point for point.
    List<Point> diagonal = Arrays.asList(g.getRoute(fixed).toArray());

    new BusRouter().layout(g);

    Point[] route = g.getRoute(single).toArray();
    // Node a spans x -20 to 20 and b spans 130 to 170, and their y ranges do not overlap either.
    // No single orthogonal segment joins their borders, so the route must bend.
    assertTrue(route.length > 2, "bends");
    for (int j = 1; j < route.length; j++) {
      assertTrue(Math.abs(route[j - 1].x - route[j].x) < 1e-3 || Math.abs(route[j - 1].y - route[j].y) < 1e-3);
    }
    assertTrue(onBorder(g, a, route[0]) && onBorder(g, b, route[route.length - 1]));
    assertEquals(diagonal, Arrays.asList(g.getRoute(fixed).toArray()));
  }

  @Test
  void withoutStoredCandidatesTheHubOfABusGetsCandidatesOnEverySide() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 hub = node(g, 0, 0);
    // The bus is built directly without a layout run, so addGroupRoutes sees two hub edges and no
    // stored port candidates.
    BusRouterSupport.Bus bus = new BusRouterSupport.Bus(g, "bus");
    bus.addEdge(g.createEdge(hub, node(g, -150, 200)), new EdgeData("bus"));
    bus.addEdge(g.createEdge(hub, node(g, 150, 200)), new EdgeData("bus"));

    new BusRouter().routingContext.addGroupRoutes(bus);

    Set<Compass> sides = new HashSet<>();
    // The hub's entry in the bus labels is cast to EdgeLabel2, and the directions of its item
    // points are collected to check that all four compass sides appear.
    for (Iterator<EdgeLabel2.Item> it = ((EdgeLabel2) bus.getLabels().read(hub)).items(); it.hasNext();) {
      sides.add(it.next().getPoint().getDirection());
    }
    assertEquals(EnumSet.of(Compass.NORTH, Compass.EAST, Compass.SOUTH, Compass.WEST), sides);
  }
}
