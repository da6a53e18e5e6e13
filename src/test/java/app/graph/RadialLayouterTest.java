package app.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Node2;
import app.layout.LayeredGraphImpl;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RadialLayouterTest {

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
      assertEquals(r, Math.hypot(g.getCenterX(v), g.getCenterY(v)), 1e-6);
    }
    for (int i = 0; i < nodes.length; i++) {
      for (int j = i + 1; j < nodes.length; j++) {
        assertTrue(Math.hypot(g.getCenterX(nodes[i]) - g.getCenterX(nodes[j]),
            g.getCenterY(nodes[i]) - g.getCenterY(nodes[j])) >= 30);
      }
    }
    // the sequencer hands out each node once
    Set<Object> seen = new HashSet<Object>(new app.graph2.NodeList2(new GraphMatcher().cursorOf(g)));
    assertEquals(8, seen.size());
    assertEquals(14, g.edgeCount());
  }

  @Test
  void fixedRadiusPlacesAtEqualStepsAndMirroringFlipsTheCircle() {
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
    assertEquals(0, sumX, 1e-6);
    layouter.setVerticalMirroring(true);
    layouter.layout(g);
    for (int i = 0; i < nodes.length; i++) {
      assertEquals(-y[i], g.getCenterY(nodes[i]), 1e-6);
    }
    assertThrows(IllegalArgumentException.class, () -> layouter.setFixedRadius(-1));
    assertThrows(IllegalArgumentException.class, () -> layouter.setMinNodeDistance(-1));
  }
}
