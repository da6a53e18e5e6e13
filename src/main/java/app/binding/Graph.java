/*
 * Defines the editable graph model: lists of nodes, edges (Component2), labels (Binding) and ports
 * (Endpoint2), bends typed as GraphNode, creation and setter methods, a parent/group hierarchy,
 * and add/remove listener pairs for each kind of change. Apart from the Point-based forms,
 * creation methods come in overload chains whose shorter defaults fill the missing arguments with
 * typed nulls and call one abstract method, so an implementation writes only those end points. The
 * convenience region adds defaults that pass this graph to a static helper (ControlFlags,
 * app.binding.Bounds, GraphFactories, Direction3 or LabelBuilders) and return the helper's result.
 */
package app.binding;

import app.flow.GraphAnalyzer;
import app.graph.labels.Appearance;
import app.diagram.ports.location.Overlay;
import app.graph.style.node.FillStyle;
import app.graph.style.node.NodeStyle;
import app.graph.style.node.NodeView;
import app.graph.style.node.ShapeHolder;
import app.geometry.Bounds;
import app.geometry.Point;
import app.geometry.SizeD;
import app.layout.Bindings;
import app.layout.Layouter;
import app.util.ChangeListener;
import app.util.EventArgs;
import app.util.ItemEvent;
import app.util.ListEnumerable;
import app.util.QueryIterable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 The graph model: its nodes, edges, labels, ports and bends,
 their change events and convenience operations on them.
 * */
public interface Graph extends Lookup
{
    //region info

    @Nonnull ListEnumerable<Node2> getNodes();

    /**
     * Edges are typed Component2 throughout: every edge parameter, the edge listeners and the edge
     * queries use this type.
     */
    @Nonnull ListEnumerable<Component2> getEdges();

    /**
     * Labels are typed Binding. The label setters, createLabel and the label change listeners use
     * this type, while a label's owner is an ItemCollectionProvider.
     */
    @Nonnull ListEnumerable<Binding> getLabels();

    /**
     * Ports are typed Endpoint2. Most edge queries and counts come in two forms: a port form
     * taking an Endpoint2 and an owner form taking an Endpoint.
     */
    @Nonnull
    ListEnumerable<Endpoint2> getPorts();

    @Nonnull NodeProperties getNodeDefaults();
    void setNodeDefaults(@Nonnull NodeProperties value);

    @Nonnull NodeStyleProperties getEdgeDefaults();
    void setEdgeDefaults(@Nonnull NodeStyleProperties value);

    @Nullable Object getTag();
    void setTag(@Nullable Object value);
    //endregion

    //region navigation
    @Nonnull FunctionUtils getFunctions();
    //endregion

    //region create

   default @Nonnull Node2 createNode(@Nonnull Bounds layout, @Nullable NodeStyle style) {
       // Passes a null tag, so this form and the one-argument form both call the three-argument
       // abstract createNode.
       return createNode(layout, style,null);
   }

   default @Nonnull Node2 createNode(@Nonnull Bounds layout) {
       // For example, createNode(b) becomes createNode(b, null, null). The cast only fixes the
       // static type of the null style.
       return createNode(layout, (NodeStyle) null, null);
   }

    /**
     create a new node

     @return the newly created node

     * */
    @Nonnull Node2 createNode(@Nonnull Bounds layout, @Nullable NodeStyle style, @Nullable Object tag);
    //endregion

    //region reassign

    void reconnectEdge(@Nonnull Component2 edge, @Nonnull Endpoint2 sourcePort, @Nonnull Endpoint2 targetPort);
    //endregion

    //region edge access

    /**
     returns the edges at the given port in every direction

     * */
    default @Nonnull ListEnumerable<Component2> getAllEdgesAtPort(@Nonnull Endpoint2 port) {
        // Edges in both directions at the port. The argument is typed Endpoint2, so this binds to
        // the Endpoint2 overload of getEdgesAt.
        return getEdgesAt(port, EdgeDirection.ALL);
    }

    @Nonnull ListEnumerable<Component2> getEdgesAt(@Nonnull Endpoint2 port, @Nonnull EdgeDirection direction);

