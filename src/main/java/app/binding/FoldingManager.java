package app.binding;

import app.diagram.ports.location.Overlay;
import app.geometry.Point;
import app.geometry.SizeD;
import app.graph.labels.Appearance;
import app.graph.style.node.NodeView;
import app.graph.style.node.ShapeHolder;
import app.util.Errors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The folding manager: owns the master graph, knows the editor contexts (views) that show it, and
 * keeps the expanded state of the master's group nodes, which the views read when they show a
 * group node expanded or collapsed, and the states collapsed items are shown with: a node state
 * ({@link NodeViewState}) for each collapsed master group node and edge states ({@link ViewState})
 * for master edges between collapsed nodes. Changes to the labels and ports of these states are
 * routed here by key and applied to the state they address. A graph's
 * {@link GraphEditorContext#getManager()} returns it.
 */
public class FoldingManager {
  @Nonnull
  private final Graph graph;
  private final List<GraphEditorContext> contexts = new ArrayList<>();
  /**
   * Expanded state of each master node recorded so far; weak, so removed nodes do not stay alive.
   */
  private final WeakHashMap<Node2, Boolean> expandedStates = new WeakHashMap<>();
  /**
   * Decides the initial expanded state of a node whose creation is recorded; null means expanded.
   */
  @Nullable
  private Predicate<Node2> expandedPredicate;
  private final Map<Node2, NodeViewState> nodeStates = new HashMap<>();
  /**
   * Per master edge there is one state per connection. LinkedHashMap keeps creation order, which
   * finishEdge follows.
   */
  private final Map<Component2, Map<ConnectionPair, ViewState>> edgeStates = new HashMap<>();
  @Nullable
  private PhaseProcessor phaseProcessor = new ElementStyler();
  @Nullable
  private EdgeRouter edgeRouter = new DefaultEdgeRouter();

  /**
   * A manager over a new default graph.
   */
  public FoldingManager() {
    this(new DefaultGraphContext());
  }

  public FoldingManager(@Nonnull Graph graph) {
    if (graph == null) throw Errors.nullNamed("graph");
    this.graph = graph;
  }

  /**
   * The master graph that holds every item, collapsed or not.
   */
  @Nonnull
  public final Graph getGraph() {
    return graph;
  }

  /**
   * The editor contexts registered with this manager, in the order of registration.
   */
  @Nonnull
  public final List<GraphEditorContext> getContexts() {
    return Collections.unmodifiableList(contexts);
  }

  /**
   * Registers a view of the master graph; a context is listed once.
   */
  public final void register(@Nonnull GraphEditorContext context) {
    if (context == null) throw Errors.nullNamed("context");
    // A second registration is ignored. The linear check keeps each context listed once.
    if (!contexts.contains(context)) contexts.add(context);
  }

  public final void unregister(@Nonnull GraphEditorContext context) {
    // Unregistering a context that is not listed does nothing.
    contexts.remove(context);
  }

  @Nullable
  public final Predicate<Node2> getExpandedPredicate() {
    return expandedPredicate;
  }

  public final void setExpandedPredicate(@Nullable Predicate<Node2> predicate) {
    this.expandedPredicate = predicate;
  }

  /**
   * The converter the views fill the state of a collapsed group node with.
   */
  @Nullable
  public final PhaseProcessor getPhaseProcessor() {
    return phaseProcessor;
  }

  public final void setPhaseProcessor(@Nullable PhaseProcessor processor) {
    this.phaseProcessor = processor;
  }

  /**
   * The converter the views build the edges between collapsed nodes with.
   */
  @Nullable
  public final EdgeRouter getEdgeRouter() {
    return edgeRouter;
  }

  public final void setEdgeRouter(@Nullable EdgeRouter router) {
    this.edgeRouter = router;
  }

  /**
   * Records a master node created through a view: its expanded state is taken from the expanded
   * predicate (expanded when there is none), unless a state was set before.
   */
  public void recordCreated(@Nonnull Node2 masterNode) {
    if (masterNode == null) throw Errors.nullNamed("masterNode");
    // Only nodes already in the master graph can be recorded.
    if (!graph.containsItem((EditableItem) masterNode))
      throw Errors.invalidArgument("The node is not in the master graph.", "masterNode");
    // An earlier setExpanded wins. Otherwise the predicate is read once here, so later predicate
    // changes do not affect recorded nodes.
    if (!expandedStates.containsKey(masterNode))
      expandedStates.put(masterNode, expandedPredicate == null || expandedPredicate.test(masterNode));
  }

  /**
   * Whether the master node is shown expanded; a node with no recorded state follows the expanded
   * predicate.
   */
  public final boolean isExpanded(@Nonnull Node2 masterNode) {
    Boolean state = expandedStates.get(masterNode);
    if (state != null) return state;
    // Unrecorded nodes ask the predicate on every call, so they follow predicate changes.
    return expandedPredicate == null || expandedPredicate.test(masterNode);
  }

  public final void setExpanded(@Nonnull Node2 masterNode, boolean expanded) {
    if (masterNode == null) throw Errors.nullNamed("masterNode");
    // Unlike recordCreated, this does not check that the node is in the master graph.
    expandedStates.put(masterNode, expanded);
  }

  /**
   * Whether a state was created for the master node.
   */
  public final boolean hasViewState(@Nonnull Node2 masterNode) {
    return nodeStates.containsKey(masterNode);
  }

  /**
   * The state the master node is shown with while collapsed, created from the node on first
   * request.
   */
  @Nonnull
  public final NodeViewState getViewState(@Nonnull Node2 masterNode) {
    if (masterNode == null) throw Errors.nullNamed("masterNode");
    // The state is created once per master node, and hasViewState stays false until this first
    // call.
    return nodeStates.computeIfAbsent(masterNode, n -> new NodeViewState(this, n));
  }

  /**
   * The edge states of the master edge, by the connection each stands for.
   */
  @Nonnull
  public final Iterable<Map.Entry<ConnectionPair, ViewState>> getEdgeStates(@Nonnull Component2 masterEdge) {
    Map<ConnectionPair, ViewState> states = edgeStates.get(masterEdge);
    // A copy is returned, so callers may create or replace states while iterating.
    return states == null ? Collections.<Map.Entry<ConnectionPair, ViewState>>emptyList()
        : new ArrayList<>(states.entrySet());
  }

  /**
   * Creates the state of the connection's master edge; an end given a master port stays bound to
   * it, a null end gets a port of its own. A state created before for the same connection is
   * replaced.
   */
  @Nonnull
  public final ViewState createEdgeState(@Nonnull ConnectionPair connection, @Nullable Endpoint2 sourcePort,
      @Nullable Endpoint2 targetPort) {
    if (connection == null) throw Errors.nullNamed("connection");
    ViewState state = new ViewState(this, connection, sourcePort, targetPort);
    // States are keyed by ConnectionPair equality, so an equal connection replaces the earlier
    // state.
    edgeStates.computeIfAbsent(connection.getEdge(), e -> new LinkedHashMap<>()).put(connection, state);
    return state;
  }

  /**
   * Shows a master node that has a state with that state in every context that shows it
   * collapsed: the folder node converter applies the state there. Used when the node was created
   * without the contexts being told.
   */
  public void finishNode(@Nonnull Node2 masterNode) {
    NodeViewState state = nodeStates.get(masterNode);
    if (state == null || phaseProcessor == null) return;
    // Iterating a copy lets the processor register or unregister contexts without breaking the
    // loop.
    for (GraphEditorContext context : new ArrayList<>(contexts)) {
      Node2 viewNode = context.getViewItem(masterNode);
      // Contexts that do not show the node, or show it expanded, are skipped.
      if (viewNode != null && !context.isExpanded(viewNode))
        phaseProcessor.apply(state, context, masterNode, viewNode);
    }
  }

  /**
   * Shows a master edge that has edge states with those states in every context that shows it:
   * the folding edge converter arranges the edge there from its state.
   */
  public void finishEdge(@Nonnull Component2 masterEdge) {
    Map<ConnectionPair, ViewState> states = edgeStates.get(masterEdge);
    if (states == null || edgeRouter == null) return;
    for (GraphEditorContext context : new ArrayList<>(contexts)) {
      Component2 viewEdge = context.getViewItem(masterEdge);
      if (viewEdge == null) continue;
      // Every state of the edge is arranged against the same view edge, each time with just this
      // master edge.
      for (ViewState state : new ArrayList<>(states.values()))
        edgeRouter.arrangeEdges(state, context, viewEdge, Collections.singletonList(masterEdge));
    }
  }

  // The edge state that stands for the reference, or null: the reference holds the state's
  // connection and master edge, which key the edge states.
  @Nullable
  ViewState stateOf(ItemRef ref) {
    Map<ConnectionPair, ViewState> states = edgeStates.get(ref.getEdge());
    // The reference's owner is the connection the state was stored under in createEdgeState.
    return states == null ? null : states.get(ref.getOwner());
  }

  // Moves the bend at the key's index of the edge state the key refers to.
  void setBendLocation(PortIndexKey key, Point location, boolean edit) {
    // The key must address an existing edge state; stateOf returns null otherwise. The edit flag
    // is not read.
    stateOf(key.port).setBendLocation(key.index, location);
  }

  // The label a key addresses: of a node state, an edge state, a master port or an edge state's end.
  private PropertyBinding labelOf(ContextKey key) {
    NodeViewState state = nodeStates.get(key.context);
    if (state == null) throw Errors.invalidArgument("No state for the node.", "key");
    return state.actions().getAt(key.index);
  }

  private PropertyBinding labelOf(PortKey key) {
    ViewState state = stateOf(key.ref);
    if (state == null) throw Errors.invalidArgument("No state for the edge.", "key");
    return state.actions().getAt(key.index);
  }

  private Binding labelOf(Endpoint2 port, int index) {
    return port.getItems().getAt(index);
  }

  private PortHandle portOf(EditorKey key) {
    ViewState state = stateOf(key.getPort());
    if (state == null) throw Errors.invalidArgument("No state for the edge.", "key");
    // The flag is true for the edge's head end, as set in EditorHost.portKeyFor.
    return key.isFlag() ? state.getStart() : state.getEnd();
  }

  private PropertyBinding labelOf(EditorKey key, int index) {
    return portOf(key).actions().getAt(index);
  }

  // The mementos UndoableEditSupport records a view item's state by: the bounds of a collapsed
  // node, the location parameter of its port, an end and a bend of an edge state. An edge state
  // and the labels of the states have none (null), so their changes are not recorded.
  ValueMapper nodeProvider(Node2 masterNode) { return new EntityAccessor(this); }
  ValueMapper portProvider(Endpoint2 masterPort) { return new NodeAccessor(this); }
  ValueMapper edgePortProvider(EditorKey key) { return new ItemValueAccessor(this); }
  ValueMapper bendProvider(PortIndexKey key) { return new ValueBinding(this); }
  ValueMapper edgeProvider(ItemRef ref) { return null; }
  ValueMapper nodeLabelProvider(ContextKey key) { return null; }
  ValueMapper edgeLabelProvider(PortKey key) { return null; }
  ValueMapper portLabelProvider(Binding label, Endpoint2 masterPort) { return null; }

  // Label changes of the states, addressed by key. The flag tells that the change comes from an
  // edit of the state; every change is applied at once.
  void apply(ContextKey key, NodeView value, boolean edit) { labelOf(key).storeFallbackRef(value); }
  void apply(ContextKey key, SizeD value, boolean edit) { labelOf(key).storeHandle(value); }
  void apply(ContextKey key, String value, boolean edit) { labelOf(key).storeLabel(value); }
  void apply(ContextKey key, Appearance value, boolean edit) { labelOf(key).storeValueType(value); }
  void apply(ContextKey key, Object value, boolean edit) { labelOf(key).storeValue(value); }

  void apply(PortKey key, NodeView value, boolean edit) { labelOf(key).storeFallbackRef(value); }
  void apply(PortKey key, SizeD value, boolean edit) { labelOf(key).storeHandle(value); }
  void apply(PortKey key, String value, boolean edit) { labelOf(key).storeLabel(value); }
  void apply(PortKey key, Appearance value, boolean edit) { labelOf(key).storeValueType(value); }
  void apply(PortKey key, Object value, boolean edit) { labelOf(key).storeValue(value); }

  /**
   * Labels of master ports are changed through the master graph rather than stored on a state.
   * Only the value is set on the label directly.
   */
  void apply(Endpoint2 port, int index, NodeView value, boolean edit) { graph.setLabelStyle(labelOf(port, index), value); }
  void apply(Endpoint2 port, int index, SizeD value, boolean edit) { graph.setLabelPreferredSize(labelOf(port, index), value); }
  void apply(Endpoint2 port, int index, String value, boolean edit) { graph.setLabelText(labelOf(port, index), value); }
  void apply(Endpoint2 port, int index, Appearance value, boolean edit) { graph.setLabelAppearance(labelOf(port, index), value); }
  void apply(Endpoint2 port, int index, Object value, boolean edit) { labelOf(port, index).setValue(value); }

  void apply(EditorKey key, int index, NodeView value, boolean edit) { labelOf(key, index).storeFallbackRef(value); }
  void apply(EditorKey key, int index, SizeD value, boolean edit) { labelOf(key, index).storeHandle(value); }
  void apply(EditorKey key, int index, String value, boolean edit) { labelOf(key, index).storeLabel(value); }
  void apply(EditorKey key, int index, Appearance value, boolean edit) { labelOf(key, index).storeValueType(value); }
  void apply(EditorKey key, int index, Object value, boolean edit) { labelOf(key, index).storeValue(value); }

  // Changes of an edge state's end (the port handle the key addresses).
  int insert(EditorKey key, NodeView style, String text, Appearance parameter, SizeD size, Object tag, boolean edit) {
    PortHandle port = portOf(key);
    port.addAction(text, parameter, style, size, tag);
    // This is the new label's index, provided addAction appends. With two labels before, it
    // returns 2.
    return port.actions().size() - 1;
  }

  /**
   * A primitive int argument selects this overload and removes a label. A boxed Integer selects
   * the tag overload.
   */
  void set(EditorKey key, int labelIndex, boolean edit) { portOf(key).removeAt(labelIndex); }
  void set(EditorKey key, Object tag, boolean edit) { portOf(key).storeValue(tag); }
  void set(EditorKey key, ShapeHolder style, boolean edit) { portOf(key).assignOwner(style); }
  void set(EditorKey key, Overlay parameter, boolean edit) { portOf(key).assignOwnerStyle(parameter); }

  // Puts an edge state's end back to a copy taken of it (PortHandle.clone): style, location
  // parameter and tag.
  void applyPortState(EditorKey key, PortHandle snapshot, boolean edit) {
    set(key, snapshot.getOwner(), edit);
    set(key, snapshot.getOwnerStyle(), edit);
    set(key, snapshot.getValue(), edit);
  }

  /**
   * Reverses an edge of a view in the master graph: the view edge's master edge, or, for a view
   * edge that stands for several master edges, each of them. The views follow the master graph.
   */
  public static void removeEdge(@Nonnull GraphEditorContext context, @Nonnull Component2 edge) {
    Graph master = context.getManager().getGraph();
    // A view edge with a master edge of its own removes just that edge and its bends.
    Component2 masterEdge = context.getMasterItem(edge);
    if (masterEdge != null) {
      ControlFlags.removeEdgeWithBends(master, masterEdge);
      return;
    }
    // The related edges are collected first because removing them changes the master graph.
    List<Component2> related = new ArrayList<>();
    for (Component2 e : context.getRelatedEdges(edge)) related.add(e);
    for (Component2 e : related) {
      // Edges no longer in the master graph are skipped, so an edge listed twice is removed once.
      if (master.containsItem(e)) ControlFlags.removeEdgeWithBends(master, e);
    }
  }
}
