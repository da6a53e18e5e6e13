/*
 * Checks that GraphCopier with a TreeCopier carries node bounds and edge bend points into the
 * copy, and that copying through a node cursor keeps only the given nodes and the edges among
 * them. The full copy has three nodes and two edges; the partial copy of a and b keeps only edge
 * ab.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph2.Edge;
import app.graph2.GraphCopier;
import app.graph2.Node2;
import app.graph2.NodeList2;

import org.junit.jupiter.api.Test;

class TreeCopierTest {

  @Test
  void copiesTheLayoutOfTheGivenNodesAndTheEdgesAmongThem() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    g.setSize(a, 30, 10);
    g.setLocation(a, 5, 6);
    Edge ab = g.createEdge(a, b);
    g.getPointList(ab).addPoint(40, 50);
    g.createEdge(b, c);

    Graph copy = (Graph) new GraphCopier(new TreeCopier()).copyGraph(g);
    assertEquals(3, copy.nodeCount());
    assertEquals(2, copy.edgeCount());
    // Takes the copy's first node to be the copy of a, the first node created.
    Node2 a2 = copy.firstNode();
    assertEquals(30, copy.getNodeBounds(a2).getWidth());
    assertEquals(5, copy.getNodeBounds(a2).getX());
    // The bend point (40, 50) added to ab arrives on the first outgoing edge of a2.
    assertEquals(40, copy.getPointList(a2.firstOutEdge()).getPoint(0).getX());

    NodeList2 part = new NodeList2();
    part.add(a);
    part.add(b);
    Graph partCopy = (Graph) new GraphCopier(new TreeCopier()).copyGraphWithCursor(g, part.nodes());
    assertEquals(2, partCopy.nodeCount());
    // Edge b to c is dropped because c is not in the part.
    assertEquals(1, partCopy.edgeCount());
  }
}
