/*
 * Checks the max-flow solver on a four-node graph with two paths from s to t. It checks the
 * returned flow value and which nodes the reachable map marks as still reachable from s once the
 * flow is maximal.
 */
package app.graph2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MaxFlowSolverTest {

  @Test
  void maximumFlowAndTheSourceSideOfTheMinimumCut() {
    Graph g = new Graph();
    Node2 s = g.createNode();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 t = g.createNode();
    EdgeMap capacity = g.createEdgeMap();
    capacity.setInt(g.createEdge(s, a), 1);
    capacity.setInt(g.createEdge(a, t), 5);
    capacity.setInt(g.createEdge(s, b), 3);
    capacity.setInt(g.createEdge(b, t), 2);
    EdgeMap flow = g.createEdgeMap();
    NodeMap reachable = g.createNodeMap();
    // Path s-a-t can carry at most 1, limited by s -> a. Path s-b-t can carry at most 2, limited
    // by b -> t. So the expected total is 1 + 2 = 3.
    assertEquals(3, MaxFlowSolver.evaluate(g, s, t, capacity, flow, reachable));
    // s -> b keeps one unit of room; s -> a and b -> t are full.
    assertTrue(reachable.readBoolean(b));
    assertFalse(reachable.readBoolean(a));
    assertFalse(reachable.readBoolean(t));
  }
}
