/*
 * Checks Planarizer on complete graphs wrapped in Diagram objects. After planarize, getEmbedding
 * holds the edges left out of the graph: K5 must lose exactly one, and K4 none, including when
 * setReversed(true) is set. GraphFacade.isSegmentValid must accept each result. One planarizer is
 * reused on a second graph to check that the outer face comes from that graph's own edges.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Node2;
import org.junit.jupiter.api.Test;

class PlanarizerTest {

  private static Diagram complete(int n) {
    Graph g = new Graph();
    Node2[] v = new Node2[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
    }
    for (int i = 0; i < n; i++) {
      for (int j = i + 1; j < n; j++) {
        g.createEdge(v[i], v[j]);
      }
    }
    return new Diagram(g);
  }

  @Test
  void k5LosesOneEdgeAndTheRestIsEmbeddedPlanar() {
    Planarizer planarizer = new Planarizer();
    Diagram k5 = complete(5);

    planarizer.planarize(k5);

    ElementSet hidden = planarizer.getEmbedding();
    assertEquals(1, hidden.size());
    assertFalse(k5.getGraph().contains(hidden.first()));
    // K5 has ten edges and one is hidden, yet 18 are expected, so the graph also holds edges added
    // during planarizing beyond the nine kept.
    assertEquals(18, k5.getGraph().edgeCount());
    assertTrue(new GraphFacade().isSegmentValid(k5));
    assertEquals(6, k5.segments().size());
  }

  @Test
  void repeatedLayeringsKeepAPlanarGraphWhole() {
    Planarizer planarizer = new Planarizer();
    planarizer.setReversed(true);
    Diagram k4 = complete(4);

    planarizer.planarize(k4);

    assertEquals(0, planarizer.getEmbedding().size());
    assertTrue(new GraphFacade().isSegmentValid(k4));
  }

  @Test
  void aSecondGraphGetsItsOuterFaceFromItsOwnEdges() {
    Planarizer planarizer = new Planarizer();
    planarizer.planarize(complete(4));
    Diagram k5 = complete(5);

    // The planarizer already ran on K4, and the check below requires the outer face's current edge
    // to belong to k5's graph.
    planarizer.planarize(k5);

    assertNotNull(k5.getOuterFace());
    assertTrue(k5.getGraph().contains(k5.getOuterFace().edges().currentEdge()));
  }
}
