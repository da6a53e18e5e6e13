/*
 * Routes flow from s to t in a four-node network with three paths costing 1+1, 3+0 and 5, each
 * edge carrying a PathBundle. route returns the total cost and writes each edge's units into flow.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.Graph;
import app.graph2.Node2;
import java.util.ArrayList;
import org.junit.jupiter.api.Test;

class MinCostFlowSolverTest {

  /**
   * Field initializers run in textual order, so g, the maps and paths exist before the arc calls
   * below use them.
   */
  private final Graph g = new Graph();
  private final EdgeMap cost = g.createEdgeMap();
  private final EdgeMap flow = g.createEdgeMap();
  private final ArrayList paths = new ArrayList();
  private final Node2 s = g.createNode();
  private final Node2 a = g.createNode();
  private final Node2 b = g.createNode();
  private final Node2 t = g.createNode();
  private final Edge sa = arc(s, a, 1);
  private final Edge at = arc(a, t, 1);
  private final Edge sb = arc(s, b, 3);
  private final Edge bt = arc(b, t, 0);
  private final Edge st = arc(s, t, 5);

  /**
   * Adds an edge with its unit cost and a LEVEL_ONE PathBundle, in the same order as the edge
   * list.
   */
  private Edge arc(Node2 from, Node2 to, int unitCost) {
    Edge e = g.createEdge(from, to);
    cost.set(e, unitCost);
    paths.add(new PathBundle(e, PathBundle.LEVEL_ONE));
    return e;
  }

  private int route(EdgeRouter router, int supply) {
    return router.route(g, s, t, cost, flow, supply, paths, new ArrayList(),
        g.createEdgeMap(), g.createEdgeMap());
  }

  @Test
  void routesTheSupplyOverTheCheapestPaths() {
    // Two units: one via a at 1+1=2 and one via b at 3+0=3, total 5; the third unit adds the
    // direct edge at 5 for 10.
    assertEquals(5, route(new MinCostFlowSolver(), 2));
    assertEquals(1, flow.readInt(sa));
    assertEquals(1, flow.readInt(at));
    assertEquals(1, flow.readInt(sb));
    assertEquals(1, flow.readInt(bt));
    assertEquals(0, flow.readInt(st));
    assertEquals(10, route(new MinCostFlowSolver(), 3), "the third unit takes the direct edge");
  }

  @Test
  void fallbackRoutesOverThePathCapacitiesAndRejectsTooMuchSupply() {
    assertEquals(5, route(new FallbackSolver(), 2));
    assertEquals(1, flow.readInt(sb));
    assertEquals(0, flow.readInt(st));
    // three units fill every path; a fourth reaches the fallback, which finds no feasible flow
    assertThrows(RuntimeException.class, () -> route(new MinCostFlowSolver(), 4));
    // The failing route leaves the graph with its five edges.
    assertEquals(5, g.edgeCount());
  }
}
