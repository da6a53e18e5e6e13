package app.graph2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ShapeNodeDataTest {

  @Test
  void rankingPullsASourceTowardsItsHeavyEdge() {
    Graph g = new Graph();
    Node2 s = g.createNode();
    Node2 x = g.createNode();
    Node2 y = g.createNode();
    Node2 z = g.createNode();
    EdgeMap weights = g.createEdgeMap();
    weights.setInt(g.createEdge(s, x), 1);
    weights.setInt(g.createEdge(x, y), 1);
    weights.setInt(g.createEdge(z, y), 10);
    NodeMap ranks = g.createNodeMap();
    // Longest paths put z on rank 0 (z -> y spans two ranks); the optimum moves z next to y.
    assertEquals(3, new ShapeNodeData().solve(g, ranks, weights, null));
    assertEquals(0, ranks.readInt(s));
    assertEquals(2, ranks.readInt(y));
    // Moving z next to y leaves the weight-10 edge spanning a single rank.
    assertEquals(1, ranks.readInt(z));
  }
}
