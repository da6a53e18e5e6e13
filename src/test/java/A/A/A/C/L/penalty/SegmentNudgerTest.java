/*
 * Runs the edge router (Settings.layout) on small LayeredGraphImpl graphs, then drives Engine and
 * SegmentNudger directly. node(...) makes 30 by 30 nodes at given centers. groupAtA ties three
 * edges at a to group "g" through data providers registered on the graph. Routes are read back
 * from the graph after layout. The onLeave test sets an Engine as the active context of Settings
 * before building a SearchContext, then calls the stage with a SearchState built from that engine.
 */
package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.Attribute;
import app.layout.CollisionIndex;
import app.layout.Compass;
import app.layout.EdgeLabel2;
import app.layout.Keys;
import app.layout.LayeredGraphImpl;
import app.layout.Layouter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class SegmentNudgerTest {

  /**
   * Size is set before the center, so the node's bounds are 30 by 30 around (x, y).
   */
  private static Node2 node(LayeredGraphImpl g, double x, double y) {
    Node2 n = g.createNode();
    g.setSize(n, 30, 30);
    g.setCenter(n, x, y);
    return n;
  }

  /** Two edges leave a, one enters it, all three with the group key "g" at a. */
  private static Edge[] groupAtA(LayeredGraphImpl g, Node2 a) {
    // The three far nodes sit right of a at (300, -150), (300, 150) and (300, 0).
    final Edge toB = g.createEdge(a, node(g, 300, -150));
    final Edge toC = g.createEdge(a, node(g, 300, 150));
    final Edge fromD = g.createEdge(node(g, 300, 0), a);
    g.addDataProvider(Keys.SOURCE_GROUP_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        // Any other edge gets null, so only the two edges leaving a carry a source group.
        return edge == toB || edge == toC ? "g" : null;
      }
    });
    g.addDataProvider(Keys.TARGET_GROUP_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        // fromD's key is read at its target end, which is a, so all three edges share "g" at a.
        return edge == fromD ? "g" : null;
      }
    });
    return new Edge[] {toB, toC, fromD};
  }

  /**
   * The router leads the edges of one group through a connecting node, so their routes share the
   * way from the node to it; the connecting node goes again and each edge keeps its ends.
   */
  @Test
  void theEdgesOfAGroupShareTheirWayFromTheNode() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = node(g, 0, 0);
    Edge[] edges = groupAtA(g, a);

    new Settings((Layouter) null).layout(g);

    // Four nodes means a, b, c and d only; the node added during routing is gone again.
    assertEquals(4, g.nodeCount());
    assertSame(a, edges[0].getSource());
    assertSame(a, edges[2].getTarget());
    // The first two points of toB's route: its start at a and the end of the leg shared with the
    // group.
    List<Object> first = Arrays.<Object>asList(g.getRoute(edges[0]).toArray()).subList(0, 2);
    List<Object> last = Arrays.<Object>asList(g.getRoute(edges[2]).toArray());
    // The last two points of fromD's route, reversed so they run outward from a like the others.
    last = new ArrayList<>(last.subList(last.size() - 2, last.size()));
    Collections.reverse(last);
    // The route starts at a's center (0, 0).
    assertEquals(new Point(0, 0), first.get(0));
    // The shared leg has nonzero length.
    assertNotEquals(first.get(0), first.get(1));
    assertEquals(first, Arrays.asList(g.getRoute(edges[1]).toArray()).subList(0, 2));
    // The incoming edge ends on the same leg, so all three routes meet at one point.
    assertEquals(first, last);
  }

  /** Where the node has a candidate set, the ends of a port group share its cheapest candidate. */
  @Test
  void theEndsOfAPortGroupShareOneCandidate() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    final Node2 a = node(g, 0, 0);
    Edge toB = g.createEdge(a, node(g, 300, -150));
    Edge toC = g.createEdge(a, node(g, 300, 150));
    // Every edge reads "p", so toB and toC form one source port group at a.
    g.addDataProvider(Settings.SOURCE_PORT_GROUP_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        return "p";
      }
    });
    final EdgeLabel2 candidates = new EdgeLabel2();
    // Two candidates: an east one at offset (20, 0) with last argument 1, and a south one at (0,
    // 20) with last argument 0.
    candidates.add(Attribute.of(20, 0, Compass.EAST, 1));
    candidates.add(Attribute.of(0, 20, Compass.SOUTH, 0));
    g.addDataProvider(EdgeLabel2.NODE_CANDIDATES_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        return node == a ? candidates : null;
      }
    });

    new Settings((Layouter) null).layout(g);

    // Both ends land on (0, 20), the offset of the candidate whose last argument is 0.
    assertEquals(new Point(0, 20), g.getRoute(toB).toArray()[0]);
    assertEquals(new Point(0, 20), g.getRoute(toC).toArray()[0]);
  }

  /** groupSegments began its record list with the visit's edges and then cast them to records. */
  @Test
  void leavingAVisitOfAJoinedEdgeGroupsItsRoute() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = node(g, 0, 0);
    Edge edge = groupAtA(g, a)[0];
    Settings settings = new Settings((Layouter) null);
    // Only this edge is marked in the scope map.
    EdgeMap scope = g.createEdgeMap();
    scope.setBool(edge, true);
    Engine engine = new Engine(g, settings.getEdgeLayoutDescriptor(), scope, false);
    settings.setActiveContext(engine);
    // The first result of findParallelRoutes for this engine, cast to NetworkLabel.
    NetworkLabel route = (NetworkLabel) SegmentNudger.findParallelRoutes(g, engine, null).get(0);
    SegmentNudger stage = new SegmentNudger();
    stage.setContext(new SearchContext(g, new CollisionIndex(g), settings));
    // Gives the route a parent node at (60, 0), between a at x = 0 and the far nodes at x = 300.
    route.setParent(engine.createNode(new Point(60, 0)));

    // The test has no assertion; it passes if onLeave completes without throwing.
    stage.onLeave(new SearchState(edge, new PathNode(g.getBounds(a), a),
        new PathNode(g.getBounds(edge.getTarget()), edge.getTarget()), engine, engine.getPort(edge),
        engine.getOrCreateHandler(edge)));
  }

  /**
   * Engine.removeEdge took the edge out of the graph, so finishLayout, which turns the marked
   * edges back, never found it again.
   */
  @Test
  void anEdgeTurnedRoundForTheRunIsTurnedBackAtItsEnd() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setCenter(a, 0, 0);
    g.setCenter(b, 200, 0);
    Edge e = g.createEdge(a, b);
    // A bent route (0,0), (100,50), (200,0), so a lost reversal of the points would show in the
    // final check.
    Guard route = new Guard();
    route.add(new Point(0, 0));
    route.add(new Point(100, 50));
    route.add(new Point(200, 0));
    g.setRoute(e, route);
    // An empty scope map.
    EdgeMap scope = g.createEdgeMap();
    Engine engine = new Engine(g, new Settings((Layouter) null).getEdgeLayoutDescriptor(), scope, false);

    // removeEdge turns e round (its source becomes b) and marks it removed.
    engine.removeEdge(e);
    assertSame(b, e.getSource());
    assertTrue(engine.isRemoved(e));
    engine.finishLayout();

    // After finishLayout the edge is still in the graph, runs from a again, and keeps its points
    // in their first order.
    assertEquals(1, g.edgeCount());
    assertSame(a, e.getSource());
    assertEquals(Arrays.asList(new Point(0, 0), new Point(100, 50), new Point(200, 0)),
        Arrays.asList(g.getRoute(e).toArray()));
  }
}
