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
    Node2 x = g.createNode(), y = g.createNode();
    Node2 a = g.createNode(), b = g.createNode(), c = g.createNode();
    g.createEdge(x, y);
    g.createEdge(a, b);
    g.createEdge(b, c);
    g.createEdge(c, a);
    Diagram d = new Diagram(g);
    d.createReverseEdges();
    d.refresh();

    Iterator it = new SortedVertexList(d).iterator();
    Set<Object> first = new HashSet<>();
    for (int i = 0; i < 3; i++) {
      first.add(it.next());
    }

    // the triangle's faces have three edges, the lone edge's face two
    assertEquals(Set.of(a, b, c), first);
    assertEquals(Set.of(x, y), Set.of(it.next(), it.next()));
  }
}
