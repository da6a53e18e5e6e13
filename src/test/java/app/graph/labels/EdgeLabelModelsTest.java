/*
 * Checks where each edge label model places labelOnEdge's label. For each model, it compares the
 * center of the computed box with a position traced along the edge. Factory parameters test
 * ratios, ends and sides; placeLabel tests turning a wanted box back into a parameter. Invalid
 * side combinations, node labels and foreign parameters must throw IllegalArgumentException.
 */
package app.graph.labels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.binding.Connector;
import app.binding.GraphNode;
import app.binding.LabelVisual;
import app.binding.Link;
import app.binding.Path;
import app.binding.Segment;
import app.diagram.ports.location.Constants;
import app.geometry.Bounds;
import app.geometry.OrientedRect;
import app.geometry.OrientedRect2;
import app.geometry.OrientedRectUtils;
import app.geometry.Point;
import app.geometry.SizeD;
import app.graph.style.node.ShapeOptions;
import app.util.ListEnumerable;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The edge label models place a 20 by 10 label on a polyline edge of the model's simple items: from
 * the center (50, 25) of a node at (0, 0) to the center (250, 25) of a node at (200, 0), both 100
 * by 50, through the given bends.
 */
class EdgeLabelModelsTest {

  /**
   * Each bend becomes a Link, in the given order, and the edge's node lookup lists them. With no
   * bends, the edge is the single segment from (50, 25) to (250, 25), which is 200 long.
   */
  private static LabelVisual labelOnEdge(Appearance parameter, Point... bends) {
    Path source = new Path();
    source.setGraphModel(new Bounds(0, 0, 100, 50));
    Path target = new Path();
    target.setGraphModel(new Bounds(200, 0, 100, 50));
    Connector edge = new Connector(new Segment(source, Constants.DEFAULT_POSITION), new Segment(target, Constants.DEFAULT_POSITION));
    edge.setStrategy(new ShapeOptions());
    List<GraphNode> links = new ArrayList<>();
    for (Point bend : bends) {
      links.add(new Link(edge, bend));
    }
    edge.setNodeLookup(ListEnumerable.from(links));
    LabelVisual label = new LabelVisual(edge, "label", parameter);
    label.setLayout(new SizeD(20, 10));
    return label;
  }

  /** The center of the label's box. */
  private static Point center(LabelVisual label) {
    // Asks the parameter's own model for the box, so the result reflects whatever parameter the
    // label currently holds.
    Appearance parameter = label.getLayoutParameter();
    return OrientedRectUtils.getCenter(parameter.getModel().computeBounds(label, parameter));
  }

  private static void assertCenter(double x, double y, LabelVisual label) {
    Point center = center(label);
    assertEquals(x, center.x, 1e-6);
    assertEquals(y, center.y, 1e-6);
  }

  @Test
  void segmentModelCountsFromEitherEnd() {
    EdgeSegmentLabelModel model = new EdgeSegmentLabelModel();
    // From the source, ratio 0.4 gives 50 + 0.4 * 200 = 130. From the target, it gives 250 - 80 =
    // 170.
    assertCenter(130, 25, labelOnEdge(model.createParameterFromSource(0, 0.4)));
    assertCenter(170, 25, labelOnEdge(model.createParameterFromTarget(0, 0.4)));
  }

  @Test
  void segmentModelPutsSideLabelsBesideTheEdge() {
    EdgeSegmentLabelModel model = new EdgeSegmentLabelModel();
    model.setDistance(10);
    // With distance 10 and a label 10 high beside a horizontal edge, each center lies 10 + 5 from
    // the line. So the left and right centers are 30 apart.
    double left = center(labelOnEdge(model.createSideParameterFromSource(0, 0.5, EdgeSides.LEFT_OF_EDGE))).y;
    double right = center(labelOnEdge(model.createSideParameterFromSource(0, 0.5, EdgeSides.RIGHT_OF_EDGE))).y;
    assertEquals(30, Math.abs(left - right), 1e-6);
    // A side value naming both left and right is refused.
    assertThrows(IllegalArgumentException.class,
        () -> model.createSideParameterFromSource(0, 0.5, EdgeSides.LEFT_OF_EDGE.combine(EdgeSides.RIGHT_OF_EDGE)));
  }

  @Test
  void segmentModelPlacesTheLabelAtTheWantedLayout() {
    EdgeSegmentLabelModel model = new EdgeSegmentLabelModel();
    LabelVisual label = labelOnEdge(model.createDefaultPosition());
    // The wanted box has its lower left anchor at (160, 30) and is 20 by 10 unrotated, so its
    // center is (170, 25), on the edge. The parameter placeLabel returns must reproduce that
    // center.
    label.setLayoutParameter(model.placeLabel(label, model, new OrientedRect2(160, 30, 20, 10, 0, -1)));
    assertCenter(170, 25, label);
  }

