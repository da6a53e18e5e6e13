package app.view;

import app.binding.Binding;
import app.binding.Component2;
import app.binding.DefaultGraphContext;
import app.binding.EditableItem;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.binding.Node2;
import app.geometry.Bounds;
import app.geometry.Insets;
import app.geometry.Point;
import app.util.ChangeListener;
import app.util.EventArgs;
import app.util.ItemEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The graph control: a {@link Canvas} that shows a model graph. Each edge, node, port and label
 * gets a canvas object in the content group (edges at the bottom, labels on top), painted by the
 * renderer of its style, and the control keeps these objects in step with the graph.
 */
public class CanvasLike extends Canvas implements PointLocator, RenderState
{
  private Graph graph;
  private ElementModel elementModel;
  private final CanvasObjectGroup edgeGroup;
  private final CanvasObjectGroup nodeGroup;
  private final CanvasObjectGroup portGroup;
  private final CanvasObjectGroup labelGroup;
  private final Map<Object, CanvasObject> installed = new HashMap<>();
  private final List<ChangeListener<ItemEvent<Graph>>> graphListeners = new ArrayList<>();
  /**
   * One listener for all nine graph events. Any change rescans the whole graph.
   */
  private final ChangeListener<EventArgs> itemsChanged = (sender, args) -> updateItems();
  private final FocusManager<EditableItem> focusModel = new FocusManager<>();
  private final HighlightIndicatorManager<EditableItem> highlightManager = new HighlightIndicatorManager<>();
  private boolean autoUpdateContentBounds = true;

  /**
   * Creates the control with a new, empty graph.
   */
  public CanvasLike()
  {
    this(new DefaultGraphContext());
  }

  public CanvasLike(@Nonnull Graph graph)
  {
    CanvasObjectGroup content = getContentGroup();
    // Groups are added in paint order: edges lie below nodes, nodes below ports, and ports below
    // labels.
    edgeGroup = content.addGroup();
    nodeGroup = content.addGroup();
    portGroup = content.addGroup();
    labelGroup = content.addGroup();
    // The managers are attached before setGraph, which clears the focus.
    focusModel.attach(this);
    highlightManager.attach(this);
    setGraph(graph);
  }

  @Nonnull
  public final Graph getGraph()
  {
    return graph;
  }

  /**
   * Shows the given graph: the objects of the old graph go, the new graph's items get theirs, a
   * new selection is made for it and the graph listeners are told.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public final void setGraph(@Nonnull Graph value)
  {
    // Checked explicitly, because @Nonnull is not enforced at run time.
    if (value == null) throw new IllegalArgumentException("graph must not be null");
    // The same graph again reinstalls nothing and tells no listener.
    if (value == graph) return;
    Graph old = graph;
    if (old != null)
    {
      // The same listener instance that was added must be removed. Otherwise the old graph keeps
      // updating this control.
      ChangeListener l = itemsChanged;
      old.removeNodeCreatedListener(l);
      old.removeNodeRemovedListener(l);
      old.removeEdgeCreatedListener(l);
      old.removeEdgeRemovedListener(l);
      old.removeLabelAddedListener(l);
      old.removeLabelRemovedListener(l);
      old.removePortAddedListener(l);
      old.removePortRemovedListener(l);
      old.removeDisplaysInvalidatedListener(l);
    }
    // Every object goes, even for items the new graph shares, so all are installed afresh.
    for (CanvasObject item : installed.values())
    {
      item.removeFromTree();
    }
    installed.clear();
    graph = value;
    ChangeListener l = itemsChanged;
    value.addNodeCreatedListener(l);
    value.addNodeRemovedListener(l);
    value.addEdgeCreatedListener(l);
    value.addEdgeRemovedListener(l);
    value.addLabelAddedListener(l);
    value.addLabelRemovedListener(l);
    value.addPortAddedListener(l);
    value.addPortRemovedListener(l);
    value.addDisplaysInvalidatedListener(l);
    // A new selection replaces any model set through setElementModel.
    elementModel = new SelectionBinder(value);
    focusModel.setFocusedItem(null);
    updateItems();
    ItemEvent<Graph> event = new ItemEvent<>(value);
    // Iterates a copy, so a listener may add or remove listeners while it is told.
    for (ChangeListener<ItemEvent<Graph>> listener : new ArrayList<>(graphListeners))
    {
      listener.onChanged(this, event);
    }
  }

  /**
   * The selection of the graph's items.
   */
  @Nonnull
  public final ElementModel getElementModel()
  {
    return elementModel;
  }

  public final void setElementModel(@Nonnull ElementModel value)
  {
    elementModel = value;
    // Only repaints. The next setGraph replaces this model.
    repaint();
  }

  /**
   * The focus of the graph's items: the focused item and its indicator.
   */
  @Nonnull
  public final FocusManager<EditableItem> getFocusModel()
  {
    return focusModel;
  }

  /**
   * The highlighted items (getSelectionModel(), an ItemModel: contains, setSelected) and their
   * highlight indicators.
   */
  @Nonnull
  public final HighlightIndicatorManager<EditableItem> getHighlightIndicatorManager()
  {
    return highlightManager;
  }

