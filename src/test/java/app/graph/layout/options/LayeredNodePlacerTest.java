/*
 * Lays out small trees with a layered node placer assigned per node through Layout.REGION_KEY,
 * then checks that nodes of one depth share a layer line, that layers are spaced from their
 * tallest node, and that a parent is centered over its children by default.
 */
package app.graph.layout.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Node2;
import app.graph2.NodeMap;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class LayeredNodePlacerTest {

  @Test
  void nodesOfOneDepthShareALayerWhateverTheirSize() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = g.createNode();
    g.setSize(root, 30, 30);
    Node2 a = g.createNode();
    g.setSize(a, 30, 60);
    Node2 b = g.createNode();
    g.setSize(b, 30, 20);
    Node2 a1 = g.createNode();
    g.setSize(a1, 20, 20);
    Node2 b1 = g.createNode();
    g.setSize(b1, 20, 40);
    g.createEdge(root, a);
    g.createEdge(root, b);
    g.createEdge(a, a1);
    g.createEdge(b, b1);
    LayeredNodePlacer placer = new LayeredNodePlacer();
    placer.setRootAlignment(AbstractLayouter.Alignment.CENTER);
    placer.setLayerSpacing(40);
    // Root, a and b share one placer; a1 and b1 have no children and get no entry.
    NodeMap placers = g.createNodeMap();
    for (Node2 v : new Node2[] {root, a, b}) {
      placers.set(v, placer);
    }
    g.addDataProvider(Layout.REGION_KEY, placers);
    new Layout().layout(g);

    // the centers of a layer's nodes lie on one line
    assertEquals(g.getCenterY(a), g.getCenterY(b), 1e-9);
    assertEquals(g.getCenterY(a1), g.getCenterY(b1), 1e-9);
    // the layers lie the layer spacing apart, measured from the tallest nodes
    assertEquals(g.getY(root) + 30 + 40, g.getY(a), 1e-9);
    // The layer of a and b is as tall as a (60), so with the root at y 0, a sits at 70 and b1, the
    // taller leaf, at 70 + 60 + 40 = 170.
    assertEquals(g.getY(a) + 60 + 40, g.getY(b1), 1e-9);
    // the children of a node stand side by side
    assertTrue(g.getX(a) + 30 <= g.getX(b));
  }

  @Test
  void byDefaultTheNodeStandsCenteredOverWhereItsChildrenWerePlaced() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = g.createNode();
    g.setSize(root, 30, 30);
    Node2[] children = new Node2[3];
    for (int i = 0; i < children.length; i++) {
      children[i] = g.createNode();
      g.setSize(children[i], 40, 20);
      g.createEdge(root, children[i]);
    }
    NodeMap placers = g.createNodeMap();
    placers.set(root, new LayeredNodePlacer());
    g.addDataProvider(Layout.REGION_KEY, placers);
    new Layout().layout(g);

    // The row spans from the left edge of the first child to the right edge of the third, each
    // child being 40 wide.
    double left = g.getX(children[0]);
    double right = g.getX(children[2]) + 40;
    assertEquals((left + right) / 2, g.getCenterX(root), 1e-9);
  }
}
