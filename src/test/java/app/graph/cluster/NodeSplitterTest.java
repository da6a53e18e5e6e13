package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.LayeredGraphImpl;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class NodeSplitterTest {

  @Test
  void aNodeOfDegreeFiveIsSplitIntoARingAndPlacedAtItsPortsMedian() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 center = g.createNode();
    g.setSize(center, 20, 20);
    List<Edge> spokes = new ArrayList<>();
    for (int i = 0; i < 5; i++) {
      spokes.add(g.createEdge(center, g.createNode()));
    }
    Diagram diagram = new Diagram(g);
    diagram.createReverseEdges();
    diagram.refresh();

    NodeSplitter splitter = new NodeSplitter();
    splitter.attach(diagram);
    splitter.setMode(NodeSplitter.MODE_SPLIT);
    splitter.run();

    Diagram copy = splitter.getEmbedding();
    LayeredGraphImpl copyGraph = (LayeredGraphImpl) copy.getGraph();
    assertEquals(10, copyGraph.nodeCount());
    assertTrue(copy.isPlanar());
    PathCandidate ring = null;
    for (SegmentIterator it = copy.segments(); it.hasMore(); it.advance()) {
      if (copyGraph.getReader(LayoutKeys.MARKED_FACES).readBoolean(it.currentSegment())) {
        ring = it.currentSegment();
      }
    }
    assertNotNull(ring);
    assertEquals(5, ring.size());
    // the ring stands for the node: its size is read through the node size key
    assertArrayEquals(new int[] {20, 20}, (int[]) copyGraph.getReader(NodeSplitter.NODE_SIZE_KEY).read(ring));

    for (Node2 n : copyGraph.getNodeArray()) {
      copyGraph.setCenter(n, 100, 100);
    }
    Point[] ports = {new Point(0, 0), new Point(20, 0), new Point(40, 0), new Point(40, 30), new Point(0, 30)};
    int i = 0;
    for (EdgeIterator it = ring.iterator(); it.ok(); it.advance()) {
      copyGraph.setCenter(it.currentEdge().source(), ports[i].getX(), ports[i++].getY());
    }
    splitter.applyCoordinates();

    // x: the median of the ports on the top and bottom rows; y: that of the side columns, kept
    // far enough inside the ports' box for the node's height
    assertEquals(new Point(20, 20), g.getCenter(center));
    // a spoke leaves by its port; the port becomes a bend where the end segment would not be
    // straight, that is, at the four ports not in line with the center
    Set<Object> bends = new HashSet<>();
    for (Edge spoke : spokes) {
      bends.addAll(g.getBendPointList(spoke).toList());
    }
    assertEquals(Set.<Object>of(ports[0], ports[2], ports[3], ports[4]), bends);
  }
}
