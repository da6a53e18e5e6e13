/*
 * Presents another Graph under its own identity. Every query and edit is handed straight to the
 * wrapped graph. Every change notification the wrapped graph raises is caught and raised again
 * from this wrapper, so listeners attached here see the wrapper as the sender. setWrappedGraph is
 * the single point where the target is swapped: through onWrappedGraphChanged it detaches the
 * private forwarding listeners from the old graph and attaches them to the new one. Those
 * forwarding listeners come from static factories that pair this owner with an interned Symbol
 * naming the event and dispatch on it, while the wrapper keeps its own listener chain per event,
 * its own tag and an optional Lookup.
 */
package app.binding;

import app.geometry.Bounds;
import app.geometry.Point;
import app.geometry.SizeD;
import app.graph.labels.Appearance;
import app.diagram.ports.location.Overlay;
import app.graph.style.node.FillStyle;
import app.graph.style.node.NodeStyle;
import app.graph.style.node.NodeView;
import app.graph.style.node.ShapeHolder;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.Disposable;
import app.util.EventArgs;
import app.util.ItemEvent;
import app.util.ListEnumerable;
import app.util.Symbol;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Listeners registered on this class are held in its own chain fields and are never passed on to
 * the wrapped graph. The wrapped graph only ever receives the forwarding listeners built by the
 * static factories further down.
 */
public abstract class AbstractGraphWrapper implements Graph, Disposable
{
  /**
   * Optional override for lookup: when non-null it answers every lookup call on its own. It is
   * written only by setLookup and starts as null.
   */
  private Lookup lookup;

  /**
   * Goes through setWrappedGraph, so a non-null graph gets the forwarding listeners at once and a
   * null graph leaves the wrapper detached until a later setWrappedGraph. onWrappedGraphChanged
   * and the add...Listeners methods are overridable and run from here, so a subclass override
   * executes before the subclass's own field initializers.
   */
  protected AbstractGraphWrapper(@Nullable Graph graph) {
    this.setWrappedGraph(graph);
  }

  @Override
  public void dispose() {
    // Setting null makes onWrappedGraphChanged detach from the current graph and attach nothing,
    // while the listeners registered on this wrapper stay where they are. Afterwards every
    // delegating method dereferences a null wrappedGraph and throws NullPointerException until a
    // new graph is set. A second dispose is a no-op because null equals null.
    this.setWrappedGraph(null);
  }

  /**
   * The delegate for all Graph operations and the source of forwarded events. It is null before a
   * graph is set and after dispose, and only setWrappedGraph writes it.
   */
  private Graph wrappedGraph;

  @Nullable
  public final Graph getWrappedGraph() {
    return this.wrappedGraph;
  }

  /**
   * Compares by reference, so passing the current graph again does nothing and cannot register the
   * forwarding listeners a second time.
   */
  protected final void setWrappedGraph(@Nullable Graph graph) {
    if (this.wrappedGraph != graph) {
      Graph old = this.wrappedGraph;
      // The field is updated before the callback runs, so onWrappedGraphChanged and anything it
      // calls already see the new graph through getWrappedGraph.
      this.wrappedGraph = graph;
      this.onWrappedGraphChanged(old, graph);
    }
  }

  /**
   * Detaches first and attaches second: with oldGraph A and graph B, A loses all forwarding
   * listeners before B gets them. Either argument may be null (the constructor passes null as old,
   * dispose passes null as new), and the matching half is then skipped. An override that does not
   * call this version leaves the new graph without forwarding listeners.
   */
  protected void onWrappedGraphChanged(@Nullable Graph oldGraph, @Nullable Graph graph) {
    if (oldGraph != null) {
      this.removeListeners(oldGraph);
    }
    if (graph != null) {
      this.addListeners(graph);
    }
  }

  /**
   * Registers one forwarding listener per event kind in three groups. removeListeners mirrors the
   * same groups and has to be kept in step with this method, or a graph swapped out would keep a
   * listener pointing at this wrapper.
   */
  protected void addListeners(@Nonnull Graph graph) {
    this.addNodeListeners(graph);
    this.addEdgeListeners(graph);
    this.addItemListeners(graph);
  }

  /**
   * Subscribes to the five add and create events for bends, ports, labels, nodes and edges. Each
   * factory gets this wrapper and the Symbol for the event, and that Symbol decides which on...
   * handler the listener calls.
   */
  void addNodeListeners(@Nonnull Graph graph) {
    graph.addBendAddedListener(createBendAddedListener(this, bendAddedEvent));
    graph.addPortAddedListener(createPortAddedListener(this, portAddedEvent));
    graph.addLabelAddedListener(createLabelAddedListener(this, labelAddedEvent));
    graph.addNodeCreatedListener(createNodeCreatedListener(this, nodeCreatedEvent));
    graph.addEdgeCreatedListener(createEdgeCreatedListener(this, edgeCreatedEvent));
  }

  /**
   * Subscribes to the change events: bend locations and tags, port style, location parameter and
   * tag, label style, text, model parameter, preferred size and tag, node style, layout and tag,
   * edge style, ports and tag, parent and group status, and display invalidation.
   */
  void addEdgeListeners(@Nonnull Graph graph) {
    graph.addBendLocationListener(createBendLocationListener(this, bendLocationChangedEvent));
    graph.addBendTagListener(createBendTagListener(this, bendTagChangedEvent));
    graph.addPortStyleListener(createPortStyleListener(this, portStyleChangedEvent));
    graph.addPortLocationModelParameterListener(createPortLocationModelParameterListener(this, portLocationModelParameterChangedEvent));
    graph.addPortTagListener(createPortTagListener(this, portTagChangedEvent));
    graph.addLabelStyleListener(createLabelStyleListener(this, labelStyleChangedEvent));
    graph.addLabelTextListener(createLabelTextListener(this, labelTextChangedEvent));
    graph.addLabelModelParameterListener(createLabelModelParameterListener(this, labelModelParameterChangedEvent));
    graph.addLabelPreferredSizeListener(createLabelPreferredSizeListener(this, labelPreferredSizeChangedEvent));
    graph.addLabelTagListener(createLabelTagListener(this, labelTagChangedEvent));
    graph.addNodeStyleListener(createNodeStyleListener(this, nodeStyleChangedEvent));
    graph.addNodeLayoutListener(createNodeLayoutListener(this, nodeLayoutChangedEvent));
    graph.addNodeTagListener(createNodeTagListener(this, nodeTagChangedEvent));
    graph.addEdgeStyleListener(createEdgeStyleListener(this, edgeStyleChangedEvent));
    // Uses the same factory as edge removal; the edgePortsChangedEvent Symbol is what sends these
    // events to onEdgePortsChanged instead of onEdgeRemoved.
    graph.addEdgePortsChangedListener(createEdgeListener(this, edgePortsChangedEvent));
    graph.addEdgeTagListener(createEdgeTagListener(this, edgeTagChangedEvent));
    // Parent changes, group-status changes and node removal all use createGraphEventListener, told
    // apart only by the Symbol passed in.
    graph.addParentChangedListener(createGraphEventListener(this, parentChangedEvent));
    graph.addIsGroupNodeChangedListener(createGraphEventListener(this, isGroupNodeChangedEvent));
    graph.addDisplaysInvalidatedListener(createDisplaysInvalidatedListener(this, displaysInvalidatedEvent));
  }

  /**
   * Subscribes to the five removal events. Node removal uses createGraphEventListener and edge
   * removal createEdgeListener, both shared factories steered by the Symbol.
   */
  void addItemListeners(@Nonnull Graph graph) {
    graph.addBendRemovedListener(createBendRemovedListener(this, bendRemovedEvent));
    graph.addPortRemovedListener(createPortRemovedListener(this, portRemovedEvent));
    graph.addLabelRemovedListener(createLabelRemovedListener(this, labelRemovedEvent));
    graph.addNodeRemovedListener(createGraphEventListener(this, nodeRemovedEvent));
    graph.addEdgeRemovedListener(createEdgeListener(this, edgeRemovedEvent));
  }

  /**
   * Undoes addListeners in the same three groups. The graph is never null here, because
   * onWrappedGraphChanged checks before calling.
   */
  protected void removeListeners(@Nonnull Graph graph) {
    this.removeNodeListeners(graph);
    this.removeEdgeListeners(graph);
    this.removeItemListeners(graph);
  }

  /**
   * Builds fresh chain objects with the same owner and Symbol that addNodeListeners used, instead
   * of keeping the registered ones. Detaching therefore depends on the wrapped graph recognising a
   * chain by those two values, and each Symbol here must match the one used when adding.
   */
  void removeNodeListeners(@Nonnull Graph graph) {
    graph.removeBendAddedListener(createBendAddedListener(this, bendAddedEvent));
    graph.removePortAddedListener(createPortAddedListener(this, portAddedEvent));
    graph.removeLabelAddedListener(createLabelAddedListener(this, labelAddedEvent));
    graph.removeNodeCreatedListener(createNodeCreatedListener(this, nodeCreatedEvent));
    graph.removeEdgeCreatedListener(createEdgeCreatedListener(this, edgeCreatedEvent));
  }

