package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.binding.LabelVisual;
import app.binding.Path;
import app.graph.labels.NodeLayoutBuilder;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Shape2;

import org.junit.jupiter.api.Test;

/**
 * The executor's node label model on the layout graph: a model label's parameter placed on a
 * layout node through the graph's own label measuring.
 */
class LayoutAdapterTest {

  @Test
  void aModelLabelParameterPlacesTheLabelBoxOnTheLayoutNode() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 n = g.createNode();
    g.setLocation(n, 100, 200);
    g.setSize(n, 60, 40);
    LabelVisual label = new LabelVisual(new Path(), "label", NodeLayoutBuilder.center);
    LayoutAdapter adapter = new LayoutAdapter(label, Output.DEFAULT);

    Shape2 center = adapter.createNode(new app.graph2.NodeSize(20, 10), g.getNodeBounds(n), NodeLayoutBuilder.center);
    assertEquals(new Point(130, 220), center.getCenter());
    assertEquals(20, center.getWidth());
    Shape2 north = adapter.createNode(new app.graph2.NodeSize(20, 10), g.getNodeBounds(n), NodeLayoutBuilder.north);
    assertEquals(130, north.getCenter().getX(), 1e-9);
    assertTrue(north.getCenter().getY() < 220);

    EdgeRoute measured = GraphUtils.getEdgeRouter(g).measureWithSpec(n, center, adapter);
    assertSame(adapter, measured.getLabelPlacer());
    assertEquals(new Point(130, 220), measured.getBox().getCenter());
    assertSame(label, adapter.getContext());
  }

  @Test
  void aPlacedBoxMapsBackToItsParameterAndTheCandidatesAreTheModelsParameters() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 n = g.createNode();
    g.setLocation(n, 0, 0);
    g.setSize(n, 80, 40);
    LayoutAdapter adapter = new LayoutAdapter(new LabelVisual(new Path(), "label", NodeLayoutBuilder.center), Output.DEFAULT);
    app.graph2.NodeSize size = new app.graph2.NodeSize(20, 10);
    Shape2 north = adapter.createNode(size, g.getNodeBounds(n), NodeLayoutBuilder.north);

    Object found = adapter.createValue(north, g.getNodeBounds(n));
    assertEquals(north.getCenter(), adapter.createNode(size, g.getNodeBounds(n), found).getCenter());

    NodeElementHolder layout = new NodeElementHolder();
    layout.setBox(north);
    app.graph2.Guard candidates = adapter.createShape(layout, g.getNodeBounds(n));
    assertTrue(candidates.size() > 1);
    boolean northAmongThem = false;
    for (Object c : candidates) {
      northAmongThem |= ((BaseOverlay) c).getBounds().getCenter().equals(north.getCenter());
    }
    assertTrue(northAmongThem);
  }
}
