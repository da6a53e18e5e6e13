/*
 * Drives PlanarEmbedder on K3,3, K6 and K4 with a leaf chain, and checks the Diagram it fills. The
 * embed helper gives every edge the same CrossingMinimizer level, passes fresh edge and node maps
 * to the embedder through its setters, and calls embed last. Results are judged by isPlanar, by
 * counting nodes whose typeOf is 1 against an expected crossing count, and by checking that no
 * input edge is lost. The leaf-chain test runs under a timeout and checks that both chain nodes
 * and edges remain, with their reverse edges pointing inward.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.Graph;
import app.graph2.Node2;
import java.time.Duration;
import org.junit.jupiter.api.Test;

class PlanarEmbedderTest {

  /** Embeds the graph with all its edges on the given level; returns the embedding. */
  private static Diagram embed(Graph g, int level) {
    CrossingMinimizer levels = new CrossingMinimizer(g);
    for (Edge e : g.getEdgeArray()) {
      levels.setLevel(e, level);
    }
    Diagram diagram = new Diagram(g);
    PlanarEmbedder embedder = new PlanarEmbedder();
    embedder.setPlanarInfo(diagram);
    embedder.setState(levels);
    embedder.setTargetSet(g.createEdgeMap());
    embedder.setSourceSet(g.createEdgeMap());
    embedder.setFaceSet(g.createEdgeMap());
    embedder.setBoundarySet(g.createEdgeMap());
    embedder.setLabelling(g.createNodeMap());
    embedder.embed();
    return diagram;
  }

  private static Node2[] complete(Graph g, int n) {
    Node2[] v = new Node2[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
    }
    for (int i = 0; i < n; i++) {
      for (int j = i + 1; j < n; j++) {
        g.createEdge(v[i], v[j]);
      }
    }
    return v;
  }

  /** Asserts that the embedding is planar, has the crossings and holds every input edge. */
  private static void assertPlanarized(Graph g, Diagram d, Edge[] input, int crossings) {
    assertTrue(d.isPlanar());
    int found = 0;
    for (Node2 v : g.getNodeArray()) {
      // Nodes with typeOf equal to 1 are counted as crossings; K3,3 expects one and K6 four.
      found += d.typeOf(v) == 1 ? 1 : 0;
    }
    assertEquals(crossings, found);
    for (Edge e : input) {
      // An input edge no longer in the graph still passes if incidentEdges on the diagram reports
      // ok for it.
      assertTrue(g.contains(e) || d.incidentEdges(e).ok(), "edge " + e + " is gone");
    }
  }

  @Test
  void k33WithoutDirectionsIsPlanarizedWithOneCrossing() {
    Graph g = new Graph();
    Node2[] v = new Node2[6];
    for (int i = 0; i < 6; i++) {
      v[i] = g.createNode();
    }
    for (int i = 0; i < 3; i++) {
      for (int j = 3; j < 6; j++) {
        g.createEdge(v[i], v[j]);
      }
    }
    Edge[] input = g.getEdgeArray();

    Diagram d = embed(g, CrossingMinimizer.NONE);

    assertPlanarized(g, d, input, 1);
  }

  @Test
  void theLeftOutEdgesOfK6GoBackInOneAfterTheOther() {
    // three edges are left out; each is routed while the others wait without twins
    Graph g = new Graph();
    complete(g, 6);
    Edge[] input = g.getEdgeArray();

    Diagram d = embed(g, CrossingMinimizer.FIRST);

    // K6 has 15 edges, and the result must be planar with four crossing nodes.
    assertPlanarized(g, d, input, 4);
  }

  @Test
  void aChainOfLeavesIsPeeledAndPutBackInReverseOrder() {
    Graph g = new Graph();
    Node2[] v = complete(g, 4);
    Node2 middle = g.createNode();
    Node2 leaf = g.createNode();
    Edge inner = g.createEdge(v[0], middle);
    Edge outer = g.createEdge(middle, leaf);

    // The preemptive timeout fails the test after ten seconds instead of hanging if embedding the
    // chain does not finish.
    Diagram d = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> embed(g, CrossingMinimizer.FIRST));

    assertTrue(g.contains(leaf) && g.contains(middle));
    assertTrue(g.contains(inner) && g.contains(outer));
    // The reverse of outer starts at leaf and the reverse of inner starts at middle, so both
    // reversed edges point from the leaf toward v[0].
    assertEquals(leaf, d.getReverse(outer).source());
    assertEquals(middle, d.getReverse(inner).source());
    assertTrue(d.isPlanar());
  }
}
