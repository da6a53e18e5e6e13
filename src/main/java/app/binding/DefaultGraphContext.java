/*
 * Implements the model graph on top of a NodeStructure, which stores nodes, edges, ports, bends
 * and labels, and a GroupGraph, which keeps parent and group relations. Public create and set
 * methods first check that the items belong to this graph and fill missing arguments from the
 * node, group node or edge defaults. They then write through the structure and fire the matching
 * event. Removal cascades through all dependants before the item itself goes. The constructor
 * makes this graph the structure's change listener, and the on...Changed methods turn an item and
 * its old value into an event. Each event has its own listener chain field, which starts null.
 */
package app.binding;

import app.diagram.ports.location.Overlay;
import app.geometry.Bounds;
import app.geometry.Point;
import app.geometry.SizeD;
import app.graph.labels.Appearance;
import app.graph.style.node.FillStyle;
import app.graph.style.node.NodeStyle;
import app.graph.style.node.NodeView;
import app.graph.style.node.ShapeHolder;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.Errors;
import app.util.EventArgs;
import app.util.ItemEvent;
import app.util.ListEnumerable;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The default model graph. Its elements live in a {@link NodeStructure}, its grouping hierarchy in
 * a {@link GroupGraph}; it applies the defaults for new items and fires the graph's events.
 * <p>
 * The structure consults the licence check: without a valid licence its lists take no elements,
 * so creating items leaves the graph empty.
 * </p>
 */
public class DefaultGraphContext implements Graph {

  /**
   * The element structure; the grouping's root node is stamped with it.
   */
  final NodeStructure rootKey;
  /**
   * Holds the parent and group relations of the nodes; the constructor reroutes its parent-changed
   * and node-inserted events through this graph.
   */
  private final GroupGraph grouping;
  /**
   * Returned both by getFunctions and by lookup when FunctionUtils is asked for.
   */
  private final TagRegistry functions = new TagRegistry();
  /**
   * All labels of nodes, edges and ports, built over those owner lists in the constructor.
   */
  private final ListEnumerable<Binding> labels;
  /**
   * All ports owned by nodes or edges.
   */
  private final ListEnumerable<Endpoint2> ports;

  /**
   * Defaults for plain nodes; the setter rejects null, so this and the other two defaults fields
   * are never null.
   */
  private NodeProperties nodeDefaults = new NodeDefaults();
  private NodeProperties groupNodeDefaults = new NodeDefaults();
  private NodeStyleProperties edgeDefaults = new DefaultBuilderContext();
  private Object tag;
  /**
   * The undo engine and the undo support are both null while undo is disabled; setUndoEnabled sets
   * or clears them together.
   */
  private UndoManager2 undoEngine;
  private UndoManager undoSupport;

  /**
   * One listener chain per event. Each chain is null until a listener is added, and its fire
   * method does nothing while the chain is null.
   */
  private ChangeListener.ListenerChain<RequestOptions<Graph, Object>> graphTagListeners;
  private ChangeListener.ListenerChain<ItemEvent<Node2>> nodeCreatedListeners;
  private ChangeListener.ListenerChain<GraphEvent> nodeRemovedListeners;
  private ChangeListener.ListenerChain<RequestOptions<Node2, NodeStyle>> nodeStyleListeners;
  /**
   * Layout events and bend location events use their own chain types, which take the old bounds or
   * old point as a separate argument.
   */
  private NodeLayoutListener.ListenerChain nodeLayoutListeners;
  private ChangeListener.ListenerChain<RequestOptions<Node2, Object>> nodeTagListeners;
  private ChangeListener.ListenerChain<ItemEvent<Component2>> edgeCreatedListeners;
  private ChangeListener.ListenerChain<EdgeEventArgs> edgeRemovedListeners;
  private ChangeListener.ListenerChain<RequestOptions<Component2, FillStyle>> edgeStyleListeners;
  private ChangeListener.ListenerChain<EdgeEventArgs> edgePortsChangedListeners;
  private ChangeListener.ListenerChain<RequestOptions<Component2, Object>> edgeTagListeners;
  private ChangeListener.ListenerChain<ItemEvent<GraphNode>> bendAddedListeners;
  private ChangeListener.ListenerChain<ItemBinding> bendRemovedListeners;
  private BendLocationListener.ListenerChain bendLocationListeners;
  private ChangeListener.ListenerChain<RequestOptions<GraphNode, Object>> bendTagListeners;
  private ChangeListener.ListenerChain<ItemEvent<Binding>> labelAddedListeners;
  private ChangeListener.ListenerChain<TypedEntry> labelRemovedListeners;
  private ChangeListener.ListenerChain<RequestOptions<Binding, NodeView>> labelStyleListeners;
  private ChangeListener.ListenerChain<RequestOptions<Binding, SizeD>> labelPreferredSizeListeners;
  private ChangeListener.ListenerChain<RequestOptions<Binding, String>> labelTextListeners;
  private ChangeListener.ListenerChain<RequestOptions<Binding, Appearance>> labelModelParameterListeners;
  private ChangeListener.ListenerChain<RequestOptions<Binding, Object>> labelTagListeners;
  private ChangeListener.ListenerChain<ItemEvent<Endpoint2>> portAddedListeners;
  private ChangeListener.ListenerChain<PortEvent> portRemovedListeners;
  private ChangeListener.ListenerChain<RequestOptions<Endpoint2, ShapeHolder>> portStyleListeners;
  private ChangeListener.ListenerChain<RequestOptions<Endpoint2, Overlay>> portLocationModelParameterListeners;
  private ChangeListener.ListenerChain<RequestOptions<Endpoint2, Object>> portTagListeners;
  private ChangeListener.ListenerChain<EventArgs> displaysInvalidatedListeners;
  private ChangeListener.ListenerChain<GraphEvent> parentChangedListeners;
  private ChangeListener.ListenerChain<GraphEvent> isGroupNodeChangedListeners;

