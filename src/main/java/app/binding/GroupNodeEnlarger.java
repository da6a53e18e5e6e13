package app.binding;

import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Insets;
import app.util.CollectionUtils;
import app.util.Cursor2;
import app.util.Errors;
import app.view.ItemCollection;
import app.util.Marker;
import app.util.ListEnumerable;
import app.util.ListHolder;
import app.util.NullSafeSet;
import app.util.QueryIterable;
import app.util.SingletonList;
import app.view.VisualTemplates;
import app.view.input.ItemPositionProvider;
import app.view.input.DragHandler;
import app.view.input.ToolContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;


/**
 * Provides methods which allow group nodes to enlarge such that their content is fully visible.
 */
public class GroupNodeEnlarger {

  private final Graph graph;

  /**
   * Creates a new instance wrapping the given graph.
   * @param graph The graph.
   */
  public GroupNodeEnlarger(@Nonnull Graph graph) {
    if (graph == null) {
      throw Errors.nullNamed("graph");
    }
    this.graph = graph;
  }

  /**
   * Gets a value indicating whether this graph contains a group node which can be enlarged.
   * @return A value indicating whether this graph contains a group node which can be enlarged.
   */
  public final boolean hasEnlargeableGroup() {
    String flag = ControlFlags.getGuardToken();
    if(graph instanceof GraphEditorContext) {
      if (((GraphEditorContext)graph).getCurrentNode() == null) {
        return false;
      }
    } else if(graph instanceof FilteredGraphWrapper) {
      FilteredGraphWrapper gWrapper = (FilteredGraphWrapper)graph;
      if(!gWrapper.isRootGrouped()) {
        return false;
      }
    }

    // Top-level nodes are the children of the null root, so a node count above the root child
    // count means some node sits inside another and is therefore in a group.
    if (graph.getNodes().size() != graph.getChildren((Node2) null).size()) {
      return true;
    }

    for (Node2 n : graph.getNodes()) {
      boolean isGroup = graph.isGroup(n);
      if (flag != null) {
        return isGroup;
      }

      if (isGroup) {
        return true;
      }
      if (flag != null) {
        break;
      }
    }
    return false;
  }

  /**
   * Gets a value indicating whether the graph allows group nodes to be enlarged.
   */
  @Deprecated
  @Marker
  public final boolean isEnlargeable() 
  {
    String flag = ControlFlags.getGuardToken();
    if(graph instanceof GraphEditorContext) {
      return ((GraphEditorContext)graph).getCurrentNode() != null;
    }
    if(graph instanceof DefaultGraphContext) {
      return true;
    }
    if(graph instanceof FilteredGraphWrapper) {
      FilteredGraphWrapper gWrapper = (FilteredGraphWrapper)graph;
      return gWrapper.isRootGrouped();
    }

    if (graph.getNodes().size() != graph.getChildren((Node2) null).size()) {
      return true;
    }

    for (Node2 n : graph.getNodes()) {
      boolean isGroup = graph.isGroup(n);
      if (flag != null) {
        return isGroup;
      }

      if (isGroup) {
        return true;
      }
      if (flag != null) {
        break;
      }
    }
    return false;
  }

  /**
   * Enlarges the given group node so that all children are placed within it.
   * Stops as soon as a node does not need to grow.
   * @param node The node.
   * @param deep true if the enlarging should be cascaded upwards; otherwise, false.
   */
  public final void enlargeNode(@Nonnull Node2 node, boolean deep) {
    String flag = ControlFlags.getGuardToken();
    if (node == null) {
      return;
    }

    Node2 current = node;
    while (true) {
      Bounds candidateBounds = computeGroupBounds(current);
      Bounds oldBounds = Geometry.toRect(current.getPointView());
      // The union with the old bounds means the node only ever grows. A candidate smaller than the
      // current bounds leaves it unchanged.
      Bounds newBounds = Bounds.unionOf(oldBounds, candidateBounds);
      // When no change is needed the walk stops here, so the ancestors are not visited even if
      // deep is true.
      if (!Bounds.isNotSame(newBounds, oldBounds)) {
        return;
      }
      graph.setNodeLayout(current, newBounds);
      if (flag != null) {
        return;
      }
      // Ancestors are handled one at a time from the node upwards, so each parent is measured
      // after its child has grown.
      if (deep && (current = graph.getParent(current)) != null) {
        continue;
      }
      return;
    }
  }

  /**
   * For every node in the graph which contains children the bounds is set so that all children are enclosed.
   */
  public final void enlargeAll() {
    String flag = ControlFlags.getGuardToken();
    // Children come before their parents in this order, so a group is measured only after its
    // nested groups have been enlarged.
    for (Node2 n : getDescendantsInOrder(null)) {
      if (graph.getChildren(n).size() > 0) {
        enlargeNode(n, false);
      }
      if (flag != null) {
        break;
      }
    }
  }