  @Test
  void pathModelPlacesTheLabelAtARatioOfTheWholePath() {
    // The segments (50, 25) to (150, 125) and (150, 125) to (250, 25) are each 100√2 long. Ratio
    // 0.75 of the whole path is the midpoint of the second segment: (200, 75).
    EdgePathLabelModel model = new EdgePathLabelModel();
    // a bend at (150, 125) makes two segments of equal length: ratio 0.75 lies in the middle of the second
    assertCenter(200, 75, labelOnEdge(model.createParameter(0.75), new Point(150, 125)));
  }

  @Test
  void ninePositionsModelPutsTheCenterPositionInTheMiddle() {
    // The center position lies halfway along the 200-long edge: (150, 25).
    assertCenter(150, 25, labelOnEdge(NinePositionsEdgeLabelModel.INSTANCE.createParameter(NinePositionsEdgeLabelModel.NinePositionsEdgePosition.CENTER_CENTERED)));
  }

  @Test
  void freeEdgeModelPlacesTheLabelAtARatioOfTheEdge() {
    // Ratio 0.5 of the edge with no offset gives the edge's midpoint.
    assertCenter(150, 25, labelOnEdge(new FreeEdgeLabelModel().createParameter(0.5, 0, 0)));
  }

  @Test
  void freeEdgePlacementKeepsTheWantedBoxAndItsOrientation() {
    FreeEdgeLabelModel model = new FreeEdgeLabelModel();
    LabelVisual label = labelOnEdge(model.createDefaultPosition());
    // The wanted box anchored at (20, 45) has its center at (30, 40), away from the edge. The free
    // model is expected to keep it there rather than snap it onto the path.
    label.setLayoutParameter(model.placeLabel(label, model, new OrientedRect2(20, 45, 20, 10, 0, -1)));
    assertCenter(30, 40, label);
    OrientedRect placed = label.getLayoutParameter().getModel().computeBounds(label, label.getLayoutParameter());
    // cos 0 and sin -1 are the unrotated up vector, so the wanted orientation survives.
    assertEquals(0, placed.getCos(), 1e-9);
    assertEquals(-1, placed.getSin(), 1e-9);
  }

  @Test
  void smartEdgeModelPlacesTheLabelOnTheSegmentAndTheDistanceSignPicksTheSide() {
    SmartEdgeLabelModel model = new SmartEdgeLabelModel();
    // Segment 0, no distance, ratio 0.4 gives the same 130 as the segment model.
    assertCenter(130, 25, labelOnEdge(model.createParameter(0, 0, 0.4)));
    // counted from the target, 0.4 of the segment lies at 0.6 from the source
    assertCenter(170, 25, labelOnEdge(model.createReversedParameter(0, 0, 0.4)));
    // the sign of the distance picks the side
    double right = center(labelOnEdge(model.createParameter(0, 10, 0.5))).y;
    double left = center(labelOnEdge(model.createParameter(0, -10, 0.5))).y;
    // At distance +10 and -10, both centers must leave the line y = 25, and their offsets must
    // have opposite signs.
    assertTrue(right != 25 && left != 25 && (right - 25) * (left - 25) < 0);
  }

  @Test
  void smartEdgePlacementKeepsTheSegmentClosestToTheWantedLayout() {
    SmartEdgeLabelModel model = new SmartEdgeLabelModel();
    // bends make three segments: right, down, right
    LabelVisual label = labelOnEdge(model.createDefaultPosition(), new Point(150, 25), new Point(150, 125));
    // a box on the vertical segment, a little below its middle
    label.setLayoutParameter(model.placeLabel(label, model, new OrientedRect2(140, 90, 20, 10, 0, -1)));
    // The wanted box anchored at (140, 90) has its center at (150, 85), on the vertical segment x
    // = 150 from y 25 to 125. Only the segment is checked, not an exact y.
    Point center = center(label);
    assertEquals(150, center.x, 1e-6);
    assertTrue(center.y > 25 && center.y < 125);
  }

  @Test
  void smartEdgeModelRefusesNodeLabelsAndForeignParameters() {
    SmartEdgeLabelModel model = new SmartEdgeLabelModel();
    Path node = new Path();
    LabelVisual nodeLabel = new LabelVisual(node, "label", NodeLayoutBuilder.north);
    OrientedRect wanted = new OrientedRect2(0, 0, 20, 10, 0, -1);
    // The label belongs to a node (Path), not an edge, so the edge model must reject it.
    assertThrows(IllegalArgumentException.class, () -> model.placeLabel(nodeLabel, model, wanted));
    // A parameter made by another model is refused too.
    assertThrows(IllegalArgumentException.class, () -> model.getDistance(NodeLayoutBuilder.north));
  }

  @Test
  void bezierModelsPlaceTheLabelAlongTheEdgePath() {
    // On a straight edge, the Bezier path model at 0.5 lands at the midpoint. The Bezier edge
    // model's ratios from either end match the segment model's 130 and 170.
    assertCenter(150, 25, labelOnEdge(new BezierEdgePathLabelModel().createParameter(0.5, 0, false)));
    BezierEdgeLabelModel model = new BezierEdgeLabelModel();
    assertCenter(130, 25, labelOnEdge(model.createSourceParameter(0, 0.4)));
    assertCenter(170, 25, labelOnEdge(model.createTargetParameter(0, 0.4)));
  }
}
