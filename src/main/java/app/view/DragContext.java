package app.view;

import app.binding.Binding;
import app.binding.Component2;
import app.binding.DefaultGraphContext;
import app.binding.EditableItem;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.binding.Node2;
import app.geometry.Point;
import app.util.ChangeListener;
import app.util.EventArgs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The preview of a drag onto a view: a small graph (the dragged items) whose items are shown in a
 * canvas object group of the view while the drag lasts. The drop modes fill the graph, move it
 * with the pointer and ask which preview items lie at a point.
 */
public class DragContext
{
  private final Canvas canvas;
  private final CanvasObjectGroup group;
  private final CanvasObjectGroup edgeGroup;
  private final CanvasObjectGroup nodeGroup;
  private final CanvasObjectGroup portGroup;
  private final CanvasObjectGroup labelGroup;
  private final Map<Object, CanvasObject> installed = new HashMap<>();
  /**
   * One listener instance serves every graph event and rebuilds all objects each time. The same
   * instance must be passed to remove as was passed to add.
   */
  private final ChangeListener<EventArgs> itemsChanged = (sender, args) -> updateItems();
  private DefaultGraphContext graphContext;

  /**
   * Creates the preview in the given group of the given view (edges at the bottom, labels on top).
   */
  public DragContext(@Nonnull Canvas canvas, @Nonnull CanvasObjectGroup previewGroup)
  {
    this.canvas = canvas;
    this.group = previewGroup;
    // This order of adding the groups puts edges at the bottom, then nodes, ports and labels on
    // top.
    edgeGroup = previewGroup.addGroup();
    nodeGroup = previewGroup.addGroup();
    portGroup = previewGroup.addGroup();
    labelGroup = previewGroup.addGroup();
  }

  @Nonnull
  public final Canvas getCanvas()
  {
    return canvas;
  }

  @Nonnull
  public final CanvasObjectGroup getGroup()
  {
    return group;
  }

  @Nullable
  public final DefaultGraphContext getGraphContext()
  {
    return graphContext;
  }

  /**
   * Sets the preview graph: the objects of the old one go, the new graph's items get theirs and
   * follow its changes.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public final void setGraphContext(@Nullable DefaultGraphContext value)
  {
    // The same context means nothing to rewire and no rebuild.
    if (value == graphContext) return;
    // The raw type lets the single listener register for events with different argument types.
    ChangeListener l = itemsChanged;
    if (graphContext != null)
    {
      graphContext.removeNodeCreatedListener(l);
      graphContext.removeNodeRemovedListener(l);
      graphContext.removeEdgeCreatedListener(l);
      graphContext.removeEdgeRemovedListener(l);
      graphContext.removeLabelAddedListener(l);
      graphContext.removeLabelRemovedListener(l);
      graphContext.removePortAddedListener(l);
      graphContext.removePortRemovedListener(l);
      graphContext.removeDisplaysInvalidatedListener(l);
    }
    graphContext = value;
    if (value != null)
    {
      value.addNodeCreatedListener(l);
      value.addNodeRemovedListener(l);
      value.addEdgeCreatedListener(l);
      value.addEdgeRemovedListener(l);
      value.addLabelAddedListener(l);
      value.addLabelRemovedListener(l);
      value.addPortAddedListener(l);
      value.addPortRemovedListener(l);
      value.addDisplaysInvalidatedListener(l);
    }
    // This also runs when value is null, so the old graph's objects leave the view.
    updateItems();
  }

  /** The preview graph, or null before a graph context was set. */
  @Nullable
  public final Graph getGraph()
  {
    return graphContext;
  }

  /**
   * The preview items whose objects the view hits at the given world point, topmost first.
   */
  @Nonnull
  public final Iterable<EditableItem> getItemsAt(@Nonnull Point location)
  {
    List<EditableItem> result = new ArrayList<>();
    for (CanvasObject object : canvas.hitObjectsAt(location))
    {
      Object item = object.getData();
      // Only the object this preview installed for the item counts. Other objects in the view that
      // carry the same item are skipped.
      if (item instanceof EditableItem && installed.get(item) == object)
      {
        result.add((EditableItem) item);
      }
    }
    return result;
  }

  /**
   * Adds canvas objects for new preview items and removes those of removed items.
   */
  public final void updateItems()
  {
    // Every item still in the graph is marked. Objects of unmarked items then leave both the tree
    // and the map.
    Set<Object> present = new HashSet<>();
    Graph graph = graphContext;
    if (graph != null)
    {
      for (Component2 edge : graph.getEdges()) install(edge, edgeGroup, present);
      for (Node2 node : graph.getNodes()) install(node, nodeGroup, present);
      for (Endpoint2 port : graph.getPorts()) install(port, portGroup, present);
      for (Binding label : graph.getLabels()) install(label, labelGroup, present);
    }
    installed.entrySet().removeIf(entry -> {
      if (present.contains(entry.getKey())) return false;
      entry.getValue().removeFromTree();
      return true;
    });
    // Repaints after every update, even when nothing changed.
    canvas.repaint();
  }

  private void install(@Nonnull Object item, @Nonnull CanvasObjectGroup target, @Nonnull Set<Object> present)
  {
    present.add(item);
    // An item that already has an object keeps it. It is not moved to another group and does not
    // get a second object.
    if (!installed.containsKey(item))
    {
      installed.put(item, target.addObject(item, GraphItemDescriptor.INSTANCE));
    }
  }
}