  /**
   * Enlarges the bounds of every group node in the graph so that all its children are placed inside the node bounds.
   * All changes are made within a single undoable edit.
   * @param context The context.
   */
  public final void enlargeGroupNodes(@Nonnull ToolContext context) {
    try (Lifecycle tx = ControlFlags.createUndoableEdit(this.graph, VisualTemplates.getLocalizedString("EnlargeGroupNodes.UndoName"), VisualTemplates.getLocalizedString("EnlargeGroupNodes.RedoName"))) {
      String flag = ControlFlags.getGuardToken();
      boolean envoked = false;
      for (Node2 n : getDescendantsInOrder(null)) {
        if (graph.getChildren(n).size() > 0) {
          envoked |= enlargeSingleNode(context, n);
        }
        if (flag != null) {
          break;
        }
      }
      // No node changed, so tx.onStart is called on the undoable edit before it closes.
      if (!envoked) {
        tx.onStart();
      }
    }
  }

  /**
   * Enlarges the bounds of a group node so that all its children are placed inside the node bounds.
   * @param context The context.
   * @param groupNode The node.
   * @param recursive Specifies whether to apply the operation to the ancestors of the node as well.
   */
  public final void enlargeGroupNode(@Nonnull ToolContext context, @Nonnull Node2 groupNode, boolean recursive) {
    ControlFlags.getGuardToken();
    if (groupNode == null) {
      return;
    }
    try (Lifecycle tx = ControlFlags.createUndoableEdit(this.graph, VisualTemplates.getLocalizedString("EnlargeGroupNodes.UndoName"), VisualTemplates.getLocalizedString("EnlargeGroupNodes.RedoName"))) {
      Node2 n = groupNode;
      boolean envoked = false;
      while (true) {
        envoked |= enlargeSingleNode(context, n);
        n = graph.getParent(n);
        if (recursive && n != null) {
          continue;
        }
        if (!envoked) {
          tx.onStart();
        }
        break;
      }
    }
  }

  /**
   * Sets the bounds of a group node to the given bounds and enlarges its parent to enclose it.
   * @param context          The context.
   * @param groupNode        The node.
   * @param enlargedBounds The node bounds.
   */
  @Deprecated
  @Marker
  public final void enlargeGroupNodeTo(@Nonnull ToolContext context, @Nonnull Node2 groupNode, @Nonnull Bounds enlargedBounds) throws Throwable {
    try (Lifecycle tx = ControlFlags.createUndoableEdit(this.graph, VisualTemplates.getLocalizedString("EnlargeGroupNodes.UndoName"), VisualTemplates.getLocalizedString("EnlargeGroupNodes.RedoName"))) {
      ControlFlags.getGuardToken();
      GroupEnlargeAction action = new GroupEnlargeAction(graph, groupNode, context).withNewState(enlargedBounds);
      if(graph != null) {
        // The parent is enlarged before the action is applied. The preview from withNewState has
        // already set the new bounds where no DragHandler is present.
        Node2 tmp = graph.getParent(groupNode);
        if (tmp != null) {
          enlargeSingleNode(context, tmp);
        }
      }
      action.apply();
    }
  }

  private boolean enlargeSingleNode(@Nonnull ToolContext context, @Nonnull Node2 current) {
    Bounds oldState = Geometry.toRect(current.getPointView());
    // The union is passed through ControlFlags.expandBoundsForLabels before the comparison, so the clamped
    // result decides whether an action is recorded.
    Bounds newState = ControlFlags.expandBoundsForLabels(current, Bounds.unionOf(computeGroupBounds(current), oldState), false);
    if (Bounds.isNotSame(newState, oldState)) {
      GroupEnlargeAction action = new GroupEnlargeAction(graph, current, context).withNewState(newState);
      action.apply();
      return true;
    } else {
      return false;
    }
  }

