/*
 * Checks that RouterScopeFilter picks edges by the routing scope byte it is built with. Its second
 * argument reads nodes and its third reads edges. Edges at affected nodes pass when either end is
 * accepted. Affected edges pass when the edge reader accepts them. All edges ignores both readers.
 * A byte that matches no scope makes readBoolean throw IllegalStateException.
 */
package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.bus.routing.RoutingScope;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.Reader;

import org.junit.jupiter.api.Test;

class RouterScopeFilterTest {

  /**
   * A reader that is true for exactly one object, compared by identity, so an equal but distinct
   * object is rejected.
   */
  private static Reader only(Object accepted) {
    return new DefaultReader() {
      @Override
      public boolean readBoolean(Object item) {
        return item == accepted;
      }
    };
  }

  @Test
  void eachScopeSelectsItsEdges() {
    Graph g = new Graph();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    Edge ab = g.createEdge(a, b);
    Edge bc = g.createEdge(b, c);

    // With only b accepted, ab passes through its target and bc through its source, so one
    // matching end is enough.
    RouterScopeFilter atNodes = new RouterScopeFilter(
        (byte) RoutingScope.ROUTE_EDGES_AT_AFFECTED_NODES.getValue(), only(b), null);
    assertTrue(atNodes.readBoolean(ab), "target accepted");
    assertTrue(atNodes.readBoolean(bc), "source accepted");
    RouterScopeFilter atA = new RouterScopeFilter(
        (byte) RoutingScope.ROUTE_EDGES_AT_AFFECTED_NODES.getValue(), only(a), null);
    // bc touches only b and c, so with a accepted it has no matching end and is rejected.
    assertFalse(atA.readBoolean(bc));

    RouterScopeFilter affected = new RouterScopeFilter(
        (byte) RoutingScope.ROUTE_AFFECTED_EDGES.getValue(), null, only(bc));
    assertFalse(affected.readBoolean(ab));
    assertTrue(affected.readBoolean(bc));

    // Both readers accept only c, yet ab (a to b) passes, so this scope never consults them.
    assertTrue(new RouterScopeFilter((byte) RoutingScope.ROUTE_ALL_EDGES.getValue(), only(c), only(c))
        .readBoolean(ab));
    // 99 matches no RoutingScope value, and the failure comes on reading, not on construction.
    assertThrows(IllegalStateException.class, () -> new RouterScopeFilter((byte) 99, null, null).readBoolean(ab));
  }
}
