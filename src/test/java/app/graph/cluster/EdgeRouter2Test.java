/*
 * Tests EdgeRouter2.routeEdge, which adds an edge to a GraphContext whose edges already form a
 * four-cycle with a pendant node at each of two cycle nodes. In the first test the pendants hang
 * from opposite nodes, and the new edge is expected to come back as two segments through a dummy
 * node. In the second they hang from neighbours, and the result is checked against Euler's formula
 * over the faces of the context's model.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class EdgeRouter2Test {

  @Test
  void anEdgeFromOutsideACycleToInsideIsSplitWhereItCrossesTheCycle() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    Node2 d = g.createNode();
    Node2 x = g.createNode();
    Node2 y = g.createNode();
    GraphContext run = new GraphContext(g, Traversal.traverse(g));
    for (Edge e : new Edge[] {g.createEdge(a, b), g.createEdge(b, c), g.createEdge(c, d),
        g.createEdge(d, a), g.createEdge(a, x), g.createEdge(c, y)}) {
      run.addEdge(e);
    }
    // e exists in the graph but is not added to the context; routeEdge places it.
    Edge e = g.createEdge(x, y);

    EdgeRouter2.routeEdge(run, e);

    ElementSet segments = run.getSegments(e);
    // Two segments, x to the dummy and the dummy to y; the dummy is the one new node, six plus one
    // giving seven.
    assertEquals(2, segments.size());
    Edge first = segments.first();
    Edge second = segments.last();
    assertSame(x, first.getSource());
    assertSame(first.getTarget(), second.getSource());
    assertSame(y, second.getTarget());
    assertTrue(run.isDummy(first.getTarget()));
    assertEquals(7, g.nodeCount());
    assertSame(e, run.getParentEdge(second));
    for (Object entry : run.getEdges(first.getTarget())) {
      assertSame(first.getTarget(), ((Edge) entry).getTarget(), "a dummy node's sequence holds the edges entering it");
    }
  }

  @Test
  void anEdgeBetweenNeighboursOfACycleGoesInWhereTheFaceListWrapsRoundAndLeavesItPlanar() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] c = new Node2[4];
    for (int i = 0; i < 4; i++) {
      c[i] = g.createNode();
    }
    Node2 x = g.createNode();
    Node2 y = g.createNode();
    GraphContext run = new GraphContext(g, Traversal.traverse(g));
    for (Edge e : new Edge[] {g.createEdge(c[0], c[1]), g.createEdge(c[1], c[2]), g.createEdge(c[2], c[3]),
        g.createEdge(c[3], c[0]), g.createEdge(c[0], x), g.createEdge(c[1], y)}) {
      run.addEdge(e);
    }
    Edge e = g.createEdge(x, y);

    EdgeRouter2.routeEdge(run, e);

    assertSame(x, run.getSegments(e).first().getSource());
    assertSame(y, run.getSegments(e).last().getTarget());
    FaceNetwork.Model faces = new FaceNetwork.Model(run);
    // Each run entry is one side of an edge, so entries / 2 counts edges, and each distinct
    // endpoint from the face model counts one face.
    java.util.Set<PathCandidate> seen = new java.util.HashSet<>();
    int entries = 0;
    for (Node2 n : g.getNodeArray()) {
      for (Object o : run.getEdges(n)) {
        entries++;
        seen.add(faces.endpoint((Edge) o));
      }
    }
    // Worked example: if no edge is crossed, 6 nodes and 7 edges (14 entries) need 3 faces for 6 -
    // 7 + 3 = 2.
    assertEquals(2, g.nodeCount() - entries / 2 + seen.size(), "Euler: the run's embedding is planar");
  }
}
