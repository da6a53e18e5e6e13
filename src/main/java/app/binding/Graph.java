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

    @Nonnull ListEnumerable<Component2> getEdges();

    @Nonnull ListEnumerable<Binding> getLabels();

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

   default @Nonnull Node2 createNode(@Nonnull Bounds q, @Nullable NodeStyle x1) {
       // Passes null for the trailing Object argument, so only the three-argument form lets a
       // caller supply one.
       return createNode(q, x1,null);
   }

   default @Nonnull Node2 createNode(@Nonnull Bounds q) {
       // Style and trailing Object are both null. The cast keeps the call on the Bounds,
       // NodeStyle, Object overload and off the other three-argument createNode forms.
       return createNode(q, (NodeStyle) null, null);
   }

    /**
     create a new node

     @return the newly created node

     * */
    @Nonnull Node2 createNode(@Nonnull Bounds p0, @Nullable NodeStyle p1, @Nullable Object p2);
    //endregion

    //region reassign

    void reconnectEdge(@Nonnull Component2 p0, @Nonnull Endpoint2 p1, @Nonnull Endpoint2 p2);
    //endregion

    //region edge access

    /**
     returns the edges at the given port in every direction

     * */
    default @Nonnull ListEnumerable<Component2> getAllEdgesAtPort(@Nonnull Endpoint2 b) {
        // Edges in both directions at the port. The argument is typed Endpoint2, so this binds to
        // the Endpoint2 overload of getEdgesAt.
        return getEdgesAt(b, EdgeDirection.ALL);
    }

    @Nonnull ListEnumerable<Component2> getEdgesAt(@Nonnull Endpoint2 p0, @Nonnull EdgeDirection p1);

    /**
     returns the edges at the given endpoint in every direction

     * */
    default @Nonnull ListEnumerable<Component2> getAllEdges(@Nonnull Endpoint q) {
        // Returns edges, not nodes. It runs the same all-direction query as getAllEdgesAtPort, but
        // through the Endpoint overload of getEdgesAt.
        return getEdgesAt(q,EdgeDirection.ALL);
    }

    @Nonnull ListEnumerable<Component2> getEdgesAt(@Nonnull Endpoint p0, @Nonnull EdgeDirection p1);
    //endregion

    //region edge create
    default @Nonnull Component2 createEdge(@Nonnull Endpoint2 b, @Nonnull Endpoint2 b2, @Nullable FillStyle a) {
        // Keeps the given style and passes a null trailing Object to the four-argument Endpoint2
        // form.
        return createEdge(b, b2, a, null);
    }

    /**
     create a new edge between the two parameters

     @return the newly created edge

     * */
    default @Nonnull Component2 createEdge(@Nonnull Endpoint2 b, @Nonnull Endpoint2 b1) {
        // Both style and trailing Object are null. What a null style means is left to the
        // four-argument implementation.
        return createEdge(b, b1, (FillStyle) null, null);
    }

    @Nonnull Component2 createEdge(@Nonnull Endpoint2 p0, @Nonnull Endpoint2 p1, @Nullable FillStyle p2, @Nullable Object p3);

    default @Nonnull Component2 createEdge(@Nonnull Node2 a, @Nonnull Node2 a2, @Nullable FillStyle a3 ) {
        // Same defaulting as the port overloads, but routed to the Node2 four-argument form
        // instead of the Endpoint2 one.
        return createEdge(a, a2, a3, null);
    }

    default @Nonnull Component2 createEdge(@Nonnull Node2 a, @Nonnull Node2 a1) {
        // Null style and null trailing Object, as in the two-port overload.
        return createEdge(a, a1, (FillStyle) null, null);
    }

    @Nonnull Component2 createEdge(@Nonnull Node2 p0, @Nonnull Node2 p1, @Nullable FillStyle p2, @Nullable Object p3);
    //endregion

    //region special create
    void removeItem(@Nonnull EditableItem items);
    //endregion

    //region events
    //region listener manipulation
    void addGraphTagListener(@Nonnull ChangeListener<RequestOptions<Graph, Object>> p0);

    void removeGraphTagListener(@Nonnull ChangeListener<RequestOptions<Graph, Object>> p0);

    void addNodeCreatedListener(@Nonnull ChangeListener<ItemEvent<Node2>> p0);

    void removeNodeCreatedListener(@Nonnull ChangeListener<ItemEvent<Node2>> p0);

    void addDisplaysInvalidatedListener(@Nonnull ChangeListener<EventArgs> p0);

    void removeDisplaysInvalidatedListener(@Nonnull ChangeListener<EventArgs> p0);

    void invalidateDisplays();

    void addNodeRemovedListener(@Nonnull ChangeListener<GraphEvent> p0);

    void removeNodeRemovedListener(@Nonnull ChangeListener<GraphEvent> p0);

    void addNodeStyleListener(@Nonnull ChangeListener<RequestOptions<Node2, NodeStyle>> p0);

    void removeNodeStyleListener(@Nonnull ChangeListener<RequestOptions<Node2, NodeStyle>> p0);

    void addNodeLayoutListener(@Nonnull NodeLayoutListener p0);

    void removeNodeLayoutListener(@Nonnull NodeLayoutListener p0);

    void addNodeTagListener(@Nonnull ChangeListener<RequestOptions<Node2, Object>> p0);

    void removeNodeTagListener(@Nonnull ChangeListener<RequestOptions<Node2, Object>> p0);

    void addEdgeCreatedListener(@Nonnull ChangeListener<ItemEvent<Component2>> p0);

    void removeEdgeCreatedListener(@Nonnull ChangeListener<ItemEvent<Component2>> p0);

    void addEdgeRemovedListener(@Nonnull ChangeListener<EdgeEventArgs> p0);

    void removeEdgeRemovedListener(@Nonnull ChangeListener<EdgeEventArgs> p0);

    void addEdgeStyleListener(@Nonnull ChangeListener<RequestOptions<Component2, FillStyle>> p0);

    void removeEdgeStyleListener(@Nonnull ChangeListener<RequestOptions<Component2, FillStyle>> p0);

    void addEdgePortsChangedListener(@Nonnull ChangeListener<EdgeEventArgs> p0);

    void removeEdgePortsChangedListener(@Nonnull ChangeListener<EdgeEventArgs> p0);

    void addEdgeTagListener(@Nonnull ChangeListener<RequestOptions<Component2, Object>> p0);

    void removeEdgeTagListener(@Nonnull ChangeListener<RequestOptions<Component2, Object>> p0);

    void addBendAddedListener(@Nonnull ChangeListener<ItemEvent<GraphNode>> p0);

    void removeBendAddedListener(@Nonnull ChangeListener<ItemEvent<GraphNode>> p0);

    void addBendRemovedListener(@Nonnull ChangeListener<ItemBinding> p0);

    void removeBendRemovedListener(@Nonnull ChangeListener<ItemBinding> p0);

    void addBendLocationListener(@Nonnull BendLocationListener p0);

    void removeBendLocationListener(@Nonnull BendLocationListener p0);

    void addBendTagListener(@Nonnull ChangeListener<RequestOptions<GraphNode, Object>> p0);

    void removeBendTagListener(@Nonnull ChangeListener<RequestOptions<GraphNode, Object>> p0);

    void addLabelAddedListener(@Nonnull ChangeListener<ItemEvent<Binding>> p0);

    void removeLabelAddedListener(@Nonnull ChangeListener<ItemEvent<Binding>> p0);

    void addLabelRemovedListener(@Nonnull ChangeListener<TypedEntry> p0);

    void removeLabelRemovedListener(@Nonnull ChangeListener<TypedEntry> p0);

    void addLabelStyleListener(@Nonnull ChangeListener<RequestOptions<Binding, NodeView>> p0);

    void removeLabelStyleListener(@Nonnull ChangeListener<RequestOptions<Binding, NodeView>> p0);

    void addLabelPreferredSizeListener(@Nonnull ChangeListener<RequestOptions<Binding, SizeD>> p0);

    void removeLabelPreferredSizeListener(@Nonnull ChangeListener<RequestOptions<Binding, SizeD>> p0);

    void addLabelTextListener(@Nonnull ChangeListener<RequestOptions<Binding, String>> p0);

    void removeLabelTextListener(@Nonnull ChangeListener<RequestOptions<Binding, String>> p0);

    void addLabelModelParameterListener(@Nonnull ChangeListener<RequestOptions<Binding, Appearance>> p0);

    void removeLabelModelParameterListener(@Nonnull ChangeListener<RequestOptions<Binding, Appearance>> p0);

    void addLabelTagListener(@Nonnull ChangeListener<RequestOptions<Binding, Object>> p0);

    void removeLabelTagListener(@Nonnull ChangeListener<RequestOptions<Binding, Object>> p0);

    void addPortAddedListener(@Nonnull ChangeListener<ItemEvent<Endpoint2>> p0);

    void removePortAddedListener(@Nonnull ChangeListener<ItemEvent<Endpoint2>> p0);

    void addPortRemovedListener(@Nonnull ChangeListener<PortEvent> p0);

    void removePortRemovedListener(@Nonnull ChangeListener<PortEvent> p0);

    void addPortStyleListener(@Nonnull ChangeListener<RequestOptions<Endpoint2, ShapeHolder>> p0);

    void removePortStyleListener(@Nonnull ChangeListener<RequestOptions<Endpoint2, ShapeHolder>> p0);

    void addPortLocationModelParameterListener(@Nonnull ChangeListener<RequestOptions<Endpoint2, Overlay>> p0);

    void removePortLocationModelParameterListener(@Nonnull ChangeListener<RequestOptions<Endpoint2, Overlay>> p0);

    void addPortTagListener(@Nonnull ChangeListener<RequestOptions<Endpoint2, Object>> p0);

    void removePortTagListener(@Nonnull ChangeListener<RequestOptions<Endpoint2, Object>> p0);
    //endregion

    void setNodeStyle(@Nonnull Node2 p0, @Nonnull NodeStyle p1);

    void setLabelStyle(@Nonnull Binding p0, @Nonnull NodeView p1);

    void setEdgeStyle(@Nonnull Component2 p0, @Nonnull FillStyle p1);

    void setPortStyle(@Nonnull Endpoint2 p0, @Nonnull ShapeHolder p1);

    /**
     * Accepts null. The result for null is decided by the implementation.
     */
    boolean containsItem(@Nullable EditableItem p0);

    default @Nonnull GraphNode createBend(@Nonnull Component2 xc, @Nonnull Point y) {
        // Always forwards -1 as the int argument. Use the three-argument form to pass any other
        // value.
        return createBend(xc,y,-1);
    }

    /**
     create a new bend on the given edge at the given location

     @return the newly created GraphNode

     * */
    @Nonnull GraphNode createBend(@Nonnull Component2 p0, @Nonnull Point p1, int p2);

    void setNodeLocation(@Nonnull GraphNode p0, @Nonnull Point p1);

    default @Nonnull Endpoint2 createPort(@Nonnull final Endpoint q, @Nullable final Overlay f, @Nullable final ShapeHolder w) {
        // Each shorter createPort taking an Overlay fills what it omits with null and ends at the
        // abstract four-argument form. Overriding that one method therefore covers the whole
        // chain.
        return createPort(q, f, w, null);
    }

    default @Nonnull Endpoint2 createPort(@Nonnull Endpoint q, @Nullable Overlay f) {
        // Shape and trailing Object are null. The overlay is passed through as given, and may
        // itself be null.
        return createPort(q, f, (ShapeHolder) null, null);
    }

    default @Nonnull Endpoint2 createPort(@Nonnull Endpoint q) {
        // The Overlay cast is required. A bare null would fit both this createPort and the
        // Point-based four-argument createPort, and the call would be ambiguous.
        return createPort(q,(Overlay) null,(ShapeHolder) null,null);
    }

    @Nonnull Endpoint2 createPort(@Nonnull Endpoint p0, @Nullable Overlay p1, @Nullable ShapeHolder p2, @Nullable Object p3);

    default @Nonnull Binding createLabel(@Nonnull ItemCollectionProvider tc, @Nonnull String s, @Nullable Appearance a_, @Nullable NodeView a, @Nullable SizeD h) {
        // Every shorter createLabel fills its omitted trailing arguments with null and ends at the
        // six-argument form. Overriding that method alone changes them all.
        return createLabel(tc,s,a_,a,h,null);
    }

    default @Nonnull Binding createLabel(@Nonnull ItemCollectionProvider tc, @Nonnull String s, @Nullable Appearance a_, @Nullable NodeView a) {
        return createLabel(tc, s, a_, a, (SizeD) null, null);
    }

    default @Nonnull Binding createLabel(@Nonnull ItemCollectionProvider tc, @Nonnull String s, @Nullable Appearance a_) {
        return createLabel(tc, s, a_, (NodeView) null, (SizeD) null, null);
    }

    default @Nonnull Binding createLabel(@Nonnull ItemCollectionProvider tc, @Nonnull String s) {
        // Only owner and text are given. Appearance, view, size and trailing Object all reach the
        // implementation as null.
        return createLabel(tc,s,(Appearance) null,(NodeView) null,(SizeD) null,null);
    }

    /**
     create a new label with the given text on the given owner

     @return the newly created label

     * */
    @Nonnull Binding createLabel(@Nonnull ItemCollectionProvider p0, @Nonnull String p1, @Nullable Appearance p2, @Nullable NodeView p3, @Nullable SizeD p4, @Nullable Object p5);

    void setLabelText(@Nonnull Binding f, @Nonnull String s);

    void setLabelPreferredSize(@Nonnull Binding f, @Nonnull SizeD h);

    void setLabelAppearance(@Nonnull Binding f, @Nonnull Appearance a_);

    void setPortLocationModelParameter(@Nonnull Endpoint2 p0, @Nonnull Overlay p1);

    void setNodeLayout(@Nonnull Node2 p0, @Nonnull Bounds p1);

    default @Nonnull Node2 createChildNode(@Nullable Node2 a, @Nullable Bounds q, @Nullable NodeStyle x) {
        // This chain also ends in one abstract createChildNode, but here even the first Node2 argument
        // may be null.
        return createChildNode(a, q, x, null);
    }

    default @Nonnull Node2 createChildNode(@Nullable Node2 a, @Nullable Bounds q) {
        return createChildNode(a, q, (NodeStyle) null, null);
    }

    default @Nonnull Node2 createChildNode(@Nullable Node2 a) {
        return createChildNode(a, (Bounds) null, (NodeStyle) null, null);
    }

    default @Nonnull Node2 createChildNode() {
        // Every argument is null, including the Node2 and the Bounds. Whatever the implementation
        // does with those nulls applies to this form.
        return createChildNode((Node2) null, (Bounds) null, (NodeStyle) null, null);
    }

    /**
     create a new node

     @return the newly created node

     * */
    @Nonnull Node2 createChildNode(@Nullable Node2 p0, @Nullable Bounds p1, @Nullable NodeStyle p2, @Nullable Object p3);

    //region node parent

    @Nonnull NodeProperties getGroupNodeDefaults();

    void setGroupNodeDefaults(@Nonnull NodeProperties p0);
    //endregion
    //endregion

    void setParent(@Nonnull Node2 p0, @Nullable Node2 p1);

    default @Nonnull Node2 createGroupNode(@Nullable Node2 a, @Nullable Bounds q, @Nullable NodeStyle x) {
        // This chain is separate from createChildNode(Node2, ...). It has the same parameter types, but
        // every form ends in the abstract createGroupNode and never in createChildNode.
        return createGroupNode(a, q, x, null);
    }
    default @Nonnull Node2 createGroupNode(@Nullable Node2 a, @Nullable Bounds q) {
        return createGroupNode(a, q, (NodeStyle) null, null);
    }

    default @Nonnull Node2 createGroupNode(@Nullable Node2 a) {
        return createGroupNode(a, (Bounds) null, (NodeStyle) null, null);
    }

    default @Nonnull Node2 createGroupNode() {
        // All four arguments are null, as in the no-argument createChildNode, but this goes through
        // createGroupNode.
        return createGroupNode((Node2) null, (Bounds) null, (NodeStyle) null, null);
    }

    @Nonnull Node2 createGroupNode(@Nullable Node2 p0, @Nullable Bounds p1, @Nullable NodeStyle p2, @Nullable Object p3);

    @Nonnull ListEnumerable<Node2> getChildren(@Nullable Node2 p0);

    //region node access

    /**
     @return the parent of the given node, or null if it has none

     * */
    @Nullable Node2 getParent(@Nonnull Node2 p0);

    /**
     * Accepts null, like containsItem.
     */
    boolean isGroup(@Nullable Node2 p0);
    //endregion

    void setGroup(@Nonnull Node2 p0, boolean p1);

    void addParentChangedListener(@Nonnull ChangeListener<GraphEvent> p0);

    void removeParentChangedListener(@Nonnull ChangeListener<GraphEvent> p0);

    void addIsGroupNodeChangedListener(@Nonnull ChangeListener<GraphEvent> p0);

    void removeIsGroupNodeChangedListener(@Nonnull ChangeListener<GraphEvent> p0);

    //region convenience functions and properties

    default GraphFactory getFactory() {
        // Interface default methods cannot hold fields, so the convenience methods below keep no
        // state. Each passes this to a static helper, so an implementation only has to supply the
        // abstract members above.
        return GraphFactories.forGraph(this);
    }

    default GroupNodeEnlarger getGraph() {
        return app.binding.Bounds.wrap(this);
    }

    default void appendNode(final Node2 a) {
        app.binding.Bounds.updateGroupBounds(this, a);
    }

    default void addChildNodes(final Node2 a, final Iterable<Node2> iterable) {
        app.binding.Bounds.reparentNodes(this, a, iterable);
    }

    default Node2 commonAncestor(final Node2... as) {
        return app.binding.Bounds.groupNodes(this, as);
    }

    default Node2 commonAncestor(final Iterable<Node2> iterable) {
        return app.binding.Bounds.groupNodes(this, iterable);
    }

    default void flush() {
        ControlFlags.removeAllElements(this);
    }

    default void removeEdge(final Component2 xc) {
        ControlFlags.removeEdge(this, xc);
    }

    default void addBends(final Component2 xc, final Iterable<Point> iterable) {
        ControlFlags.addBends(this, xc, iterable);
    }

    default <T> Lifecycle createUndoableItemsEdit(final String s, final String s2, final Iterable<T> iterable) {
        // No converter is passed. The cast gives the null the Converter<T> type expected by the
        // helper's five-argument form.
        return ControlFlags.createUndoableItemsEdit(this, s, s2, iterable, (Converter<T>) null);
    }

    default <T> Lifecycle createUndoableItemsEdit(final String s, final String s2, final Iterable<T> iterable, final Converter<T> t) {
        return ControlFlags.createUndoableItemsEdit(this, s, s2, iterable, t);
    }

    default Lifecycle createUndoableEdit(final String s, final String s2) {
        return ControlFlags.createUndoableEdit(this, s, s2);
    }

    default void addUndoableAction(final String s, final String s2, final Runnable runnable, final Runnable runnable2) {
        ControlFlags.addUndoableAction(this, s, s2, runnable, runnable2);
    }

    default void setNodeCenter(final Node2 a, final Point y) {
        ControlFlags.setNodeCenter(this, a, y);
    }

    default void updateLabelLocation(final Binding f) {
        ControlFlags.updateLabelLocation(this, f);
    }

    default SizeD addLabelWithSize(final ItemCollectionProvider tc, final String s, final Appearance a_, final NodeView a) {
        // Like createLabel, the addLabelWithSize forms pass null for omitted appearance, view and
        // trailing Object. They go through ControlFlags.addLabelWithSize and return a SizeD rather
        // than a Binding.
        return ControlFlags.addLabelWithSize(this, tc, s, a_, a, null);
    }

    default SizeD addLabelWithSize(final ItemCollectionProvider tc, final String s, final Appearance a_) {
        return ControlFlags.addLabelWithSize(this, tc, s, a_, (NodeView) null, null);
    }

    default SizeD addLabelWithSize(final ItemCollectionProvider tc, final String s) {
        return ControlFlags.addLabelWithSize(this, tc, s, (Appearance) null, (NodeView) null, null);
    }

    default SizeD addLabelWithSize(final ItemCollectionProvider tc, final String s, final Appearance a_, final NodeView a, final Object o) {
        return ControlFlags.addLabelWithSize(this, tc, s, a_, a, o);
    }

    default <T extends Endpoint> QueryIterable<T> getAllTypedEdges(final Class<T> c, final T q) {
        // The argument order differs from most helpers here: the Class token comes first and the
        // graph second. The incoming and outgoing typed forms follow the same order.
        return ControlFlags.getAllTypedEdges(c, this, q);
    }

    default <T extends Endpoint> QueryIterable<T> getIncomingTypedEdges(final Class<T> c, final T q) {
        return ControlFlags.getIncomingTypedEdges(c, this, q);
    }

    default <T extends Endpoint> QueryIterable<T> getOutgoingTypedEdges(final Class<T> c, final T q) {
        return ControlFlags.getOutgoingTypedEdges(c, this, q);
    }

    default int countAllEdges(final Endpoint q) {
        return ControlFlags.countAllEdges(this, q);
    }

    default int countOutgoingEdges(final Endpoint q) {
        return ControlFlags.countOutgoingEdges(this, q);
    }

    default int countIncomingEdges(final Endpoint q) {
        return ControlFlags.countIncomingEdges(this, q);
    }

    default int countAllEdgesAtPort(final Endpoint2 b) {
        return ControlFlags.countAllEdgesAtPort(this, b);
    }

    default int countOutgoingEdgesAtPort(final Endpoint2 b) {
        return ControlFlags.countOutgoingEdgesAtPort(this, b);
    }

    default int countIncomingEdgesAtPort(final Endpoint2 b) {
        return ControlFlags.countIncomingEdgesAtPort(this, b);
    }

    default void removeAllBends(final Component2 xc) {
        ControlFlags.removeAllBends(this, xc);
    }

    default void setPortLocation(final Endpoint2 b, final Point y) {
        ControlFlags.setPortLocation(this, b, y);
    }

    default Endpoint2 createPort(final Endpoint q, final Point y, final ShapeHolder w) {
        // These Point-based createPort forms go to ControlFlags.createPort, not to the abstract
        // Overlay-based createPort. Only the four-argument one passes a trailing Object.
        return ControlFlags.createPort(this, q, y, w, null);
    }

    default Endpoint2 createPort(final Endpoint q, final Point y) {
        return ControlFlags.createPort(this, q, y, (ShapeHolder) null, null);
    }

    default Endpoint2 createPort(final Endpoint q, final Point y, final ShapeHolder w, final Object o) {
        return ControlFlags.createPort(this, q, y, w, o);
    }

    default Component2 findEdge(final Endpoint q, final Endpoint q2) {
        return ControlFlags.findEdge(this, q, q2);
    }

    default Component2 findEdgeBetweenPorts(final Endpoint2 b, final Endpoint2 b2) {
        return ControlFlags.findEdgeBetweenPorts(this, b, b2);
    }

    default void setPortRelativeLocation(final Endpoint2 b, final Point y) {
        ControlFlags.setPortRelativeLocation(this, b, y);
    }

    default ListEnumerable<Component2> getOutgoingEdges(final Endpoint q) {
        // The directional edge queries use ControlFlags helpers instead of getEdges with an
        // EdgeDirection. The AtPort variants take an Endpoint2 and use their own helpers.
        return ControlFlags.getOutgoingEdges(this, q);
    }

    default ListEnumerable<Component2> getIncomingEdges(final Endpoint q) {
        return ControlFlags.getIncomingEdges(this, q);
    }

    default ListEnumerable<Component2> getOutgoingEdgesAtPort(final Endpoint2 b) {
        return ControlFlags.getOutgoingEdgesAtPort(this, b);
    }

    default ListEnumerable<Component2> getIncomingEdgesAtPort(final Endpoint2 b) {
        return ControlFlags.getIncomingEdgesAtPort(this, b);
    }

    default Endpoint2 createNodePort(final Node2 a, final Point y) {
        return ControlFlags.createNodePort(this, a, y);
    }

    default Node2 createNode(final Point y, final NodeStyle x) {
        return ControlFlags.createNode(this, y, x, null);
    }

    default Node2 createNode(final Point y) {
        // Makes the same ControlFlags.createNode call that createNode(Point, NodeStyle) makes with
        // a null style and no trailing Object.
        return ControlFlags.createNode(this, y, (NodeStyle) null, null);
    }

    default Node2 createNode(final Point y, final NodeStyle x, final Object o) {
        return ControlFlags.createNode(this, y, x, o);
    }

    default Overlay getPortRealizerAt(final Endpoint q) {
        // Forwards a null Point when no location is given.
        return ControlFlags.getPortRealizerAt(this, q, (Point) null);
    }

    default Overlay getPortRealizerAt(final Endpoint q, final Point y) {
        return ControlFlags.getPortRealizerAt(this, q, y);
    }

    default Appearance getLabelModelOf(final ItemCollectionProvider tc) {
        return ControlFlags.getLabelModelOf(this, tc);
    }

    default StyleRules getRealizerFactory(final ItemCollectionProvider tc) {
        return ControlFlags.getRealizerFactory(this, tc);
    }

    default BorderStyle getStyleOf(final Endpoint q) {
        return ControlFlags.getStyleOf(this, q);
    }

    default GraphEditorContext getEditorContext() {
        return ControlFlags.getEditorContext(this);
    }

    default UndoManager2 findUndoManager() {
        return ControlFlags.getHierarchyManager(this);
    }

    default boolean hasUndoManager() {
        return ControlFlags.hasUndoManager(this);
    }

    default void setUndoEnabled(final boolean z) {
        ControlFlags.setUndoEnabled(this, z);
    }

    default QueryIterable<GraphNode> getAllBends() {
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

    default void applyLayout(final Layouter vb) {
        // A null Bindings runs the layout with no extra options. applyLayoutWithOptions goes
        // through the same helper with the caller's Bindings.
        Direction3.applyLayoutWithOptions(this, vb, (Bindings) null);
    }

    default void applyLayoutWithOptions(final Layouter vb, final Bindings x) {
        Direction3.applyLayoutWithOptions(this, vb, x);
    }

    default GraphAnalyzer createAnalyzer() {
        return LabelBuilders.createSupport(this);
    }
    //endregion
}
