package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.Layouter;
import app.layout.LayeredGraphImpl;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SegmentEndPenaltyTest {

  @Test
  void theRouterChargesAFirstSegmentThatBendsWithinTheMarginOfItsSource() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setSize(a, 30, 30);
    g.setSize(b, 30, 30);
    g.setCenter(a, 0, 0);
    g.setCenter(b, 40, 200);
    Edge e = g.createEdge(a, b);
    Settings router = new Settings((Layouter) null);
    // the margin round the source that the first segment leaves before it bends
    router.getEdgeLayoutDescriptor().setBendPenalty(50.0);

    router.layout(g);

    // leaving a to the right, the way would bend 25 from a; it leaves downward instead
    Point[] route = g.getRoute(e).toArray();
    Point bend = route[1];
    assertTrue(Math.max(Math.abs(bend.getX()), Math.abs(bend.getY())) - 15 >= 50, Arrays.toString(route));
  }
}
