/*
 * Checks two conversions in BusRepresentations on graphs of 40 by 30 nodes placed by centre, with
 * routes set by hand. The first merges edges that share one bus id into a tree of shared pieces.
 * The second turns marked bus nodes into direct edges between their neighbours. Results are read
 * back through the graph and the edge maps passed in.
 */
package A.A.A.C.L;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.bus.routing.EdgeData;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.layout.LayeredGraphImpl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BusRepresentationTest {

  /**
   * With a 40 by 30 size centred at (cx, cy), the node's top is at cy - 15 and its bottom at cy +
   * 15. For a hub at (0, 0) and targets at y 200, that gives the route ends at y 15 and y 185.
   */
  private static Node2 node(LayeredGraphImpl g, double cx, double cy) {
    Node2 n = g.createNode();
    g.setSize(n, 40, 30);
    g.setCenter(n, cx, cy);
    return n;
  }

  /**
   * Creates the edge and gives it a route through the points in order, the first and last being
   * its end points.
   */
  private static Edge edge(LayeredGraphImpl g, Node2 s, Node2 t, Point... points) {
    Edge e = g.createEdge(s, t);
    g.setRoute(e, new app.graph2.PointPath(points));
    return e;
  }

  @Test
  void theEdgesOfOneBusAreReplacedByTheUnionOfTheirPaths() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 hub = node(g, 0, 0);
    Node2 left = node(g, -150, 200), middle = node(g, 0, 200), right = node(g, 150, 200);
    // The two outer routes share the trunk from (0, 15) to (0, 100) and turn there, while the
    // middle route goes straight down over the same trunk.
    Edge[] edges = {
        edge(g, hub, left, new Point(0, 15), new Point(0, 100), new Point(-150, 100), new Point(-150, 185)),
        edge(g, hub, middle, new Point(0, 15), new Point(0, 185)),
        edge(g, hub, right, new Point(0, 15), new Point(0, 100), new Point(150, 100), new Point(150, 185)) };
    EdgeMap descriptors = g.createEdgeMap();
    for (Edge e : edges) {
      descriptors.set(e, new EdgeData("bus"));
    }
    // Starts empty; replaceByBuses writes the bus id of each new piece into it.
    EdgeMap busIds = g.createEdgeMap();

    BusRepresentations.replaceByBuses(g, g.edges(), descriptors, busIds);

    // the shared trunk splits at (0,100): six pieces, one new node at each junction or corner
    assertEquals(6, g.edgeCount());
    // The count is the 4 original nodes plus 3 junction or corner nodes at (0, 100), (-150, 100)
    // and (150, 100).
    assertEquals(7, g.nodeCount());
    Set<Point> ends = new HashSet<>();
    for (EdgeIterator it = g.edges(); it.ok(); it.advance()) {
      Edge e = it.edge();
      assertEquals("bus", busIds.read(e));
      ends.add(g.getSourcePoint(e));
      ends.add(g.getTargetPoint(e));
    }
    assertTrue(ends.containsAll(Arrays.asList(new Point(0, 15), new Point(0, 100), new Point(-150, 100),
        new Point(-150, 185), new Point(0, 185), new Point(150, 100), new Point(150, 185))), ends.toString());
    // The hub keeps only the trunk piece, and the left node keeps only its final drop from (-150,
    // 100).
    assertEquals(1, hub.degree());
    assertEquals(1, left.degree());
  }

  @Test
  void aBusNodeIsReplacedByAConnectionForEachPairOfItsEndsRoutedThroughIt() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    // A 10 by 10 bus node at (0, 100) where the three routes from a, b and c meet.
    Node2 a = node(g, -150, 100), b = node(g, 150, 100), c = node(g, 0, 250);
    Node2 bus = g.createNode();
    g.setSize(bus, 10, 10);
    g.setCenter(bus, 0, 100);
    edge(g, a, bus, new Point(-130, 100), new Point(0, 100));
    edge(g, bus, b, new Point(0, 100), new Point(130, 100));
    edge(g, bus, c, new Point(0, 100), new Point(0, 235));
    NodeMap busNodes = g.createNodeMap();
    busNodes.set(bus, true);
    EdgeMap descriptors = g.createEdgeMap();

    ElementSet connections = BusRepresentations.replaceBusNodes(g, busNodes, descriptors);

    // Three ends give three pairs (a-b, a-c, b-c). After the bus node is removed, 3 nodes and 3
    // edges remain.
    assertEquals(3, connections.size());
    assertEquals(3, g.nodeCount());
    assertEquals(3, g.edgeCount());
    for (EdgeIterator it = connections.edges(); it.ok(); it.advance()) {
      Edge e = it.edge();
      // Each new connection gets bus id 0 in a fresh EdgeData, and its route still passes through
      // the bus node's centre (0, 100).
      assertEquals(0, ((EdgeData) descriptors.read(e)).getBusId());
      assertTrue(g.getRoute(e).toList().contains(new Point(0, 100)), g.getRoute(e).toString());
    }
  }
}
