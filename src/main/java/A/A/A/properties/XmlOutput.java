package A.A.A.properties;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The XML text output of a {@link DomStreamWriter}, written through the platform's
 * {@link XMLStreamWriter}. Namespaces are declared by the caller. With indentation, each element
 * that holds elements starts its children on new lines, indented by two spaces a level, while
 * elements with text stay on one line.
 */
final class XmlOutput
{
    private final XMLStreamWriter out;
    private final String encoding;
    private final boolean indent;

    /** One entry a open element: true once it holds an element, comment or instruction. */
    private final Deque<boolean[]> open = new ArrayDeque<>();

    private XmlOutput(XMLStreamWriter out, String encoding, boolean indent)
    {
        this.out = out;
        this.encoding = encoding;
        this.indent = indent;
    }

    XmlOutput(@Nonnull OutputStream stream, @Nonnull String encoding, boolean indent)
    {
        this(create(stream, encoding), encoding, indent);
    }

    static XmlOutput forStream(@Nonnull OutputStream stream, @Nonnull EncodingOptions options)
    {
        // The charset name goes into the declaration. getEnabled turns indentation on.
        return new XmlOutput(stream, options.getCharset().name(), options.getEnabled());
    }

    static XmlOutput forWriter(@Nonnull Writer writer, @Nonnull EncodingOptions options)
    {
        try
        {
            // With a Writer, the encoding is only named in the declaration. The Writer does the
            // actual encoding.
            return new XmlOutput(XMLOutputFactory.newInstance().createXMLStreamWriter(writer),
                options.getCharset().name(), options.getEnabled());
        }
        catch (XMLStreamException e)
        {
            // StAX failures become unchecked here and in the other writes. Only flush and close
            // report IOException.
            throw new IllegalStateException(e);
        }
    }

    private static XMLStreamWriter create(OutputStream stream, String encoding)
    {
        try
        {
            return XMLOutputFactory.newInstance().createXMLStreamWriter(stream, encoding);
        }
        catch (XMLStreamException e)
        {
            throw new IllegalStateException(e);
        }
    }

    void writeStartDocument()
    {
        try
        {
            out.writeStartDocument(encoding, "1.0");
        }
        catch (XMLStreamException e)
        {
            throw new IllegalStateException(e);
        }
    }

    void writeEndDocument()
    {
        try
        {
            out.writeEndDocument();
            // Flushes so that everything buffered reaches the target once the document ends.
            out.flush();
        }
        catch (XMLStreamException e)
        {
            throw new IllegalStateException(e);
        }
    }

    void writeStartElement(@Nullable String prefix, @Nonnull String localName, @Nullable String namespaceUri)
    {
        try
        {
            // Runs before the push, so the new line is indented by the parent's depth. For
            // example, a child of the root gets a newline and two spaces.
            beginChild();
            // StAX takes an empty string, not null, for no prefix or namespace.
            out.writeStartElement(prefix == null ? "" : prefix, localName, namespaceUri == null ? "" : namespaceUri);
            open.push(new boolean[1]);
        }
        catch (XMLStreamException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Starts an element in the default namespace. */
    void writeUnprefixedStartElement(@Nonnull String localName, @Nullable String namespaceUri)
    {
        writeStartElement(null, localName, namespaceUri);
    }

    void writeEndElement()
    {
        try
        {
            // Popped before newLine, so the end tag sits one level left of its children. Elements
            // holding only text get no new line and stay on one line.
            boolean[] hasChildren = open.pop();
            if (hasChildren[0])
            {
                newLine();
            }
            out.writeEndElement();
        }
        catch (XMLStreamException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes an attribute of the current element; an attribute without namespace is written with
     * its plain name, so {@code xmlns} declares the default namespace.
     */
    void writeAttribute(@Nullable String prefix, @Nonnull String localName, @Nullable String namespaceUri, @Nonnull String value)
    {
        try
        {
            // If either the prefix or the namespace is missing or empty, the plain name is written
            // and the namespace is dropped.
            if (prefix == null || prefix.isEmpty() || namespaceUri == null || namespaceUri.isEmpty())
            {
                out.writeAttribute(localName, value);
            }
            else
            {
                out.writeAttribute(prefix, namespaceUri, localName, value);
            }
        }
        catch (XMLStreamException e)
        {
            throw new IllegalStateException(e);
        }
    }

    void writeText(String text)
    {
        try
        {
            // Text neither marks the element as having children nor starts a line. Otherwise
            // text-only elements would be split.
            out.writeCharacters(text);
        }
        catch (XMLStreamException e)
        {
            throw new IllegalStateException(e);
        }
    }

    void writeCData(String text)
    {
        try
        {
            out.writeCData(text);
        }
        catch (XMLStreamException e)
        {
            throw new IllegalStateException(e);
        }
    }

    void writeComment(String text)
    {
        try
        {
            beginChild();
            out.writeComment(text);
        }
        catch (XMLStreamException e)
        {
            throw new IllegalStateException(e);
        }
    }

    void writeProcessingInstruction(String target, String content)
    {
        try
        {
            beginChild();
            out.writeProcessingInstruction(target, content);
        }
        catch (XMLStreamException e)
        {
            throw new IllegalStateException(e);
        }
    }

    void flush() throws IOException
    {
        try
        {
            out.flush();
        }
        catch (XMLStreamException e)
        {
            throw new IOException(e);
        }
    }

    void close() throws IOException
    {
        try
        {
            out.close();
        }
        catch (XMLStreamException e)
        {
            throw new IOException(e);
        }
    }

    /** Marks the current element as holding children and starts a new line for the child. */
    private void beginChild() throws XMLStreamException
    {
        // At top level there is no open element to mark.
        if (!open.isEmpty())
        {
            open.peek()[0] = true;
        }
        newLine();
    }

    /** Starts a new line indented by the number of open elements. */
    private void newLine() throws XMLStreamException
    {
        if (indent)
        {
            StringBuilder line = new StringBuilder("\n");
            // Two spaces for each open element. At depth 3 this gives a newline and six spaces.
            for (int i = 0; i < open.size(); i++)
            {
                line.append("  ");
            }
            out.writeCharacters(line.toString());
        }
    }
}
