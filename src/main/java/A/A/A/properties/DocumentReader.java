package A.A.A.properties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.binding.Component2;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.binding.Node2;

/**
 * Reads one GraphML document into a graph: the {@code key} declarations with their readers and
 * defaults, then the nodes with their ports and nested graphs, then the edges, and the
 * {@code data} of every item. The items are created through the {@link ReferenceResolver}; the
 * readers of a key, which the {@link XmlReader}'s listeners supply, read its data. An item
 * without data for a key in its scope gets the key's default.
 */
final class DocumentReader
{
    static final String GRAPHML_NAMESPACE = "http://graphml.graphdrawing.org/xmlns";

    private final XmlReader reader;
    private final ReferenceResolver resolver;

    /** The readers of each key, by key id. */
    private final Map<String, List<ElementWriter>> readersByKey = new HashMap<>();
    /** The scope ({@code for}) of each key, by key id. */
    private final Map<String, String> scopeByKey = new HashMap<>();
    /** The folding format version in each key's {@code attr.uri} ("1.1" for {@code .../folding/1.1/...}), by key id. */
    private final Map<String, String> versionByKey = new HashMap<>();
    private final Map<String, Node2> nodesById = new HashMap<>();
    private final Map<String, Endpoint2> portsByName = new HashMap<>();

    DocumentReader(@Nonnull XmlReader reader, @Nonnull ReferenceResolver resolver)
    {
        this.reader = reader;
        this.resolver = resolver;
    }

    void read(@Nonnull SerializationContext ctx, @Nonnull Graph graph, @Nonnull Document document) throws IOException
    {
        Element root = document.getDocumentElement();
        if (root == null || !isGraphML(root, "graphml"))
        {
            throw new IOException("The document is not GraphML: its root is not a graphml element");
        }
        for (Element key : children(root, "key"))
        {
            readKey(ctx, key);
        }
        SerializationContext graphCtx = new ChildContext(ctx, graph);
        readData(graphCtx, root, "graphml");
        for (Element child : children(root, "graph"))
        {
            readGraph(ctx, graph, child, null);
        }
    }

    private void readKey(SerializationContext ctx, Element key) throws IOException
    {
        String id = key.getAttribute("id");
        List<ElementWriter> readers = new ArrayList<>(reader.readElement(ctx, key));
        readers.sort(Comparator.comparingInt(r -> r.getPriority().getPriority()));
        for (ElementWriter keyReader : readers)
        {
            if (keyReader instanceof XmlBinding)
            {
                ((XmlBinding) keyReader).readDefault(ctx, key);
            }
        }
        readersByKey.put(id, readers);
        String scope = key.getAttribute("for");
        scopeByKey.put(id, scope.isEmpty() ? "all" : scope);
        String uri = key.getAttribute("attr.uri");
        int start = uri.indexOf("/folding/") + "/folding/".length();
        int end = start < "/folding/".length() ? -1 : uri.indexOf('/', start);
        versionByKey.put(id, end < 0 ? null : uri.substring(start, end));
    }

    /** @return The folding format version that the key's data was written in, or null where its key names none. */
    @Nullable
    String getVersion(String keyId)
    {
        return versionByKey.get(keyId);
    }

    private void readGraph(SerializationContext ctx, Graph graph, Element graphElement, @Nullable Node2 parent)
        throws IOException
    {
        // Nodes first: GraphML lets an edge come before the nodes it connects.
        for (Element nodeElement : children(graphElement, "node"))
        {
            readNode(ctx, graph, nodeElement, parent);
        }
        for (Element edgeElement : children(graphElement, "edge"))
        {
            readEdge(ctx, edgeElement);
        }
        readData(new ChildContext(ctx, graph), graphElement, "graph");
    }

    private void readNode(SerializationContext ctx, Graph graph, Element nodeElement, @Nullable Node2 parent)
        throws IOException
    {
        String id = nodeElement.getAttribute("id");
        Node2 node = resolver.resolveNode(at(ctx, nodeElement));
        nodesById.put(id, node);
        if (parent != null)
        {
            graph.setParent(node, parent);
        }
        SerializationContext nodeCtx = new ChildContext(ctx, node);
        for (Element portElement : children(nodeElement, "port"))
        {
            Endpoint2 port = resolver.resolveEndpoint(at(nodeCtx, portElement), node);
            portsByName.put(id + '\u0000' + portElement.getAttribute("name"), port);
            readData(new ChildContext(nodeCtx, port), portElement, "port");
        }
        readData(nodeCtx, nodeElement, "node");
        for (Element nested : children(nodeElement, "graph"))
        {
            graph.setGroup(node, true);
            readGraph(ctx, graph, nested, node);
        }
    }

    private void readEdge(SerializationContext ctx, Element edgeElement) throws IOException
    {
        String sourceId = edgeElement.getAttribute("source");
        String targetId = edgeElement.getAttribute("target");
        Node2 source = nodesById.get(sourceId);
        Node2 target = nodesById.get(targetId);
        if (source == null || target == null)
        {
            throw new IOException("Edge " + edgeElement.getAttribute("id") + " refers to an unknown node "
                + (source == null ? sourceId : targetId));
        }
        Endpoint2 sourcePort = portsByName.get(sourceId + '\u0000' + edgeElement.getAttribute("sourceport"));
        Endpoint2 targetPort = portsByName.get(targetId + '\u0000' + edgeElement.getAttribute("targetport"));
        Component2 edge = resolver.resolveEdge(at(ctx, edgeElement), source, sourcePort, target, targetPort);
        readData(new ChildContext(ctx, edge), edgeElement, "edge");
    }

    /**
     * Reads the {@code data} children of the element with the readers of their keys; the keys of
     * the scope without data give the item their default.
     */
    private void readData(SerializationContext itemCtx, Element element, String scope) throws IOException
    {
        Set<String> read = new HashSet<>();
        for (Element data : children(element, "data"))
        {
            String key = data.getAttribute("key");
            List<ElementWriter> readers = readersByKey.get(key);
            if (readers == null)
            {
                continue;
            }
            read.add(key);
            // The item stays the current object; the data element is known to the context, so
            // that prefixes in the data resolve against it.
            SerializationContext dataCtx = at(itemCtx, data);
            for (ElementWriter keyReader : readers)
            {
                keyReader.writeNode(dataCtx, data);
            }
        }
        for (Map.Entry<String, List<ElementWriter>> entry : readersByKey.entrySet())
        {
            String keyScope = scopeByKey.get(entry.getKey());
            if (!read.contains(entry.getKey()) && (keyScope.equals(scope) || keyScope.equals("all")))
            {
                for (ElementWriter keyReader : entry.getValue())
                {
                    keyReader.flush(itemCtx);
                }
            }
        }
    }

    /** @return A context like the given one that knows the XML element being read and this reader. */
    private SerializationContext at(SerializationContext ctx, Element element)
    {
        ChildContext elementCtx = new ChildContext(ctx);
        elementCtx.setLocalInstance(Element.class, element);
        elementCtx.setLocalInstance(DocumentReader.class, this);
        return elementCtx;
    }

    private static boolean isGraphML(Element element, String localName)
    {
        String name = element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
        String namespace = element.getNamespaceURI();
        return localName.equals(name) && (namespace == null || GRAPHML_NAMESPACE.equals(namespace));
    }

    private static List<Element> children(Element parent, String localName)
    {
        List<Element> result = new ArrayList<>();
        for (Element child : DomHelper.elementChildren(parent))
        {
            if (isGraphML(child, localName))
            {
                result.add(child);
            }
        }
        return result;
    }
}
