/*
 * Checks that the reducer gives its core layout a spanning tree of a triangle, then puts back the
 * edge it removed and marks it through the key it was given.
 */
package app.graph.layout.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.Key;
import app.graph2.Node2;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class TreeEdgeReducerTest {

  private static Node2 node(LayeredGraphImpl g) {
    Node2 v = g.createNode();
    g.setSize(v, 30, 30);
    return v;
  }

  @Test
  void theCoreLayoutSeesASpanningTreeAndTheEdgeOffItIsMarkedAndBack() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 r = node(g);
    Node2 a = node(g);
    Node2 b = node(g);
    g.createEdge(r, a);
    g.createEdge(r, b);
    g.createEdge(a, b);
    Key<Boolean> key = new Key<>(Boolean.class, TreeEdgeReducerTest.class, "test", "NonTree");
    EdgeMap marks = g.createEdgeMap();
    // The edge map backs the key, so the marks the reducer writes can be read back afterwards.
    g.addDataProvider(key, marks);
    // A one-element array lets the lambda store the edge count of the graph the core layout sees.
    int[] seen = new int[1];
    TreeEdgeReducer reducer = new TreeEdgeReducer(graph -> seen[0] = graph.edgeCount());
    reducer.setNonTreeKey(key);
    reducer.layout(g);
    // Three nodes need only two edges to span them, so exactly one of the three was hidden.
    assertEquals(2, seen[0]);
    assertEquals(3, g.edgeCount());
    int marked = 0;
    for (Edge e : g.getEdgeArray()) {
      marked += marks.readBoolean(e) ? 1 : 0;
    }
    assertEquals(1, marked);
  }
}