  /**
   * The order matters: the port and label lists are views over the structure's node and edge
   * lists, so the structure must exist before they are built.
   */
  public DefaultGraphContext() {
    rootKey = new NodeStructure();
    // Registers this graph as the structure's change listener.
    rootKey.setChangeListener(this);
    // Ports belong to nodes or edges, so their owners are those two lists joined.
    ListEnumerable<Endpoint> portOwners = ListEnumerable.<Endpoint, Node2, Component2>concat(rootKey.getNodes(), rootKey.getEdges());
    ports = new ItemAggregate<>(portOwners);
    // Labels belong to nodes, edges or ports, so this joins all three owner lists, taking the
    // ports from the aggregate just built.
    ListEnumerable<ItemCollectionProvider> labelOwners = ListEnumerable.<ItemCollectionProvider, ItemCollectionProvider, Endpoint2>concat(
        ListEnumerable.<ItemCollectionProvider, Node2, Component2>concat(rootKey.getNodes(), rootKey.getEdges()), ports);
    labels = new TypedMappedList<>(labelOwners);
    grouping = new GroupGraph(this);
    // Grouping events are re-fired with this graph as sender; a node inserted into the grouping is
    // reported as a group-state change.
    grouping.addParentChangedListener((sender, args) -> fireParentChanged(args));
    grouping.addNodeInsertedListener((sender, args) -> fireIsGroupNodeChanged(args));
  }

  /**
   * The nodes that the grouping starts with: all nodes of the structure.
   */
  final ListEnumerable<Node2> getRootNodes() {
    return rootKey.getNodes();
  }

  //region Structure

  @Override
  public ListEnumerable<Node2> getNodes() {
    return rootKey.getNodes();
  }

  @Override
  public ListEnumerable<Component2> getEdges() {
    return rootKey.getEdges();
  }

  @Override
  public ListEnumerable<Binding> getLabels() {
    return labels;
  }

  @Override
  public ListEnumerable<Endpoint2> getPorts() {
    return ports;
  }

  @Override
  public boolean containsItem(EditableItem component) {
    // A null item answers false; any other item's membership is decided by the structure.
    return component != null && rootKey.contains2(component);
  }

  @Override
  public ListEnumerable<Component2> getEdgesAt(Endpoint2 port, @Nonnull EdgeDirection direction) {
    // Both overloads reject a null or foreign item before asking the structure for its edges.
    requireContained(port, "port");
    return rootKey.getPortEdges(port, direction);
  }

  @Override
  public ListEnumerable<Component2> getEdgesAt(Endpoint endpoint, @Nonnull EdgeDirection direction) {
    requireContained(endpoint, "owner");
    return rootKey.getOwnerEdges(endpoint, direction);
  }

  /**
   * Throws an error naming the parameter for null, and an invalid-argument error for an item the
   * structure does not hold. Most public operations call it first, so a foreign item is stopped
   * before it reaches the structure.
   */
  private void requireContained(EditableItem item, String name) {
    if (item == null) {
      throw Errors.nullNamed(name);
    }
    if (!containsItem(item)) {
      throw Errors.invalidArgument("The item is not in this graph.", name);
    }
  }

  //endregion

  //region Defaults

  @Override
  public NodeProperties getNodeDefaults() {
    return nodeDefaults;
  }

  @Override
  public void setNodeDefaults(NodeProperties value) {
    // Rejecting null keeps the field usable by createNode, portDefaults and labelDefaults, which
    // read it without a check.
    if (value == null) {
      throw Errors.nullArgument();
    }
    nodeDefaults = value;
  }

  @Override
  public NodeProperties getGroupNodeDefaults() {
    return groupNodeDefaults;
  }

  @Override
  public void setGroupNodeDefaults(NodeProperties value) {
    if (value == null) {
      throw Errors.nullArgument();
    }
    groupNodeDefaults = value;
  }

  @Override
  public NodeStyleProperties getEdgeDefaults() {
    return edgeDefaults;
  }

  @Override
  public void setEdgeDefaults(NodeStyleProperties value) {
    if (value == null) {
      throw Errors.nullArgument();
    }
    edgeDefaults = value;
  }

  @Override
  public FunctionUtils getFunctions() {
    return functions;
  }

  //endregion

  //region Nodes

  @Override
  public Node2 createNode(@Nonnull Bounds layout, NodeStyle style, Object tag) {
    // Creates a plain node at the top level: no parent and not a group.
    return createNode(layout, style, tag, null, false);
  }

  @Override
  public Node2 createChildNode(Node2 parent, @Nullable Bounds layout, NodeStyle style, Object tag) {
    // A missing layout or style comes from the plain node defaults, and the grouping adds the
    // node.
    return grouping.appendNode(parent, layout != null ? layout : defaultLayout(nodeDefaults), style != null ? style : nodeDefaults.getStyleInstance(), tag);
  }

  @Override
  public Node2 createGroupNode(Node2 parent, @Nullable Bounds bounds, NodeStyle style, Object tag) {
    // Works like createChildNode but falls back on the group node defaults instead.
    return grouping.addNode(parent, bounds != null ? bounds : defaultLayout(groupNodeDefaults), style != null ? style : groupNodeDefaults.getStyleInstance(), tag);
  }

  private static Bounds defaultLayout(NodeProperties defaults) {
    // Places the default size at the origin; for example, a default size of 60 by 30 gives bounds
    // at (0, 0) with width 60 and height 30.
    return new Bounds(Point.ORIGIN, defaults.getSize());
  }

  /**
   * Creates the node, puts it into the structure and then into the hierarchy below parent (null
   * for the top level), as a group node when group is set.
   */
  final Node2 createNode(@Nonnull Bounds layout, NodeStyle style, Object tag, @Nullable Node2 parent, boolean group) {
    // A layout has no default here, unlike the style.
    if (layout == null) {
      throw Errors.nullNamed("layout");
    }
    // The group flag decides which defaults supply the style; for example, group set to true reads
    // groupNodeDefaults.
    if (style == null) {
      style = (group ? groupNodeDefaults : nodeDefaults).getStyleInstance();
    }
    // The cast relies on the structure creating LinkedNode instances, whose setBounds takes the
    // four raw values.
    NodeStructure.LinkedNode node = (NodeStructure.LinkedNode) rootKey.createNode();
    node.setBounds(layout.minX, layout.minY, layout.width, layout.height);
    rootKey.setNodeShape(node, style);
    node.setValue(tag);
    rootKey.insertNodeBefore(node, null);
    // In that case the returned node is not part of the graph, and no event is fired for it.
    if (!rootKey.containsNode(node)) {
      // The structure took no node (no valid licence): the graph stays as it was.
      return node;
    }
    // The node enters the hierarchy only after the structure holds it, and the created event fires
    // last, once both hold it.
    if (group) {
      grouping.appendGroupNode(parent, node, null);
    } else {
      grouping.insertNode(parent, node, null);
    }
    fireNodeCreated(new ItemEvent<Node2>(node));
    return node;
  }

