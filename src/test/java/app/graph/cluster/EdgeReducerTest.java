/*
 * Registers the three edges of a triangle with a GraphContext and takes the mate the context gives
 * ab. It checks that EdgeReducer.mergeEdges on ab removes ab and its mate from the graph and from
 * the node sequences, and leaves all three nodes.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import app.graph2.Edge;
import app.graph2.Node2;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class EdgeReducerTest {

  @Test
  void mergingAnEdgeHidesItAndItsMateAndTakesThemFromTheNodeSequences() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    // The context is built before any edge exists; edges join it one by one through addEdge.
    GraphContext run = new GraphContext(g, Traversal.traverse(g));
    Edge ab = g.createEdge(a, b);
    for (Edge e : new Edge[] {ab, g.createEdge(b, c), g.createEdge(c, a)}) {
      run.addEdge(e);
    }
    Edge mate = run.getMate(ab);

    new EdgeReducer(run).mergeEdges(ab);

    assertFalse(g.contains(ab));
    assertFalse(g.contains(mate));
    assertFalse(run.getEdges(b).contains(ab) || run.getEdges(a).contains(mate));
    assertEquals(1, run.getEdges(a).size());
    assertEquals(3, g.nodeCount());
  }
}