    /**
     returns the edges at the given endpoint in every direction

     * */
    default @Nonnull ListEnumerable<Component2> getAllEdges(@Nonnull Endpoint owner) {
        // Returns edges, not nodes. It runs the same all-direction query as getAllEdgesAtPort, but
        // through the Endpoint overload of getEdgesAt.
        return getEdgesAt(owner,EdgeDirection.ALL);
    }

    /**
     * This is the owner-level counterpart of the Endpoint2 query above, and getAllEdges passes
     * EdgeDirection.ALL to it. The incoming and outgoing variants in the convenience region are
     * routed through ControlFlags rather than calling this method directly.
     */
    @Nonnull ListEnumerable<Component2> getEdgesAt(@Nonnull Endpoint owner, @Nonnull EdgeDirection direction);
    //endregion

    //region edge create
    default @Nonnull Component2 createEdge(@Nonnull Endpoint2 source, @Nonnull Endpoint2 target, @Nullable FillStyle style) {
        // The Endpoint2 overloads of createEdge end at the abstract port-to-port form. The Node2
        // overloads below have their own abstract end point, and neither chain calls the other.
        return createEdge(source, target, style, null);
    }

    /**
     create a new edge between the two parameters

     @return the newly created edge

     * */
    default @Nonnull Component2 createEdge(@Nonnull Endpoint2 source, @Nonnull Endpoint2 target) {
        // For example, createEdge(p, q) becomes createEdge(p, q, null, null). The cast keeps the
        // null style typed as FillStyle.
        return createEdge(source, target, (FillStyle) null, null);
    }

    @Nonnull Component2 createEdge(@Nonnull Endpoint2 source, @Nonnull Endpoint2 target, @Nullable FillStyle style, @Nullable Object tag);

    /**
     * Because both endpoints are Node2, overload resolution sends this call to the abstract Node2
     * createEdge, with a null tag.
     */
    default @Nonnull Component2 createEdge(@Nonnull Node2 source, @Nonnull Node2 target, @Nullable FillStyle style ) {
        return createEdge(source, target, style, null);
    }

    default @Nonnull Component2 createEdge(@Nonnull Node2 source, @Nonnull Node2 target) {
        return createEdge(source, target, (FillStyle) null, null);
    }

    @Nonnull Component2 createEdge(@Nonnull Node2 source, @Nonnull Node2 target, @Nullable FillStyle style, @Nullable Object tag);
    //endregion

    //region special create
    void removeItem(@Nonnull EditableItem items);
    //endregion

    //region events
    //region listener manipulation
    void addGraphTagListener(@Nonnull ChangeListener<RequestOptions<Graph, Object>> listener);

    void removeGraphTagListener(@Nonnull ChangeListener<RequestOptions<Graph, Object>> listener);

    /**
     * Event payloads follow one pattern. Creation listeners take an ItemEvent of the new item.
     * Tag, style, text, size and parameter changes take RequestOptions of the owner type and the
     * value type. Removals use a different type for each kind of item: GraphEvent, EdgeEventArgs,
     * ItemBinding, TypedEntry and PortEvent. Node layout and bend location use their own listener
     * interfaces. Each add method in this section has a remove counterpart that takes the same
     * listener type.
     */
    void addNodeCreatedListener(@Nonnull ChangeListener<ItemEvent<Node2>> listener);

    void removeNodeCreatedListener(@Nonnull ChangeListener<ItemEvent<Node2>> listener);

    void addDisplaysInvalidatedListener(@Nonnull ChangeListener<EventArgs> listener);

    void removeDisplaysInvalidatedListener(@Nonnull ChangeListener<EventArgs> listener);

    void invalidateDisplays();

    void addNodeRemovedListener(@Nonnull ChangeListener<GraphEvent> listener);

    void removeNodeRemovedListener(@Nonnull ChangeListener<GraphEvent> listener);

    void addNodeStyleListener(@Nonnull ChangeListener<RequestOptions<Node2, NodeStyle>> listener);

    void removeNodeStyleListener(@Nonnull ChangeListener<RequestOptions<Node2, NodeStyle>> listener);

    void addNodeLayoutListener(@Nonnull NodeLayoutListener listener);

    void removeNodeLayoutListener(@Nonnull NodeLayoutListener listener);

