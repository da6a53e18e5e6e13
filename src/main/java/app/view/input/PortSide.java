package app.view.input;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.Binding;
import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.EditableItem;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.binding.GraphElementType;
import app.binding.GraphNode;
import app.binding.GroupNodeEnlarger;
import app.binding.Node2;
import app.geometry.Bounds;
import app.geometry.Path;
import app.geometry.Point;
import app.view.Canvas;
import app.view.ElementModel;
import app.view.PointLocator;

/**
 * The graph viewer mode: it joins a click mode (a click selects the item under the pointer, or
 * clears the selection on empty ground), a marquee and a lasso selection mode (they select the
 * items inside the marquee or the lasso) and a move mode (a drag that starts on a selected item
 * moves the selected items through their handles) on the graph control. Only items of the
 * selectable kinds are selected and only items of the draggable kinds are moved; group nodes
 * follow the group options as well. With the multi-selection condition met (CTRL held) a click
 * toggles the item and a marquee or lasso adds to the selection.
 */
public class PortSide extends FeatureFlags {

  private GraphElementType selectableTypes = GraphElementType.ALL;

  private GraphElementType draggableTypes = GraphElementType.ALL;

  private final InputState2 multiSelection = InputState2.doubleClick;

  @Nullable
  private GroupKind options;

  /**
   * The selection that beginSelection named, until finishSelection.
   */
  @Nullable
  private ElementModel target;

  public PortSide() {
  }

  public final void setSelectableTypes(@Nonnull GraphElementType value) {
    selectableTypes = value;
  }

  public final void setDraggableTypes(@Nonnull GraphElementType value) {
    draggableTypes = value;
  }

  @Override
  protected void installModes() {
    // Created before the modes because isSelectable and isDraggable read it. While it is null,
    // group nodes are treated like any other node.
    options = createOptions();
    ClickInputMode clicks = new ClickInputMode();
    clicks.addClickedListener((sender, event) -> onClicked(event.getContext(), event.getLocation()));
    addInputMode(clicks);
    MarqueeSelectionMode marquee = createViewState();
    marquee.addAfterEndListener((sender, args) -> selectInside(args.getContext(), args.getContextScope(), null));
    addInputMode(marquee);
    LassoSelectionMode lasso = createConfig();
    // A lasso passes its path and a null marquee; a marquee passes its bounds and a null path.
    // selectInside picks the test by which one is set.
    lasso.addStartSegmentListener((sender, args) -> selectInside(args.getContext(), null, args.getBounds()));
    addInputMode(lasso);
    MoveInputMode move = new MoveInputMode();
    // prepareMove sets the move's handler before answering true. A false answer leaves the handler
    // as it was.
    move.setSnapPolicy((context, location) -> prepareMove(move, context, location));
    addInputMode(move);
  }

  /**
   * Creates the marquee selection mode.
   */
  @Nonnull
  protected MarqueeSelectionMode createViewState() {
    return new MarqueeSelectionMode();
  }

  /**
   * Creates the lasso selection mode.
   */
  @Nonnull
  protected LassoSelectionMode createConfig() {
    return new LassoSelectionMode();
  }

  /**
   * Creates the options for group nodes.
   */
  @Nonnull
  protected GroupKind createOptions() {
    return new GroupKind();
  }

  /**
   * The selection of the graph this mode works on, or null while it is not attached.
   */
  @Nullable
  public final ElementModel getElementModel() {
    return ControlFlags.findLabelHandler(getContext());
  }

  /**
   * The group node enlarger of the graph this mode works on (it grows a group node and its
   * ancestors to hold their children), or null while the mode is not attached.
   */
  @Nullable
  public final GroupNodeEnlarger getAdjuster() {
    Graph graph = ControlFlags.findGraph(getContext());
    // A new wrapper on each call; null while there is no graph.
    return graph != null ? app.binding.Bounds.wrap(graph) : null;
  }

  /**
   * The multi-selection condition: it matches an event with CTRL held.
   */
  @Nonnull
  public final InputState2 getStripCache() {
    return multiSelection;
  }

  /**
   * The selection that a gesture in the given context changes.
   */
  @Nullable
  protected ElementModel getSelectionTarget(@Nonnull ToolContext context) {
    // A selection found in the gesture's context wins over the one of the mode's own context.
    ElementModel selection = ControlFlags.findLabelHandler(context);
    return selection != null ? selection : getElementModel();
  }

  /**
   * Starts a change of the given selection: clearSelection and setSelected act on it until
   * finishSelection.
   */
  protected void beginSelection(@Nullable ElementModel selection) {
    target = selection;
  }

  /**
   * Ends the change of the given selection and repaints the view.
   */
  protected void finishSelection(@Nullable ElementModel selection) {
    // Only the selection that beginSelection named is released, so finishing a different one
    // leaves the target in place. The canvas repaints in every case.
    if (target == selection) {
      target = null;
    }
    Canvas canvas = getCanvas();
    if (canvas != null) {
      canvas.repaint();
    }
  }

  protected void clearSelection() {
    // This falls back to the mode's own selection when no change is running.
    ElementModel selection = currentSelection();
    if (selection != null) {
      selection.clear();
    }
  }

  protected void setSelected(@Nonnull EditableItem item, boolean selected) {
    ElementModel selection = currentSelection();
    if (selection != null) {
      selection.setSelected(item, selected);
    }
  }

  /**
   * Selects the clicked item: with the multi-selection condition met it toggles the item, else the
   * selection becomes just this item.
   */
  void selectItem(ToolContext context, EditableItem item) {
    ElementModel selection = getSelectionTarget(context);
    if (selection == null) {
      return;
    }
    // Read before the change starts. In a toggle, contains is asked before the item flips.
    boolean toggle = isMultiSelection(context);
    beginSelection(selection);
    if (toggle) {
      setSelected(item, !selection.contains(item));
    } else {
      clearSelection();
      setSelected(item, true);
    }
    finishSelection(selection);
  }

