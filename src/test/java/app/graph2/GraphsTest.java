package app.graph2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class GraphsTest {

  /** r -> a, r -> b, a -> c: returns r, a, b, c. */
  private static Node2[] tree(Graph g) {
    Node2[] v = {g.createNode(), g.createNode(), g.createNode(), g.createNode()};
    g.createEdge(v[0], v[1]);
    g.createEdge(v[0], v[2]);
    g.createEdge(v[1], v[3]);
    return v;
  }

  @Test
  void rootedTreeWalks() {
    Graph g = new Graph();
    Node2[] v = tree(g);
    assertTrue(Graphs.isTree(g));
    assertSame(v[0], Graphs.findRoot(g));
    // The root's edges include every edge below it, not only its two out-edges.
    assertEquals(3, Graphs.edgesOf(g, v[0]).size());
    // the whole tree hangs from its root; taken backwards, no tree points to a root
    NodeList2[] trees = Graphs.getLayers(g);
    assertEquals(1, trees.length);
    assertSame(v[0], trees[0].first());
    assertEquals(4, trees[0].size());
    assertEquals(0, Graphs.getLayersMirrored(g).length);
    // The one tree holds all three edges.
    assertEquals(3, Graphs.getLayerEdges(g, trees)[0].size());
    NodeMap sizes = g.createNodeMap();
    // Each node gets its subtree size: r counts all 4 nodes, a counts itself and c.
    Graphs.computeWeights(g, sizes);
    assertEquals(4, sizes.readInt(v[0]));
    assertEquals(2, sizes.readInt(v[1]));
    NodeMap heights = g.createNodeMap();
    // Heights: r is two edges above the leaf c; the leaf b gets 0.
    Graphs.registerNodeMap(g, heights);
    assertEquals(2, heights.readInt(v[0]));
    assertEquals(0, heights.readInt(v[2]));
  }

  @Test
  void treesHangFromTheNodeThatLeadsIntoThem() {
    Graph g = new Graph();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 t = g.createNode();
    Node2 u = g.createNode();
    Node2 w = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, a);
    g.createEdge(a, t);
    g.createEdge(t, u);
    g.createEdge(w, b);
    // a -> t -> u hangs from a; w -> b points to the cycle, so it hangs from b taken backwards
    NodeList2[] trees = Graphs.getLayers(g);
    assertEquals(1, trees.length);
    // The list starts at the node on the cycle, and the cycle edge a <-> b is not part of the
    // tree.
    assertEquals(Arrays.asList(a, t, u), Arrays.asList(trees[0].toNodeArray()));
    NodeList2[] backwards = Graphs.getLayersMirrored(g);
    assertEquals(1, backwards.length);
    assertEquals(Arrays.asList(b, w), Arrays.asList(backwards[0].toNodeArray()));
    // Only w -> b belongs to the backwards tree.
    assertEquals(1, Graphs.getLayerEdges(g, backwards)[0].size());
  }

  @Test
  void treeTestsRejectWhatIsNoTree() {
    Graph g = new Graph();
    Node2[] v = tree(g);
    Edge back = g.createEdge(v[3], v[2]);
    // c now has two parents: no tree, no forest, and undirected a cycle.
    assertFalse(Graphs.isTree(g));
    assertFalse(Graphs.isForest(g));
    assertFalse(Graphs.isTreeLike(g));
    g.removeEdge(back);
    // With back gone, the last edge is a -> c.
    g.reverseEdge(g.lastEdge());
    // c -> a: a has two parents, still a tree when directions are dropped.
    assertFalse(Graphs.isTree(g));
    assertTrue(Graphs.isTreeLike(g));
    ElementSet reversed = Graphs.directTree(g, v[0]);
    // Only c -> a has to be turned to point away from r.
    assertEquals(1, reversed.size());
    assertTrue(Graphs.isTree(g));
  }

  @Test
  void ringsChainsAndRegularity() {
    Graph g = new Graph();
    Node2[] v = {g.createNode(), g.createNode(), g.createNode(), g.createNode(), g.createNode()};
    g.createEdge(v[0], v[1]);
    g.createEdge(v[1], v[2]);
    g.createEdge(v[2], v[0]);
    // v[3] and v[4] have no edges yet, and the result is false.
    assertFalse(Graphs.isRingGraph(g));
    g.createEdge(v[2], v[3]);
    g.createEdge(v[3], v[4]);
    // A triangle with a tail of two nodes.
    assertEquals(1, Graphs.closedRings(g).length);
    assertEquals(3, Graphs.closedRings(g)[0].size());
    // The tail 3-4 is one chain of two nodes; v[2] counts as part of the ring.
    NodeList2[] chains = Graphs.openRings(g);
    assertEquals(1, chains.length);
    assertEquals(2, chains[0].size());
    assertFalse(Graphs.isChain(g));
    assertTrue(Graphs.isSimple(g));
    // A second edge between v[0] and v[1], in the other direction, makes the graph no longer
    // simple.
    g.createEdge(v[1], v[0]);
    assertFalse(Graphs.isSimple(g));
    // A graph with no nodes passes for any k.
    assertTrue(Graphs.isKRegular(new Graph(), 3));
    assertFalse(Graphs.checkBalancedGraph(g, false));
  }

  @Test
  void componentsFollowOnlyTheEdgesTheFilterAccepts() {
    Graph g = new Graph();
    Node2[] v = tree(g);
    Edge cut = v[0].firstOutEdge();
    NodeList2[] parts = Graphs.connectedComponents(g, new DefaultReader() {
      @Override
      public boolean readBoolean(Object e) {
        // Every edge but r -> a is followed.
        return e != cut;
      }
    });
    // Without r -> a: {r, b} and {a, c}.
    assertEquals(2, parts.length);
    // Without a filter every edge counts, and the tree is one piece.
    assertEquals(1, Graphs.connectedComponents(g).length);
    ElementSet[] edges = Graphs.componentEdges(g, parts);
    // Each component holds the edges leaving its nodes, the filtered one included.
    assertEquals(3, edges[0].size() + edges[1].size());
  }
}
