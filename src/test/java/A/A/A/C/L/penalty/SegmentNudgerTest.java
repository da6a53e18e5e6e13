package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.LayeredGraphImpl;
import app.layout.Layouter;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SegmentNudgerTest {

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
    Guard route = new Guard();
    route.add(new Point(0, 0));
    route.add(new Point(100, 50));
    route.add(new Point(200, 0));
    g.setRoute(e, route);
    EdgeMap scope = g.createEdgeMap();
    Engine engine = new Engine(g, new Settings((Layouter) null).getEdgeLayoutDescriptor(), scope, false);

    engine.removeEdge(e);
    assertSame(b, e.getSource());
    assertTrue(engine.isRemoved(e));
    engine.finishLayout();

    assertEquals(1, g.edgeCount());
    assertSame(a, e.getSource());
    assertEquals(Arrays.asList(new Point(0, 0), new Point(100, 50), new Point(200, 0)),
        Arrays.asList(g.getRoute(e).toArray()));
  }
}
