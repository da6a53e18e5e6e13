package app.graph.layout.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.Node2;
import app.layout.LayeredGraphImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TreeLayoutAlgorithmTest {

  private static Node2 node(LayeredGraphImpl g) {
    Node2 n = g.createNode();
    g.setSize(n, 30, 30);
    return n;
  }

  @Test
  void aTreeWithASelfLoopGetsTheCoreLayoutAndTheLoopIsRoutedAfter() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = node(g);
    Node2 a = node(g);
    Node2 b = node(g);
    g.createEdge(root, a);
    g.createEdge(root, b);
    // The self loop makes the graph no tree.
    Edge loop = g.createEdge(a, a);
    new TreeLayoutAlgorithm(new Layout()).layout(g);
    assertTrue(g.getY(a) > g.getY(root));
    assertTrue(g.getY(b) > g.getY(root));
    // the loop was hidden for the core layout and is back, with its own bends
    assertEquals(3, g.edgeCount());
    // The loop has at least one point of its own.
    assertTrue(g.getPointList(loop).getCount() > 0);
  }

  @Test
  void aTreeHangingOffACycleIsLaidOutAloneByTheCoreLayout() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    // n[0] is s, n[1] a, n[2] b, n[3] c, n[4] t1, n[5] t2, n[6] t3.
    Node2[] n = new Node2[7];
    for (int i = 0; i < n.length; i++) {
      n[i] = node(g);
    }
    // s -> a, a cycle a b c, and the tree t1 (t2, t3) hanging from a
    g.createEdge(n[0], n[1]);
    g.createEdge(n[1], n[2]);
    g.createEdge(n[2], n[3]);
    g.createEdge(n[3], n[1]);
    g.createEdge(n[1], n[4]);
    g.createEdge(n[4], n[5]);
    g.createEdge(n[4], n[6]);
    // Records the node count of every graph handed to the core layout.
    List<Integer> seen = new ArrayList<>();
    TreeLayoutAlgorithm algorithm = new TreeLayoutAlgorithm(graph -> {
      seen.add(graph.nodeCount());
      new Layout().layout(graph);
    });
    algorithm.setParent(new ComponentPortal());
    algorithm.layout(g);
    // the core layout sees a and its tree only; the virtual node is gone, the rest is back
    assertEquals(Arrays.asList(4), seen);
    assertEquals(7, g.nodeCount());
    // Seven nodes and seven edges, as created.
    assertEquals(7, g.edgeCount());
    // t2 and t3 are siblings and share a top.
    assertEquals(g.getY(n[5]), g.getY(n[6]));
  }
}
