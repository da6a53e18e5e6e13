package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph2.Graph;
import app.graph2.Node2;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import org.junit.jupiter.api.Test;

class SortedVertexListTest {

  @Test
  void nodesOnLongerFacesComeFirst() {
    Graph g = new Graph();
    // a square with a diagonal: each node lies on a triangle and on the outer face of four edges
    Node2 a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    Node2 x = g.createNode(), y = g.createNode(), z = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    g.createEdge(c, d);
    g.createEdge(d, a);
    g.createEdge(a, c);
    // A separate triangle: both of its faces have three edges.
    g.createEdge(x, y);
    g.createEdge(y, z);
    g.createEdge(z, x);
    Diagram diagram = new Diagram(g);
    diagram.createReverseEdges();
    diagram.refresh();

    Iterator it = new SortedVertexList(diagram).iterator();
    // Order within each group is not fixed, so each group is compared as a set.
    Set<Object> first = new HashSet<>();
    for (int i = 0; i < 4; i++) {
      first.add(it.next());
    }

    // a node counts its longest face: the square's nodes (four) before the triangle's (three)
    assertEquals(Set.of(a, b, c, d), first);
    assertEquals(Set.of(x, y, z), Set.of(it.next(), it.next(), it.next()));
  }
}