    void addNodeTagListener(@Nonnull ChangeListener<RequestOptions<Node2, Object>> listener);

    void removeNodeTagListener(@Nonnull ChangeListener<RequestOptions<Node2, Object>> listener);

    void addEdgeCreatedListener(@Nonnull ChangeListener<ItemEvent<Component2>> listener);

    void removeEdgeCreatedListener(@Nonnull ChangeListener<ItemEvent<Component2>> listener);

    /**
     * EdgeEventArgs also serves the ports-changed listener below, so one handler type fits both
     * listeners.
     */
    void addEdgeRemovedListener(@Nonnull ChangeListener<EdgeEventArgs> listener);

    void removeEdgeRemovedListener(@Nonnull ChangeListener<EdgeEventArgs> listener);

    void addEdgeStyleListener(@Nonnull ChangeListener<RequestOptions<Component2, FillStyle>> listener);

    void removeEdgeStyleListener(@Nonnull ChangeListener<RequestOptions<Component2, FillStyle>> listener);

    void addEdgePortsChangedListener(@Nonnull ChangeListener<EdgeEventArgs> listener);

    void removeEdgePortsChangedListener(@Nonnull ChangeListener<EdgeEventArgs> listener);

    void addEdgeTagListener(@Nonnull ChangeListener<RequestOptions<Component2, Object>> listener);

    void removeEdgeTagListener(@Nonnull ChangeListener<RequestOptions<Component2, Object>> listener);

    void addBendAddedListener(@Nonnull ChangeListener<ItemEvent<GraphNode>> listener);

    void removeBendAddedListener(@Nonnull ChangeListener<ItemEvent<GraphNode>> listener);

    void addBendRemovedListener(@Nonnull ChangeListener<ItemBinding> listener);

    void removeBendRemovedListener(@Nonnull ChangeListener<ItemBinding> listener);

    void addBendLocationListener(@Nonnull BendLocationListener listener);

    void removeBendLocationListener(@Nonnull BendLocationListener listener);

    void addBendTagListener(@Nonnull ChangeListener<RequestOptions<GraphNode, Object>> listener);

    void removeBendTagListener(@Nonnull ChangeListener<RequestOptions<GraphNode, Object>> listener);

    void addLabelAddedListener(@Nonnull ChangeListener<ItemEvent<Binding>> listener);

    void removeLabelAddedListener(@Nonnull ChangeListener<ItemEvent<Binding>> listener);

    void addLabelRemovedListener(@Nonnull ChangeListener<TypedEntry> listener);

    void removeLabelRemovedListener(@Nonnull ChangeListener<TypedEntry> listener);

    void addLabelStyleListener(@Nonnull ChangeListener<RequestOptions<Binding, NodeView>> listener);

    void removeLabelStyleListener(@Nonnull ChangeListener<RequestOptions<Binding, NodeView>> listener);

    void addLabelPreferredSizeListener(@Nonnull ChangeListener<RequestOptions<Binding, SizeD>> listener);

    void removeLabelPreferredSizeListener(@Nonnull ChangeListener<RequestOptions<Binding, SizeD>> listener);

    void addLabelTextListener(@Nonnull ChangeListener<RequestOptions<Binding, String>> listener);

    void removeLabelTextListener(@Nonnull ChangeListener<RequestOptions<Binding, String>> listener);

    void addLabelModelParameterListener(@Nonnull ChangeListener<RequestOptions<Binding, Appearance>> listener);

    void removeLabelModelParameterListener(@Nonnull ChangeListener<RequestOptions<Binding, Appearance>> listener);

    void addLabelTagListener(@Nonnull ChangeListener<RequestOptions<Binding, Object>> listener);

    void removeLabelTagListener(@Nonnull ChangeListener<RequestOptions<Binding, Object>> listener);

    void addPortAddedListener(@Nonnull ChangeListener<ItemEvent<Endpoint2>> listener);

    void removePortAddedListener(@Nonnull ChangeListener<ItemEvent<Endpoint2>> listener);

    void addPortRemovedListener(@Nonnull ChangeListener<PortEvent> listener);

    void removePortRemovedListener(@Nonnull ChangeListener<PortEvent> listener);

