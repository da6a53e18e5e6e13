/*
 * Writes an empty graph context to GraphML through a DOM-backed stream writer and checks the root
 * element and its namespace. It then reads the text into a fresh context and compares node and
 * edge counts. Further tests cover the after-write handler, the IOException the reader throws for
 * a foreign root or for an edge to undeclared nodes, and the removal of one element handler.
 */
package A.A.A.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import app.binding.DefaultGraphContext;
import app.util.ChangeListener;
import app.util.XmlLoader;

/**
 * Writing a graph to GraphML and reading it back. Without a licence key the model graph takes no
 * elements, so the graphs here are empty.
 */
class GraphMLRoundTripTest {

  @Test
  void aGraphWrittenToGraphMLReadsBack() throws Exception {
    StringWriter text = new StringWriter();
    DomStreamWriter xml = new DomStreamWriter(text);
    new GraphMLWriter().writeGraphML(new DefaultGraphContext(), xml);
    String graphml = text.toString();
    assertTrue(graphml.contains("graphml"), graphml);
    assertTrue(graphml.contains("<graph"), graphml);
    // Parsing the text, rather than matching substrings, shows that the root element really
    // carries the GraphML namespace.
    assertEquals("http://graphml.graphdrawing.org/xmlns", XmlLoader.load(graphml).getDocumentElement().getNamespaceURI());

    DefaultGraphContext read = new DefaultGraphContext();
    new XmlReader().readString(read, graphml, new GraphCreator());
    assertEquals(0, read.getNodes().size());
    assertEquals(0, read.getEdges().size());
  }

  @Test
  void anAfterWriteHandlerSeesTheWrittenDocument() throws Exception {
    StringWriter text = new StringWriter();
    StringBuilder seen = new StringBuilder();
    GraphMLWriter writer = new GraphMLWriter();
    // The handler copies the writer's whole text when it runs, so the equality below holds only if
    // it fires after the document is complete.
    writer.addAfterWriteHandler((sender, item) -> seen.append(text));
    writer.writeGraphML(new DefaultGraphContext(), new DomStreamWriter(text));
    assertEquals(text.toString(), seen.toString());
  }

  @Test
  void aDocumentThatIsNotGraphMLIsRefused() {
    assertThrows(IOException.class,
        () -> new XmlReader().readString(new DefaultGraphContext(), "<other/>", new GraphCreator()));
  }

  @Test
  void anEdgeToAnUnknownNodeIsRefused() {
    // Edge e0 names n0 and n1, and neither is declared as a node, so the reader must throw rather
    // than build the edge.
    String graphml = "<graphml xmlns=\"http://graphml.graphdrawing.org/xmlns\"><graph id=\"G\">"
        + "<edge id=\"e0\" source=\"n0\" target=\"n1\"/></graph></graphml>";
    assertThrows(IOException.class,
        () -> new XmlReader().readString(new DefaultGraphContext(), graphml, new GraphCreator()));
  }

  @Test
  void removingAnElementHandlerKeepsTheOthers() throws Exception {
    XmlReader reader = new XmlReader();
    ChangeListener<NodeValueHolder> older = (sender, holder) -> holder.setValue("older");
    ChangeListener<NodeValueHolder> newer = (sender, holder) -> holder.setValue("newer");
    reader.addElementHandler(older);
    reader.addElementHandler(newer);
    // Removing the later handler leaves the earlier one active, so reading gives "older".
    reader.removeElementHandler(newer);
    assertEquals("older", reader.readNode(String.class, null, XmlLoader.load("<a/>").getDocumentElement()));
  }
}
