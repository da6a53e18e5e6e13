/*
 * Builds a node c with one entering edge and two successors, adds reverse edges, and marks c as
 * scanned and as its own port. It then checks that collecting triples and building paths gives one
 * path and links a to b.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.NodeMap;
import org.junit.jupiter.api.Test;

class EdgePairCollectorTest {

  @Test
  void theTwoSuccessorsOfANodeWithOneEnteringEdgeAreJoined() {
    Graph g = new Graph();
    Node2 c = g.createNode(), p = g.createNode(), a = g.createNode(), b = g.createNode();
    Edge pc = g.createEdge(p, c);
    g.createEdge(c, a);
    g.createEdge(c, b);
    Diagram diagram = new Diagram(g);
    diagram.createReverseEdges();
    diagram.refresh();
    CrossingMinimizer levels = new CrossingMinimizer(diagram);
    for (Edge e : g.getEdgeArray()) {
      // Original edges get level FIRST, and their reversed twins get SECOND.
      levels.setLevel(e, diagram.isReversed(e) ? CrossingMinimizer.SECOND : CrossingMinimizer.FIRST);
    }
    // The twin of p -> c is set as c's first incoming edge.
    levels.setFirstIncoming(c, diagram.getReverse(pc));
    NodeMap scanned = g.createNodeMap();
    scanned.set(c, true);
    g.addDataProvider(LayoutOptions.PORT_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        // Only c answers the port key, with itself; every other node reads null.
        return node == c ? node : null;
      }
    });
    EdgePairCollector collector = new EdgePairCollector(scanned, levels, g.createEdgeMap());

    collector.collectTriples(diagram);

    // a and b follow each other round c and each meets c by a level-SECOND edge
    assertEquals(1, collector.buildPaths(diagram).size());
    assertNotNull(a.findEntry(b));
  }
}
