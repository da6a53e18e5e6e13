/*
 * Checks that runRouting routes a labeled edge a second time. A straight edge from (0, 0) to (300,
 * 0) runs through a 40 x 100 block, and after the call its route must have more than its two end
 * points.
 */
package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.NodeSize;
import app.layout.LayoutSettings;
import app.layout.Layouter;
import app.layout.PathValue;
import app.layout.RenderState;
import app.layout.SpanProvider;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class LabelingPostprocessorTest {

  @Test
  void aLabeledEdgeAboveItsRerouteThresholdIsLeftOutOfTheSelectionAndRoutedAgain() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 block = g.createNode();
    g.setCenter(a, 0, 0);
    g.setCenter(b, 300, 0);
    g.setSize(block, 40, 100);
    g.setCenter(block, 150, 0);
    Edge e = g.createEdge(a, b);
    // The label gets a render config, a path style, a position value and a 30 x 10 box that
    // RenderState places along the edge's current points between its end nodes.
    LayoutSettings label = new LayoutSettings();
    label.setLayoutConfig(new RenderState());
    label.setRoutingStyle(new PathValue());
    Object middle = new RenderState.Spec(2);
    label.setValue(middle);
    label.setBox(new RenderState().createBounds(new NodeSize(30, 10), g.getPointList(e),
        g.getNodeBounds(a), g.getNodeBounds(b), middle));
    g.setEdgeLabels(e, new SpanProvider[] {label});
    assertTrue(g.getRoute(e).toArray().length == 2, "the edge starts as a straight line through the block");
    Settings router = new Settings((Layouter) null);
    // The router's descriptor gets a copy of the default weights, with the acceleration cost
    // raised to 1000.
    CostWeights weights = CostWeights.DEFAULT.copy();
    weights.setAccelCost(1000.0);
    router.getEdgeLayoutDescriptor().setPenaltySettings(weights);

    LabelingPostprocessor.runRouting(g, router);

    assertTrue(g.getRoute(e).toArray().length > 2, "the second routing leads the edge around the block");
  }
}
