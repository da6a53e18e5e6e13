/*
 * Runs the algorithms of the package on small hand-built graphs whose answers can be worked out by
 * hand. Weights, capacities and results travel in EdgeMap and NodeMap objects created from the
 * same graph, in double arrays indexed by node index, or in Accessors built from arrays indexed by
 * edge index. Several tests also require that an algorithm which removes edges or nodes while
 * working leaves the graph with its original counts afterwards.
 */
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
    // Edge i runs from v[i] to v[(i + 1) % 4] with weight w[i], so v[3]-v[0] weighs 4 and the
    // optional diagonal v[0]-v[2] weighs 0.5.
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
    // Four nodes need exactly three tree edges, whichever algorithm is used.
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
    // On the path a-b-c only b lies between two other nodes, so both ends score 0.
    assertEquals(0, centrality.readDouble(a), 1e-9);
    assertEquals(0, centrality.readDouble(c), 1e-9);
  }

  @Test
  void weightedBetweennessTakesTheLighterOfTwoParallelEdges() {
    Graph g = new Graph();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    Node2 d = g.createNode();
    EdgeMap weights = g.createEdgeMap();
    // The two parallel a-b edges weigh 1 and 5, and only the lighter keeps a-b-c at cost 2.
    weights.set(g.createEdge(a, b), 1.0);
    weights.set(g.createEdge(a, b), 5.0);
    weights.set(g.createEdge(b, c), 1.0);
    weights.set(g.createEdge(a, d), 2.0);
    weights.set(g.createEdge(d, c), 2.0);
    NodeMap centrality = g.createNodeMap();
    // The shortest path from a to c runs a-b-c (2), not a-d-c (4).
    Betweenness.weightedCentrality(g, centrality, weights, true);
    // b lies on the single shortest path from a to c, which gives 1, while d lies on none.
    assertEquals(1, centrality.readDouble(b), 1e-9);
    assertEquals(0, centrality.readDouble(d), 1e-9);
  }

  @Test
  void structureTests() {
    Graph g = new Graph();
    EdgeMap weights = g.createEdgeMap();
    Node2[] v = square(g, weights, false);
    // The plain square is a 4-cycle, which is even and therefore bipartite. The diagonal below
    // closes the triangle v0-v1-v2 and breaks that.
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
    // z has two incoming edges, so the acyclic graph is still no forest.
    assertTrue(CycleDetector.isNotForest(dag));
    NodeMap layer = dag.createNodeMap();
    NodeList2[] layers = RankBuilder.buildLayers(dag, new NodeList2(x), true, layer, 0);
    assertEquals(2, layers.length);
    // Starting from x, z is a direct child and gets layer 1 despite the path through y, so layers
    // 0 and 1 make two.
    assertEquals(1, layer.readInt(z));
    Edge back = dag.createEdge(z, x);
    // z → x closes the cycle x-y-z-x.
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
    // {a, b} and {c, d} form the two components, and the counts that follow show that the search
    // left all nodes and edges in place.
    assertEquals(2, components.length);
    assertEquals(2, components[0].size());
    assertEquals(4, g.nodeCount());
    assertEquals(3, g.edgeCount());

    boolean[] reached = new boolean[g.nodeCount()];
    // Both arrays are indexed by element index, so they are sized by the graph's node and edge
    // counts.
    Connectivity.markReachableFrom(g, a, true, reached, new boolean[g.edgeCount()]);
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
    // Edge count 0 after removing a shows that the edge left here is a-b, so this call removed the
    // self-loop b-b.
    hider.removeMarkedEdges();
    assertEquals(1, g.edgeCount());
    hider.removeNodeAndEdges(a);
    assertEquals(1, g.nodeCount());
    assertEquals(0, g.edgeCount());
    // flushPending brings back every hidden node and edge, which is two of each, including the
    // same a-b object.
    hider.flushPending();
    assertEquals(2, g.nodeCount());
    assertEquals(2, g.edgeCount());
    assertTrue(g.containsEdge(ab));
  }

  @Test
  void louvainSeparatesTwoTriangles() {
    Graph g = new Graph();
    Node2[] v = new Node2[6];
    for (int i = 0; i < 6; i++) {
      v[i] = g.createNode();
    }
    // Two triangles, v0-v2 and v3-v5, are joined only by the bridge v2-v3 added below.
    for (int t = 0; t < 6; t += 3) {
      g.createEdge(v[t], v[t + 1]);
      g.createEdge(v[t + 1], v[t + 2]);
      g.createEdge(v[t + 2], v[t]);
    }
    g.createEdge(v[2], v[3]);
    NodeMap community = g.createNodeMap();
    int count = new Louvain().detectCommunities(g, community, Accessors.constant(1.0), null);
    assertEquals(2, count);
    assertEquals(community.readInt(v[0]), community.readInt(v[2]));
    assertEquals(community.readInt(v[3]), community.readInt(v[5]));
    assertTrue(community.readInt(v[0]) != community.readInt(v[5]));
  }

  @Test
  void maximumFlowOfTwoPaths() {
    Graph g = new Graph();
    Node2 s = g.createNode();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 t = g.createNode();
    EdgeMap capacity = g.createEdgeMap();
    capacity.set(g.createEdge(s, a), 3);
    capacity.set(g.createEdge(s, b), 2);
    capacity.set(g.createEdge(a, t), 2);
    capacity.set(g.createEdge(b, t), 3);
    capacity.set(g.createEdge(a, b), 1);
    EdgeMap flow = g.createEdgeMap();
    // The capacities out of s total 3 + 2 = 5, and the flow reaches that: s-a carries 3 split into
    // a-t 2 and a-b 1, and b-t takes 2 + 1 = 3.
    assertEquals(5, new DistanceCalculator().compute(g, s, t, capacity, flow));
    int out = 0;
    // The flow out of s must add up to the maximum, and every edge must stay within its capacity.
    for (Edge e = s.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      out += flow.readInt(e);
      assertTrue(flow.readInt(e) <= capacity.readInt(e));
    }
    assertEquals(5, out);
  }

  @Test
  void rankingShortensHeavyEdges() {
    // a -> b -> c -> d and a heavy edge a -> d: d is best placed right below c.
    Graph g = new Graph();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    Node2 d = g.createNode();
    Node2 e = g.createNode();
    EdgeMap weight = g.createEdgeMap();
    weight.set(g.createEdge(a, b), 1);
    weight.set(g.createEdge(b, c), 1);
    weight.set(g.createEdge(c, d), 1);
    weight.set(g.createEdge(a, d), 5);
    // e hangs below a only through a long edge of minimum length 2.
    EdgeMap length = g.createEdgeMap();
    Edge ae = g.createEdge(e, d);
    weight.set(ae, 1);
    length.set(ae, 2);
    // Every edge except e → d gets minimum length 1.
    for (EdgeIterator it = g.edges(); it.ok(); it.advance()) {
      if (it.currentEdge() != ae) {
        length.set(it.currentEdge(), 1);
      }
    }
    NodeMap rank = g.createNodeMap();
    int layers = CostCalculator.measure(g, rank, weight, length);
    // The chain a-b-c-d at length 1 fixes ranks 0 to 3, which makes four layers, and e sits at 3 -
    // 2 = 1.
    assertEquals(4, layers);
    assertEquals(0, rank.readInt(a));
    assertEquals(3, rank.readInt(d));
    // e sits exactly its minimum length above d.
    assertEquals(1, rank.readInt(e));
    for (EdgeIterator it = g.edges(); it.ok(); it.advance()) {
      Edge x = it.currentEdge();
      // Every edge must span at least its minimum length from source rank to target rank.
      assertTrue(rank.readInt(x.target()) - rank.readInt(x.source()) >= length.readInt(x));
    }
  }

  @Test
  void shortestPathsByHopsAndByCost() {
    Graph g = new Graph();
    Node2 s = g.createNode();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 t = g.createNode();
    EdgeMap cost = g.createEdgeMap();
    cost.set(g.createEdge(s, t), 10.0);
    cost.set(g.createEdge(s, a), 1.0);
    cost.set(g.createEdge(a, b), 2.0);
    cost.set(g.createEdge(b, t), 3.0);
    double[] hops = new double[g.nodeCount()];
    Candidate.distancesFrom(g, s, true, hops);
    // By hops, t is one step from s over the direct edge, and b is two steps away via a.
    assertEquals(1, hops[t.getIndex()], 0);
    assertEquals(2, hops[b.getIndex()], 0);
    NodeMap dist = g.createNodeMap();
    NodeMap pred = g.createNodeMap();
    Candidate.computeDistancesPotentialMaps(g, s, true, cost, dist, pred);
    // By cost, s-a-b-t = 1 + 2 + 3 = 6 beats the direct 10, and b costs 1 + 2 = 3.
    assertEquals(6.0, dist.readDouble(t), 1e-9);
    assertEquals(3.0, dist.readDouble(b), 1e-9);
  }

  @Test
  void costMatrixKeepsTheGraphAndTheDistances() {
    Graph g = new Graph();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    double[][] d = new double[3][3];
    // Edge weights go by edge index: a-b is 5 and b-c is 2, so d[0][2] = 7. b cannot reach a along
    // the directed edges, so d[1][0] stays infinite.
    assertTrue(Candidate.updateCostMatrix(g, true, new double[] {5, 2}, d));
    assertEquals(3, g.nodeCount());
    assertEquals(7.0, d[0][2], 1e-9);
    assertEquals(Double.POSITIVE_INFINITY, d[1][0], 0);
  }

  @Test
  void edgeBetweennessClusteringCutsTheBridge() {
    Graph g = new Graph();
    Node2[] v = new Node2[6];
    for (int i = 0; i < 6; i++) {
      v[i] = g.createNode();
    }
    for (int t = 0; t < 6; t += 3) {
      g.createEdge(v[t], v[t + 1]);
      g.createEdge(v[t + 1], v[t + 2]);
      g.createEdge(v[t + 2], v[t]);
    }
    Edge bridge = g.createEdge(v[2], v[3]);
    NodeMap part = g.createNodeMap();
    assertEquals(2, new Partitions().search(g, part, 2, 2, false, null));
    // The graph gets its edges back.
    assertEquals(7, g.edgeCount());
    assertTrue(g.containsEdge(bridge));
    assertEquals(part.readInt(v[0]), part.readInt(v[2]));
    assertTrue(part.readInt(v[2]) != part.readInt(v[3]));
  }

  @Test
  void pageRankFavoursTheNodeEveryoneLinksTo() {
    Graph g = new Graph();
    Node2 hub = g.createNode();
    Node2[] leaves = new Node2[3];
    for (int i = 0; i < 3; i++) {
      leaves[i] = g.createNode();
      g.createEdge(leaves[i], hub);
    }
    // Every leaf links to the hub, which links back only to leaves[0]. leaves[0] therefore
    // outranks the other two leaves, whose ranks are equal.
    g.createEdge(hub, leaves[0]);
    NodeMap rank = g.createNodeMap();
    PageRanks.pageRankDefault(g, rank);
    assertTrue(PageRanks.hasConverged(g, rank));
    assertTrue(rank.readDouble(hub) > rank.readDouble(leaves[0]));
    assertTrue(rank.readDouble(leaves[0]) > rank.readDouble(leaves[1]));
    assertEquals(rank.readDouble(leaves[1]), rank.readDouble(leaves[2]), 1e-9);

    // Closeness and graph centrality: the hub is one step from everyone.
    NodeMap closeness = g.createNodeMap();
    PageRanks.applyNodeFunctionFiltered(g, closeness, true, null);
    // The hub is at distance 1 from each of three nodes, and 1/3 is the reciprocal of that sum 1 +
    // 1 + 1.
    assertEquals(1.0 / 3, closeness.readDouble(hub), 1e-9);
    NodeMap eccentric = g.createNodeMap();
    PageRanks.applyNodeFunctionDb(g, eccentric, true, null);
    // The hub's largest distance is 1, which gives 1/1, while leaves[1] is two steps from the
    // other leaves, which gives 1/2.
    assertEquals(1.0, eccentric.readDouble(hub), 1e-9);
    assertEquals(0.5, eccentric.readDouble(leaves[1]), 1e-9);
  }

  @Test
  void pathsInATree() {
    Graph g = new Graph();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    Node2 d = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    g.createEdge(a, c);
    g.createEdge(c, d);
    // The longest directed path: a, b, c, d.
    ElementSet longest = Container2.longestPath(g);
    assertEquals(3, longest.size());
    // Three edges on the path join four nodes.
    assertEquals(4, Container2.pathNodes(longest).size());
  }

  @Test
  void pathsThatShareTheirStartKeepIt() {
    Graph g = new Graph();
    Node2 s = g.createNode();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 t = g.createNode();
    Edge first = g.createEdge(s, a);
    g.createEdge(a, t);
    g.createEdge(a, b);
    g.createEdge(b, t);
    // The call must return both s-t paths, and each of them starts with the same edge s-a.
    ElementSet[] paths = Container2.decomposePathsBetween(g, s, t, false);
    assertEquals(2, paths.length);
    // s-a-t and s-a-b-t: both start with the edge s-a.
    assertEquals(2, paths[0].size());
    assertEquals(3, paths[1].size());
    assertEquals(first, paths[0].first());
    assertEquals(first, paths[1].first());
  }

  @Test
  void independentSetIsMaximalAndTakesTheLeastDegreeFirst() {
    Graph g = new Graph();
    EdgeMap weights = g.createEdgeMap();
    Node2[] v = square(g, weights, true);
    Node2 leaf = g.createNode();
    g.createEdge(v[1], leaf);
    NodeList2 set = IndependentSets.findIndependentSet(g);
    // the leaf goes first and leaves v[1] out; then v[0], v[2], v[3] all have degree 2 left, and
    // the first of them in node order leaves the other two out
    assertEquals(2, set.size());
    // In node order the degrees are 3, 3, 3, 2 and the leaf's 1, so the leaf is taken first.
    assertTrue(set.contains(leaf) && set.contains(v[0]));
    for (Node2 x : g.getNodeArray()) {
      boolean joined = false;
      for (EdgeIterator it = x.edges(); it.ok(); it.advance()) {
        joined |= set.contains(it.currentEdge().opposite(x));
      }
      // no two members are neighbours, and every other node has a neighbour in the set
      assertTrue(set.contains(x) != joined, "node " + x.getIndex());
    }
  }

  @Test
  void walkerTakesEveryEdgeOnceFromAnOddNodeOrFindsNoWalk() {
    Graph g = new Graph();
    Node2[] v = square(g, g.createEdgeMap(), true);
    // a and c have odd degree: the walk runs from a to c over all five edges
    ElementSet walk = new ElementSet();
    Walker.walk(g, walk);
    assertEquals(5, walk.size());
    // The walk must start at v[0], each edge must touch the current node, and the walk must end at
    // v[2].
    Node2 at = v[0];
    for (EdgeIterator it = walk.newIterator(); it.ok(); it.advance()) {
      assertTrue(it.edge().isIncident(at));
      at = it.edge().opposite(at);
    }
    assertEquals(v[2], at);

    // with the second diagonal all four nodes have odd degree: no walk
    g.createEdge(v[1], v[3]);
    ElementSet none = new ElementSet();
    Walker.walk(g, none);
    assertEquals(0, none.size());
  }
  @Test
  void disjointPathPairWeighsFractionalCosts() {
    Graph g = new Graph();
    Node2 s = g.createNode();
    Node2 t = g.createNode();
    EdgeMap cost = g.createEdgeMap();
    Edge[] first = new Edge[3];
    // The three routes via the middle nodes cost 3.8, 2.0 and 2.2. The cheapest pair uses the last
    // two for 4.2, so it never uses the first route.
    double[] w = {1.9, 1.0, 1.1};
    for (int i = 0; i < 3; i++) {
      Node2 via = g.createNode();
      first[i] = g.createEdge(s, via);
      cost.setDouble(first[i], w[i]);
      cost.setDouble(g.createEdge(via, t), w[i]);
    }
    ElementSet[] pair = Candidate.disjointPathPair(g, s, t, true, cost);
    // the cheapest pair runs through the second and third middle nodes (1.9 is no 1)
    assertFalse(pair[0].contains(first[0]) || pair[1].contains(first[0]));
  }
  @Test
  void disjointPathPairUndoesTheShortestPathWhereItBlocksTheSecond() {
    // s-a-b-t is shortest, but the only pair is s-a-t and s-b-t, either way round
    for (boolean directed : new boolean[] {true, false}) {
      Graph g = new Graph();
      Node2 s = g.createNode();
      Node2 a = g.createNode();
      Node2 b = g.createNode();
      Node2 t = g.createNode();
      // The costs go by creation index: s-a, a-b and b-t cost 1 each, and s-b and a-t cost 3 each.
      // The pair s-a-t plus s-b-t costs 4 + 4 = 8.
      double[] w = {1, 1, 1, 3, 3};
      g.createEdge(s, a);
      g.createEdge(a, b);
      g.createEdge(b, t);
      g.createEdge(s, b);
      g.createEdge(a, t);
      ElementSet[] pair = Candidate.disjointPathPair(g, s, t, directed, Accessors.fromDoubles(w));
      double total = 0;
      for (ElementSet path : pair) {
        for (EdgeIterator it = path.edges(); it.ok(); it.next()) {
          total += w[it.edge().getIndex()];
        }
      }
      assertEquals(8, total, 1e-9);
      // The graph must still hold all five edges after the search.
      assertEquals(5, g.edgeCount());
    }
  }
  @Test
  void kShortestPathsComeCheapestFirst() {
    Graph g = new Graph();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.createEdge(a, b);
    for (int i = 0; i < 4; i++) {
      g.createEdge(b, a);
    }
    // the walks from a to b: a-b, then back to a over one of the four edges and on to b, ...
    double[] cost = {2, 2, 3, 1, 1};
    Guard paths = Candidate.solveRoute(g, Accessors.fromDoubles(cost), a, b, 4);
    double[] expected = {2, 5, 5, 6};
    int k = 0;
    for (Cursor2 c = paths.cursor(); c.ok(); c.next()) {
      double total = 0;
      for (EdgeIterator it = ((ElementSet) c.current()).edges(); it.ok(); it.next()) {
        total += cost[it.edge().getIndex()];
      }
      assertEquals(expected[k++], total, 1e-9);
    }
    // The cursor must yield exactly the four requested paths.
    assertEquals(4, k);
  }
}
