/*
 * Builds the complete graph on five nodes, one edge from each lower to each higher index, and
 * planarizes it with an EdgeClassifier routed through a CrossingMinimizer on the same diagram. The
 * embedding is expected to hold one entry, and the diagram's segments to check valid.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Graph;
import app.graph2.Node2;
import org.junit.jupiter.api.Test;

class EdgeClassifierTest {

  @Test
  void theUpwardPlanarizerHidesOneEdgeOfK5AndEmbedsTheRest() {
    Graph g = new Graph();
    Node2[] v = new Node2[5];
    for (int i = 0; i < 5; i++) {
      v[i] = g.createNode();
    }
    // The nested loops create each of the ten pairs exactly once.
    for (int i = 0; i < 5; i++) {
      for (int j = i + 1; j < 5; j++) {
        g.createEdge(v[i], v[j]);
      }
    }
    Diagram d = new Diagram(g);
    EdgeClassifier planarizer = new EdgeClassifier();
    planarizer.setRoute(new CrossingMinimizer(d));

    planarizer.planarize(d);

    assertEquals(1, planarizer.getEmbedding().size());
    assertTrue(new GraphFacade().isSegmentValid(d));
  }
}
