package app.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import A.A.A.properties.GraphCreator;
import A.A.A.properties.XmlReader;
import app.binding.DefaultGraphContext;

/**
 * A user outside the GraphML package reads a document with the library's own resolver. Without a
 * licence key the model graph refuses the nodes, so the first edge between them is refused too.
 */
class GraphMLReadingTest {

  @Test
  void aUserReadsADocumentIntoTheUnlicensedGraph() {
    String graphml = "<graphml xmlns=\"http://graphml.graphdrawing.org/xmlns\"><graph id=\"G\" edgedefault=\"directed\">"
        + "<node id=\"n0\"/><node id=\"n1\"/><node id=\"n2\"/>"
        + "<edge id=\"e0\" source=\"n0\" target=\"n1\"/><edge id=\"e1\" source=\"n1\" target=\"n2\"/></graph></graphml>";
    DefaultGraphContext graph = new DefaultGraphContext();
    // The read is expected to fail with IllegalArgumentException rather than skip the refused
    // elements and go on.
    assertThrows(IllegalArgumentException.class, () -> new XmlReader().readString(graph, graphml, new GraphCreator()));
    // Nothing is left behind after the failed read: none of the three nodes and none of the two
    // edges reach the graph.
    assertEquals(0, graph.getNodes().size());
    assertEquals(0, graph.getEdges().size());
  }
}
