/*
 * Checks that GraphFacade.containsNode is false for the acyclic graph a→b, b→c, a→c and becomes
 * true once c→a closes the directed cycle a→b→c→a, using a new facade for each query.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Graph;
import app.graph2.Node2;
import org.junit.jupiter.api.Test;

class GraphFacadeTest {

  @Test
  void containsNodeFindsADirectedCycleAndNoneInADag() {
    Graph graph = new Graph();
    Node2 a = graph.createNode();
    Node2 b = graph.createNode();
    Node2 c = graph.createNode();
    graph.createEdge(a, b);
    graph.createEdge(b, c);
    graph.createEdge(a, c);
    assertFalse(new GraphFacade().containsNode(graph));
    graph.createEdge(c, a);
    assertTrue(new GraphFacade().containsNode(graph));
  }
}