  /**
   * Mirrors addEdgeListeners entry for entry, including the shared factories with the same
   * Symbols. A mismatched Symbol here would yield a chain that does not correspond to the
   * registered one.
   */
  void removeEdgeListeners(@Nonnull Graph graph) {
    graph.removeBendLocationListener(createBendLocationListener(this, bendLocationChangedEvent));
    graph.removeBendTagListener(createBendTagListener(this, bendTagChangedEvent));
    graph.removePortStyleListener(createPortStyleListener(this, portStyleChangedEvent));
    graph.removePortLocationModelParameterListener(createPortLocationModelParameterListener(this, portLocationModelParameterChangedEvent));
    graph.removePortTagListener(createPortTagListener(this, portTagChangedEvent));
    graph.removeLabelStyleListener(createLabelStyleListener(this, labelStyleChangedEvent));
    graph.removeLabelTextListener(createLabelTextListener(this, labelTextChangedEvent));
    graph.removeLabelModelParameterListener(createLabelModelParameterListener(this, labelModelParameterChangedEvent));
    graph.removeLabelPreferredSizeListener(createLabelPreferredSizeListener(this, labelPreferredSizeChangedEvent));
    graph.removeLabelTagListener(createLabelTagListener(this, labelTagChangedEvent));
    graph.removeNodeStyleListener(createNodeStyleListener(this, nodeStyleChangedEvent));
    graph.removeNodeLayoutListener(createNodeLayoutListener(this, nodeLayoutChangedEvent));
    graph.removeNodeTagListener(createNodeTagListener(this, nodeTagChangedEvent));
    graph.removeEdgeStyleListener(createEdgeStyleListener(this, edgeStyleChangedEvent));
    graph.removeEdgePortsChangedListener(createEdgeListener(this, edgePortsChangedEvent));
    graph.removeEdgeTagListener(createEdgeTagListener(this, edgeTagChangedEvent));
    graph.removeParentChangedListener(createGraphEventListener(this, parentChangedEvent));
    graph.removeIsGroupNodeChangedListener(createGraphEventListener(this, isGroupNodeChangedEvent));
    graph.removeDisplaysInvalidatedListener(createDisplaysInvalidatedListener(this, displaysInvalidatedEvent));
  }

  /**
   * Mirrors addItemListeners with the same pairing of factory and Symbol as on registration.
   */
  void removeItemListeners(@Nonnull Graph graph) {
    graph.removeBendRemovedListener(createBendRemovedListener(this, bendRemovedEvent));
    graph.removePortRemovedListener(createPortRemovedListener(this, portRemovedEvent));
    graph.removeLabelRemovedListener(createLabelRemovedListener(this, labelRemovedEvent));
    graph.removeNodeRemovedListener(createGraphEventListener(this, nodeRemovedEvent));
    graph.removeEdgeRemovedListener(createEdgeListener(this, edgeRemovedEvent));
  }

  /**
   * The on... handlers below are the targets the factory listeners call. Each drops the sender
   * supplied by the wrapped graph and passes only the event data on, because the fire methods
   * substitute this wrapper as sender.
   */
  private void onParentChanged(Object sender, GraphEvent e) {
    this.fireParentChanged(e);
  }

  private void onIsGroupNodeChanged(Object sender, GraphEvent e) {
    this.fireIsGroupNodeChanged(e);
  }

  /**
   * Bend location events carry the bend and its previous location as two separate arguments rather
   * than one event object, so they travel through BendLocationListener instead of ChangeListener.
   */
  private void onBendLocationChanged(Object sender, GraphNode bend, @Nonnull Point oldLocation) {
    this.fireBendLocationChanged(bend, oldLocation);
  }

  private void onBendTagChanged(Object sender, RequestOptions<GraphNode, Object> e) {
    this.fireBendTagChanged(e);
  }

  /**
   * Reached only from the forwarding listener; invalidateDisplays on the wrapper skips this
   * handler and calls fireDisplaysInvalidated directly.
   */
  private void onDisplaysInvalidated(Object sender, EventArgs e) {
    this.fireDisplaysInvalidated(e);
  }

  /**
   * Bend removal delivers an ItemBinding, while bend addition delivers an ItemEvent<GraphNode>;
   * each handler's type must match the factory that calls it.
   */
  private void onBendRemoved(Object sender, ItemBinding e) {
    this.fireBendRemoved(e);
  }

  private void onBendAdded(Object sender, ItemEvent<GraphNode> e) {
    this.fireBendAdded(e);
  }

  private void onNodeStyleChanged(Object sender, RequestOptions<Node2, NodeStyle> e) {
    this.fireNodeStyleChanged(e);
  }

  /**
   * Same shape as bend location: the node and its old layout bounds are passed separately through
   * NodeLayoutListener.
   */
  private void onNodeLayoutChanged(Object sender, Node2 node, @Nonnull Bounds oldLayout) {
    this.fireNodeLayoutChanged(node, oldLayout);
  }

  private void onNodeTagChanged(Object sender, RequestOptions<Node2, Object> e) {
    this.fireNodeTagChanged(e);
  }

  /**
   * Reached from the listener that createGraphEventListener builds with nodeRemovedEvent.
   */
  private void onNodeRemoved(Object sender, GraphEvent e) {
    this.fireNodeRemoved(e);
  }

  private void onNodeCreated(Object sender, ItemEvent<Node2> e) {
    this.fireNodeCreated(e);
  }

  private void onPortStyleChanged(Object sender, RequestOptions<Endpoint2, ShapeHolder> e) {
    this.firePortStyleChanged(e);
  }

  private void onPortLocationModelParameterChanged(Object sender, RequestOptions<Endpoint2, Overlay> e) {
    this.firePortLocationModelParameterChanged(e);
  }

  private void onPortTagChanged(Object sender, RequestOptions<Endpoint2, Object> e) {
    this.firePortTagChanged(e);
  }

  /**
   * Port removal carries a PortEvent, not the ItemEvent used when a port is added.
   */
  private void onPortRemoved(Object sender, PortEvent e) {
    this.firePortRemoved(e);
  }

  private void onPortAdded(Object sender, ItemEvent<Endpoint2> e) {
    this.firePortAdded(e);
  }

  private void onLabelStyleChanged(Object sender, RequestOptions<Binding, NodeView> e) {
    this.fireLabelStyleChanged(e);
  }

  private void onLabelTextChanged(Object sender, RequestOptions<Binding, String> e) {
    this.fireLabelTextChanged(e);
  }

  private void onLabelModelParameterChanged(Object sender, RequestOptions<Binding, Appearance> e) {
    this.fireLabelModelParameterChanged(e);
  }

  private void onLabelPreferredSizeChanged(Object sender, RequestOptions<Binding, SizeD> e) {
    this.fireLabelPreferredSizeChanged(e);
  }

  private void onLabelTagChanged(Object sender, RequestOptions<Binding, Object> e) {
    this.fireLabelTagChanged(e);
  }

  /**
   * Label removal carries a TypedEntry, the type createLabelRemovedListener receives.
   */
  private void onLabelRemoved(Object sender, TypedEntry e) {
    this.fireLabelRemoved(e);
  }

  private void onLabelAdded(Object sender, ItemEvent<Binding> e) {
    this.fireLabelAdded(e);
  }

  private void onEdgeStyleChanged(Object sender, RequestOptions<Component2, FillStyle> e) {
    this.fireEdgeStyleChanged(e);
  }

  /**
   * Reached from createEdgeListener when its Symbol is edgePortsChangedEvent; edge removal arrives
   * at onEdgeRemoved through the same factory.
   */
  private void onEdgePortsChanged(Object sender, EdgeEventArgs e) {
    this.fireEdgePortsChanged(e);
  }

  private void onEdgeTagChanged(Object sender, RequestOptions<Component2, Object> e) {
    this.fireEdgeTagChanged(e);
  }

  private void onEdgeRemoved(Object sender, EdgeEventArgs e) {
    this.fireEdgeRemoved(e);
  }

  private void onEdgeCreated(Object sender, ItemEvent<Component2> e) {
    this.fireEdgeCreated(e);
  }

  /**
   * Raises the event only to this wrapper's listeners and does not call invalidateDisplays on the
   * wrapped graph. The same listeners also receive the wrapped graph's own invalidations through
   * the forwarding listener. EventArgs.EMPTY is passed because the event carries no data.
   */
  @Override
  public void invalidateDisplays() {
    this.fireDisplaysInvalidated(EventArgs.EMPTY);
  }

  /**
   * Every query and edit from here to setGroup forwards unchanged to wrappedGraph and returns its
   * result as is, so the collections and items seen through the wrapper belong to the wrapped
   * graph. Each throws NullPointerException while no graph is wrapped.
   */
  @Override
  public ListEnumerable<Node2> getNodes() {
    return this.wrappedGraph.getNodes();
  }

  @Override
  public ListEnumerable<Component2> getEdges() {
    return this.wrappedGraph.getEdges();
  }

  @Override
  public ListEnumerable<Binding> getLabels() {
    return this.wrappedGraph.getLabels();
  }

  @Override
  public ListEnumerable<Endpoint2> getPorts() {
    return this.wrappedGraph.getPorts();
  }

  /**
   * Defaults are read from and written to the wrapped graph, so setting them through the wrapper
   * changes them for every user of that graph.
   */
  @Override
  public NodeStyleProperties getEdgeDefaults() {
    return this.wrappedGraph.getEdgeDefaults();
  }

  @Override
  public void setEdgeDefaults(NodeStyleProperties value) {
    this.wrappedGraph.setEdgeDefaults(value);
  }

  @Override
  public NodeProperties getNodeDefaults() {
    return this.wrappedGraph.getNodeDefaults();
  }

  @Override
  public void setNodeDefaults(NodeProperties value) {
    this.wrappedGraph.setNodeDefaults(value);
  }

  @Override
  public Component2 createEdge(Endpoint2 sourcePort, Endpoint2 targetPort, FillStyle style, Object tag) {
    // The wrapped graph does the creation. If it raises its edge-created event, the forwarding
    // listener calls onEdgeCreated and this wrapper's listeners receive that event with the
    // wrapper as sender; the wrapper raises nothing itself here.
    return this.wrappedGraph.createEdge(sourcePort, targetPort, style, tag);
  }

  @Override
  public Component2 createEdge(Node2 source, Node2 target, FillStyle style, Object tag) {
    // Overload taking nodes instead of ports; choosing or creating the ports is left to the
    // wrapped graph.
    return this.wrappedGraph.createEdge(source, target, style, tag);
  }

  @Override
  public void removeItem(EditableItem component) {
    // Any removal notifications come back the same way, through the forwarding listeners into
    // fireNodeRemoved, fireEdgeRemoved and the other fire methods, not from this call.
    this.wrappedGraph.removeItem(component);
  }