  @Override
  public void setNodeLayout(Node2 node, @Nonnull Bounds layout) {
    // No event is fired here; node layout listeners are reached only through onNodeLayoutChanged.
    requireContained(node, "node");
    if (layout == null) {
      throw Errors.nullNamed("layout");
    }
    ((NodeStructure.LinkedNode) node).setBounds(layout.minX, layout.minY, layout.width, layout.height);
  }

  @Override
  public void setNodeStyle(Node2 node, NodeStyle style) {
    requireContained(node, "node");
    if (style == null) {
      throw Errors.nullNamed("style");
    }
    NodeStyle old = node.getNodeStyle();
    // Setting the same style instance again changes nothing and fires nothing; the event carries
    // the old style, and listeners read the new one from the node. The edge, port and label
    // setters follow the same pattern.
    if (old != style) {
      rootKey.setNodeShape(node, style);
      fireNodeStyleChanged(new RequestOptions<Node2, NodeStyle>(node, old));
    }
  }

  //endregion

  //region Grouping

  @Override
  public void setParent(Node2 node, Node2 parent) {
    // The grouping methods delegate directly; the grouping's own events come back through the
    // listeners set in the constructor.
    grouping.setParent(node, parent);
  }

  @Override
  public ListEnumerable<Node2> getChildren(Node2 parent) {
    return grouping.getChildren(parent);
  }

  @Override
  public Node2 getParent(Node2 node) {
    return grouping.getParent(node);
  }

  @Override
  public boolean isGroup(Node2 parent) {
    return grouping.isGroupNode(parent);
  }

  @Override
  public void setGroup(Node2 parent, boolean isGroup) {
    grouping.setGroupNode(parent, isGroup);
  }

  //endregion

  //region Edges

  @Override
  public Component2 createEdge(Endpoint2 sourcePort, Endpoint2 targetPort, FillStyle style, Object tag) {
    // Both ports must already be in this graph; a null style falls back on the edge default.
    requireContained(sourcePort, "sourcePort");
    requireContained(targetPort, "targetPort");
    if (style == null) {
      style = edgeDefaults.getDefaultStyle();
    }
    // The edge is created and styled before it is connected, and the created event fires only
    // after it has been connected to both ports.
    Component2 edge = rootKey.createEdge();
    rootKey.setEdgeShape(edge, style);
    edge.setValue(tag);
    rootKey.connectEdge(edge, null, sourcePort, null, targetPort, null);
    fireEdgeCreated(new ItemEvent<Component2>(edge));
    return edge;
  }

  /**
   * Connects the nodes through new ports that the node defaults place.
   */
  @Override
  public Component2 createEdge(Node2 source, Node2 target, FillStyle style, Object tag) {
    requireContained(source, "source");
    requireContained(target, "target");
    // Each call creates fresh ports. For example, connecting the same two nodes twice yields two
    // edges on four new ports, and each port's added event fires before the edge's created event.
    Endpoint2 sourcePort = createDefaultPort(source);
    Endpoint2 targetPort = createDefaultPort(target);
    return createEdge(sourcePort, targetPort, style, tag);
  }

  private Endpoint2 createDefaultPort(Node2 node) {
    // A null location and a null style make createPort fall back on the owner's port defaults.
    return createPort(node, (Overlay) null, (ShapeHolder) null, null);
  }

  /**
   * The port defaults for ports of the owner: those of (group) nodes or of edges.
   */
  private BorderStyle portDefaults(Endpoint owner) {
    // A group node takes the group node port defaults; any owner that is not a node gets the edge
    // port defaults.
    if (owner instanceof Node2) {
      return (isGroup((Node2) owner) ? groupNodeDefaults : nodeDefaults).getPorts();
    }
    return edgeDefaults.getPorts();
  }

  /**
   * The label defaults for labels of the owner: those of (group) nodes, of edges or of the ports
   * of either.
   */
  private StyleRules labelDefaults(ItemCollectionProvider owner) {
    if (owner instanceof Node2) {
      return (isGroup((Node2) owner) ? groupNodeDefaults : nodeDefaults).getLabels();
    }
    // A port's label defaults come from the port defaults of its owner; for example, a label on a
    // port of a group node uses groupNodeDefaults.getPorts().getLabels().
    if (owner instanceof Endpoint2) {
      return portDefaults(((Endpoint2) owner).getOwner()).getLabels();
    }
    // Any other owner falls back on the edge label defaults.
    return edgeDefaults.getLabels();
  }

  @Override
  public void reconnectEdge(Component2 edge, Endpoint2 sourcePort, Endpoint2 targetPort) {
    requireContained(edge, "edge");
    requireContained(sourcePort, "sourcePort");
    requireContained(targetPort, "targetPort");
    // The old ports are read before reconnecting so that the event can report them and their
    // owners.
    Endpoint2 oldSource = edge.getHead();
    Endpoint2 oldTarget = edge.getTail();
    // Reconnecting to the same two ports changes nothing and fires no event.
    if (oldSource == sourcePort && oldTarget == targetPort) {
      return;
    }
    rootKey.reconnectEdge(edge, sourcePort, targetPort);
    fireEdgePortsChanged(new EdgeEventArgs(edge, oldSource, oldTarget, oldSource.getOwner(), oldTarget.getOwner()));
  }

  @Override
  public void setEdgeStyle(Component2 edge, FillStyle style) {
    requireContained(edge, "edge");
    if (style == null) {
      throw Errors.nullNamed("style");
    }
    FillStyle old = edge.getSettings();
    if (old != style) {
      rootKey.setEdgeShape(edge, style);
      fireEdgeStyleChanged(new RequestOptions<Component2, FillStyle>(edge, old));
    }
  }

  //endregion

  //region Bends

