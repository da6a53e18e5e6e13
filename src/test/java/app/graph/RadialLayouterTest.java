/*
 * Checks RadialLayouter and the cycle-following node order from GraphMatcher. Layouts put every
 * node on one circle around the origin, whose radius is read back with getRadius; the tests cover
 * the adaptive radius, a fixed radius with vertical mirroring, ordering by angle around the nodes'
 * center, and a second layout with clustering on. The order tests check that neighbours in the
 * order are joined by an edge and that edge counts are the same afterwards.
 */
package app.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Node2;
import app.graph2.NodeList2;
import app.layout.LayeredGraphImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class RadialLayouterTest {

  /**
   * A wheel: one hub with a spoke to each of n rim nodes, and the rim nodes chained into a cycle,
   * so it has n + 1 nodes and 2n edges. For n = 0 prev stays null at the closing edge.
   */
  private static LayeredGraphImpl wheel(int n) {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 hub = g.createNode();
    g.setSize(hub, 30, 30);
    Node2 first = null, prev = null;
    for (int i = 0; i < n; i++) {
      Node2 v = g.createNode();
      g.setSize(v, 30, 30);
      g.createEdge(hub, v);
      if (prev != null) {
        g.createEdge(prev, v);
      } else {
        first = v;
      }
      prev = v;
    }
    // Closes the rim by joining the last rim node back to the first.
    g.createEdge(prev, first);
    return g;
  }

  @Test
  void placesEveryNodeOnOneCircleWithoutOverlaps() {
    LayeredGraphImpl g = wheel(7);
    RadialLayouter layouter = new RadialLayouter();
    layouter.layout(g);
    double r = layouter.getRadius();
    assertTrue(r > 0);
    Node2[] nodes = g.getNodeArray();
    for (Node2 v : nodes) {
      // Every node, the hub included, must lie on the one circle around the origin, within 1e-6.
      assertEquals(r, Math.hypot(g.getCenterX(v), g.getCenterY(v)), 1e-6);
    }
    for (int i = 0; i < nodes.length; i++) {
      for (int j = i + 1; j < nodes.length; j++) {
        // Centers at least 30 apart, the width of a node, so no two 30 by 30 boxes can share a
        // center.
        assertTrue(Math.hypot(g.getCenterX(nodes[i]) - g.getCenterX(nodes[j]),
            g.getCenterY(nodes[i]) - g.getCenterY(nodes[j])) >= 30);
      }
    }
  }

  @Test
  void defaultSequenceFollowsACycleAndLeavesTheGraphAsItWas() {
    // A permutation of 0..7; joining each entry to the next, wrapping around, makes one directed
    // 8-cycle whose order differs from creation order.
    int[] ring = {3, 6, 0, 7, 2, 5, 1, 4};
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] v = new Node2[ring.length];
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
    }
    for (int i = 0; i < ring.length; i++) {
      g.createEdge(v[ring[i]], v[ring[(i + 1) % ring.length]]);
    }
    List<Object> order = new ArrayList<Object>(new NodeList2(new GraphMatcher().cursorOf(g)));
    // Eight distinct entries, so each node appears exactly once.
    assertEquals(8, new HashSet<Object>(order).size());
    // neighbours on the circle are neighbours in the graph: no edge crosses the circle
    for (int i = 0; i < order.size(); i++) {
      Node2 a = (Node2) order.get(i);
      Node2 b = (Node2) order.get((i + 1) % order.size());
      // Either direction counts, because the ring's edges point only one way around.
      assertTrue(a.edgeTo(b) != null || b.edgeTo(a) != null);
    }
    // Still eight edges, so whatever the cursor adds while ordering is gone again.
    assertEquals(8, g.edgeCount());

    // two components and an isolated node: the edges joining them are removed again
    LayeredGraphImpl h = new LayeredGraphImpl();
    // A triangle on w0..w2, a path w3 to w4 to w5, and w6 with no edges.
    Node2[] w = new Node2[7];
    for (int i = 0; i < w.length; i++) {
      w[i] = h.createNode();
    }
    h.createEdge(w[0], w[1]);
    h.createEdge(w[1], w[2]);
    h.createEdge(w[2], w[0]);
    h.createEdge(w[3], w[4]);
    h.createEdge(w[4], w[5]);
    assertEquals(7, new HashSet<Object>(new NodeList2(new GraphMatcher().cursorOf(h))).size());
    // Five edges, the ones created above and nothing more.
    assertEquals(5, h.edgeCount());
  }

  @Test
  void fixedRadiusPlacesAtEqualStepsAndMirroringFlipsTheCircle() {
    // wheel(3) gives four nodes, so equal steps are 90 degrees apart.
    LayeredGraphImpl g = wheel(3);
    RadialLayouter layouter = new RadialLayouter();
    layouter.setAdaptiveRadius(false);
    layouter.setFixedRadius(100);
    layouter.layout(g);
    Node2[] nodes = g.getNodeArray();
    double[] y = new double[nodes.length];
    double sumX = 0;
    for (int i = 0; i < nodes.length; i++) {
      assertEquals(100, Math.hypot(g.getCenterX(nodes[i]), g.getCenterY(nodes[i])), 1e-6);
      y[i] = g.getCenterY(nodes[i]);
      sumX += g.getCenterX(nodes[i]);
    }
    // Four points at 90-degree steps on a circle around the origin have x values that cancel,
    // whatever the starting angle.
    assertEquals(0, sumX, 1e-6);
    layouter.setVerticalMirroring(true);
    layouter.layout(g);
    for (int i = 0; i < nodes.length; i++) {
      // With vertical mirroring the same layout comes out with every y negated.
      assertEquals(-y[i], g.getCenterY(nodes[i]), 1e-6);
    }
  }

  @Test
  void sortByAngleKeepsTheNodesInTheirAngularOrderAroundTheCenter() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    // Offsets from (500, 500) at 0, 90, 180, 270, 45 and 225 degrees; they sum to zero, so (500,
    // 500) is also their mean.
    double[][] at = {{100, 0}, {0, 100}, {-100, 0}, {0, -100}, {70, 70}, {-70, -70}};
    Node2[] v = new Node2[at.length];
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 10, 10);
      g.setCenter(v[i], at[i][0] + 500, at[i][1] + 500);
    }
    RadialLayouter layouter = new RadialLayouter();
    layouter.setSortByAngle(true);
    layouter.layout(g);
    List<Object> order = new ArrayList<Object>(layouter.getNodeList());
    // Ascending angle: v0 at 0, v4 at 45, v1 at 90, v2 at 180, v5 at 225 and v3 at 270 degrees.
    assertEquals(List.of(v[0], v[4], v[1], v[2], v[5], v[3]), order);
  }

  @Test
  void withClusteringASecondGraphIsLaidOutItself() {
    RadialLayouter layouter = new RadialLayouter();
    layouter.setUseClustering(true);
    // A first layout on a different graph, so the second must not reuse its node list or radius.
    layouter.layout(wheel(7));
    LayeredGraphImpl g = wheel(5);
    layouter.layout(g);
    assertEquals(new HashSet<Object>(List.of(g.getNodeArray())), new HashSet<Object>(layouter.getNodeList()));
    for (Node2 v : g.getNodeArray()) {
      assertEquals(layouter.getRadius(), Math.hypot(g.getCenterX(v), g.getCenterY(v)), 1e-6);
    }
  }
}
