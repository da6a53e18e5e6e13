/*
 * Keeps a graph of nodes, edges, ports, bends and labels in intrusive doubly linked lists, in
 * which each element carries its own previous and next links plus a graph reference that marks it
 * as attached. The create methods build detached elements. The insert and remove methods link them
 * into a top-level ElementList, into an owner's port, label or bend list, or into a port's
 * incoming or outgoing edge chain, while also keeping the owners' edge counters in step. Element
 * setters report changes to the shared DefaultGraphContext once the element is attached. Lookups
 * on attached elements go through findCapability and the per-kind Registry objects filled in the
 * constructor; detached elements answer from lookupLocal. The edge views and cursors read the port
 * chains and counters directly, so every connect, reconnect and port move must keep those pointers
 * and counts consistent.
 */
package app.binding;

import app.util.Attributes;

import app.geometry.AnchorLocation;
import app.geometry.Box;
import app.geometry.Interactive;
import app.geometry.MutableSized;
import app.geometry.OrientedRect;
import app.geometry.OrientedRect2;
import app.geometry.PointView;
import app.geometry.SizeD;
import app.geometry.SizeUtils;
import app.graph.labels.Appearance;
import app.diagram.ports.location.Overlay;
import app.graph.style.node.FillStyle;
import app.graph.style.node.NodeStyle;
import app.graph.style.node.NodeView;
import app.graph.style.node.ShapeHolder;
import app.graph.labeling.PathPropertiesFactory;
import app.graph.labeling.PointModelFactory;
import app.graph.labeling.SegmentPropertiesFactory;
import app.util.CollectionUtils;
import app.util.Cursor2;
import app.util.CursorCollection;
import app.util.Errors;
import app.util.ListEnumerable;
import app.util.QueryIterable;

import java.lang.reflect.Array;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * Default graph structure. Nodes, edges, ports, labels and bends are kept in doubly linked lists;
 * edges are additionally chained into the incoming and outgoing lists of their ports.
 */
class NodeStructure implements ConverterRegistry {
    /**
     * Code of the INVALID license status, compared with the current result when the first
     * NodeStructure is built.
     */
    private static final int INVALID_CODE = LicenseCheck.Status.INVALID.getCode();

    /**
     * Top-level node list; its owner is the graph reference stamped on each node it links, which
     * is how containsNode recognizes members.
     */
    private final ElementList<LinkedNode, Node2> nodes;
    /**
     * Top-level edge list, sharing the same owner value as the node list.
     */
    private final ElementList<Edge, Component2> edges;
    /**
     * One Registry per element kind; register and unregister choose among these five by class, and
     * findCapability resolves through them.
     */
    private final Registry nodeSupport;
    private final Registry edgeSupport;
    private final Registry portSupport;
    private final Registry bendSupport;
    private final Registry labelSupport;
    /**
     * Shared by all instances and filled by the first constructor; null means the license result
     * has not been read yet.
     */
    static Boolean unchecked;
    /**
     * Receives the change events raised by attached elements; those callers read it without a null
     * check, so it must be set before attached elements are changed.
     */
    private DefaultGraphContext listener;

    public final DefaultGraphContext getChangeListener() {
        return listener;
    }

    public final void setChangeListener(DefaultGraphContext value) {
        listener = value;
    }

    public NodeStructure() {
        if (unchecked == null) {
            // The result is read once per class, and later instances reuse the cached outcome.
            unchecked = LicenseCheck.getResult().getStatus().getCode() == INVALID_CODE;
        }
        // Without a valid license the lists get no owner, so no element can be added to them.
        NodeStructure owner = unchecked.booleanValue() ? null : this;
        // The edge list gets the same owner value, and the element constructors below pass it on
        // to each nested label, port and bend list.
        nodes = new ElementList<>(owner);
        edges = new ElementList<>(owner);
        nodeSupport = new Registry();
        edgeSupport = new Registry();
        portSupport = new Registry();
        bendSupport = new Registry();
        labelSupport = new Registry();
        // Each of the five kinds receives a Mediator, which answers for this file's elements
        // through lookupLocal, followed by one further converter of its own.
        register(Node2.class, new Mediator());
        register(Node2.class, new ContextTypeResolver());
        register(Component2.class, new Mediator());
        register(Component2.class, new ServiceLocator());
        register(GraphNode.class, new Mediator());
        register(GraphNode.class, new CursorProvider());
        register(Binding.class, new Mediator());
        register(Binding.class, new LookupProvider());
        register(Endpoint2.class, new Mediator());
        register(Endpoint2.class, new PortLookupContext());
    }

    @Override
    public final boolean hasConverter(Class type) {
        if (type == Node2.class)
            return true;
        if (type == Component2.class)
            return true;
        if (type == GraphNode.class)
            return true;
        if (type == Endpoint2.class)
            return true;
        if (type == Binding.class)
            return true;
        if (type == EditableItem.class)
            return false;
        return false;
    }

    @Override
    public final void register(Class type, Registration converter) {
        if (type == Node2.class)
            nodeSupport.push(converter);
        else if (type == Component2.class)
            edgeSupport.push(converter);
        else if (type == GraphNode.class)
            bendSupport.push(converter);
        else if (type == Endpoint2.class)
            portSupport.push(converter);
        else if (type == Binding.class)
            labelSupport.push(converter);
        else
            throw new IllegalArgumentException("Cannot decorate type " + type);
    }

    @Override
    public final void unregister(Class type, Registration converter) {
        if (type == Node2.class)
            nodeSupport.remove(converter);
        else if (type == Component2.class)
            edgeSupport.remove(converter);
        else if (type == GraphNode.class)
            bendSupport.remove(converter);
        else if (type == Endpoint2.class)
            portSupport.remove(converter);
        else if (type == Binding.class)
            labelSupport.remove(converter);
        else if (type == EditableItem.class)
            return;
    }

    /**
     * Returns the live list itself, so its contents change as nodes are inserted and removed.
     */
    public final ListEnumerable<Node2> getNodes() {
        return nodes;
    }

    public final ListEnumerable<Component2> getEdges() {
        return edges;
    }

    /**
     * The new node is detached: its graph reference stays null until insertNodeBefore links it,
     * while its own label and port lists already take the node list's owner.
     */
    public final Node2 createNode() {
        return new LinkedNode(nodes.owner);
    }

    /**
     * A null or unattached anchor appends at the end; otherwise the node goes directly before the
     * anchor. The cast requires a node made by createNode.
     */
    public final void insertNodeBefore(Node2 newNode, Node2 anchor) {
        nodes.insertBefore((LinkedNode) newNode, anchor);
    }

    /**
     * Like createNode, the edge starts detached, and its label, port and bend lists take the edge
     * list's owner.
     */
    public final Component2 createEdge() {
        return new Edge(edges.owner);
    }

    /**
     * Links the edge into three chains: the global edge list before edgeAnchor, the source port's
     * outgoing chain before sourceAnchor, and the target port's incoming chain before
     * targetAnchor. Any anchor that is null or not attached means append. The edge must not be
     * connected yet, because the port insert methods throw when its source or target is already
     * set.
     */
    public final void connectEdge(Component2 edge,
                                  Component2 edgeAnchor,
                                  Endpoint2 sourcePort,
                                  Component2 sourceAnchor,
                                  Endpoint2 targetPort,
                                  Component2 targetAnchor) {
        edges.insertBefore((Edge) edge, edgeAnchor);
        Edge u = (Edge) edge;
        Port source = (Port) sourcePort;
        // Anchors that are not this file's Edge become null, which the port turns into an append
        // at the end of its chain.
        Edge sourceAnchorEdge = sourceAnchor instanceof Edge ? (Edge) sourceAnchor : null;
        source.insertSourceEdge(u, sourceAnchorEdge);
        Port target = (Port) targetPort;
        Edge targetAnchorEdge = targetAnchor instanceof Edge ? (Edge) targetAnchor : null;
        target.insertTargetEdge(u, targetAnchorEdge);
    }

    /**
     * Unlinks the node from the node list only; its ports and their edge chains are left as they
     * are.
     */
    public final void removeNode(Node2 node) {
        nodes.remove(node);
    }

    /**
     * Unhooks the edge from its source port's outgoing chain and its target port's incoming chain,
     * which also lowers both owners' counters, and then from the global edge list.
     */
    public final void removeEdge(Component2 edge) {
        Edge u = (Edge) edge;
        ((Port) edge.getHead()).removeSourceEdge(u);
        ((Port) edge.getTail()).removeTargetEdge(u);
        edges.remove(edge);
    }

    /**
     * Each call builds a new view that reads the port's chains live. An unknown direction yields
     * the shared empty list. For example, INCOMING lists the edges whose target is this port, in
     * incoming-chain order.
     */
    public final ListEnumerable<Component2> getPortEdges(Endpoint2 port, @Nonnull EdgeDirection direction) {
        if (EdgeDirection.INCOMING.equals(direction))
            return new IncomingEdges((Port) port);
        if (EdgeDirection.OUTGOING.equals(direction))
            return new OutgoingEdges((Port) port);
        if (EdgeDirection.ALL.equals(direction))
            return new PortEdges((Port) port);
        return ListEnumerable.EMPTY;
    }

