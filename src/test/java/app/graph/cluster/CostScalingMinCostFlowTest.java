/*
 * Tests CostScalingMinCostFlow and MaxFlowSolver.evaluate on one four-node network, s, a, b and t,
 * with capacity and cost per arc. Field initializers run in order, so the graph and its maps exist
 * before the arcs are added. Each solver fills the flow and potential maps and returns the total
 * cost. assertOptimal checks, through the potentials, that no arc could still carry flow more
 * cheaply. Other tests cover zero costs, lower bounds with a negative cost, the optional cycle
 * check and infeasible input.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.Graph;
import app.graph2.LayoutException;
import app.graph2.MaxFlowSolver;
import app.graph2.Node2;
import app.graph2.NodeMap;
import org.junit.jupiter.api.Test;

class CostScalingMinCostFlowTest {

  private final Graph g = new Graph();
  private final EdgeMap upper = g.createEdgeMap();
  private final EdgeMap cost = g.createEdgeMap();
  private final NodeMap supply = g.createNodeMap();
  private final EdgeMap flow = g.createEdgeMap();
  private final NodeMap potentials = g.createNodeMap();
  private final Node2 s = g.createNode();
  private final Node2 a = g.createNode();
  private final Node2 b = g.createNode();
  private final Node2 t = g.createNode();
  /**
   * Arcs as capacity/cost: s to a 2/1, s to b 2/2, a to t 1/1, b to t 3/1, a to b 1/0.
   */
  private final Edge sa = arc(s, a, 2, 1);
  private final Edge sb = arc(s, b, 2, 2);
  private final Edge at = arc(a, t, 1, 1);
  private final Edge bt = arc(b, t, 3, 1);
  private final Edge ab = arc(a, b, 1, 0);

  private Edge arc(Node2 from, Node2 to, int capacity, int unitCost) {
    Edge e = g.createEdge(from, to);
    upper.set(e, capacity);
    cost.set(e, unitCost);
    return e;
  }

  private void assertOptimal() {
    // reduced cost cost + p(source) - p(target): >= 0 where flow can grow, <= 0 where it can shrink
    for (Edge e : g.getEdges()) {
      // Potentials are read for each arc's ends, so the map must hold one for every node.
      int reduced = cost.readInt(e) + potentials.readInt(e.getSource()) - potentials.readInt(e.getTarget());
      if (flow.readInt(e) < upper.readInt(e)) assertTrue(reduced >= 0, "reduced cost of a free arc");
      if (flow.readInt(e) > 0) assertTrue(reduced <= 0, "reduced cost of a used arc");
    }
  }

  @Test
  void sendsTheSuppliesWhenNoArcCostsAnything() {
    for (Edge e : g.getEdges()) {
      cost.set(e, 0);
    }
    supply.set(s, 3);
    supply.set(t, -3);
    // With all costs zero, any feasible flow has total 0; only the amount reaching t is checked.
    assertEquals(0, new CostScalingMinCostFlow().solve(g, null, upper, cost, supply, flow, potentials));
    assertEquals(3, flow.readInt(at) + flow.readInt(bt));
  }

  @Test
  void sendsTheSuppliesAtMinimumCost() {
    supply.set(s, 3);
    supply.set(t, -3);
    int total = new CostScalingMinCostFlow().solve(g, null, upper, cost, supply, flow, potentials);
    // Paths cost s-a-t 2, s-a-b-t 2 and s-b-t 3. s-a carries 2, one unit on each cheap path, and
    // the third unit takes s-b-t: 2 + 2 + 1 + 0 + 2 = 7.
    assertEquals(7, total);
    assertEquals(2, flow.readInt(sa));
    assertEquals(1, flow.readInt(sb));
    assertEquals(1, flow.readInt(at));
    assertEquals(1, flow.readInt(ab));
    assertEquals(2, flow.readInt(bt));
    // Still five edges after solving.
    assertEquals(5, g.edgeCount(), "artificial arcs are removed again");
    assertOptimal();
  }

  @Test
  void maxFlowSolverSendsTheMaximumFlowAtMinimumCost() {
    int total = MaxFlowSolver.evaluate(g, s, t, upper, cost, flow, potentials);
    // Both the arcs out of s (2 + 2) and the arcs into t (1 + 3) limit the flow to 4; s-a 2, s-b
    // 4, a-t 1, a-b 0 and b-t 3 cost 10.
    assertEquals(10, total);
    assertEquals(4, flow.readInt(sa) + flow.readInt(sb));
    assertEquals(3, flow.readInt(bt));
    assertOptimal();
  }

  @Test
  void lowerBoundsAndNegativeCostsAreHonoured() {
    EdgeMap lower = g.createEdgeMap();
    lower.set(sb, 2);
    cost.set(ab, -5);
    supply.set(s, 3);
    supply.set(t, -3);
    int total = new CostScalingMinCostFlow().solve(g, lower, upper, cost, supply, flow, potentials);
    // s->b carries its lower bound 2, the rest goes s->a->b->t over the negative arc
    assertEquals(2, flow.readInt(sb));
    assertEquals(1, flow.readInt(ab));
    assertEquals(0, flow.readInt(at));
    assertEquals(3, flow.readInt(bt));
    // s-b 2×2, s-a 1, a-b -5, b-t 3×1, so the total is 3.
    assertEquals(2 * 2 + 1 - 5 + 3, total);
    // a-b must still point to b after solving.
    assertEquals(b, ab.getTarget(), "flipped arcs are restored");
  }

  @Test
  void theCycleCheckAcceptsAnOptimalFlowThatSitsOnALowerBound() {
    EdgeMap lower = g.createEdgeMap();
    lower.set(sb, 2);
    cost.set(ab, -5);
    supply.set(s, 3);
    supply.set(t, -3);
    CostScalingMinCostFlow solver = new CostScalingMinCostFlow();
    // The same input as the lower-bound test, with the cycle check switched on; the total must be
    // unchanged.
    solver.setCycleCheck(true);
    // s->b cannot give back its lower bound, so no cycle runs over b->s
    assertEquals(2 * 2 + 1 - 5 + 3, solver.solve(g, lower, upper, cost, supply, flow, potentials));
  }

  @Test
  void rejectsBoundsAndSuppliesWithoutFeasibleFlow() {
    EdgeMap lower = g.createEdgeMap();
    // a-t has capacity 1, so a lower bound of 2 cannot be met.
    lower.set(at, 2);
    assertThrows(LayoutException.class,
        () -> new CostScalingMinCostFlow().solve(g, lower, upper, cost, supply, flow, null));
    // 5 units exceed the maximum of 4 that can reach t.
    supply.set(s, 5);
    supply.set(t, -5);
    assertThrows(RuntimeException.class,
        () -> new CostScalingMinCostFlow().solve(g, null, upper, cost, supply, flow, null));
  }
}
