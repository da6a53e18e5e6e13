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
import app.util.ChangeListener;
import app.util.EventArgs;
import app.util.ItemEvent;
import app.util.ListEnumerable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The model graph: nodes ({@link Node2}), edges ({@link Component2}), ports ({@link Endpoint2}),
 * labels ({@link Binding}) and bends ({@link GraphNode}), their grouping hierarchy, the defaults
 * for new items, and the events fired when items are created, changed or removed.
 */
public interface Graph extends Lookup
{
  void invalidateDisplays();
  ListEnumerable<Node2> getNodes();
  ListEnumerable<Component2> getEdges();
  ListEnumerable<Binding> getLabels();
  ListEnumerable<Endpoint2> getPorts();
  NodeStyleProperties getEdgeDefaults();
  void setEdgeDefaults(NodeStyleProperties value);
  NodeProperties getNodeDefaults();
  void setNodeDefaults(NodeProperties value);
  Component2 createEdge(Endpoint2 sourcePort, Endpoint2 targetPort, FillStyle style, Object tag);
  Component2 createEdge(Node2 source, Node2 target, FillStyle style, Object tag);
  void removeItem(EditableItem component);
  void reconnectEdge(Component2 edge, Endpoint2 sourcePort, Endpoint2 targetPort);
  ListEnumerable<Component2> getEdgesAt(Endpoint2 port, @Nonnull EdgeDirection direction);
  ListEnumerable<Component2> getEdgesAt(Endpoint endpoint, @Nonnull EdgeDirection direction);
  void setNodeStyle(Node2 node, NodeStyle nodestyle);
  void setLabelStyle(Binding binding, NodeView style);
  void setEdgeStyle(Component2 edge, FillStyle style);
  void setPortStyle(Endpoint2 port, ShapeHolder style);
  boolean containsItem(EditableItem component);
  GraphNode createBend(Component2 edge, @Nonnull Point location, int index);
  Endpoint2 createPort(Endpoint portOwner, Overlay portLocation, ShapeHolder style, Object tag);
  Binding createLabel(ItemCollectionProvider owner, String text, Appearance model, NodeView style, @Nullable SizeD size, Object tag);
  void setLabelText(Binding binding, String text);
  void setNodeLocation(GraphNode bend, @Nonnull Point location);
  void setLabelPreferredSize(Binding label, @Nonnull SizeD size);
  void setLabelAppearance(Binding binding, Appearance model);
  void setPortLocationModelParameter(Endpoint2 port, Overlay param);
  void setNodeLayout(Node2 node, @Nonnull Bounds layout);
  FunctionUtils getFunctions();
  Node2 createNode(@Nonnull Bounds layout, NodeStyle style, Object tag);
  Node2 createChildNode(Node2 parent, @Nullable Bounds layout, NodeStyle style, Object tag);
  NodeProperties getGroupNodeDefaults();
  void setGroupNodeDefaults(NodeProperties value);
  void setParent(Node2 node, Node2 parent);
  Node2 createGroupNode(Node2 parent, @Nullable Bounds bounds, NodeStyle style, Object tag);
  ListEnumerable<Node2> getChildren(Node2 parent);
  Node2 getParent(Node2 node);
  boolean isGroup(Node2 parent);
  void setGroup(Node2 parent, boolean isGroup);
  <TLookup> TLookup lookup(Class<TLookup> service);
  void addGraphTagListener(@Nonnull ChangeListener<RequestOptions<Graph, Object>> listener);
  void removeGraphTagListener(@Nonnull ChangeListener<RequestOptions<Graph, Object>> listener);
  void addNodeCreatedListener(@Nonnull ChangeListener<ItemEvent<Node2>> listener);
  void removeNodeCreatedListener(@Nonnull ChangeListener<ItemEvent<Node2>> listener);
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
  void addDisplaysInvalidatedListener(@Nonnull ChangeListener<EventArgs> listener);
  void removeDisplaysInvalidatedListener(@Nonnull ChangeListener<EventArgs> listener);
  void addParentChangedListener(@Nonnull ChangeListener<GraphEvent> listener);
  void removeParentChangedListener(@Nonnull ChangeListener<GraphEvent> listener);
  void addIsGroupNodeChangedListener(@Nonnull ChangeListener<GraphEvent> listener);
  void removeIsGroupNodeChangedListener(@Nonnull ChangeListener<GraphEvent> listener);
  Object getTag();
  void setTag(Object value);

  //region convenience forms; a null style, parameter or layout stands for the graph's defaults

  default Node2 createNode(@Nonnull Bounds layout) {
    return createNode(layout, (NodeStyle) null, null);
  }

  default Node2 createNode(@Nonnull Bounds layout, @Nullable NodeStyle style) {
    return createNode(layout, style, null);
  }

  default Node2 createGroupNode(@Nullable Node2 parent) {
    return createGroupNode(parent, (Bounds) null, (NodeStyle) null, null);
  }

  default Node2 createGroupNode(@Nullable Node2 parent, @Nullable Bounds bounds) {
    return createGroupNode(parent, bounds, (NodeStyle) null, null);
  }

  default Node2 createChildNode(@Nullable Node2 parent, @Nullable Bounds layout) {
    return createChildNode(parent, layout, (NodeStyle) null, null);
  }

  default Component2 createEdge(@Nonnull Endpoint2 sourcePort, @Nonnull Endpoint2 targetPort) {
    return createEdge(sourcePort, targetPort, (FillStyle) null, null);
  }

  default Component2 createEdge(@Nonnull Endpoint2 sourcePort, @Nonnull Endpoint2 targetPort, @Nullable FillStyle style) {
    return createEdge(sourcePort, targetPort, style, null);
  }

  default Component2 createEdge(@Nonnull Node2 source, @Nonnull Node2 target) {
    return createEdge(source, target, (FillStyle) null, null);
  }

  default Component2 createEdge(@Nonnull Node2 source, @Nonnull Node2 target, @Nullable FillStyle style) {
    return createEdge(source, target, style, null);
  }

  default GraphNode createBend(@Nonnull Component2 edge, @Nonnull Point location) {
    return createBend(edge, location, -1);
  }

  default Endpoint2 createPort(@Nonnull Endpoint owner) {
    return createPort(owner, (Overlay) null, (ShapeHolder) null, null);
  }

  default Endpoint2 createPort(@Nonnull Endpoint owner, @Nullable Overlay locationParameter) {
    return createPort(owner, locationParameter, (ShapeHolder) null, null);
  }

  default Binding createLabel(@Nonnull ItemCollectionProvider owner, @Nonnull String text) {
    return createLabel(owner, text, (Appearance) null, (NodeView) null, (SizeD) null, null);
  }

  default Binding createLabel(@Nonnull ItemCollectionProvider owner, @Nonnull String text, @Nullable Appearance layoutParameter) {
    return createLabel(owner, text, layoutParameter, (NodeView) null, (SizeD) null, null);
  }

  default Binding createLabel(@Nonnull ItemCollectionProvider owner, @Nonnull String text, @Nullable Appearance layoutParameter, @Nullable NodeView style) {
    return createLabel(owner, text, layoutParameter, style, (SizeD) null, null);
  }

  //endregion
}
