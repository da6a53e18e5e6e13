/*
 * Checks that an edge picked by a selection reader is routed as a bundle along a tree instead of
 * straight between its ends. A root, two inner nodes and four leaves form a tree at fixed centers,
 * and one extra edge joins the two outermost leaves. After layout, the helper nodes the bundler
 * adds must be gone, the route must still end at the two leaf centers, and some point of it must
 * lie above the row of inner nodes.
 */
package app.graph.layout.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Accessors;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.Keys;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class EdgeBundlerTest {

  @Test
  void aSelectedEdgeIsBundledAlongTheTreeThroughTheCommonAncestor() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = g.createNode();
    g.setCenter(root, 0, 0);
    Node2[] inner = {g.createNode(), g.createNode()};
    g.setCenter(inner[0], -100, 100);
    g.setCenter(inner[1], 100, 100);
    Node2[] leaves = new Node2[4];
    for (int i = 0; i < leaves.length; i++) {
      leaves[i] = g.createNode();
      // Leaves sit at x = -150, -50, 50 and 150, and i / 2 hangs leaves 0 and 1 under inner[0] and
      // leaves 2 and 3 under inner[1].
      g.setCenter(leaves[i], -150 + 100 * i, 200);
      g.createEdge(inner[i / 2], leaves[i]);
    }
    g.createEdge(root, inner[0]);
    g.createEdge(root, inner[1]);
    // The ends hang under different inner nodes, so their only common ancestor is the root.
    final Edge bundled = g.createEdge(leaves[0], leaves[3]);
    EdgeBundler bundler = new EdgeBundler();
    bundler.setSelectionProvider(new DefaultReader() {
      @Override
      public boolean readBoolean(Object edge) {
        return edge == bundled;
      }
    });
    // The constant accessor gives every edge the same bundling settings.
    g.addDataProvider(EdgeBundler.EDGE_BUNDLING_KEY, Accessors.constant(new Keys(0.9, 0.5)));
    bundler.layout(g);

    // the helper nodes are gone again
    assertEquals(7, g.nodeCount());
    // Six tree edges plus the bundled one.
    assertEquals(7, g.edgeCount());
    Point[] route = g.getRoute(bundled).toArray();
    assertEquals(new Point(-150, 200), route[0]);
    assertEquals(new Point(150, 200), route[route.length - 1]);
    // Starting from Double.MAX_VALUE lets the first point set the minimum; a smaller y is higher
    // up.
    double highest = Double.MAX_VALUE;
    for (Point p : route) {
      highest = Math.min(highest, p.getY());
    }
    // the route climbs toward the root instead of running straight between the leaves
    assertTrue(highest < 100, "highest point " + highest);
  }
}
