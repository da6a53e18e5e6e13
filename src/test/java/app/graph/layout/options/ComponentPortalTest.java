package app.graph.layout.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class ComponentPortalTest {

  @Test
  void laysTheTreeOutBelowTheRootItsModePicksAndKeepsTheEdges() {
    // the path a - b - c - d, its edges b -> a, b -> c, d -> c
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    Node2 d = g.createNode();
    // Every node gets a height, so the spacing check below has fixed numbers.
    for (Node2 v : g.getNodeArray()) {
      g.setSize(v, 30, 30);
    }
    // The edges point both ways along the path; the source checks after the layout show that no
    // reversal made for the tree is left behind.
    Edge ba = g.createEdge(b, a);
    g.createEdge(b, c);
    Edge dc = g.createEdge(d, c);
    ComponentPortal portal = new ComponentPortal();
    portal.setRootMode(RootMode.CENTER_ROOT);
    portal.setVerticalSpacing(20);
    portal.layout(g);
    // b and c are its centers; b comes first and is the root
    assertTrue(g.getY(a) >= g.getY(b) + g.getHeight(b) + 20 - 1e-9);
    assertTrue(g.getY(d) > g.getY(c));
    assertSame(b, ba.source());
    assertSame(d, dc.source());
    // Three edges before and after, so no helper edge remains.
    assertEquals(3, g.edgeCount());

    // the selected root: d, read through PORTAL_KEY
    g.addDataProvider(ComponentPortal.PORTAL_KEY, new DefaultReader() {
      @Override
      public boolean readBoolean(Object node) {
        return node == d;
      }
    });
    // c -> a closes the cycle a b c, so one of its edges has to stay off the spanning tree.
    Edge ca = g.createEdge(c, a);
    portal.setRootMode(RootMode.SELECTED_ROOT);
    portal.layout(g);
    assertTrue(g.getY(c) > g.getY(d));
    // Which of a and b hangs below c depends on the edge that was left off, so either is accepted.
    assertTrue(g.getY(b) > g.getY(c) || g.getY(a) > g.getY(c));
    // the edge off the spanning tree is back, as it was
    assertEquals(4, g.edgeCount());
    assertSame(c, ca.source());

    // the weighted center of a star with a longer arm is its hub
    LayeredGraphImpl star = new LayeredGraphImpl();
    Node2 hub = star.createNode();
    Node2 arm = star.createNode();
    star.createEdge(arm, hub);
    star.createEdge(star.createNode(), arm);
    star.createEdge(hub, star.createNode());
    star.createEdge(hub, star.createNode());
    for (Node2 v : star.getNodeArray()) {
      star.setSize(v, 30, 30);
    }
    portal.setRootMode(RootMode.WEIGHTED_CENTER_ROOT);
    portal.layout(star);
    for (Node2 v : star.getNodeArray()) {
      // Every node other than the hub lies strictly below it.
      assertTrue(v == hub || star.getY(v) > star.getY(hub));
    }
  }
}