  /**
   * Inserts the bend before the one at index; an index outside the bends appends it.
   */
  @Override
  public GraphNode createBend(Component2 edge, @Nonnull Point location, int index) {
    requireContained(edge, "edge");
    GraphNode bend = rootKey.createBend(edge);
    ListEnumerable<GraphNode> bends = edge.getChildren();
    // With three bends, index 1 anchors on the second bend, while index -1 or 3 gives a null
    // anchor.
    GraphNode anchor = index >= 0 && index < bends.size() ? bends.getAt(index) : null;
    // The bend is inserted and placed before the added event fires, so listeners see it at its
    // location.
    rootKey.insertBend(edge, anchor, bend);
    rootKey.setBendLocation(bend, location.x, location.y);
    fireBendAdded(new ItemEvent<GraphNode>(bend));
    return bend;
  }

  @Override
  public void setNodeLocation(GraphNode bend, @Nonnull Point location) {
    requireContained(bend, "bend");
    // No event is fired here; bend location listeners are reached only through
    // onBendLocationChanged.
    rootKey.setBendLocation(bend, location.x, location.y);
  }

  //endregion

  //region Ports

  @Override
  public Endpoint2 createPort(Endpoint portOwner, Overlay portLocation, ShapeHolder style, Object tag) {
    requireContained(portOwner, "owner");
    // Defaults are chosen by owner, so the ports of a group node use groupNodeDefaults; an
    // explicit location or style overrides them.
    BorderStyle defaults = portDefaults(portOwner);
    if (portLocation == null) {
      portLocation = defaults.locationParameterFor(portOwner);
    }
    if (style == null) {
      style = defaults.styleFor(portOwner);
    }
    // The location parameter is given at creation and the style is set afterwards. The port joins
    // its owner only at insertPort, and then the added event fires.
    Endpoint2 port = rootKey.createPort(portOwner, portLocation);
    rootKey.setPortShape(port, style);
    port.setValue(tag);
    rootKey.insertPort(portOwner, port, null);
    firePortAdded(new ItemEvent<Endpoint2>(port));
    return port;
  }

  @Override
  public void setPortStyle(Endpoint2 port, ShapeHolder style) {
    requireContained(port, "port");
    if (style == null) {
      throw Errors.nullNamed("style");
    }
    ShapeHolder old = port.getStyle();
    if (old != style) {
      rootKey.setPortShape(port, style);
      firePortStyleChanged(new RequestOptions<Endpoint2, ShapeHolder>(port, old));
    }
  }

  @Override
  public void setPortLocationModelParameter(Endpoint2 port, Overlay param) {
    requireContained(port, "port");
    if (param == null) {
      throw Errors.nullNamed("locationParameter");
    }
    // This neither compares with the old parameter nor fires an event; location parameter
    // listeners are reached only through onPortLocationParameterChanged.
    rootKey.setPortConstraint(port, param);
  }

  //endregion

  //region Labels

  @Override
  public Binding createLabel(ItemCollectionProvider owner, String text, Appearance model, NodeView style, @Nullable SizeD size, Object tag) {
    // The text must not be null, while a missing model or style falls back on the owner's label
    // defaults.
    requireContained(owner, "owner");
    if (text == null) {
      throw Errors.nullNamed("text");
    }
    StyleRules defaults = labelDefaults(owner);
    if (model == null) {
      model = defaults.createLayoutParameter(owner);
    }
    if (style == null) {
      style = defaults.createStyle(owner);
    }
    // The structure creates the label with its owner and layout parameter, but the label joins
    // that owner only at insertLabel below.
    Binding label = rootKey.createLabel(owner, model);
    rootKey.setLabelText(label, text);
    rootKey.setLabelShape(label, style);
    label.setValue(tag);
    // Without an explicit size, the style measures the label, which by then already carries its
    // text, style and layout parameter.
    rootKey.setLabelLocation(label, size != null ? size : style.getArrowHead().measure(label, style));
    // The label is inserted into its owner only once it is complete, and the added event follows.
    rootKey.insertLabel(owner, label, null);
    fireLabelAdded(new ItemEvent<Binding>(label));
    return label;
  }

  @Override
  public void setLabelText(Binding label, String text) {
    requireContained(label, "label");
    // The text is passed straight to the structure without an event; text listeners are reached
    // only through onLabelTextChanged.
    rootKey.setLabelText(label, text);
  }

  @Override
  public void setLabelPreferredSize(Binding label, @Nonnull SizeD size) {
    requireContained(label, "label");
    if (size == null) {
      throw Errors.nullNamed("size");
    }
    // No event here either; preferred-size listeners fire only from onLabelSizeChanged.
    rootKey.setLabelLocation(label, size);
  }

  @Override
  public void setLabelStyle(Binding label, NodeView style) {
    requireContained(label, "label");
    if (style == null) {
      throw Errors.nullNamed("style");
    }
    NodeView old = label.getStyle();
    if (old != style) {
      rootKey.setLabelShape(label, style);
      fireLabelStyleChanged(new RequestOptions<Binding, NodeView>(label, old));
    }
  }

  @Override
  public void setLabelAppearance(Binding label, Appearance model) {
    requireContained(label, "label");
    if (model == null) {
      throw Errors.nullNamed("layoutParameter");
    }
    Appearance old = label.getLayoutParameter();
    // An identical parameter instance is ignored, and the event carries the old parameter.
    if (old != model) {
      rootKey.setLabelStyle(label, model);
      fireLabelModelParameterChanged(new RequestOptions<Binding, Appearance>(label, old));
    }
  }

  //endregion

  //region Removal

  /**
   * Removes the item with everything that depends on it: a node or edge takes its edges, ports,
   * labels and bends along; the children of a removed group node move to its parent.
   */
  @Override
  public void removeItem(EditableItem component) {
    // The item must be in the graph; an item of none of the five kinds passes this check and is
    // then left unchanged.
    requireContained(component, "item");
    if (component instanceof Node2) {
      removeNode((Node2) component);
    } else if (component instanceof Component2) {
      removeEdgeItem((Component2) component);
    } else if (component instanceof Endpoint2) {
      removePort((Endpoint2) component);
    } else if (component instanceof GraphNode) {
      removeBend((GraphNode) component);
    } else if (component instanceof Binding) {
      removeLabel((Binding) component);
    }
  }

