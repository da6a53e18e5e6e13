/*
 * Inserts a new s -> t edge into an upward-embedded diagram whose edges have reverse twins, either
 * through the router or straight through the planarization network. The tests check the router's
 * result size, the segment count, planarity and the cost each network edge gets.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Node2;
import org.junit.jupiter.api.Test;

/** The edge insertion through the planarization network of an upward embedding. */
class EdgeRouter4Test {

  /**
   * Sets each original edge to level FIRST and its twin to SECOND, and fixes the first outgoing
   * edge of s. It then adds s -> t and routes it with fresh edge maps as start and end ports.
   */
  private static ElementSet route(Graph g, Diagram diagram, Node2 s, Node2 t) {
    CrossingMinimizer levels = new CrossingMinimizer(diagram);
    for (Edge e : g.getEdgeArray()) {
      // Twins are skipped here and set through their original, so each pair is assigned once.
      if (!diagram.isReversed(e)) {
        levels.setLevel(e, CrossingMinimizer.FIRST);
        levels.setLevel(diagram.getReverse(e), CrossingMinimizer.SECOND);
      }
    }
    levels.setFirstOutgoing(s, s.firstOutEdge());
    Edge st = g.createEdge(s, t);
    EdgeRouter4 router = new EdgeRouter4(diagram, levels, s, t);
    router.setStartPort(g.createEdgeMap());
    router.setEndPort(g.createEdgeMap());
    return router.route(st, new ElementSet(), new ElementSet());
  }

  @Test
  void anEdgeGoesInThroughTheFaceItsEndsShare() {
    // u -> m -> w, m -> v, u -> v -> w; the twin (m, u) stands between m's outgoing edges, and
    // the network's ranking must leave that cyclic order as it was
    Graph g = new Graph();
    Node2 u = g.createNode(), m = g.createNode(), v = g.createNode(), w = g.createNode();
    g.createEdge(m, w);
    g.createEdge(u, m);
    Diagram diagram = new Diagram(g);
    diagram.createReverseEdges();
    g.createEdge(m, v);
    g.createEdge(u, v);
    g.createEdge(v, w);
    // Twins are made in two rounds, before and after the last three edges, and refresh runs only
    // once all of them exist.
    diagram.createReverseEdges();
    diagram.refresh();

    assertEquals(0, route(g, diagram, u, w).size());
    // After routing, the diagram has four segments and stays planar.
    assertEquals(4, diagram.segments().size());
    assertTrue(diagram.isPlanar());
  }

  @Test
  void crossingAnEdgeCostsByTheTestersAndTheEdgesWeight() {
    Graph g = new Graph();
    Node2 s = g.createNode(), a = g.createNode(), b = g.createNode(), t = g.createNode();
    Edge sa = g.createEdge(s, a), sb = g.createEdge(s, b);
    g.createEdge(a, t);
    g.createEdge(b, t);
    Diagram diagram = new Diagram(g);
    diagram.createReverseEdges();
    diagram.refresh();
    CrossingMinimizer levels = new CrossingMinimizer(diagram);
    for (Edge e : g.getEdgeArray()) {
      levels.setLevel(e, diagram.isReversed(e) ? CrossingMinimizer.SECOND : CrossingMinimizer.FIRST);
    }
    EdgeMap routed = g.createEdgeMap(), preferred = g.createEdgeMap();
    routed.setBoolean(sa, true);
    // The right tester marks sa itself, and the left tester marks the twin of sb.
    preferred.setBoolean(diagram.getReverse(sb), true);
    Planarization network = new Planarization(diagram, levels);
    network.setRightTester(routed);
    network.setLeftTester(preferred);
    // Adding s -> t through the outer face builds the network graph, whose edges map either to the
    // diagram edge they cross or to null.
    network.insertOuterFaceEdges(g.createEdge(s, t), new ElementSet());

    int dummies = 0;
    for (Edge d : network.getGraph().getEdgeArray()) {
      Edge crossed = network.getMappedEdge(d);
      if (crossed != null) {
        // Only network edges whose crossed edge has a twin are counted.
        dummies += diagram.getReverse(crossed) != null ? 1 : 0;
        Edge original = diagram.isReversed(crossed) ? diagram.getReverse(crossed) : crossed;
        // Crossing sa costs 1, crossing sb or its twin costs 100, and any other mapped edge costs
        // 10; unmapped edges cost 0.
        assertEquals(crossed == sa ? 1 : original == sb ? 100 : 10, network.getCost(d), 0);
      } else {
        assertEquals(0, network.getCost(d), 0);
      }
    }
    // each of the four embedded edges and their twins spans one rank
    assertEquals(8, dummies);
  }

  @Test
  void anEdgeGoesInWithoutPortTesters() {
    Graph g = new Graph();
    Node2 s = g.createNode(), a = g.createNode(), b = g.createNode(), t = g.createNode();
    g.createEdge(s, a);
    g.createEdge(s, b);
    g.createEdge(a, t);
    g.createEdge(b, t);
    Diagram diagram = new Diagram(g);
    diagram.createReverseEdges();
    diagram.refresh();
    CrossingMinimizer levels = new CrossingMinimizer(diagram);
    for (Edge e : g.getEdgeArray()) {
      levels.setLevel(e, diagram.isReversed(e) ? CrossingMinimizer.SECOND : CrossingMinimizer.FIRST);
    }
    levels.setFirstOutgoing(s, s.firstOutEdge());

    // Unlike the helper, this test sets no start or end port maps before routing.
    EdgeRouter4 router = new EdgeRouter4(diagram, levels, s, t);
    assertEquals(0, router.route(g.createEdge(s, t), new ElementSet(), new ElementSet()).size());
    assertTrue(diagram.isPlanar());
  }
}