  @Override
  public void reconnectEdge(Component2 edge, Endpoint2 sourcePort, Endpoint2 targetPort) {
    this.wrappedGraph.reconnectEdge(edge, sourcePort, targetPort);
  }

  @Override
  public ListEnumerable<Component2> getEdgesAt(Endpoint2 port, @Nonnull EdgeDirection direction) {
    // The two getEdgesAt overloads differ only in taking an Endpoint2 or an Endpoint, and each is
    // handed to the matching overload of the wrapped graph.
    return this.wrappedGraph.getEdgesAt(port, direction);
  }

  @Override
  public ListEnumerable<Component2> getEdgesAt(Endpoint endpoint, @Nonnull EdgeDirection direction) {
    return this.wrappedGraph.getEdgesAt(endpoint, direction);
  }

  @Override
  public void setNodeStyle(Node2 node, NodeStyle nodestyle) {
    // The style change is reported to this wrapper's listeners only if the wrapped graph raises
    // its node-style event, which reaches fireNodeStyleChanged through the forwarding listener.
    this.wrappedGraph.setNodeStyle(node, nodestyle);
  }

  @Override
  public void setLabelStyle(Binding binding, NodeView style) {
    this.wrappedGraph.setLabelStyle(binding, style);
  }

  @Override
  public void setEdgeStyle(Component2 edge, FillStyle style) {
    this.wrappedGraph.setEdgeStyle(edge, style);
  }

  @Override
  public void setPortStyle(Endpoint2 port, ShapeHolder style) {
    this.wrappedGraph.setPortStyle(port, style);
  }

  @Override
  public boolean containsItem(EditableItem component) {
    return this.wrappedGraph.containsItem(component);
  }

  @Override
  public GraphNode createBend(Component2 edge, @Nonnull Point location, int index) {
    // The index is passed on unchanged; its meaning and allowed range are whatever the wrapped
    // graph accepts.
    return this.wrappedGraph.createBend(edge, location, index);
  }

  @Override
  public Endpoint2 createPort(Endpoint portOwner, Overlay portLocation, ShapeHolder style, Object tag) {
    return this.wrappedGraph.createPort(portOwner, portLocation, style, tag);
  }

  @Override
  public Binding createLabel(ItemCollectionProvider owner, String text, Appearance model, NodeView style, @Nullable SizeD size, Object tag) {
    // A null size is passed through as null; any choice of a size for that case is made by the
    // wrapped graph.
    return this.wrappedGraph.createLabel(owner, text, model, style, size, tag);
  }

  @Override
  public void setLabelText(Binding binding, String text) {
    this.wrappedGraph.setLabelText(binding, text);
  }

  @Override
  public void setNodeLocation(GraphNode bend, @Nonnull Point location) {
    this.wrappedGraph.setNodeLocation(bend, location);
  }

  @Override
  public void setLabelPreferredSize(Binding label, @Nonnull SizeD size) {
    this.wrappedGraph.setLabelPreferredSize(label, size);
  }

  @Override
  public void setLabelAppearance(Binding binding, Appearance model) {
    this.wrappedGraph.setLabelAppearance(binding, model);
  }

  @Override
  public void setPortLocationModelParameter(Endpoint2 port, Overlay param) {
    this.wrappedGraph.setPortLocationModelParameter(port, param);
  }

  @Override
  public void setNodeLayout(Node2 node, @Nonnull Bounds layout) {
    // If the wrapped graph reports the change, its node and old bounds reach fireNodeLayoutChanged
    // through onNodeLayoutChanged.
    this.wrappedGraph.setNodeLayout(node, layout);
  }

  @Override
  public FunctionUtils getFunctions() {
    // Returns the wrapped graph's object, not one tied to the wrapper.
    return this.wrappedGraph.getFunctions();
  }

  @Override
  public Node2 createNode(@Nonnull Bounds layout, NodeStyle style, Object tag) {
    return this.wrappedGraph.createNode(layout, style, tag);
  }

  @Override
  public Node2 createChildNode(Node2 parent, @Nullable Bounds layout, NodeStyle style, Object tag) {
    // The layout may be null and is passed on as null.
    return this.wrappedGraph.createChildNode(parent, layout, style, tag);
  }

  @Override
  public NodeProperties getGroupNodeDefaults() {
    return this.wrappedGraph.getGroupNodeDefaults();
  }

  @Override
  public void setGroupNodeDefaults(NodeProperties value) {
    this.wrappedGraph.setGroupNodeDefaults(value);
  }

  @Override
  public void setParent(Node2 node, Node2 parent) {
    // A resulting parent-changed event from the wrapped graph is routed by
    // createGraphEventListener with parentChangedEvent to fireParentChanged.
    this.wrappedGraph.setParent(node, parent);
  }

  @Override
  public Node2 createGroupNode(Node2 parent, @Nullable Bounds bounds, NodeStyle style, Object tag) {
    return this.wrappedGraph.createGroupNode(parent, bounds, style, tag);
  }

  @Override
  public ListEnumerable<Node2> getChildren(Node2 parent) {
    return this.wrappedGraph.getChildren(parent);
  }

  @Override
  public Node2 getParent(Node2 node) {
    return this.wrappedGraph.getParent(node);
  }

  @Override
  public boolean isGroup(Node2 parent) {
    return this.wrappedGraph.isGroup(parent);
  }

  @Override
  public void setGroup(Node2 parent, boolean isGroup) {
    // A resulting group-status event reaches fireIsGroupNodeChanged through the listener
    // registered with isGroupNodeChangedEvent.
    this.wrappedGraph.setGroup(parent, isGroup);
  }

  /**
   * Setting a non-null lookup makes lookup ignore the wrapped graph entirely; setting null
   * restores delegation. It has no effect on the wrapped graph's own lookup.
   */
  public void setLookup(@Nullable Lookup l) {
    this.lookup = l;
  }

  @Nullable
  public Lookup getLookup() {
    return this.lookup;
  }

  // An explicitly set lookup wins; otherwise ask the wrapped graph and fall back to this instance.
  @Override
  public <TLookup> TLookup lookup(Class<TLookup> service) {
    // With a lookup set, its answer is returned as is, even null; neither the wrapped graph nor
    // this instance is consulted.
    if (this.lookup != null) {
      return this.lookup.lookup(service);
    }
    // Throws NullPointerException when neither a lookup nor a wrapped graph is set.
    Object result = this.wrappedGraph.lookup(service);
    // Example: lookup(Graph.class) on a wrapped graph that returns null yields this wrapper, since
    // it implements Graph. If the wrapped graph returns an answer, that answer wins even when this
    // wrapper would also match.
    if (result == null && service.isInstance(this)) {
      return (TLookup) this;
    }
    // The cast is unchecked, so a result of the wrong type shows up only where the caller uses it
    // as TLookup.
    return (TLookup) result;
  }

  /**
   * Only setTag on this wrapper raises graph tag events. addListeners never subscribes to the
   * wrapped graph's tag events, so a tag change on the wrapped graph is not forwarded.
   */
  private ChangeListener.ListenerChain<RequestOptions<Graph, Object>> graphTagListeners;

