package app.binding;

import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.Nonnull;

import app.geometry.Geometry;
import app.geometry.Point;
import app.graph.style.node.NodeStyle;
import app.util.Errors;
import app.util.ListUtils;
import app.util.Marker;
import app.util.NullSafeSet;
import app.util.Views;
import app.view.input.ToolContext;

/**
 Provides utility methods for editing node groups.
 */
@Deprecated
@Marker
public final class Bounds {
  private Bounds() {
  }

  /**
   Creates a {@link GroupNodeEnlarger} for the given canvas.

   @param canvas The canvas to wrap.
   @throws RuntimeException if <code>canvas</code> is {@code null}.
   */
  @Nonnull
  public static final GroupNodeEnlarger wrap(@Nonnull Graph canvas) {
    if (canvas == null) {
      throw Errors.nullNamed("graph");
    }

    return new GroupNodeEnlarger(canvas);
  }

  /**
   Sets the bounds of the given node based on its computed group bounds.

   @param canvas The canvas which contains the node.
   @param node The node whose bounds are updated.
   */
  public static final void updateGroupBounds(@Nonnull Graph canvas, @Nonnull Node2 node) {
    // The last argument is true only for a group node that has no child nodes.
    canvas.setNodeLayout(node, ControlFlags.expandBoundsForLabels(node, wrap(canvas).computeGroupBounds(node), canvas.isGroup(node) && canvas.getChildren(node).size() == 0));
  }


  @Deprecated
  @Nonnull
  @Marker
  public static final NodeStyle rootOf(@Nonnull Graph canvas) {
    return canvas.getGroupNodeDefaults().getStyle();
  }

  /**
   Moves the given nodes into the given parent. Nodes whose parent is among the given nodes keep their parent.

   @param canvas The canvas which is modified by this method.
   @param parent The new parent of the nodes.
   @param nodes The nodes to move.
   */
  public static final void reparentNodes(@Nonnull Graph canvas, @Nonnull Node2 parent, @Nonnull Iterable<Node2> nodes) {
    String token = ControlFlags.getGuardToken();
    if (parent == null) {
      throw Errors.nullNamed("parent");
    }

    // The parent must already be in the canvas, or an invalid-argument error is thrown.
    if (!canvas.containsItem((EditableItem)parent)) {
      throw Errors.invalidArgument("Parent not in hierarchy.", "parent");
    }

    // The nodes go into a set so each node's parent can be checked by lookup. A node whose parent
    // is among the nodes is skipped, so only the top-most selected nodes move and nested ones stay
    // under their selected parent.
    ArrayList list = ListUtils.toArrayList(nodes);
    NullSafeSet set = new NullSafeSet<>(list);
    ArrayList toReparent = new ArrayList<>(set.size());
    Iterator iterator = list.iterator();
    int contains;
    while (true) {
      if (iterator.hasNext()) {
        Node2 node = (Node2)iterator.next();
        contains = set.contains(canvas.getParent(node)) ? 1 : 0;
        if (token != null) {
          break;
        }

        if (contains == 0) {
          toReparent.add(node);
        }

        if (token == null) {
          continue;
        }
      }

      contains = toReparent.size();
      break;
    }

    if (contains > 0) {
      Iterator iterator1 = toReparent.iterator();

      do {
        if (!iterator1.hasNext()) {
          return;
        }

        canvas.setParent((Node2)iterator1.next(), parent);
      } while (token == null);
    }
  }

  /**
   Groups the given nodes.

   @param canvas The canvas which is modified by this method.
   @param nodes The nodes to group.
   @return The new group node.
   */
  @Nonnull
  public static final Node2 groupNodes(@Nonnull Graph canvas, @Nonnull Node2... nodes) {
    return groupNodes(canvas, Views.asList(nodes));
  }

  /**
   Groups the given nodes. Without nodes an empty group is created.

   @param canvas The canvas which is modified by this method.
   @param nodes The nodes to group.
   @return The new group node.
   */
  @Nonnull
  public static final Node2 groupNodes(@Nonnull Graph canvas, @Nonnull Iterable<Node2> nodes) {
    ArrayList list = ListUtils.toArrayList(nodes);
    // Empty input still creates a node, with null parent, bounds and style.
    if (list.size() == 0) {
      return canvas.createGroupNode((Node2)null, (app.geometry.Bounds)null, (NodeStyle)null, null);
    } else {
      // The group goes under the nodes' common ancestor, centered on that ancestor's frame, with
      // the parent node's rect as its size. Without an ancestor it is placed at the origin.
      Node2 ancestor = wrap(canvas).commonAncestorOf(list);
      Node2 group = canvas.createGroupNode(ancestor, ancestor == null
        ? new app.geometry.Bounds(Point.ORIGIN, canvas.getGroupNodeDefaults().getSize())
        : app.geometry.Bounds.fromCenter(Geometry.center(ancestor.getPointView()), canvas.getGroupNodeDefaults().getSize()), rootOf(canvas),
        null);
      // Reparenting must come before sizing, so that computeGroupBounds sees the moved children.
      reparentNodes(canvas, group, list);
      // If no node ended up in the group, its creation is recorded in the undo engine when an
      // editor context exists. Otherwise the group is fitted to its children.
      if (canvas.getChildren(group).size() == 0) {
        GraphEditorContext context = ControlFlags.getEditorContext(canvas);
        if (context != null) {
          Node2 copy = context.getMasterItem(group);
          context.getManager().recordCreated(copy);
        }

        return group;
      } else {
        canvas.setNodeLayout(group, wrap(canvas).computeGroupBounds(group));
        return group;
      }
    }
  }


  @Deprecated
  @Nonnull
  @Marker
  public static final app.geometry.Bounds rootBounds(@Nonnull Graph canvas) {
    return new app.geometry.Bounds(Point.ORIGIN, canvas.getGroupNodeDefaults().getSize());
  }

  /**
   Moves the node into the given parent and enlarges the parent if there is one.

   @param canvas The canvas which is modified by this method.
   @param context The context passed to the enlarger.
   @param node The node to move.
   @param parent The new parent, may be {@code null}.
   */
  @Deprecated
  @Marker
  public static final void enlargeGroup(Graph canvas, ToolContext context, Node2 node, Node2 parent) {
    String token = ControlFlags.getGuardToken();
    // Only a non-null parent is enlarged to fit the node; with a null parent the node is just
    // given a null parent.
    if (parent != null) {
      canvas.setParent(node, parent);
      wrap(canvas).enlargeGroupNode(context, parent, false);
      if (token == null) {
        return;
      }
    }

    canvas.setParent(node, parent);
  }
}
