/*
 * Checks the boxes that label models compute for a 20 by 10 label, either on a 100 by 50 node at
 * the origin or on a port at its left border. assertBox compares anchor, size and the unrotated
 * orientation. Further tests cover choosing a parameter from a wanted box, composite and wrapping
 * models, and rejected inputs.
 */
package app.graph.labels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.binding.LabelVisual;
import app.binding.Path;
import app.binding.Segment;
import app.diagram.ports.location.Constants;
import app.geometry.Bounds;
import app.geometry.OrientedRect;
import app.geometry.OrientedRect2;
import app.geometry.Point;
import app.geometry.SizeD;

import org.junit.jupiter.api.Test;

/**
 * The label models place a label of the model graph relative to its owner, as the model's simple
 * node (Path) and label (LabelVisual) join them.
 */
class LabelModelsTest {

  /** A 20 by 10 label on a node at (0, 0) sized 100 by 50, placed by the given parameter. */
  private static LabelVisual labelOnNode(Appearance parameter) {
    Path node = new Path();
    node.setGraphModel(new Bounds(0, 0, 100, 50));
    LabelVisual label = new LabelVisual(node, "label", parameter);
    label.setLayout(new SizeD(20, 10));
    return label;
  }

  private static OrientedRect place(LabelVisual label) {
    Appearance parameter = label.getLayoutParameter();
    // The label's current parameter names its model, which computes the box.
    return parameter.getModel().computeBounds(label, parameter);
  }

  /** The anchor of an oriented rectangle is its lower left corner; up (0, -1) is unrotated. */
  private static void assertBox(double x, double y, OrientedRect box) {
    // The anchor is the lower left corner, so the box's top is anchorY - height. An anchor y of 15
    // means a top at 5.
    assertEquals(x, box.getAnchorX(), 1e-9);
    assertEquals(y, box.getAnchorY(), 1e-9);
    assertEquals(20, box.getWidth(), 1e-9);
    assertEquals(10, box.getHeight(), 1e-9);
    assertEquals(0, box.getCos(), 1e-9);
    assertEquals(-1, box.getSin(), 1e-9);
  }

  @Test
  void interiorInsetsMoveTheLabelInwardButNotACenteredOne() {
    NodeLayoutBuilder model = new NodeLayoutBuilder();
    model.setInsets(new app.geometry.Insets(5));
    // With insets of 5, north puts the top at 5, giving anchor y 15, and x is centered at (100 -
    // 20) / 2 = 40. Center ignores the insets: its top is (50 - 10) / 2 = 20, giving anchor y 30.
    assertBox(40, 15, place(labelOnNode(model.getParameter(NodeLayoutBuilder.InteriorPosition.NORTH))));
    assertBox(40, 30, place(labelOnNode(model.getParameter(NodeLayoutBuilder.InteriorPosition.CENTER))));
  }

  @Test
  void theSharedInteriorModelKeepsItsInsets() {
    // The model behind the shared north parameter refuses changes with IllegalStateException.
    assertThrows(IllegalStateException.class,
        () -> ((NodeLayoutBuilder) NodeLayoutBuilder.north.getModel()).setInsets(new app.geometry.Insets(5)));
  }

  @Test
  void exteriorModelPlacesTheLabelOutsideTheNode() {
    // By default the label touches the border from outside. North ends at y 0, so its anchor is 0.
    // South starts at 50, so its anchor is 60.
    assertBox(40, 0, place(labelOnNode(ExteriorLabelModel.NORTH)));
    assertBox(40, 60, place(labelOnNode(ExteriorLabelModel.SOUTH)));
  }

  @Test
  void theDefaultPlacerPicksTheCandidateClosestToTheWantedLayout() {
    LabelVisual label = labelOnNode(NodeLayoutBuilder.north);
    // a box near the bottom middle of the node
    OrientedRect wanted = new OrientedRect2(41, 48, 20, 10, 0, -1);
    // The wanted box is anchored at (41, 48), so its center is (51, 43), near the bottom middle.
    // Among the candidates of north's model, south, whose box is anchored at (40, 50), is closest
    // and must be the exact shared instance.
    assertSame(NodeLayoutBuilder.south, LabelBuilder.INSTANCE.placeLabel(label, NodeLayoutBuilder.north.getModel(), wanted));
  }

  @Test
  void freeModelPutsTheLabelOnTheGivenBox() {
    // An up vector of (1, 0) is a rotated box. The free model must return position, size and
    // rotation unchanged.
    OrientedRect2 box = new OrientedRect2(5, 7, 30, 12, 1, 0);
    OrientedRect placed = place(labelOnNode(Painter.INSTANCE.createLayoutPlacement(box)));
    assertEquals(5, placed.getAnchorX(), 1e-9);
    assertEquals(7, placed.getAnchorY(), 1e-9);
    assertEquals(30, placed.getWidth(), 1e-9);
    assertEquals(12, placed.getHeight(), 1e-9);
    assertEquals(1, placed.getCos(), 1e-9);
    assertEquals(0, placed.getSin(), 1e-9);
  }

  @Test
  void theFreeModelRefusesANullBox() {
    // A free placement needs a box, and null is refused.
    assertThrows(IllegalArgumentException.class, () -> Painter.INSTANCE.createLayoutPlacement(null));
  }

  /** A 20 by 10 label of a port on the left border, at (0, 25), of the node at (0, 0) sized 100 by 50. */
  private static LabelVisual labelOnPort(Appearance parameter) {
    Path node = new Path();
    node.setGraphModel(new Bounds(0, 0, 100, 50));
    // The port location is offset (-50, 0) from the node's center (50, 25).
    LabelVisual label = new LabelVisual(new Segment(node, Constants.DEFAULT_MODEL.at(new Point(-50, 0))), "label", parameter);
    label.setLayout(new SizeD(20, 10));
    return label;
  }

