/*
 * Checks that stored label and port location values convert into model parameters. Most of the
 * values here receive null from convert, and the stripe values receive an empty lookup. Some
 * conversions must hand back a shared constant instance, and a composite without a model yields
 * null. A free port location built from two points yields a new overlay that is resolved against a
 * node. A list model keeps the entries it was built with, and stripe values copy their labels into
 * new elements.
 */
package app.graph.labeling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.binding.CompositeElement;
import app.binding.ControlFlags;
import app.binding.GroupNode;
import app.binding.LabelVisual;
import app.binding.Lookup;
import app.binding.Path;
import app.binding.Segment;
import app.diagram.ports.location.Constants;
import app.diagram.ports.location.Overlay;
import app.geometry.Bounds;
import app.geometry.OrientedRect;
import app.geometry.Point;
import app.geometry.SizeD;
import app.graph.labels.Appearance;
import app.graph.labels.ExteriorLabelModel;
import app.graph.labels.ListLabelModel;
import app.graph.labels.NodeLayoutBuilder;
import app.graph.labels.StripeLabelModel;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The GraphML values of label and port location parameters turn into the parameters of the
 * library's models.
 */
class LabelParametersTest {

  @Test
  void labelValuesReadTheSharedParametersOfTheirModel() {
    // assertSame demands the identical shared parameter object, not an equal copy, for both the
    // interior and the exterior value.
    assertSame(NodeLayoutBuilder.south, new InteriorLabelModelParameter(NodeLayoutBuilder.InteriorPosition.SOUTH).convert(null));
    assertSame(ExteriorLabelModel.NORTH, new ExteriorLabelModelParameter(ExteriorLabelModel.SandwichPosition.NORTH).convert(null));
  }

  @Test
  void compositeValueWithoutModelReadsAsNothing() {
    // The composite value carries a parameter (north) but a null model, and that alone makes the
    // result null.
    assertNull(new CompositeLabelModelParameter(NodeLayoutBuilder.north, null).convert(null));
  }

  @Test
  void freeNodePortLocationValueSharesTheCenterParameter() {
    // With no arguments the free location must convert to the shared default constant itself.
    assertSame(Constants.DEFAULT_POSITION, new FreeNodePortLocationModelParameter().convert(null));
    // The expected port (15, 20) is the node's top-left corner (10, 20) moved 5 to the right, so
    // (0, 0) lands on the corner and (5, 0) shifts it.
    Overlay corner = (Overlay) new FreeNodePortLocationModelParameter(new Point(0, 0), new Point(5, 0)).convert(null);
    assertNotSame(Constants.DEFAULT_POSITION, corner);
    Path node = new Path();
    node.setGraphModel(new Bounds(10, 20, 100, 50));
    Point location = ControlFlags.getPortLocation(new Segment(node, corner));
    assertEquals(15, location.x, 1e-9);
    assertEquals(20, location.y, 1e-9);
  }

  @Test
  void genericModelValueKeepsTheParametersItWasBuiltWith() {
    ListLabelModel model = (ListLabelModel) new ParameterListModel(ExteriorLabelModel.NORTH,
        new ArrayList<>(Arrays.asList(ExteriorLabelModel.SOUTH))).convert(null);
    Path node = new Path();
    node.setGraphModel(new Bounds(0, 0, 100, 50));
    LabelVisual label = new LabelVisual(node, "label", model.createDefaultPosition());
    label.setLayout(new SizeD(20, 10));
    // north and south of the node, as the exterior model places them
    OrientedRect north = model.computeBounds(label, model.createDefaultPosition());
    // A 20-wide label centred on a 100-wide node starts at (100 - 20) / 2 = 40, and anchor y 0
    // lies on the node's top edge.
    assertEquals(40, north.getAnchorX(), 1e-9);
    assertEquals(0, north.getAnchorY(), 1e-9);
    // Entry 1 of the list is the SOUTH parameter passed in after the default. The value 60 is the
    // node's bottom 50 plus the label height 10.
    assertEquals(60, model.computeBounds(label, (Appearance) model.getEntry(1)).getAnchorY(), 1e-9);
  }

  @Test
  void stripeValuesWithTheFlagSetStopAfterTheirFirstLabel() {
    ColumnModel column = new ColumnModel();
    LabelLayoutSpec row = new LabelLayoutSpec();
    for (String text : new String[] {"one", "two"}) {
      column.getLabels().add(new LabelVisual(null, text, StripeLabelModel.northPosition));
      row.getLabels().add(new LabelVisual(null, text, StripeLabelModel.westPosition));
    }
    column.getColumns().add(new CompositeElement());
    row.getRows().add(new GroupNode());
    // The initialized flag is static state shared by all conversions, so the finally block clears
    // it again even when an assertion fails.
    LabelLocation.setInitialized(true);
    try {
      // With the flag set, neither converted element has any children, even though each value
      // holds two labels and one added column or row.
      assertFalse(((CompositeElement) column.convert(Lookup.EMPTY)).getChildren().iterator().hasNext());
      assertFalse(((GroupNode) row.convert(Lookup.EMPTY)).getChildren().iterator().hasNext());
    } finally {
      LabelLocation.setInitialized(false);
    }
  }

  @Test
  void stripeValuesGiveEachOfTheirLabelsOnce() {
    ColumnModel column = new ColumnModel();
    column.getLabels().add(new LabelVisual(null, "one", StripeLabelModel.northPosition));
    LabelLayoutSpec row = new LabelLayoutSpec();
    row.getLabels().add(new LabelVisual(null, "one", StripeLabelModel.westPosition));
    // Without the flag, a single label must give exactly one item, never a duplicate.
    assertEquals(1, ((CompositeElement) column.convert(Lookup.EMPTY)).getItems().size());
    assertEquals(1, ((GroupNode) row.convert(Lookup.EMPTY)).getItems().size());
  }
}
