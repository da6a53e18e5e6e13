/*
 * Checks Attribute on two exactly represented crossing segments. processStructure must split them
 * at their crossing into a planar graph, and buildOutput must fill a Diagram in which each kept
 * edge points the way its input segment runs and has a reverse twin.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.NodeMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.junit.jupiter.api.Test;

class AttributeTest {

  @Test
  void twoCrossingSegmentsWhoseEndsShareTheirXGetFiveNodesMeetingAtTheCrossing() {
    ExactPredicates f = ExactPredicates.getInstance();
    // a runs from (0, 0) to (4, 2) and b from (0, 2) to (4, 0); they cross at (2, 1).
    ExactSegment a = f.createSegment(f.fromDoubles(0, 0), f.fromDoubles(4, 2));
    ExactSegment b = f.createSegment(f.fromDoubles(0, 2), f.fromDoubles(4, 0));
    Collection<Object> segments = new ArrayList<>(List.of(a, b));
    Graph g = new Graph();
    NodeMap points = g.createNodeMap();

    new Attribute().processStructure(f, segments, g, points, g.createEdgeMap());

    // Four end points plus the crossing give five nodes, and each segment cut in two gives four
    // edges.
    assertEquals(5, g.nodeCount());
    assertEquals(4, g.edgeCount());
    int crossingDegree = 0;
    for (Node2 v : g.getNodeArray()) {
      ExactPoint p = (ExactPoint) points.get(v);
      // Exact comparison is fine here because (2, 1) is exactly representable and the points are
      // exact.
      if (f.getX(p) == 2 && f.getY(p) == 1) {
        crossingDegree = v.degree();
      }
    }
    assertEquals(4, crossingDegree);
  }

  @Test
  void anEmbeddingKeepsOneEdgeOfEachTwinPairRunningAlongItsInputSegment() {
    ExactPredicates f = ExactPredicates.getInstance();
    // a is given from (4, 2) to (0, 0) here, so its halves must run right to left.
    ExactSegment a = f.createSegment(f.fromDoubles(4, 2), f.fromDoubles(0, 0));
    ExactSegment b = f.createSegment(f.fromDoubles(0, 2), f.fromDoubles(4, 0));
    Diagram d = new Diagram(new Graph());
    NodeMap points = d.getGraph().createNodeMap();
    EdgeMap inputs = d.getGraph().createEdgeMap();

    new Attribute().buildOutput(f, new ArrayList<>(List.of(a, b)), d, points, inputs);

    assertEquals(4, d.getGraph().edgeCount());
    for (Edge e : d.getGraph().getEdgeArray()) {
      double dx = f.getX((ExactPoint) points.get(e.target())) - f.getX((ExactPoint) points.get(e.source()));
      // Each half spans 2 in x: a's pieces run 4 to 2 or 2 to 0, so dx is -2, and b's run left to
      // right, so dx is +2.
      assertEquals(inputs.get(e) == a ? -2.0 : 2.0, dx);
      // Applying getReverse twice must give back the same edge, so reverses come in pairs.
      assertSame(e, d.getReverse(d.getReverse(e)));
    }
  }
}
