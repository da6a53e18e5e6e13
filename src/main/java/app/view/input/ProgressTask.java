package app.view.input;

import app.graph.style.node.NodeView;
import app.util.Attributes;
import app.properties.DefaultValue;

import app.binding.Container2;
import app.binding.ControlFlags;
import app.binding.EditableItem;
import app.binding.Graph;
import app.binding.GraphContext;
import app.binding.LabelNode;
import app.binding.Node2;
import app.binding.NodeRecord;
import app.binding.SelectionMode;
import app.geometry.Point;
import app.util.ChangeListener;
import app.util.ChangeListener.ListenerChain;
import app.util.ItemEvent;
import app.util.QueryIterable;
import app.util.Stream2;
import app.util.Symbol;
import app.view.Canvas;
import app.view.CanvasLike;
import app.view.CanvasObjectGroup;
import app.view.DualListModel;
import app.view.ElementModel;
import app.view.ItemModel;
import app.view.StripeSelection;

import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ProgressTask extends FeatureFlags {

  /**
   * Defaults to tabKey.
   */
  private InputState2 hitMode = InputState2.tabKey;

  private CellFlag headerPosition = CellFlag.HEADER;

  private StripeSelectionModelManager clickHandler;

  /**
   * Model of the canvas that was replaced while the stripe selection is installed.
   */
  private ElementModel bridge;

  /**
   * Defaults to ALL.
   */
  private SelectionMode hitContext = SelectionMode.ALL;

  private CellFlag dragArea = CellFlag.HEADER;

  private boolean active2 = true;

  private boolean focusable = true;

  /**
   * Key that tags the graph-changed listener; it is compared by identity, so it must stay
   * interned.
   */
  static final Symbol graphChangedKey = Symbol.intern(
      "com.yworks.yfiles.view.input.TableEditorInputMode#GraphControlOnGraphChanged(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)"
          + "yWorks.Utils.ItemEventArgs<yWorks"
          + ".Graph.IGraph>");

  /**
   * Key that tags the deletion listener, compared by identity.
   */
  static final Symbol deletingSelectionMember = Symbol.intern(
      "com.yworks.yfiles.view.input.TableEditorInputMode#graphEditorInputMode_DeletingSelection(java.lang.Object,com"
          + ".yworks.yfiles.view.input.SelectionEventArgs)yWorks.Controls.Input.SelectionEventArgs<yWorks.Graph.IModelItem>");

  private CompositeStripeSelection selection;

  /**
   * States of the child modes saved on install and restored on uninstall.
   */
  private boolean editing;

  /**
   * Snapping state of the editor, saved on install and restored on uninstall.
   */
  private boolean dirty;

  /**
   * Highlight state of the default selection, saved on install and restored on uninstall.
   */
  private boolean active;

  private DualListModel editContext;

  private StripeLabelSelectionModelManager columnDelegate;

  /**
   * Key that tags the double-click listeners, compared by identity.
   */
  static final Symbol doubleClickItemMember = Symbol.intern(
      "com.yworks.yfiles.view.input.TableEditorInputMode#OnClickInputModeDoubleClicked(java.lang.Object,com.yworks.yfiles.view.input.ClickEventArgs)yWorks.Controls.Input.ItemClickedEventArgs<yWorks.Graph.IModelItem>");

  /**
   * Key that tags the item-click listeners, compared by identity.
   */
  static final Symbol ON_ITEM_CLICKED_KEY = Symbol.intern(
      "com.yworks.yfiles.view.input.TableEditorInputMode#OnClickInputModeClicked(java.lang.Object,com.yworks.yfiles.view.input.ClickEventArgs)yWorks.Controls.Input.ItemClickedEventArgs<yWorks.Graph.IModelItem>");

  @Attributes(nullable = false, required = true)
  public final void setSelectionRule(@Nonnull InputState2 hitMode) {
    this.hitMode = hitMode;
  }

  @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = CellFlag.class, stringValue = "HEADER")
  @Nonnull
  @Attributes(nullable = false, required = true)
  public final CellFlag getHeaderPosition() {
    return headerPosition;
  }

  @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = CellFlag.class, stringValue = "HEADER")
  @Attributes(nullable = false, required = true)
  public final void setHeaderPosition(@Nonnull CellFlag headerPosition) {
    this.headerPosition = headerPosition;
  }

  @Nonnull
  @Attributes(nullable = false, required = true)
  public final SelectionMode getHitContext() {
    return hitContext;
  }

  @Attributes(nullable = false, required = true)
  public final void setHitContext(@Nonnull SelectionMode hitContext) {
    this.hitContext = hitContext;
  }

  @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = CellFlag.class, stringValue = "HEADER")
  @Nonnull
  @Attributes(nullable = false, required = true)
  public final CellFlag getDragArea() {
    return dragArea;
  }

  @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = CellFlag.class, stringValue = "HEADER")
  @Attributes(nullable = false, required = true)
  public final void setDragArea(@Nonnull CellFlag dragArea) {
    this.dragArea = dragArea;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  @Attributes(nullable = false, required = true)
  public final boolean isEditable2() {
    return active2;
  }

  /**
   * Installs the stripe selection on the canvas when enabled, and restores the previous model
   * of the canvas when disabled.
   */
  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  @Attributes(nullable = false, required = true)
  public final void setEditable(boolean active2) {
    try {
      if (this.active2 == active2) {
        return;
      }

      // The flag is stored even without a context, so a value set before install decides whether
      // install puts the stripe selection in place.
      this.active2 = active2;
      if (getContext() == null) {
        return;
      }
      CanvasLike controller;
      Canvas object = getContext().getCanvas();

      controller = object instanceof CanvasLike ? (CanvasLike) object : null;
      if (this.active2) {
        ElementModel handler = ControlFlags.findLabelHandler(getContext());
        installEditor(handler, controller, ControlFlags.findGraph(getContext()));
      } else {
        // The column manager is cleared before the selection is disposed because it holds that
        // selection's model.
        clearColumnDelegate();
        if (selection != null) {
          selection.dispose();
          selection = null;
        }

        if (controller != null) {
          controller.setModel(bridge);
        }
      }
    } catch (UnsupportedOperationException ex) {
      throw rethrow(ex);
    }
  }


  private void installEditor(ElementModel bridge, CanvasLike controller, Graph graph) {
    // With no label handler or no CanvasLike canvas nothing changes: the selection stays null and
    // no column manager is made.
    if (bridge == null || controller == null) {
      return;
    }

    this.bridge = bridge;
    CompositeStripeSelection created = new CompositeStripeSelection(bridge, getStateProvider());
    created.setEnabled(isVisibleOnSelection());
    // The selection must be assigned before updateColumnDelegate, which returns early while it is
    // null.
    selection = created;
    this.selection.setStripeDescriptor(graph);
    updateColumnDelegate();
    // The canvas model is swapped last, after the selection and its column manager are ready.
    controller.setModel(this.selection);
  }

  public final boolean isVisibleOnSelection() {
    return focusable;
  }

  public final void setVisibleOnSelection(boolean focusable) {
    try {
      if (this.focusable == focusable) {
        return;
      }

      // The value is kept even without a selection; installEditor applies it to the next selection
      // it creates.
      this.focusable = focusable;
      if (selection == null) {
        return;
      }
      this.selection.setEnabled(this.focusable);
    } catch (UnsupportedOperationException ex) {
      throw rethrow(ex);
    }
  }

  /**
   * Removes the listeners and the stripe selection and restores the states of the child modes
   * that were changed on install.
   */
  @Override
  public void uninstall(ToolContext context) {
    // Teardown runs in reverse of install: managers, listener and stripe selection go first, the
    // canvas model is restored, and only after the base uninstall are the child modes' saved
    // states written back.
    clearRowDelegate();
    clearColumnDelegate();

    Canvas value = context.getCanvas();

    CanvasLike controller = value instanceof CanvasLike ? (CanvasLike) value : null;
    if (controller != null) {
      // A new chain is built with the same owner and key as the one added on install; removal only
      // works if the two count as the same listener.
      controller.removeGraphListener(createGraphChangedListener(this, graphChangedKey));
    }

    if (selection != null) {
      selection.dispose();
      selection.setStripeDescriptor(null);
    }
    selection = null;

    if (bridge != null && controller != null) {
      controller.setModel(bridge);
    }
    // Cleared so that a later setEditable(false) after this uninstall has no stale model to
    // restore.
    bridge = null;

    DualListModel stateProvider = getStateProvider();
    final StripeSelection objectificated =
        stateProvider instanceof StripeSelection ? (StripeSelection) stateProvider : null;
    if (objectificated != null) {
      // The change set taken on install is released here.
      objectificated.applyChangeSet(null);
    }
    super.uninstall(context);

    final FocusFeature feature = context.lookup(FocusFeature.class);
    if (feature != null) {
      // The argument order is the reverse of install, swapping the keyboard mode back.
      onTableEditorChanged(feature.getKeyboardMode(), getTableEditor());
      getTableEditor().setAutoEnabled(editing);
      unregisterClickHandlers(feature);

      replaceEditor(null, this.getEditor());
      this.getEditor().setSnapping(dirty);

      onSpecChanged(feature.getNodeView(), getDefaultSelection());
      this.getDefaultSelection().setHighlighted(active);
      feature.removeDeletionListener(
          createSelectionChangedListener(this, deletingSelectionMember));
    }
  }


  static ListenerChain<ItemEvent<Graph>> createGraphChangedListener(
      ProgressTask stage, Symbol self) {
    return new ListenerChain<>(stage, self, new ChangeListener<ItemEvent<Graph>>() {
      @Override
      public void onChanged(Object bindingMode, ItemEvent<Graph> value) {
        // Dispatch compares keys by identity, so only the interned constant routes to applyState;
        // any other key throws when the event fires, not when the chain is created.
        if (self == graphChangedKey) {
          stage.applyState(bindingMode, value);
        } else {
          throw new IllegalArgumentException();
        }
      }
    });
  }


  static ListenerChain<ModelItem<EditableItem>> createSelectionChangedListener(
      ProgressTask stage, Symbol self) {
    return new ListenerChain<>(stage, self, new ChangeListener<ModelItem<EditableItem>>() {
      @Override
      public void onChanged(Object bindingMode, ModelItem<EditableItem> value) {
        // Only the deleting-selection key is accepted; any other key throws when a deletion is
        // reported.
        if (self == deletingSelectionMember) {
          stage.handleUpdate(bindingMode, value);
        } else {
          throw new IllegalArgumentException();
        }
      }
    });
  }

  /**
   * Creates the row selection model manager if there is a view.
   */
  private void updateRowDelegate() {
    try {
      if (this.getView() != null) {
        clickHandler = createRowDelegate();
      }
    } catch (UnsupportedOperationException ex) {
      throw rethrow(ex);
    }
  }

  /**
   * Creates the column selection model manager if there is a view and a stripe selection.
   */
  private void updateColumnDelegate() {
    try {
      if (this.getView() == null) {
        return;
      }

      if (this.selection == null) {
        return;
      }
      this.columnDelegate = createColumnDelegate();
    } catch (UnsupportedOperationException ex) {
      throw rethrow(ex);
    }
  }

  /**
   * Returns the state provider, creating it on first use.
   * @see #createStateProvider()
   */
  @Nonnull
  public final DualListModel getStateProvider() {
    try {
      if (this.editContext != null) {
        return this.editContext;
      }
      // The result is cached, so an override of createStateProvider only takes effect if it runs
      // before the first call.
      this.editContext = this.createStateProvider();
      return this.editContext;
    } catch (UnsupportedOperationException ex) {
      throw rethrow(ex);
    }
  }

  @Nonnull
  protected DualListModel createStateProvider() {
    // The default provider has its left side disabled.
    StripeSelection result = new StripeSelection();
    result.setLeftEnabled(false);
    return result;
  }

  private ProgressTask.StripeSelectionModelManager createRowDelegate() {
    ProgressTask.StripeSelectionModelManager rowDelegate;
    rowDelegate = new ProgressTask.StripeSelectionModelManager(this);
    CanvasObjectGroup rootGroup;
    try {
      rowDelegate.setSelectionModel(this.getStateProvider());
      // Without a view the manager gets a null root group.
      rootGroup = getView() != null ? this.getView().getRootGroup() : null;
    } catch (UnsupportedOperationException ex) {
      throw rethrow(ex);
    }
    rowDelegate.setRootGroup(rootGroup);
    return rowDelegate;
  }

  private StripeLabelSelectionModelManager createColumnDelegate() {
    StripeLabelSelectionModelManager columnDelegate;
    columnDelegate = new StripeLabelSelectionModelManager(this);
    CanvasObjectGroup rootGroup;

    try {
      // Requires a non-null selection; updateColumnDelegate checks this before calling.
      columnDelegate.setSelectionModel(this.selection.getSelectionModel());
      rootGroup = getView() != null ? this.getView().getRootGroup() : null;
    } catch (UnsupportedOperationException ex) {
      throw rethrow(ex);
    }
    columnDelegate.setRootGroup(rootGroup);
    return columnDelegate;
  }

  /**
   * Cleans up the row selection model manager
   */
  private void clearRowDelegate() {
    try {
      if (clickHandler != null) {
        // The model is detached before the reference is dropped, so the old manager keeps no link
        // to it.
        clickHandler.setSelectionModel((DualListModel) null);
        clickHandler = null;
      }
    } catch (UnsupportedOperationException ex) {
      throw rethrow(ex);
    }
  }

  /**
   * Cleans up the column selection model manager
   */
  private void clearColumnDelegate() {
    try {
      if (columnDelegate != null) {
        columnDelegate.setSelectionModel((ItemModel) null);
        columnDelegate = null;
      }
    } catch (UnsupportedOperationException ex) {
      throw rethrow(ex);
    }
  }

  @Nullable
  public final NodeLink findItem(
      @Nonnull Point viewPoint,
      @Nonnull SelectionMode isSelected,
      @Nonnull CellFlag hitContext) {
    return findItem(viewPoint, isSelected, hitContext, (Predicate) null);
  }

  /**
   * Returns the first link at the given point whose node fits the given mode, whose position lies
   * within the given flags and that passes the optional predicate.
   */
  @Nullable
  public NodeLink findItem(
      @Nonnull Point viewPoint,
      @Nonnull SelectionMode isSelected,
      @Nonnull CellFlag hitContext,
      @Nullable Predicate<NodeLink> headerPositions) {
    // Returns null when no node is hit, the node offers no CellIterable, or no link passes the
    // tests.
    Node2 hitHandler = findHandler(getView(), getContext(), viewPoint);
    if (hitHandler != null) {
      final CellIterable linkIterable = hitHandler.lookup(CellIterable.class);
      if (linkIterable != null) {
        return Stream2.firstMatchOrNull(linkIterable.cells(getContext(), viewPoint, hitHandler),
            new Function<NodeLink, Boolean>() {
              @Override
              public Boolean apply(NodeLink link) {
                CellFlag linkPos = link.getOwner();
                // The link's owner flags must lie wholly inside hitContext: intersecting them with
                // hitContext must leave them unchanged. A null predicate accepts every link.
                return isHandleApplicable(link.getNode(), isSelected)
                    && linkPos
                    .intersect(hitContext).equals(
                        linkPos) && (headerPositions == null || headerPositions
                    .test(link));
              }
            });
      }
    }

    return null;
  }

  /**
   * Checks whether the given mode admits the kind of the given node.
   */
  private static boolean isHandleApplicable(LabelNode hitHandler, @Nonnull SelectionMode hitMode) {
    try {
      // NodeRecord is tested first, so a node that is both kinds is judged by the COLUMN bit only.
      if (hitHandler instanceof NodeRecord) {
        return !SelectionMode.NONE.equals(hitMode
            .intersect(SelectionMode.COLUMN));
      }
      if (hitHandler instanceof Container2) {
        return !SelectionMode.NONE.equals(hitMode.intersect(SelectionMode.ROW));
      }
      // A node of neither kind is accepted only when the mode is exactly NONE.
      return SelectionMode.NONE.equals(hitMode);
    } catch (UnsupportedOperationException ex) {
      throw rethrow(ex);
    }
  }

  @Nonnull
  public final QueryIterable<NodeLink> findItems(
      @Nonnull Point viewPoint,
      @Nonnull SelectionMode isSelected,
      @Nonnull CellFlag hitContext) {
    return findItems(viewPoint, isSelected, hitContext, (Predicate) null);
  }

  @Nonnull
  public QueryIterable<NodeLink> findItems(
      @Nonnull Point viewPoint,
      @Nonnull SelectionMode isSelected,
      @Nonnull
          CellFlag hitContext,
      @Nullable Predicate<NodeLink> headerPositions) {
    // Unlike findItem, this searches through the graph context rather than the hit node's cells.
    return GraphContext.findItemsIn(viewPoint, isSelected, hitContext, getView(),
        headerPositions);
  }

  /**
   * @see #createHandle(LabelNode, int, double)
   */
  @Nullable
  public final LabelNode createHandleAt(
      @Nonnull LabelNode node,
      int horizontalColumn) {
    return createHandle(node, horizontalColumn, -1.0);
  }

  /**
   * Creates a new node next to the given one; a negative <code>hostData</code> selects the
   * default spacing of the graph context.
   */
  @Nullable
  public LabelNode createHandle(@Nonnull LabelNode node, int horizontalColumn, double hostData) {
    try {
      // Without a graph context no node is created and null is returned.
      if (node.getLookup() == null) {
        return null;
      }
      GraphContext graphContext = node.getLookup();

      // Only negative values pick the default; zero is used as given. For example createHandleAt
      // passes -1.0, so a NodeRecord gets the node spacing and other nodes get the label spacing.
      if (hostData < 0) {
        hostData = (node instanceof NodeRecord) ? graphContext.getNodeSpacing().value()
            : graphContext.getLabelSpacing().value();
      }

      LabelNode result = StripeEditor
          .createHandleFor(graphContext, node, horizontalColumn, hostData,
              findOwnerNode(graphContext), getContext());

      if (getView() != null) {
        getView().repaint();
      }
      return result;
    } catch (UnsupportedOperationException ex) {
      throw rethrow(ex);
    }
  }

  @Override
  protected void reset() {
    // The base reset runs first; then each child mode is reset only if present.
    super.reset();

    ResizeStripeInputMode rowModel = getRowModel();
    try {
      if (rowModel != null) {
        this.resetMode(rowModel);
      }
    } catch (UnsupportedOperationException ex) {
      throw rethrow(ex);
    }
    {
      RouteEditTool pressModel = getPressModel();
      try {
        if (pressModel != null) {
          this.resetMode(pressModel);
        }
      } catch (UnsupportedOperationException ex) {
        throw rethrow(ex);
      }
    }
    {
      ClickInputMode editor = getEditor();
      try {
        if (editor != null) {
          this.resetMode(editor);
        }
      } catch (UnsupportedOperationException ex) {
        throw rethrow(ex);
      }
    }
    {
      KeyboardInputMode tableEditor = getTableEditor();
      try {
        if (tableEditor != null) {
          this.resetMode(tableEditor);
        }
      } catch (UnsupportedOperationException ex) {
        throw rethrow(ex);
      }
    }
    {
      NodeView item = getDefaultSelection();
      try {
        if (item != null) {
          this.resetMode(item);
        }
      } catch (UnsupportedOperationException ex) {
        throw rethrow(ex);
      }
    }
    {
      DropTool selectionMode = getSelectionMode();
      try {
        if (selectionMode != null) {
          this.resetMode(selectionMode);
        }
      } catch (UnsupportedOperationException ex) {
        throw rethrow(ex);
      }
    }
  }


  /**
   * Saves and disables the states of the child modes, registers the listeners and installs the
   * stripe selection if editing is enabled.
   */
  @Override
  public void install(ToolContext context, ConcurrencyController concurrencyController) {
    FocusFeature target;
    target = context.lookup(FocusFeature.class);
    if (target != null) {
      KeyboardInputMode tableEditor = target.getKeyboardMode();
      // The child modes' states are saved before being turned off, and uninstall writes them back;
      // changing what is switched off here means changing uninstall to match.
      onTableEditorChanged(getTableEditor(), tableEditor);
      editing = getTableEditor().isAutoEnabled();
      getTableEditor().setAutoEnabled(false);

      replaceEditor(getEditor(), null);
      dirty = getEditor().isSnapping();
      getEditor().setSnapping(false);
      registerClickHandlers(target);
      onSpecChanged(getDefaultSelection(), target.getNodeView());
      active = getDefaultSelection().isHighlighted();
      getDefaultSelection().setHighlighted(false);
      target.addDeletionListener(createSelectionChangedListener(this, deletingSelectionMember));
    }

    // The child modes are configured before the base install runs; the row manager follows it and
    // is only created when a view is present.
    super.install(context, concurrencyController);
    updateRowDelegate();

    DualListModel stateProvider = getStateProvider();
    final StripeSelection objectificated =
        stateProvider instanceof StripeSelection ? (StripeSelection) stateProvider : null;
    if (objectificated != null) {
      objectificated.applyChangeSet(ControlFlags.findGraph(context));
    }

    CanvasLike controller;
    Canvas object = context.getCanvas();
    controller = object instanceof CanvasLike ? (CanvasLike) object : null;

    // The stripe selection is installed only when editing is enabled; otherwise it waits for
    // setEditable(true).
    if (isEditable2()) {
      installEditor(ControlFlags.findLabelHandler(context), controller, ControlFlags.findGraph(context));
    }

    // The graph listener is added last, after the stripe selection and change set are in place.
    if (controller != null) {
      controller.addGraphListener(createGraphChangedListener(this, graphChangedKey));
    }
  }

  private void registerClickHandlers(FocusFeature feature) {
    feature
        .addDoubleClickListener(createClickListener(this, doubleClickItemMember));
    feature.addDoubleClickReleaseListener(
        createClickListener(this, doubleClickItemMember));
    feature
        .addItemClickListener(createClickListener(this, ON_ITEM_CLICKED_KEY));
    feature.addItemClickReleaseListener(
        createClickListener(this, ON_ITEM_CLICKED_KEY));
  }


  static ListenerChain<ValueInputMode<EditableItem>> createClickListener(
      ProgressTask stage, Symbol self) {
    return new ListenerChain<>(stage, self, new ChangeListener<ValueInputMode<EditableItem>>() {
      @Override
      public void onChanged(Object bindingMode, ValueInputMode<EditableItem> value) {
        // Single clicks and single-click releases go to processClick, double clicks and their
        // releases to handleInput; any other key throws.
        if (self == ON_ITEM_CLICKED_KEY) {
          stage.processClick(bindingMode, value);
        } else {
          if (self == doubleClickItemMember) {
            stage.handleInput(bindingMode, value);
          } else {
            throw new IllegalArgumentException();
          }
        }
      }
    });

  }

  private void unregisterClickHandlers(FocusFeature feature) {
    // Each removal builds a fresh chain with the same key used in registerClickHandlers, so both
    // methods must keep the same key for each event.
    feature.removeDoubleClickListener(createClickListener(this, doubleClickItemMember));
    feature.removeDoubleClickReleaseListener(createClickListener(this, doubleClickItemMember));

    feature.removeItemClickListener(createClickListener(this, ON_ITEM_CLICKED_KEY));
    feature.removeItemClickReleaseListener(createClickListener(this, ON_ITEM_CLICKED_KEY));
  }
}
