/*
 * Parses XML into a DOM Document with a namespace-aware parser. The public overloads wrap a
 * stream, reader or string in a SAX InputSource, and all of them go through the private load.
 * Malformed XML surfaces as SAXException and read failures as IOException.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads XML documents, namespace aware.
 */
@Marker
public final class XmlLoader {

    private XmlLoader() {
    }

    public static Document load(final InputStream stream) throws IOException, ParserConfigurationException, SAXException {
        return load(new InputSource(stream));
    }

    public static Document load(final Reader reader) throws IOException, ParserConfigurationException, SAXException {
        return load(new InputSource(reader));
    }

    /**
     * Reads the document from the XML text itself.
     */
    public static Document load(final String text) throws IOException, ParserConfigurationException, SAXException {
        return load(new InputSource(new StringReader(text)));
    }

    private static Document load(final InputSource source) throws IOException, ParserConfigurationException, SAXException {
        // A new factory and builder are made on every call, so parses never share a builder.
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, DOM nodes report null for getLocalName and getNamespaceURI,
        // so namespace-qualified look-ups on the result would find nothing.
        factory.setNamespaceAware(true);
        final DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(source);
    }
}
