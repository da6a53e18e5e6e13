/*
 * Tests PortValidator.findInvalidEdges on bus edges that leave a shared hub node. A straight
 * vertical route passes. A diagonal route and a route that enters its target opposite its port
 * constraint are both reported. A second test shows that a bus edge is reported only once a fixed
 * segment crosses the connection route that is passed in.
 */
package app.bus.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Guard;
import app.graph2.LineSegment;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.Compass;
import app.layout.EdgeLabel;
import app.layout.Keys;
import app.layout.LayeredGraphImpl;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class PortValidatorTest {

  /**
   * Gives every test node a 40-by-30 box, so its top and bottom sides lie 15 from the center. That
   * is why the routes start at y 15 below the hub and end 15 short of the target center.
   */
  private static Node2 node(LayeredGraphImpl g, double cx, double cy) {
    Node2 n = g.createNode();
    g.setSize(n, 40, 30);
    g.setCenter(n, cx, cy);
    return n;
  }

  /**
   * The points are added in order, so the first point is the source end of the route and the last
   * point is the target end.
   */
  private static void route(LayeredGraphImpl g, Edge e, Point... points) {
    Guard chain = new Guard();
    for (Point p : points) {
      chain.add(p);
    }
    g.setRoute(e, chain);
  }

  @Test
  void edgesWithADiagonalOrAnEndAgainstItsConstraintAreRoutedAgain() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    // The hub is at the origin. Node a lies straight below it, b lies below and to the right, and
    // c lies below and to the left, so only the edge to a can be drawn as one vertical segment.
    Node2 hub = node(g, 0, 0);
    Node2 a = node(g, 0, 200);
    Node2 b = node(g, 200, 200);
    Node2 c = node(g, -200, 200);
    Edge valid = g.createEdge(hub, a);
    Edge diagonal = g.createEdge(hub, b);
    Edge wrongSide = g.createEdge(hub, c);
    BusRouterSupport.Bus bus = new BusRouterSupport.Bus(g, "bus");
    for (Edge e : new Edge[] { valid, diagonal, wrongSide }) {
      bus.addEdge(e, new EdgeData("bus"));
    }
    // The route runs from the hub's bottom side (0,15) to a's top side (0,185) as one vertical
    // segment.
    route(g, valid, new Point(0, 15), new Point(0, 185));
    // This single segment changes both x and y, so it is neither horizontal nor vertical.
    route(g, diagonal, new Point(0, 15), new Point(200, 185));
    // enters c from below, while its target constraint asks for the top side
    route(g, wrongSide, new Point(0, 15), new Point(0, 250), new Point(-200, 250), new Point(-200, 215));
    // The provider returns a NORTH constraint for wrongSide only and null for the other edges, so
    // only wrongSide is checked against a side.
    g.addDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        return edge == wrongSide ? EdgeLabel.create(Compass.NORTH, false) : null;
      }
    });

    // There are no connections and no fixed segments, so only route geometry and port constraints
    // can make an edge invalid here.
    ElementSet invalid = PortValidator.findInvalidEdges(bus, new ElementSet(), Collections.emptyList());

    // A count of two together with the two contains checks means the valid edge is not reported.
    assertEquals(2, invalid.size());
    assertTrue(invalid.contains(diagonal));
    assertTrue(invalid.contains(wrongSide));
  }

  @Test
  void anEdgeWhoseConnectionCrossesAnObstacleIsRoutedAgain() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 hub = node(g, 0, 0);
    Node2 a = node(g, 0, 200);
    Edge e = g.createEdge(hub, a);
    BusRouterSupport.Bus bus = new BusRouterSupport.Bus(g, "bus");
    bus.addEdge(e, new EdgeData("bus"));
    route(g, e, new Point(0, 15), new Point(0, 185));
    // the connection from the hub's port down to a backbone at y = 100
    Node2 busNode = node(g, 0, 0);
    // The backbone node is centered at y 102 and spans y 87..117, so the connection's end at
    // (0,100) lies inside its box.
    Node2 backbone = node(g, 0, 102);
    Edge connection = g.createEdge(busNode, backbone);
    route(g, connection, new Point(0, 15), new Point(0, 100));
    ElementSet connections = new ElementSet();
    connections.add(connection);
    // The segment runs along y 50 from x -50 to 50. It crosses the connection's vertical run from
    // y 15 to 100 at the point (0,50).
    List<LineSegment> fixedEdge = Collections.singletonList(new LineSegment(new Point(-50, 50), new Point(50, 50)));

    // With no fixed segments, nothing crosses the connection and no edge is reported.
    assertEquals(0, PortValidator.findInvalidEdges(bus, connections, Collections.emptyList()).size());
    // Adding the crossing segment makes the result hold the bus edge e.
    assertTrue(PortValidator.findInvalidEdges(bus, connections, fixedEdge).contains(e));
  }
}