    /**
     * Owner views cover every port of the owner in port-list order. An owner that is not one of
     * this file's nodes or edges, or an unknown direction, yields the empty list.
     */
    public final ListEnumerable<Component2> getOwnerEdges(Endpoint owner, @Nonnull EdgeDirection direction) {
        if (owner instanceof AbstractPortOwner) {
            AbstractPortOwner n = (AbstractPortOwner) owner;
            if (EdgeDirection.INCOMING.equals(direction))
                return new OwnerIncomingEdges(n);
            if (EdgeDirection.OUTGOING.equals(direction))
                return new OwnerOutgoingEdges(n);
            if (EdgeDirection.ALL.equals(direction))
                return new OwnerEdges(n);
        }
        return ListEnumerable.EMPTY;
    }

    /**
     * These style setters write the field directly and raise no change event, unlike text,
     * location and constraint changes.
     */
    public final void setNodeShape(Node2 node, NodeStyle nodeDescriptor) {
        ((LinkedNode) node).nodeShape = nodeDescriptor;
    }

    public final void setPortShape(Endpoint2 port, ShapeHolder portShape) {
        ((Port) port).portShape = portShape;
    }

    public final void setEdgeShape(Component2 edge, FillStyle edgeDescriptor) {
        ((Edge) edge).edgeShape = edgeDescriptor;
    }

    public final void setLabelShape(Binding label, NodeView labelShape) {
        ((Label) label).labelShape = labelShape;
    }

    /**
     * The port starts detached. Because setConstraint fires only for a port that has an owner,
     * assigning the first constraint here raises no event.
     */
    public final Endpoint2 createPort(Endpoint owner, Overlay parameter) {
        Port p = new Port(nodes.owner);
        p.setConstraint(parameter);
        return p;
    }

    /**
     * Links the port before the anchor in the owner's port list and adds the port's existing edge
     * counts to the owner's totals, so a port that already carries edges keeps the totals right.
     * Incoming edges feed portEdgeCountOut and outgoing ones portEdgeCountIn, matching what the
     * chain methods increment.
     */
    public final void insertPort(Endpoint owner, Endpoint2 port, Endpoint2 anchor) {
        Port p = (Port) port;
        AbstractPortOwner n = (AbstractPortOwner) owner;
        n.getPortList().insertBefore(p, anchor);
        p.owner = n;
        // Example: a port with 2 incoming edges and 1 outgoing edge raises portEdgeCountOut by 2
        // and portEdgeCountIn by 1.
        n.portEdgeCountOut += p.inEdgeCount;
        n.portEdgeCountIn += p.outEdgeCount;
    }

    /**
     * Reverses insertPort: unlinks the port, clears its owner and subtracts its counts. The port's
     * own edge chains stay intact.
     */
    public final void removePort(Endpoint2 port) {
        AbstractPortOwner n = (AbstractPortOwner) port.getOwner();
        n.getPortList().remove(port);
        Port p = (Port) port;
        p.owner = null;
        n.portEdgeCountOut -= p.inEdgeCount;
        n.portEdgeCountIn -= p.outEdgeCount;
    }

    /**
     * Only elements implementing the private Lookup interface, meaning instances of this file's
     * element classes, can be contained; the checks below then dispatch by kind.
     */
    public final boolean contains2(EditableItem element) {
        if (!(element instanceof Lookup))
            return false;
        if (element instanceof Node2)
            return containsNode((Node2) element);
        if (element instanceof Component2)
            return containsEdge((Component2) element);
        if (element instanceof GraphNode)
            return containsBend((GraphNode) element);
        if (element instanceof Endpoint2)
            return containsPort((Endpoint2) element);
        if (element instanceof Binding)
            return containsLabel((Binding) element);
        return false;
    }

    /**
     * Runs in constant time, because ElementList.contains compares the element's graph stamp with
     * the list owner instead of walking the list.
     */
    public final boolean containsNode(Node2 node) {
        return nodes.contains(node);
    }

    public final boolean containsEdge(Component2 edge) {
        return edges.contains(edge);
    }

    /**
     * A port counts as contained only if it has an owner, that owner is itself contained (a node,
     * or an edge when the port sits on an edge), and the owner's port list reports the port.
     */
    public final boolean containsPort(Endpoint2 port) {
        Port p = port instanceof Port ? (Port) port : null;
        if (p == null || p.getOwner() == null)
            return false;
        if (!contains2(p.getOwner()))
            return false;
        if (!((AbstractPortOwner) p.getOwner()).getPortList().contains(port))
            return false;
        return true;
    }

    /**
     * Follows the same pattern for bends: the bend needs an owning edge that is in the graph and
     * whose bend list reports it.
     */
    public final boolean containsBend(GraphNode bend) {
        Bend g1 = bend instanceof Bend ? (Bend) bend : null;
        if (g1 == null || g1.getOwner() == null)
            return false;
        if (!containsEdge(g1.getOwner()))
            return false;
        if (!((Edge) g1.getOwner()).bends.contains(bend))
            return false;
        return true;
    }

    /**
     * Labels can sit on edges, nodes or ports. Each case checks the owner first and then the
     * owner's label list. A label without an owner matches no case and yields false.
     */
    public final boolean containsLabel(Binding label) {
        Label c1 = label instanceof Label ? (Label) label : null;
        if (c1 == null)
            return false;
        ItemCollectionProvider target = c1.getOwner();
        if (target instanceof Component2) {
            if (!containsEdge((Component2) target))
                return false;
            if (!((AbstractLabelOwner) target).labels.contains(label))
                return false;
            return true;
        }
        if (target instanceof Node2) {
            if (!containsNode((Node2) target))
                return false;
            if (!((AbstractLabelOwner) target).labels.contains(label))
                return false;
            return true;
        }
        if (target instanceof Endpoint2) {
            if (!containsPort((Endpoint2) target))
                return false;
            if (!((AbstractLabelOwner) target).labels.contains(label))
                return false;
            return true;
        }
        return false;
    }

    /**
     * Creates a bend at 0,0 with no graph and no edge; both are set only when insertBend links it.
     */
    public final GraphNode createBend(Component2 edge) {
        return new Bend();
    }

    /**
     * Links the bend before the anchor in the edge's bend list, or appends it when the anchor is
     * absent. It then records the edge, which lets the bend raise location and tag events.
     */
    public final void insertBend(Component2 edge, GraphNode anchor, GraphNode bend) {
        Edge u = (Edge) edge;
        Bend g1 = (Bend) bend;
        u.bends.insertBefore(bend, anchor);
        g1.edge = u;
    }

    /**
     * Unlinks the bend from the owning edge's bend list and clears the edge back-reference, so
     * later moves of the bend raise no events.
     */
    public final void removeBend(GraphNode bend) {
        ((Edge) bend.getOwner()).bends.remove(bend);
        ((Bend) bend).edge = null;
    }

    /**
     * Starts with empty text, a preferred size of 30 by 30 and a 30 by 30 shape at the origin. The
     * graph reference is set at once, but the label only fires events after insertLabel gives it
     * an owner.
     */
    public final Binding createLabel(ItemCollectionProvider target, Appearance layoutParameter) {
        Label c1 = new Label("", 30.0, 30.0, new OrientedRect2(0.0, 0.0, 30.0, 30.0, 0.0, -1.0));
        c1.layoutStyle = layoutParameter;
        c1.graph = this;
        return c1;
    }

    /**
     * Links before the anchor, or appends when the anchor is absent, and then sets the owner that
     * containsLabel and the event checks depend on.
     */
    public final void insertLabel(ItemCollectionProvider target, Binding label, Binding anchor) {
        Label c1 = (Label) label;
        AbstractLabelOwner t = (AbstractLabelOwner) target;
        t.labels.insertBefore(c1, anchor);
        c1.owner = t;
    }

    /**
     * Unlinks the label from its owner's label list and clears the owner, so the label stops
     * raising events.
     */
    public final void removeLabel(Binding label) {
        ((AbstractLabelOwner) label.getOwner()).labels.remove(label);
        ((Label) label).owner = null;
    }

    /**
     * Null text is rejected. An attached label reports a change, passing the old text, only when
     * the new text differs by equals. A detached label is updated silently.
     */
    public final void setLabelText(Binding label, String text) {
        if (text == null)
            throw Errors.nullArgument();
        Label c1 = (Label) label;
        if (label.getOwner() != null) {
            String oldText = c1.text;
            if (!Objects.equals(oldText, text)) {
                c1.text = text;
                getChangeListener().onLabelTextChanged(label, oldText);
            }
            return;
        }
        c1.text = text;
    }

    public final void setLabelStyle(Binding label, Appearance layoutDescriptor) {
        ((Label) label).layoutStyle = layoutDescriptor;
    }

    /**
     * The SizeD's width and height become the label position's x and y. setLocation fires
     * onLabelSizeChanged only when a value changes and the label is attached.
     */
    public final void setLabelLocation(Binding label, @Nonnull SizeD location) {
        ((Label) label).setLocation(location.width, location.height);
    }

    /**
     * Goes through setConstraint, so assigning the identical constraint does nothing, and an
     * attached port fires onPortLocationParameterChanged.
     */
    public final void setPortConstraint(Endpoint2 port, Overlay parameter) {
        ((Port) port).setConstraint(parameter);
    }

    /**
     * Fires a single onBendLocationChanged with both old coordinates when either coordinate
     * changes and the bend is attached.
     */
    public final void setBendLocation(GraphNode bend, double x, double y) {
        ((Bend) bend).setLocation(x, y);
    }