  private void removeNode(Node2 node) {
    // Every loop walks a copy, because each removal changes the lists being walked. An edge may
    // already have been removed by an earlier step of the cascade, which is why its membership is
    // checked again.
    for (Component2 edge : snapshot(rootKey.getOwnerEdges(node, EdgeDirection.ALL))) {
      if (rootKey.containsEdge(edge)) {
        removeEdgeItem(edge);
      }
    }
    // Edges go first, then ports, then labels, so each dependant's removal event fires while the
    // node is still in the structure.
    for (Endpoint2 port : snapshot(node.getBindings())) {
      removePort(port);
    }
    for (Binding label : snapshot(node.getItems())) {
      removeLabel(label);
    }
    // The parent and the group state are read before the node leaves the grouping, so the removed
    // event can report them.
    Node2 parent = grouping.getParent(node);
    boolean group = grouping.isGroupNode(node);
    grouping.deleteNode(node);
    rootKey.removeNode(node);
    fireNodeRemoved(new GraphEvent(node, parent, group));
  }

  private void removeEdgeItem(Component2 edge) {
    // Edges attached to this edge are removed first, recursively, because edges can own ports as
    // well.
    for (Component2 other : snapshot(rootKey.getOwnerEdges(edge, EdgeDirection.ALL))) {
      if (rootKey.containsEdge(other)) {
        removeEdgeItem(other);
      }
    }
    for (Endpoint2 port : snapshot(edge.getBindings())) {
      removePort(port);
    }
    for (Binding label : snapshot(edge.getItems())) {
      removeLabel(label);
    }
    // Bends are removed last among the dependants; after that, the end ports are read just before
    // the edge leaves the structure.
    for (GraphNode bend : snapshot(edge.getChildren())) {
      removeBend(bend);
    }
    Endpoint2 source = edge.getHead();
    Endpoint2 target = edge.getTail();
    rootKey.removeEdge(edge);
    // The end ports stay in the graph: only ports owned by the edge itself were removed above, so
    // a node's port survives when its edge goes.
    fireEdgeRemoved(new EdgeEventArgs(edge, source, target, source.getOwner(), target.getOwner()));
  }

  private void removePort(Endpoint2 port) {
    // Every edge that uses the port is removed before the port, so no remaining edge refers to a
    // removed port.
    for (Component2 edge : snapshot(rootKey.getPortEdges(port, EdgeDirection.ALL))) {
      if (rootKey.containsEdge(edge)) {
        removeEdgeItem(edge);
      }
    }
    for (Binding label : snapshot(port.getItems())) {
      removeLabel(label);
    }
    // The owner is read before removal so the event can still name it.
    Endpoint owner = port.getOwner();
    rootKey.removePort(port);
    firePortRemoved(new PortEvent(port, owner));
  }

  private void removeBend(GraphNode bend) {
    Component2 edge = bend.getOwner();
    // The index is taken before removal; for example, removing the middle one of three bends
    // reports index 1.
    int index = indexOf(edge.getChildren(), bend);
    rootKey.removeBend(bend);
    fireBendRemoved(new ItemBinding(bend, edge, index));
  }

  private void removeLabel(Binding label) {
    // The owner is captured first because the label no longer belongs to it after removal.
    ItemCollectionProvider owner = label.getOwner();
    rootKey.removeLabel(label);
    fireLabelRemoved(new TypedEntry(label, owner));
  }

  /**
   * Copies the items into a new list, so callers can remove items while walking the copy.
   */
  private static <T> List<T> snapshot(Iterable<T> items) {
    List<T> copy = new ArrayList<>();
    for (T item : items) {
      copy.add(item);
    }
    return copy;
  }

  /**
   * Compares by identity rather than equals, scans linearly, and returns -1 when the item is
   * absent.
   */
  private static <T> int indexOf(ListEnumerable<T> items, T item) {
    for (int i = 0; i < items.size(); i++) {
      if (items.getAt(i) == item) {
        return i;
      }
    }
    return -1;
  }

  //endregion

  //region Lookup, tag, undo

  /**
   * Answers the graph itself, its grouping, its mapper registry, the lookup decorator of its items
   * and the undo engine, and the undo support over it, while undo is enabled.
   */
  @Override
  public <TLookup> TLookup lookup(Class<TLookup> service) {
    // The checks run in this order, so a type that the graph itself implements is answered with
    // the graph, even if another member would also match.
    if (service.isInstance(this)) {
      return service.cast(this);
    }
    // The grouping is answered only when exactly GroupGraph is asked for.
    if (service == GroupGraph.class) {
      return service.cast(grouping);
    }
    // Undo members are answered only while undo is enabled; the engine matches any type it is an
    // instance of, the support only exactly UndoManager.
    if (undoEngine != null && service.isInstance(undoEngine)) {
      return service.cast(undoEngine);
    }
    if (undoSupport != null && service == UndoManager.class) {
      return service.cast(undoSupport);
    }
    if (service == FunctionUtils.class) {
      return service.cast(functions);
    }
    if (service == ConverterRegistry.class) {
      // The structure serves as the converter registry.
      return service.cast(rootKey);
    }
    // Any other type yields null.
    return null;
  }

  public final boolean isUndoEnabled() {
    return undoEngine != null;
  }

  /**
   * Enabling creates an undo engine and the undo support over it that the graph's lookup answers;
   * disabling drops them.
   */
  public final void setUndoEnabled(boolean enabled) {
    // Enabling twice keeps the existing engine and support objects instead of replacing them.
    if (enabled == isUndoEnabled()) {
      return;
    }
    if (enabled) {
      undoEngine = new UndoManager2();
      undoEngine.setEnabled(true);
      undoSupport = new LookupManager(undoEngine, this);
    } else {
      undoEngine = null;
      undoSupport = null;
    }
  }

  @Override
  public Object getTag() {
    return tag;
  }

  @Override
  public void setTag(Object value) {
    // The tag is compared by identity, so setting the same object again fires nothing. The event
    // holds the old tag, and listeners read the new one from the graph.
    if (tag != value) {
      Object old = tag;
      tag = value;
      if (graphTagListeners != null) {
        graphTagListeners.onChanged(this, new RequestOptions<Graph, Object>(this, old));
      }
    }
  }

