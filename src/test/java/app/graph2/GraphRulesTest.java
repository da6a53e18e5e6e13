/*
 * Checks graph algorithms on small hand-built graphs: clustering coefficients, hiding nodes by
 * key, a shared stop and cancel state, blocks and strong components, cycle chaining, weighted
 * diameter, label aggregation, topological order with cycle search, and task running. Each test
 * builds a fresh Graph with createNode and createEdge. It then runs one or more algorithms on it
 * and checks counts, or per-node values read back through node maps. No graph is shared between
 * tests.
 */
package app.graph2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GraphRulesTest {

  @Test
  void clusteringCoefficientOfATriangleWithATail() {
    Graph g = new Graph();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    Node2 d = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    g.createEdge(c, a);
    g.createEdge(c, d);
    g.createEdge(c, d);
    NodeMap result = g.createNodeMap();
    // a's neighbours b and c are linked, so one link out of one possible pair gives 1.0.
    ClusteringCoefficients.averageClustering(g, result, false);
    assertEquals(1.0, result.readDouble(a), 1e-9);
    // c has three neighbours (the parallel edge to d counts once) and one link among them.
    assertEquals(1.0 / 3, result.readDouble(c), 1e-9);
    // The graph keeps all its edges.
    assertEquals(5, g.edgeCount());
  }

  @Test
  void bucketShowsOneKeyAtATimeAndRestoresAll() {
    Graph g = new Graph();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    Edge ab = g.createEdge(a, b);
    Edge bc = g.createEdge(b, c);
    NodeMap key = g.createNodeMap();
    key.set(a, "x");
    key.set(b, "x");
    key.set(c, "y");
    Bucket bucket = new Bucket(g, key);
    // Only c has the key "y", so c is hidden together with bc, which touches it; ab stays because
    // both of its ends match "x".
    bucket.removeUnmatched("x");
    assertEquals(2, g.nodeCount());
    assertTrue(g.containsEdge(ab));
    assertFalse(g.containsEdge(bc));
    // Clearing brings back every node and edge the bucket hid, so the count is 3 again.
    bucket.clear();
    assertEquals(3, g.nodeCount());
    assertTrue(g.containsEdge(bc));
  }

  @Test
  void cachedStateStopsAndCancels() {
    Graph g = new Graph();
    CachedState state = CachedState.of(g);
    // of creates or returns the graph's state, and forGraph hands back that same instance.
    assertSame(state, CachedState.forGraph(g));
    Graph derived = new Graph();
    // After attach, the derived graph resolves to the state of g instead of getting its own.
    CachedState.attach(g, derived);
    assertSame(state, CachedState.of(derived));
    state.check();
    // A stop request is only reported by shouldStop; check still returns normally until cancel is
    // called, and then it throws GraphException.
    state.requestStop();
    assertTrue(state.shouldStop());
    state.check();
    state.cancel();
    assertThrows(GraphException.class, state::check);
    // reset clears the stop request left over from above.
    state.reset();
    assertFalse(state.isStopRequested());
    CachedState.detach(g);
    assertFalse(CachedState.isCached(g));
  }

  @Test
  void biconnectedBlocksAndStrongComponents() {
    Graph g = new Graph();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    Node2 d = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    g.createEdge(c, a);
    g.createEdge(c, d);
    // Two blocks: the triangle and the bridge to d.
    assertEquals(2, Connectivity.splitBlocks(g).length);
    assertFalse(Connectivity.isBiconnected(g));
    // Strong components: the directed triangle and d.
    assertEquals(2, Connectivity.countStrong(g, g.createNodeMap()));
    // All four nodes are connected when edge directions are ignored, so partition yields a single
    // group.
    assertEquals(1, Connectivity.partition(g).length);
  }

  @Test
  void theRootOfTwoBlocksIsACutNode() {
    Graph g = new Graph();
    Node2 a = g.createNode();
    g.createEdge(a, g.createNode());
    g.createEdge(a, g.createNode());
    // a is the shared end of two bridges, so it is the only node in two blocks and is marked as a
    // cut node; the arrays are sized for the 3 nodes and 2 edges.
    NodeMap cut = Factory.nodeBooleans(new boolean[3]);
    assertEquals(2, Connectivity.countBlocksWith(g, Factory.edgeInts(new int[2]), cut));
    assertTrue(cut.getBool(a));
  }

  @Test
  void cycleChainJoinsAPathEndThatCarriesASelfLoop() {
    Graph g = new Graph();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    g.createEdge(a, a);
    // The path a-b-c has ends a and c, and the self-loop on a does not keep a from counting as an
    // end, so one edge joining c and a, in either direction, closes the cycle.
    ElementSet added = Connectivity.cycleChain(g);
    assertEquals(1, added.size());
    Edge e = added.first();
    assertTrue(e.source() == c && e.target() == a || e.source() == a && e.target() == c);
  }

  @Test
  void diameterFollowsTheWeights() {
    Graph g = new Graph();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    EdgeMap w = g.createEdgeMap();
    w.set(g.createEdge(a, b), 2.0);
    w.set(g.createEdge(b, c), 3.0);
    w.set(g.createEdge(a, c), 10.0);
    // The weighted distances are a-b 2, b-c 3 and a-c 5 (via b, not the direct 10), so the largest
    // shortest distance is 5.
    assertEquals(5.0, CycleDetector.diameter(g, true, w), 1e-9);
    // In a triangle the two neighbours of each node are linked, so the coefficient is 1.0.
    assertEquals(1.0, CycleDetector.clusteringCoefficient(g, false), 1e-9);
  }

  /**
   * Counts parent links up to a label with no parent, so a root label has depth 0.
   */
  private static int depth(Label l) {
    int d = 0;
    for (Label p = l.getParent(); p != null; p = p.getParent()) {
      d++;
    }
    return d;
  }

  @Test
  void aggregationNestsATreeUnderOneRoot() {
    Graph g = new Graph();
    Node2[] v = new Node2[7];
    for (int i = 0; i < 7; i++) {
      v[i] = g.createNode();
    }
    for (int i = 1; i < 7; i++) {
      // The parent index (i - 1) / 2 gives a complete binary tree: v0 has children v1 and v2, v1
      // has v3 and v4, v2 has v5 and v6.
      g.createEdge(v[(i - 1) / 2], v[i]);
    }
    NodeMap labels = g.createNodeMap();
    NodeMap top = g.createNodeMap();
    top.set(v[0], true);
    g.addDataProvider(GenericAggregation.aggregationInfoKey, labels);
    g.addDataProvider(GenericAggregation.topLevelNodesKey, top);
    GenericAggregation aggregation = new GenericAggregation();
    // With at most two children per label, matching the tree's branching, each child's label
    // should sit exactly one level below its parent's.
    aggregation.setMaxChildren(2);
    aggregation.aggregate(g);
    for (int i = 1; i < 7; i++) {
      Label child = (Label) labels.read(v[i]);
      Label parent = (Label) labels.read(v[(i - 1) / 2]);
      assertEquals(depth(parent) + 1, depth(child));
    }
    // Aggregation only writes labels; the six tree edges are still there.
    assertEquals(6, g.edgeCount());
    // Without the data it works on, the aggregation refuses.
    g.removeDataProvider(GenericAggregation.topLevelNodesKey);
    assertThrows(IllegalArgumentException.class, () -> aggregation.aggregate(g));
  }

  @Test
  void topologicalOrderAndCycleSearch() {
    Graph g = new Graph();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    g.createEdge(c, b);
    g.createEdge(b, a);
    NodeList2 order = ForestFactory.topologicalSort(g);
    // The edges c to b and b to a force the order c, b, a.
    assertSame(c, order.first());
    assertSame(a, order.last());
    // No cycle: the search finds no edges; a back edge gives the cycle's edges.
    assertEquals(0, ConnectedEdges.findCuts(g, false).size());
    g.createEdge(a, c);
    assertThrows(IllegalArgumentException.class, () -> ForestFactory.topologicalSort(g));
    // The back edge a to c closes the cycle c, b, a, so all three of its edges are returned.
    assertEquals(3, ConnectedEdges.findCuts(g, false).size());
  }

  @Test
  void tasksRunInBothRunners() {
    for (TaskRunner runner : new TaskRunner[] {TaskRunner.INLINE, TaskRunner.POOLED}) {
      // A one-element array lets the lambdas change the sum, and synchronizing on it keeps
      // increments from being lost if the pooled runner runs tasks at the same time.
      final int[] sum = new int[1];
      java.util.List<Object> tasks = new java.util.ArrayList<Object>();
      for (int i = 1; i <= 4; i++) {
        final int k = i;
        tasks.add((Runnable) () -> {
          synchronized (sum) {
            sum[0] += k;
          }
        });
      }
      Executor executor = runner.newExecutor();
      executor.execute(tasks);
      executor.close();
      // 1 + 2 + 3 + 4 = 10 is read after close, so by then every task has run in either runner.
      assertEquals(10, sum[0]);
    }
  }
}
