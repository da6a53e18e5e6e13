/*
 * Base for input tools that work on a graph, a selection and a layer, each held as an override
 * field plus a flag. While a flag is set the getter returns the override; otherwise it asks the
 * current ToolContext's lookup or canvas first and falls back to the override. Setting graph or
 * selection sets its flag and disables the tool, and enabling the tool clears all three flags, so
 * context values win again. Static helpers pick the item or nodes a command acts on from an
 * explicit argument, the selection or the focused item.
 */
package app.view.input;

import java.util.ArrayList;
import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.DefaultGraphContext;
import app.binding.EditableItem;
import app.binding.Graph;
import app.binding.GraphEditorContext;
import app.binding.Lookup;
import app.binding.Node2;
import app.util.Errors;
import app.util.ListUtils;
import app.util.QueryIterable;
import app.util.SingleValueBase;
import app.util.Stream2;
import app.view.Canvas;
import app.view.CanvasLike;
import app.view.ElementModel;
import app.view.ItemModel;
import app.view.SelectionBinder;

abstract class AbstractTool
{

  /**
   * Fallback selection, and the value returned outright while selectionSet is true.
   */
  private ElementModel selectionOverride;

  private Graph graphOverride;

  private boolean selectable = true;

  private boolean graphSet;

  private boolean selectionSet;

  private boolean layerSet;

  private CanvasLike layer;

  private ToolContext context;

  private boolean enabled = true;

  private final Collection<ContextUtil> listeners = new ArrayList<>();

  protected AbstractTool()
  {
    this(new DefaultGraphContext());
    // Clearing the flags set by the chained constructors makes these defaults fallbacks only, so
    // the context's own graph and selection take precedence.
    selectionSet = false;
    graphSet = false;
  }

  protected AbstractTool(@Nonnull Graph graph)
  {
    this(new SelectionBinder(graph), graph);
    // The graph stays an explicit override, but the SelectionBinder built here is only a fallback.
    selectionSet = false;
  }

  protected AbstractTool(@Nonnull ElementModel selection, @Nonnull Graph graph)
  {
    if (graph == null)
      throw Errors.nullNamed("graph");
    if (selection == null)
      throw Errors.nullNamed("selection");
    selectionSet = true;
    graphSet = true;
    selectionOverride = selection;
    graphOverride = graph;
    // The initial context has no canvas and an empty lookup, so until setContext is called the
    // getters return the overrides.
    context = new BasicContext(null, null, Lookup.EMPTY);
  }

  public final boolean hasListener(ContextUtil listener)
  {
    return listeners.contains(listener);
  }

  protected final void addListener(ContextUtil value)
  {
    listeners.add(value);
  }

  public final boolean isSelectable()
  {
    return selectable;
  }

  public final void setSelectable(boolean value)
  {
    selectable = value;
  }

  public final boolean isEnabled()
  {
    return enabled;
  }

  public final void setEnabled(boolean value)
  {
    enabled = value;
    // Enabling drops every override flag; disabling leaves them as they are.
    if (value) {
      graphSet = false;
      selectionSet = false;
      layerSet = false;
    }
  }

  @Nonnull
  public final ToolContext getContext()
  {
    return context;
  }

  public final void setContext(@Nonnull ToolContext value)
  {
    if (context != value) {
      context = value;
      // Re-enabling an already enabled tool clears the override flags, so values come from the new
      // context.
      if (isEnabled()) {
        setEnabled(true);
      }
    }
  }

  @Nullable
  protected final Canvas getSelectionRoot()
  {
    return getContext().getCanvas();
  }

  public final void resetContext()
  {
    context = new BasicContext(null, null, Lookup.EMPTY);
  }

  @Nonnull
  public final ElementModel getSelection()
  {
    ElementModel b;
    // Example: after the no-argument constructor selectionSet is false, so a context whose lookup
    // holds an ElementModel supplies it; with an empty lookup the SelectionBinder fallback is
    // returned.
    return selectionSet ? selectionOverride : ((b = getContext().lookup(ElementModel.class)) != null) ? b : selectionOverride;
  }

  public final void setSelection(@Nonnull ElementModel value)
  {
    // Assigning the same instance again changes nothing, including the enabled state.
    if (value != selectionOverride) {
      setEnabled(false);
      selectionSet = true;
      selectionOverride = value;
    }
  }

  @Nonnull
  protected final ItemModel<EditableItem> getSelectionView()
  {
    return getSelection();
  }

  @Nonnull
  public final Graph getGraph()
  {
    Graph g;
    return graphSet ? graphOverride : ((g = getContext().lookup(Graph.class)) != null) ? g : graphOverride;
  }

  public final void setGraph(@Nonnull Graph value)
  {
    if (graphOverride != value) {
      setEnabled(false);
      graphSet = true;
      graphOverride = value;
    }
  }

