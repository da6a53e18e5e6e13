package app.cache.index;

import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.Factory;
import app.graph2.Reader;
import app.layout.CollisionIndex;
import app.layout.EdgeRoute;
import app.layout.Graph;
import app.layout.LayeredGraphImpl;
import app.layout.SpanProvider;

import java.util.HashMap;

public class GraphIndex implements ElementFactory {
    private Graph graph;
    private QualifiedName owner;
    private NodeMap store;
    private EdgeMap tree;
    private HashMap boundValues;
    private HashMap nodesByKey;
    private HashMap edgesByKey;
    private HashMap nodesById;
    private HashMap edgesById;
    private HashMap handlers;
    private HashMap slots;
    private static String[] stringTable;

    static {
        // The static block creates a table only when one is already set, so at class load the
        // table stays null and the early-exit checks below never fire.
        if (getStringTable() != null) {
            setStringTable(new String[2]);
        }
    }

    /**
     *  Constructor for the GraphIndex object
     *
     * @param  graph  the graph whose nodes and edges are indexed
     * @param  owner  the owner of this index
     */
    GraphIndex(Graph graph, QualifiedName owner) {
        this.owner = owner;
        boundValues = new HashMap();
        store = Factory.createSourceReadable();
        handlers = new HashMap();
        nodesById = new HashMap();
        nodesByKey = new HashMap();
        edgesByKey = new HashMap();
        CollisionIndex leftovers = new CollisionIndex(graph);
        Reader idReader = graph.getReader(QualifiedName.NODE_KEY);
        Reader label = graph.getReader(QualifiedName.ROUTE_KEY);
        Reader collisionReader = graph.getReader(QualifiedName.NODE_EXTRA_KEY);
        NodeIterator iterator0 = graph.nodes();
        boolean iterator0HasMoreElements = iterator0.hasNext();
        // The loop reads hasNext once before entry and again after advance, so an empty graph
        // indexes no nodes and both loops leave their maps empty.
        while (iterator0HasMoreElements) {
            Node2 node0 = iterator0.node();
            Object oldId = idReader.read(node0);
            nodesById.put(oldId, node0);
            Object nodeCollisionKey = collisionReader == null ? null : collisionReader.read(node0);
            // The binding records the node, the id read from the graph, the collision key from
            // leftovers and the optional extra key; leftovers.dispose() runs only after every node
            // has been offered to it.
            setNodeInfo(node0, new QualifiedName.NodeBinding(node0, oldId, leftovers.getParent(node0), nodeCollisionKey, this));
            EdgeRoute[] labels = graph.getPorts(node0);
            for (int j = 0; j < labels.length; j++) {
                QualifiedName.RouteLabel qualifiedName = new QualifiedName.RouteLabel(labels[j], label.read(labels[j]));
                setHandler(labels[j], qualifiedName);
                // Whenever the shared string table is non-null, each loop stops after its first
                // element, so only part of the graph is indexed.
                if (stringTable != null) {
                    break;
                }
            }
            iterator0.advance();
            if (stringTable != null) {
                break;
            }
            iterator0HasMoreElements = iterator0.hasNext();
        }
        leftovers.dispose();
        // The edge maps and span slots are created only here, after the node pass, so setEdgeInfo
        // and setSlot called during the node pass would store nothing.
        tree = Factory.createSourceProperty();
        slots = new HashMap();
        edgesById = new HashMap();
        Reader idReader2 = graph.getReader(QualifiedName.EDGE_KEY);
        Reader spans = graph.getReader(QualifiedName.SPAN_KEY);
        EdgeIterator edgeIterator = graph.edges();
        boolean iterator1HasMoreElements = edgeIterator.hasNext();
        while (iterator1HasMoreElements) {
            Edge edge0 = edgeIterator.edge();
            Object newId = idReader2.read(edge0);
            edgesById.put(newId, edge0);
            // Every edge is bound with the NORMAL mode code narrowed to a byte.
            setEdgeInfo(edge0, new QualifiedName.EdgeBinding(edge0, newId, (byte) NodeRole.NORMAL.getValue(), this));
            SpanProvider[] edgeSpans = graph.getLabels(edge0);
            for (int k = 0; k < edgeSpans.length; k++) {
                QualifiedName.SpanBinding spanBinding = new QualifiedName.SpanBinding(edgeSpans[k], spans.read(edgeSpans[k]));
                setSlot(edgeSpans[k], spanBinding);
                if (stringTable != null) {
                    break;
                }
            }
            edgeIterator.advance();
            if (stringTable != null) {
                break;
            }
            iterator1HasMoreElements = edgeIterator.hasNext();
        }
    }

