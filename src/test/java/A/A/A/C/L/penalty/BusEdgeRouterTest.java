/*
 * Checks how the Settings router handles edges that all read one RoutingOptions object under
 * BUS_DESCRIPTOR_KEY. With a given backbone path the edges run along it; without one they share a
 * planned segment. An edge outside the routing scope keeps its route, and no member doubles back.
 * Each test places 30 by 30 nodes by centre, registers the bus with busOf, runs a router built
 * with a null Layouter, and inspects routes through computeSegments and isAxisSegment. Node and
 * edge counts confirm that the router leaves no added nodes or split edges behind.
 */
package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.LineSegment;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.PointPath;
import app.bus.routing.RoutingScope;
import app.layout.FilterMode;
import app.layout.Layouter;
import app.layout.LayeredGraphImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BusEdgeRouterTest {

  @Test
  void edgesOfOneBusRunAlongItsBackbone() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    // Four corners 200 apart; the edges a to d and b to c cross diagonally.
    Node2 a = node(g, 0, 0);
    Node2 b = node(g, 200, 0);
    Node2 c = node(g, 0, 200);
    Node2 d = node(g, 200, 200);
    Edge first = g.createEdge(a, d);
    Edge second = g.createEdge(b, c);
    RoutingOptions bus = new RoutingOptions();
    // The backbone is a horizontal line at y 100 from x -50 to 250, reaching past both node
    // columns at 0 and 200.
    Guard backbone = new Guard();
    backbone.add(new Point(-50, 100));
    backbone.add(new Point(250, 100));
    bus.setFirst(new PointPath(backbone));
    busOf(g, bus);

    new Settings((Layouter) null).layout(g);

    assertEquals(4, g.nodeCount(), "the bus nodes are gone");
    assertEquals(2, g.edgeCount(), "the split edges are gone");
    for (Edge edge : new Edge[] {first, second}) {
      Point[] route = g.getRoute(edge).toArray();
      assertTrue(g.getBounds(edge.getSource()).containsPointOf(route[0]));
      assertTrue(g.getBounds(edge.getTarget()).containsPointOf(route[route.length - 1]));
      boolean onBus = false;
      // Every segment must be axis-parallel. onBus is set once a horizontal segment at y 100
      // covers x 0 to 200, within 0.5, so it touches both columns.
      for (LineSegment segment : Settings.computeSegments(edge, g)) {
        assertTrue(Settings.isAxisSegment(segment), segment.toString());
        onBus |= segment.isHorizontal() && Math.abs(segment.getStart().getY() - 100) < 1e-6
            && Math.min(segment.getStart().getX(), segment.getEnd().getX()) <= 0.5
            && Math.max(segment.getStart().getX(), segment.getEnd().getX()) >= 199.5;
      }
      assertTrue(onBus, "the route runs along the backbone from one end's column to the other's");
    }
  }

  @Test
  void withoutAGivenPathTheBackboneIsPlannedAndSharedByTheMembers() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Edge first = g.createEdge(node(g, 0, 0), node(g, 200, 200));
    Edge second = g.createEdge(node(g, 200, 0), node(g, 0, 200));
    // A bus without a first path, so the router must plan the backbone itself.
    busOf(g, new RoutingOptions());

    new Settings((Layouter) null).layout(g);

    assertEquals(4, g.nodeCount());
    // segmentsOf reduces segments to an axis and a rounded coordinate, so the intersection finds
    // segments on the same line, not necessarily overlapping stretches.
    Set<String> shared = new HashSet<>(segmentsOf(g, first));
    shared.retainAll(segmentsOf(g, second));
    assertFalse(shared.isEmpty(), "the members share a backbone segment");
  }

  @Test
  void aMemberOutsideTheScopeKeepsRunningAlongTheBusBetweenItsEndPieces() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = node(g, 0, 0);
    Node2 b = node(g, 200, 0);
    Node2 c = node(g, 0, 200);
    Node2 d = node(g, 200, 200);
    final Edge first = g.createEdge(a, d);
    Edge second = g.createEdge(b, c);
    // The kept route goes down from b's bottom (200, 15) to the backbone at y 100, across to x 0,
    // and down to c's top (0, 185).
    Point[] kept = {new Point(200, 15), new Point(200, 100), new Point(0, 100), new Point(0, 185)};
    g.setRoute(second, new PointPath(kept));
    RoutingOptions bus = new RoutingOptions();
    Guard backbone = new Guard();
    backbone.add(new Point(-50, 100));
    backbone.add(new Point(250, 100));
    bus.setFirst(new PointPath(backbone));
    busOf(g, bus);
    // Only the first edge is affected. Under ROUTE_AFFECTED_EDGES the second edge is out of scope
    // even though it is a bus member.
    g.addDataProvider(FilterMode.affectedEdgesKey, new DefaultReader() {
      @Override
      public boolean readBoolean(Object edge) {
        return edge == first;
      }
    });
    Settings router = new Settings((Layouter) null);
    router.setRoutingScope(RoutingScope.ROUTE_AFFECTED_EDGES);

    router.layout(g);

    // The route must come back as exactly those four points in order.
    assertArrayEquals(kept, g.getRoute(second).toArray());
  }

  @Test
  void aMemberRunsAlongTheBackboneOnlyBetweenWhereItsEndsMeetIt() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] top = {node(g, 0, 0), node(g, 150, 0), node(g, 300, 0)};
    Node2[] bottom = {node(g, 0, 300), node(g, 150, 300), node(g, 300, 300)};
    // The members join the backbone at y 150 in different columns (0, 150 and 300) and leave it
    // toward other columns, so each must turn off without running past its exit.
    Edge[] members = {g.createEdge(top[0], bottom[1]), g.createEdge(top[1], bottom[0]),
        g.createEdge(top[2], bottom[1])};
    RoutingOptions bus = new RoutingOptions();
    Guard backbone = new Guard();
    backbone.add(new Point(-50, 150));
    backbone.add(new Point(350, 150));
    bus.setFirst(new PointPath(backbone));
    busOf(g, bus);

    new Settings((Layouter) null).layout(g);

    for (Edge member : members) {
      LineSegment[] segments = Settings.computeSegments(member, g);
      for (int i = 0; i + 1 < segments.length; i++) {
        // The dot product of consecutive direction vectors is negative when a piece runs back over
        // the one before it. For example, (100, 0) followed by (-50, 0) gives -5000.
        double dot = segments[i].getDeltaX() * segments[i + 1].getDeltaX()
            + segments[i].getDeltaY() * segments[i + 1].getDeltaY();
        assertTrue(dot >= 0, "no piece retraced: " + segments[i] + " " + segments[i + 1]);
      }
    }
  }

  /**
   * Returns the same RoutingOptions for every edge, so all edges in the graph form one bus.
   */
  private static void busOf(LayeredGraphImpl g, final RoutingOptions bus) {
    g.addDataProvider(Settings.BUS_DESCRIPTOR_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        return bus;
      }
    });
  }

  /**
   * Horizontal segments map to "y" plus the rounded y and others to "x" plus the rounded x. The
   * axis check first ensures the other case is vertical.
   */
  private static List<String> segmentsOf(LayeredGraphImpl g, Edge edge) {
    List<String> result = new ArrayList<>();
    for (LineSegment segment : Settings.computeSegments(edge, g)) {
      assertTrue(Settings.isAxisSegment(segment), segment.toString());
      result.add(segment.isHorizontal() ? "y" + Math.round(segment.getStart().getY())
          : "x" + Math.round(segment.getStart().getX()));
    }
    return result;
  }

  private static Node2 node(LayeredGraphImpl g, double x, double y) {
    Node2 n = g.createNode();
    g.setSize(n, 30, 30);
    g.setCenter(n, x, y);
    return n;
  }
}
