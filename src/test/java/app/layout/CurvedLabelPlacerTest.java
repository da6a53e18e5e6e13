/*
 * Checks CurvedLabelPlacer on one straight edge between two 10 by 10 nodes centred at (0, 0) and
 * (200, 0). A centred label's box must sit on the path between the node borders. Side placement
 * must offer candidates on both sides of the path.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeSize;
import app.graph2.Shape2;

import org.junit.jupiter.api.Test;

class CurvedLabelPlacerTest {

  private static LayeredGraphImpl straightEdge() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setSize(a, 10, 10);
    g.setSize(b, 10, 10);
    g.setCenter(a, 0, 0);
    // The node borders face each other at x = 5 and x = 195, the bounds the first test checks
    // against.
    g.setCenter(b, 200, 0);
    g.createEdge(a, b);
    return g;
  }

  @Test
  void centeredLabelsSitOnThePathBetweenTheNodes() {
    LayeredGraphImpl g = straightEdge();
    Edge e = g.firstEdge();
    // createBounds is given a 20 by 6 label size, the edge's points, both end nodes' bounds and a
    // fresh tag from the placer.
    CurvedLabelPlacer placer = new CurvedLabelPlacer(LabelPosition.CENTER);
    Shape2 box = placer.createBounds(new NodeSize(20, 6), g.getPointList(e),
        g.getNodeBounds(e.getSource()), g.getNodeBounds(e.getTarget()), placer.newLabelTag());
    assertEquals(0, box.getCenter().getY(), 1e-6);
    assertTrue(box.getCenter().getX() > 5 && box.getCenter().getX() < 195, box.toString());
  }

  @Test
  void sideLabelsGetCandidatesOnBothSidesOfThePath() {
    LayeredGraphImpl g = straightEdge();
    Edge e = g.firstEdge();
    CurvedLabelPlacer placer = new CurvedLabelPlacer(LabelPosition.SIDE);
    LayoutSettings label = new LayoutSettings();
    // The label settings carry the placer as their layout config and a 20 by 6 box before
    // candidates are requested.
    label.setLayoutConfig(placer);
    label.setBox(new Shape2(0, 6, 20, 6));
    Guard slots = placer.createPlacement(label, g.getPointList(e),
        g.getNodeBounds(e.getSource()), g.getNodeBounds(e.getTarget()));
    boolean above = false;
    boolean below = false;
    for (Object slot : slots) {
      // The path lies on y = 0, so only the sign of each candidate centre's y is used.
      double y = ((Label) slot).getBounds().getCenter().getY();
      above |= y < 0;
      below |= y > 0;
    }
    assertTrue(above && below);
  }
}
