/*
 * Reads a graph from XML given as a DOM document, stream, reader or string. Text inputs are parsed
 * into a Document, which is handed to a DocumentReader along with a fresh root context. The reader
 * holds options keyed by TypedKey, instances keyed by class, and listener chains: pre-handlers
 * reached through readElement, element handlers that compete to supply a value for a node, and two
 * chains of GraphEvent listeners. The private ReaderContext ties these together by answering
 * lookups, properties and node parsing from this reader.
 */
package A.A.A.properties;

import app.properties.DefaultValue;
import app.binding.Graph;
import app.binding.TypeMap;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.DefaultValues;
import app.util.ListEnumerable;
import app.util.SingleValueBase;
import app.util.XmlLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XmlReader {

    /**
     * Values are stored untyped here. getOption checks each one against its key's type when it is
     * read.
     */
    private final HashMap<Object, Object> options = new HashMap();

    /**
     * Instances returned by getInstance, and through it by the root context's lookup.
     */
    private final TypeMap globals = new TypeMap();
    private ChangeListener.ListenerChain<GraphEvent> documentHandlers;
    private ChangeListener.ListenerChain<GraphEvent> afterHandlers;
    private ChangeListener<FrameEvent> beforeHandlers;
    private ChangeListener.ListenerChain<NodeValueHolder> elementHandlers;

    public final void addPreHandler(@Nonnull ChangeListener<FrameEvent> handler) {
        // Unlike addElementHandler, this passes the existing chain to ArrayUtil.add before the new
        // handler.
        this.beforeHandlers = ArrayUtil.add(ChangeListener.ListenerChain.of(this.beforeHandlers), ChangeListener.ListenerChain.of(handler));
    }

    public final void removePreHandler(@Nonnull ChangeListener<FrameEvent> handler) {
        this.beforeHandlers = ArrayUtil.remove(ChangeListener.ListenerChain.of(this.beforeHandlers), ChangeListener.ListenerChain.of(handler));
    }

    public final void addElementHandler(@Nonnull ChangeListener<NodeValueHolder> handler) {
        this.elementHandlers = ArrayUtil.add(ChangeListener.ListenerChain.of(handler), ChangeListener.ListenerChain.of(this.elementHandlers));
    }

    public final void removeElementHandler(@Nonnull ChangeListener<NodeValueHolder> handler) {
        this.elementHandlers = ArrayUtil.remove(ChangeListener.ListenerChain.of(this.elementHandlers), ChangeListener.ListenerChain.of(handler));
    }

    protected void fireFrame(@Nonnull FrameEvent value) {
        // Does nothing until a pre-handler has been added.
        if (null != this.beforeHandlers) {
            this.beforeHandlers.onChanged(this, value);
        }
    }

    protected void fireElement(@Nonnull NodeValueHolder evt) {
        int flag = DefaultValue.AttributeType.nextFlag();
        if (null != this.elementHandlers) {
            ChangeListener[] listeners = this.elementHandlers.getListeners();
            int count = listeners.length;
            int index = 0;
            while (true) {
                if (index >= count) {
                    break;
                }
                ChangeListener<NodeValueHolder> listener = listeners[index];
                listener.onChanged(this, evt);
                // Listeners are asked one at a time. Once a listener sets a value on the event,
                // the loop stops and the remaining listeners are not called.
                if (!evt.isValueSet()) {
                    index++;
                    if (flag != 0) {
                        break;
                    }
                } else {
                    break;
                }
            }
        }
    }

    public <T> T readNode(Class<T> type, @Nonnull SerializationContext ctx, @Nonnull Node node) {
        // If no element handler sets a value, the type's default from DefaultValues is returned
        // instead.
        NodeValueHolder holder = new NodeValueHolder(ctx, node, type);
        fireElement(holder);
        if (holder.isValueSet()) {
            return (T) holder.getValue();
        }
        return DefaultValues.defaultValue(type);
    }

    @Nonnull
    public List<ElementWriter> readElement(@Nonnull SerializationContext ctx, @Nonnull Element element) {
        // The list is passed into the FrameEvent, so pre-handlers can fill it before it is
        // returned.
        List<ElementWriter> result = new ArrayList();
        fireFrame(new FrameEvent(ctx, element, result));
        return result;
    }

    public void readDocument(@Nonnull Graph graph, @Nonnull Document xDoc, @Nonnull ReferenceResolver ref) throws IOException {
        // An explicitly set base URI takes precedence. Otherwise the document's own URI is stored,
        // if present and parseable. The option lives on this reader, so once a read stores it,
        // later reads find it set and keep it.
        if (null == getOption(WriterProperties.baseUri)) {
            String uri = xDoc.getDocumentURI();
            if (null != uri) {
                try {
                    URI u = new URI(uri);
                    setOption(WriterProperties.baseUri, u);
                } catch (URISyntaxException ex) {
                    // an invalid document URI leaves the base URI unset
                }
            }
        }
        // A new root context is built for each read, so its listener registry does not carry over
        // between reads.
        SerializationContext ctx = createContext(graph);
        DocumentReader dr = new DocumentReader(this, ref);
        dr.read(ctx, graph, xDoc);
    }

    public void readStream(@Nonnull Graph graph, @Nonnull InputStream stream, @Nonnull ReferenceResolver ref) throws IOException {
        readStreamWithUri(graph, stream, null, ref);
    }

    /**
     * A given URI replaces the parsed document's URI, so readDocument derives the base URI from
     * it. Parser setup errors and XML errors are both rethrown as IOException with the cause kept.
     */
    public void readStreamWithUri(@Nonnull Graph graph, @Nonnull InputStream stream, @Nullable URI uri, @Nonnull ReferenceResolver ref) throws IOException {
        try {
            Document doc = XmlLoader.load(stream);
            if (null != uri) {
                doc.setDocumentURI(uri.toString());
            }
            readDocument(graph, doc, ref);
        } catch (ParserConfigurationException ex) {
            throw new IOException("Cannot instantiate parser !", ex);
        } catch (SAXException ex) {
            throw new IOException("Error reading XML", ex);
        }
    }

    public void readReader(@Nonnull Graph graph, @Nonnull Reader src, @Nonnull ReferenceResolver ref) throws IOException {
        readReaderWithUri(graph, src, null, ref);
    }

    public void readReaderWithUri(@Nonnull Graph graph, @Nonnull Reader src, @Nullable URI uri, @Nonnull ReferenceResolver ref) throws IOException {
        try {
            Document doc = XmlLoader.load(src);
            if (null != uri) {
                doc.setDocumentURI(uri.toString());
            }
            readDocument(graph, doc, ref);
        } catch (ParserConfigurationException ex) {
            throw new IOException("Cannot instantiate parser !", ex);
        } catch (SAXException ex) {
            throw new IOException("Error reading XML", ex);
        }
    }

    public void readString(@Nonnull Graph graph, @Nonnull String src, @Nonnull ReferenceResolver ref) throws IOException {
        // No URI can be passed here, so the base URI comes only from a preset option or from what
        // the loaded document reports.
        try {
            readDocument(graph, XmlLoader.load(src), ref);
        } catch (ParserConfigurationException ex) {
            throw new IOException("Cannot instantiate parser !", ex);
        } catch (SAXException ex) {
            throw new IOException("Error reading XML", ex);
        }
    }

    @Nonnull
    protected SerializationContext createContext(@Nonnull Graph graph) {
        ReaderContext result = new ReaderContext(this);
        result.setDocument(graph);
        return result;
    }

    public <T> void setOption(@Nonnull TypedKey<T> key, @Nullable T value) {
        this.options.put(key, value);
    }

    public <T> void removeOption(@Nonnull TypedKey<T> key) {
        this.options.remove(key);
    }

    public <T> T getOption(@Nonnull TypedKey<T> key) {
        // A missing value, a null one, or one of the wrong type falls back to the key's default
        // value.
        Object val = this.options.get(key);
        if (key.getType().isInstance(val)) {
            return (T) val;
        }
        return key.getDefaultValue();
    }

    public <T> void setInstance(Class<T> type, @Nullable T value) {
        this.globals.put(type, value);
    }

    public <T> void removeInstance(Class<T> type) {
        this.globals.remove(type);
    }

    @Nullable
    public Object getInstance(@Nonnull Class type) {
        // Asking for XmlReader yields this reader, whatever is stored in globals.
        if (type == XmlReader.class) {
            return this;
        }
        return this.globals.lookup(type);
    }

    final void notifyGlobal(GraphEvent value) {
        // Package-private hooks route through the protected fire methods, so subclass overrides of
        // fireGlobal and fireEvent are used.
        fireGlobal(value);
    }

    protected void fireGlobal(@Nonnull GraphEvent e) {
        if (null != this.documentHandlers) {
            this.documentHandlers.onChanged(this, e);
        }
    }

    public final void addGlobalListener(@Nonnull ChangeListener<GraphEvent> handler) {
        this.documentHandlers = ArrayUtil.add(this.documentHandlers, ChangeListener.ListenerChain.of(handler));
    }

    public final void removeGlobalListener(@Nonnull ChangeListener<GraphEvent> handler) {
        this.documentHandlers = ArrayUtil.remove(this.documentHandlers, ChangeListener.ListenerChain.of(handler));
    }

    final void notifyEvent(GraphEvent value) {
        fireEvent(value);
    }

    protected void fireEvent(@Nonnull GraphEvent e) {
        if (null != this.afterHandlers) {
            this.afterHandlers.onChanged(this, e);
        }
    }

    public final void addListener(@Nonnull ChangeListener<GraphEvent> handler) {
        this.afterHandlers = ArrayUtil.add(this.afterHandlers, ChangeListener.ListenerChain.of(handler));
    }

    public final void removeListener(@Nonnull ChangeListener<GraphEvent> handler) {
        this.afterHandlers = ArrayUtil.remove(this.afterHandlers, ChangeListener.ListenerChain.of(handler));
    }

    /**
     * Root context for one read. It has no parent, a registry holding only null, and no instance
     * value, and it forwards lookups, options and node parsing to the owning XmlReader.
     */
    private static final class ReaderContext implements SerializationContext {

        private final XmlReader outer;
        /**
         * A single null entry shared by all reader contexts. A ChildContext built on top puts its
         * value in front, giving [value, null].
         */
        private static final ListEnumerable<Object> emptyKey = new SingleValueBase<>(null);
        /**
         * getSettings and lookup of ListenerRegistry both return this same registry object.
         */
        private final ListenerRegistry store = new ListenerRegistry();
        private Graph document;

        public ReaderContext(@Nonnull XmlReader owner) {
            this.outer = owner;
        }

        @Override
        public final <TLookup> TLookup lookup(Class<TLookup> type) {
            if (type == ListenerRegistry.class) {
                return (TLookup) this.store;
            }
            if (type == SerializationContext.class) {
                return (TLookup) this;
            }
            // Any other type falls through to the reader's instances, which also answer XmlReader
            // with the reader itself.
            return (TLookup) this.outer.getInstance(type);
        }

        @Override
        public final ListEnumerable<Object> getSharedRegistry() {
            return emptyKey;
        }

        @Override
        public final <T> T findInstance(Class<T> type) {
            // The root holds no value, so this returns the type's default for every type.
            return DefaultValues.defaultValue(type);
        }

        @Override
        public final ReadEventHub getSettings() {
            return this.store;
        }

        @Override
        public final Graph getFormat() {
            return this.document;
        }

        final void setDocument(Graph value) {
            this.document = value;
        }

        @Override
        public final <T> T getProperty(TypedKey<T> key) {
            return this.outer.getOption(key);
        }

        @Override
        public final <T> T parseNode(Class<T> type, SerializationContext context, @Nonnull Node node) {
            // Sends node parsing back to the reader's element handlers with the caller's context,
            // which may be a child context.
            return this.outer.readNode(type, context, node);
        }
    }
}