    /**
     * Only the ports that differ by identity are swapped. The old link must be removed first,
     * because the append methods throw while the endpoint is still set. A moved edge always lands
     * at the end of the new port's chain. Example: with the same source but a new target, only the
     * incoming chains change.
     */
    public final void reconnectEdge(Component2 edge, Endpoint2 newSource, Endpoint2 newTarget) {
        Edge u = (Edge) edge;
        Port p = u.source;
        Port p1 = u.target;
        if (p != newSource) {
            p.removeSourceEdge(u);
            ((Port) newSource).appendSourceEdge(u);
        }
        if (p1 != newTarget) {
            p1.removeTargetEdge(u);
            ((Port) newTarget).appendTargetEdge(u);
        }
    }

    // Resolves a lookup through the converters registered for the item's kind.
    protected Object findCapability(EditableItem item, Class type) {
        // Kinds are checked in a fixed order and the first match wins; an item of no known kind
        // gives null.
        if (item instanceof Node2)
            return nodeSupport.resolve(item, type);
        if (item instanceof Component2)
            return edgeSupport.resolve(item, type);
        if (item instanceof Binding)
            return labelSupport.resolve(item, type);
        if (item instanceof GraphNode)
            return bendSupport.resolve(item, type);
        if (item instanceof Endpoint2)
            return portSupport.resolve(item, type);
        return null;
    }

    /**
     * Base class for nodes and edges, both of which can carry ports. The two counters sum the edge
     * counts of the ports in the list and are adjusted by insertPort, removePort and the Port
     * chain methods.
     */
    abstract static class AbstractPortOwner extends AbstractLabelOwner implements Endpoint {
        private final ElementList<Port, Endpoint2> ports;
        /**
         * Number of edges whose target is one of this owner's ports; OwnerIncomingEdges uses it as
         * its size.
         */
        int portEdgeCountOut;
        /**
         * Number of edges whose source is one of this owner's ports; OwnerOutgoingEdges uses it as
         * its size.
         */
        int portEdgeCountIn;
        /**
         * Created on the first getBindings call and reused afterwards.
         */
        private PortCollection portCollection;

        public AbstractPortOwner(NodeStructure graph) {
            super(graph);
            ports = new ElementList<>(graph);
        }

        final ElementList<Port, Endpoint2> getPortList() {
            return ports;
        }

        @Override
        public final ListEnumerable<Endpoint2> getBindings() {
            if (portCollection == null)
                portCollection = new PortCollection(this);
            return portCollection;
        }

        @Override
        public String toString() {
            // Shows the first label's text when there is one, and a fixed name otherwise.
            return labels.size() > 0 ? labels.getAt(0).getName() : "ILabelOwner";
        }

        /**
         * Read-only view of the owner's port list that reflects later insertions and removals.
         */
        private static final class PortCollection implements ListEnumerable<Endpoint2>, QueryIterable<Endpoint2> {
            private final AbstractPortOwner owner;

            public PortCollection(AbstractPortOwner n) {
                owner = n;
            }

            @Override
            public final Cursor2<Endpoint2> iterator2() {
                if (owner.ports != null)
                    return CollectionUtils.cursorOf(owner.ports);
                return Cursor2.EMPTY;
            }

            @Override
            public final int size() {
                return owner.ports != null ? owner.ports.size() : 0;
            }

            @Override
            public final Endpoint2 getAt(int i) {
                if (owner.ports == null)
                    throw new IndexOutOfBoundsException();
                return owner.ports.getAt(i);
            }
        }
    }

    /**
     * Base class for everything that can carry labels: nodes, edges and ports.
     */
    abstract static class AbstractLabelOwner extends AbstractElement implements ItemCollectionProvider {
        ElementList<Label, Binding> labels;

        protected AbstractLabelOwner(NodeStructure graph) {
            // The label list takes the graph passed in, which may be null, and stamps it on each
            // label inserted into it.
            labels = new ElementList<>(graph);
        }

        @Override
        @Attributes(nullable = false)
        public final ListEnumerable<Binding> getItems() {
            return labels;
        }
    }

    /**
     * Common state of each element: the intrusive links ElementList rewires, the graph stamp
     * ElementList sets on insertion and clears on removal, and a user value.
     */
    abstract static class AbstractElement implements EditableItem, Linkable {
        NodeStructure graph;
        private Linkable prev;
        private Linkable next;
        /**
         * Arbitrary user value; setValue reports changes through the subclass hook.
         */
        private Object value;

        @Override
        public abstract <TLookup> TLookup lookup(Class<TLookup> type);

        @Override
        public final Linkable getNext() {
            return next;
        }

        @Override
        public final void setNext(Linkable value) {
            next = value;
        }

        @Override
        public final Linkable getPrevious() {
            return prev;
        }

        @Override
        public final void setPrevious(Linkable value) {
            prev = value;
        }

        @Override
        public final NodeStructure getGraph() {
            return graph;
        }

        @Override
        public final void setGraph(NodeStructure value) {
            graph = value;
        }

        @Override
        @Attributes(nullable = false)
        public final Object getValue() {
            return value;
        }

        @Override
        @Attributes(nullable = false)
        public final void setValue(Object value) {
            // Compares by identity, so an equal but distinct object still counts as a change. Each
            // subclass decides whether the element is attached enough to fire.
            Object oldValue = this.value;
            if (oldValue != value) {
                this.value = value;
                fireValueChanged(oldValue);
            }
        }

        protected abstract void fireValueChanged(Object oldValue);
    }

    /**
     * Implemented by each element class here; contains2 and Mediator use it to recognize this
     * file's own elements.
     */
    private interface Lookup {
        Object lookupLocal(Class type);
    }

    /**
     * A label keeps its preferred size in position, its geometry in shape and its owner in owner.
     * It fires events only after insertLabel has set the owner.
     */
    @app.properties.Binding(mapper = SegmentPropertiesFactory.class)
    static final class Label extends AbstractElement implements Binding, Lookup {
        /**
         * Layout parameter; while it is set, getExtent recomputes shape from its model on each
         * call.
         */
        Appearance layoutStyle;
        LabelPosition position;
        NodeView labelShape;
        String text;
        OrientedRect shape;
        AbstractLabelOwner owner;

        public Label(String text, double x, double y, OrientedRect shape) {
            this.text = text;
            LabelPosition labelPosition = new LabelPosition(this);
            labelPosition.x = x;
            labelPosition.y = y;
            position = labelPosition;
            this.shape = shape;
        }

        /**
         * A NodeView request is answered from the field even for a detached label. Other types go
         * through the graph's label registry only when the label is attached, and fall back to
         * lookupLocal otherwise.
         */
        @Override
        public <TLookup> TLookup lookup(Class<TLookup> type) {
            if (type == NodeView.class)
                return (TLookup) labelShape;
            if (owner != null && graph != null)
                return (TLookup) graph.findCapability(this, type);
            return (TLookup) lookupLocal(type);
        }

        @Override
        public final Object lookupLocal(Class type) {
            if (type == NodeView.class)
                return labelShape;
            if (type == Appearance.class)
                return layoutStyle;
            if (type == UserObjectHolder.class)
                return this;
            if (type == MutableSized.class)
                return position;
            if (type == OrientedRect.class)
                return getExtent();
            return null;
        }

        // Refreshes the stored geometry from the layout parameter before returning it.
        @Override
        @Attributes(nullable = false)
        public final OrientedRect getExtent() {
            if (layoutStyle != null) {
                ((OrientedRect2) shape).set(layoutStyle.getModel().computeBounds(this, layoutStyle));
            }
            // Without a layout parameter, the stored shape is returned unchanged.
            return shape;
        }

        @Override
        @Attributes(nullable = false)
        public final NodeView getStyle() {
            return labelShape;
        }

        @Override
        @Nonnull
        @Attributes(nullable = false)
        public final SizeD getPreferredSize() {
            // Converts position, whose getWidth and getHeight return x and y, into a size value.
            return SizeUtils.toSize(position);
        }

        @Override
        @Attributes(nullable = false)
        public final ItemCollectionProvider getOwner() {
            return owner;
        }

        @Override
        @Attributes(nullable = false)
        public final String getName() {
            return text;
        }

        @Override
        @Attributes(nullable = false)
        public final Appearance getLayoutParameter() {
            return layoutStyle;
        }

        @Override
        public String toString() {
            try {
                // getExtent can throw while the layout model runs; the catch falls back to a text
                // without the layout part.
                return "ILabel [\"" + text + "\"; Layout: " + getExtent() + "; Owner: " + owner + "]";
            } catch (RuntimeException ex1) {
                return "ILabel [\"" + text + "\"; Owner: " + owner + "]";
            }
        }

        @Override
        protected void fireValueChanged(Object oldValue) {
            // Fires only when the label has both an owner and a graph.
            if (owner != null && graph != null)
                graph.getChangeListener().onLabelTagChanged(this, oldValue);
        }

        /**
         * Returns early when nothing changes. Otherwise it writes both values before firing once.
         * Example: from 30 by 30, setLocation(40, 30) stores 40 and 30 and sends SizeD(30, 30) as
         * the old size.
         */
        public final void setLocation(double x, double y) {
            if (position.y == y && position.x == x)
                return;
            double oldX = position.x;
            double oldY = position.y;
            position.x = x;
            position.y = y;
            if (owner == null || graph == null)
                return;
            graph.getChangeListener().onLabelSizeChanged(this, new SizeD(oldX, oldY));
        }

        /**
         * Each setter reports the previous value only in its own slot. With x 30 and y 20,
         * setWidth(40) sends SizeD(30, 20); events fire only for an attached label.
         */
        static class LabelPosition implements MutableSized {
            double x;
            double y;
            /**
             * Back-reference to the owning label; its owner and graph decide whether the setters
             * fire.
             */
            Label label;

            public LabelPosition(Label label) {
                this.label = label;
            }

