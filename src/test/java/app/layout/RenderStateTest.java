/*
 * Checks RenderState, which places an edge label's box at a place chosen by an integer spec and
 * maps a box back to its spec, and AngleCriterion, which scores a candidate slot against the
 * label's preferred place. The edge runs horizontally between node centres (0, 0) and (200, 0),
 * and the label is 20x10.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeSize;
import app.graph2.Shape2;

import org.junit.jupiter.api.Test;

class RenderStateTest {

  @Test
  void placesLabelsAtTheNinePlacesAndFindsThemBack() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setCenter(a, 0, 0);
    g.setCenter(b, 200, 0);
    Edge e = g.createEdge(a, b);
    RenderState model = new RenderState();
    NodeSize size = new NodeSize(20, 10);
    Shape2 middleLeft = model.createBounds(size, g.getPointList(e), g.getNodeBounds(a), g.getNodeBounds(b),
        new RenderState.Spec(2));
    // Spec 2 centres the box at the edge's middle, x 100, with its centre 7 above the line: more
    // than the half height 5, so the box clears the edge.
    assertEquals(100, middleLeft.getCenter().getX(), 1e-9);
    assertEquals(-7, middleLeft.getCenter().getY(), 1e-9);
    Shape2 sourceOnPath = model.createBounds(size, g.getPointList(e), g.getNodeBounds(a), g.getNodeBounds(b),
        new RenderState.Spec(64));
    // Spec 64 sets the box on the path itself, its centre at x 10, half the box width of 20.
    assertEquals(10, sourceOnPath.getCenter().getX(), 1e-9);
    assertEquals(0, sourceOnPath.getCenter().getY(), 1e-9);
    // createTag maps that box back to the same spec, so placement and lookup agree.
    assertEquals(new RenderState.Spec(64),
        model.createTag(sourceOnPath, g.getPointList(e), g.getNodeBounds(a), g.getNodeBounds(b)));

    model.setReverse(true);
    // With reverse set, spec 64 counts from the other end: 190 is 200 minus half the box width.
    assertEquals(190, model.createBounds(size, g.getPointList(e), g.getNodeBounds(a), g.getNodeBounds(b),
        new RenderState.Spec(64)).getCenter().getX(), 1e-9);

    LayoutSettings label = new LayoutSettings();
    label.setBox(middleLeft);
    // A model built from flags 1, 2 and 4 yields one candidate per flag, three in all; the
    // constructor refuses 1024.
    Guard slots = new RenderState(1 | 2 | 4).createPlacement(label, g.getPointList(e), g.getNodeBounds(a), g.getNodeBounds(b));
    assertEquals(3, slots.size());
    assertThrows(IllegalArgumentException.class, () -> new RenderState(1024));
  }

  @Test
  void angleCriterionPrefersTheMatchingPlace() {
    RenderState model = new RenderState();
    LayoutSettings label = new LayoutSettings();
    label.setLayoutConfig(model);
    PathValue atSource = PathValue.of(LabelStyle.NEAR);
    label.setRoutingStyle(atSource);
    Shape2 box = new Shape2(0, 10, 20, 10);
    // Both candidates share one box and differ only in spec; the label prefers the NEAR place set
    // just above.
    double nearSource = new AngleCriterion().measure(new LabelSlot(box, new RenderState.Spec(1), label, false));
    double nearTarget = new AngleCriterion().measure(new LabelSlot(box, new RenderState.Spec(4), label, false));
    // The spec that matches the preferred place scores 0.9, and spec 4 scores the negated -0.9.
    assertEquals(0.9, nearSource, 1e-9);
    assertEquals(-0.9, nearTarget, 1e-9);
  }
}
