package app.graph2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GraphAlgorithmsTest {

  /** A square a-b-c-d-a with a diagonal a-c; returns the nodes. */
  private static Node2[] square(Graph g, EdgeMap weights, boolean diagonal) {
    Node2[] v = new Node2[4];
    for (int i = 0; i < 4; i++) {
      v[i] = g.createNode();
    }
    double[] w = {1, 2, 3, 4};
    for (int i = 0; i < 4; i++) {
      weights.set(g.createEdge(v[i], v[(i + 1) % 4]), w[i]);
    }
    if (diagonal) {
      weights.set(g.createEdge(v[0], v[2]), 0.5);
    }
    return v;
  }

  @Test
  void spanningTreesOfPrimAndKruskalAgree() {
    Graph g = new Graph();
    EdgeMap weights = g.createEdgeMap();
    square(g, weights, true);
    ElementSet prim = SpanningTree.prim(g, weights);
    ElementSet kruskal = SpanningTree.sortedKruskal(g, weights);
    assertEquals(3, prim.size());
    assertEquals(3, kruskal.size());
    // Cheapest tree: the diagonal (0.5), edge 1 and edge 3 (edge 2 would close a cycle).
    assertEquals(4.5, SpanningTree.totalWeight(prim, weights), 1e-9);
    assertEquals(4.5, SpanningTree.totalWeight(kruskal, weights), 1e-9);
  }

  @Test
  void betweennessIsHighestInTheMiddleOfAPath() {
    Graph g = new Graph();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    NodeMap centrality = g.createNodeMap();
    Betweenness.unweightedCentrality(g, centrality, false);
    assertTrue(centrality.readDouble(b) > 0);
    assertEquals(0, centrality.readDouble(a), 1e-9);
    assertEquals(0, centrality.readDouble(c), 1e-9);
  }

  @Test
  void structureTests() {
    Graph g = new Graph();
    EdgeMap weights = g.createEdgeMap();
    Node2[] v = square(g, weights, false);
    assertTrue(Bipartite.isBipartite(g));
    assertFalse(CycleDetector.isAcyclic(g));
    assertFalse(CycleDetector.isForest(g));
    Edge diagonal = g.createEdge(v[0], v[2]);
    assertFalse(Bipartite.isBipartite(g));
    g.removeEdge(diagonal);

    Graph dag = new Graph();
    Node2 x = dag.createNode();
    Node2 y = dag.createNode();
    Node2 z = dag.createNode();
    dag.createEdge(x, y);
    dag.createEdge(x, z);
    dag.createEdge(y, z);
    assertTrue(CycleDetector.isAcyclic(dag));
    assertTrue(CycleDetector.isNotForest(dag));
    NodeMap layer = dag.createNodeMap();
    NodeList2[] layers = RankBuilder.buildLayers(dag, new NodeList2(x), true, layer, 0);
    assertEquals(2, layers.length);
    assertEquals(1, layer.readInt(z));
    Edge back = dag.createEdge(z, x);
    assertTrue(CycleDetector.hasCycle(dag));
    dag.removeEdge(back);
  }

  @Test
  void componentsAreFoundAndTheGraphIsRestored() {
    Graph g = new Graph();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    Node2 d = g.createNode();
    g.createEdge(a, b);
    g.createEdge(c, d);
    g.createEdge(d, c);
    NodeList2[] components = Partitioner2.findComponents(g);
    assertEquals(2, components.length);
    assertEquals(2, components[0].size());
    assertEquals(4, g.nodeCount());
    assertEquals(3, g.edgeCount());

    boolean[] reached = new boolean[g.nodeCount()];
    Reachability.markReach(g, a, true, new boolean[g.edgeCount()], reached);
    assertTrue(reached[b.getIndex()]);
    assertFalse(reached[c.getIndex()]);
  }

  @Test
  void nodeGroupHidesAndRestores() {
    Graph g = new Graph();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Edge ab = g.createEdge(a, b);
    g.createEdge(b, b);
    NodeGroup hider = new NodeGroup(g);
    hider.removeMarkedEdges();
    assertEquals(1, g.edgeCount());
    hider.removeNodeAndEdges(a);
    assertEquals(1, g.nodeCount());
    assertEquals(0, g.edgeCount());
    hider.flushPending();
    assertEquals(2, g.nodeCount());
    assertEquals(2, g.edgeCount());
    assertTrue(g.containsEdge(ab));
  }
}