            @Override
            public final double getWidth() {
                return x;
            }

            @Override
            public final void setWidth(double value) {
                if (x != value) {
                    if (label.owner != null && label.graph != null) {
                        double oldX = x;
                        x = value;
                        label.graph.getChangeListener().onLabelSizeChanged(label, new SizeD(oldX, y));
                        return;
                    }
                    x = value;
                }
            }

            @Override
            public final double getHeight() {
                return y;
            }

            @Override
            public final void setHeight(double value) {
                if (y != value) {
                    if (label.owner != null && label.graph != null) {
                        double oldY = y;
                        y = value;
                        label.graph.getChangeListener().onLabelSizeChanged(label, new SizeD(x, oldY));
                        return;
                    }
                    y = value;
                }
            }

            @Override
            public String toString() {
                return x + " x " + y;
            }
        }
    }

    /**
     * A bend point of an edge; it raises events once insertBend has set its edge, and position
     * holds its coordinates.
     */
    @app.properties.Binding(mapper = PointModelFactory.class)
    static final class Bend extends AbstractElement implements GraphNode, Lookup {
        /**
         * One position object per bend; getLocation returns this same object, so writes through it
         * reach the bend.
         */
        private final BendPosition position = new BendPosition(this);
        Edge edge;

        public Bend() {}

        @Override
        public final AnchorLocation getLocation() {
            return position;
        }

        /**
         * Unlike Label and Port, no type is answered locally first: each lookup on an attached
         * bend goes through the graph's bend registry.
         */
        @Override
        public <TLookup> TLookup lookup(Class<TLookup> type) {
            if (edge != null && graph != null)
                return (TLookup) graph.findCapability(this, type);
            return (TLookup) lookupLocal(type);
        }

        @Override
        protected void fireValueChanged(Object oldValue) {
            if (edge != null && graph != null)
                graph.getChangeListener().onBendTagChanged(this, oldValue);
        }

        @Override
        @Attributes(nullable = false)
        public final Component2 getOwner() {
            return edge;
        }

        @Attributes(nullable = false)
        public final double getX() {
            return position.x;
        }

        @Attributes(nullable = false)
        public final double getY() {
            return position.y;
        }

        @Override
        public final Object lookupLocal(Class type) {
            // The bend itself wins over its position for any type that both implement.
            if (type.isInstance(this))
                return this;
            if (type.isInstance(position))
                return position;
            if (type == UserObjectHolder.class)
                return this;
            return null;
        }

        @Override
        public String toString() {
            return "IBend [" + position.getX() + ", " + position.getY() + "]";
        }

        /**
         * Writes both coordinates before firing one event, whereas the position's setters fire
         * separately for each coordinate.
         */
        public final void setLocation(double x, double y) {
            if (position.y != y || position.x != x) {
                double oldX = position.x;
                double oldY = position.y;
                position.x = x;
                position.y = y;
                if (edge != null && graph != null)
                    graph.getChangeListener().onBendLocationChanged(this, oldX, oldY);
            }
        }

        private static final class BendPosition implements Interactive {
            double x;
            double y;
            private final Bend bend;

            public BendPosition(Bend bend) {
                this.bend = bend;
            }

            @Override
            public final double getX() {
                return x;
            }

            /**
             * Reports the old x together with the current y.
             */
            @Override
            public final void setX(double point) {
                double oldX = x;
                if (oldX != point) {
                    x = point;
                    if (bend.graph != null && bend.graph != null)
                        bend.graph.getChangeListener().onBendLocationChanged(bend, oldX, y);
                }
            }

            @Override
            public final double getY() {
                return y;
            }

            @Override
            public final void setY(double point) {
                // Reports the current x together with the old y, but only when the bend has an
                // edge and a graph.
                double oldY = y;
                if (oldY != point) {
                    y = point;
                    if (bend.edge != null && bend.graph != null)
                        bend.graph.getChangeListener().onBendLocationChanged(bend, x, oldY);
                }
            }

            @Override
            public String toString() {
                return getX() + ", " + getY();
            }
        }
    }

    /**
     * An edge is a port owner too, so other edges can attach to ports placed on it. prevInSource
     * and prevInTarget place it in its source port's outgoing chain; nextInSource and nextInTarget
     * place it in its target port's incoming chain.
     */
    static final class Edge extends AbstractPortOwner implements Component2, Lookup {
        FillStyle edgeShape;
        Edge nextInSource;
        Edge nextInTarget;
        Edge prevInSource;
        Edge prevInTarget;
        /**
         * Bend list stamped with the edge's graph owner; insertBend and removeBend maintain it.
         */
        ElementList<Bend, GraphNode> bends;
        Port target;
        Port source;

        public Edge(NodeStructure graph) {
            super(graph);
            bends = new ElementList<>(graph);
        }

        @Override
        public <TLookup> TLookup lookup(Class<TLookup> type) {
            // FillStyle comes straight from the field. Any other type goes through the edge
            // registry whenever the graph stamp is set, with no owner needed.
            if (type == FillStyle.class)
                return (TLookup) edgeShape;
            if (graph != null)
                return (TLookup) graph.findCapability(this, type);
            return (TLookup) lookupLocal(type);
        }

        @Override
        public final Object lookupLocal(Class type) {
            if (type == FillStyle.class)
                return edgeShape;
            if (type == UserObjectHolder.class)
                return this;
            // Any type the bend list implements, such as ListEnumerable, returns the list itself.
            if (type.isInstance(bends))
                return bends;
            return null;
        }

        @Override
        @Attributes(nullable = false)
        public final ListEnumerable<GraphNode> getChildren() {
            return bends;
        }

        @Override
        @Attributes(nullable = false)
        public final Endpoint2 getHead() {
            // The head is the source port and the tail is the target port; removeSourceEdge and
            // removeTargetEdge rely on this mapping.
            return source;
        }

        @Override
        @Attributes(nullable = false)
        public final Endpoint2 getTail() {
            return target;
        }

        @Override
        @Attributes(nullable = false)
        public final FillStyle getSettings() {
            return edgeShape;
        }

        @Override
        public String toString() {
            // Labels take priority. An edge touching a port that sits on another edge prints a
            // fixed text instead of its ports.
            if (labels.size() > 0)
                return super.toString();
            if (source != null && source.getOwner() instanceof Component2 || target != null && target.getOwner() instanceof Component2)
                return "IEdge [ At another Edge ]";
            return "IEdge [" + source + " -> " + target + "]";
        }

        @Override
        protected void fireValueChanged(Object oldValue) {
            if (graph != null)
                graph.getChangeListener().onEdgeTagChanged(this, oldValue);
        }
    }

    static final class NodeLinks {
        LinkedNode parent;
        LinkedNode firstChild;
        LinkedNode lastChild;
        LinkedNode nextSibling;
        LinkedNode previousSibling;
        int childCount;
        boolean group = false;
        int modCount;
    }

    /**
     * A node is a port owner with a style and a bounds box. getPointView and lookupLocal hand out
     * that box, so writes through it reach the node.
     */
    static final class LinkedNode extends AbstractPortOwner implements Node2, Lookup {
        NodeLinks links;
        NodeStyle nodeShape;
        private final NodeBounds bounds = new NodeBounds(this);

        public LinkedNode(NodeStructure graph) {
            super(graph);
        }

        @Override
        @Attributes(nullable = false)
        public final PointView getPointView() {
            return bounds;
        }

        @Override
        @Attributes(nullable = false)
        public final NodeStyle getNodeStyle() {
            return nodeShape;
        }

        @Override
        public <TLookup> TLookup lookup(Class<TLookup> type) {
            // Like Edge, a node needs only its graph stamp to route lookups other than NodeStyle
            // through the node registry.
            if (type == NodeStyle.class)
                return (TLookup) nodeShape;
            if (graph != null)
                return (TLookup) graph.findCapability(this, type);
            return (TLookup) lookupLocal(type);
        }

        @Override
        public final Object lookupLocal(Class type) {
            if (type == NodeStyle.class)
                return nodeShape;
            if (type == UserObjectHolder.class)
                return this;
            // The node itself wins for types it implements. A request for a type only the bounds
            // implement returns the bounds object.
            if (type.isInstance(this))
                return this;
            if (type.isInstance(bounds))
                return bounds;
            return null;
        }

        /**
         * Writes all four values, then fires one onNodeLayoutChanged carrying each old value if
         * any of them changed. Example: bounds 0, 0, 10, 5 set to 0, 0, 20, 5 send (0, 0, 10, 5),
         * the same as setWidth(20) alone would.
         */
        final void setBounds(double x, double y, double width, double height) {
            double oldX = bounds.x;
            double oldY = bounds.y;
            double oldWidth = bounds.width;
            double oldHeight = bounds.height;
            bounds.x = x;
            bounds.y = y;
            bounds.width = width;
            bounds.height = height;
            if (graph != null && (oldX != x || oldY != y || oldWidth != width || oldHeight != height))
                graph.getChangeListener().onNodeLayoutChanged(this, oldX, oldY, oldWidth, oldHeight);
        }

        @Override
        public String toString() {
            // The first label's text wins over the bounds when the node has labels.
            return getItems().size() > 0 ? super.toString()
                    : "INode [" + bounds.x + ", " + bounds.y + ", " + bounds.width + ", " + bounds.height + "]";
        }

        @Override
        protected void fireValueChanged(Object oldValue) {
            // Edges and nodes fire tag changes once their graph stamp is set, whereas labels,
            // ports and bends also need an owner.
            if (graph != null)
                graph.getChangeListener().onNodeTagChanged(this, oldValue);
        }

