package app.binding;

import app.util.Errors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The folding manager: owns the master graph, knows the editor contexts (views) that show it, and
 * keeps the expanded state of the master's group nodes, which the views read when they show a
 * group node expanded or collapsed. A graph's {@link GraphEditorContext#getUndoEngine()} returns it.
 */
public class Delegate {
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

  /**
   * A manager over a new default graph.
   */
  public Delegate() {
    this(new DefaultGraphContext());
  }

  public Delegate(@Nonnull Graph graph) {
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
    if (!contexts.contains(context)) contexts.add(context);
  }

  public final void unregister(@Nonnull GraphEditorContext context) {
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
   * Records a master node created through a view: its expanded state is taken from the expanded
   * predicate (expanded when there is none), unless a state was set before.
   */
  public void recordCreated(@Nonnull Node2 masterNode) {
    if (masterNode == null) throw Errors.nullNamed("masterNode");
    if (!graph.containsItem((EditableItem) masterNode))
      throw Errors.invalidArgument("The node is not in the master graph.", "masterNode");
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
    return expandedPredicate == null || expandedPredicate.test(masterNode);
  }

  public final void setExpanded(@Nonnull Node2 masterNode, boolean expanded) {
    if (masterNode == null) throw Errors.nullNamed("masterNode");
    expandedStates.put(masterNode, expanded);
  }

  /**
   * Reverses an edge of a view in the master graph: the view edge's master edge, or, for a view
   * edge that stands for several master edges, each of them. The views follow the master graph.
   */
  public static void removeEdge(@Nonnull GraphEditorContext context, @Nonnull Component2 edge) {
    Graph master = context.getUndoEngine().getGraph();
    Component2 masterEdge = context.getMasterItem(edge);
    if (masterEdge != null) {
      ControlFlags.removeEdgeWithBends(master, masterEdge);
      return;
    }
    List<Component2> related = new ArrayList<>();
    for (Component2 e : context.getRelatedEdges(edge)) related.add(e);
    for (Component2 e : related) {
      if (master.containsItem(e)) ControlFlags.removeEdgeWithBends(master, e);
    }
  }
}