  @Override
  public void invalidateDisplays() {
    if (displaysInvalidatedListeners != null) {
      // Changes nothing in the graph; it only notifies the listeners, passing the shared empty
      // arguments.
      displaysInvalidatedListeners.onChanged(this, EventArgs.EMPTY);
    }
  }

  //endregion

  //region Callbacks of the structure

  final void onNodeLayoutChanged(Node2 node, double oldX, double oldY, double oldWidth, double oldHeight) {
    // Rebuilds the old bounds from the four values; for example, 10, 20, 60 and 30 give bounds at
    // (10, 20) that are 60 wide and 30 high.
    if (nodeLayoutListeners != null) {
      nodeLayoutListeners.onChanged(this, node, new Bounds(oldX, oldY, oldWidth, oldHeight));
    }
  }

  /**
   * Each callback wraps the item with its previous value and passes this graph as sender.
   */
  final void onNodeTagChanged(Node2 node, Object oldValue) {
    if (nodeTagListeners != null) {
      nodeTagListeners.onChanged(this, new RequestOptions<Node2, Object>(node, oldValue));
    }
  }

  final void onEdgeTagChanged(Component2 edge, Object oldValue) {
    if (edgeTagListeners != null) {
      edgeTagListeners.onChanged(this, new RequestOptions<Component2, Object>(edge, oldValue));
    }
  }

  final void onBendTagChanged(GraphNode bend, Object oldValue) {
    if (bendTagListeners != null) {
      bendTagListeners.onChanged(this, new RequestOptions<GraphNode, Object>(bend, oldValue));
    }
  }

  final void onBendLocationChanged(GraphNode bend, double oldX, double oldY) {
    if (bendLocationListeners != null) {
      // The old position is passed as a Point, which the chain spreads to each listener through
      // invoke.
      bendLocationListeners.onChanged(this, bend, new Point(oldX, oldY));
    }
  }

  final void onPortTagChanged(Endpoint2 port, Object oldValue) {
    if (portTagListeners != null) {
      portTagListeners.onChanged(this, new RequestOptions<Endpoint2, Object>(port, oldValue));
    }
  }

  final void onPortLocationParameterChanged(Endpoint2 port, Overlay oldValue) {
    if (portLocationModelParameterListeners != null) {
      portLocationModelParameterListeners.onChanged(this, new RequestOptions<Endpoint2, Overlay>(port, oldValue));
    }
  }

  final void onLabelTextChanged(Binding label, String oldText) {
    if (labelTextListeners != null) {
      labelTextListeners.onChanged(this, new RequestOptions<Binding, String>(label, oldText));
    }
  }

  final void onLabelTagChanged(Binding label, Object oldValue) {
    if (labelTagListeners != null) {
      labelTagListeners.onChanged(this, new RequestOptions<Binding, Object>(label, oldValue));
    }
  }

  final void onLabelSizeChanged(Binding label, SizeD oldSize) {
    if (labelPreferredSizeListeners != null) {
      labelPreferredSizeListeners.onChanged(this, new RequestOptions<Binding, SizeD>(label, oldSize));
    }
  }

  //endregion

  //region Firing

  private void fireNodeCreated(ItemEvent<Node2> e) {
    // Each fire method passes this graph as sender and skips a chain that is still null.
    if (nodeCreatedListeners != null) nodeCreatedListeners.onChanged(this, e);
  }

  private void fireNodeRemoved(GraphEvent e) {
    if (nodeRemovedListeners != null) nodeRemovedListeners.onChanged(this, e);
  }

  private void fireNodeStyleChanged(RequestOptions<Node2, NodeStyle> e) {
    if (nodeStyleListeners != null) nodeStyleListeners.onChanged(this, e);
  }

  private void fireEdgeCreated(ItemEvent<Component2> e) {
    if (edgeCreatedListeners != null) edgeCreatedListeners.onChanged(this, e);
  }

  private void fireEdgeRemoved(EdgeEventArgs e) {
    if (edgeRemovedListeners != null) edgeRemovedListeners.onChanged(this, e);
  }

  private void fireEdgeStyleChanged(RequestOptions<Component2, FillStyle> e) {
    if (edgeStyleListeners != null) edgeStyleListeners.onChanged(this, e);
  }

  private void fireEdgePortsChanged(EdgeEventArgs e) {
    if (edgePortsChangedListeners != null) edgePortsChangedListeners.onChanged(this, e);
  }

  private void fireBendAdded(ItemEvent<GraphNode> e) {
    if (bendAddedListeners != null) bendAddedListeners.onChanged(this, e);
  }

  private void fireBendRemoved(ItemBinding e) {
    if (bendRemovedListeners != null) bendRemovedListeners.onChanged(this, e);
  }

  private void fireLabelAdded(ItemEvent<Binding> e) {
    if (labelAddedListeners != null) labelAddedListeners.onChanged(this, e);
  }

  private void fireLabelRemoved(TypedEntry e) {
    if (labelRemovedListeners != null) labelRemovedListeners.onChanged(this, e);
  }

  private void fireLabelStyleChanged(RequestOptions<Binding, NodeView> e) {
    if (labelStyleListeners != null) labelStyleListeners.onChanged(this, e);
  }

  private void fireLabelModelParameterChanged(RequestOptions<Binding, Appearance> e) {
    if (labelModelParameterListeners != null) labelModelParameterListeners.onChanged(this, e);
  }

  private void firePortAdded(ItemEvent<Endpoint2> e) {
    if (portAddedListeners != null) portAddedListeners.onChanged(this, e);
  }

  private void firePortRemoved(PortEvent e) {
    if (portRemovedListeners != null) portRemovedListeners.onChanged(this, e);
  }

  private void firePortStyleChanged(RequestOptions<Endpoint2, ShapeHolder> e) {
    if (portStyleListeners != null) portStyleListeners.onChanged(this, e);
  }

  private void fireParentChanged(GraphEvent e) {
    if (parentChangedListeners != null) parentChangedListeners.onChanged(this, e);
  }

  private void fireIsGroupNodeChanged(GraphEvent e) {
    if (isGroupNodeChangedListeners != null) isGroupNodeChangedListeners.onChanged(this, e);
  }

  //endregion

  //region Listener registration