        /**
         * getWidth/getHeight hold width and height, and getX/getY hold the position. Each setter
         * reports its old value in its own slot and the current values elsewhere. With x 0, y 0,
         * width 10 and height 5, setWidth(20) sends (0, 0, 10, 5).
         */
        private static final class NodeBounds implements Box {
            double x;
            double y;
            double height;
            double width;
            private final LinkedNode node;

            public NodeBounds(LinkedNode node) {
                this.node = node;
            }

            @Override
            public final double getWidth() {
                return width;
            }

            @Override
            public final void setWidth(double value) {
                double oldWidth = width;
                if (oldWidth != value) {
                    width = value;
                    if (node.graph != null)
                        node.graph.getChangeListener().onNodeLayoutChanged(node, x, y, oldWidth, height);
                }
            }

            @Override
            public final double getHeight() {
                return height;
            }

            @Override
            public final void setHeight(double value) {
                double oldHeight = height;
                if (oldHeight != value) {
                    height = value;
                    if (node.graph != null)
                        node.graph.getChangeListener().onNodeLayoutChanged(node, x, y, width, oldHeight);
                }
            }

            @Override
            public final double getX() {
                return x;
            }

            @Override
            public final void setX(double value) {
                double oldX = x;
                if (oldX != value) {
                    x = value;
                    if (node.graph != null)
                        node.graph.getChangeListener().onNodeLayoutChanged(node, oldX, y, width, height);
                }
            }

            @Override
            public final double getY() {
                return y;
            }

            @Override
            public final void setY(double value) {
                double oldY = y;
                if (oldY != value) {
                    y = value;
                    if (node.graph != null)
                        node.graph.getChangeListener().onNodeLayoutChanged(node, x, oldY, width, height);
                }
            }

            @Override
            public String toString() {
                return x + ", " + y + "; " + width + " x " + height;
            }
        }
    }

    /**
     * Outgoing edges of a port run from lastOutEdge to lastInEdge via prevInSource (back via prevInTarget);
     * incoming edges run from firstInEdge to firstOutEdge via nextInSource (back via nextInTarget).
     */
    @app.properties.Binding(mapper = PathPropertiesFactory.class)
    static final class Port extends AbstractLabelOwner implements Endpoint2, Lookup {
        /**
         * Lookup answers ShapeHolder from this field without consulting the registries.
         */
        ShapeHolder portShape;
        Edge firstInEdge;
        Edge lastOutEdge;
        Edge firstOutEdge;
        Edge lastInEdge;
        /**
         * Kept equal to the length of the incoming chain; the edge views use it as their size and
         * as the bound for index walks.
         */
        int inEdgeCount;
        /**
         * Kept equal to the length of the outgoing chain, with the same role for the outgoing
         * views.
         */
        int outEdgeCount;
        private Overlay constraint;
        /**
         * Set by insertPort and cleared by removePort. Events, registry lookups and the chain
         * methods' counter updates all go through it.
         */
        AbstractPortOwner owner;

        public Port(NodeStructure graph) {
            super(graph);
        }

        @Override
        @Attributes(nullable = false)
        public final Endpoint getOwner() {
            return owner;
        }

        @Override
        @Attributes(nullable = false)
        public final ShapeHolder getStyle() {
            return portShape;
        }

        @Override
        public final Overlay getLocationParameter() {
            return constraint;
        }

        /**
         * Compares by identity and fires only on a real change, and only when the port is
         * attached.
         */
        final void setConstraint(Overlay p) {
            Overlay oldValue = constraint;
            if (oldValue != p) {
                constraint = p;
                fireConstraintChanged(oldValue);
            }
        }

        /**
         * Appends at the tail, lastInEdge, of the outgoing chain; on an empty chain the edge
         * becomes head and tail at once. The port must already have an owner, whose
         * portEdgeCountIn is raised.
         */
        final void appendSourceEdge(Edge edge) {
            if (edge.source != null)
                throw new IllegalArgumentException();
            edge.source = this;
            edge.source.owner.portEdgeCountIn++;
            edge.prevInTarget = lastInEdge;
            edge.prevInSource = null;
            if (lastInEdge != null)
                lastInEdge.prevInSource = edge;
            else
                lastOutEdge = edge;
            lastInEdge = edge;
            outEdgeCount++;
        }

        /**
         * Handles three cases. An anchor that is null or not in the graph means append. An anchor
         * at the head makes the new edge the head. Otherwise the edge goes between the anchor and
         * its predecessor. Example: chain A, B, C with anchor B becomes A, X, B, C.
         */
        final void insertSourceEdge(Edge edge, Edge anchor) {
            if (edge.source != null)
                throw new IllegalArgumentException();
            if (anchor == null || !graph.containsEdge(anchor)) {
                appendSourceEdge(edge);
                return;
            }
            if (anchor.prevInTarget == null) {
                // Anchor is the first outgoing edge: the new edge becomes the head.
                edge.source = this;
                edge.source.owner.portEdgeCountIn++;
                edge.prevInTarget = null;
                edge.prevInSource = lastOutEdge;
                if (lastOutEdge != null)
                    lastOutEdge.prevInTarget = edge;
                lastOutEdge = edge;
                outEdgeCount++;
                return;
            }
            // In the middle case, prev is the anchor's predecessor, and both neighbours are
            // rewired to point at the new edge.
            Edge prev = anchor.prevInTarget;
            edge.source = this;
            edge.source.owner.portEdgeCountIn++;
            edge.prevInTarget = prev;
            edge.prevInSource = anchor;
            anchor.prevInTarget = edge;
            prev.prevInSource = edge;
            outEdgeCount++;
        }

        /**
         * Appends at the tail, firstOutEdge, of the incoming chain, and raises the owner's
         * portEdgeCountOut.
         */
        final void appendTargetEdge(Edge edge) {
            if (edge.target != null)
                throw new IllegalArgumentException();
            edge.target = this;
            edge.target.owner.portEdgeCountOut++;
            edge.nextInTarget = firstOutEdge;
            edge.nextInSource = null;
            if (firstOutEdge != null)
                firstOutEdge.nextInSource = edge;
            else
                firstInEdge = edge;
            firstOutEdge = edge;
            inEdgeCount++;
        }

        /**
         * Mirrors insertSourceEdge on the incoming chain, so an anchor in the middle puts the edge
         * directly before the anchor.
         */
        final void insertTargetEdge(Edge edge, Edge anchor) {
            if (edge.target != null)
                throw new IllegalArgumentException();
            if (anchor == null || !graph.containsEdge(anchor)) {
                appendTargetEdge(edge);
                return;
            }
            if (anchor.nextInTarget == null) {
                // Anchor is the first incoming edge: the new edge becomes the head.
                edge.target = this;
                edge.target.owner.portEdgeCountOut++;
                edge.nextInTarget = null;
                edge.nextInSource = firstInEdge;
                if (firstInEdge != null)
                    firstInEdge.nextInTarget = edge;
                firstInEdge = edge;
                inEdgeCount++;
                return;
            }
            // Example: incoming chain A, B, C with anchor B gives prev A, and the result is A, X,
            // B, C.
            Edge prev = anchor.nextInTarget;
            edge.target = this;
            edge.target.owner.portEdgeCountOut++;
            edge.nextInSource = anchor;
            edge.nextInTarget = prev;
            anchor.nextInTarget = edge;
            prev.nextInSource = edge;
            inEdgeCount++;
        }

        /**
         * The edge's source must be this port. Its neighbours are joined directly; a missing
         * neighbour means the edge was the head or tail, so lastOutEdge or lastInEdge moves
         * instead. Example: removing B from A, B, C links A to C.
         */
        final void removeSourceEdge(Edge edge) {
            if (edge.getHead() != this)
                throw new IllegalArgumentException();
            // The owner counter is lowered before source is cleared, because the owner is reached
            // through source.
            edge.source.owner.portEdgeCountIn--;
            edge.source = null;
            Edge prev = edge.prevInTarget;
            if (prev != null)
                prev.prevInSource = edge.prevInSource;
            else
                lastOutEdge = edge.prevInSource;
            Edge next = edge.prevInSource;
            if (next != null)
                next.prevInTarget = edge.prevInTarget;
            else
                lastInEdge = edge.prevInTarget;
            outEdgeCount--;
        }

        /**
         * Mirrors removeSourceEdge on the incoming chain and lowers the owner's portEdgeCountOut,
         * again before the endpoint is cleared.
         */
        final void removeTargetEdge(Edge edge) {
            if (edge.getTail() != this)
                throw new IllegalArgumentException();
            edge.target.owner.portEdgeCountOut--;
            edge.target = null;
            Edge prev = edge.nextInTarget;
            if (prev != null)
                prev.nextInSource = edge.nextInSource;
            else
                firstInEdge = edge.nextInSource;
            Edge next = edge.nextInSource;
            if (next != null)
                next.nextInTarget = edge.nextInTarget;
            else
                firstOutEdge = edge.nextInTarget;
            inEdgeCount--;
        }

        @Override
        public <TLookup> TLookup lookup(Class<TLookup> type) {
            // ShapeHolder is answered from the field even when the port is detached. Other types
            // use the port registry only when the port has both an owner and a graph.
            if (type == ShapeHolder.class)
                return (TLookup) portShape;
            if (owner != null && graph != null)
                return (TLookup) graph.findCapability(this, type);
            return (TLookup) lookupLocal(type);
        }