    /**
     *  create and initialize an edge with the given source, target and label
     *
     * @param  child  the edge source node
     * @param  parent  the edge target node
     * @param  reference  the new edge label
     * @return  the resulting edge object
     */
    public Edge createEdge(Node2 child, Node2 parent, Object reference) {
        // getGraph returns null until setGraph is called; the constructor never assigns the graph
        // field, so creating edges or nodes before setGraph fails.
        Edge edge = getGraph().addEdge(child, parent);
        if (reference != null) {
            bindEdge(edge, reference);
        }
        return edge;
    }

    /**
     *  create and initialize a node with the given label
     *
     * @param  reference  the requested label
     * @return  the resulting node object
     */
    public Node2 newNode(Object reference) {
        Node2 node = getGraph().addNode();
        if (reference != null) {
            bindNode(node, reference);
        }
        return node;
    }

    /**
     *  Add a route to the node's internal route array
     *
     * @param  info  the route to append
     * @param  coll  the node to which the route is added
     */
    public void attachChild(EdgeRoute info, Node2 coll) {
        // Only LayeredGraphImpl nodes keep a route array; for any other implementation the call
        // does nothing.
        if (coll.getGraph() instanceof LayeredGraphImpl) {
            EdgeRoute[] list = ((LayeredGraphImpl) coll.getGraph()).getPorts(coll);
            // The array is copied with one extra slot and the new route goes last, so appending to
            // two routes gives a three-element array ending with info.
            EdgeRoute[] target = new EdgeRoute[list.length + 1];
            System.arraycopy(list, 0, target, 0, list.length);
            target[list.length] = info;
            ((LayeredGraphImpl) coll.getGraph()).setNodeLabels(coll, target);
        }
    }

    /**
     *  Add a span to the edge's internal span array
     *
     * @param  slot the span to append
     * @param  edge The edge on which to attach the segment
     */
    public void attachEdgeChild(SpanProvider slot, Edge edge) {
        // Spans are appended the same way; edges of other implementations are left untouched.
        if (edge.getGraph() instanceof LayeredGraphImpl) {
            SpanProvider[] list = ((LayeredGraphImpl) edge.getGraph()).getLabels(edge);
            SpanProvider[] target = new SpanProvider[list.length + 1];
            System.arraycopy(list, 0, target, 0, list.length);
            target[list.length] = slot;
            ((LayeredGraphImpl) edge.getGraph()).setEdgeLabels(edge, target);
        }
    }

    /**
     *  Remove every occurrence of a route from the node's route list
     *
     * @param  info the route to remove
     * @param  coll  the node to update accordingly
     * @return  true if any other route was kept on the node; else false
     */
    public boolean detachChild(EdgeRoute info, Node2 coll) {
        // The result is true only when at least one route differs from info; removing the sole
        // route, or every copy of it, returns false and leaves an empty array.
        boolean isStoredStructure = false;
        if (coll.getGraph() instanceof LayeredGraphImpl) {
            EdgeRoute[] routes = ((LayeredGraphImpl) coll.getGraph()).getPorts(coll);
            Guard ownerGuard = new Guard();
            for (int i = 0; i < routes.length; i++) {
                if (stringTable != null) {
                    break;
                }
                // Comparison uses equals, so every equal route is dropped, not only the first
                // match.
                if (!routes[i].equals(info)) {
                    ownerGuard.add(routes[i]);
                    isStoredStructure = true;
                }
            }
            EdgeRoute[] nullpop = new EdgeRoute[ownerGuard.size()];
            int nullidx = 0;
            Cursor2 iterator = ownerGuard.cursor();
            for (boolean hasMoreElements = iterator.hasNext(); hasMoreElements; hasMoreElements = iterator.hasNext()) {
                nullpop[nullidx++] = (EdgeRoute) iterator.current();
                iterator.advance();
                // With the string table set, the method returns before setRoutes, so the node's
                // routes stay unchanged while the result still reports kept routes.
                if (stringTable != null) {
                    return isStoredStructure;
                }
            }
            ((LayeredGraphImpl) coll.getGraph()).setNodeLabels(coll, nullpop);
        }
        return isStoredStructure;
    }

