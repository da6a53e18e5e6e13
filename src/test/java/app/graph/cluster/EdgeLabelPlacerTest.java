/*
 * Puts one 20 by 10 middle label on the only edge of a two-node graph and follows it through
 * EdgeLabelPlacer. applyLayout and updateLabelSpaces turn the label into a node on the edge, and a
 * LayoutPhase places the nodes. placeLabels, finalizeLabels, finish and release then write the
 * result into the label's shape. The label node's size is checked after the split, and the label's
 * center after placement.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.layout.ContextConfig;
import app.layout.LabelStyle;
import app.layout.LayeredGraphImpl;
import app.layout.PathKind;
import app.layout.PathValue;
import org.junit.jupiter.api.Test;

class EdgeLabelPlacerTest {

  @Test
  void aLabelOfAnEdgeBecomesANodeOnItAndIsPlacedBetweenItsEnds() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setSize(a, 30, 30);
    g.setSize(b, 30, 30);
    Edge e = g.createEdge(a, b);
    ContextConfig label = new ContextConfig(20, 10);
    label.setDescriptor(PathValue.of(LabelStyle.MIDDLE));
    // The provider hands the one label to e and null to every other edge.
    g.addDataProvider(PathKind.edgeLabelLayoutKey, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        return edge == e ? new ContextConfig[] {label} : null;
      }
    });
    Diagram d = new Diagram(g);
    d.createReverseEdges();
    LayoutContext ctx = new LayoutContext(d);
    // Both e and its reverse get an angle of 4 before the EAST orientation is applied from e.
    ctx.setAngle(e, 4);
    ctx.setAngle(d.getReverse(e), 4);
    ctx.applyOrientation(null, e, NodeOrientation.EAST);

    EdgeLabelPlacer placer = new EdgeLabelPlacer();
    placer.applyLayout(d, g.getDataProvider(PathKind.edgeLabelLayoutKey), 10);
    placer.setZoneProvider(ctx);
    placer.updateLabelSpaces();

    // the edge now runs through one label node of the label's size
    Node2 labelNode = e.source().firstOutEdge().target();
    assertEquals(3, d.typeOf(labelNode));
    assertEquals(20, g.getWidth(labelNode), 0);
    assertEquals(10, g.getHeight(labelNode), 0);

    LayoutPhase phase = new LayoutPhase();
    phase.setContext(ctx);
    phase.run();
    // Labels are placed only after the phase has placed the nodes, because the label's center is
    // compared with its node's center below.
    placer.placeLabels(new ResizeHandle());
    placer.finalizeLabels();
    placer.finish();
    placer.release();

    // a label on its edge keeps the center of its node, between the edge's ends
    assertEquals(g.getCenterX(labelNode), label.getShape().getCenter().getX(), 1e-9);
    assertEquals(g.getCenterY(labelNode), label.getShape().getCenter().getY(), 1e-9);
    assertTrue(g.getCenterX(a) < g.getCenterX(labelNode) && g.getCenterX(labelNode) < g.getCenterX(b));
  }
}
