package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.NodeSpacing;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class PortSpacerTest {

  @Test
  void thePortSpacingOfAnEdgeWidensTheCompactedDistancesBesideIt() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    for (Node2 n : new Node2[] {a, b, c}) {
      g.setSize(n, 10, 10);
    }
    Edge east = g.createEdge(a, b);
    Edge north = g.createEdge(a, c);
    // the port of the edge to the north keeps three grid units free on each side
    g.addDataProvider(Checker.NODE_SPACING_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        // Only the north edge carries port spacing; every other edge reads null.
        return edge == north ? NodeSpacing.create(30, 0, 0, 0) : null;
      }
    });
    Diagram d = new Diagram(g);
    d.createReverseEdges();
    LayoutContext ctx = new LayoutContext(d);
    ctx.setAngle(east, 1);
    ctx.setAngle(north, 3);
    ctx.setAngle(d.getReverse(east), 4);
    ctx.setAngle(d.getReverse(north), 4);
    ctx.applyOrientation(null, east, NodeOrientation.EAST);

    PortSpacer spacer = new PortSpacer();
    spacer.setContext(ctx);
    spacer.setSpacing(10);
    spacer.run();

    // a column is 20 wide (a node and the spacing): b lies 1 + 3 columns east of a, c a row north
    assertEquals(80, g.getCenterX(b) - g.getCenterX(a), 1e-9);
    // c shares a's column. y grows downward, so one row north is -20.
    assertEquals(0, g.getCenterX(c) - g.getCenterX(a), 1e-9);
    assertEquals(-20, g.getCenterY(c) - g.getCenterY(a), 1e-9);
  }
}