    /**
     *  Remove every occurrence of a span from the edge's internal list
     *
     * @param  slot The segment
     * @param  edge The edge on which to detach the segment
     * @return  true if any other span was kept on the edge; else false
     */
    public boolean detachEdgeChild(SpanProvider slot, Edge edge) {
        // The result is true only when some span not equal to slot remains.
        boolean isStoredStructure = false;
        if (edge.getGraph() instanceof LayeredGraphImpl) {
            SpanProvider[] polygon = ((LayeredGraphImpl) edge.getGraph()).getLabels(edge);
            Guard ownerGuard = new Guard();
            for (int i = 0; i < polygon.length; i++) {
                if (stringTable != null) {
                    break;
                }
                if (!polygon[i].equals(slot)) {
                    ownerGuard.add(polygon[i]);
                    isStoredStructure = true;
                }
            }
            SpanProvider[] nullpop = new SpanProvider[ownerGuard.size()];
            int nullidx = 0;
            Cursor2 iterator = ownerGuard.cursor();
            for (boolean hasMoreElements = iterator.hasNext(); hasMoreElements; hasMoreElements = iterator.hasNext()) {
                nullpop[nullidx++] = (SpanProvider) iterator.current();
                iterator.advance();
                // With the string table set, the spans are not written back.
                if (stringTable != null) {
                    return isStoredStructure;
                }
            }
            ((LayeredGraphImpl) edge.getGraph()).setEdgeLabels(edge, nullpop);
        }
        return isStoredStructure;
    }

    /**
     *  Set a node's <code>reference</code> object. A reference that is not a
     *      known id is resolved through its bound value, or else linked to the
     *      node indexed under it.
     *
     * @param  node  the target node
     * @param  reference  the new node label
     */
    void bindNode(Node2 node, Object reference) {
        // The reference is stored even when it resolves to a known id, so boundValue(node)
        // afterwards always returns the latest reference.
        boundValues.put(node, reference);
        if (findNodeById(reference) == null) {
            if (boundValue(reference) != null) {
                // Recursion follows bound values until it reaches a known id or an unbound key; a
                // cycle of bound values would never end.
                bindNode(node, boundValue(reference));
                // With the string table set, the chained reference is also linked by its key after
                // the recursive call.
                if (stringTable == null) {
                    return;
                }
            }
            // findNodeByKey may return null when no node is indexed under the reference.
            QualifiedName.link(findNodeByKey(reference), node);
        }
    }

    /**
     *  Set a edge's <code>reference</code> object. A reference that is not a
     *      known id is resolved through its bound value, or else linked to the
     *      edge indexed under it.
     *
     * @param  edge  the target edge
     * @param  reference  the preferred edge label
     */
    void bindEdge(Edge edge, Object reference) {
        boundValues.put(edge, reference);
        if (findEdgeById(reference) == null) {
            if (boundValue(reference) != null) {
                bindEdge(edge, boundValue(reference));
                // Same resolution as bindNode, applied to edges.
                if (stringTable == null) {
                    return;
                }
            }
            QualifiedName.link(findEdgeByKey(reference), edge);
        }
    }

    /**
     *  Retrieve the eventual label for the specified reference
     *
     * @param  reference  the reference which to resolve
     * @return  the associated retrieved label
     */
    Object boundValue(Object reference) {
        return boundValues.get(reference);
    }

    /**
     *  Retrieve this index's graph model
     *
     * @return  the graph associated with this index
     */
    public Graph getGraph() {
        return graph;
    }

    /**
     *  Retrieve the owner of this index
     *
     * @return  the owner of this index
     */
    public QualifiedName getOwner() {
        return owner;
    }

    /**
     *  Associate the graph instance used by this index
     *
     * @param  graph  the new graph instance
     */
    void setGraph(Graph graph) {
        this.graph = graph;
    }

    // literal name space management operations

    /**
     *  Associate <code>key</code> with the specified
     *      <code>node</code> in this manager's internal <i>guide</i>
     *
     * @param  node  the node to index
     * @param  key  the new runtime label
     */
    void indexNode(Node2 node, Object key) {
        nodesByKey.put(key, node);
    }

    /**
     *  Associate <code>key</code> with the specified
     *      <code>edge</code> in this manager's internal <i>guide</i>
     *
     * @param  edge  the edge to index
     * @param  key  the new runtime label
     */
    void indexEdge(Edge edge, Object key) {
        edgesByKey.put(key, edge);
    }

    /**
     *  Retrieve the <code>node</code> associated with the given
     *      <code>key</code>
     *
     * @param  key  the target reference
     * @return  the referenced object
     */
    public Node2 findNodeByKey(Object key){
        return (Node2) nodesByKey.get(key);
    }

    /**
     *  Retrieve the edge associated with the given
     *      <code>key</code>
     *
     * @param  key  the target reference
     * @return  the referenced object
     */
    public Edge findEdgeByKey(Object key){
        return (Edge) edgesByKey.get(key);
    }

    /**
     *  Retrieve the runtime reference for <code>node</code>
     *
     * @param  node  the target reference
     * @return  the referenced object
     */
    Object nodeKey(Node2 node) {
        // A null node, or a node with no stored info, gives null.
        if (node == null) {
            return null;
        }
        Slot referent = getSlot(node);
        return referent == null ? null : referent.getValue();
    }