  @Nullable
  public final CanvasLike getLayer()
  {
    Canvas v;
    // Without an explicit layer, the layer comes from the canvas only when the canvas is an
    // CanvasLike.
    return layerSet ? layer : ((v = getContext().getCanvas()) instanceof CanvasLike) ? ((CanvasLike)(v)) : null;
  }

  public final void setLayer(@Nullable CanvasLike value)
  {
    layer = value;
    layerSet = true;
    // Unlike setSelection and setGraph, the value is stored even when unchanged, and enabled is
    // written directly.
    enabled = false;
  }

  public final Iterable<ContextUtil> getListeners()
  {
    return listeners;
  }

  public void applyDragState(Object item, SnapResult state)
  {
    state.setCanExecute(false);
    state.setHandled(true);
  }

  public void applyHoverState(Object item, SnapEvent state)
  {
    state.setHandled(false);
  }

  @Nullable
  protected EditableItem findItem(Object item)
  {
    return AbstractTool.resolveItem(item, getSelectionView());
  }

  /**
   * An explicit item is used only if it is an EditableItem; any other non-null object yields null
   * without looking at the selection. With no item, the sole selected element is used, and a
   * selection of zero or several elements yields null.
   */
  @Nullable
  static final EditableItem resolveItem(Object item, ItemModel<EditableItem> sel)
  {
    if (item != null) {
      return ((item instanceof EditableItem) ? ((EditableItem)(item)) : null);
    }
    else {
      if (sel.getCount() == 1) {
        return Stream2.first(sel);
      }
    }
    return null;
  }

  @Nullable
  protected GraphEditorContext getStyle()
  {
    return getGraph().lookup(GraphEditorContext.class);
  }

  public void update()
  {
    // The content-rect command runs only with a canvas and only when it reports it can execute.
    if ((getContext().getCanvas() != null)
        && (ContextUtil.UPDATE_CONTENT_RECT.canExecute(null, getContext().getCanvas()))) {
      ContextUtil.UPDATE_CONTENT_RECT.execute(null, getContext().getCanvas());
    }
  }

  /**
   * Order of choice: the explicit handle if it is a Node2, else the first selected node, else the
   * layer's focused item if it is a Node2, which is considered only when simulation is true.
   */
  @Nullable
  static final Node2 resolveHandle(
    @Nullable Object handle,
    @Nullable ElementModel selection,
    @Nullable CanvasLike layer,
    boolean simulation)
  {
    if (handle != null) {
      return ((handle instanceof Node2) ? ((Node2)(handle)) : null);
    }
    else {
      if ((selection != null) && (selection.nodeSelection().getCount() > 0)) {
        return Stream2.first(selection.nodeSelection());
      }
      else {
        EditableItem element;
        return (layer != null) && (simulation) ?
           (((element = layer.getFocusModel().getFocusedItem()) instanceof Node2) ? ((Node2)(element)) : null) : null;
      }
    }
  }

  @Nonnull
  static final Iterable<Node2> resolveHandles(
    @Nullable Object handle,
    @Nullable ElementModel selection,
    @Nullable CanvasLike layer,
    boolean simulation,
    boolean dangling)
  {
    // When FeatureFlags.enabled() is false the loop over an Iterable handle stops after its first
    // element, so at most one node is returned.
    boolean strict;
    Iterable<Node2> collection = null;
    strict = FeatureFlags.enabled();
    if (handle != null) {
      if (handle instanceof Node2) {
        return new SingleValueBase<Node2>(((Node2)(handle)));
      }
      else {
        if (handle instanceof Iterable) {
          ArrayList<Node2> l = new ArrayList<>();
          collection = l;
          for (Object n : ((Iterable<?>)(handle))) {
            if (n instanceof Node2) {
              l.add(((Node2)(n)));
            }
            if (!strict) {
              break;
            }
          }
          return collection;
        }
      }
      // A non-null handle that is neither a Node2 nor an Iterable yields no nodes.
      return QueryIterable.EMPTY;
    }
    else {
      if ((selection != null) && (selection.nodeSelection().getCount() > 0)) {
        // With dangling set the selected nodes are copied into a new list; otherwise the
        // selection's own node collection is returned.
        if (dangling) {
          return ListUtils.toArrayList(selection.nodeSelection());
        }
        else {
          return selection.nodeSelection();
        }
      }
      else {
        if (simulation && (layer != null) && (layer.getFocusModel().getFocusedItem() instanceof Node2)) {
          return new SingleValueBase<Node2>(((Node2)(layer.getFocusModel().getFocusedItem())));
        }
        else {
          return QueryIterable.EMPTY;
        }
      }
    }
  }

}
