/*
 * Builds two small graphs with 30 by 30 nodes, runs the three layout phases in order, and checks
 * the result on the input graph. The planarizer fills a Diagram. The orthogonalizer and compaction
 * share one LayoutContext built from that diagram, and the planarizer's finish call comes last.
 * After that, each node center x must be a multiple of the 25 spacing, no two node boxes may
 * overlap, and every edge route must have only horizontal or vertical segments.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.LayeredGraphImpl;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The orthogonal layout engine's phases as it joins them: planarize, orthogonalize, compact. */
class OrthogonalPhasesTest {

  @Test
  void aPlanarAndANonPlanarGraphGetGridPlacesAndAxisParallelRoutes() {
    // a square with a chord and a pendant node, and K3,3 (one crossing)
    layOutAndCheck(5, new int[][] {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {0, 2}, {3, 4}});
    layOutAndCheck(6, new int[][] {{0, 3}, {0, 4}, {0, 5}, {1, 3}, {1, 4}, {1, 5}, {2, 3}, {2, 4}, {2, 5}});
  }

  /**
   * n is the node count, and each pair in edges holds source and target indices into the nodes in
   * creation order.
   */
  private static void layOutAndCheck(int n, int[][] edges) {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] v = new Node2[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    for (int[] e : edges) {
      g.createEdge(v[e[0]], v[e[1]]);
    }
    Diagram diagram = new Diagram(g);
    Optimizer planarizer = new Optimizer();
    planarizer.setDiagram(diagram);
    planarizer.run();
    LayoutContext context = new LayoutContext(diagram);
    EdgeRouter7 orthogonalizer = new EdgeRouter7();
    orthogonalizer.setContext(context);
    orthogonalizer.run();
    LayoutPhase compaction = new LayoutPhase();
    compaction.setSpacing(25);
    compaction.setContext(context);
    compaction.run();
    // finish is called only after compaction has run, and the counts and coordinates below are
    // read after it.
    planarizer.finish();

    // the graph is the input again
    assertEquals(n, g.nodeCount());
    assertEquals(edges.length, g.edgeCount());
    for (Node2 a : g.getNodeArray()) {
      // A remainder of zero within 1e-9 means x lies on the spacing grid, so 75 passes and 80
      // fails with remainder 5; only x is checked.
      assertEquals(0, g.getCenterX(a) % 25, 1e-9);
      for (Node2 b : g.getNodeArray()) {
        // Distinct nodes pass if their centers are at least 30 apart, the node size, on either
        // axis, so boxes may touch but not overlap.
        assertTrue(a == b || Math.abs(g.getCenterX(a) - g.getCenterX(b)) >= 30
            || Math.abs(g.getCenterY(a) - g.getCenterY(b)) >= 30, "nodes overlap");
      }
    }
    for (Edge e : g.getEdgeArray()) {
      List<Point> route = new ArrayList<>();
      route.add(g.getCenter(e.source()));
      for (Point p : g.getBendPointList(e).toArray()) {
        route.add(p);
      }
      route.add(g.getCenter(e.target()));
      // Each consecutive pair of route points is one segment, and the two points must share x or
      // y.
      for (int i = 1; i < route.size(); i++) {
        Point p = route.get(i - 1);
        Point q = route.get(i);
        assertTrue(p.getX() == q.getX() || p.getY() == q.getY(), "segment " + p + " " + q + " of " + e);
      }
    }
  }
}
