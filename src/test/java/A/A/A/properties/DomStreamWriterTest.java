/*
 * Checks DomStreamWriter, which writes elements, attributes and text to a Writer and tracks
 * namespace prefixes while elements are open. Output is parsed back with a namespace-aware DOM
 * parser so namespaces and escaped values can be compared. The tests cover three more behaviours.
 * A prefix bound for an element is released when that element ends. Pretty printing keeps an
 * element with text on one line. A DOM document's content can be copied into the stream with its
 * namespaces.
 */
package A.A.A.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class DomStreamWriterTest {

  /**
   * The GraphML namespace URI; Y is a URN used only as a second namespace here.
   */
  private static final String GRAPHML = "http://graphml.graphdrawing.org/xmlns";
  private static final String Y = "urn:test:shared";

  private static Document parse(String xml) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Without namespace awareness, getNamespaceURI and getPrefix below would return null.
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  @Test
  void writesNamespacedDocumentThatParsesBack() throws Exception {
    StringWriter text = new StringWriter();
    DomStreamWriter writer = new DomStreamWriter(text);
    writer.startDocument();
    writer.writeStartElement("graphml", GRAPHML);
    // Declares GRAPHML as the default namespace, so the root parses back in that namespace.
    AttributeWriter.write(writer, "xmlns", GRAPHML);
    writer.startElement("y", "Shared", Y);
    // The value holds & and <, which must be escaped for the text to parse back unchanged.
    writer.writeQualifiedAttribute(null, "id", null, "n0 & <1>");
    writer.writeText("a < b");
    writer.endElement();
    writer.endElement();
    writer.endDocument();

    Element root = parse(text.toString()).getDocumentElement();
    assertEquals(GRAPHML, root.getNamespaceURI());
    Element shared = (Element) root.getElementsByTagNameNS(Y, "Shared").item(0);
    assertEquals("y", shared.getPrefix());
    assertEquals("n0 & <1>", shared.getAttribute("id"));
    assertEquals("a < b", shared.getTextContent());
  }

  @Test
  void namespaceDeclaredInElementEndsWithIt() {
    DomStreamWriter writer = new DomStreamWriter(new StringWriter());
    writer.writeStartElement("graphml", GRAPHML);
    writer.startElement("y", "Shared", Y);
    assertEquals("y", writer.getNamespaceMapper().getPrefix(Y));
    writer.endElement();
    // Once Shared ends, Y has no prefix, and asking for one anew yields the generated prefix x0
    // rather than y.
    assertNull(writer.getNamespaceMapper().getPrefix(Y));
    assertEquals("x0", writer.getNamespaceMapper().getOrCreatePrefix(Y));
  }

  @Test
  void prettyPrintingKeepsTextElementsOnOneLine() throws Exception {
    StringWriter text = new StringWriter();
    // The second argument turns on indentation.
    DomStreamWriter writer = new DomStreamWriter(text, true);
    writer.writeStartElement("a", null);
    writer.writeStartElement("b", null);
    writer.writeText("t");
    writer.endElement();
    writer.endElement();
    writer.endDocument();
    String xml = text.toString();
    // Two-space indent with newlines between elements, while <b>t</b> stays inline.
    assertEquals(true, xml.contains("<a>\n  <b>t</b>\n</a>"), xml);
  }

  @Test
  void copiesTheContentOfADomDocumentWithItsNamespaces() throws Exception {
    // The prefix y is declared only on the root r, so the copied elements must declare it again.
    Document source = parse("<r xmlns:y='" + Y + "'><y:S k='v'><!--c-->x</y:S><y:T/></r>");
    StringWriter text = new StringWriter();
    DomStreamWriter writer = new DomStreamWriter(text, false);
    writer.writeStartElement("data", null);
    writer.writeDocument(source);
    writer.endElement();
    writer.endDocument();
    Element data = parse(text.toString()).getDocumentElement();
    // Only r's children S and T land inside data; r itself is not written.
    assertEquals(2, data.getChildNodes().getLength());
    Element s = (Element) data.getFirstChild();
    // S still resolves to Y after copying, so its namespace went out with it.
    assertEquals(Y, s.getNamespaceURI());
    assertEquals("v", s.getAttribute("k"));
    assertEquals("x", s.getTextContent());
    assertEquals(Y, data.getLastChild().getNamespaceURI());
  }
}