    void addPortStyleListener(@Nonnull ChangeListener<RequestOptions<Endpoint2, ShapeHolder>> listener);

    void removePortStyleListener(@Nonnull ChangeListener<RequestOptions<Endpoint2, ShapeHolder>> listener);

    void addPortLocationModelParameterListener(@Nonnull ChangeListener<RequestOptions<Endpoint2, Overlay>> listener);

    void removePortLocationModelParameterListener(@Nonnull ChangeListener<RequestOptions<Endpoint2, Overlay>> listener);

    void addPortTagListener(@Nonnull ChangeListener<RequestOptions<Endpoint2, Object>> listener);

    void removePortTagListener(@Nonnull ChangeListener<RequestOptions<Endpoint2, Object>> listener);
    //endregion

    void setNodeStyle(@Nonnull Node2 node, @Nonnull NodeStyle style);

    /**
     * Style types differ by kind: NodeStyle for nodes, NodeView for labels, FillStyle for edges
     * and ShapeHolder for ports. Each matches the value type of that kind's style listener and the
     * style argument of its create methods.
     */
    void setLabelStyle(@Nonnull Binding label, @Nonnull NodeView style);

    void setEdgeStyle(@Nonnull Component2 edge, @Nonnull FillStyle style);

    void setPortStyle(@Nonnull Endpoint2 port, @Nonnull ShapeHolder style);

    boolean containsItem(@Nullable EditableItem item);

    default @Nonnull GraphNode createBend(@Nonnull Component2 edge, @Nonnull Point location) {
        // Passes -1 as the index to the three-argument abstract createBend. Callers that need a
        // chosen index call that form directly.
        return createBend(edge,location,-1);
    }

    /**
     create a new bend on the given edge at the given location

     @return the newly created GraphNode

     * */
    @Nonnull GraphNode createBend(@Nonnull Component2 edge, @Nonnull Point location, int index);

    /**
     * Works on GraphNode, the type that createBend returns and the bend listeners carry. It takes
     * a Point rather than Bounds.
     */
    void setNodeLocation(@Nonnull GraphNode bend, @Nonnull Point location);

    /**
     * The Overlay-typed parameter selects the abstract createPort chain. The Point-typed overloads
     * in the convenience region go to ControlFlags.createPort instead.
     */
    default @Nonnull Endpoint2 createPort(@Nonnull final Endpoint owner, @Nullable final Overlay locationParameter, @Nullable final ShapeHolder style) {
        return createPort(owner, locationParameter, style, null);
    }

    default @Nonnull Endpoint2 createPort(@Nonnull Endpoint owner, @Nullable Overlay locationParameter) {
        // The (ShapeHolder) null cast and the null tag route this call to the four-argument
        // abstract createPort.
        return createPort(owner, locationParameter, (ShapeHolder) null, null);
    }

    default @Nonnull Endpoint2 createPort(@Nonnull Endpoint owner) {
        // The (Overlay) cast is what selects the abstract Overlay form rather than the
        // four-argument Point form that goes to ControlFlags.
        return createPort(owner,(Overlay) null,(ShapeHolder) null,null);
    }

    @Nonnull Endpoint2 createPort(@Nonnull Endpoint owner, @Nullable Overlay locationParameter, @Nullable ShapeHolder style, @Nullable Object tag);

    default @Nonnull Binding createLabel(@Nonnull ItemCollectionProvider owner, @Nonnull String text, @Nullable Appearance parameter, @Nullable NodeView style, @Nullable SizeD preferredSize) {
        return createLabel(owner,text,parameter,style,preferredSize,null);
    }

    default @Nonnull Binding createLabel(@Nonnull ItemCollectionProvider owner, @Nonnull String text, @Nullable Appearance parameter, @Nullable NodeView style) {
        return createLabel(owner, text, parameter, style, (SizeD) null, null);
    }

    default @Nonnull Binding createLabel(@Nonnull ItemCollectionProvider owner, @Nonnull String text, @Nullable Appearance parameter) {
        return createLabel(owner, text, parameter, (NodeView) null, (SizeD) null, null);
    }