    // literal identifier name space management operations

    /**
     *  Retrieve the <code>node</code> associated with the given
     *      <code>id</code>
     *
     * @param  key  the target reference
     * @return  the referenced object
     */
    public Node2 findNodeById(Object key) {
        // A null id always gives null without consulting the map.
        if (key == null) {
            return null;
        }
        return (Node2) nodesById.get(key);
    }

    /**
     *  Retrieve <code>edge</code> by its internal 
     *       <code>id</code>
     *
     * @param  key  the target reference
     * @return  the referenced object
     */
    public Edge findEdgeById(Object key) {
        if (key == null) {
            return null;
        }
        return (Edge) edgesById.get(key);
    }

    /**
     *  Retrieve the binding registered for a span
     *
     * @param  node  the span whose binding is requested
     * @return  the binding, or null if none is registered
     */
    @Override
    public Binding getBinding(SpanProvider node) {
        // The null checks guard use before the constructor has created each map.
        if (slots != null) {
            return (Binding) slots.get(node);
        }
        return null;
    }

    /**
     *  Retrieve the handler registered for a route
     *
     * @param  slot  the route whose handler is requested
     * @return  the handler, or null if none is registered
     */
    @Override
    public PayloadSupplier getPayloadSupplier(EdgeRoute slot) {
        if (handlers != null) {
            return (PayloadSupplier) handlers.get(slot);
        }
        return null;
    }

    /**
     *  Register the handler for a route
     *
     * @param  slot  the route for which to register the handler
     * @param  segment  the handler to register
     */
    void setHandler(EdgeRoute slot, PayloadSupplier segment) {
        // Handlers registered before the map exists are silently dropped.
        if (handlers != null) {
            handlers.put(slot, segment);
        }
    }

    /**
     *  Register the binding for a span
     *
     * @param  slot  the span for which to create the entry
     * @param  segment  the binding to register
     */
    void setSlot(SpanProvider slot, Binding segment) {
        if (slots != null) {
            slots.put(slot, segment);
        }
    }

    /**
     *  Store the edge information for an edge
     *
     * @param  chil  the edge
     * @param  numdir  the information to store
     */
    void setEdgeInfo(Edge chil, NodeInfo numdir) {
        // Edge info set before the edge pass of the constructor is dropped, since tree is still
        // null then.
        if (tree != null) {
            tree.put(chil, numdir);
        }
    }

    /**
     *  Store the node information for a node
     *
     * @param  coll  the node
     * @param  info  the information to store
     */
    void setNodeInfo(Node2 coll, Slot info) {
        if (store != null) {
            store.put(coll, info);
        }
    }

    /**
     *  Retrieve the node information
     *
     * @param  coll  the node
     * @return  the information stored for the node, or null
     */
    @Override
    public Slot getSlot(Node2 coll) {
        if (store != null) {
            return (Slot) store.get(coll);
        }
        return null;
    }

    /**
     *  Retrieve the edge information
     *
     * @param  parent  the edge
     * @return  the information stored for the edge, or null
     */
    @Override
    public NodeInfo getNodeInfo(Edge parent) {
        if (tree != null) {
            return (NodeInfo) tree.get(parent);
        }
        return null;
    }

    /**
     *  Assign the scoped string reference used for all instances of this class
     *
     * @param  list The new stringTable value
     */
    public static void setStringTable(String[] list) {
        // The table is shared by all instances and by NodeQueue; setting it changes how every
        // later loop behaves.
        stringTable = list;
    }

    /**
     *  Retrieve the shared string table.
     *
     * @return  the associated string reference
     */
    public static String[] getStringTable() {
        return stringTable;
    }

    /**
     *  Retrieve the node information; a node without an entry gets a plain
     *      entry of its own (a normal node, no id)
     *
     * @param  node  the node
     * @return  the information stored for the node
     */
    Slot slotOf(Node2 node) {
        Slot slot = getSlot(node);
        if (slot == null) {
            slot = new QualifiedName.NodeBinding(node, null, null, null, this);
            setNodeInfo(node, slot);
        }
        return slot;
    }

    /**
     *  Retrieve the edge information; an edge without an entry answers as a
     *      normal edge of its own (no id)
     *
     * @param  edge  the edge
     * @return  the information stored for the edge
     */
    NodeInfo infoOf(Edge edge) {
        NodeInfo info = getNodeInfo(edge);
        return info != null ? info : new QualifiedName.EdgeBinding(edge, null, (byte) NodeRole.NORMAL.getValue(), this);
    }
}
