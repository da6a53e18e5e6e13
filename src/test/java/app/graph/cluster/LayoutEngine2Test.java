/*
 * Lays out a five-spoke star with LayoutEngine2 (spacing 20, MODE_NONE) and checks the routing
 * graph from getOutput: its counts, its planarity and the one segment marked under MARKED_FACES.
 * It then places that ring's sources at five corners and every other node at (100, 100), and
 * checks that assignCoordinates gives the center the ring's box and the spokes their leaf
 * positions.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.LayeredGraphImpl;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class LayoutEngine2Test {

  @Test
  void aNodeOfDegreeFiveBecomesARingOfPortsAndGetsTheRingsBox() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 center = g.createNode();
    List<Edge> spokes = new ArrayList<>();
    for (int i = 0; i < 5; i++) {
      spokes.add(g.createEdge(center, g.createNode()));
    }
    Diagram diagram = new Diagram(g);
    diagram.createReverseEdges();
    diagram.refresh();

    LayoutEngine2 engine = new LayoutEngine2();
    engine.setDiagram(diagram);
    engine.setSpacing(20);
    engine.setMode(LayoutEngine2.MODE_NONE);
    engine.layout();

    Diagram output = engine.getOutput();
    LayeredGraphImpl routing = (LayeredGraphImpl) output.getGraph();
    // five leaves as one node each, the center as five ports; a twin pair for each edge and ring side
    assertEquals(10, routing.nodeCount());
    assertEquals(20, routing.edgeCount());
    assertTrue(output.isPlanar());
    app.graph2.Reader marks = routing.getReader(LayoutKeys.MARKED_FACES);
    PathCandidate ring = null;
    // The loop keeps the last marked segment it meets; the asserts below expect one with five
    // edges.
    for (SegmentIterator it = output.segments(); it.hasMore(); it.advance()) {
      if (marks.readBoolean(it.currentSegment())) {
        ring = it.currentSegment();
      }
    }
    assertNotNull(ring);
    assertEquals(5, ring.size());

    for (Node2 n : routing.getNodeArray()) {
      // Every node starts at (100, 100), so the leaves stay there while the ring sources are moved
      // below.
      routing.setCenter(n, 100, 100);
    }
    Point[] corners = {new Point(0, 0), new Point(20, 0), new Point(40, 0), new Point(40, 30), new Point(0, 30)};
    int i = 0;
    for (EdgeIterator it = ring.iterator(); it.ok(); it.advance()) {
      // Java evaluates arguments left to right, so getX reads corners[i] before corners[i++] reads
      // the same index and advances it; the ring's five edges keep i within 0 to 4.
      routing.setCenter(it.currentEdge().source(), corners[i].getX(), corners[i++].getY());
    }
    engine.assignCoordinates();

    // The corners span 0 to 40 by 0 to 30; grown by 5 on each side this gives origin (-5, -5) and
    // size 40+10=50 by 30+10=40.
    assertEquals(new Point(-5, -5), g.getLocation(center));
    assertEquals(50, g.getWidth(center));
    assertEquals(40, g.getHeight(center));
    assertEquals(10, g.getWidth(spokes.get(0).target()));
    assertEquals(new Point(100, 100), g.getTargetPoint(spokes.get(0)));
  }
}