    default @Nonnull Binding createLabel(@Nonnull ItemCollectionProvider owner, @Nonnull String text) {
        // For example, createLabel(owner, "A") calls createLabel(owner, "A", null, null, null,
        // null). Each shorter overload calls the abstract six-argument form directly and fills the
        // arguments it lacks with nulls.
        return createLabel(owner,text,(Appearance) null,(NodeView) null,(SizeD) null,null);
    }

    /**
     create a new label with the given text on the given owner

     @return the newly created label

     * */
    @Nonnull Binding createLabel(@Nonnull ItemCollectionProvider owner, @Nonnull String text, @Nullable Appearance parameter, @Nullable NodeView style, @Nullable SizeD preferredSize, @Nullable Object tag);

    void setLabelText(@Nonnull Binding label, @Nonnull String text);

    void setLabelPreferredSize(@Nonnull Binding label, @Nonnull SizeD preferredSize);

    /**
     * Takes an Appearance, the same type as createLabel's parameter argument and the value type of
     * the label model parameter listener.
     */
    void setLabelAppearance(@Nonnull Binding label, @Nonnull Appearance parameter);

    /**
     * The Overlay here matches the Overlay argument of createPort and the value type of the port
     * location model parameter listener.
     */
    void setPortLocationModelParameter(@Nonnull Endpoint2 port, @Nonnull Overlay locationParameter);

    /**
     * The layout is a Bounds, the same type used when creating nodes. setNodeCenter in the
     * convenience region takes a Point instead.
     */
    void setNodeLayout(@Nonnull Node2 node, @Nonnull Bounds layout);

    default @Nonnull Node2 createChildNode(@Nullable Node2 parent, @Nullable Bounds layout, @Nullable NodeStyle style) {
        // This chain also ends in one abstract createChildNode, but here even the first Node2 argument
        // may be null.
        return createChildNode(parent, layout, style, null);
    }

    default @Nonnull Node2 createChildNode(@Nullable Node2 parent, @Nullable Bounds layout) {
        // For example, createChildNode(p, b) becomes createChildNode(p, b, null, null). Each
        // shorter form calls the four-argument abstract method directly.
        return createChildNode(parent, layout, (NodeStyle) null, null);
    }

    default @Nonnull Node2 createChildNode(@Nullable Node2 parent) {
        return createChildNode(parent, (Bounds) null, (NodeStyle) null, null);
    }

    default @Nonnull Node2 createChildNode() {
        return createChildNode((Node2) null, (Bounds) null, (NodeStyle) null, null);
    }

    /**
     create a new node

     @return the newly created node

     * */
    @Nonnull Node2 createChildNode(@Nullable Node2 parent, @Nullable Bounds layout, @Nullable NodeStyle style, @Nullable Object tag);

    //region node parent

    @Nonnull NodeProperties getGroupNodeDefaults();

    /**
     * Group node defaults share the NodeProperties type with getNodeDefaults but are set
     * separately. Their setter requires a non-null value.
     */
    void setGroupNodeDefaults(@Nonnull NodeProperties value);
    //endregion
    //endregion

    void setParent(@Nonnull Node2 node, @Nullable Node2 parent);

    default @Nonnull Node2 createGroupNode(@Nullable Node2 parent, @Nullable Bounds layout, @Nullable NodeStyle style) {
        // This chain is separate from createChildNode(Node2, ...). It has the same parameter types, but
        // every form ends in the abstract createGroupNode and never in createChildNode.
        return createGroupNode(parent, layout, style, null);
    }
    default @Nonnull Node2 createGroupNode(@Nullable Node2 parent, @Nullable Bounds layout) {
        return createGroupNode(parent, layout, (NodeStyle) null, null);
    }

    default @Nonnull Node2 createGroupNode(@Nullable Node2 parent) {
        return createGroupNode(parent, (Bounds) null, (NodeStyle) null, null);
    }

    default @Nonnull Node2 createGroupNode() {
        // All four arguments are null, as in the no-argument createChildNode, but this goes through
        // createGroupNode.
        return createGroupNode((Node2) null, (Bounds) null, (NodeStyle) null, null);
    }

    @Nonnull Node2 createGroupNode(@Nullable Node2 parent, @Nullable Bounds layout, @Nullable NodeStyle style, @Nullable Object tag);

    @Nonnull ListEnumerable<Node2> getChildren(@Nullable Node2 parent);