  /**
   * Whether the item is of the selectable kinds (a group node also by the group options).
   */
  protected boolean isSelectable(@Nonnull ToolContext context, @Nonnull EditableItem item) {
    // A group node is excluded only when options exist and do not allow selecting. Without a graph
    // nothing counts as a group.
    return GraphElementType.forItem(item).containsAny(selectableTypes)
        && (options == null || options.isSelectable() || !isGroupNode(context, item));
  }

  /**
   * Whether the item is of the draggable kinds (a group node also by the group options).
   */
  protected boolean isDraggable(@Nonnull ToolContext context, @Nonnull EditableItem item) {
    return GraphElementType.forItem(item).containsAny(draggableTypes)
        && (options == null || options.isDraggable() || !isGroupNode(context, item));
  }

  private void onClicked(@Nonnull ToolContext context, @Nonnull Point location) {
    EditableItem hit = null;
    // The first selectable item in locate order wins. A hit on an item that cannot be selected
    // counts as empty ground.
    for (EditableItem item : locate(context, location)) {
      if (isSelectable(context, item)) {
        hit = item;
        break;
      }
    }
    if (hit != null) {
      selectItem(context, hit);
    } else if (!isMultiSelection(context)) {
      ElementModel selection = getSelectionTarget(context);
      beginSelection(selection);
      clearSelection();
      finishSelection(selection);
    }
  }

  /**
   * Selects the selectable items inside the marquee (given bounds) or the lasso (given path), each
   * by its own marquee or lasso test; without the multi-selection condition the old selection goes
   * first.
   */
  private void selectInside(@Nonnull ToolContext context, @Nullable Bounds marquee, @Nullable Path lasso) {
    ElementModel selection = getSelectionTarget(context);
    Graph graph = ControlFlags.findGraph(context);
    if (selection == null || graph == null) {
      return;
    }
    beginSelection(selection);
    // With the condition met the marquee or lasso only adds items and never removes any.
    if (!isMultiSelection(context)) {
      clearSelection();
    }
    for (EditableItem item : items(graph)) {
      if (!isSelectable(context, item)) {
        continue;
      }
      boolean inside;
      if (marquee != null) {
        PopupFilter test = item.lookup(PopupFilter.class);
        // An item without the matching test is never selected by marquee or lasso.
        inside = test != null && test.accepts(context, marquee);
      } else {
        InputFilter test = item.lookup(InputFilter.class);
        inside = test != null && lasso != null && test.accept(context, lasso);
      }
      if (inside) {
        setSelected(item, true);
      }
    }
    finishSelection(selection);
  }

  /**
   * A drag may start on a selected draggable item; the move then drags the handles of all selected
   * draggable items.
   */
  private boolean prepareMove(@Nonnull MoveInputMode move, @Nonnull ToolContext context, @Nonnull Point location) {
    ElementModel selection = getSelectionTarget(context);
    if (selection == null) {
      return false;
    }
    boolean onSelected = false;
    for (EditableItem item : locate(context, location)) {
      // Items under the pointer that are not selected do not start a move, even if they can be
      // dragged.
      if (selection.contains(item) && isDraggable(context, item)) {
        onSelected = true;
        break;
      }
    }
    if (!onSelected) {
      return false;
    }
    List<FigureHandle> handles = new ArrayList<>();
    for (EditableItem item : selection) {
      // Selected items that cannot be dragged, or have no handle, are left out. A single handle is
      // used directly; several are combined.
      FigureHandle handle = isDraggable(context, item) ? item.lookup(FigureHandle.class) : null;
      if (handle != null) {
        handles.add(handle);
      }
    }
    if (handles.isEmpty()) {
      return false;
    }
    move.setSnapHandler(handles.size() == 1 ? handles.get(0) : FigureHandle.of(handles));
    return true;
  }

  private boolean isMultiSelection(@Nonnull ToolContext context) {
    Canvas canvas = context.getCanvas();
    // Tests the canvas's last event. Without a canvas the condition never holds.
    return canvas != null && multiSelection.matches(canvas, canvas.getLastEventArgs());
  }

  @Nullable
  private ElementModel currentSelection() {
    return target != null ? target : getElementModel();
  }

  private static boolean isGroupNode(@Nonnull ToolContext context, @Nonnull EditableItem item) {
    Graph graph = ControlFlags.findGraph(context);
    return item instanceof Node2 && graph != null && graph.isGroup((Node2) item);
  }

  @Nonnull
  private static Iterable<EditableItem> locate(@Nonnull ToolContext context, @Nonnull Point location) {
    Canvas canvas = context.getCanvas();
    // A canvas that cannot locate points hits nothing, so every click there clears the selection.
    return canvas instanceof PointLocator ? ((PointLocator) canvas).locate(location) : new ArrayList<>();
  }

  /**
   * The graph's nodes, edges, bends, ports and labels.
   */
  @Nonnull
  private static List<EditableItem> items(@Nonnull Graph graph) {
    List<EditableItem> items = new ArrayList<>();
    for (Node2 node : graph.getNodes()) {
      items.add(node);
    }
    for (Component2 edge : graph.getEdges()) {
      items.add(edge);
      // Each edge is followed by its bends, then ports and labels come after all edges. Selection
      // follows this order.
      for (GraphNode bend : edge.getChildren()) {
        items.add(bend);
      }
    }
    for (Endpoint2 port : graph.getPorts()) {
      items.add(port);
    }
    for (Binding label : graph.getLabels()) {
      items.add(label);
    }
    return items;
  }
}
