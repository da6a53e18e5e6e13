/*
 * Runs EdgeRouter7 on small graphs after Core.containsPath and checks the orthogonal shapes it
 * leaves in the LayoutContext. route() builds a fresh diagram, context and router for each graph
 * and switches the three optional passes together. sidesOfFace gathers the orientations spelled by
 * the shape strings around one face. assertValid checks the angle sums and that normalizing a
 * shape keeps its reverse's shape. The tests compare the router's cost, the sides of a face,
 * validity and whether the cost repeats.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Graph;
import app.graph2.Node2;
import java.util.EnumSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

class EdgeRouter7Test {

  private Diagram d;
  private LayoutContext ctx;
  private EdgeRouter7 router;

  /** Embeds the graph of n nodes and edges and gives it its shapes, the optional passes on or off. */
  private void route(int n, int[][] edges, boolean passes) {
    Graph g = new Graph();
    Node2[] v = new Node2[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
    }
    for (int[] e : edges) {
      g.createEdge(v[e[0]], v[e[1]]);
    }
    d = new Diagram(g);
    new Core().containsPath(d);
    ctx = new LayoutContext(d);
    router = new EdgeRouter7();
    // The budget check, refinement and fast path are all on or all off; no test mixes them.
    router.setCheckBudget(passes);
    router.setRefine(passes);
    router.setFastPath(passes);
    router.setContext(ctx);
    router.route();
  }

  /** The sides of the face left of the edge, from its edges' segments. */
  private Set<NodeOrientation> sidesOfFace(Edge e) {
    Set<NodeOrientation> sides = EnumSet.noneOf(NodeOrientation.class);
    for (EdgeIterator it = d.getFace(e).edges(); it.ok(); it.next()) {
      // Each character of a shape string names one orientation through fromChar.
      for (char c : ctx.getShape(it.edge()).toCharArray()) {
        sides.add(NodeOrientation.fromChar(c));
      }
    }
    return sides;
  }

  @Test
  void aFourCycleBecomesARectangleAndATriangleTakesOneBend() {
    route(4, new int[][] {{0, 1}, {1, 2}, {2, 3}, {3, 0}}, false);
    assertEquals(0, router.getCost());
    // A rectangle's face uses all four sides, and cost 0 matches its having no bends.
    assertEquals(4, sidesOfFace(d.getGraph().firstEdge()).size());

    route(3, new int[][] {{0, 1}, {1, 2}, {2, 0}}, false);
    // A triangle takes one bend to close into four sides, so its cost is 1.
    assertEquals(1, router.getCost());
    assertEquals(4, sidesOfFace(d.getGraph().firstEdge()).size());
  }

  /** Each node's corners make a full turn, every edge is oriented, twins agree. */
  private void assertValid() {
    for (Node2 v : d.getGraph().getNodeArray()) {
      int turn = 0;
      for (EdgeIterator it = v.outEdges(); it.ok(); it.next()) {
        assertNotNull(ctx.orientationOf(it.edge()));
        turn += ctx.getAngle(it.edge());
      }
      // Angles at a node are counted in units where four make a full turn.
      assertEquals(4, turn);
    }
    for (Edge e : d.getGraph().getEdgeArray()) {
      String back = ctx.getShape(d.getReverse(e));
      // The reverse's shape is read before and after normalizeShape(e), so the check catches a
      // normalization that disturbs the twin.
      ctx.normalizeShape(e);
      assertEquals(back, ctx.getShape(d.getReverse(e)));
    }
  }

  @Test
  void theOptionalPassesKeepTheShapesOfAGridOfATreeHangingFromACycleAndOfAPathValid() {
    route(9, new int[][] {{0, 1}, {1, 2}, {3, 4}, {4, 5}, {6, 7}, {7, 8}, {0, 3}, {3, 6}, {1, 4}, {4, 7}, {2, 5}, {5, 8}}, true);
    assertValid();
    // Nodes 5 to 8 form a cycle, and nodes 0 to 4 a tree hanging from it through the edge 2-5.
    route(9, new int[][] {{8, 5}, {5, 6}, {6, 7}, {7, 8}, {0, 4}, {4, 1}, {4, 2}, {1, 3}, {2, 5}}, true);
    assertValid();
    route(3, new int[][] {{0, 1}, {1, 2}}, true);
    assertValid();
  }

  @Test
  void routingK4AgainGivesTheSameShapeCost() {
    route(4, new int[][] {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {0, 2}, {1, 3}}, false);
    int cost = router.getCost();
    // Routing again with the same context and router is expected to repeat the cost.
    router.route();
    assertEquals(cost, router.getCost());
  }
}