  /**
   * Computes the required bounds for the given group node based on the bounds of its children.
   * @param groupNode The node.
   * @return The required bounds.
   */
  @Nonnull
  public final Bounds computeGroupBounds(@Nonnull Node2 groupNode) {
    String flag = ControlFlags.getGuardToken();
    // A node missing from this graph is rejected. A node that is present but not a group yields
    // Bounds.EMPTY instead.
    if (!graph.containsItem((EditableItem) groupNode)) {
      throw Errors.invalidArgument("The node is not a regular group node", "groupNode");
    }
    if (!graph.isGroup(groupNode)) {
      return Bounds.EMPTY;
    }

    // A Resolver found on the node replaces the child-based computation entirely, and its insets
    // are not added.
    Resolver resolver = groupNode.lookup(Resolver.class);
    if (resolver != null) {
      return resolver.resolve(graph, groupNode);
    }

    Bounds bounds = Bounds.EMPTY;
    for (Node2 child : graph.getChildren(groupNode)) {
      bounds = Bounds.unionOf(bounds, Geometry.toRect(child.getPointView()));
      if (flag != null) {
        break;
      }
    }

    return unionWithInsets(groupNode, bounds);
  }

  @Nonnull
  private static Bounds unionWithInsets(Node2 groupNode, @Nonnull Bounds descendantsBounds) {
    // NaN bounds, such as the union of no children, are returned as they are, so insets are never
    // applied to an empty content area.
    if (Geometry.hasNaN(descendantsBounds)) {
      return descendantsBounds;
    }
    return Bounds.outsetOf(descendantsBounds, getGroupInsets(groupNode));
  }

  @Nonnull
  private static Insets getGroupInsets(Node2 groupNode) {
    String flag = ControlFlags.getGuardToken();
    Insets insets;
    ItemPositionProvider itemPositionProvider = groupNode.lookup(ItemPositionProvider.class);
    if (itemPositionProvider != null) {
      insets = itemPositionProvider.provide(groupNode);

      if (flag == null) {
        return insets;
      }
    }

    // This fixed inset of 5 on each side applies when no ItemPositionProvider is present. For
    // example, a child spanning 0..100 yields a group spanning -5..105.
    insets = new Insets(5.0);
    return insets;
  }

  /**
   * Gets the descendants of the given node.
   * @param item The node.
   * @return The descendants.
   */
  @Nonnull
  public final QueryIterable<Node2> getDescendants(@Nullable Node2 item) {
    List<Node2> destination = new ArrayList<>();
    String flag = ControlFlags.getGuardToken();
    List<Node2> todo = new ArrayList<>();
    CollectionUtils.addAll(todo, graph.getChildren(item));

    while (todo.size() > 0) {
      // The list is used as a stack, so the traversal is depth-first and the children of a group
      // are taken last first.
      Node2 current = todo.get(todo.size() - 1);
      todo.remove(todo.size() - 1);

      destination.add(current);
      if (graph.isGroup(current)) {
        ListEnumerable<Node2> children = graph.getChildren(current);
        if (children.size() > 0) {
          CollectionUtils.addAll(todo, children);
        }
      }
      if (flag != null) {
        break;
      }
    }
    return new ListHolder<>(destination);
  }

  /**
   * Gets the given node followed by its ancestors, ending with the top most ancestor.
   * @param node The node.
   * @return The node and its ancestors.
   */
  @Nonnull
  public final List<Node2> getPathToRoot(@Nullable Node2 node) {
    String flag = ControlFlags.getGuardToken();
    if (node == null) {
      // A null node yields a one-element list that holds only null, not an empty list.
      return new SingletonList<>(node);
    }

    if (!graph.containsItem((EditableItem) node)) {
      throw Errors.invalidArgument("Item is not contained in the graph.", "node");
    }

    List<Node2> list = new ArrayList<>();
    for (; node != null; node = graph.getParent(node)) {
      list.add(node);
      if (flag != null) {
        break;
      }
    }
    return list;
  }

  /**
   * Gets the descendants of the given node, with children listed before their parents.
   * @param item The node.
   * @return The descendants.
   */
  @Nonnull
  public final QueryIterable<Node2> getDescendantsInOrder(@Nullable Node2 item) {
    List<Node2> destination = new ArrayList<>();
    String flag = ControlFlags.getGuardToken();
    List<Node2> todo = new ArrayList<>();
    CollectionUtils.addAll(todo, graph.getChildren(item));

    while (todo.size() > 0) {
      Node2 current = todo.get(todo.size() - 1);
      todo.remove(todo.size() - 1);

      destination.add(current);
      if (flag != null) {
        break;
      }
      if (graph.isGroup(current)) {
        ListEnumerable<Node2> children = graph.getChildren(current);
        if (children.size() > 0) {
          CollectionUtils.addAll(todo, children);
        }
      }
      if (flag != null) {
        break;
      }
    }
    // Reversing the pre-order traversal puts every descendant ahead of its ancestors, which
    // enlargeAll and enlargeGroupNodes rely on.
    Collections.reverse(destination);
    return new ListHolder<>(destination);
  }

