/*
 * Checks ForkPortAssignment, which sets the port offsets of the edges at one node. Incoming ports
 * go on the top side and outgoing ones on the bottom, spaced by a LabelSpacing mode and a gap
 * ratio, and port constraints move edges to other sides. Each node is centred at the origin, so a
 * 100x40 node has its sides at x -50 and 50 and at y -20 and 20.
 */
package app.layout.ports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import A.A.A.C.I.LabelSpacing;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.Compass;
import app.layout.EdgeLabel;
import app.layout.Keys;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class ForkPortAssignmentTest {

  private static Node2 node(LayeredGraphImpl g, double w, double h) {
    Node2 n = g.createNode();
    g.setSize(n, w, h);
    g.setCenter(n, 0, 0);
    return n;
  }

  @Test
  void distributesIncomingPortsOnTopAndOutgoingOnTheBottom() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 n = node(g, 100, 40);
    Edge in1 = g.createEdge(node(g, 10, 10), n);
    Edge in2 = g.createEdge(node(g, 10, 10), n);
    Edge out = g.createEdge(n, node(g, 10, 10));

    new ForkPortAssignment(LabelSpacing.DISTRIBUTED, 0.5).apply(g, n);
    // Ratio 0.5: the gap at each end is half the gap between the two ports.
    assertEquals(new Point(-25, -20), g.getTargetOffset(in1));
    // Worked: width 100 = end gap g/2 + gap g + end gap g/2 = 2g, so g = 50 and the ports sit at
    // -25 and 25; the single outgoing port sits at the bottom centre.
    assertEquals(new Point(25, -20), g.getTargetOffset(in2));
    assertEquals(new Point(0, 20), g.getSourceOffset(out));

    new ForkPortAssignment(LabelSpacing.CENTER, 0.5).apply(g, n);
    // CENTER puts in2's port at the node centre (0, 0) instead of on the top side.
    assertEquals(new Point(0, 0), g.getTargetOffset(in2));
  }

  @Test
  void portConstraintMovesAnEdgeToItsSide() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 n = node(g, 100, 40);
    Edge in1 = g.createEdge(node(g, 10, 10), n);
    final Edge in2 = g.createEdge(node(g, 10, 10), n);
    final Edge in3 = g.createEdge(node(g, 10, 10), n);
    g.addDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY, new DefaultReader() {
      @Override
      public Object read(Object e) {
        // in2 is bound to the east side and in3 to the south; in1 has no constraint.
        return e == in2 ? EdgeLabel.create(Compass.EAST, false)
            : e == in3 ? EdgeLabel.create(Compass.SOUTH, false) : null;
      }
    });

    new ForkPortAssignment(LabelSpacing.DISTRIBUTED, 0.5).apply(g, n);
    // With in1 alone on the top side it sits at its middle, (0, -20); in2 sits at the middle of
    // the east side, x 50.
    assertEquals(new Point(0, -20), g.getTargetOffset(in1));
    assertEquals(new Point(50, 0), g.getTargetOffset(in2));
    // an incoming edge bound to the south side leaves the north side to the others
    assertEquals(new Point(0, 20), g.getTargetOffset(in3));
  }

  @Test
  void negativeRatioIsRefused() {
    // A ratio below zero is refused at construction.
    assertThrows(IllegalArgumentException.class, () -> new ForkPortAssignment(LabelSpacing.CENTER, -1));
  }
}
