/*
 * Checks that ProgressReporter puts back a left-out edge that crosses nothing. A square is
 * embedded with its diagonal hidden, then run is given the diagonal and must return it to the
 * graph with a reverse edge.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Node2;
import org.junit.jupiter.api.Test;

class ProgressReporterTest {

  @Test
  void anEdgeLeftOutThatCrossesNothingGoesBackThroughItsFace() {
    Graph g = new Graph();
    Node2[] v = new Node2[4];
    for (int i = 0; i < 4; i++) {
      v[i] = g.createNode();
    }
    for (int i = 0; i < 4; i++) {
      g.createEdge(v[i], v[(i + 1) % 4]);
    }
    Edge diagonal = g.createEdge(v[0], v[2]);
    // Hiding the diagonal before building the Diagram leaves a four-cycle with two faces, and both
    // faces contain v0 and v2.
    g.hideEdge(diagonal);
    Diagram d = new Diagram(g);
    new Core().containsPath(d);
    ElementSet left = new ElementSet();
    left.add(diagonal);

    new ProgressReporter(d, Long.MAX_VALUE).run(-1, left);

    assertTrue(g.contains(diagonal));
    assertTrue(d.getReverse(diagonal) != null);
  }
}