  @Override
  public final void addGraphTagListener(@Nonnull ChangeListener<RequestOptions<Graph, Object>> listener) {
    // Each add and remove method is final and stores the value returned by ArrayUtil.add or
    // ArrayUtil.remove. Removal wraps the listener in a new chain via ListenerChain.of, so it
    // finds the registered entry only if chains built from the same listener are matched by value.
    this.graphTagListeners = ArrayUtil.add(this.graphTagListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public final void removeGraphTagListener(@Nonnull ChangeListener<RequestOptions<Graph, Object>> listener) {
    this.graphTagListeners = ArrayUtil.remove(this.graphTagListeners, ChangeListener.ListenerChain.of(listener));
  }

  /**
   * These chain fields are null until the first listener is added, and every fire method checks
   * for null before calling onChanged.
   */
  private ChangeListener.ListenerChain<ItemEvent<Node2>> nodeCreatedListeners;

  @Override
  public final void addNodeCreatedListener(@Nonnull ChangeListener<ItemEvent<Node2>> listener) {
    this.nodeCreatedListeners = ArrayUtil.add(this.nodeCreatedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public final void removeNodeCreatedListener(@Nonnull ChangeListener<ItemEvent<Node2>> listener) {
    this.nodeCreatedListeners = ArrayUtil.remove(this.nodeCreatedListeners, ChangeListener.ListenerChain.of(listener));
  }

  /**
   * Node removal listeners receive a GraphEvent, the same type as parent and group-status
   * listeners, which is why one factory can forward all three.
   */
  private ChangeListener.ListenerChain<GraphEvent> nodeRemovedListeners;

  @Override
  public final void addNodeRemovedListener(@Nonnull ChangeListener<GraphEvent> listener) {
    this.nodeRemovedListeners = ArrayUtil.add(this.nodeRemovedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public final void removeNodeRemovedListener(@Nonnull ChangeListener<GraphEvent> listener) {
    this.nodeRemovedListeners = ArrayUtil.remove(this.nodeRemovedListeners, ChangeListener.ListenerChain.of(listener));
  }

  private ChangeListener.ListenerChain<RequestOptions<Node2, NodeStyle>> nodeStyleListeners;

  @Override
  public final void addNodeStyleListener(@Nonnull ChangeListener<RequestOptions<Node2, NodeStyle>> listener) {
    this.nodeStyleListeners = ArrayUtil.add(this.nodeStyleListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public final void removeNodeStyleListener(@Nonnull ChangeListener<RequestOptions<Node2, NodeStyle>> listener) {
    this.nodeStyleListeners = ArrayUtil.remove(this.nodeStyleListeners, ChangeListener.ListenerChain.of(listener));
  }

  /**
   * Node layout and bend location have their own listener interfaces and ListenerChain types,
   * because their callbacks take the item and the old value as two arguments.
   */
  private NodeLayoutListener.ListenerChain nodeLayoutListeners;

  @Override
  public final void addNodeLayoutListener(@Nonnull NodeLayoutListener listener) {
    this.nodeLayoutListeners = ArrayUtil.add(this.nodeLayoutListeners, NodeLayoutListener.ListenerChain.of(listener));
  }

  @Override
  public final void removeNodeLayoutListener(@Nonnull NodeLayoutListener listener) {
    this.nodeLayoutListeners = ArrayUtil.remove(this.nodeLayoutListeners, NodeLayoutListener.ListenerChain.of(listener));
  }

  private ChangeListener.ListenerChain<RequestOptions<Node2, Object>> nodeTagListeners;

  @Override
  public final void addNodeTagListener(@Nonnull ChangeListener<RequestOptions<Node2, Object>> listener) {
    this.nodeTagListeners = ArrayUtil.add(this.nodeTagListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public final void removeNodeTagListener(@Nonnull ChangeListener<RequestOptions<Node2, Object>> listener) {
    this.nodeTagListeners = ArrayUtil.remove(this.nodeTagListeners, ChangeListener.ListenerChain.of(listener));
  }

  private ChangeListener.ListenerChain<ItemEvent<Component2>> edgeCreatedListeners;

  @Override
  public final void addEdgeCreatedListener(@Nonnull ChangeListener<ItemEvent<Component2>> listener) {
    this.edgeCreatedListeners = ArrayUtil.add(this.edgeCreatedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public final void removeEdgeCreatedListener(@Nonnull ChangeListener<ItemEvent<Component2>> listener) {
    this.edgeCreatedListeners = ArrayUtil.remove(this.edgeCreatedListeners, ChangeListener.ListenerChain.of(listener));
  }

  /**
   * Edge removal and edge-port changes share the EdgeEventArgs type but keep separate chains, so a
   * listener registered for one never hears the other.
   */
  private ChangeListener.ListenerChain<EdgeEventArgs> edgeRemovedListeners;

  @Override
  public final void addEdgeRemovedListener(@Nonnull ChangeListener<EdgeEventArgs> listener) {
    this.edgeRemovedListeners = ArrayUtil.add(this.edgeRemovedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public final void removeEdgeRemovedListener(@Nonnull ChangeListener<EdgeEventArgs> listener) {
    this.edgeRemovedListeners = ArrayUtil.remove(this.edgeRemovedListeners, ChangeListener.ListenerChain.of(listener));
  }

  private ChangeListener.ListenerChain<RequestOptions<Component2, FillStyle>> edgeStyleListeners;

  @Override
  public final void addEdgeStyleListener(@Nonnull ChangeListener<RequestOptions<Component2, FillStyle>> listener) {
    this.edgeStyleListeners = ArrayUtil.add(this.edgeStyleListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public final void removeEdgeStyleListener(@Nonnull ChangeListener<RequestOptions<Component2, FillStyle>> listener) {
    this.edgeStyleListeners = ArrayUtil.remove(this.edgeStyleListeners, ChangeListener.ListenerChain.of(listener));
  }

  private ChangeListener.ListenerChain<EdgeEventArgs> edgePortsChangedListeners;

  @Override
  public final void addEdgePortsChangedListener(@Nonnull ChangeListener<EdgeEventArgs> listener) {
    this.edgePortsChangedListeners = ArrayUtil.add(this.edgePortsChangedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public final void removeEdgePortsChangedListener(@Nonnull ChangeListener<EdgeEventArgs> listener) {
    this.edgePortsChangedListeners = ArrayUtil.remove(this.edgePortsChangedListeners, ChangeListener.ListenerChain.of(listener));
  }

  private ChangeListener.ListenerChain<RequestOptions<Component2, Object>> edgeTagListeners;

  @Override
  public final void addEdgeTagListener(@Nonnull ChangeListener<RequestOptions<Component2, Object>> listener) {
    this.edgeTagListeners = ArrayUtil.add(this.edgeTagListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public final void removeEdgeTagListener(@Nonnull ChangeListener<RequestOptions<Component2, Object>> listener) {
    this.edgeTagListeners = ArrayUtil.remove(this.edgeTagListeners, ChangeListener.ListenerChain.of(listener));
  }

  /**
   * Bend addition listeners receive ItemEvent<GraphNode>, the type createBendAddedListener passes
   * through onBendAdded.
   */
  private ChangeListener.ListenerChain<ItemEvent<GraphNode>> bendAddedListeners;

  @Override
  public final void addBendAddedListener(@Nonnull ChangeListener<ItemEvent<GraphNode>> listener) {
    this.bendAddedListeners = ArrayUtil.add(this.bendAddedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public final void removeBendAddedListener(@Nonnull ChangeListener<ItemEvent<GraphNode>> listener) {
    this.bendAddedListeners = ArrayUtil.remove(this.bendAddedListeners, ChangeListener.ListenerChain.of(listener));
  }

  private ChangeListener.ListenerChain<ItemBinding> bendRemovedListeners;

  @Override
  public final void addBendRemovedListener(@Nonnull ChangeListener<ItemBinding> listener) {
    this.bendRemovedListeners = ArrayUtil.add(this.bendRemovedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public final void removeBendRemovedListener(@Nonnull ChangeListener<ItemBinding> listener) {
    this.bendRemovedListeners = ArrayUtil.remove(this.bendRemovedListeners, ChangeListener.ListenerChain.of(listener));
  }

  /**
   * Listeners here receive the bend and its previous location, as handed on by
   * createBendLocationListener.
   */
  private BendLocationListener.ListenerChain bendLocationListeners;

  @Override
  public final void addBendLocationListener(@Nonnull BendLocationListener listener) {
    this.bendLocationListeners = ArrayUtil.add(this.bendLocationListeners, BendLocationListener.ListenerChain.of(listener));
  }

  @Override
  public final void removeBendLocationListener(@Nonnull BendLocationListener listener) {
    this.bendLocationListeners = ArrayUtil.remove(this.bendLocationListeners, BendLocationListener.ListenerChain.of(listener));
  }

  private ChangeListener.ListenerChain<RequestOptions<GraphNode, Object>> bendTagListeners;

  @Override
  public final void addBendTagListener(@Nonnull ChangeListener<RequestOptions<GraphNode, Object>> listener) {
    this.bendTagListeners = ArrayUtil.add(this.bendTagListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public final void removeBendTagListener(@Nonnull ChangeListener<RequestOptions<GraphNode, Object>> listener) {
    this.bendTagListeners = ArrayUtil.remove(this.bendTagListeners, ChangeListener.ListenerChain.of(listener));
  }

  private ChangeListener.ListenerChain<ItemEvent<Binding>> labelAddedListeners;

  @Override
  public final void addLabelAddedListener(@Nonnull ChangeListener<ItemEvent<Binding>> listener) {
    this.labelAddedListeners = ArrayUtil.add(this.labelAddedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public final void removeLabelAddedListener(@Nonnull ChangeListener<ItemEvent<Binding>> listener) {
    this.labelAddedListeners = ArrayUtil.remove(this.labelAddedListeners, ChangeListener.ListenerChain.of(listener));
  }

  /**
   * Typed as TypedEntry to match what the wrapped graph delivers for label removal.
   */
  private ChangeListener.ListenerChain<TypedEntry> labelRemovedListeners;

  @Override
  public final void addLabelRemovedListener(@Nonnull ChangeListener<TypedEntry> listener) {
    this.labelRemovedListeners = ArrayUtil.add(this.labelRemovedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public final void removeLabelRemovedListener(@Nonnull ChangeListener<TypedEntry> listener) {
    this.labelRemovedListeners = ArrayUtil.remove(this.labelRemovedListeners, ChangeListener.ListenerChain.of(listener));
  }

  private ChangeListener.ListenerChain<RequestOptions<Binding, NodeView>> labelStyleListeners;

  @Override
  public final void addLabelStyleListener(@Nonnull ChangeListener<RequestOptions<Binding, NodeView>> listener) {
    this.labelStyleListeners = ArrayUtil.add(this.labelStyleListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public final void removeLabelStyleListener(@Nonnull ChangeListener<RequestOptions<Binding, NodeView>> listener) {
    this.labelStyleListeners = ArrayUtil.remove(this.labelStyleListeners, ChangeListener.ListenerChain.of(listener));
  }

  private ChangeListener.ListenerChain<RequestOptions<Binding, SizeD>> labelPreferredSizeListeners;

  @Override
  public final void addLabelPreferredSizeListener(@Nonnull ChangeListener<RequestOptions<Binding, SizeD>> listener) {
    this.labelPreferredSizeListeners = ArrayUtil.add(this.labelPreferredSizeListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public final void removeLabelPreferredSizeListener(@Nonnull ChangeListener<RequestOptions<Binding, SizeD>> listener) {
    this.labelPreferredSizeListeners = ArrayUtil.remove(this.labelPreferredSizeListeners, ChangeListener.ListenerChain.of(listener));
  }

  private ChangeListener.ListenerChain<RequestOptions<Binding, String>> labelTextListeners;

  @Override
  public final void addLabelTextListener(@Nonnull ChangeListener<RequestOptions<Binding, String>> listener) {
    this.labelTextListeners = ArrayUtil.add(this.labelTextListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public final void removeLabelTextListener(@Nonnull ChangeListener<RequestOptions<Binding, String>> listener) {
    this.labelTextListeners = ArrayUtil.remove(this.labelTextListeners, ChangeListener.ListenerChain.of(listener));
  }

  private ChangeListener.ListenerChain<RequestOptions<Binding, Appearance>> labelModelParameterListeners;

  @Override
  public final void addLabelModelParameterListener(@Nonnull ChangeListener<RequestOptions<Binding, Appearance>> listener) {
    this.labelModelParameterListeners = ArrayUtil.add(this.labelModelParameterListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public final void removeLabelModelParameterListener(@Nonnull ChangeListener<RequestOptions<Binding, Appearance>> listener) {
    this.labelModelParameterListeners = ArrayUtil.remove(this.labelModelParameterListeners, ChangeListener.ListenerChain.of(listener));
  }

  private ChangeListener.ListenerChain<RequestOptions<Binding, Object>> labelTagListeners;

  @Override
  public final void addLabelTagListener(@Nonnull ChangeListener<RequestOptions<Binding, Object>> listener) {
    this.labelTagListeners = ArrayUtil.add(this.labelTagListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public final void removeLabelTagListener(@Nonnull ChangeListener<RequestOptions<Binding, Object>> listener) {
    this.labelTagListeners = ArrayUtil.remove(this.labelTagListeners, ChangeListener.ListenerChain.of(listener));
  }

  private ChangeListener.ListenerChain<ItemEvent<Endpoint2>> portAddedListeners;

  @Override
  public final void addPortAddedListener(@Nonnull ChangeListener<ItemEvent<Endpoint2>> listener) {
    this.portAddedListeners = ArrayUtil.add(this.portAddedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public final void removePortAddedListener(@Nonnull ChangeListener<ItemEvent<Endpoint2>> listener) {
    this.portAddedListeners = ArrayUtil.remove(this.portAddedListeners, ChangeListener.ListenerChain.of(listener));
  }

  /**
   * Typed as PortEvent to match what createPortRemovedListener receives.
   */
  private ChangeListener.ListenerChain<PortEvent> portRemovedListeners;

  @Override
  public final void addPortRemovedListener(@Nonnull ChangeListener<PortEvent> listener) {
    this.portRemovedListeners = ArrayUtil.add(this.portRemovedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public final void removePortRemovedListener(@Nonnull ChangeListener<PortEvent> listener) {
    this.portRemovedListeners = ArrayUtil.remove(this.portRemovedListeners, ChangeListener.ListenerChain.of(listener));
  }

  private ChangeListener.ListenerChain<RequestOptions<Endpoint2, ShapeHolder>> portStyleListeners;

  @Override
  public final void addPortStyleListener(@Nonnull ChangeListener<RequestOptions<Endpoint2, ShapeHolder>> listener) {
    this.portStyleListeners = ArrayUtil.add(this.portStyleListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public final void removePortStyleListener(@Nonnull ChangeListener<RequestOptions<Endpoint2, ShapeHolder>> listener) {
    this.portStyleListeners = ArrayUtil.remove(this.portStyleListeners, ChangeListener.ListenerChain.of(listener));
  }

  private ChangeListener.ListenerChain<RequestOptions<Endpoint2, Overlay>> portLocationModelParameterListeners;

  @Override
  public final void addPortLocationModelParameterListener(@Nonnull ChangeListener<RequestOptions<Endpoint2, Overlay>> listener) {
    this.portLocationModelParameterListeners = ArrayUtil.add(this.portLocationModelParameterListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public final void removePortLocationModelParameterListener(@Nonnull ChangeListener<RequestOptions<Endpoint2, Overlay>> listener) {
    this.portLocationModelParameterListeners = ArrayUtil.remove(this.portLocationModelParameterListeners, ChangeListener.ListenerChain.of(listener));
  }

  private ChangeListener.ListenerChain<RequestOptions<Endpoint2, Object>> portTagListeners;

  @Override
  public final void addPortTagListener(@Nonnull ChangeListener<RequestOptions<Endpoint2, Object>> listener) {
    this.portTagListeners = ArrayUtil.add(this.portTagListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public final void removePortTagListener(@Nonnull ChangeListener<RequestOptions<Endpoint2, Object>> listener) {
    this.portTagListeners = ArrayUtil.remove(this.portTagListeners, ChangeListener.ListenerChain.of(listener));
  }

  /**
   * Filled by invalidateDisplays calls on the wrapper and by forwarded invalidations from the
   * wrapped graph alike.
   */
  private ChangeListener.ListenerChain<EventArgs> displaysInvalidatedListeners;

  @Override
  public final void addDisplaysInvalidatedListener(@Nonnull ChangeListener<EventArgs> listener) {
    this.displaysInvalidatedListeners = ArrayUtil.add(this.displaysInvalidatedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public final void removeDisplaysInvalidatedListener(@Nonnull ChangeListener<EventArgs> listener) {
    this.displaysInvalidatedListeners = ArrayUtil.remove(this.displaysInvalidatedListeners, ChangeListener.ListenerChain.of(listener));
  }

  /**
   * Parent and group-status changes keep separate chains, although their forwarding listeners come
   * from the same factory.
   */
  private ChangeListener.ListenerChain<GraphEvent> parentChangedListeners;

  @Override
  public final void addParentChangedListener(@Nonnull ChangeListener<GraphEvent> listener) {
    this.parentChangedListeners = ArrayUtil.add(this.parentChangedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public final void removeParentChangedListener(@Nonnull ChangeListener<GraphEvent> listener) {
    this.parentChangedListeners = ArrayUtil.remove(this.parentChangedListeners, ChangeListener.ListenerChain.of(listener));
  }

  private ChangeListener.ListenerChain<GraphEvent> isGroupNodeChangedListeners;

  @Override
  public final void addIsGroupNodeChangedListener(@Nonnull ChangeListener<GraphEvent> listener) {
    this.isGroupNodeChangedListeners = ArrayUtil.add(this.isGroupNodeChangedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public final void removeIsGroupNodeChangedListener(@Nonnull ChangeListener<GraphEvent> listener) {
    this.isGroupNodeChangedListeners = ArrayUtil.remove(this.isGroupNodeChangedListeners, ChangeListener.ListenerChain.of(listener));
  }

  /**
   * The fire methods are protected and not final, so a subclass can override one to filter or
   * alter events. Each passes this wrapper as sender and does nothing when no listener has been
   * added.
   */
  protected void fireParentChanged(@Nonnull GraphEvent event) {
    if (this.parentChangedListeners != null) {
      this.parentChangedListeners.onChanged(this, event);
    }
  }

  protected void fireIsGroupNodeChanged(@Nonnull GraphEvent event) {
    if (this.isGroupNodeChangedListeners != null) {
      this.isGroupNodeChangedListeners.onChanged(this, event);
    }
  }

  /**
   * Called from setTag; no forwarding listener leads here.
   */
  protected void fireGraphTagChanged(@Nonnull RequestOptions<Graph, Object> evt) {
    if (this.graphTagListeners != null) {
      this.graphTagListeners.onChanged(this, evt);
    }
  }

  protected void fireBendAdded(@Nonnull ItemEvent<GraphNode> evt) {
    if (this.bendAddedListeners != null) {
      this.bendAddedListeners.onChanged(this, evt);
    }
  }

  protected void fireBendRemoved(@Nonnull ItemBinding evt) {
    if (this.bendRemovedListeners != null) {
      this.bendRemovedListeners.onChanged(this, evt);
    }
  }

  /**
   * Passes the bend and the previous location as separate arguments to every listener in the
   * chain.
   */
  protected void fireBendLocationChanged(@Nonnull GraphNode bend, @Nonnull Point oldLocation) {
    if (this.bendLocationListeners != null) {
      this.bendLocationListeners.onChanged(this, bend, oldLocation);
    }
  }

  protected void fireBendTagChanged(@Nonnull RequestOptions<GraphNode, Object> evt) {
    if (this.bendTagListeners != null) {
      this.bendTagListeners.onChanged(this, evt);
    }
  }

  protected void firePortAdded(@Nonnull ItemEvent<Endpoint2> evt) {
    if (this.portAddedListeners != null) {
      this.portAddedListeners.onChanged(this, evt);
    }
  }

  /**
   * Fed only by onPortRemoved, which the listener built with portRemovedEvent calls.
   */
  protected void firePortRemoved(@Nonnull PortEvent evt) {
    if (this.portRemovedListeners != null) {
      this.portRemovedListeners.onChanged(this, evt);
    }
  }

  protected void fireLabelAdded(@Nonnull ItemEvent<Binding> evt) {
    if (this.labelAddedListeners != null) {
      this.labelAddedListeners.onChanged(this, evt);
    }
  }

  protected void fireLabelRemoved(@Nonnull TypedEntry evt) {
    if (this.labelRemovedListeners != null) {
      this.labelRemovedListeners.onChanged(this, evt);
    }
  }

  /**
   * Fed by the node-removed branch of createGraphEventListener.
   */
  protected void fireNodeRemoved(@Nonnull GraphEvent evt) {
    if (this.nodeRemovedListeners != null) {
      this.nodeRemovedListeners.onChanged(this, evt);
    }
  }

  /**
   * Fed by the edge-removed branch of createEdgeListener; edge-port changes go to
   * fireEdgePortsChanged instead.
   */
  protected void fireEdgeRemoved(@Nonnull EdgeEventArgs evt) {
    if (this.edgeRemovedListeners != null) {
      this.edgeRemovedListeners.onChanged(this, evt);
    }
  }

  protected void fireEdgePortsChanged(@Nonnull EdgeEventArgs evt) {
    if (this.edgePortsChangedListeners != null) {
      this.edgePortsChangedListeners.onChanged(this, evt);
    }
  }

  /**
   * Fed by onNodeCreated; creating a node through createNode reaches here only via the wrapped
   * graph's own event.
   */
  protected void fireNodeCreated(@Nonnull ItemEvent<Node2> evt) {
    if (this.nodeCreatedListeners != null) {
      this.nodeCreatedListeners.onChanged(this, evt);
    }
  }

  protected void fireEdgeStyleChanged(@Nonnull RequestOptions<Component2, FillStyle> evt) {
    if (this.edgeStyleListeners != null) {
      this.edgeStyleListeners.onChanged(this, evt);
    }
  }

  protected void fireEdgeCreated(@Nonnull ItemEvent<Component2> evt) {
    if (this.edgeCreatedListeners != null) {
      this.edgeCreatedListeners.onChanged(this, evt);
    }
  }

  protected void fireEdgeTagChanged(@Nonnull RequestOptions<Component2, Object> evt) {
    if (this.edgeTagListeners != null) {
      this.edgeTagListeners.onChanged(this, evt);
    }
  }

  protected void fireNodeStyleChanged(@Nonnull RequestOptions<Node2, NodeStyle> evt) {
    if (this.nodeStyleListeners != null) {
      this.nodeStyleListeners.onChanged(this, evt);
    }
  }

  /**
   * Passes the node and its old layout bounds as separate arguments.
   */
  protected void fireNodeLayoutChanged(@Nonnull Node2 node, @Nonnull Bounds oldLayout) {
    if (this.nodeLayoutListeners != null) {
      this.nodeLayoutListeners.onChanged(this, node, oldLayout);
    }
  }

  protected void fireNodeTagChanged(@Nonnull RequestOptions<Node2, Object> evt) {
    if (this.nodeTagListeners != null) {
      this.nodeTagListeners.onChanged(this, evt);
    }
  }

  protected void firePortStyleChanged(@Nonnull RequestOptions<Endpoint2, ShapeHolder> evt) {
    if (this.portStyleListeners != null) {
      this.portStyleListeners.onChanged(this, evt);
    }
  }

  protected void firePortLocationModelParameterChanged(@Nonnull RequestOptions<Endpoint2, Overlay> evt) {
    if (this.portLocationModelParameterListeners != null) {
      this.portLocationModelParameterListeners.onChanged(this, evt);
    }
  }

  protected void firePortTagChanged(@Nonnull RequestOptions<Endpoint2, Object> evt) {
    if (this.portTagListeners != null) {
      this.portTagListeners.onChanged(this, evt);
    }
  }

  protected void fireLabelStyleChanged(@Nonnull RequestOptions<Binding, NodeView> evt) {
    if (this.labelStyleListeners != null) {
      this.labelStyleListeners.onChanged(this, evt);
    }
  }

  protected void fireLabelTextChanged(@Nonnull RequestOptions<Binding, String> evt) {
    if (this.labelTextListeners != null) {
      this.labelTextListeners.onChanged(this, evt);
    }
  }

  protected void fireLabelModelParameterChanged(@Nonnull RequestOptions<Binding, Appearance> evt) {
    if (this.labelModelParameterListeners != null) {
      this.labelModelParameterListeners.onChanged(this, evt);
    }
  }

  protected void fireLabelPreferredSizeChanged(@Nonnull RequestOptions<Binding, SizeD> evt) {
    if (this.labelPreferredSizeListeners != null) {
      this.labelPreferredSizeListeners.onChanged(this, evt);
    }
  }

  protected void fireLabelTagChanged(@Nonnull RequestOptions<Binding, Object> evt) {
    if (this.labelTagListeners != null) {
      this.labelTagListeners.onChanged(this, evt);
    }
  }

  /**
   * Called from both invalidateDisplays and onDisplaysInvalidated, so overriding it affects both
   * paths.
   */
  protected void fireDisplaysInvalidated(@Nonnull EventArgs e) {
    if (this.displaysInvalidatedListeners != null) {
      this.displaysInvalidatedListeners.onChanged(this, e);
    }
  }

  /**
   * The wrapper's own tag, independent of the wrapped graph's; getTag never consults the wrapped
   * graph.
   */
  private Object tag;

  @Override
  public final Object getTag() {
    return this.tag;
  }

  @Override
  public final void setTag(Object value) {
    // Compares by reference: setting an equal but distinct object still fires, while setting the
    // same instance does not.
    if (this.tag != value) {
      Object old = this.tag;
      // The field is updated before firing, so a listener calling getTag sees the new value.
      // Example: changing from A to B fires an event built from this wrapper and A, while getTag
      // returns B.
      this.tag = value;
      this.fireGraphTagChanged(new RequestOptions<Graph, Object>(this, old));
    }
  }

  /**
   * Each factory wraps a listener in a ListenerChain that carries the owner and the Symbol. On
   * every event the inner listener checks the captured Symbol and calls the owner's private
   * handler, throwing IllegalArgumentException when the Symbol belongs to another event. The check
   * runs on delivery, not at creation, so a wrong Symbol surfaces only when the first event
   * arrives.
   */
  static ChangeListener.ListenerChain<RequestOptions<Node2, NodeStyle>> createNodeStyleListener(AbstractGraphWrapper owner, Symbol symbol) {
    return new ChangeListener.ListenerChain<>(owner, symbol, new ChangeListener<RequestOptions<Node2, NodeStyle>>() {
      @Override
      public void onChanged(Object sender, RequestOptions<Node2, NodeStyle> args) {
        // Identity comparison: only the exact constant nodeStyleChangedEvent passes, not another
        // Symbol that happens to carry the same text.
        if (symbol == AbstractGraphWrapper.nodeStyleChangedEvent) {
          owner.onNodeStyleChanged(sender, args);
          return;
        }
        throw new IllegalArgumentException();
      }
    });
  }

  static ChangeListener.ListenerChain<ItemEvent<Node2>> createNodeCreatedListener(AbstractGraphWrapper owner, Symbol symbol) {
    return new ChangeListener.ListenerChain<>(owner, symbol, new ChangeListener<ItemEvent<Node2>>() {
      @Override
      public void onChanged(Object sender, ItemEvent<Node2> args) {
        if (symbol == AbstractGraphWrapper.nodeCreatedEvent) {
          owner.onNodeCreated(sender, args);
          return;
        }
        throw new IllegalArgumentException();
      }
    });
  }

  /**
   * Builds the layout-specific chain type, whose listener takes the node and its old bounds
   * instead of one event object.
   */
  static NodeLayoutListener.ListenerChain createNodeLayoutListener(AbstractGraphWrapper owner, Symbol symbol) {
    return new NodeLayoutListener.ListenerChain(owner, symbol, new NodeLayoutListener() {
      @Override
      public void onChanged(Object sender, Node2 node, @Nonnull Bounds oldLayout) {
        if (symbol == AbstractGraphWrapper.nodeLayoutChangedEvent) {
          owner.onNodeLayoutChanged(sender, node, oldLayout);
          return;
        }
        throw new IllegalArgumentException();
      }
    });
  }

  static ChangeListener.ListenerChain<RequestOptions<Node2, Object>> createNodeTagListener(AbstractGraphWrapper owner, Symbol symbol) {
    return new ChangeListener.ListenerChain<>(owner, symbol, new ChangeListener<RequestOptions<Node2, Object>>() {
      @Override
      public void onChanged(Object sender, RequestOptions<Node2, Object> args) {
        if (symbol == AbstractGraphWrapper.nodeTagChangedEvent) {
          owner.onNodeTagChanged(sender, args);
          return;
        }
        throw new IllegalArgumentException();
      }
    });
  }

  static ChangeListener.ListenerChain<ItemEvent<Component2>> createEdgeCreatedListener(AbstractGraphWrapper owner, Symbol symbol) {
    return new ChangeListener.ListenerChain<>(owner, symbol, new ChangeListener<ItemEvent<Component2>>() {
      @Override
      public void onChanged(Object sender, ItemEvent<Component2> args) {
        if (symbol == AbstractGraphWrapper.edgeCreatedEvent) {
          owner.onEdgeCreated(sender, args);
          return;
        }
        throw new IllegalArgumentException();
      }
    });
  }

  // Serves both the edge-removed and the edge-ports-changed events, told apart by the symbol.
  static ChangeListener.ListenerChain<EdgeEventArgs> createEdgeListener(AbstractGraphWrapper owner, Symbol symbol) {
    return new ChangeListener.ListenerChain<>(owner, symbol, new ChangeListener<EdgeEventArgs>() {
      @Override
      public void onChanged(Object sender, EdgeEventArgs args) {
        // Example: createEdgeListener(this, edgeRemovedEvent) gives a chain whose events go to
        // onEdgeRemoved, while edgePortsChangedEvent sends them to onEdgePortsChanged; any other
        // Symbol throws.
        if (symbol == AbstractGraphWrapper.edgeRemovedEvent) {
          owner.onEdgeRemoved(sender, args);
          return;
        }
        if (symbol == AbstractGraphWrapper.edgePortsChangedEvent) {
          owner.onEdgePortsChanged(sender, args);
          return;
        }
        throw new IllegalArgumentException();
      }
    });
  }

  static ChangeListener.ListenerChain<RequestOptions<Component2, FillStyle>> createEdgeStyleListener(AbstractGraphWrapper owner, Symbol symbol) {
    return new ChangeListener.ListenerChain<>(owner, symbol, new ChangeListener<RequestOptions<Component2, FillStyle>>() {
      @Override
      public void onChanged(Object sender, RequestOptions<Component2, FillStyle> args) {
        if (symbol == AbstractGraphWrapper.edgeStyleChangedEvent) {
          owner.onEdgeStyleChanged(sender, args);
          return;
        }
        throw new IllegalArgumentException();
      }
    });
  }

  static ChangeListener.ListenerChain<RequestOptions<Component2, Object>> createEdgeTagListener(AbstractGraphWrapper owner, Symbol symbol) {
    return new ChangeListener.ListenerChain<>(owner, symbol, new ChangeListener<RequestOptions<Component2, Object>>() {
      @Override
      public void onChanged(Object sender, RequestOptions<Component2, Object> args) {
        if (symbol == AbstractGraphWrapper.edgeTagChangedEvent) {
          owner.onEdgeTagChanged(sender, args);
          return;
        }
        throw new IllegalArgumentException();
      }
    });
  }

  static ChangeListener.ListenerChain<ItemEvent<GraphNode>> createBendAddedListener(AbstractGraphWrapper owner, Symbol symbol) {
    return new ChangeListener.ListenerChain<>(owner, symbol, new ChangeListener<ItemEvent<GraphNode>>() {
      @Override
      public void onChanged(Object sender, ItemEvent<GraphNode> args) {
        if (symbol == AbstractGraphWrapper.bendAddedEvent) {
          owner.onBendAdded(sender, args);
          return;
        }
        throw new IllegalArgumentException();
      }
    });
  }

  static ChangeListener.ListenerChain<ItemBinding> createBendRemovedListener(AbstractGraphWrapper owner, Symbol symbol) {
    return new ChangeListener.ListenerChain<>(owner, symbol, new ChangeListener<ItemBinding>() {
      @Override
      public void onChanged(Object sender, ItemBinding args) {
        if (symbol == AbstractGraphWrapper.bendRemovedEvent) {
          owner.onBendRemoved(sender, args);
          return;
        }
        throw new IllegalArgumentException();
      }
    });
  }

  /**
   * The listener's Point argument is handed on as onBendLocationChanged's oldLocation and reaches
   * this wrapper's listeners in that role.
   */
  static BendLocationListener.ListenerChain createBendLocationListener(final AbstractGraphWrapper owner, final Symbol symbol) {
    return new BendLocationListener.ListenerChain(owner, symbol, new BendLocationListener() {
      @Override
      public void onChanged(Object sender, GraphNode node, @Nonnull Point location) {
        if (symbol == AbstractGraphWrapper.bendLocationChangedEvent) {
          owner.onBendLocationChanged(sender, node, location);
          return;
        }
        throw new IllegalArgumentException();
      }
    });
  }

  static ChangeListener.ListenerChain<RequestOptions<GraphNode, Object>> createBendTagListener(final AbstractGraphWrapper owner, final Symbol symbol) {
    return new ChangeListener.ListenerChain<RequestOptions<GraphNode, Object>>(owner, symbol, new ChangeListener<RequestOptions<GraphNode, Object>>() {
      @Override
      public void onChanged(Object sender, RequestOptions<GraphNode, Object> args) {
        if (symbol == AbstractGraphWrapper.bendTagChangedEvent) {
          owner.onBendTagChanged(sender, args);
          return;
        }
        throw new IllegalArgumentException();
      }
    });
  }

  static ChangeListener.ListenerChain<ItemEvent<Endpoint2>> createPortAddedListener(final AbstractGraphWrapper owner, final Symbol symbol) {
    return new ChangeListener.ListenerChain<ItemEvent<Endpoint2>>(owner, symbol, new ChangeListener<ItemEvent<Endpoint2>>() {
      @Override
      public void onChanged(Object sender, ItemEvent<Endpoint2> args) {
        if (symbol == AbstractGraphWrapper.portAddedEvent) {
          owner.onPortAdded(sender, args);
          return;
        }
        throw new IllegalArgumentException();
      }
    });
  }

  /**
   * Same pattern as the other factories, dispatching portRemovedEvent to onPortRemoved.
   */
  static ChangeListener.ListenerChain<PortEvent> createPortRemovedListener(final AbstractGraphWrapper owner, final Symbol symbol) {
    return new ChangeListener.ListenerChain<PortEvent>(owner, symbol, new ChangeListener<PortEvent>() {
      @Override
      public void onChanged(Object sender, PortEvent e) {
        if (symbol == AbstractGraphWrapper.portRemovedEvent) {
          owner.onPortRemoved(sender, e);
          return;
        }
        throw new IllegalArgumentException();
      }
    });
  }

  static ChangeListener.ListenerChain<RequestOptions<Endpoint2, ShapeHolder>> createPortStyleListener(final AbstractGraphWrapper owner, final Symbol symbol) {
    return new ChangeListener.ListenerChain<RequestOptions<Endpoint2, ShapeHolder>>(owner, symbol, new ChangeListener<RequestOptions<Endpoint2, ShapeHolder>>() {
      @Override
      public void onChanged(Object sender, RequestOptions<Endpoint2, ShapeHolder> args) {
        if (symbol == AbstractGraphWrapper.portStyleChangedEvent) {
          owner.onPortStyleChanged(sender, args);
          return;
        }
        throw new IllegalArgumentException();
      }
    });
  }

  static ChangeListener.ListenerChain<RequestOptions<Endpoint2, Overlay>> createPortLocationModelParameterListener(final AbstractGraphWrapper owner, final Symbol symbol) {
    return new ChangeListener.ListenerChain<RequestOptions<Endpoint2, Overlay>>(owner, symbol, new ChangeListener<RequestOptions<Endpoint2, Overlay>>() {
      @Override
      public void onChanged(Object sender, RequestOptions<Endpoint2, Overlay> args) {
        if (symbol == AbstractGraphWrapper.portLocationModelParameterChangedEvent) {
          owner.onPortLocationModelParameterChanged(sender, args);
          return;
        }
        throw new IllegalArgumentException();
      }
    });
  }

  static ChangeListener.ListenerChain<RequestOptions<Endpoint2, Object>> createPortTagListener(final AbstractGraphWrapper owner, final Symbol symbol) {
    return new ChangeListener.ListenerChain<RequestOptions<Endpoint2, Object>>(owner, symbol, new ChangeListener<RequestOptions<Endpoint2, Object>>() {
      @Override
      public void onChanged(Object sender, RequestOptions<Endpoint2, Object> args) {
        if (symbol == AbstractGraphWrapper.portTagChangedEvent) {
          owner.onPortTagChanged(sender, args);
          return;
        }
        throw new IllegalArgumentException();
      }
    });
  }

  static ChangeListener.ListenerChain<ItemEvent<Binding>> createLabelAddedListener(AbstractGraphWrapper owner, Symbol symbol) {
    return new ChangeListener.ListenerChain<>(owner, symbol, new ChangeListener<ItemEvent<Binding>>() {
      @Override
      public void onChanged(Object sender, ItemEvent<Binding> args) {
        if (symbol == AbstractGraphWrapper.labelAddedEvent) {
          owner.onLabelAdded(sender, args);
          return;
        }
        throw new IllegalArgumentException();
      }
    });
  }

  static ChangeListener.ListenerChain<TypedEntry> createLabelRemovedListener(AbstractGraphWrapper owner, Symbol symbol) {
    return new ChangeListener.ListenerChain<>(owner, symbol, new ChangeListener<TypedEntry>() {
      @Override
      public void onChanged(Object sender, TypedEntry args) {
        if (symbol == AbstractGraphWrapper.labelRemovedEvent) {
          owner.onLabelRemoved(sender, args);
          return;
        }
        throw new IllegalArgumentException();
      }
    });
  }

  static ChangeListener.ListenerChain<RequestOptions<Binding, NodeView>> createLabelStyleListener(AbstractGraphWrapper owner, Symbol symbol) {
    return new ChangeListener.ListenerChain<>(owner, symbol, new ChangeListener<RequestOptions<Binding, NodeView>>() {
      @Override
      public void onChanged(Object sender, RequestOptions<Binding, NodeView> args) {
        if (symbol == AbstractGraphWrapper.labelStyleChangedEvent) {
          owner.onLabelStyleChanged(sender, args);
          return;
        }
        throw new IllegalArgumentException();
      }
    });
  }

  static ChangeListener.ListenerChain<RequestOptions<Binding, SizeD>> createLabelPreferredSizeListener(AbstractGraphWrapper owner, Symbol symbol) {
    return new ChangeListener.ListenerChain<>(owner, symbol, new ChangeListener<RequestOptions<Binding, SizeD>>() {
      @Override
      public void onChanged(Object sender, RequestOptions<Binding, SizeD> args) {
        if (symbol == AbstractGraphWrapper.labelPreferredSizeChangedEvent) {
          owner.onLabelPreferredSizeChanged(sender, args);
          return;
        }
        throw new IllegalArgumentException();
      }
    });
  }

  static ChangeListener.ListenerChain<RequestOptions<Binding, String>> createLabelTextListener(AbstractGraphWrapper owner, Symbol symbol) {
    return new ChangeListener.ListenerChain<>(owner, symbol, new ChangeListener<RequestOptions<Binding, String>>() {
      @Override
      public void onChanged(Object sender, RequestOptions<Binding, String> args) {
        if (symbol == AbstractGraphWrapper.labelTextChangedEvent) {
          owner.onLabelTextChanged(sender, args);
          return;
        }
        throw new IllegalArgumentException();
      }
    });
  }

  static ChangeListener.ListenerChain<RequestOptions<Binding, Appearance>> createLabelModelParameterListener(AbstractGraphWrapper owner, Symbol symbol) {
    return new ChangeListener.ListenerChain<>(owner, symbol, new ChangeListener<RequestOptions<Binding, Appearance>>() {
      @Override
      public void onChanged(Object sender, RequestOptions<Binding, Appearance> args) {
        if (symbol == AbstractGraphWrapper.labelModelParameterChangedEvent) {
          owner.onLabelModelParameterChanged(sender, args);
          return;
        }
        throw new IllegalArgumentException();
      }
    });
  }

  static ChangeListener.ListenerChain<RequestOptions<Binding, Object>> createLabelTagListener(AbstractGraphWrapper owner, Symbol symbol) {
    return new ChangeListener.ListenerChain<>(owner, symbol, new ChangeListener<RequestOptions<Binding, Object>>() {
      @Override
      public void onChanged(Object sender, RequestOptions<Binding, Object> args) {
        if (symbol == AbstractGraphWrapper.labelTagChangedEvent) {
          owner.onLabelTagChanged(sender, args);
          return;
        }
        throw new IllegalArgumentException();
      }
    });
  }

  // Serves the node-removed, is-group-node-changed and parent-changed events, told apart by the symbol.
  static ChangeListener.ListenerChain<GraphEvent> createGraphEventListener(AbstractGraphWrapper owner, Symbol symbol) {
    return new ChangeListener.ListenerChain<>(owner, symbol, new ChangeListener<GraphEvent>() {
      @Override
      public void onChanged(Object sender, GraphEvent args) {
        // Example: a chain built with parentChangedEvent fails the first two checks and calls
        // onParentChanged; a Symbol matching none of the three throws.
        if (symbol == AbstractGraphWrapper.nodeRemovedEvent) {
          owner.onNodeRemoved(sender, args);
          return;
        }
        if (symbol == AbstractGraphWrapper.isGroupNodeChangedEvent) {
          owner.onIsGroupNodeChanged(sender, args);
          return;
        }
        if (symbol == AbstractGraphWrapper.parentChangedEvent) {
          owner.onParentChanged(sender, args);
          return;
        }
        throw new IllegalArgumentException();
      }
    });
  }

  static ChangeListener.ListenerChain<EventArgs> createDisplaysInvalidatedListener(AbstractGraphWrapper owner, Symbol symbol) {
    return new ChangeListener.ListenerChain<>(owner, symbol, new ChangeListener<EventArgs>() {
      @Override
      public void onChanged(Object sender, EventArgs args) {
        // Routes to onDisplaysInvalidated, which forwards the wrapped graph's EventArgs object
        // unchanged.
        if (symbol == AbstractGraphWrapper.displaysInvalidatedEvent) {
          owner.onDisplaysInvalidated(sender, args);
          return;
        }
        throw new IllegalArgumentException();
      }
    });
  }

  /**
   * These interned Symbols identify each forwarded event. The factories store them in the chains
   * and the dispatchers compare them with ==, so the same constants must be used when adding and
   * when removing. Being static final, they are set when the class loads, before any constructor
   * uses them.
   */
  static final Symbol bendAddedEvent = Symbol.intern("com.yworks.yfiles.graph.AbstractGraphWrapper#graph_BendAdded(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<yWorks.Graph.IBend>");
  static final Symbol portAddedEvent = Symbol.intern("com.yworks.yfiles.graph.AbstractGraphWrapper#graph_PortAdded(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<yWorks.Graph.IPort>");
  static final Symbol labelAddedEvent = Symbol.intern("com.yworks.yfiles.graph.AbstractGraphWrapper#graph_LabelAdded(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<yWorks.Graph.ILabel>");
  static final Symbol nodeCreatedEvent = Symbol.intern("com.yworks.yfiles.graph.AbstractGraphWrapper#graph_NodeCreated(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<yWorks.Graph.INode>");
  static final Symbol edgeCreatedEvent = Symbol.intern("com.yworks.yfiles.graph.AbstractGraphWrapper#graph_EdgeCreated(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<yWorks.Graph.IEdge>");
  static final Symbol bendLocationChangedEvent = Symbol.intern("com.yworks.yfiles.graph.AbstractGraphWrapper#graph_BendLocationChanged(java.lang.Object,com.yworks.yfiles.graph.IBend,com.yworks.yfiles.geometry.PointD)");
  static final Symbol bendTagChangedEvent = Symbol.intern("com.yworks.yfiles.graph.AbstractGraphWrapper#graph_BendTagChanged(java.lang.Object,com.yworks.yfiles.graph.ItemChangedEventArgs)yWorks.Graph.ItemChangedEventArgs<yWorks.Graph.IBend, object>");
  static final Symbol portStyleChangedEvent = Symbol.intern("com.yworks.yfiles.graph.AbstractGraphWrapper#graph_PortStyleChanged(java.lang.Object,com.yworks.yfiles.graph.ItemChangedEventArgs)yWorks.Graph.ItemChangedEventArgs<yWorks.Graph.IPort, yWorks.Graph.Styles.IPortStyle>");
  static final Symbol portLocationModelParameterChangedEvent = Symbol.intern("com.yworks.yfiles.graph.AbstractGraphWrapper#graph_PortLocationModelParameterChanged(java.lang.Object,com.yworks.yfiles.graph.ItemChangedEventArgs)yWorks.Graph.ItemChangedEventArgs<yWorks.Graph.IPort, yWorks.Graph.PortLocationModels.IPortLocationModelParameter>");
  static final Symbol portTagChangedEvent = Symbol.intern("com.yworks.yfiles.graph.AbstractGraphWrapper#graph_PortTagChanged(java.lang.Object,com.yworks.yfiles.graph.ItemChangedEventArgs)yWorks.Graph.ItemChangedEventArgs<yWorks.Graph.IPort, object>");
  static final Symbol labelStyleChangedEvent = Symbol.intern("com.yworks.yfiles.graph.AbstractGraphWrapper#graph_LabelStyleChanged(java.lang.Object,com.yworks.yfiles.graph.ItemChangedEventArgs)yWorks.Graph.ItemChangedEventArgs<yWorks.Graph.ILabel, yWorks.Graph.Styles.ILabelStyle>");
  static final Symbol labelTextChangedEvent = Symbol.intern("com.yworks.yfiles.graph.AbstractGraphWrapper#graph_LabelTextChanged(java.lang.Object,com.yworks.yfiles.graph.ItemChangedEventArgs)yWorks.Graph.ItemChangedEventArgs<yWorks.Graph.ILabel, string>");
  static final Symbol labelModelParameterChangedEvent = Symbol.intern("com.yworks.yfiles.graph.AbstractGraphWrapper#graph_LabelModelParameterChanged(java.lang.Object,com.yworks.yfiles.graph.ItemChangedEventArgs)yWorks.Graph.ItemChangedEventArgs<yWorks.Graph.ILabel, yWorks.Graph.LabelModels.ILabelModelParameter>");
  static final Symbol labelPreferredSizeChangedEvent = Symbol.intern("com.yworks.yfiles.graph.AbstractGraphWrapper#graph_LabelPreferredSizeChanged(java.lang.Object,com.yworks.yfiles.graph.ItemChangedEventArgs)yWorks.Graph.ItemChangedEventArgs<yWorks.Graph.ILabel, yWorks.Geometry.SizeD>");
  static final Symbol labelTagChangedEvent = Symbol.intern("com.yworks.yfiles.graph.AbstractGraphWrapper#graph_LabelTagChanged(java.lang.Object,com.yworks.yfiles.graph.ItemChangedEventArgs)yWorks.Graph.ItemChangedEventArgs<yWorks.Graph.ILabel, object>");
  static final Symbol nodeStyleChangedEvent = Symbol.intern("com.yworks.yfiles.graph.AbstractGraphWrapper#graph_NodeStyleChanged(java.lang.Object,com.yworks.yfiles.graph.ItemChangedEventArgs)yWorks.Graph.ItemChangedEventArgs<yWorks.Graph.INode, yWorks.Graph.Styles.INodeStyle>");
  static final Symbol nodeLayoutChangedEvent = Symbol.intern("com.yworks.yfiles.graph.AbstractGraphWrapper#graph_NodeLayoutChanged(java.lang.Object,com.yworks.yfiles.graph.INode,com.yworks.yfiles.geometry.RectD)");
  static final Symbol nodeTagChangedEvent = Symbol.intern("com.yworks.yfiles.graph.AbstractGraphWrapper#graph_NodeTagChanged(java.lang.Object,com.yworks.yfiles.graph.ItemChangedEventArgs)yWorks.Graph.ItemChangedEventArgs<yWorks.Graph.INode, object>");
  static final Symbol edgeStyleChangedEvent = Symbol.intern("com.yworks.yfiles.graph.AbstractGraphWrapper#graph_EdgeStyleChanged(java.lang.Object,com.yworks.yfiles.graph.ItemChangedEventArgs)yWorks.Graph.ItemChangedEventArgs<yWorks.Graph.IEdge, yWorks.Graph.Styles.IEdgeStyle>");
  /**
   * Shared by createEdgeListener with edgeRemovedEvent; the two must be distinct Symbols for the
   * dispatch to tell the events apart.
   */
  static final Symbol edgePortsChangedEvent = Symbol.intern("com.yworks.yfiles.graph.AbstractGraphWrapper#graph_EdgePortsChanged(java.lang.Object,com.yworks.yfiles.graph.EdgeEventArgs)yWorks.Graph.EdgeEventArgs");
  static final Symbol edgeTagChangedEvent = Symbol.intern("com.yworks.yfiles.graph.AbstractGraphWrapper#graph_EdgeTagChanged(java.lang.Object,com.yworks.yfiles.graph.ItemChangedEventArgs)yWorks.Graph.ItemChangedEventArgs<yWorks.Graph.IEdge, object>");
  /**
   * One of the three Symbols that createGraphEventListener distinguishes, together with
   * isGroupNodeChangedEvent and nodeRemovedEvent.
   */
  static final Symbol parentChangedEvent = Symbol.intern("com.yworks.yfiles.graph.AbstractGraphWrapper#graph_ParentChanged(java.lang.Object,com.yworks.yfiles.graph.NodeEventArgs)yWorks.Graph.NodeEventArgs");
  static final Symbol isGroupNodeChangedEvent = Symbol.intern("com.yworks.yfiles.graph.AbstractGraphWrapper#graph_IsGroupNodeChanged(java.lang.Object,com.yworks.yfiles.graph.NodeEventArgs)yWorks.Graph.NodeEventArgs");
  static final Symbol displaysInvalidatedEvent = Symbol.intern("com.yworks.yfiles.graph.AbstractGraphWrapper#graph_DisplaysInvalidated(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)System.EventArgs");
  /**
   * The removal Symbols used by addItemListeners and removeItemListeners begin here.
   */
  static final Symbol bendRemovedEvent = Symbol.intern("com.yworks.yfiles.graph.AbstractGraphWrapper#graph_BendRemoved(java.lang.Object,com.yworks.yfiles.graph.BendEventArgs)yWorks.Graph.BendEventArgs");
  static final Symbol portRemovedEvent = Symbol.intern("com.yworks.yfiles.graph.AbstractGraphWrapper#graph_PortRemoved(java.lang.Object,com.yworks.yfiles.graph.PortEventArgs)yWorks.Graph.PortEventArgs");
  static final Symbol labelRemovedEvent = Symbol.intern("com.yworks.yfiles.graph.AbstractGraphWrapper#graph_LabelRemoved(java.lang.Object,com.yworks.yfiles.graph.LabelEventArgs)yWorks.Graph.LabelEventArgs");
  static final Symbol nodeRemovedEvent = Symbol.intern("com.yworks.yfiles.graph.AbstractGraphWrapper#graph_NodeRemoved(java.lang.Object,com.yworks.yfiles.graph.NodeEventArgs)yWorks.Graph.NodeEventArgs");
  static final Symbol edgeRemovedEvent = Symbol.intern("com.yworks.yfiles.graph.AbstractGraphWrapper#graph_EdgeRemoved(java.lang.Object,com.yworks.yfiles.graph.EdgeEventArgs)yWorks.Graph.EdgeEventArgs");
}