    //region node access

    /**
     @return the parent of the given node, or null if it has none

     * */
    @Nullable Node2 getParent(@Nonnull Node2 node);

    boolean isGroup(@Nullable Node2 node);
    //endregion

    void setGroup(@Nonnull Node2 node, boolean group);

    /**
     * Parent changes and group-flag changes use GraphEvent, the same payload type as the
     * node-removed listener.
     */
    void addParentChangedListener(@Nonnull ChangeListener<GraphEvent> listener);

    void removeParentChangedListener(@Nonnull ChangeListener<GraphEvent> listener);

    void addIsGroupNodeChangedListener(@Nonnull ChangeListener<GraphEvent> listener);

    void removeIsGroupNodeChangedListener(@Nonnull ChangeListener<GraphEvent> listener);

    //region convenience functions and properties

    default GraphFactory getFactory() {
        // Each call asks GraphFactories.forGraph(this) again. Nothing can be cached here, because
        // an interface holds no instance fields.
        return GraphFactories.forGraph(this);
    }

    default GroupNodeEnlarger getGraph() {
        // The helper class is written fully qualified because the simple name Bounds in this file
        // refers to the imported app.geometry.Bounds, and a single-type import shadows the
        // same-package class.
        return app.binding.Bounds.wrap(this);
    }

    default void appendNode(final Node2 groupNode) {
        app.binding.Bounds.updateGroupBounds(this, groupNode);
    }

    default void addChildNodes(final Node2 parent, final Iterable<Node2> iterable) {
        // Passes the parent, the nodes and this graph to app.binding.Bounds.reparentNodes.
        app.binding.Bounds.reparentNodes(this, parent, iterable);
    }

    default Node2 commonAncestor(final Node2... nodes) {
        return app.binding.Bounds.groupNodes(this, nodes);
    }

    default Node2 commonAncestor(final Iterable<Node2> iterable) {
        return app.binding.Bounds.groupNodes(this, iterable);
    }

    default void flush() {
        ControlFlags.removeAllElements(this);
    }

    default void removeEdge(final Component2 edge) {
        ControlFlags.removeEdge(this, edge);
    }

    default void addBends(final Component2 edge, final Iterable<Point> iterable) {
        // The bend points arrive as an Iterable<Point> and are passed to ControlFlags.addBends as
        // they are. createBend is the form that adds one bend with an index.
        ControlFlags.addBends(this, edge, iterable);
    }

    default <T> Lifecycle createUndoableItemsEdit(final String undoName, final String redoName, final Iterable<T> iterable) {
        // The null Converter is cast to Converter<T> so that this call matches the same
        // five-argument ControlFlags method the next overload uses. T is inferred from the
        // iterable.
        return ControlFlags.createUndoableItemsEdit(this, undoName, redoName, iterable, (Converter<T>) null);
    }

    default <T> Lifecycle createUndoableItemsEdit(final String undoName, final String redoName, final Iterable<T> iterable, final Converter<T> converter) {
        return ControlFlags.createUndoableItemsEdit(this, undoName, redoName, iterable, converter);
    }

    default Lifecycle createUndoableEdit(final String undoName, final String redoName) {
        // undoName and redoName are passed in that order, as in the other undo helpers here.
        return ControlFlags.createUndoableEdit(this, undoName, redoName);
    }

    default void addUndoableAction(final String undoName, final String redoName, final Runnable runnable, final Runnable runnable2) {
        // The two Runnables go to ControlFlags in the order received, and ControlFlags decides
        // which one runs on undo and which on redo.
        ControlFlags.addUndoableAction(this, undoName, redoName, runnable, runnable2);
    }

    default void setNodeCenter(final Node2 node, final Point location) {
        // Takes a Point, unlike setNodeLayout, which takes a Bounds. The work is done by
        // ControlFlags.setNodeCenter with this graph.
        ControlFlags.setNodeCenter(this, node, location);
    }

    default void updateLabelLocation(final Binding label) {
        ControlFlags.updateLabelLocation(this, label);
    }

