package A.A.A.properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Document;

/**
 * Writes an XML document element by element and keeps the namespace declarations in scope. The
 * writing methods return the writer, so calls can be chained.
 */
public interface GraphMLWriterChain
{
    /**
     * Starts the document; every element, attribute and text call comes after this one.
     */
    GraphMLWriterChain startDocument();

    /**
     * Ends the document; nothing may be written after this call.
     */
    void endDocument();

    /**
     * Pushes what has been written so far to the output without ending the document.
     */
    void flush();

    /** @return The namespace declarations in scope at the current element. */
    @Nonnull
    NamespaceManager getNamespaceMapper();

    /**
     * Starts an element with the given prefix in the given namespace and declares the namespace
     * if the prefix is not yet bound to it.
     */
    GraphMLWriterChain startElement(@Nullable String prefix, @Nonnull String localName, @Nullable String namespaceUri);

    /** Starts an element without prefix, that is in the default namespace. */
    GraphMLWriterChain writeStartElement(@Nonnull String localName, @Nullable String namespaceUri);

    /** Ends the element started last. */
    GraphMLWriterChain endElement();

    /**
     * Writes an attribute of the current element; a namespace and prefix that are not yet bound
     * are declared.
     */
    GraphMLWriterChain writeQualifiedAttribute(@Nullable String prefix, @Nonnull String localName, @Nullable String namespaceUri, @Nonnull String value);

    /**
     * Text, CDATA, comments and processing instructions go into the element started last.
     */
    GraphMLWriterChain writeText(String value);

    GraphMLWriterChain writeCData(String value);

    GraphMLWriterChain writeComment(String value);

    GraphMLWriterChain writeProcessingInstruction(String target, String content);

    /** Writes the nodes of the document below its root. */
    GraphMLWriterChain writeDocument(Document document);
}
