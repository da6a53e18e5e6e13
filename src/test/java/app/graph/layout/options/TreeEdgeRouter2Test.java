/*
 * Checks two child placers that are assigned to the root through Layout.REGION_KEY. The first test
 * expects TreeEdgeRouter2 to set its children in one row, one spacing below a root that is
 * centered over them. The second expects the two flagged assistants beside the root's center line
 * and the other children on one row under them. The third expects a critical edge to put the root
 * straight over its first child.
 */
package app.graph.layout.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Node2;
import app.graph2.NodeMap;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class TreeEdgeRouter2Test {

  @Test
  void childrenStandInARowBelowTheCenteredNode() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = g.createNode();
    g.setSize(root, 30, 30);
    Node2[] children = new Node2[3];
    for (int i = 0; i < children.length; i++) {
      children[i] = g.createNode();
      // Heights 20, 30 and 40 differ, yet all tops must align.
      g.setSize(children[i], 40, 20 + 10 * i);
      g.createEdge(root, children[i]);
    }
    NodeMap placers = g.createNodeMap();
    TreeEdgeRouter2 placer = new TreeEdgeRouter2(AbstractLayouter.Region.IDENTITY, AbstractLayouter.Alignment.CENTER);
    placer.setSpacing(10);
    placers.set(root, placer);
    g.addDataProvider(Layout.REGION_KEY, placers);
    new Layout().layout(g);

    for (int i = 0; i < children.length; i++) {
      // The spacing of 10 applies both below the root and between children.
      assertEquals(g.getY(root) + 30 + 10, g.getY(children[i]), 1e-9);
    }
    assertEquals(g.getX(children[0]) + 40 + 10, g.getX(children[1]), 1e-9);
    assertEquals(g.getX(children[1]) + 40 + 10, g.getX(children[2]), 1e-9);
    // The root is centered over the span from the left edge of the first child to the right edge
    // of the last one.
    assertEquals((g.getX(children[0]) + g.getX(children[2]) + 40) / 2, g.getCenterX(root), 1e-9);
  }

  @Test
  void theAssistantPlacerPutsAssistantsBesideTheBusAndTheOthersBelowThem() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = g.createNode();
    g.setSize(root, 30, 30);
    NodeMap assistants = g.createNodeMap();
    Node2[] children = new Node2[4];
    for (int i = 0; i < children.length; i++) {
      children[i] = g.createNode();
      g.setSize(children[i], 40, 20);
      g.createEdge(root, children[i]);
      // Only the first two children are assistants.
      assistants.set(children[i], i < 2);
    }
    g.addDataProvider(AssistantNodePlacer.assistantKey, assistants);
    NodeMap placers = g.createNodeMap();
    placers.set(root, new AssistantNodePlacer());
    g.addDataProvider(Layout.REGION_KEY, placers);
    new Layout().layout(g);

    // the dummy parent of the other children is gone and their edges start at the node again
    assertEquals(5, g.nodeCount());
    assertEquals(4, root.outDegree());
    double center = g.getCenterX(root);
    // Each assistant must lie wholly on one side of the root's vertical center line.
    assertTrue(g.getX(children[0]) + 40 <= center || g.getX(children[0]) >= center);
    assertTrue(g.getX(children[1]) + 40 <= center || g.getX(children[1]) >= center);
    // The lowest assistant's bottom edge; the other children must start at or below it.
    double assistantsBottom = Math.max(g.getY(children[0]), g.getY(children[1])) + 20;
    assertTrue(g.getY(children[2]) >= assistantsBottom);
    assertTrue(g.getY(children[3]) >= assistantsBottom);
    assertEquals(g.getY(children[2]), g.getY(children[3]), 1e-9);
  }

  @Test
  void aCriticalEdgePutsTheNodeStraightOverItsFirstChild() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = g.createNode();
    g.setSize(root, 30, 30);
    Node2[] children = new Node2[3];
    for (int i = 0; i < children.length; i++) {
      children[i] = g.createNode();
      g.setSize(children[i], 40, 20);
      g.createEdge(root, children[i]);
    }
    app.graph2.EdgeMap critical = g.createEdgeMap();
    // Only the root's first out edge is marked; the assertion expects it to be the edge to
    // children[0], the first one created.
    critical.set(root.firstOutEdge(), true);
    g.addDataProvider(Layout.CRITICAL_EDGE_KEY, critical);
    NodeMap placers = g.createNodeMap();
    // No spacing is set here, so the placer's default is used.
    placers.set(root, new TreeEdgeRouter2(AbstractLayouter.Region.IDENTITY, AbstractLayouter.Alignment.CENTER));
    g.addDataProvider(Layout.REGION_KEY, placers);
    new Layout().layout(g);

    assertEquals(g.getCenterX(children[0]), g.getCenterX(root), 1e-9);
  }
}