    default SizeD addLabelWithSize(final ItemCollectionProvider owner, final String text, final Appearance parameter, final NodeView style) {
        // addLabelWithSize returns a SizeD rather than the new Binding that createLabel returns.
        // This form passes a null tag.
        return ControlFlags.addLabelWithSize(this, owner, text, parameter, style, null);
    }

    default SizeD addLabelWithSize(final ItemCollectionProvider owner, final String text, final Appearance parameter) {
        return ControlFlags.addLabelWithSize(this, owner, text, parameter, (NodeView) null, null);
    }

    default SizeD addLabelWithSize(final ItemCollectionProvider owner, final String text) {
        // For example, addLabelWithSize(owner, "A") passes null for the parameter, the style and
        // the tag.
        return ControlFlags.addLabelWithSize(this, owner, text, (Appearance) null, (NodeView) null, null);
    }

    default SizeD addLabelWithSize(final ItemCollectionProvider owner, final String text, final Appearance parameter, final NodeView style, final Object tag) {
        // Only this five-argument form passes a tag supplied by the caller; the other
        // addLabelWithSize forms pass null.
        return ControlFlags.addLabelWithSize(this, owner, text, parameter, style, tag);
    }

    default <T extends Endpoint> QueryIterable<T> getAllTypedEdges(final Class<T> type, final T owner) {
        // The argument order here differs from the other ControlFlags calls: the class comes first
        // and the graph second, whereas the others put the graph first.
        return ControlFlags.getAllTypedEdges(type, this, owner);
    }

    default <T extends Endpoint> QueryIterable<T> getIncomingTypedEdges(final Class<T> type, final T owner) {
        return ControlFlags.getIncomingTypedEdges(type, this, owner);
    }

    default <T extends Endpoint> QueryIterable<T> getOutgoingTypedEdges(final Class<T> type, final T owner) {
        return ControlFlags.getOutgoingTypedEdges(type, this, owner);
    }

    default int countAllEdges(final Endpoint owner) {
        // Counts come back as int. Each of all, outgoing and incoming edges has an owner form
        // taking an Endpoint and a port form taking an Endpoint2.
        return ControlFlags.countAllEdges(this, owner);
    }

    default int countOutgoingEdges(final Endpoint owner) {
        return ControlFlags.countOutgoingEdges(this, owner);
    }

    default int countIncomingEdges(final Endpoint owner) {
        return ControlFlags.countIncomingEdges(this, owner);
    }

    default int countAllEdgesAtPort(final Endpoint2 port) {
        return ControlFlags.countAllEdgesAtPort(this, port);
    }

    default int countOutgoingEdgesAtPort(final Endpoint2 port) {
        return ControlFlags.countOutgoingEdgesAtPort(this, port);
    }

    default int countIncomingEdgesAtPort(final Endpoint2 port) {
        return ControlFlags.countIncomingEdgesAtPort(this, port);
    }

    default void removeAllBends(final Component2 edge) {
        ControlFlags.removeAllBends(this, edge);
    }

    default void setPortLocation(final Endpoint2 port, final Point location) {
        // setPortLocation and setPortRelativeLocation both take a Point and differ only in which
        // ControlFlags method they call.
        ControlFlags.setPortLocation(this, port, location);
    }

    default Endpoint2 createPort(final Endpoint owner, final Point location, final ShapeHolder style) {
        // A Point-typed location selects this chain, which goes to ControlFlags.createPort with a
        // null tag rather than to the abstract createPort that takes an Overlay.
        return ControlFlags.createPort(this, owner, location, style, null);
    }

    default Endpoint2 createPort(final Endpoint owner, final Point location) {
        return ControlFlags.createPort(this, owner, location, (ShapeHolder) null, null);
    }

    default Endpoint2 createPort(final Endpoint owner, final Point location, final ShapeHolder style, final Object tag) {
        return ControlFlags.createPort(this, owner, location, style, tag);
    }

    default Component2 findEdge(final Endpoint source, final Endpoint target) {
        // findEdge works at owner level with Endpoint, and findEdgeBetweenPorts below works at
        // port level with Endpoint2.
        return ControlFlags.findEdge(this, source, target);
    }

    default Component2 findEdgeBetweenPorts(final Endpoint2 sourcePort, final Endpoint2 targetPort) {
        return ControlFlags.findEdgeBetweenPorts(this, sourcePort, targetPort);
    }

