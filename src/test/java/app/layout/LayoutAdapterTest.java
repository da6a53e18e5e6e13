/*
 * Checks the label model that the executor's Output gives each node label of the layout graph.
 * labelOf builds a model node at (100, 200), 60 x 40, with one 20 x 10 label holding a given
 * parameter, and returns the first layout label Output makes for that node. The first test places
 * the label's parameter on a layout node with the same bounds, then on the same node moved to the
 * origin, and has the router measure the moved box. The second test maps a placed box back to a
 * parameter and checks the candidate boxes the model offers for a label.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.binding.Binding;
import app.binding.LabelVisual;
import app.binding.Path;
import app.geometry.Accumulator;
import app.geometry.SizeD;
import app.graph.labels.Appearance;
import app.graph.labels.NodeLayoutBuilder;
import app.graph2.Node2;
import app.graph2.Shape2;
import app.util.ListHolder;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The executor's node label model: Output hands each node label of the layout graph a LayoutAdapter,
 * which places the model label's parameter on the layout node's bounds.
 */
class LayoutAdapterTest {

  /** The layout label Output gives a 20 x 10 model label of a node at (100, 200), 60 x 40. */
  private static EdgeRoute labelOf(Appearance parameter) {
    Path node = new Path();
    node.setGraphModel(new Accumulator(100, 200, 60, 40));
    LabelVisual label = new LabelVisual(node, "label", parameter);
    label.setLayout(new SizeD(20, 10));
    // The list holds only this label, so getLabels(node)[0] below reads the layout label made from
    // it.
    node.setActions(new ListHolder<Binding>(Collections.singletonList(label)));
    return new Output().getLayout().getLabels(node)[0];
  }

  @Test
  void aNodeLabelOfTheRunIsBoxedOnTheLayoutNodeByItsModelParameter() {
    EdgeRoute route = labelOf(NodeLayoutBuilder.north);
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 n = g.createNode();
    g.setLocation(n, 100, 200);
    g.setSize(n, 60, 40);
    ElementFactory model = route.getLabelPlacer();

    // The layout node has the model node's bounds, so placing the same parameter must give the box
    // Output already computed, with the same center.
    Shape2 box = model.createNode(route.getBox().getSize(), g.getNodeBounds(n), route.getValue());
    assertEquals(route.getBox().getCenter(), box.getCenter());
    // Moving the node from (100, 200) to (0, 0) must shift the box by exactly (-100, -200), so the
    // box follows the node's bounds rather than keeping fixed coordinates.
    g.setLocation(n, 0, 0);
    Shape2 moved = model.createNode(route.getBox().getSize(), g.getNodeBounds(n), route.getValue());
    assertEquals(box.getCenter().getX() - 100, moved.getCenter().getX(), 1e-9);
    assertEquals(box.getCenter().getY() - 200, moved.getCenter().getY(), 1e-9);

    // The edge router for g measures the moved box against the model and returns a label whose box
    // keeps that center.
    EdgeRoute measured = GraphUtils.getEdgeRouter(g).measureWithSpec(n, moved, model);
    assertEquals(moved.getCenter(), measured.getBox().getCenter());
  }

  @Test
  void aPlacedBoxMapsBackToItsParameterAndTheCandidatesAreTheModelsParameters() {
    EdgeRoute route = labelOf(NodeLayoutBuilder.center);
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 n = g.createNode();
    g.setLocation(n, 0, 0);
    // The label's size comes from the center-placed model label, but the box below is placed with
    // the north parameter on an 80 x 40 node at the origin.
    g.setSize(n, 80, 40);
    ElementFactory model = route.getLabelPlacer();
    app.graph2.NodeSize size = route.getBox().getSize();
    Shape2 north = model.createNode(size, g.getNodeBounds(n), NodeLayoutBuilder.north);

    // createValue turns a box back into a parameter; placing that parameter again must reproduce
    // the north box's center.
    Object found = model.createValue(north, g.getNodeBounds(n));
    assertEquals(north.getCenter(), model.createNode(size, g.getNodeBounds(n), found).getCenter());

    // A label holder carrying the north box is what createShape is asked for candidates about.
    NodeElementHolder layout = new NodeElementHolder();
    layout.setBox(north);
    app.graph2.Guard candidates = model.createShape(layout, g.getNodeBounds(n));
    assertTrue(candidates.size() > 1);
    boolean northAmongThem = false;
    // Each candidate is cast to BaseOverlay; the loop only records whether any one of them has the
    // north box's center.
    for (Object c : candidates) {
      northAmongThem |= ((BaseOverlay) c).getBounds().getCenter().equals(north.getCenter());
    }
    assertTrue(northAmongThem);
  }
}