  @Test
  void insideOutsidePortModelPutsTheLabelOnEitherSideOfTheBorder() {
    InsideOutsidePortLabelModel model = new InsideOutsidePortLabelModel();
    model.setDistance(5);
    // With distance 5, the inside label starts 5 right of the border at x 0. The outside label
    // ends 5 left of it, at -25..-5. Both are centered on y 25, giving anchor y 30.
    assertBox(5, 30, place(labelOnPort(model.createInsidePlacement())));
    assertBox(-25, 30, place(labelOnPort(model.createOutsidePlacement())));
  }

  @Test
  void freePortModelCentersTheLabelOnThePortByDefault() {
    // By default the label is centered on the port: x from -10 to 10, and y from 20 to 30.
    assertBox(-10, 30, place(labelOnPort(FreePortLabelModel.INSTANCE.createDefaultPosition())));
    // ratio (0.5, 0): the label lies above the point 3 below the port
    assertBox(-10, 28, place(labelOnPort(FreePortLabelModel.INSTANCE.createParameter(new Point(0, -3), new Point(0.5, 0), Point.ORIGIN, 0))));
  }

  @Test
  void compositeModelOffersTheParametersOfAllItsModels() {
    CompositeLabelModel model = new CompositeLabelModel();
    model.getLabelModels().add(NodeLayoutBuilder.north.getModel());
    model.getLabelModels().add(ExteriorLabelModel.NORTH.getModel());
    LabelVisual label = labelOnNode(model.createDefaultPosition());
    // the first model gives the default: the interior north position
    assertBox(40, 10, place(label));
    int count = 0;
    // Each candidate from an inner model comes back with the composite as its model.
    for (Appearance parameter : model.getParameters(label, model)) {
      assertSame(model, parameter.getModel());
      count++;
    }
    // The interior model is expected to offer nine candidates and the exterior model eight.
    assertEquals(9 + 8, count);
  }

  @Test
  void sandwichModelPutsTheLabelAboveOrBelowTheNode() {
    SandwichLabelModel model = new SandwichLabelModel();
    model.setYOffset(3);
    // A y offset of 3 moves north's bottom to -3 and south's top to 53, giving anchor 63.
    assertBox(40, -3, place(labelOnNode(model.getNorth())));
    assertBox(40, 63, place(labelOnNode(model.getSouth())));
  }

  @Test
  void interiorStretchModelStretchesTheLabelAlongTheBorder() {
    OrientedRect box = place(labelOnNode(InteriorStretchLabelModel.NORTH_PARAMETER));
    // Width stretches to the node's 100 while the height stays 10. Lying along the top, the box
    // spans y 0 to 10, so its anchor is (0, 10).
    assertEquals(100, box.getWidth(), 1e-9);
    assertEquals(10, box.getHeight(), 1e-9);
    assertEquals(0, box.getAnchorX(), 1e-9);
    assertEquals(10, box.getAnchorY(), 1e-9);
  }

  @Test
  void freeNodeModelPutsTheLabelPointOnTheNodePoint() {
    // the label's lower right corner on the node's center, moved by (5, 0)
    Appearance parameter = FreeNodeLabelModel.INSTANCE.createParameter(new Point(0.5, 0.5), new Point(5, 0), new Point(1, 1), Point.ORIGIN);
    // Node ratio (0.5, 0.5) is (50, 25), and the offset moves it to (55, 25). Label ratio (1, 1)
    // puts the label's lower right corner there, so the box spans x 35 to 55 and its anchor is
    // (35, 25).
    assertBox(35, 25, place(labelOnNode(parameter)));
  }

  @Test
  void descriptorWrapperPlacesAsItsInnerModelAndAnswersItsOwnDescriptor() {
    // The wrapper delegates placement to the interior model but answers lookups with its own
    // descriptor.
    DescriptorWrapperLabelModel model = new DescriptorWrapperLabelModel(NodeLayoutBuilder.north.getModel());
    LabelCandidateDescriptor descriptor = new LabelCandidateDescriptor();
    model.setDescriptor(descriptor);
    Appearance parameter = model.wrap(NodeLayoutBuilder.south);
    LabelVisual label = labelOnNode(parameter);
    // South of the wrapped interior model rests on the node's bottom border, so its anchor y is
    // 50.
    assertBox(40, 50, place(label));
    assertSame(descriptor, model.getVisibility(label, parameter).lookup(CandidateDescriptor.class));
  }

  @Test
  void groupModelPutsTheLabelIntoTheHeaderInsideTheBorder() {
    Path node = new Path();
    node.setGraphModel(new Bounds(0, 0, 200, 100));
    node.setViewModel(new app.graph.style.node.ShapeNodeStyle3());
    LabelVisual label = new LabelVisual(node, "label", new GroupNodeLabelModel().createDefaultPosition());
    label.setLayout(new SizeD(20, 10));
    // the default header runs along the top, 18 high, inside the style's border of 4
    OrientedRect box = place(label);
    // The header starts inside the border at (4, 4) and ends at y 18. Its height is therefore 18 -
    // 4 = 14, while the width keeps the label's 20.
    assertEquals(4, box.getAnchorX(), 1e-9);
    assertEquals(18, box.getAnchorY(), 1e-9);
    assertEquals(20, box.getWidth(), 1e-9);
    assertEquals(14, box.getHeight(), 1e-9);
  }
}