        @Override
        public final Object lookupLocal(Class type) {
            // ValueMapper requests get the single shared constraint accessor; AnchorLocation is
            // fetched from ControlFlags on each request.
            if (type == ShapeHolder.class)
                return portShape;
            if (type == UserObjectHolder.class)
                return this;
            if (type == ValueMapper.class)
                return PortConstraintAccessor.INSTANCE;
            if (type == AnchorLocation.class)
                return ControlFlags.getPortAnchorPath(this);
            return null;
        }

        @Override
        public String toString() {
            String s = "IPort [";
            // The location lookup can throw; the catch leaves the location part out of the text.
            try {
                s = s + "Location: " + ControlFlags.getPortLocation(this) + "; ";
            } catch (RuntimeException ex1) {
                // location not available; left out
            }
            return s + "Parameter: " + constraint + "; Owner: " + owner + "]";
        }

        @Override
        protected void fireValueChanged(Object oldValue) {
            if (owner != null && graph != null)
                graph.getChangeListener().onPortTagChanged(this, oldValue);
        }

        final void fireConstraintChanged(Overlay oldValue) {
            // Shared by setConstraint and the accessor; it fires only for an attached port.
            if (owner != null && graph != null)
                graph.getChangeListener().onPortLocationParameterChanged(this, oldValue);
        }

        public final double getX() {
            // Asks the constraint's model on each call instead of storing a position, so the
            // result follows the current constraint.
            return constraint.getModel().getLocation(this, constraint).x;
        }

        public final double getY() {
            return constraint.getModel().getLocation(this, constraint).y;
        }

        /**
         * Stateless mapper exposing a port's constraint as a value. A single shared instance
         * serves every port.
         */
        private static class PortConstraintAccessor implements ValueMapper {
            static final ValueMapper INSTANCE = new PortConstraintAccessor();

            @Override
            public final Object convert(Object fromValue) {
                return ((Port) fromValue).constraint;
            }

            @Override
            public final void assign(Object toValue, Object fromValue) {
                // Writes the constraint directly and fires for an attached port even when the
                // value is unchanged, unlike setConstraint.
                Port p = (Port) toValue;
                Overlay oldValue = p.constraint;
                p.constraint = (Overlay) fromValue;
                p.fireConstraintChanged(oldValue);
            }

            @Override
            public final boolean matches(Object toValue, Object fromValue) {
                // Compares by equals, not identity.
                return Objects.equals(toValue, fromValue);
            }
        }
    }

    private static class Mediator implements Registration {
        /**
         * Set through bind. resolve falls back to it for items that are not this file's elements,
         * and gives null while it is unset.
         */
        private StyleDescriptor delegate;

        // Own elements answer from their local lookup; anything else goes to the delegate.
        @Override
        public final Object resolve(Object item, Class type) {
            Lookup t = item instanceof Lookup ? (Lookup) item : null;
            return t != null ? t.lookupLocal(type) : delegate != null ? delegate.resolve(item, type) : null;
        }

        @Override
        public final void bind(StyleDescriptor delegate) {
            this.delegate = delegate;
        }
    }

    /**
     * Walks a port's outgoing chain from lastOutEdge along prevInSource. The first moveNext only
     * clears atStart and reports whether there is a head; later calls step on, and after the end
     * every call returns false.
     */
    private static final class OutgoingEdgeIterator implements Cursor2<Component2>, Iterator<Component2> {
        private boolean atStart = true;
        private Edge current;
        private final Port port;
        private boolean peeked;
        private boolean peekResult;

        public OutgoingEdgeIterator(Port p) {
            port = p;
            reset();
        }

        @Override
        public final Component2 current() {
            return current;
        }

        @Override
        public final void dispose() {}

        @Override
        public final boolean moveNext() {
            if (atStart) {
                atStart = false;
            } else {
                if (current == null)
                    return false;
                current = current.prevInSource;
            }
            return current != null;
        }

        @Override
        public final void reset() {
            atStart = true;
            current = port.lastOutEdge;
        }

        public final Object currentValue() {
            return current;
        }

        @Override
        public Component2 next() {
            // hasNext advances once and caches the result in peekResult; next consumes that cache
            // or advances itself, so repeated hasNext calls skip no edge.
            if (!peeked) {
                peeked = true;
                peekResult = moveNext();
            }
            if (peekResult) {
                peeked = false;
                return current();
            }
            throw new NoSuchElementException();
        }

