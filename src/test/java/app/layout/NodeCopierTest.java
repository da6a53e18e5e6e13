/*
 * Builds a NodeCopier of a two-node graph, fills it in prepare with data bound from a settings
 * graph, checks the copies and the label bindings, and writes a changed copy location back to the
 * original with finishLayout.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.graph2.Accessors;
import app.graph2.Node2;
import app.graph2.Shape2;

import org.junit.jupiter.api.Test;

class NodeCopierTest {

  @Test
  void deferredCopyIsMadeInPrepareAndItsLayoutIsWrittenBackByFinishLayout() {
    LayeredGraphImpl original = new LayeredGraphImpl();
    Node2 a = original.createNode();
    original.setSize(a, 30, 10);
    original.createEdge(a, original.createNode());

    // With false as the last argument the copy stays empty until prepare runs.
    NodeCopier copy = new NodeCopier(NodeCopier.sourceOf(original), original, false);
    assertEquals(0, copy.nodeCount());

    // The settings' data is bound to the copy and read at the originals.
    LayeredGraphImpl settings = new LayeredGraphImpl();
    settings.addDataProvider("weight", Accessors.constant(7));
    copy.prepare(NodeCopier.sourceOf(settings));
    assertEquals(2, copy.nodeCount());
    assertEquals(1, copy.edgeCount());
    Node2 copyOfA = (Node2) copy.getCopy(a);
    assertEquals(7, copy.getDataProvider("weight").read(copyOfA));
    assertEquals(30, copy.getNodeBounds(copyOfA).getWidth());

    // Each label copy knows the original label it was made from.
    NodeElementHolder label = new NodeElementHolder();
    label.setBox(new Shape2(0, 10, 20, 10, 0, -1));
    original.setNodeLabels(a, new EdgeRoute[] {label});
    NodeCopier labelled = new NodeCopier(NodeCopier.sourceOf(original), original);
    // edgeBindings maps the copied label back to the original label object.
    assertSame(label, labelled.edgeBindings.lookup(labelled.getPorts((Node2) labelled.getCopy(a))[0]));

    copy.setLocation(copyOfA, 5, 6);
    // finishLayout writes the copy's location (5, 6) back to node a.
    copy.finishLayout();
    assertEquals(5, original.getNodeBounds(a).getX());
    assertEquals(6, original.getNodeBounds(a).getY());
  }
}
