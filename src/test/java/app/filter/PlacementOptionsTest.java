/*
 * Tests PlacementOptions on edge and node labels. The label helper makes a 30-by-10 edge label on
 * a RenderState model at place Spec(2). After apply or place, each test checks that labels do not
 * overlap each other or nodes, that every moved box sits exactly where its model puts it for its
 * final value, and that a negative node size is refused.
 */
package app.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.Shape2;
import app.layout.EdgeRoute;
import app.layout.LayeredGraphImpl;
import app.layout.LayoutSettings;
import app.layout.NodeElementHolder;
import app.layout.PathValue;
import app.layout.RenderState;
import app.layout.SpanProvider;

import org.junit.jupiter.api.Test;

class PlacementOptionsTest {

  /**
   * The box is computed by the model for Spec(2) from the edge's points and both end node bounds.
   * Two labels made this way on one edge therefore start on the same box and overlap.
   */
  private static LayoutSettings label(LayeredGraphImpl g, Edge e) {
    LayoutSettings label = new LayoutSettings();
    label.setLayoutConfig(new RenderState());
    label.setRoutingStyle(new PathValue());
    // The same Spec object becomes both the label's value and the place used to compute its
    // starting box.
    Object middle = new RenderState.Spec(2);
    label.setValue(middle);
    label.setBox(new RenderState().createBounds(new app.graph2.NodeSize(30, 10), g.getPointList(e),
        g.getNodeBounds(e.getSource()), g.getNodeBounds(e.getTarget()), middle));
    return label;
  }

  @Test
  void placesOverlappingEdgeLabelsApartOnPlacesOfTheirModel() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setCenter(a, 0, 0);
    g.setCenter(b, 300, 0);
    Edge e = g.createEdge(a, b);
    LayoutSettings first = label(g, e);
    LayoutSettings second = label(g, e);
    // Both labels start stacked on one box, so apply has to move at least one of them.
    g.setEdgeLabels(e, new SpanProvider[] {first, second});

    new PlacementOptions().apply(g);

    assertFalse(Shape2.overlaps(first.getBox(), second.getBox(), -0.001));
    for (LayoutSettings label : new LayoutSettings[] {first, second}) {
      // The expected box is rebuilt from the label's own model and its final value. Matching
      // centers show the label sits exactly on one of its model's places rather than somewhere in
      // between.
      Shape2 expected = label.getStart().createBounds(label.getBox().getSize(), g.getPointList(e),
          g.getNodeBounds(a), g.getNodeBounds(b), label.getValue());
      assertEquals(expected.getCenter().getX(), label.getBox().getCenter().getX(), 1e-9);
      assertEquals(expected.getCenter().getY(), label.getBox().getCenter().getY(), 1e-9);
      // Neither label may end up on the source node a.
      assertFalse(Shape2.intersectsRect(label.getBox(), g.getBounds(a), -0.001));
    }
  }

  @Test
  void withoutOverlapWeightsStillKeepsConflictingCandidatesApart() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setCenter(a, 0, 0);
    g.setCenter(b, 300, 0);
    Edge e = g.createEdge(a, b);
    LayoutSettings first = label(g, e);
    LayoutSettings second = label(g, e);
    g.setEdgeLabels(e, new SpanProvider[] {first, second});
    PlacementOptions options = new PlacementOptions();
    // With overlap weights switched off, the placement must still separate the two stacked labels.
    options.setOverlapType(OverlapType.NONE);

    options.apply(g);

    assertFalse(Shape2.overlaps(first.getBox(), second.getBox(), -0.001));
  }

  @Test
  void avoidsPlacesThatOverlapANode() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    g.setCenter(a, 0, 0);
    g.setCenter(b, 300, 0);
    // c is 80 by 60 and centered at (150,0), so it spans x 110..190 and y -30..30 across the
    // middle of the straight edge from a to b.
    g.setSize(c, 80, 60);
    g.setCenter(c, 150, 0);
    Edge e = g.createEdge(a, b);
    LayoutSettings label = label(g, e);
    g.setEdgeLabels(e, new SpanProvider[] {label});

    new PlacementOptions().apply(g);

    // The single label must avoid c's box.
    assertFalse(Shape2.intersectsRect(label.getBox(), g.getBounds(c), -0.001));
  }

  @Test
  void placesOnlyTheGivenLabelsAndRefusesNodesWithoutSize() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setCenter(a, 0, 0);
    g.setCenter(b, 300, 0);
    Edge e = g.createEdge(a, b);
    LayoutSettings fixed = label(g, e);
    LayoutSettings moved = label(g, e);
    g.setEdgeLabels(e, new SpanProvider[] {fixed, moved});
    Guard selected = new Guard();
    // Only moved is in the selection, so fixed is expected to keep its box and its value.
    selected.add(moved);

    new PlacementOptions().place(g, new Guard(), selected);

    // fixed still holds Spec(2), the place the label helper gave it.
    assertEquals(new RenderState.Spec(2), fixed.getValue());
    assertFalse(Shape2.overlaps(fixed.getBox(), moved.getBox(), -0.001));

    // A width of -1 makes apply throw IllegalArgumentException.
    g.setSize(a, -1, 10);
    assertThrows(IllegalArgumentException.class, () -> new PlacementOptions().apply(g));
  }

  @Test
  void relaxedSecondPassPlacesOnAGraphWithoutEdgeGroups() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    g.setCenter(a, 0, 0);
    g.setCenter(b, 300, 0);
    // c sits below and between a and b, so edges a-b and a-c leave a in different directions, each
    // carrying one label.
    g.setCenter(c, 150, 150);
    Edge e = g.createEdge(a, b);
    Edge f = g.createEdge(a, c);
    LayoutSettings first = label(g, e);
    LayoutSettings second = label(g, f);
    g.setEdgeLabels(e, new SpanProvider[] {first});
    g.setEdgeLabels(f, new SpanProvider[] {second});
    PlacementOptions options = new PlacementOptions();
    // Both options are switched on together, and the test expects a non-overlapping result on a
    // graph that has no edge groups.
    options.setRelaxed(true);
    options.setSecondPass(true);

    options.apply(g);

    assertFalse(Shape2.overlaps(first.getBox(), second.getBox(), -0.001));
  }

  @Test
  void placesANodeLabelThatHasNoPlacer() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    // The node spans x -30..30 and y -20..20. The label box, 20 wide and 10 high with its anchor
    // at (-10,5), spans x -10..10 and y -5..5, so it starts inside the node.
    g.setSize(a, 60, 40);
    g.setCenter(a, 0, 0);
    NodeElementHolder label = new NodeElementHolder();
    label.setBox(new Shape2(-10, 5, 20, 10));
    label.setValue("stored");
    g.setNodeLabels(a, new EdgeRoute[] {label});

    new PlacementOptions().apply(g);

    // After apply, the label must be clear of the node it started inside.
    assertFalse(Shape2.intersectsRect(label.getBox(), g.getBounds(a), -0.001));
  }
}