    default void setPortRelativeLocation(final Endpoint2 port, final Point location) {
        ControlFlags.setPortRelativeLocation(this, port, location);
    }

    default ListEnumerable<Component2> getOutgoingEdges(final Endpoint owner) {
        return ControlFlags.getOutgoingEdges(this, owner);
    }

    default ListEnumerable<Component2> getIncomingEdges(final Endpoint owner) {
        return ControlFlags.getIncomingEdges(this, owner);
    }

    default ListEnumerable<Component2> getOutgoingEdgesAtPort(final Endpoint2 port) {
        return ControlFlags.getOutgoingEdgesAtPort(this, port);
    }

    default ListEnumerable<Component2> getIncomingEdgesAtPort(final Endpoint2 port) {
        return ControlFlags.getIncomingEdgesAtPort(this, port);
    }

    default Endpoint2 createNodePort(final Node2 node, final Point location) {
        // createNodePort takes a Node2, whereas the createPort forms take an Endpoint owner.
        return ControlFlags.createNodePort(this, node, location);
    }

    default Node2 createNode(final Point location, final NodeStyle style) {
        // The Point-based createNode forms go to ControlFlags.createNode, while the Bounds-based
        // forms above end in the abstract createNode. The static type of the first argument
        // chooses between them.
        return ControlFlags.createNode(this, location, style, null);
    }

    default Node2 createNode(final Point location) {
        return ControlFlags.createNode(this, location, (NodeStyle) null, null);
    }

    default Node2 createNode(final Point location, final NodeStyle style, final Object tag) {
        return ControlFlags.createNode(this, location, style, tag);
    }

    default Overlay getPortRealizerAt(final Endpoint owner) {
        // The location is passed as a null Point, so this form and the two-argument form share one
        // ControlFlags method.
        return ControlFlags.getPortRealizerAt(this, owner, (Point) null);
    }

    default Overlay getPortRealizerAt(final Endpoint owner, final Point location) {
        return ControlFlags.getPortRealizerAt(this, owner, location);
    }

    default Appearance getLabelModelOf(final ItemCollectionProvider owner) {
        return ControlFlags.getLabelModelOf(this, owner);
    }

    default StyleRules getRealizerFactory(final ItemCollectionProvider owner) {
        return ControlFlags.getRealizerFactory(this, owner);
    }

    default BorderStyle getStyleOf(final Endpoint owner) {
        return ControlFlags.getStyleOf(this, owner);
    }

    default GraphEditorContext getEditorContext() {
        return ControlFlags.getEditorContext(this);
    }

    default UndoManager2 findUndoManager() {
        // findUndoManager delegates to ControlFlags.getUndoManager, and hasUndoManager below is
        // its boolean counterpart.
        return ControlFlags.getUndoManager(this);
    }

    default boolean hasUndoManager() {
        return ControlFlags.hasUndoManager(this);
    }

    default void setUndoEnabled(final boolean enabled) {
        ControlFlags.setUndoEnabled(this, enabled);
    }

    default QueryIterable<GraphNode> getAllBends() {
        // The graph-wide queries for bends and for edge, node and port labels return a
        // QueryIterable, not the ListEnumerable that getNodes and the edge queries return.
        return ControlFlags.getAllBends(this);
    }

    default QueryIterable<Binding> getAllEdgeLabels() {
        return ControlFlags.getAllEdgeLabels(this);
    }

    default QueryIterable<Binding> getAllNodeLabels() {
        return ControlFlags.getAllNodeLabels(this);
    }

    default QueryIterable<Binding> getAllPortLabels() {
        return ControlFlags.getAllPortLabels(this);
    }

    default void applyLayout(final Layouter layouter) {
        // The options are passed as a null Bindings, so both layout forms run through
        // Direction3.applyLayoutWithOptions.
        Direction3.applyLayoutWithOptions(this, layouter, (Bindings) null);
    }

    default void applyLayoutWithOptions(final Layouter layouter, final Bindings options) {
        Direction3.applyLayoutWithOptions(this, layouter, options);
    }

    default GraphAnalyzer createAnalyzer() {
        return LabelBuilders.createSupport(this);
    }
    //endregion
}