        @Override
        public boolean hasNext() {
            if (!peeked) {
                peeked = true;
                peekResult = moveNext();
            }
            return peekResult;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    private static final class PortEdgeIterator implements Cursor2<Component2>, Iterator<Component2> {
        private boolean atStart = true;
        /**
         * True while the cursor walks incoming edges; it is cleared once that chain runs out and
         * the walk jumps to lastOutEdge.
         */
        private boolean forward = true;
        private Edge current;
        private final Port port;
        private boolean peeked;
        private boolean peekResult;

        public PortEdgeIterator(Port p) {
            port = p;
            reset();
        }

        @Override
        public final Component2 current() {
            return current;
        }

        @Override
        public final void dispose() {}

        // Walks the incoming edges first, then switches over to the outgoing ones.
        @Override
        public final boolean moveNext() {
            if (atStart) {
                atStart = false;
            } else {
                if (current == null)
                    return false;
                if (forward)
                    current = current.nextInSource;
                else
                    current = current.prevInSource;
            }
            // This branch is also reached on the very first call when the port has no incoming
            // edges. Example: no incoming edges and outgoing A, B yield A, then B.
            if (current == null && forward) {
                forward = false;
                current = port.lastOutEdge;
            }
            return current != null;
        }

        @Override
        public final void reset() {
            atStart = true;
            // Restoring forward is required, or a reused cursor would skip the incoming chain.
            forward = true;
            current = port.firstInEdge;
        }

        public final Object currentValue() {
            return current;
        }

        @Override
        public Component2 next() {
            if (!peeked) {
                peeked = true;
                peekResult = moveNext();
            }
            if (peekResult) {
                peeked = false;
                return current();
            }
            throw new NoSuchElementException();
        }

        @Override
        public boolean hasNext() {
            if (!peeked) {
                peeked = true;
                peekResult = moveNext();
            }
            return peekResult;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Uses the same scheme as the outgoing cursor, but starts at firstInEdge and follows
     * nextInSource.
     */
    private static final class IncomingEdgeIterator implements Cursor2<Component2>, Iterator<Component2> {
        private boolean atStart = true;
        private Edge current;
        private final Port port;
        private boolean peeked;
        private boolean peekResult;

        public IncomingEdgeIterator(Port port) {
            this.port = port;
            reset();
        }

        @Override
        public final Component2 current() {
            return current;
        }

        @Override
        public final void dispose() {}

        @Override
        public final boolean moveNext() {
            if (atStart) {
                atStart = false;
            } else {
                if (current == null)
                    return false;
                current = current.nextInSource;
            }
            return current != null;
        }

        @Override
        public final void reset() {
            atStart = true;
            current = port.firstInEdge;
        }

        public final Object currentValue() {
            return current;
        }

        @Override
        public Component2 next() {
            if (!peeked) {
                peeked = true;
                peekResult = moveNext();
            }
            if (peekResult) {
                peeked = false;
                return current();
            }
            throw new NoSuchElementException();
        }

        @Override
        public boolean hasNext() {
            if (!peeked) {
                peeked = true;
                peekResult = moveNext();
            }
            return peekResult;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Live view of a port's outgoing edges: size reads the port counter, and getAt walks from the
     * head, taking as many steps as the index.
     */
    private static final class OutgoingEdges implements ListEnumerable<Component2>, QueryIterable<Component2> {
        private final Port port;

        public OutgoingEdges(Port p) {
            port = p;
        }

        @Override
        public final Cursor2<Component2> iterator2() {
            return new OutgoingEdgeIterator(port);
        }

        @Override
        public final int size() {
            return port.outEdgeCount;
        }

        @Override
        public final Component2 getAt(int index) {
            // Example: getAt(2) returns lastOutEdge.prevInSource.prevInSource. An index outside 0
            // to outEdgeCount - 1 throws.
            if (index >= 0 && index < port.outEdgeCount) {
                Edge edge = port.lastOutEdge;
                while (index > 0) {
                    edge = edge.prevInSource;
                    index--;
                }
                return edge;
            }
            throw Errors.illegalValue("i", Integer.valueOf(index), "Index out of range.");
        }
    }

    /**
     * Live view of both chains of a port, with the incoming edges first.
     */
    private static final class PortEdges implements ListEnumerable<Component2>, QueryIterable<Component2> {
        private final Port port;

        public PortEdges(Port p) {
            port = p;
        }

        @Override
        public final Cursor2<Component2> iterator2() {
            return new PortEdgeIterator(port);
        }

        @Override
        public final int size() {
            return port.inEdgeCount + port.outEdgeCount;
        }

        @Override
        public final Component2 getAt(int index) {
            // Indexes cover the incoming chain first and then the outgoing chain, the same order
            // as the cursor. Example: with 2 incoming and 3 outgoing edges, index 3 becomes
            // outIndex 1, the second outgoing edge.
            if (index < 0)
                throw Errors.illegalValue("i", Integer.valueOf(index), "Index out of range.");
            if (index >= port.inEdgeCount) {
                int outIndex = index - port.inEdgeCount;
                if (outIndex >= port.outEdgeCount)
                    throw Errors.illegalValue("i", Integer.valueOf(outIndex), "Index out of range.");
                Edge edge = port.lastOutEdge;
                while (outIndex > 0) {
                    edge = edge.prevInSource;
                    outIndex--;
                }
                return edge;
            }
            Edge edge = port.firstInEdge;
            while (index > 0) {
                edge = edge.nextInSource;
                index--;
            }
            return edge;
        }
    }

    /**
     * Live view of a port's incoming chain; getAt walks from firstInEdge.
     */
    private static final class IncomingEdges implements ListEnumerable<Component2>, QueryIterable<Component2> {
        private final Port port;

        public IncomingEdges(Port p) {
            port = p;
        }

        @Override
        public final Cursor2<Component2> iterator2() {
            return new IncomingEdgeIterator(port);
        }

        @Override
        public final int size() {
            return port.inEdgeCount;
        }

        @Override
        public final Component2 getAt(int index) {
            if (index >= 0 && index < port.inEdgeCount) {
                Edge edge = port.firstInEdge;
                while (index > 0) {
                    edge = edge.nextInSource;
                    index--;
                }
                return edge;
            }
            throw Errors.illegalValue("i", Integer.valueOf(index), "Index out of range.");
        }
    }

    /**
     * Live view of all edges at all ports of one owner; size adds both owner counters.
     */
    private static final class OwnerEdges implements ListEnumerable<Component2>, QueryIterable<Component2> {
        private final AbstractPortOwner owner;

        public OwnerEdges(AbstractPortOwner n) {
            owner = n;
        }

        @Override
        public final Cursor2<Component2> iterator2() {
            return new OwnerEdgeIterator(owner);
        }

        @Override
        public final int size() {
            return owner.portEdgeCountOut + owner.portEdgeCountIn;
        }

        @Override
        public final Component2 getAt(int index) {
            // Subtracts each port's edge count until the index falls inside one port, then walks
            // that port's incoming or outgoing chain. Example: ports P1 (1 in, 1 out) and P2 (2
            // in) with index 3 skip P1's two edges, leaving 1, which is P2's second incoming edge.
            // Leaving the loop means the counters and the chains disagree.
            if (index < 0 || index >= owner.portEdgeCountOut + owner.portEdgeCountIn)
                throw Errors.illegalValue("i", Integer.valueOf(index), "Index out of range.");
            for (Endpoint2 endpoint : owner.getPortList()) {
                Port p = (Port) endpoint;
                if (index < p.inEdgeCount) {
                    Edge edge = p.firstInEdge;
                    while (index > 0) {
                        edge = edge.nextInSource;
                        index--;
                    }
                    return edge;
                }
                int outIndex = index - p.inEdgeCount;
                if (outIndex < p.outEdgeCount) {
                    Edge edge = p.lastOutEdge;
                    while (outIndex > 0) {
                        edge = edge.prevInSource;
                        outIndex--;
                    }
                    return edge;
                }
                index = outIndex - p.outEdgeCount;
            }
            throw new IllegalStateException();
        }

        /**
         * Chains one PortEdgeIterator per port. moveNext first drains the current port cursor,
         * then advances through the ports, skipping ports with no edges, until a new port cursor
         * yields an edge.
         */
        private static final class OwnerEdgeIterator implements Cursor2<Component2>, Iterator<Component2> {
            private PortEdgeIterator portIterator;
            /**
             * Starts false, but reset, called from the constructor, sets it, so the first moveNext
             * does not touch the port cursor before one exists.
             */
            private boolean atStart;
            private final Cursor2<Endpoint2> ports;
            private boolean peeked;
            private boolean peekResult;

            public OwnerEdgeIterator(Endpoint owner) {
                ports = CollectionUtils.cursorOf(owner.getBindings());
                reset();
            }

            @Override
            public final Component2 current() {
                return portIterator.current();
            }

            @Override
            public final void dispose() {
                // Releases the current per-port cursor and the cursor over the owner's ports.
                if (portIterator != null) {
                    portIterator.dispose();
                    portIterator = null;
                }
                ports.dispose();
            }

            @Override
            public final boolean moveNext() {
                if (atStart) {
                    atStart = false;
                } else if (portIterator.moveNext()) {
                    return true;
                }
                while (ports.moveNext()) {
                    Port p = (Port) ports.current();
                    if (p.lastOutEdge == null && p.firstInEdge == null)
                        continue;
                    portIterator = new PortEdgeIterator(p);
                    if (portIterator.moveNext())
                        return true;
                }
                return false;
            }

            @Override
            public final void reset() {
                // Resets only the port cursor and the flag; the old per-port cursor is replaced on
                // the next successful step.
                atStart = true;
                ports.reset();
            }

            public final Object currentValue() {
                return portIterator.current();
            }

            @Override
            public Component2 next() {
                if (!peeked) {
                    peeked = true;
                    peekResult = moveNext();
                }
                if (peekResult) {
                    peeked = false;
                    return current();
                }
                throw new NoSuchElementException();
            }

            @Override
            public boolean hasNext() {
                if (!peeked) {
                    peeked = true;
                    peekResult = moveNext();
                }
                return peekResult;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * Live view of the edges leaving an owner's ports; size reads portEdgeCountIn, which counts
     * exactly those edges.
     */
    private static final class OwnerOutgoingEdges implements ListEnumerable<Component2>, QueryIterable<Component2> {
        private final AbstractPortOwner owner;

        public OwnerOutgoingEdges(AbstractPortOwner n) {
            owner = n;
        }

        @Override
        public final Cursor2<Component2> iterator2() {
            return new OwnerOutgoingEdgeIterator(owner);
        }

        @Override
        public final int size() {
            return owner.portEdgeCountIn;
        }

        @Override
        public final Component2 getAt(int index) {
            // Example: ports P1 with 2 outgoing edges and P2 with 3, index 4 skips P1's 2 and
            // picks P2's third outgoing edge.
            if (index < 0 || index >= owner.portEdgeCountIn)
                throw Errors.illegalValue("i", Integer.valueOf(index), "Index out of range.");
            for (Endpoint2 endpoint : owner.getPortList()) {
                Port p = (Port) endpoint;
                if (index < p.outEdgeCount) {
                    Edge edge = p.lastOutEdge;
                    while (index > 0) {
                        edge = edge.prevInSource;
                        index--;
                    }
                    return edge;
                }
                index -= p.outEdgeCount;
            }
            throw new IllegalStateException();
        }

        /**
         * Like the owner cursor over all edges, but it chains OutgoingEdgeIterator instances and
         * skips ports with an empty outgoing chain.
         */
        private static final class OwnerOutgoingEdgeIterator implements Cursor2<Component2>, Iterator<Component2> {
            private OutgoingEdgeIterator portIterator;
            private boolean atStart;
            private final Cursor2<Endpoint2> ports;
            private boolean peeked;
            private boolean peekResult;

            public OwnerOutgoingEdgeIterator(Endpoint owner) {
                ports = CollectionUtils.cursorOf(owner.getBindings());
                reset();
            }

            @Override
            public final Component2 current() {
                return portIterator.current();
            }

            @Override
            public final void dispose() {
                if (portIterator != null) {
                    portIterator.dispose();
                    portIterator = null;
                }
                ports.dispose();
            }

            @Override
            public final boolean moveNext() {
                if (atStart) {
                    atStart = false;
                } else if (portIterator.moveNext()) {
                    return true;
                }
                while (ports.moveNext()) {
                    Port p = (Port) ports.current();
                    if (p.lastOutEdge == null)
                        continue;
                    portIterator = new OutgoingEdgeIterator(p);
                    if (portIterator.moveNext())
                        return true;
                }
                return false;
            }

            @Override
            public final void reset() {
                atStart = true;
                ports.reset();
            }

            public final Object currentValue() {
                return portIterator.current();
            }

            @Override
            public Component2 next() {
                if (!peeked) {
                    peeked = true;
                    peekResult = moveNext();
                }
                if (peekResult) {
                    peeked = false;
                    return current();
                }
                throw new NoSuchElementException();
            }

            @Override
            public boolean hasNext() {
                if (!peeked) {
                    peeked = true;
                    peekResult = moveNext();
                }
                return peekResult;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * Live view of the edges entering an owner's ports; size reads portEdgeCountOut, which counts
     * exactly those edges.
     */
    private static final class OwnerIncomingEdges implements ListEnumerable<Component2>, QueryIterable<Component2> {
        private final AbstractPortOwner owner;

        public OwnerIncomingEdges(AbstractPortOwner n) {
            owner = n;
        }

        @Override
        public final Cursor2<Component2> iterator2() {
            return new OwnerIncomingEdgeIterator(owner);
        }

        @Override
        public final int size() {
            return owner.portEdgeCountOut;
        }

        @Override
        public final Component2 getAt(int index) {
            // Example: ports P1 with 1 incoming edge and P2 with 2, index 1 skips P1 and picks
            // P2's first incoming edge.
            if (index < 0 || index >= owner.portEdgeCountOut)
                throw Errors.illegalValue("i", Integer.valueOf(index), "Index out of range.");
            for (Endpoint2 endpoint : owner.getPortList()) {
                Port p = (Port) endpoint;
                if (index < p.inEdgeCount) {
                    Edge edge = p.firstInEdge;
                    while (index > 0) {
                        edge = edge.nextInSource;
                        index--;
                    }
                    return edge;
                }
                index -= p.inEdgeCount;
            }
            throw new IllegalStateException();
        }

        /**
         * Chains IncomingEdgeIterator instances and skips ports whose incoming chain is empty.
         */
        private static final class OwnerIncomingEdgeIterator implements Cursor2<Component2>, Iterator<Component2> {
            private IncomingEdgeIterator portIterator;
            private boolean atStart;
            private final Cursor2<Endpoint2> ports;
            private boolean peeked;
            private boolean peekResult;

            public OwnerIncomingEdgeIterator(Endpoint owner) {
                ports = CollectionUtils.cursorOf(owner.getBindings());
                reset();
            }

            @Override
            public final Component2 current() {
                return portIterator.current();
            }

            @Override
            public final void dispose() {
                if (portIterator != null) {
                    portIterator.dispose();
                    portIterator = null;
                }
                ports.dispose();
            }

            @Override
            public final boolean moveNext() {
                if (atStart) {
                    atStart = false;
                } else if (portIterator.moveNext()) {
                    return true;
                }
                while (ports.moveNext()) {
                    Port p = (Port) ports.current();
                    if (p.firstInEdge == null)
                        continue;
                    portIterator = new IncomingEdgeIterator(p);
                    if (portIterator.moveNext())
                        return true;
                }
                return false;
            }

            @Override
            public final void reset() {
                atStart = true;
                ports.reset();
            }

            public final Object currentValue() {
                return portIterator.current();
            }

            @Override
            public Component2 next() {
                if (!peeked) {
                    peeked = true;
                    peekResult = moveNext();
                }
                if (peekResult) {
                    peeked = false;
                    return current();
                }
                throw new NoSuchElementException();
            }

            @Override
            public boolean hasNext() {
                if (!peeked) {
                    peeked = true;
                    peekResult = moveNext();
                }
                return peekResult;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * Intrusive doubly linked list: elements carry their own links through Linkable, so an element
     * can sit in only one such list at a time, and the list itself keeps just head, tail, size and
     * a modification counter.
     */
    static final class ElementList<TType extends Linkable, TInterface> implements ListEnumerable<TInterface>, CursorCollection<TInterface> {
        /**
         * Graph reference stamped on each inserted element. When it is null, add refuses the first
         * element and contains is always false.
         */
        final NodeStructure owner;
        private Linkable head;
        private Linkable tail;
        private int size;
        /**
         * Raised by each structural change; cursors compare it to detect modification.
         */
        int modCount;

        public ElementList(NodeStructure owner) {
            this.owner = owner;
        }

        @Override
        public final boolean add(TInterface t) {
            // The owner is stamped before the empty-list check, so a list without owner rejects
            // its first element by seeing a null graph and returns false.
            Linkable value = (Linkable) t;
            value.setPrevious(tail);
            value.setNext(null);
            value.setGraph(owner);
            if (tail != null) {
                tail.setNext(value);
                tail = value;
            } else {
                // A list without owner accepts no elements.
                if (value.getGraph() == null)
                    return false;
                head = value;
                tail = value;
            }
            modCount++;
            size++;
            return true;
        }

        public final void insertBefore(TInterface item, TInterface base) {
            Linkable c = (Linkable) item;
            // An anchor that is null or not stamped with this owner turns the call into add, and
            // an anchor at the head goes through insert(0). Otherwise the item is spliced in
            // between the anchor and its predecessor.
            if (!contains(base) || base == null) {
                add(item);
                return;
            }
            Linkable anchor = (Linkable) base;
            if (anchor.getPrevious() == null) {
                insert(0, item);
                return;
            }
            Linkable prev = anchor.getPrevious();
            c.setNext(anchor);
            c.setPrevious(prev);
            prev.setNext(c);
            anchor.setPrevious(c);
            c.setGraph(owner);
            modCount++;
            size++;
        }

        public final void insert(int index, TInterface item) {
            Linkable c = (Linkable) item;
            // Index 0 prepends, and any index at or past size appends. Other indexes walk from the
            // head to the element at that index and splice the item in front of it. Example: for
            // list A, B, C, index 1 places the item between A and B.
            if (index == 0) {
                c.setNext(head);
                c.setPrevious(null);
                if (head != null) {
                    head.setPrevious(c);
                    head = c;
                } else {
                    tail = c;
                    head = c;
                }
            } else if (index >= size) {
                c.setPrevious(tail);
                c.setNext(null);
                if (tail != null) {
                    tail.setNext(c);
                    tail = c;
                } else {
                    head = c;
                    tail = c;
                }
            } else {
                Linkable at = head;
                while (index > 0) {
                    at = at.getNext();
                    index--;
                }
                c.setNext(at);
                c.setPrevious(at.getPrevious());
                c.getPrevious().setNext(c);
                at.setPrevious(c);
            }
            c.setGraph(owner);
            modCount++;
            size++;
        }

        @Override
        public final void clear() {
            // Detaches each element by clearing its graph stamp and links, so contains reports
            // false for all of them afterwards.
            Linkable c = head;
            while (c != null) {
                Linkable next = c.getNext();
                c.setGraph(null);
                c.setPrevious(null);
                c.setNext(null);
                c = next;
            }
            head = null;
            tail = null;
            modCount++;
            size = 0;
        }

        @Override
        public final boolean contains(Object o) {
            // Membership is judged by the graph stamp alone, which makes the test constant-time.
            // Any element stamped with this owner passes.
            if (!(o instanceof Linkable))
                return false;
            if (owner == null || ((Linkable) o).getGraph() != owner)
                return false;
            return true;
        }

        public final void copyInto(TInterface[] elements, int idx) {
            // Writes the elements in list order starting at idx. Array.set throws if the array is
            // too short or has an incompatible component type.
            Linkable c = head;
            while (c != null) {
                Array.set(elements, idx, c);
                c = c.getNext();
                idx++;
            }
        }

        @Override
        public final boolean remove(Object t) {
            Linkable c = (Linkable) t;
            // Only an element stamped with this owner is unlinked, and it leaves with its graph
            // stamp and links cleared. Anything else gets IllegalArgumentException.
            if (c.getGraph() == owner) {
                Linkable prev = c.getPrevious();
                if (prev != null)
                    prev.setNext(c.getNext());
                else
                    head = c.getNext();
                Linkable next = c.getNext();
                if (next != null)
                    next.setPrevious(c.getPrevious());
                else
                    tail = c.getPrevious();
                c.setGraph(null);
                c.setPrevious(null);
                c.setNext(null);
                size--;
                modCount++;
                return true;
            }
            throw new IllegalArgumentException();
        }

        @Override
        public final int size() {
            return size;
        }

        public final TInterface get(int index) {
            if (index < 0 || index >= size)
                throw Errors.illegalValue("i", Integer.valueOf(index), "Index out of range");
            // Walks from the nearer end. Example: with size 10, index 8 starts at the tail and
            // takes 10 - 8 - 1 = 1 step back.
            if (index > size / 2) {
                Linkable c = tail;
                int steps = size - index - 1;
                while (steps > 0) {
                    c = c.getPrevious();
                    steps--;
                }
                return (TInterface) c;
            }
            Linkable c = head;
            while (index > 0) {
                c = c.getNext();
                index--;
            }
            return (TInterface) c;
        }

        @Override
        public final Cursor2<TInterface> iterator2() {
            return new ElementListIterator<>(this);
        }

        public final TInterface getAt(int index) {
            if (index < 0 || index >= size)
                throw new IndexOutOfBoundsException();
            // Always walks from the head, so the cost grows with the index.
            Linkable c = head;
            while (index > 0) {
                index--;
                c = c.getNext();
            }
            return (TInterface) c;
        }

        @Override
        public Stream<TInterface> parallelStream() {
            // Both stream methods defer to the CursorCollection defaults.
            return CursorCollection.super.parallelStream();
        }

        @Override
        public Stream<TInterface> stream() {
            return CursorCollection.super.stream();
        }

        private static class ElementListIterator<TType extends Linkable, TInterface> implements Cursor2<TInterface>, Iterator<TInterface> {
            private final ElementList<TType, TInterface> list;
            private Linkable current;
            private boolean atStart = true;
            /**
             * Snapshot of modCount taken at construction. Any later structural change makes
             * moveNext throw ConcurrentModificationException, and reset does not refresh the
             * snapshot.
             */
            private final int expectedModCount;
            private boolean peeked;
            private boolean peekResult;

            public ElementListIterator(ElementList<TType, TInterface> l) {
                list = l;
                expectedModCount = l.modCount;
                reset();
            }

            @Override
            public final TInterface current() {
                return (TInterface) current;
            }

            @Override
            public final void dispose() {
                current = null;
            }

            @Override
            public final boolean moveNext() {
                // The first call reports whether the list had a head when reset ran; later calls
                // follow getNext.
                if (list.modCount != expectedModCount)
                    throw new ConcurrentModificationException("Collection has been modified since the creation of this enumerator.");
                if (atStart) {
                    atStart = false;
                    return current != null;
                }
                if (current == null)
                    return false;
                current = current.getNext();
                return current != null;
            }

            @Override
            public final void reset() {
                current = list.head;
                atStart = true;
            }

            public final Object currentValue() {
                return current;
            }

            @Override
            public TInterface next() {
                if (!peeked) {
                    peeked = true;
                    peekResult = moveNext();
                }
                if (peekResult) {
                    peeked = false;
                    return current();
                }
                throw new NoSuchElementException();
            }

            @Override
            public boolean hasNext() {
                if (!peeked) {
                    peeked = true;
                    peekResult = moveNext();
                }
                return peekResult;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * Contract ElementList needs from its elements: a graph stamp that also serves as the
     * membership mark, and previous and next links that the list rewires freely.
     */
    interface Linkable {
        NodeStructure getGraph();

        void setGraph(NodeStructure graph);

        Linkable getNext();

        void setNext(Linkable link);

        Linkable getPrevious();

        void setPrevious(Linkable link);
    }
}