  @Override
  public void addGraphTagListener(@Nonnull ChangeListener<RequestOptions<Graph, Object>> listener) {
    // Each add and remove wraps the listener with its chain type's of method and stores whatever
    // ArrayUtil.add or ArrayUtil.remove returns in the field.
    graphTagListeners = ArrayUtil.add(graphTagListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void removeGraphTagListener(@Nonnull ChangeListener<RequestOptions<Graph, Object>> listener) {
    graphTagListeners = ArrayUtil.remove(graphTagListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void addNodeCreatedListener(@Nonnull ChangeListener<ItemEvent<Node2>> listener) {
    nodeCreatedListeners = ArrayUtil.add(nodeCreatedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void removeNodeCreatedListener(@Nonnull ChangeListener<ItemEvent<Node2>> listener) {
    nodeCreatedListeners = ArrayUtil.remove(nodeCreatedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void addNodeRemovedListener(@Nonnull ChangeListener<GraphEvent> listener) {
    nodeRemovedListeners = ArrayUtil.add(nodeRemovedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void removeNodeRemovedListener(@Nonnull ChangeListener<GraphEvent> listener) {
    nodeRemovedListeners = ArrayUtil.remove(nodeRemovedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void addNodeStyleListener(@Nonnull ChangeListener<RequestOptions<Node2, NodeStyle>> listener) {
    nodeStyleListeners = ArrayUtil.add(nodeStyleListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void removeNodeStyleListener(@Nonnull ChangeListener<RequestOptions<Node2, NodeStyle>> listener) {
    nodeStyleListeners = ArrayUtil.remove(nodeStyleListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void addNodeLayoutListener(@Nonnull NodeLayoutListener listener) {
    nodeLayoutListeners = ArrayUtil.add(nodeLayoutListeners, NodeLayoutListener.ListenerChain.of(listener));
  }

  @Override
  public void removeNodeLayoutListener(@Nonnull NodeLayoutListener listener) {
    nodeLayoutListeners = ArrayUtil.remove(nodeLayoutListeners, NodeLayoutListener.ListenerChain.of(listener));
  }

  @Override
  public void addNodeTagListener(@Nonnull ChangeListener<RequestOptions<Node2, Object>> listener) {
    nodeTagListeners = ArrayUtil.add(nodeTagListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void removeNodeTagListener(@Nonnull ChangeListener<RequestOptions<Node2, Object>> listener) {
    nodeTagListeners = ArrayUtil.remove(nodeTagListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void addEdgeCreatedListener(@Nonnull ChangeListener<ItemEvent<Component2>> listener) {
    edgeCreatedListeners = ArrayUtil.add(edgeCreatedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void removeEdgeCreatedListener(@Nonnull ChangeListener<ItemEvent<Component2>> listener) {
    edgeCreatedListeners = ArrayUtil.remove(edgeCreatedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void addEdgeRemovedListener(@Nonnull ChangeListener<EdgeEventArgs> listener) {
    edgeRemovedListeners = ArrayUtil.add(edgeRemovedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void removeEdgeRemovedListener(@Nonnull ChangeListener<EdgeEventArgs> listener) {
    edgeRemovedListeners = ArrayUtil.remove(edgeRemovedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void addEdgeStyleListener(@Nonnull ChangeListener<RequestOptions<Component2, FillStyle>> listener) {
    edgeStyleListeners = ArrayUtil.add(edgeStyleListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void removeEdgeStyleListener(@Nonnull ChangeListener<RequestOptions<Component2, FillStyle>> listener) {
    edgeStyleListeners = ArrayUtil.remove(edgeStyleListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void addEdgePortsChangedListener(@Nonnull ChangeListener<EdgeEventArgs> listener) {
    edgePortsChangedListeners = ArrayUtil.add(edgePortsChangedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void removeEdgePortsChangedListener(@Nonnull ChangeListener<EdgeEventArgs> listener) {
    edgePortsChangedListeners = ArrayUtil.remove(edgePortsChangedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void addEdgeTagListener(@Nonnull ChangeListener<RequestOptions<Component2, Object>> listener) {
    edgeTagListeners = ArrayUtil.add(edgeTagListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void removeEdgeTagListener(@Nonnull ChangeListener<RequestOptions<Component2, Object>> listener) {
    edgeTagListeners = ArrayUtil.remove(edgeTagListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void addBendAddedListener(@Nonnull ChangeListener<ItemEvent<GraphNode>> listener) {
    bendAddedListeners = ArrayUtil.add(bendAddedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void removeBendAddedListener(@Nonnull ChangeListener<ItemEvent<GraphNode>> listener) {
    bendAddedListeners = ArrayUtil.remove(bendAddedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void addBendRemovedListener(@Nonnull ChangeListener<ItemBinding> listener) {
    bendRemovedListeners = ArrayUtil.add(bendRemovedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void removeBendRemovedListener(@Nonnull ChangeListener<ItemBinding> listener) {
    bendRemovedListeners = ArrayUtil.remove(bendRemovedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void addBendLocationListener(@Nonnull BendLocationListener listener) {
    // BendLocationListener.ListenerChain.of returns a null argument or a chain argument unchanged
    // and wraps any other listener.
    bendLocationListeners = ArrayUtil.add(bendLocationListeners, BendLocationListener.ListenerChain.of(listener));
  }

  @Override
  public void removeBendLocationListener(@Nonnull BendLocationListener listener) {
    bendLocationListeners = ArrayUtil.remove(bendLocationListeners, BendLocationListener.ListenerChain.of(listener));
  }

  @Override
  public void addBendTagListener(@Nonnull ChangeListener<RequestOptions<GraphNode, Object>> listener) {
    bendTagListeners = ArrayUtil.add(bendTagListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void removeBendTagListener(@Nonnull ChangeListener<RequestOptions<GraphNode, Object>> listener) {
    bendTagListeners = ArrayUtil.remove(bendTagListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void addLabelAddedListener(@Nonnull ChangeListener<ItemEvent<Binding>> listener) {
    labelAddedListeners = ArrayUtil.add(labelAddedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void removeLabelAddedListener(@Nonnull ChangeListener<ItemEvent<Binding>> listener) {
    labelAddedListeners = ArrayUtil.remove(labelAddedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void addLabelRemovedListener(@Nonnull ChangeListener<TypedEntry> listener) {
    labelRemovedListeners = ArrayUtil.add(labelRemovedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void removeLabelRemovedListener(@Nonnull ChangeListener<TypedEntry> listener) {
    labelRemovedListeners = ArrayUtil.remove(labelRemovedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void addLabelStyleListener(@Nonnull ChangeListener<RequestOptions<Binding, NodeView>> listener) {
    labelStyleListeners = ArrayUtil.add(labelStyleListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void removeLabelStyleListener(@Nonnull ChangeListener<RequestOptions<Binding, NodeView>> listener) {
    labelStyleListeners = ArrayUtil.remove(labelStyleListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void addLabelPreferredSizeListener(@Nonnull ChangeListener<RequestOptions<Binding, SizeD>> listener) {
    labelPreferredSizeListeners = ArrayUtil.add(labelPreferredSizeListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void removeLabelPreferredSizeListener(@Nonnull ChangeListener<RequestOptions<Binding, SizeD>> listener) {
    labelPreferredSizeListeners = ArrayUtil.remove(labelPreferredSizeListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void addLabelTextListener(@Nonnull ChangeListener<RequestOptions<Binding, String>> listener) {
    labelTextListeners = ArrayUtil.add(labelTextListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void removeLabelTextListener(@Nonnull ChangeListener<RequestOptions<Binding, String>> listener) {
    labelTextListeners = ArrayUtil.remove(labelTextListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void addLabelModelParameterListener(@Nonnull ChangeListener<RequestOptions<Binding, Appearance>> listener) {
    labelModelParameterListeners = ArrayUtil.add(labelModelParameterListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void removeLabelModelParameterListener(@Nonnull ChangeListener<RequestOptions<Binding, Appearance>> listener) {
    labelModelParameterListeners = ArrayUtil.remove(labelModelParameterListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void addLabelTagListener(@Nonnull ChangeListener<RequestOptions<Binding, Object>> listener) {
    labelTagListeners = ArrayUtil.add(labelTagListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void removeLabelTagListener(@Nonnull ChangeListener<RequestOptions<Binding, Object>> listener) {
    labelTagListeners = ArrayUtil.remove(labelTagListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void addPortAddedListener(@Nonnull ChangeListener<ItemEvent<Endpoint2>> listener) {
    portAddedListeners = ArrayUtil.add(portAddedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void removePortAddedListener(@Nonnull ChangeListener<ItemEvent<Endpoint2>> listener) {
    portAddedListeners = ArrayUtil.remove(portAddedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void addPortRemovedListener(@Nonnull ChangeListener<PortEvent> listener) {
    portRemovedListeners = ArrayUtil.add(portRemovedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void removePortRemovedListener(@Nonnull ChangeListener<PortEvent> listener) {
    portRemovedListeners = ArrayUtil.remove(portRemovedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void addPortStyleListener(@Nonnull ChangeListener<RequestOptions<Endpoint2, ShapeHolder>> listener) {
    portStyleListeners = ArrayUtil.add(portStyleListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void removePortStyleListener(@Nonnull ChangeListener<RequestOptions<Endpoint2, ShapeHolder>> listener) {
    portStyleListeners = ArrayUtil.remove(portStyleListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void addPortLocationModelParameterListener(@Nonnull ChangeListener<RequestOptions<Endpoint2, Overlay>> listener) {
    portLocationModelParameterListeners = ArrayUtil.add(portLocationModelParameterListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void removePortLocationModelParameterListener(@Nonnull ChangeListener<RequestOptions<Endpoint2, Overlay>> listener) {
    portLocationModelParameterListeners = ArrayUtil.remove(portLocationModelParameterListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void addPortTagListener(@Nonnull ChangeListener<RequestOptions<Endpoint2, Object>> listener) {
    portTagListeners = ArrayUtil.add(portTagListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void removePortTagListener(@Nonnull ChangeListener<RequestOptions<Endpoint2, Object>> listener) {
    portTagListeners = ArrayUtil.remove(portTagListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void addDisplaysInvalidatedListener(@Nonnull ChangeListener<EventArgs> listener) {
    displaysInvalidatedListeners = ArrayUtil.add(displaysInvalidatedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void removeDisplaysInvalidatedListener(@Nonnull ChangeListener<EventArgs> listener) {
    displaysInvalidatedListeners = ArrayUtil.remove(displaysInvalidatedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void addParentChangedListener(@Nonnull ChangeListener<GraphEvent> listener) {
    parentChangedListeners = ArrayUtil.add(parentChangedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void removeParentChangedListener(@Nonnull ChangeListener<GraphEvent> listener) {
    parentChangedListeners = ArrayUtil.remove(parentChangedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void addIsGroupNodeChangedListener(@Nonnull ChangeListener<GraphEvent> listener) {
    isGroupNodeChangedListeners = ArrayUtil.add(isGroupNodeChangedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Override
  public void removeIsGroupNodeChangedListener(@Nonnull ChangeListener<GraphEvent> listener) {
    isGroupNodeChangedListeners = ArrayUtil.remove(isGroupNodeChangedListeners, ChangeListener.ListenerChain.of(listener));
  }

  //endregion

  //region Lookups of stand-alone items

  /**
   * Resolver for the lookups of stand-alone items (labels, ports, bends, nodes and edges that
   * belong to no graph): an item answers the types it implements itself.
   */
  private static final StyleDescriptor SELF_RESOLVER = new StyleDescriptor() {
    // An item resolves a type only when it is an instance of that type; for example, asked for
    // Object any item answers itself, and asked for a type it does not implement it answers null.
    @Override
    public Object resolve(Object item, Class type) {
      return type.isInstance(item) ? item : null;
    }
  };

  /**
   * Each of the five factories returns the same shared resolver instance, so items set up through
   * any of them resolve alike.
   */
  static StyleDescriptor resolver() {
    return SELF_RESOLVER;
  }

  static StyleDescriptor endpointResolver() {
    return SELF_RESOLVER;
  }

  static StyleDescriptor defaultDescriptor() {
    return SELF_RESOLVER;
  }

  static StyleDescriptor create() {
    return SELF_RESOLVER;
  }

  static StyleDescriptor defaultContext() {
    return SELF_RESOLVER;
  }

  //endregion
}
