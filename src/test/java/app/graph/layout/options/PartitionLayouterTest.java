/*
 * Checks that the partition layouter splits a node's children by a boolean per child, read through
 * PLACER_KEY, and gives each part to its own placer. Even-indexed children are flagged and land at
 * spacing 20, the rest at 80. Afterwards the graph must be back to five nodes, with all four edges
 * leaving the root.
 */
package app.graph.layout.options;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph2.Node2;
import app.graph2.NodeMap;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class PartitionLayouterTest {

  @Test
  void eachGroupOfChildrenIsPlacedByItsOwnPlacerAndTheGraphIsRestored() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = g.createNode();
    g.setSize(root, 30, 30);
    Node2[] children = new Node2[4];
    NodeMap primary = g.createNodeMap();
    for (int i = 0; i < children.length; i++) {
      children[i] = g.createNode();
      g.setSize(children[i], 30, 30);
      g.createEdge(root, children[i]);
      // True for children 0 and 2.
      primary.set(children[i], i % 2 == 0);
    }
    g.addDataProvider(PartitionLayouter.PLACER_KEY, primary);
    SpacedPlacer near = new SpacedPlacer();
    near.setVerticalSpacing(20);
    SpacedPlacer far = new SpacedPlacer();
    far.setVerticalSpacing(80);
    NodeMap placers = g.createNodeMap();
    // The near placer comes first; the assertions below show that flagged children go to it.
    placers.set(root, new PartitionLayouter(AbstractLayouter.Region.IDENTITY, near, far));
    g.addDataProvider(Layout.REGION_KEY, placers);
    new Layout().layout(g);

    // the primary children hang 20 below the node, the others 80
    for (int i = 0; i < children.length; i++) {
      // With the root at y 0, children 0 and 2 sit at 50 and children 1 and 3 at 110.
      assertEquals(g.getY(root) + 30 + (i % 2 == 0 ? 20 : 80), g.getY(children[i]), 1e-9);
    }
    // the dummy nodes of the two groups are gone and the edges start at the node again
    assertEquals(5, g.nodeCount());
    assertEquals(4, root.outDegree());
  }
}