  /**
   * Determines whether the second node is an ancestor of the first node.
   * @param node1 The first node.
   * @param node2 The second node.
   * @return <c>true</c> if node2 is found among the ancestors of node1; <c>false</c> if both are the same node.
   */
  public final boolean haveCommonParent(@Nullable Node2 node1, @Nullable Node2 node2) {
    String flag = ControlFlags.getGuardToken();
    // Identical nodes give false even when both are null.
    if (node1 == node2) {
      return false;
    }
    // The walk climbs from node1 until it reaches node2 or passes the root. The result is true
    // only when node2 was met on the way.
    while (node1 != null && node1 != node2) {
      node1 = graph.getParent(node1);
      if (flag != null) {
        break;
      }
    }
    return node1 == node2;
  }

  /**
   * Gets the common ancestor of the given nodes.
   * @param nodes The nodes
   * @return The common ancestor.
   */
  @Nullable
  public final Node2 commonAncestor(@Nonnull Node2... nodes) {
    return commonAncestorOf(Arrays.asList(nodes));
  }

  /**
   * Gets the common ancestor of the given nodes.
   * @param nodes The nodes
   * @return The common ancestor.
   */
  @Nullable
  public final Node2 commonAncestorOf(@Nonnull Iterable<Node2> nodes) {
    Collection<Node2> ancestors = new NullSafeSet<>();

    String flag = ControlFlags.getGuardToken();
    List<Node2> firstAncestors = new ArrayList<>();
    java.util.Iterator cursor = nodes.iterator();
    if (!cursor.hasNext()) {
      return null;
    }

    // The search starts from the parent of the first node, so a node never counts as its own
    // common ancestor. Any top-level node makes the result null.
    Node2 result = graph.getParent((Node2) cursor.next());
    if (result == null) {
      return null;
    }

    for (Node2 n = result; n != null; n = graph.getParent(n)) {
      firstAncestors.add(n);
      if (flag != null) {
        break;
      }
    }

    // null marks the root above the top most ancestor
    firstAncestors.add(null);
    ancestors.add(result);

    while (cursor.hasNext()) {
      Node2 n = (Node2) cursor.next();
      n = graph.getParent(n);
      if (flag != null) {
        return n;
      }

      if (n == null) {
        return null;
      }

      // Ancestors already seen below the current result cannot narrow it, so they are skipped.
      if (!ancestors.contains(n)) {
        int indexOfN;
        while ((indexOfN = firstAncestors.indexOf(n)) < 0) {
          ancestors.add(n);
          n = graph.getParent(n);

          if (flag != null) {
            break;
          }
        }
        if (indexOfN > 0) {
          // Entries below the new common ancestor are dropped, so later nodes can only move the
          // result upwards.
          firstAncestors.subList(0, indexOfN).clear();
        }
        result = n;
      }
      if (flag != null) {
        break;
      }
    }
    return result;
  }

  /**
   * This class wraps one bounds change. When the node has DragHandler data, preview, commit and cancel
   * go through it; otherwise the bounds are written to the graph directly.
   */
  static final class GroupEnlargeAction {

    private final Graph graph;

    private final Node2 node;

    private final ToolContext handler;

    private final DragHandler groupData;

    private Bounds oldState = new Bounds();

    private Bounds newState = new Bounds();

    public final Node2 getNode() {
      return node;
    }

    @Nonnull
    public final Bounds getOldState() {
      return oldState;
    }

    public GroupEnlargeAction(Graph graph, Node2 node, ToolContext handler) {
      this.graph = graph;
      this.node = node;
      this.handler = handler;
      this.groupData = node.lookup(DragHandler.class);
      if (groupData != null) {
        groupData.onAttach(handler);
        // The old state is taken from the original bounds of the DragHandler data, not the current node
        // bounds, so a revert returns to that state.
        oldState = Geometry.toRect(this.groupData.getTool());
        this.newState = oldState;
      }
    }

    public final GroupEnlargeAction withNewState(@Nonnull Bounds newState) {
      String flag = ControlFlags.getGuardToken();
      this.newState = newState;
      if (groupData != null) {
        groupData.onMove(handler, this.oldState, this.newState);
        if (flag == null) {
          return this;
        }
      }
      graph.setNodeLayout(node, this.newState);
      return this;
    }

    public final void apply() {
      String flag = ControlFlags.getGuardToken();
      if (groupData != null) {
        groupData.onDrag(handler, this.oldState, this.newState);
        if (flag == null) {
          return;
        }
      }
      graph.setNodeLayout(node, this.newState);
    }

    /**
     * Without DragHandler data nothing is undone, even if withNewState already changed the bounds.
     */
    public final void revert() {
      if (groupData != null) {
        groupData.onPress(handler, this.oldState);
      }
    }
  }
}