  /**
   * Also finds the graph, the selection, the focus and the highlight managers of the control.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <TLookup> TLookup lookup(@Nonnull Class<TLookup> type)
  {
    if (type == Graph.class) return (TLookup) graph;
    // Only exact type matches are answered here; subtypes and supertypes go to super.
    if (type == ElementModel.class) return (TLookup) elementModel;
    if (type == FocusManager.class) return (TLookup) focusModel;
    if (type == HighlightIndicatorManager.class) return (TLookup) highlightManager;
    return super.lookup(type);
  }

  /**
   * The shown graph items hit at the given world location, topmost first.
   */
  @Override
  @Nonnull
  public final Iterable<EditableItem> locate(@Nonnull Point location)
  {
    List<EditableItem> result = new ArrayList<>();
    for (CanvasObject object : hitObjectsAt(location))
    {
      Object item = object.getData();
      // Only the object currently installed for its item counts. Other objects that carry an item
      // as data are skipped.
      if (item instanceof EditableItem && installed.get(item) == object)
      {
        result.add((EditableItem) item);
      }
    }
    return result;
  }

  /**
   * The graph items that have a canvas object in this control.
   */
  @Override
  @Nonnull
  @SuppressWarnings({"unchecked", "rawtypes"})
  public final Collection<EditableItem> getItems()
  {
    // A live read-only view of the keys, not a copy; it changes with later updates.
    return Collections.unmodifiableSet((Set) installed.keySet());
  }

  /**
   * Draws the child's canvas object in front of its new parent's, where it stands behind it; the
   * root (a null parent) needs no change.
   */
  @Override
  public final void reparent(@Nonnull Node2 child, @Nullable Node2 parent)
  {
    CanvasObject childObject = installed.get(child);
    CanvasObject parentObject = parent != null ? installed.get(parent) : null;
    // If either item has no object, the order stays as it is.
    if (childObject == null || parentObject == null) return;
    // Any position after the parent already draws in front of it, so the child keeps its place.
    for (CanvasObject next = parentObject.getNext(); next != null; next = next.getNext())
    {
      if (next == childObject) return;
    }
    childObject.insertAfter(parentObject);
  }

  public final void addGraphListener(@Nonnull ChangeListener<ItemEvent<Graph>> listener)
  {
    graphListeners.add(listener);
  }

  public final void removeGraphListener(@Nonnull ChangeListener<ItemEvent<Graph>> listener)
  {
    graphListeners.remove(listener);
  }

  /**
   * The canvas object that shows the given graph item, or null.
   */
  @Nullable
  public final CanvasObject getCanvasObject(@Nonnull Object item)
  {
    return installed.get(item);
  }

  /**
   * Adds canvas objects for new items, removes those of removed items, and makes the content
   * bounds cover the nodes.
   */
  public final void updateItems()
  {
    Set<Object> present = new HashSet<>();
    // Each item found is recorded in present. Anything installed but not recorded is removed
    // below.
    for (Component2 edge : graph.getEdges())
    {
      install(edge, edgeGroup, present);
    }
    for (Node2 node : graph.getNodes())
    {
      install(node, nodeGroup, present);
    }
    for (Endpoint2 port : graph.getPorts())
    {
      install(port, portGroup, present);
    }
    for (Binding label : graph.getLabels())
    {
      install(label, labelGroup, present);
    }
    // An object leaves the tree before its entry is dropped, so no object is left painting without
    // an entry.
    installed.entrySet().removeIf(entry -> {
      if (present.contains(entry.getKey())) return false;
      entry.getValue().removeFromTree();
      return true;
    });
    if (autoUpdateContentBounds)
    {
      updateContentBounds();
    }
    repaint();
  }

  /**
   * Whether the content bounds follow the graph's items whenever they change (the default).
   */
  public final boolean isAutoUpdateContentBounds()
  {
    return autoUpdateContentBounds;
  }

  public final void setAutoUpdateContentBounds(boolean value)
  {
    autoUpdateContentBounds = value;
  }

  private void install(@Nonnull Object item, @Nonnull CanvasObjectGroup group, @Nonnull Set<Object> present)
  {
    present.add(item);
    // Existing objects are kept, so an item gets one object however often updateItems runs.
    if (!installed.containsKey(item))
    {
      installed.put(item, group.addObject(item, GraphItemDescriptor.INSTANCE));
    }
  }

  /**
   * Sets the content bounds to the union of the bounds of all shown items.
   */
  public final void updateContentBounds()
  {
    updateContentBounds(new Insets());
  }

  /**
   * Sets the content bounds to the union of the bounds of all shown items, widened by the margins.
   */
  public final void updateContentBounds(@Nonnull Insets margins)
  {
    Bounds bounds = Bounds.EMPTY;
    RenderContext context = createRenderContext();
    for (Map.Entry<Object, CanvasObject> entry : installed.entrySet())
    {
      // Measured by item through the shared descriptor. Invalid and empty bounds are skipped.
      Bounds b = GraphItemDescriptor.INSTANCE.createGradient(entry.getKey()).resolve(context);
      if (b.isValid() && !b.isEmpty())
      {
        // The first usable bounds replace EMPTY instead of joining a union with it.
        bounds = bounds.isEmpty() ? b : Bounds.unionOf(bounds, b);
      }
    }
    // When nothing has bounds, the result is a zero-size rectangle at the origin, without margins.
    setContentBounds(bounds.isEmpty() ? new Bounds(0, 0, 0, 0) : bounds.outset(margins));
  }
}
