package app.view.input;

import app.util.Attributes;
import app.properties.DefaultValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.Binding;
import app.binding.EditableItem;
import app.binding.GraphElementType;
import app.binding.Node2;
import app.binding.SelectionMode;
import app.binding.TypedEntry;
import app.geometry.Point;
import app.util.ChangeListener;
import app.util.Errors;
import app.util.ItemEvent;
import app.util.QueryIterable;
import app.util.Stream2;
import app.util.Symbol;
import app.view.DualListModel;
import app.view.ElementModel;
import app.view.ItemModel;
import app.binding.Container2;
import app.binding.LabelNode;
import app.binding.LabelBuilder;
import app.binding.ControlFlags;
import app.binding.Graph;
import app.binding.GraphContext;
import app.binding.ItemCollectionProvider;
import app.util.ArrayUtil;
import app.util.Holder;
import app.util.Promise;
import app.binding.Lookup;
import app.binding.Lookups;
import app.binding.TreeUtil;
import app.util.EventArgs;
import app.view.MouseButton;
import app.binding.Lifecycle;
import app.binding.TableLayouts;
import app.binding.UndoManager2;
import app.geometry.Geometry;
import app.util.ListUtils;
import java.util.HashSet;
import java.util.concurrent.CompletionStage;
import app.util.CollectionUtils;
import app.util.Cursor2;
import app.view.CanvasObject;
import app.view.Canvas;
import app.view.CanvasLike;
import app.view.StripeSelection;
import app.binding.LabelVisual;
import app.binding.Path;
import app.graph.labels.Appearance;
import app.graph.labels.StripeLabelModel;
import app.geometry.OrientedRect;
import app.geometry.OrientedRect2;
import app.geometry.SizeD;
import app.graph.style.node.VoidLabelStyle;
import app.util.Strings;
import app.view.Brush;
import app.view.BrushFactory;
import app.view.Geometry2;
import app.view.Handler;
import app.view.ShapeNodeData;
import app.view.LockableItem;
import app.view.Viewport;
import app.util.ChangeListener.ListenerChain;
import app.view.CanvasObjectGroup;

/**
 * getContext, getCanvas, addInputMode and the install, uninstall and reset methods that are
 * overridden here are inherited, and several loops below read static switches of FeatureFlags such
 * as isFlagSet, isLoopEnabled and shouldStop.
 */
public class TableEditorInputMode extends FeatureFlags {

  /**
   * Nothing is built here; each child mode, the handler rule and the state provider are created by
   * their getters on first call, so a subclass can override the create methods before any of them
   * is used.
   */
  public TableEditorInputMode() {
  }

  /**
   * The child modes, in the order reset() resets them: stripe resize, stripe drag, click, keyboard,
   * label text editor and stripe drop.
   */
  @Override
  protected void installModes() {
    // Every getter call creates its mode if it is absent, so installing the modes also triggers
    // the first onXxxChanged callbacks; getTableEditor's callback is the one that registers the
    // command handlers on the keyboard mode.
    addInputMode(getRowModel());
    addInputMode(getPressModel());
    addInputMode(getEditor());
    addInputMode(getTableEditor());
    addInputMode(getDefaultSelection());
    addInputMode(getSelectionMode());
  }

  @Nonnull
  public final ResizeStripeInputMode getRowModel() {
    // The assignment happens inside the call argument, so onRowModelChanged already sees the field
    // set and receives null as the old value; this runs only on the first access, because
    // afterwards the field is non-null.
    if (rowModel == null) {
      onRowModelChanged(null, rowModel = createRowModel());
    }
    return rowModel;
  }

  public final void setRowModel(@Nonnull ResizeStripeInputMode value) {
    // Passing the current instance returns here before the context check, so re-setting the same
    // mode never throws, even while the mode is installed.
    if(rowModel == value) {
      return;
    }

    // A context is present between install and uninstall, and during that time a replacement is
    // refused rather than silently leaving the installed child in place.
    if (getContext() != null) {
      throw new UnsupportedOperationException("Changing the mode while this mode is Installed is not supported.");
    }

    ResizeStripeInputMode old = this.rowModel;
    this.rowModel = value;
    onRowModelChanged(old, value);
  }

  /**
   * Subclass hook, called with a null old value by getRowModel on first creation and with both
   * values by setRowModel on a real change.
   */
  protected void onRowModelChanged(@Nullable ResizeStripeInputMode oldValue, @Nonnull ResizeStripeInputMode newValue) {
    ;
  }

  @Nonnull
  protected ResizeStripeInputMode createRowModel() {
    return new ResizeStripeInputMode();
  }



  @Override
  protected Object getService(Class type) {
    if(type == ChildRule.class) {
      return getHandler();
    }
    return super.getService(type);
  }

  @Nonnull
  public final ChildRule getHandler() {
    if (handler == null) {
      onHandlerChanged(null, handler = createHandler());
    }
    return handler;
  }

  public final void setHandler(@Nonnull ChildRule value) {
    // Unlike the child mode setters, this setter rejects null explicitly and has no context check,
    // so the rule can be replaced while the mode is installed.
    if(value == null) {
      throw Errors.nullNamed("value");
    }

    // The hook is called only on a real change; setting the same rule again does nothing.
    if (handler != value) {
      ChildRule old = this.handler;
      this.handler = value;
      onHandlerChanged(old, value);
    }
  }

  protected void onHandlerChanged(@Nullable ChildRule oldValue, @Nonnull ChildRule newValue) {
    ;
  }

  @Nonnull
  protected ChildRule createHandler() {
    // The default rule returned to getService callers; override this to supply another ChildRule
    // without calling setHandler.
    return new ChildLimitRule();
  }

  @Nonnull
  public final RouteEditTool getPressModel() {
    if (pressModel == null) {
      onPressModelChanged(null, pressModel = createPressModel());
    }
    return pressModel;
  }

  public final void setPressModel(@Nonnull RouteEditTool value) {
    if(pressModel == value) {
      return;
    }

    if (getContext() != null) {
      throw new UnsupportedOperationException("Changing the mode while this mode is Installed is not supported.");
    }

    RouteEditTool old = this.pressModel;
    this.pressModel = value;
    onPressModelChanged(old, value);
  }

  protected void onPressModelChanged(@Nullable RouteEditTool oldValue, @Nonnull RouteEditTool newValue) {
    ;
  }

  @Nonnull
  protected RouteEditTool createPressModel() {
    RouteEditTool result = new RouteEditTool();
    // The HitFilter snap policy routes the route edit tool's hit queries to canClickAt, so this
    // tool reacts only where a table cell carrying a header flag and a FigureHandle is hit and no
    // selected label lies under the pointer.
    result.setSnapPolicy(new TableEditorInputMode.HitFilter(this));
    return result;
  }

  private ToolContext getHitTester() {
    // The child context is created once, from the context current at the first call, and is cached
    // in hitTester; later installs reuse the same instance.
    return hitTester != null ? hitTester : (hitTester = ToolContext.createChild(this, getContext(), Lookup.EMPTY));
  }

  /**
   * Decides for the press mode whether a press at the location may start: no canvas means no; a
   * hit on a label that the FocusFeature holds in its item selection means no; otherwise a table
   * node must be under the point and its CellIterable must report a matching cell.
   */
  private boolean canClickAt(ToolContext canvas, @Nonnull Point location) {
    if (getCanvas() == null) {
      return false;
    } else {
      FocusFeature context = getContext() == null ? null : getContext().lookup(FocusFeature.class);
      if (context != null) {
        // GraphElementType.ALL asks the FocusFeature for labels of every element kind, and the
        // predicate keeps only those contained in the feature's item model, so an unselected label
        // under the pointer does not block the press.
        QueryIterable node1 = context.queryLabels(this.getHitTester(), location, new GraphElementType[]{GraphElementType.ALL}, selectedFilter(context.getItemModel(), TableEditorInputMode.isSelectedMember));
        if (Stream2.any(node1)) {
          return false;
        }
      }

      Node2 node = this.findHandler(this.getCanvas(), this.getContext(), location);
      if (node != null) {
        CellIterable cellIterator = node.lookup(CellIterable.class);
        // A missing CellIterable or an empty cell set gives false; the predicate below then
        // decides for each reported cell.
        return cellIterator != null && Stream2.isNotEmpty(cellIterator.cells(this.getContext(), location, node), new Function<NodeLink, Boolean>() {
          @Override
          public Boolean apply(NodeLink c1) {
            // getOwner returns the cell's CellFlag; ANDing it with HEADER and comparing with NONE
            // tests whether any header bit is set, and the cell's node must also provide a
            // FigureHandle through its lookup.
            return !CellFlag.NONE.equals(c1.getOwner().and(CellFlag.HEADER)) && c1.getNode().lookup(FigureHandle.class) != null;
          }
        });
      } else {
        return false;
      }
    }
  }

  /**
   * The Symbol is checked on each test, not at creation, so passing any key other than
   * isSelectedMember yields a predicate that throws IllegalArgumentException on its first use.
   */
  static Predicate<EditableItem> selectedFilter(ItemModel<EditableItem> collection, Symbol symbol) {
    return new Predicate<EditableItem>() {
      @Override
      public boolean test(EditableItem item) {
        if (symbol == TableEditorInputMode.isSelectedMember) {
          return collection.contains(item);
        }
        throw new IllegalArgumentException();
      }
    };
  }

  @Nonnull
  public final DropTool getSelectionMode() {
    if (selectionMode == null) {
      onSelectionModeChanged(null, selectionMode = createSelectionMode());
    }
    return selectionMode;
  }

  public final void setSelectionMode(@Nonnull DropTool value) {
    // The context check comes before the identity check here, so unlike the other child mode
    // setters, even setting the same DropTool again throws while the mode is installed.
    if (getContext() != null) {
      throw new UnsupportedOperationException("Changing the mode while this mode is Installed is not supported.");
    } else {
      if (selectionMode != value) {
        DropTool old = selectionMode;
        selectionMode = value;
        onSelectionModeChanged(old, value);
      }

    }
  }

  @Nonnull
  protected DropTool createSelectionMode() {
    // The drop tool starts with automatic updating switched off and a state value of 70 set
    // through setState.
    DropTool result = new DropTool();
    result.setAutoUpdate(false);
    result.setState(70);
    return result;
  }

  /**
   * Subclass hook, called with a null old value on first creation and with both values by
   * setSelectionMode(DropTool) on a real change.
   */
  protected void onSelectionModeChanged(@Nullable DropTool oldValue, @Nonnull DropTool newValue) {
    ;
  }

  @Nonnull
  public final KeyboardInputMode getTableEditor() {
    if (tableEditor == null) {
      // The first call creates the keyboard mode and, through onTableEditorChanged, registers this
      // mode's command handlers on it.
      onTableEditorChanged(null, tableEditor = createTableEditor());
    }
    return tableEditor;
  }

  public final void setTableEditor(@Nonnull KeyboardInputMode value) {
    if(tableEditor == value) {
      return;
    }

    if (getContext() != null) {
      throw new UnsupportedOperationException("Changing the mode while this mode is Installed is not supported.");
    }

    KeyboardInputMode old = this.tableEditor;
    this.tableEditor = value;
    onTableEditorChanged(old, value);
  }

  @Nonnull
  protected KeyboardInputMode createTableEditor() {
    return new KeyboardInputMode();
  }

  /**
   * Moves the command handlers for each kind in handledKinds: they are removed from the old
   * keyboard mode and added to the new one when canDelete allows that kind. install calls this
   * with this mode's keyboard mode as old and the FocusFeature's as new, and uninstall calls it
   * the other way round.
   */
  protected void onTableEditorChanged(@Nullable KeyboardInputMode oldValue, @Nonnull KeyboardInputMode newValue) {
    boolean z = FeatureFlags.isDefaultEnabled();
    if (oldValue != null) {
      Iterator i = handledKinds.iterator();

      while(i.hasNext()) {
        ContextUtil domain = (ContextUtil)i.next();
        // The chains passed for removal are newly built with the same owner and Symbol as the ones
        // added earlier, which is what identifies the pair to remove.
        oldValue.removeHandlers(domain, createExecuteListener(this, TableEditorInputMode.ON_EXECUTE_COMMAND_KEY), createCanExecuteListener(this, TableEditorInputMode.canExecuteCommandMember));
        if (z) {
          return;
        }
        if (z) {
          break;
        }
      }
    }

    if (newValue != null) {
      Iterator i2 = handledKinds.iterator();
      while(i2.hasNext()) {
        ContextUtil domain2 = (ContextUtil)i2.next();
        // canDelete(ContextUtil) is the overridable filter per command kind; the default accepts
        // all eight kinds. It is unrelated to canDelete(LabelNode), which decides whether a stripe
        // may be removed.
        if (canDelete(domain2)) {
          newValue.addHandlers(domain2, createExecuteListener(this, TableEditorInputMode.ON_EXECUTE_COMMAND_KEY), createCanExecuteListener(this, TableEditorInputMode.canExecuteCommandMember));
        }

        if (z) {
          break;
        }
      }
    }

  }

  /**
   * The returned chain is keyed by this mode and the symbol; only ON_EXECUTE_COMMAND_KEY leads to
   * handleCommand, and any other key throws when the command is executed, not when the chain is
   * built.
   */
  static ChangeListener.ListenerChain<SnapEvent> createExecuteListener(TableEditorInputMode mode, Symbol symbol) {
    return new ChangeListener.ListenerChain<>(mode, symbol, new ChangeListener<SnapEvent>() {
      @Override
      public void onChanged(Object source, SnapEvent c1) {
        if (symbol == TableEditorInputMode.ON_EXECUTE_COMMAND_KEY) {
          mode.handleCommand(source, c1);
        } else {
          throw new IllegalArgumentException();
        }
      }
    });
  }

  /**
   * The counterpart for can-execute queries: canExecuteCommandMember leads to dispatchAction, and
   * any other key throws when the query arrives.
   */
  static ChangeListener.ListenerChain<SnapResult> createCanExecuteListener(TableEditorInputMode mode, Symbol symbol) {
    return new ChangeListener.ListenerChain<>(mode, symbol, new ChangeListener<SnapResult>() {
      @Override
      public void onChanged(Object source, SnapResult d) {
        if (symbol == TableEditorInputMode.canExecuteCommandMember) {
          mode.dispatchAction(source, d);
        } else {
          throw new IllegalArgumentException();
        }
      }
    });
  }

  protected boolean canDelete(@Nonnull ContextUtil dom) {
    // Returning false for a kind keeps onTableEditorChanged from registering that kind's handlers
    // on a new keyboard mode; removal from the old mode ignores this filter.
    return true;
  }

  static {
    // Fixes the command kinds that this mode answers; onTableEditorChanged iterates this list in
    // this order both when removing and when registering handlers.
    ArrayList l = new ArrayList<>();
    l.add(ContextUtil.PRESS);
    l.add(ContextUtil.CANCEL);
    l.add(ContextUtil.DELETE);
    l.add(ContextUtil.SELECT);
    l.add(ContextUtil.DESELECT);
    l.add(ContextUtil.TOGGLE);
    l.add(ContextUtil.EDIT_CLICK);
    l.add(ContextUtil.DOUBLE_CLICK);
    handledKinds = l;
  }

  /**
   * Adapter that plugs canClickAt into the route edit tool's snap policy; the tool's context and
   * point are forwarded unchanged to the owning mode.
   */
  private static class HitFilter implements HitTester2 {
    private final TableEditorInputMode owner;

    public HitFilter(TableEditorInputMode owner) {
      this.owner = owner;
    }

    @Override
    public final boolean accepts(ToolContext provider, @Nonnull Point p) {
      return owner.canClickAt(provider, p);
    }
  }

  /**
   * Filled once by the static initializer above and never changed afterwards.
   */
  private static final ArrayList<ContextUtil> handledKinds;
  @Nullable
  private ResizeStripeInputMode rowModel;
  @Nullable
  private ChildRule handler;
  @Nullable
  private RouteEditTool pressModel;
  @Nullable
  private ToolContext hitTester;
  /**
   * The Symbol constants of this class serve only as identity keys for the listener and predicate
   * factories, which compare them with ==, so the interned instances themselves must be passed.
   */
  static final Symbol isSelectedMember = Symbol.intern("com.yworks.yfiles.view.ISelectionModel#IsSelected(com.yworks.yfiles.graph.IModelItem)yWorks.Graph.IModelItem");
  @Nullable
  private DropTool selectionMode;
  @Nullable
  private KeyboardInputMode tableEditor;
  static final Symbol ON_EXECUTE_COMMAND_KEY = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#OnExecuteCommand(java.lang.Object,com.yworks.yfiles.view.input.ExecutedRoutedEventArgs)yWorks.Controls.Input.ExecutedRoutedEventArgs");
  static final Symbol canExecuteCommandMember = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#OnCanExecuteCommand(java.lang.Object,com.yworks.yfiles.view.input.CanExecuteRoutedEventArgs)yWorks.Controls.Input.CanExecuteRoutedEventArgs");
  /**
   * Backing field for getDefaultSelection and setDefaultSelection, created by createSpec on first
   * access.
   */
  private NodeView owner;
  static final Symbol shouldEditLabelKey = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#ShouldEditLabel(com.yworks.yfiles.graph.IModelItem)yWorks.Graph.ILabel");
  @Nonnull
  private SelectionMode stripeSelectionMode = SelectionMode.ALL;
  /**
   * Edit-starting listeners, fired through fireEditStarting when EditorCallbacks.onPreparing is
   * reached.
   */
  private ChangeListener.ListenerChain<SelectionState2> editStartingListeners;
  /**
   * Edit-finished listeners, fired through fireEditFinished from EditorCallbacks.onPrepared.
   */
  private ChangeListener.ListenerChain<SelectionState2> doneEdits;
  /**
   * Holds the selection-changed listeners; EditorCallbacks.onEnter reaches them through
   * fireSelectionChanged.
   */
  private ChangeListener.ListenerChain<TypedEntry> cancelEdits;
  /**
   * Cell selection listeners, reached from EditorCallbacks.onExit after a label text is applied.
   */
  private ChangeListener.ListenerChain<ItemEvent<Binding>> cellSelectionListeners;
  /**
   * Edit request listeners, reached from EditorCallbacks.onBlur with the label and its owner.
   */
  private ChangeListener.ListenerChain<ItemEvent<Binding>> editRequestListeners;
  /**
   * Holds the item click listeners; EditorCallbacks.onFocus reaches them through fireItemClicked.
   */
  private ChangeListener.ListenerChain<ItemEvent<Binding>> abortEdits;
  /**
   * Text-changed listeners, which receive each TextRequest before its text is resolved.
   */
  private ChangeListener.ListenerChain<TextRequest> focusListeners2;
  /**
   * Combined with the FocusFeature's allowsEditing in createNode and onChildLabel, where it
   * decides whether empty text may be stored or removes the label.
   */
  private boolean editable = true;
  private ClickInputMode currentEditor;
  static final Symbol CLICK_INPUT_MODE_CLICKED = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#OnClickInputModeClicked(java.lang.Object,com.yworks.yfiles.view.input.ClickEventArgs)yWorks.Controls.Input.ClickEventArgs");
  static final Symbol DOUBLE_CLICK_INPUT_MODE = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#OnClickInputModeDoubleClicked(java.lang.Object,com.yworks.yfiles.view.input.ClickEventArgs)yWorks.Controls.Input.ClickEventArgs");
  static final Symbol shouldClickKey = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#ShouldClick(com.yworks.yfiles.view.input.TableHitTestResult)yWorks.Controls.Input.TableHitTestResult");
  static final Symbol shouldDoubleClickKey = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#ShouldDoubleClick(com.yworks.yfiles.view.input.TableHitTestResult)yWorks.Controls.Input.TableHitTestResult");
  static final Symbol SHOULD_DELETE_KEY = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#ShouldDelete(com.yworks.yfiles.graph.IStripe)yWorks.Graph.IStripebool");
  static final Symbol COLUMN_CONTAINS_KEY = Symbol.intern("java.util.HashSet#Contains(com.yworks.yfiles.graph.IStripe)yWorks.Graph.IColumnbool");
  static final Symbol ROW_CONTAINS_KEY = Symbol.intern("java.util.HashSet#Contains(com.yworks.yfiles.graph.IStripe)yWorks.Graph.IRowbool");
  private ChangeListener.ListenerChain<ModelItem<LabelNode>> createEdits;
  private ChangeListener.ListenerChain<ItemEvent<EditableItem>> changedEvent;
  private ChangeListener.ListenerChain<ModelItem<LabelNode>> deletedEvent;
  /**
   * Gates the DELETE command and, through canDelete(LabelNode), which stripe kinds may be removed.
   */
  @Nonnull
  private SelectionMode hierarchyPolicy = SelectionMode.ALL;
  /**
   * Gates PRESS, SELECT and TOGGLE, decides which kinds deleteAffectedItems marks, and is combined
   * with rowPolicy in matchesPolicy.
   */
  @Nonnull
  private SelectionMode columnPolicy = SelectionMode.ALL;
  @Nonnull
  private SelectionMode rowPolicy = SelectionMode.ALL;
  /**
   * Required, together with the controller's permission, for edit clicks to run.
   */
  private boolean deletionEnabled = true;
  /**
   * Required for double clicks and for entering a stripe after an edit click that edited no
   * existing label.
   */
  private boolean cascadeDeletion = true;
  @Nonnull
  private InputState2 hitMode = InputState2.tabKey;
  /**
   * handleHit selects a row or column only when all position bits of the hit cell lie within this
   * flag set.
   */
  private CellFlag headerPosition = CellFlag.HEADER;
  /**
   * Manager that keeps visuals in step with the selected stripes; created by updateRowDelegate on
   * install and dropped by clearRowDelegate on uninstall.
   */
  private StripeSelectionModelManager clickHandler;
  /**
   * The canvas element model that was active before installEditor replaced it; it is handed back
   * when isEditable2 is switched off and on uninstall.
   */
  private ElementModel bridge;
  /**
   * Decides in shouldClickHit whether row hits, column hits or both may open on a click.
   */
  @Nonnull
  private SelectionMode hitContext = SelectionMode.ALL;
  /**
   * Cell position flags within which a row or column hit must lie for shouldClickHit to accept it.
   */
  private CellFlag dragArea = CellFlag.HEADER;
  /**
   * Backing field of isEditable2; while true and installed, the composite stripe selection sits on
   * the canvas.
   */
  private boolean active2 = true;
  /**
   * Backing field of isVisibleOnSelection, passed on to the composite selection through
   * setEnabled.
   */
  private boolean focusable = true;
  static final Symbol graphChangedKey = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#GraphControlOnGraphChanged(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<yWorks.Graph.IGraph>");
  static final Symbol deletingSelectionMember = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#graphEditorInputMode_DeletingSelection(java.lang.Object,com.yworks.yfiles.view.input.SelectionEventArgs)yWorks.Controls.Input.SelectionEventArgs<yWorks.Graph.IModelItem>");
  /**
   * Non-null only while installed with isEditable2 set; it combines the canvas's former element
   * model with the stripe selection.
   */
  @Nullable
  private CompositeStripeSelection selection;
  /**
   * The keyboard mode's auto-enabled state, saved by install and written back by uninstall.
   */
  private boolean editing;
  /**
   * The click mode's snapping state, saved by install and written back by uninstall.
   */
  private boolean dirty;
  /**
   * Created with this mode and never replaced; every label edit, stripe entry and deletion future
   * goes through this helper.
   */
  private TableEditorInputMode.EditorCallbacks deleter = new EditorCallbacks(this);
  /**
   * The node view's enabled state, saved by install and written back by uninstall.
   */
  private boolean active;
  /**
   * Backing field of getStateProvider; cancelEdit and applyState clear it only if it already
   * exists.
   */
  private DualListModel editContext;
  /**
   * Manager for the visuals of selected stripe labels; it exists only while the composite
   * selection is installed.
   */
  private StripeLabelSelectionModelManager columnDelegate;
  static final Symbol doubleClickItemMember = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#OnClickInputModeDoubleClicked(java.lang.Object,com.yworks.yfiles.view.input.ClickEventArgs)yWorks.Controls.Input.ItemClickedEventArgs<yWorks.Graph.IModelItem>");
  static final Symbol ON_ITEM_CLICKED_KEY = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#OnClickInputModeClicked(java.lang.Object,com.yworks.yfiles.view.input.ClickEventArgs)yWorks.Controls.Input.ItemClickedEventArgs<yWorks.Graph.IModelItem>");
  /**
   * Backing field of getEnabled; when true, dispatch executes edit clicks only while the
   * FocusFeature is active.
   */
  private boolean busy;
  /**
   * Listeners fired by firePreListeners for left-button hits in handleHit.
   */
  private ChangeListener.ListenerChain<ModelWithHitTest<EditableItem>> onClickListeners;
  private ChangeListener.ListenerChain<ModelWithHitTest<EditableItem>> onDoubleClickListeners;
  /**
   * Listeners fired by fireCaptureListeners for right-button hits in handleHit.
   */
  private ChangeListener.ListenerChain<ModelWithHitTest<EditableItem>> captureListeners;
  /**
   * Listeners fired by fireBubbleListeners for every accepted double-click hit in tryDispatch.
   */
  private ChangeListener.ListenerChain<ModelWithHitTest<EditableItem>> bubbleListeners;
  /**
   * Listeners fired by fireFocusListeners for left-button double-click hits in tryDispatch.
   */
  private ChangeListener.ListenerChain<ModelWithHitTest<EditableItem>> focusListeners;
  /**
   * Listeners fired by fireClickListeners, for every accepted click hit and for right-button
   * double-click hits.
   */
  private ChangeListener.ListenerChain<ModelWithHitTest<EditableItem>> clickListeners;

    /** Dispatches the event by its command target and marks it handled where it was acted upon. */
    private void handleCommand(Object item, SnapEvent event) {
        // The FocusFeature is looked up once per command; it is null when the mode has no context
        // or the context offers no feature, and every branch below tolerates that.
        FocusFeature controller = findController();

        if (event.getTarget() == ContextUtil.PRESS) {
            if (!SelectionMode.NONE.equals(getColumnPolicy())) {
                // With a column policy other than NONE, PRESS marks all allowed non-root stripes,
                // then calls clearElements on the FocusFeature unless its element type is NONE.
                deleteAffectedItems();
                if (controller != null && !GraphElementType.NONE.equals(controller.getElementType())) {
                    controller.clearElements();
                }
                // handled is set only inside the policy branch, so under a NONE column policy the
                // PRESS command is left unhandled.
                event.setHandled(true);
            }
        } else if (event.getTarget() == ContextUtil.CANCEL) {
            // CANCEL empties the stripe selection if it exists and is always marked handled, with
            // or without a controller.
            cancelEdit();
            if (controller != null && controller.isCancellable()) {
                controller.cancel();
            }
            event.setHandled(true);
        } else if (event.getTarget() == ContextUtil.DELETE) {
            if (!SelectionMode.NONE.equals(getHierarchyPolicy())) {
                // A LabelNode payload deletes only that stripe through deleteItem, which still
                // applies canDelete; any other or missing payload deletes the whole stripe
                // selection and then lets the controller delete its own elements unless its target
                // type is NONE.
                Object data = event.getPayload();
                LabelNode label = data instanceof LabelNode ? ((LabelNode) data) : null;

                if (label != null) {
                    deleteItem(label);
                } else {
                    deleteSelection();
                    if (controller != null && !GraphElementType.NONE.equals(controller.getTargetType())) {
                        controller.deleteElements();
                    }
                }
                event.setHandled(true);
            }
        } else if (event.getTarget() == ContextUtil.SELECT) {
            // Without a payload the target is the only selected stripe, if exactly one is
            // selected; for example no payload with two selected stripes gives null, and the
            // command stays unhandled.
            EditableItem target = findTargetItem(
                event.getPayload(), QueryIterable.EMPTY, getStateProvider());
            LabelNode label = target instanceof LabelNode ? ((LabelNode) target) : null;

            // The stripe's kind bit must be in the column policy: a row needs ROW and a column
            // needs COLUMN, so a column under policy ROW is not selected and the command stays
            // unhandled.
            if (label != null && isNotSatisfied(getColumnPolicy(), QueryIterable.of(label))) {
                getStateProvider().setSelected(label, true);
                event.setHandled(true);
            }
        } else if (event.getTarget() == ContextUtil.DESELECT) {
            EditableItem target = findTargetItem(
                event.getPayload(), QueryIterable.EMPTY, getStateProvider());
            LabelNode label = target instanceof LabelNode ? ((LabelNode) target) : null;

            // DESELECT checks only that the stripe is currently selected; the column policy is not
            // consulted.
            if (label != null && getStateProvider().contains(label)) {
                getStateProvider().setSelected(label, false);
                event.setHandled(true);
            }
        } else if (event.getTarget() == ContextUtil.TOGGLE) {
            // TOGGLE uses the payload only, with no fallback to the current selection, so a
            // missing payload leaves the command unhandled.
            Object data = event.getPayload();
            LabelNode label = data instanceof LabelNode ? ((LabelNode) data) : null;

            if (label != null && isNotSatisfied(getColumnPolicy(), QueryIterable.of(label))) {
                getStateProvider().setSelected(label, !getStateProvider().contains(label));
                event.setHandled(true);
            }
        } else if (event.getTarget() == ContextUtil.EDIT_CLICK) {
            // EDIT_CLICK and DOUBLE_CLICK set handled themselves inside their handlers, depending
            // on what they managed to do.
            handleEditClick(item, event);
        } else if (event.getTarget() == ContextUtil.DOUBLE_CLICK) {
            handleDoubleClick(item, event);
        }
    }

    /**
     * Returns the specification, creating it with {@link #createSpec()} on first use.
     *
     * @return the specification; it never returns {@code null}
     */
    @Nonnull
    @Attributes(nullable = false, required = true)
    public final NodeView getDefaultSelection() {
        // createSpec runs once, and onSpecChanged receives null as the old value on that first
        // access.
        if (owner == null) {
            onSpecChanged(null, owner = createSpec());
        }

        return owner;
    }

    /**
     * Sets the specification.
     * <p>
     * This is not supported while the mode is installed.
     *
     * @param owner the new specification
     */
    @Attributes(nullable = false, required = true)
    public final void setDefaultSelection(@Nonnull NodeView owner) {
        // The same instance returns here before the context check, so re-setting it never throws
        // while installed.
        if (this.owner == owner) {
            return;
        }

        if (getContext() != null) {
            throw new UnsupportedOperationException(
                "Changing the mode while this mode is Installed is not supported.");
        }

        NodeView temp = this.owner;
        this.owner = owner;
        onSpecChanged(temp, owner);
    }

    /**
     * A notification sent when the node view specification has changed.
     * <p>
     * It is <b>not</b> called if {@code before == after}.
     *
     * @param before the old {@code NodeView}
     * @param after  the new {@code NodeView}
     */
    protected void onSpecChanged(@Nullable NodeView before, @Nonnull NodeView after) {}

    @Nonnull
    protected NodeView createSpec() {
        // The default node view starts with its text field hidden and a priority of 100.
        NodeView view = new NodeView();
        view.getTextField().setVisible(false);
        view.setPriority(100);
        return view;
    }

    /**
     * Answers whether a command can run: the label edit click by handleItemAdded, the double click
     * by applyItemSelection (the counterparts of handleEditClick and handleDoubleClick).
     */
    private void dispatchAction(Object item, SnapResult selector) {
        if (selector.getCommand() == ContextUtil.EDIT_CLICK) {
            handleItemAdded(item, selector);
        } else if (selector.getCommand() == ContextUtil.DOUBLE_CLICK) {
            applyItemSelection(item, selector);
        }
    }

    /**
     * Answers the can-execute query for EDIT_CLICK. Without an argument, a single selected label
     * whose owner is a stripe is the target, otherwise a single selected stripe is.
     */
    private void handleItemAdded(Object item, SnapResult selector) {
        Iterable<Binding> edges = selection != null
            ? Stream2.where(selection.edgeSelection(), new Function<Binding, Boolean>() {
                @Override
                public Boolean apply(Binding edge) {
                    return edge.getOwner() instanceof LabelNode;
                }
            })
            : QueryIterable.EMPTY;
        // Candidate labels are the selected labels whose owner is a stripe; the stripe selection
        // is the fallback candidate set.
        EditableItem target = findTargetItem(selector.getArgument(), edges, getStateProvider());
        FocusFeature controller = findController();
        boolean enabled = getDeletionEnabled();

        if (controller != null) {
            // Both this mode's deletion flag and the controller's allowsSelection must hold before
            // anything can be answered with yes.
            enabled &= controller.allowsSelection();
        }

        // For a stripe or stripe label whose table sits on a node of the current graph, the answer
        // is acceptsLabelEdit of that item, and the query is always marked handled.
        if (enabled && hasEditableLabel(target)) {
            selector.setCanExecute(acceptsLabelEdit(target));
            selector.setHandled(true);
        } else {
            // Otherwise the command can run when some stripe is selected and its kind fits the
            // stripe selection mode; for example one selected row with mode COLUMN gives ROW AND
            // COLUMN, which is NONE, so the answer is no.
            selector.setCanExecute(enabled && getStateProvider() != null && getStateProvider().getCount() > 0
                && isNotSatisfied(getStripeSelectionMode(), getStateProvider()));
            // Without a controller the query is always marked handled; with one, a negative answer
            // leaves it unhandled.
            selector.setHandled(controller == null || selector.canExecute());
        }
    }

    /**
     * Answers the can-execute query for DOUBLE_CLICK: cascade deletion and the controller's
     * allowsDeletion must both hold, a stripe target is judged by acceptsEdit, and without a
     * stripe target the same selection test as for edit clicks applies.
     */
    private void applyItemSelection(Object item, SnapResult selector) {
        FocusFeature controller = findController();
        EditableItem target = findTargetItem(selector.getArgument(), QueryIterable.EMPTY, getStateProvider());
        LabelNode label = target instanceof LabelNode ? ((LabelNode) target) : null;

        boolean enabled = getCascadeDeletion();
        if (controller != null) {
            enabled &= controller.allowsDeletion();
        }

        if (enabled && label != null) {
            selector.setCanExecute(acceptsEdit(label));
            selector.setHandled(controller == null || selector.canExecute());
        } else {
            selector.setCanExecute(enabled && getStateProvider() != null && getStateProvider().getCount() > 0
                && isNotSatisfied(getStripeSelectionMode(), getStateProvider()));
            selector.setHandled(controller == null || selector.canExecute());
        }
    }

    /** Returns whether the mode combined from the labels, restricted to {@code state}, is not NONE. */
    private static boolean isNotSatisfied(@Nonnull SelectionMode state, Iterable<LabelNode> capability) {
        SelectionMode candidate = collectLabelItems(capability);
        // For example a single row gives ROW, and ANDed with a state of COLUMN that is NONE, so
        // the result is false; with a state of ALL it is ROW and the result is true.
        SelectionMode item = candidate.and(state);
        return !SelectionMode.NONE.equals(item);
    }

    /** Combines the selection modes of the given labels, stopping once ALL is reached. */
    @Nonnull
    private static SelectionMode collectLabelItems(Iterable<LabelNode> labels) {
        // The result starts at NONE, so an empty set of labels yields NONE and isNotSatisfied
        // returns false for it.
        SelectionMode result = SelectionMode.NONE;

        for (LabelNode label : labels) {
            // A label that is both a Container2 and a LabelBuilder contributes ROW and COLUMN.
            if (label instanceof Container2) {
                result = result.combine(SelectionMode.ROW);
            }
            if (label instanceof LabelBuilder) {
                result = result.combine(SelectionMode.COLUMN);
            }
            if (SelectionMode.ALL.equals(result) || !FeatureFlags.isLoopEnabled()) {
                break;
            }
        }

        return result;
    }
  /**
   * The key that labelEditPredicate accepts; EditorCallbacks.SHOULD_EDIT_LABEL_KEY is interned
   * from a different string and is handled only by that class's own filter.
   */
  static final Symbol SHOULD_EDIT_LABEL = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#ShouldEditLabel(com.yworks.yfiles.graph.IModelItem)yWorks.Graph.ILabel");

  private static app.binding.EditableItem findTargetItem(Object item, Iterable<Binding> selectionHits, Iterable<app.binding.LabelNode> labelHits) {
    // An explicit argument always wins, even when it is not an EditableItem; in that case null is
    // returned and the candidates are not consulted.
    if (item != null) {
      return item instanceof app.binding.EditableItem ? (app.binding.EditableItem)item : null;
    }

    // without an item from the event, use the only candidate, if there is exactly one
    if (Stream2.count(selectionHits) == 1) {
      return Stream2.firstOrNull(selectionHits);
    } else if (Stream2.count(labelHits) == 1) {
      return Stream2.firstOrNull(labelHits);
    } else {
      return null;
    }
  }
  /**
   * True for a stripe whose table context belongs to a node of the current graph, and for a label
   * whose owner is such a stripe; the recursion unwraps one label level. A stripe with no table
   * context, a mode without context, or any other item gives false.
   */
  private boolean hasEditableLabel(app.binding.EditableItem hitItem) {
    app.binding.LabelNode labelNode = hitItem instanceof app.binding.LabelNode ? (app.binding.LabelNode)hitItem : null;
    if (labelNode != null) {
      GraphContext context = labelNode.getLookup();
      if (context == null || getContext() == null) {
        return false;
      }

      Graph theGraph = ControlFlags.findGraph(getContext());
      return theGraph != null && theGraph.containsItem((EditableItem)findOwnerNode(context));
    } else {
      Binding binding = hitItem instanceof Binding ? (Binding)hitItem : null;
      return binding != null
          ? hasEditableLabel(binding.getOwner())
          : false;
    }
  }

  /**
   * Executes EDIT_CLICK. A label target on a stripe is opened through deleter.tryEnter; a stripe
   * target goes through deleter.resolveTarget with the SHOULD_EDIT_LABEL predicate, editing what
   * it found and otherwise entering the stripe through deleteItemAsync.
   */
  private void handleEditClick(Object targetItem, SnapEvent args) {
    FocusFeature dataController = findController();
    boolean flag = FeatureFlags.isFlagSet();
    boolean canDelete = getDeletionEnabled();
    if (dataController != null) {
      canDelete &= dataController.allowsDeletion();
    }

    // A stripe selection mode of NONE turns edit clicks off even while deletion is enabled and the
    // controller allows it.
    if (!canDelete || SelectionMode.NONE.equals(getStripeSelectionMode())) {
      return;
    }

    // The target resolves as in handleItemAdded: explicit payload first, then a single selected
    // stripe label, then a single selected stripe.
    app.binding.EditableItem hitItem = findTargetItem(args.getPayload(),
        selection != null
          ? Stream2.where(selection.edgeSelection(), new Function<Binding, Boolean>() {
              @Override
              public Boolean apply(Binding binding) {
                return binding.getOwner() instanceof app.binding.LabelNode;
              }
            })
          : QueryIterable.EMPTY,
        getStateProvider());
    if (hitItem != null) {
      Binding binding = hitItem instanceof Binding ? (Binding)hitItem : null;
      if (binding != null) {
        // The Holder receives the SelectionState2 produced by the helper, and handleDeletionInput
        // then acts on its range and selected label.
        Holder<SelectionState2> clicked = new Holder<SelectionState2>();
        if (acceptsLabelEdit(binding) && deleter.tryEnter(binding, clicked)) {
          handleDeletionInput(clicked.value);
          args.setHandled(true);
          return;
        }
      }

      app.binding.LabelNode labelNode = hitItem instanceof app.binding.LabelNode ? (app.binding.LabelNode)hitItem : null;
      if (labelNode != null && acceptsLabelEdit(labelNode)) {
        Holder<SelectionState2> clicked = new Holder<SelectionState2>();
        // The predicate lets the helper ask this mode, through acceptsLabelEdit, whether an
        // existing label on the stripe may be edited.
        NavigationController.NavigationResult canSelect = deleter.resolveTarget(labelNode, labelEditPredicate(this, SHOULD_EDIT_LABEL), clicked);
        boolean selected = false;
        if (canSelect == NavigationController.NavigationResult.SUCCESS && clicked.value.getSelection() != null) {
          handleDeletionInput(clicked.value);
          selected = flag;
        }
        // Entering the stripe is the fallback when no label was edited, the helper did not report
        // FORBIDDEN_BY_HELPER, cascade deletion is on and acceptsEdit accepts the stripe.
        if (!selected && canSelect != NavigationController.NavigationResult.FORBIDDEN_BY_HELPER
            && getCascadeDeletion() && acceptsEdit(labelNode)) {
          // The range resolved by the helper is used when present, with the clicked stripe as
          // fallback; the cast assumes that range is a LabelNode.
          ItemCollectionProvider container = clicked.value == null ? labelNode : clicked.value.getRange();
          if (container == null) {
            container = labelNode;
          }

          deleteItemAsync((app.binding.LabelNode)container);
        }
        args.setHandled(true);
      }

      if (flag) {
        return;
      }
    }

    // When no target path handled the click, the handled flag comes from canEditOnClick.
    args.setHandled(canEditOnClick());
  }

  /**
   * Builds the predicate handed to the helper; only SHOULD_EDIT_LABEL is accepted, and any other
   * key throws on the first test.
   */
  static Predicate<Binding> labelEditPredicate(final TableEditorInputMode owner, final Symbol symbol) {
    return new Predicate<Binding>() {
      @Override
      public boolean test(Binding value) {
        if (symbol == SHOULD_EDIT_LABEL) {
          return owner.acceptsLabelEdit(value);
        }

        throw new IllegalArgumentException();
      }
    };
  }

  /**
   * Overridable decision for an edit click that no target handled; the default forwards to the
   * helper's moveNext.
   */
  protected boolean canEditOnClick() {
    return deleter.moveNext();
  }

  /**
   * Executes DOUBLE_CLICK: cascade deletion and the controller's allowsCascadeDeletion must both
   * hold, and a stripe target that acceptsEdit accepts is entered through deleteItemAsync and
   * marked handled.
   */
  private void handleDoubleClick(Object targetItem, SnapEvent args) {
    FocusFeature dataController = findController();
    boolean flag = FeatureFlags.isFlagSet();
    boolean canDelete = getCascadeDeletion();
    if (dataController != null) {
      canDelete &= dataController.allowsCascadeDeletion();
    }
    if (!canDelete) {
      return;
    }

    // Only the payload or a single selected stripe can be the target here; selected labels are not
    // candidates.
    app.binding.EditableItem hitItem = findTargetItem(args.getPayload(), QueryIterable.EMPTY, getStateProvider());
    app.binding.LabelNode labelNode = hitItem instanceof app.binding.LabelNode ? (app.binding.LabelNode)hitItem : null;
    if (labelNode != null && acceptsEdit(labelNode)) {
      deleteItemAsync(labelNode);
      args.setHandled(true);
      if (flag) {
        return;
      }
    }

    // When no stripe target handled the double click, the handled flag comes from
    // canEditOnDoubleClick.
    args.setHandled(canEditOnDoubleClick());
  }


  /**
   * Overridable decision for a double click that no stripe handled; the default asks the helper
   * whether it has a container target.
   */
  protected boolean canEditOnDoubleClick() {
    return deleter.hasContainerTarget();
  }


  /** Returns the currently set selection mode.
   */
  @Nonnull
  @Attributes(nullable=false, required=true)
  public final SelectionMode getStripeSelectionMode() {
    return stripeSelectionMode;
  }

  @Attributes(nullable=false, required=true)
  public final void setSelectionMode(@Nonnull SelectionMode value) {
    stripeSelectionMode = value;
  }

  protected boolean acceptsEdit(@Nonnull app.binding.EditableItem item) {
    // A label is judged by its owning stripe: with mode ROW a label on a column is rejected and
    // one on a row is accepted; an owner of neither kind is rejected, and a null owner is accepted
    // only under NONE.
    SelectionMode style = getStripeSelectionMode();
    if (item instanceof Binding) {
      item = ((Binding)item).getOwner();
    }
    return isDeletionAllowed(style, item);
  }

  /**
   * Has the same rule as acceptsEdit but is a separate hook: acceptsLabelEdit backs the edit-label
   * filters, acceptsEdit the add-label and double-click checks, so subclasses can tell the two
   * apart.
   */
  protected boolean acceptsLabelEdit(@Nonnull app.binding.EditableItem item) {
    SelectionMode style = getStripeSelectionMode();
    if (item instanceof Binding) {
      item = ((Binding)item).getOwner();
    }
    return isDeletionAllowed(style, item);
  }

  public final void addEditStartingListener(@Nonnull ChangeListener<SelectionState2> value) {
    // ArrayUtil.add returns the grown chain, so the field must be reassigned; removal passes a new
    // ListenerChain.of wrapper around the same listener.
    editStartingListeners = ArrayUtil.add(editStartingListeners, ChangeListener.ListenerChain.of(value));
  }

  public final void removeEditStartingListener(@Nonnull ChangeListener<SelectionState2> value) {
    editStartingListeners = ArrayUtil.remove(editStartingListeners, ChangeListener.ListenerChain.of(value));
  }

  /**
   * Reached from EditorCallbacks.onPreparing; a listener that marks the state handled keeps older
   * listeners from running.
   */
  protected void fireEditStarting(@Nonnull SelectionState2 e) {
    boolean flag = FeatureFlags.isFlagSet();
    if (editStartingListeners != null) {
      // listeners are notified from last to first, stopping once the event is marked
      Object[] listeners = editStartingListeners.getListeners();
      int i = listeners.length - 1;
      do {
        if (i < 0) {
          return;
        }
        if (e.isHandled()) {
          return;
        }

        ((ChangeListener) listeners[i]).onChanged(this, e);
        i--;
      } while (flag);
    }
  }

  public final void addEditFinishedListener(@Nonnull ChangeListener<SelectionState2> value) {
    doneEdits = ArrayUtil.add(doneEdits, ChangeListener.ListenerChain.of(value));
  }

  public final void removeEditFinishedListener(@Nonnull ChangeListener<SelectionState2> value) {
    doneEdits = ArrayUtil.remove(doneEdits, ChangeListener.ListenerChain.of(value));
  }

  /**
   * Reached from EditorCallbacks.onPrepared with the same SelectionState2 type as the starting
   * event.
   */
  protected void fireEditFinished(@Nonnull SelectionState2 e) {
    boolean flag = FeatureFlags.isFlagSet();
    if (doneEdits != null) {
      // listeners are notified from last to first, stopping once the event is marked
      Object[] listeners = doneEdits.getListeners();
      int i = listeners.length - 1;
      do {
        if (i < 0) {
          return;
        }
        if (e.isHandled()) {
          return;
        }

        ((ChangeListener) listeners[i]).onChanged(this, e);
        i--;
      } while (flag);
    }
  }

  /**
   * Unlike the edit-starting and edit-finished events, this one passes the event to the whole
   * chain at once, without a handled check between listeners.
   */
  protected void fireSelectionChanged(@Nonnull TypedEntry args) {
    if (cancelEdits != null) {
      cancelEdits.onChanged(this, args);
    }
  }

  public final void addSelectionChangedListener(@Nonnull ChangeListener<TypedEntry> value) {
    cancelEdits = ArrayUtil.add(cancelEdits, ChangeListener.ListenerChain.of(value));
  }

  public final void removeSelectionChangedListener(@Nonnull ChangeListener<TypedEntry> value) {
    cancelEdits = ArrayUtil.remove(cancelEdits, ChangeListener.ListenerChain.of(value));
  }

  public final void addCellSelectionListener(@Nonnull ChangeListener<ItemEvent<Binding>> value) {
    cellSelectionListeners = ArrayUtil.add(cellSelectionListeners, ChangeListener.ListenerChain.of(value));
  }

  public final void removeCellSelectionListener(@Nonnull ChangeListener<ItemEvent<Binding>> value) {
    cellSelectionListeners = ArrayUtil.remove(cellSelectionListeners, ChangeListener.ListenerChain.of(value));
  }

  /**
   * Reached from EditorCallbacks.onExit, which runs after a label text has been applied.
   */
  protected void fireCellSelection(@Nonnull ItemEvent<Binding> e) {
    if (cellSelectionListeners != null) {
      cellSelectionListeners.onChanged(this, e);
    }
  }

  /** Asks the listeners for the text of the given item and applies it once it is known.
   */
  protected void beginLabelEdit(@Nonnull Binding targetItem, @Nonnull String label) {
    // The request is published to the text-changed listeners before its text is awaited, so they
    // see it before any change is made.
    final TextRequest request = new TextRequest(getContext(), targetItem, label);
    fireTextChanged(request);

    Promise.map(request.resolveText(), new Function<String, Boolean>() {
      @Override
      public Boolean apply(String text) {
        // A null text leaves the label untouched; any other string, even an empty one, goes to
        // EditorCallbacks.onChildLabel, which decides whether empty text removes the label.
        if (text != null) {
          deleter.onChildLabel(targetItem, text);
        }
        
        return text != null;
      }
    });
  }

  public final void addEditRequestListener(@Nonnull ChangeListener<ItemEvent<Binding>> value) {
    editRequestListeners = ArrayUtil.add(editRequestListeners, ChangeListener.ListenerChain.of(value));
  }

  public final void removeEditRequestListener(@Nonnull ChangeListener<ItemEvent<Binding>> value) {
    editRequestListeners = ArrayUtil.remove(editRequestListeners, ChangeListener.ListenerChain.of(value));
  }

  /**
   * Reached from EditorCallbacks.onBlur with the label and its owner wrapped in a TypedEntry.
   */
  protected void fireEditRequested(@Nonnull TypedEntry e) {
    if (editRequestListeners != null) {
      editRequestListeners.onChanged(this, e);
    }
  }

  public final void addItemClickListener(@Nonnull ChangeListener<ItemEvent<Binding>> value) {
    abortEdits = ArrayUtil.add(abortEdits, ChangeListener.ListenerChain.of(value));
  }

  public final void removeItemClickListener(@Nonnull ChangeListener<ItemEvent<Binding>> value) {
    abortEdits = ArrayUtil.remove(abortEdits, ChangeListener.ListenerChain.of(value));
  }

  /**
   * Reached from EditorCallbacks.onFocus; the listeners are kept in the abortEdits field.
   */
  protected void fireItemClicked(@Nonnull TypedEntry e) {
    if (abortEdits != null) {
      abortEdits.onChanged(this, e);
    }
  }

  protected void fireTextChanged(@Nonnull TextRequest value) {
    if (focusListeners2 != null) {
      focusListeners2.onChanged(this, value);
    }
  }

  public final void addTextChangedListener(@Nonnull ChangeListener<TextRequest> value) {
    focusListeners2 = ArrayUtil.add(focusListeners2, ChangeListener.ListenerChain.of(value));
  }

  public final void removeTextChangedListener(@Nonnull ChangeListener<TextRequest> value) {
    focusListeners2 = ArrayUtil.remove(focusListeners2, ChangeListener.ListenerChain.of(value));
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  @Attributes(nullable=false, required=true)
  public final boolean isEditable() {
    return editable;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  @Attributes(nullable=false, required=true)
  public final void setEditable(boolean value) {
    editable = value;
  }

  /** Returns the click mode, creating it on first use.
   */
  @Nonnull
  @Attributes(nullable=false, required=true)
  public final ClickInputMode getEditor() {
    if (currentEditor == null) {
      // The first call creates the click mode and, through replaceEditor, attaches this mode's
      // click and double-click handlers to it.
      replaceEditor(null, currentEditor = createClickInputMode());
    }

    return currentEditor;
  }

  @Attributes(nullable=false, required=true)
  public final void setEditor(@Nonnull ClickInputMode value) {
    if (currentEditor == value) {
      return;
    }

    // A context is present between install and uninstall, and during that time the click mode
    // cannot be replaced.
    if (getContext() != null) {
      throw new UnsupportedOperationException("Changing the mode while this mode is Installed is not supported.");
    }

    ClickInputMode old = currentEditor;
    currentEditor = value;
    replaceEditor(old, currentEditor);
  }

  // moves the click and double-click handlers from the old click mode to the new one
  protected void replaceEditor(@Nullable ClickInputMode oldValue, @Nonnull ClickInputMode newValue) {
    // install calls this with a null new value to detach the handlers from this mode's own click
    // mode, and uninstall calls it with a null old value to attach them again.
    if (oldValue != null) {
      // Double-clicked and pressed events are routed to processClick, while cancelled and invalid
      // events are routed to handleInput, which runs the double-click search.
      oldValue.removeDoubleClickedListener(createDispatcher(this, CLICK_INPUT_MODE_CLICKED));
      oldValue.removePressedListener(createDispatcher(this, CLICK_INPUT_MODE_CLICKED));

      oldValue.removeCancelledListener(createDispatcher(this, DOUBLE_CLICK_INPUT_MODE));
      oldValue.removeInvalidListener(createDispatcher(this, DOUBLE_CLICK_INPUT_MODE));
    }

    if (newValue != null) {
      newValue.addDoubleClickedListener(createDispatcher(this, CLICK_INPUT_MODE_CLICKED));
      newValue.addPressedListener(createDispatcher(this, CLICK_INPUT_MODE_CLICKED));

      newValue.addCancelledListener(createDispatcher(this, DOUBLE_CLICK_INPUT_MODE));
      newValue.addInvalidListener(createDispatcher(this, DOUBLE_CLICK_INPUT_MODE));
    }
  }

    /**
     * Builds the chain that routes click mode events: DOUBLE_CLICK_INPUT_MODE leads to handleInput
     * and CLICK_INPUT_MODE_CLICKED leads to processClick; any other key throws when an event
     * arrives.
     */
    static ChangeListener.ListenerChain<ClickEvent> createDispatcher(final TableEditorInputMode owner, final Symbol key) {
        return new ChangeListener.ListenerChain<ClickEvent>(owner, key, new ChangeListener<ClickEvent>() {
            @Override
            public void onChanged(Object sender, ClickEvent args) {
                if (key == DOUBLE_CLICK_INPUT_MODE) {
                    owner.handleInput(sender, args);
                }
                else if (key == CLICK_INPUT_MODE_CLICKED) {
                    owner.processClick(sender, args);
                }
                else {
                    throw new IllegalArgumentException();
                }
            }
        });
    }

    @Nonnull
    protected ClickInputMode createClickInputMode() {
        return new ClickInputMode();
    }

    /**
     * Processes a click event.
     */
    protected void processClick(@Nonnull Object sender, @Nonnull ClickEvent args) {
        // A click already consumed by an earlier handler is left alone, so handlers registered
        // before this one take precedence.
        if (args.isConsumed()) {
            return;
        }

        // try to handle click-targets; mark event as handled, if so.
        var handled = handleClickTargets(args.getContext(), args, args.getLocation());
        args.setConsumed(handled);
    }

    /**
     * Offers the hit candidates at the given location to the click handling until one of them handles it.
     */
    private boolean handleClickTargets(ToolContext context, ClickEvent args, @Nonnull Point location) {
        // When isCheckEnabled is false only the first candidate is processed; otherwise candidates
        // are tried until one marks the event handled.
        var canLookMore = isCheckEnabled();
        // The HitEvent carries this mode's own context, while the candidates are searched in the
        // context of the incoming event.
        var args2 = new HitEvent(getContext(), args.getLocation(), args.getModifiers(), args.getButton(), args.getClickCount());
        // Candidates are filtered with shouldClickHit through the shouldClickKey predicate.
        final Iterable<HitResult> targets = findHitCandidates(context, location, createHitFilter(this, shouldClickKey));

        for (final var target : targets) {
            // process the hit candidate directly
            processHit(target, args2);

            if (args2.isHandled() || !canLookMore) {
                return args2.isHandled();
            }
        }
        return false;
    }

    /**
     * Predicate factory for candidate filtering: shouldDoubleClickKey uses canClick and
     * shouldClickKey uses shouldClickHit; any other key throws on the first test.
     */
    static Predicate<HitResult> createHitFilter(final TableEditorInputMode owner, final Symbol key) {
        return new Predicate<HitResult>() {
            @Override
            public boolean test(HitResult candidate) {
                if (key == shouldDoubleClickKey) {
                    return owner.canClick(candidate);
                }
                else if (key == shouldClickKey) {
                    return owner.shouldClickHit(candidate);
                }
                else {
                    throw new IllegalArgumentException();
                }
            }
        };
    }

    /**
     * Notifies the click listeners for the given hit, selects a hit label node and marks the event as handled.
     */
    private boolean handleHit(final HitResult hitTestResult, @Nonnull final ModelWithHitTest<EditableItem> hitArgs) {
        var context = hitArgs.getContext();
        // isLegacy decides whether capture listeners also run after a left button, and whether a
        // selected stripe still leads to cancelEdit when no controller exists.
        var canLookMore = isLegacy();

        var controller = findController();
        // Without a FocusFeature the veto check uses getStage and the final cancel step applies;
        // with one, its resolver decides the veto.
        var controllerDefaulted = controller == null; // default label resolution if no controller exists

        // Listeners run only for hits accepted by shouldClickHit: a left button fires the pre
        // listeners, a right button the capture listeners, and the click listeners always follow.
        if (shouldClickHit(hitTestResult)) {
            boolean checkRightButton = true;
            if (MouseButton.LEFT.equals(hitArgs.getButton().and(MouseButton.LEFT))) {
                firePreListeners(hitArgs);
                checkRightButton = canLookMore;
            }
            if (checkRightButton && MouseButton.RIGHT.equals(hitArgs.getButton().and(MouseButton.RIGHT))) {
                fireCaptureListeners(hitArgs);
            }
            fireClickListeners(hitArgs);
        }

        // handle the click; once done, mark as handled
        if (!hitArgs.isConsumed()
                && (MouseButton.NONE.equals(hitArgs.getButton()) || MouseButton.LEFT.equals(hitArgs.getButton().and(MouseButton.LEFT)))
                && isNodeHit(hitTestResult)) {
            var node = (hitTestResult.getItem() instanceof LabelNode) ? (LabelNode)hitTestResult.getItem() : null;
            boolean cancelIfDefaulted = true;

            if (node != null) {
                // This local shadows the field: the composite stripe selection is used when it is
                // switched on and installed, otherwise the state provider is changed directly.
                boolean active2 = this.active2 && selection != null;
                // Existing selections are cleared before the stripe is selected unless the veto
                // matcher matches the last canvas event; a match keeps them, so the stripe is
                // added to what is already selected.
                if (active2 ? selection.getCount() > 0 : getStateProvider().getCount() > 0) {
                    // With no canvas the veto check receives a null event.
                    EventArgs evt = context.getCanvas() != null ? context.getCanvas().getLastEventArgs() : null;
                    boolean isVeto = controllerDefaulted
                            ? getStage().matches(context.createGraph(), evt)
                            : controller.getResolver().matches(context.createGraph(), evt);
                    if (!isVeto) {
                        if (active2) {
                            selection.clear();
                        }
                        if (!active2 || canLookMore) {
                            getStateProvider().clear();
                        }
                    }
                }
                if (active2) {
                    selection.setSelected(node, true);
                }
                if (!active2 || canLookMore) {
                    getStateProvider().setSelected(node, true);
                }
                hitArgs.setConsumed(true);
                cancelIfDefaulted = canLookMore;
            }
            // When no controller exists and cancelIfDefaulted is still true, cancelEdit empties
            // the stripe selection and the event is consumed.
            if (cancelIfDefaulted && controllerDefaulted) {
                cancelEdit();
                hitArgs.setConsumed(true);
            }
        }
        // return whether the event has been marked as handled
        return hitArgs.isConsumed();
    }

    /**
     * Label hits never select. A row or column hit qualifies when matchesPolicy accepts its cell
     * node and all bits of the cell's position lie within getHeaderPosition; with header position
     * HEADER, a cell flagged only HEADER passes and one carrying any other bit fails.
     */
    private boolean isNodeHit(HitResult hitTestResult) {
        if (hitTestResult.getItem() instanceof Binding) {
            return false;
        }

        if (hitTestResult.getItem() instanceof Container2) {
            if (!matchesPolicy(hitTestResult.getHandler())) {
                return false;
            }
            // True only when the hit region lies within the header position.
            return (getHeaderPosition().and(hitTestResult.getHandler().getOwner()).equals(hitTestResult.getHandler().getOwner()));
        }

        else if (hitTestResult.getItem() instanceof LabelBuilder) {
            if (!matchesPolicy(hitTestResult.getHandler())) {
                return false;
            }
            return (getHeaderPosition().and(hitTestResult.getHandler().getOwner()).equals(hitTestResult.getHandler().getOwner()));
        }
        else {
            return false;
        }
    }

    /**
     * Processes the given hit and marks the event as handled if the hit was handled.
     */
    protected void processHit(@Nonnull final HitResult hitTestResult, @Nonnull final HitEvent args) {
        // The hit and the event are merged into one ModelWithHitTest so that listeners see both;
        // the HitEvent is only ever set to handled here, never reset.
        final var hitArgs = new ModelWithHitTest<EditableItem>(hitTestResult.getItem(), hitTestResult.getHandler(), hitTestResult.getSource(),
            args.getContext(),
            args.getLocation(),
            args.getHit(),
            args.getButton(),
            args.getIndex()
        );
        if (handleHit(hitTestResult, hitArgs)) {
            args.setHandled(true);
        }
    }

    /**
     * Offers the hit candidates at the given location to the double-click handling until one of them handles it.
     */
    private boolean handleDoubleClickTargets(ToolContext context, EventArgs eventArgs, @Nonnull Point location) {
        // The event must be a ClickEvent; any other type fails on the cast.
        var args = (ClickEvent)eventArgs;

        // Mirrors handleClickTargets, but filters with canClick through shouldDoubleClickKey and
        // passes each candidate to dispatch instead of processHit.
        var canLookMore = isCheckEnabled();

        var args2 = new HitEvent(getContext(), args.getLocation(), args.getModifiers(), args.getButton(), args.getClickCount());

        // gather interesting hit targets
        final Iterable<HitResult> targets = findHitCandidates(context, location, createHitFilter(this, shouldDoubleClickKey));

        for (final var target : targets) {
            // process the hit candidate directly
            dispatch(target, args2);

            if (args2.isHandled() || !canLookMore) {
                return args2.isHandled();
            }
        }
        return false;
    }

    /**
     * Whether we shall open the given hit item on single click
     */
    protected boolean shouldClickHit(@Nonnull HitResult hitTestResult) {
        if (hitTestResult.getItem() instanceof Binding) {
            var controller = findController();
            // A label opens only when a controller exists and its label type includes LABEL; with
            // a controller lacking LABEL the label falls through to the kind checks below.
            if (controller == null) return false;
            if (GraphElementType.LABEL.equals(controller.getLabelType().and(GraphElementType.LABEL)))
            {
                // open by default
                return true;
            }
        }

        if (hitTestResult.getItem() instanceof Container2) {
            // For example, with a hit context of COLUMN only, a row hit returns false here
            // whatever its cell position is.
            if (!SelectionMode.ROW.equals(getHitContext().and(SelectionMode.ROW))) {
                return false;
            }
            // A row container opens only when row clicking is enabled and the hit region lies within
            // the drag area.
            return getDragArea().and(hitTestResult.getHandler().getOwner()).equals(hitTestResult.getHandler().getOwner());
        }

        else if (hitTestResult.getItem() instanceof LabelBuilder) {
            // Same rule for columns, checked against the COLUMN bit of the hit context and then
            // against the drag area.
            if (!SelectionMode.COLUMN.equals(getHitContext().and(SelectionMode.COLUMN))) {
                return false;
            }
            return getDragArea().and(hitTestResult.getHandler().getOwner()).equals(hitTestResult.getHandler().getOwner());
        }
        else {
            // close by default
            return false;
        }
    }

    /**
     * Double-click counterpart of shouldClickHit; it has the same rule by default but is a
     * separate overridable hook.
     */
    protected boolean canClick(@Nonnull HitResult hitTestResult) {
        return shouldClickHit(hitTestResult);
    }

    /**
     * Finds the hit candidates of the table owner at the given location in the given context.
     */
    private Iterable<HitResult> findHitCandidates(@Nonnull final ToolContext context, @Nonnull final Point location, @Nullable final Predicate<HitResult> predicate) {
        // No table node under the point gives an empty result, so neither labels nor cells are
        // offered.
        var node = findHandler(getCanvas(), context, location);
        if (node != null) {
            // collect the labels of the owner's items that are hit at the given location
            final Iterable<HitResult> otherTargets = Stream2.where(
                    Stream2.select(
                        Stream2.selectMany(
                            QueryIterable.<LabelNode>concat(
                                TreeUtil.getAllPorts(Lookups.lookup(GraphContext.class, node).getContainer()),
                                TreeUtil.getAllNodes(Lookups.lookup(GraphContext.class, node).getLabelBuilder())
                            ),
                            new Function<LabelNode, Iterable<Binding>>() {
                                @Override
                                public Iterable<Binding> apply(LabelNode labelNode) {
                                    return labelNode.getItems();
                                }
                            }),
                        new Function<Binding, HitResult>() {
                            @Override
                            public HitResult apply(Binding binding) {
                                return new HitResult(node, binding, null);
                            }
                        }
                    ),
                    new Function<HitResult, Boolean>() {
                        @Override
                        public Boolean apply(HitResult candidate) {
                            return canDeleteFrom(context, candidate, location) && (predicate == null || predicate.test(candidate));
                        }
                    }
            );

            // add the cells that the owner's lookup reports at the given location
            final CellIterable cells = node.lookup(CellIterable.class);

            Iterable<HitResult> markedTargets = QueryIterable.EMPTY;
            if (cells != null) {
                markedTargets = Stream2.where(
                        Stream2.select(
                            cells.cells(getContext(), location, node),
                            new Function<NodeLink, HitResult>() {
                                @Override
                                public HitResult apply(NodeLink link) {
                                    // Cell candidates keep their NodeLink, which isNodeHit and
                                    // shouldClickHit read for the cell's position flags and its
                                    // node; label candidates have a null link.
                                    return new HitResult(node, link.getNode(), link);
                                }
                            }
                        ),
                        new Function<HitResult, Boolean>() {
                            @Override
                            public Boolean apply(HitResult candidate) {
                                return predicate == null || predicate.test(candidate);
                            }
                        }
                );
            }

            // Labels come before cells, so a label lying over a cell is offered to the handlers
            // first.
            return Stream2.concat(otherTargets, markedTargets);
        }
        else {
            return QueryIterable.EMPTY;
        }
    }

  // Hit-tests the item of the given hit result at a location relative to the top left of its source bounds.
  private boolean canDeleteFrom(ToolContext context, HitResult hit, @Nonnull Point location) {
    // For example, a node whose top left is (100, 50) and a location of (130, 70) give a local
    // point of (30, 20); an item without a HitTester2 in its lookup never matches.
    Point localLocation = Point.subtract(location, Geometry.topLeft(hit.getSource().getPointView()));
    HitTester2 tester = hit.getItem().lookup(HitTester2.class);
    return tester != null && tester.accepts(context, localLocation);
  }

  public void cancelEdit() {
    // Only a stripe selection that already exists is emptied; nothing is created here.
    if (this.editContext != null) {
      this.editContext.clear();
    }
  }

  /**
   Marks all non-root rows and columns of the tables in the graph as selected,
   as far as the column policy permits rows or columns.
   */
  public void deleteAffectedItems() {
    // shouldStop cuts the traversal short at the points checked below.
    boolean stop = FeatureFlags.shouldStop();
    Graph graph = ControlFlags.findGraph(getContext());
    if (graph != null) {
      nodes:
      for (Node2 node : graph.getNodes()) {
        GraphContext table = node.lookup(GraphContext.class);
        if (table == null) {
          if (stop) {
            break; }
          continue; }
        
        // Rows are marked when the column policy has the ROW bit and columns when it has the
        // COLUMN bit; for example a column policy of COLUMN leaves all rows unmarked.
        if (SelectionMode.ROW.equals(getColumnPolicy().and(SelectionMode.ROW))) {
          for (Container2 row : table.getContainer().getChildren()) {
            deleteStripe(row);
            if (stop) {
              return; }
            
          } }
        
        if (SelectionMode.COLUMN.equals(getColumnPolicy().and(SelectionMode.COLUMN))) {
          for (LabelBuilder column : table.getLabelBuilder().getChildren()) {
            deleteNode(column);
            if (stop) {
              continue nodes; }
            
          } }
        
        if (stop) {
          break; }
        
      } }
    
  }

  /**
   * Marks the children depth first before their parent; nothing is removed despite the name. The
   * root row itself is never marked, so a table whose only row is the root marks nothing.
   */
  private void deleteStripe(Container2 row) {
    boolean stop = FeatureFlags.shouldStop();
    for (Container2 child : row.getChildren()) {
      deleteStripe(child);
      if (stop) {
        return; }
      
    }
    if (!TreeUtil.isRootPort(row)) {
      getStateProvider().setSelected(row, true);
    }
    
  }

  /**
   * The column counterpart of deleteStripe: descendants first, the root column never marked, and
   * only selection state is changed.
   */
  private void deleteNode(LabelBuilder column) {
    boolean proceed = FeatureFlags.isLoopEnabled();
    for (LabelBuilder child : column.getChildren()) {
      deleteNode(child);
      if (!proceed) {
        return; }
      
    }
    if (!TreeUtil.isRootNode(column)) {
      getStateProvider().setSelected(column, true);
    }
    
  }

  /**
   Deletes the selected rows and columns that may be deleted, innermost ones first,
   within a single undo unit named "DeleteSelection".
   */
  public void deleteSelection() {
    boolean proceed = FeatureFlags.isLoopEnabled();
    // The selection is filtered with canDelete(LabelNode) into a list before any stripe is
    // deselected or removed.
    ArrayList<LabelNode> deletable = ListUtils.toArrayList(Stream2.where(getStateProvider(), createDeletableFilter(this, SHOULD_DELETE_KEY)));
    // With nothing deletable, no listeners are notified and no undo unit is opened.
    if (deletable.size() > 0) {
      // The deleting and deleted listeners receive the whole state provider, not only the stripes
      // that passed canDelete.
      ModelItem<LabelNode> deletionArgs = new ModelItem<LabelNode>(getContext(), getStateProvider());
      onDeleting(deletionArgs);
      // The undo unit is null when the context offers no UndoManager2; the removals then run
      // without being grouped.
      Lifecycle undoUnit = createUndoUnit("DeleteSelection");
      // Collecting table contexts in a set visits each table once, even when many of its stripes
      // are selected.
      HashSet<GraphContext> tables = new HashSet<GraphContext>();
      for (LabelNode stripe : deletable) {
        tables.add(stripe.getLookup());
        if (!proceed) {
          return; }
        
      }
      HashSet<LabelNode> deletableSet = Stream2.<LabelNode>toHashSet(deletable);
      for (GraphContext table : tables) {
        Iterable<LabelBuilder> matchingColumns;
        Iterable<LabelBuilder> columns = TreeUtil.getAllNodes(table.getLabelBuilder());
        matchingColumns = Stream2.<LabelBuilder>where(columns, createNodeSetFilter(deletableSet, COLUMN_CONTAINS_KEY));
        // Columns are removed in the reverse of getAllNodes order, each being deselected first;
        // deleteItem still applies canDelete, so a column can be kept when earlier removals have
        // made it the only child of the root.
        columns = Stream2.<LabelBuilder>reverse(matchingColumns);
        
        for (LabelBuilder column : columns) {
          getStateProvider().setSelected(column, false);
          deleteItem(column);
          if (!proceed) {
            break; }
          
        }
        Iterable<Container2> matchingRows;
        Iterable<Container2> rows = TreeUtil.getAllPorts(table.getContainer());
        matchingRows = Stream2.<Container2>where(rows, createStripeSetFilter(deletableSet, ROW_CONTAINS_KEY));
        // Rows of the same table follow the columns, in the reverse of getAllPorts order and with
        // the same recheck in deleteItem.
        rows = Stream2.<Container2>reverse(matchingRows);
        
        for (Container2 row : rows) {
          getStateProvider().setSelected(row, false);
          deleteItem(row);
          if (!proceed) {
            break; }
          
        }
        if (!proceed) {
          break; }
        
      }
      // deleteItem already refreshes after each stripe; this final refresh runs before the undo
      // unit is closed.
      ControlFlags.refreshOwner(getContext());
      if (undoUnit != null) { undoUnit.onStop(); }
      
      // The deleted listeners run after the undo unit is closed, so their own changes are not part
      // of it.
      onDeleted(deletionArgs);
    }
    
  }

  /**
   * Only SHOULD_DELETE_KEY is accepted and leads to canDelete(LabelNode); any other key throws on
   * the first call.
   */
  static Function<LabelNode,Boolean> createDeletableFilter(final TableEditorInputMode tableEditor, final Symbol key) {
    return new Function<LabelNode,Boolean>() {
      public Boolean apply(LabelNode stripe) {
        if (key == SHOULD_DELETE_KEY) {
          return tableEditor.canDelete(stripe);
        }
        
        throw new IllegalArgumentException();
      }
      
    };
  }

  /**
   * Tests membership of a column in the set of deletable stripes; only COLUMN_CONTAINS_KEY is
   * accepted.
   */
  static Function<LabelBuilder,Boolean> createNodeSetFilter(final HashSet<LabelNode> nodes, final Symbol key) {
    return new Function<LabelBuilder,Boolean>() {
      public Boolean apply(LabelBuilder column) {
        if (key == COLUMN_CONTAINS_KEY) {
          return nodes.contains(column);
        }
        
        throw new IllegalArgumentException();
      }
      
    };
  }

  /**
   * Tests membership of a row in the set of deletable stripes; only ROW_CONTAINS_KEY is accepted.
   */
  static Function<Container2,Boolean> createStripeSetFilter(final HashSet<LabelNode> stripes, final Symbol key) {
    return new Function<Container2,Boolean>() {
      public Boolean apply(Container2 row) {
        if (key == ROW_CONTAINS_KEY) {
          return stripes.contains(row);
        }
        
        throw new IllegalArgumentException();
      }
      
    };
  }

  /**
   * The name is passed as both arguments of beginEdit; without an UndoManager2 the method returns
   * null and callers must check for it.
   */
  private Lifecycle createUndoUnit(String name) {
    UndoManager2 undoManager = getUndoFactory();
    Lifecycle undoUnit = null;
    if (undoManager != null) {
      undoUnit = undoManager.beginEdit(name, name);
    }
    
    return undoUnit;
  }

  private UndoManager2 getUndoFactory() {
    // getContext must be non-null here; its only caller, deleteSelection, runs from commands and
    // deletion listeners while installed.
    return getContext().lookup(UndoManager2.class);
  }

  /**
   Notifies the deleting listeners before the selection is deleted.
   */
  protected void onDeleting(@Nonnull ModelItem<LabelNode> args) {
    // Called before any stripe is removed, with the full state provider wrapped in the event.
    if (createEdits != null) {
      createEdits.onChanged(this, args);
    }
    
  }

  /**
   * Fired by deleteItem for each removed stripe and, through notifyItemChanged, by
   * EditorCallbacks.onChildLabel for each removed or renamed label.
   */
  protected final void fireChanged(@Nonnull ItemEvent<EditableItem> event) {
    if (changedEvent != null) {
      changedEvent.onChanged(this, event);
    }
    
  }

  private void notifyItemChanged(EditableItem item) {
    fireChanged(new ItemEvent<EditableItem>(item));
  }

  protected void onDeleted(@Nonnull ModelItem<LabelNode> args) {
    if (deletedEvent != null) {
      deletedEvent.onChanged(this, args);
    }
    
  }

  /**
   Adds a listener that is notified before the selection is deleted.
   @param listener The callback to add as event listener
   */
  public final void addDeletingListener(@Nonnull ChangeListener<ModelItem<LabelNode>> listener) {
    createEdits = ArrayUtil.add(createEdits, ChangeListener.ListenerChain.<ModelItem<LabelNode>>of(listener));
  }

  /**
   Removes a listener that is notified before the selection is deleted.
   @param listener The callback to remove as event listener
   */
  public final void removeDeletingListener(@Nonnull ChangeListener<ModelItem<LabelNode>> listener) {
    createEdits = ArrayUtil.remove(createEdits, ChangeListener.ListenerChain.<ModelItem<LabelNode>>of(listener));
  }

  /**
   Adds a listener that is notified whenever a single item has been deleted.
   @param listener The callback to add as event listener
   */
  public final void addChangedListener(@Nonnull ChangeListener<ItemEvent<EditableItem>> listener) {
    this.changedEvent = ArrayUtil.add(this.changedEvent, ChangeListener.ListenerChain.<ItemEvent<EditableItem>>of(listener));
  }

  /**
   Removes a listener that is notified whenever a single item has been deleted.
   @param listener The callback to remove as event listener
   */
  public final void removeChangedListener(@Nonnull ChangeListener<ItemEvent<EditableItem>> listener) {
    this.changedEvent = ArrayUtil.remove(this.changedEvent, ChangeListener.ListenerChain.<ItemEvent<EditableItem>>of(listener));
  }

  /**
   Adds a listener that is notified after the selection has been deleted.
   @param listener The callback to add as event listener
   */
  public final void addDeletedListener(@Nonnull ChangeListener<ModelItem<LabelNode>> listener) {
    this.deletedEvent = ArrayUtil.add(this.deletedEvent, ChangeListener.ListenerChain.<ModelItem<LabelNode>>of(listener));
  }

  /**
   Removes a listener that is notified after the selection has been deleted.
   @param listener The callback to remove as event listener
   */
  public final void removeDeletedListener(@Nonnull ChangeListener<ModelItem<LabelNode>> listener) {
    this.deletedEvent = ArrayUtil.remove(this.deletedEvent, ChangeListener.ListenerChain.<ModelItem<LabelNode>>of(listener));
  }

  public void deleteItem(@Nonnull LabelNode stripe) {
    // canDelete runs first, so a childless stripe that is the only child of the root is kept
    // without any event.
    if (!canDelete(stripe)) {
      return;
    }
    
    GraphContext table = stripe.getLookup();
    // The stripe is deselected before TableLayouts.removeNode so that the selection does not keep
    // a removed stripe.
    getStateProvider().setSelected(stripe, false);
    TableLayouts.removeNode(table, stripe);
    fireChanged(new ItemEvent<EditableItem>(stripe));
    // Each call refreshes the owner, so deleteSelection refreshes once per removed stripe and once
    // more at its end.
    ControlFlags.refreshOwner(getContext());
  }

  @Nonnull
  @Attributes(exposed = true)
  public final SelectionMode getHierarchyPolicy() {
    return hierarchyPolicy;
  }

  @Attributes(exposed = true)
  public final void setHierarchyPolicy(@Nonnull SelectionMode policy) {
    this.hierarchyPolicy = policy;
  }

  /**
   Determines whether the given item may be deleted. The only child of a root that has
   no children itself is never deleted; otherwise the hierarchy policy decides.
   */
  protected boolean canDelete(@Nonnull LabelNode stripe) {
    // For example, a table with one top-level row that has no sub-rows cannot lose that row; with
    // two top-level rows, each may go if the hierarchy policy has the ROW bit.
    if (TreeUtil.isRoot(TreeUtil.getParent(stripe))) {
      if (Stream2.count(TreeUtil.getChildren(TreeUtil.getParent(stripe))) == 1
          && !Stream2.any(TreeUtil.getChildren(stripe))) {
        return false;
      }
      
    }
    
    return isDeletionAllowed(getHierarchyPolicy(), stripe);
  }

  /**
   * A null item is allowed only under a NONE policy. Items that are neither LabelBuilder nor
   * Container2 are never allowed.
   */
  private static boolean isDeletionAllowed(@Nonnull SelectionMode policy, EditableItem item) {
    // For example, policy ROW gives false for a column and true for a row, and policy ALL allows
    // both kinds.
    if (item == null) {
      return SelectionMode.NONE.equals(policy);
    }
    
    if (item instanceof LabelBuilder) {
      return !SelectionMode.NONE.equals(policy.and(SelectionMode.COLUMN));
    } 
    
    if (item instanceof Container2) {
      return !SelectionMode.NONE.equals(policy.and(SelectionMode.ROW));
    } 
    
    return false;
  }

  @Nonnull
  @Attributes(exposed = true)
  public final SelectionMode getColumnPolicy() {
    return columnPolicy;
  }

  @Attributes(exposed = true)
  public final void setColumnPolicy(@Nonnull SelectionMode policy) {
    this.columnPolicy = policy;
  }

  @Nonnull
  @Attributes(exposed = true)
  public final SelectionMode getRowPolicy() {
    return rowPolicy;
  }

  @Attributes(exposed = true)
  public final void setRowPolicy(@Nonnull SelectionMode policy) {
    this.rowPolicy = policy;
  }

  /**
   * Rows and columns are checked against the union of both policies; row policy ROW with column
   * policy NONE gives ROW, which lets rows through and rejects columns. A missing link is
   * rejected.
   */
  private boolean matchesPolicy(NodeLink link) {
    if (link == null) {
      return false;
    }
    
    return isDeletionAllowed(getRowPolicy().combine(getColumnPolicy()), link.getNode());
  }

  /**
   * Double-click path: an event already consumed is skipped, and otherwise the result of the
   * candidate search becomes the consumed flag. It is reached from the click mode's cancelled and
   * invalid events and from the FocusFeature's double-click events.
   */
  protected void handleInput(@Nonnull Object sender, @Nonnull ClickEvent event) {
    if (event.isConsumed()) {
      return;
    }
    
    event.setConsumed(handleDoubleClickTargets(event.getContext(), (EventArgs) event, event.getLocation()));
  }

  /**
   * Scans the graph's nodes for the one whose GraphContext lookup is the same instance; with no
   * graph or no match it returns null, which the label callbacks use to tell whether a stripe's
   * table sits on a node of the current graph.
   */
  @Nullable
  private Node2 findOwnerNode(final GraphContext owner) {
    Graph graph = ControlFlags.findGraph(getContext());
    return graph != null ? Stream2.firstMatchOrNull(graph.getNodes(), new Function<Node2,Boolean>() {
        public Boolean apply(Node2 node) {
          return node.lookup(GraphContext.class) == owner;
        }
        
      }) : null;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  @Attributes(exposed = true)
  public final boolean getDeletionEnabled() {
    return deletionEnabled;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  @Attributes(exposed = true)
  public final void setDeletionEnabled(boolean deletionEnabled) {
    this.deletionEnabled = deletionEnabled;
  }

  /**
   * Acts on the state the helper produced: with no selected label and a stripe range whose table
   * sits on a graph node, it enters that stripe; otherwise a selected label owned by a stripe is
   * passed to deleteFuture.
   */
  private void handleDeletionInput(SelectionState2 state) {
    FocusFeature controller = findController();
    boolean proceed = FeatureFlags.shouldYield();
    boolean cascade = getCascadeDeletion();
    if (controller != null) {
      cascade &= controller.isEnabled();
    }
    
    ItemCollectionProvider range = state.getRange();
    LabelNode stripe = range instanceof LabelNode ? (LabelNode)range : null;
    if (state.getSelection() == null && stripe != null && findOwnerNode(stripe.getLookup()) != null) {
      deleteItemAsync(stripe);
      return;
    }
    
    if (state.getSelection() != null && state.getSelection().getOwner() instanceof LabelNode) {
      if (cascade && state.getSelection() == null && deleter.containerFilter.test(state.getRange())) {
        deleter.activateCandidate(state);
        if (proceed) {
          return;
        }
        
      }
      if (state.getSelection() == null) {
        return;
      }
      
      deleteFuture(state.getSelection());
    }
    
  }

  @Nonnull
  public CompletionStage<Binding> deleteFuture(@Nonnull Binding binding) {
    // Returns the helper's future for the given label; it is not awaited by handleDeletionInput.
    return deleter.handleFocus(binding);
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  @Attributes(exposed = true)
  public final boolean getCascadeDeletion() {
    return cascadeDeletion;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  @Attributes(exposed = true)
  public final void setCascadeDeletion(boolean cascadeDeletion) {
    this.cascadeDeletion = cascadeDeletion;
  }

  @Nonnull
  public CompletionStage<Binding> deleteItemAsync(@Nonnull LabelNode stripe) {
    // Enters the stripe through the helper; the returned stage completes with the resulting label
    // as the helper decides.
    return deleter.enterContainer(stripe);
  }

  @Nonnull
  public CompletionStage<Binding> deleteTreeAsync(@Nonnull ItemCollectionProvider provider) {
    // Accepts any ItemCollectionProvider and lets the helper choose between selecting and entering
    // it.
    return deleter.selectOrEnter(provider);
  }

  @Nonnull
  @Attributes(exposed = true)
  public final InputState2 getStage() {
    // Matched in handleHit against the last canvas event only when no FocusFeature exists; a match
    // keeps the current selection. It is set through setSelectionRule.
    return hitMode;
  }

    // Clear the edit context, hand it the sender's change set when both
    // support it, and pass the event's value on to the selection.
    private void applyState(Object sender, ItemEvent<Graph> e) {
        // Runs when the canvas reports a graph change, so stripes of the previous graph do not
        // stay selected.
        if (editContext != null) {
            editContext.clear();
            StripeSelection stripe = editContext instanceof StripeSelection
                    ? (StripeSelection) editContext : null;
            CanvasLike canvas = sender instanceof CanvasLike
                    ? (CanvasLike) sender : null;
            if (stripe != null && canvas != null) {
                stripe.applyChangeSet(canvas.getGraph());
            }
        }
        if (selection != null) {
            // The event's value is the new graph, which becomes the composite selection's stripe
            // descriptor.
            selection.setStripeDescriptor(e.getValue());
        }
    }

    // An item update deletes the current selection.
    private void handleUpdate(Object sender, ModelItem<EditableItem> e) {
        // This is registered in install as the FocusFeature's deletion listener, so deleting the
        // feature's selection also deletes the selected stripes.
        deleteSelection();
    }

    /*
     * Find the node at the given point, first through the tool context's locator,
     * otherwise by hit-testing the canvas. Only nodes with a GraphContext qualify.
     */
    @Nullable
    static final Node2 findHandler(Canvas canvas, ToolContext toolContext, @Nonnull Point point) {
        if (toolContext != null) {
            final NodeObserver locator = toolContext.lookup(NodeObserver.class);
            if (locator != null) {
                // Only the first located item is considered; if it is not a table node, the method
                // returns null and does not fall back to hit-testing the canvas.
                Cursor2 it = CollectionUtils.cursorOf(locator.locate(toolContext, point));
                if (it.moveNext()) {
                    Node2 handler = (Node2) it.current();
                    if (handler.lookup(GraphContext.class) != null) {
                        return (Node2) it.current();
                    }
                }
                return null;
            }
        }

        /*
         * Try to find the handler using tag information
         */
        if (canvas != null) {
            // Search for a handler matching the hit
            Cursor2 it = CollectionUtils.cursorOf(
                    canvas.hitObjectsAt(point, canvas.getRootGroup(), new Predicate<CanvasObject>() {
                        @Override
                        public boolean test(CanvasObject item) {
                            Object tag = item.getData();
                            return tag instanceof Node2;
                        }
                    }));

            // Match with the first hit
            if (it.moveNext()) {
                Object tag = ((CanvasObject) it.current()).getData();
                Node2 handler = tag instanceof Node2 ? (Node2) tag : null;
                if (handler != null && handler.lookup(GraphContext.class) != null) {
                    return handler;
                }
            }
        }
        return null;
    }

    /**
     * Whether dropping an item requires an active {@link FocusFeature}.
     */
    @Attributes(nullable = false, required = true)
    public final boolean getEnabled() {
        return busy;
    }


    /**
     * Set whether dropping an item requires an active {@link FocusFeature}.
     */
    @Attributes(nullable = false, required = true)
    public final void setEnabled(boolean val) {
        busy = val;
    }

    private boolean shouldDispatch() {
        FocusFeature controller = findController();
        // Dispatch proceeds when the requirement is off, no controller exists, or the controller
        // is active; with setEnabled(true) and an inactive controller, dispatch executes nothing.
        return !getEnabled() || controller == null || controller.isActive();
    }


    /**
     * Handles one double-click candidate: tryDispatch fires the listeners, and if none consumed
     * the event and canClick accepts the hit, a left click on a stripe or label executes
     * EDIT_CLICK through processEvent.
     */
    protected void dispatch(@Nonnull HitResult hr, @Nonnull HitEvent event) {
        ModelWithHitTest<EditableItem> tte = new ModelWithHitTest<>(hr.getItem(),
                hr.getHandler(), hr.getSource(), event.getContext(),
                event.getLocation(), event.getHit(),
                event.getButton(), event.getIndex());
        if (tryDispatch(hr, tte)) {
            event.setHandled(true);
        }
        if (!event.isHandled() && canClick(hr)) {
            EditableItem item = hr.getItem();
            boolean dispatch = MouseButton.LEFT.equals(event.getButton().and(MouseButton.LEFT))
                    && shouldDispatch() && (item instanceof ItemCollectionProvider || item instanceof Binding);
            if (dispatch) {
                event.setHandled(processEvent(item));
            }
        }
    }

    /**
     * Focus listeners fire for a left button, click listeners for a right button, and bubble
     * listeners always; the return value tells whether any of them consumed the event.
     */
    private boolean tryDispatch(HitResult hr, @Nonnull ModelWithHitTest<EditableItem> tte) {
        boolean legacy = isLegacyDispatchEnabled();
        if (canClick(hr)) {
            boolean left = MouseButton.LEFT.equals(tte.getButton().and(MouseButton.LEFT));
            if (left) {
                fireFocusListeners(tte);
            }

            // After a left press the right button is only checked in legacy mode
            if ((!left || legacy)
                    && MouseButton.RIGHT.equals(tte.getButton().and(MouseButton.RIGHT))) {
                fireClickListeners(tte);
            }
            fireBubbleListeners(tte);
        }
        return tte.isConsumed();
    }

    protected boolean processEvent(@Nonnull EditableItem linker) {
        // Needs a CanvasLike canvas; when there is none, or EDIT_CLICK cannot execute on the item,
        // the method returns false and the event stays unhandled.
        Canvas canvas = getContext().getCanvas();
        CanvasLike context = canvas instanceof CanvasLike ? (CanvasLike) canvas : null;

        // add new data into the context
        if (context == null || !ContextUtil.EDIT_CLICK.canExecute(linker, context)) {
            return false;
        }
        ContextUtil.EDIT_CLICK.execute(linker, context);
        return true;
    }

    /**
     * Returns null both when the mode has no context and when the context offers no FocusFeature.
     */
    private FocusFeature findController() {
        return getContext() == null ? null : getContext().lookup(FocusFeature.class);
    }

    /**
     * Notifies the pre listeners, newest first, while the event is unhandled.
     *
     * @param e Associated event.
     */
    protected void firePreListeners(@Nonnull ModelWithHitTest<EditableItem> e) {
        // Only the newest pre listener is called unless isLegacy is true, in which case older ones
        // follow while the event stays unconsumed.
        boolean legacy = isLegacy();
        if (onClickListeners != null) {
            Object[] listeners = onClickListeners.getListeners();
            for (int i = listeners.length - 1; i >= 0; i--) {
                if (e.isConsumed()) {
                    return;
                }
                ((ChangeListener) listeners[i]).onChanged(this, e);
                if (!legacy) {
                    break;
                }
            }
        }
    }

    /**
     * Notifies the post listeners, newest first, while the event is unhandled.
     *
     * @param e Associated event.
     */
    protected void firePostListeners(@Nonnull ModelWithHitTest<EditableItem> e) {
        // Same scheme as firePreListeners over the post listeners: only the newest runs unless
        // isLegacy is true.
        boolean legacy = isLegacy();
        if (onDoubleClickListeners != null) {
            Object[] listeners = onDoubleClickListeners.getListeners();
            for (int i = listeners.length - 1; i >= 0; i--) {
                if (e.isConsumed()) {
                    return;
                }
                ((ChangeListener) listeners[i]).onChanged(this, e);
                if (!legacy) {
                    break;
                }
            }
        }
    }

    /**
     * Notifies the capture listeners, newest first, while the event is unhandled.
     *
     * @param e Associated event.
     */
    protected void fireCaptureListeners(@Nonnull ModelWithHitTest<EditableItem> e) {
        // Here the check is inverted: only the newest capture listener runs when
        // isLegacyDispatchEnabled is true, otherwise all run, newest first, until one consumes the
        // event.
        boolean legacy = isLegacyDispatchEnabled();
        if (captureListeners != null) {
            Object[] listeners = captureListeners.getListeners();
            for (int i = listeners.length - 1; i >= 0; i--) {
                if (e.isConsumed()) {
                    return;
                }
                ((ChangeListener) listeners[i]).onChanged(this, e);
                if (legacy) {
                    break;
                }
            }
        }
    }

    /**
     * Notifies the bubble listeners, newest first, while the event is unhandled.
     *
     * @param e Associated event.
     */
    protected void fireBubbleListeners(@Nonnull ModelWithHitTest<EditableItem> e) {
        // Same scheme as fireCaptureListeners over the bubble listeners.
        boolean legacy = isLegacyDispatchEnabled();
        if (bubbleListeners != null) {
            Object[] listeners = bubbleListeners.getListeners();
            for (int i = listeners.length - 1; i >= 0; i--) {
                if (e.isConsumed()) {
                    return;
                }
                ((ChangeListener) listeners[i]).onChanged(this, e);
                if (legacy) {
                    break;
                }
            }
        }
    }

    /**
     * Notifies the focus listeners, newest first, while the event is unhandled.
     *
     * @param e Associated event.
     */
    protected void fireFocusListeners(@Nonnull ModelWithHitTest<EditableItem> e) {
        // Same scheme as fireCaptureListeners over the focus listeners.
        boolean legacy = isLegacyDispatchEnabled();
        if (focusListeners != null) {
            Object[] listeners = focusListeners.getListeners();
            for (int i = listeners.length - 1; i >= 0; i--) {
                if (e.isConsumed()) {
                    return;
                }
                ((ChangeListener) listeners[i]).onChanged(this, e);
                if (legacy) {
                    break;
                }
            }
        }
    }

    /**
     * Notifies the click listeners, newest first, while the event is unhandled.
     *
     * @param e Associated event.
     */
    protected void fireClickListeners(@Nonnull ModelWithHitTest<EditableItem> e) {
        // Same scheme as firePreListeners over the click listeners: only the newest runs unless
        // isLegacy is true.
        boolean legacy = isLegacy();
        if (clickListeners != null) {
            Object[] listeners = clickListeners.getListeners();
            for (int i = listeners.length - 1; i >= 0; i--) {
                if (e.isConsumed()) {
                    return;
                }
                ((ChangeListener) listeners[i]).onChanged(this, e);
                if (!legacy) {
                    break;
                }
            }
        }
    }

    /**
     * Register handler to receive {@link #firePreListeners(ModelWithHitTest)} events.
     */
    @Attributes(nullable = false, required = true)
    public final void addPreListener(@Nonnull ChangeListener<ModelWithHitTest<EditableItem>> listener) {
        this.onClickListeners = ArrayUtil.add(onClickListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Remove previously registered {@link #addPreListener(ChangeListener)} handler.
     */
    @Attributes(nullable = false, required = true)
    public final void removePreListener(@Nonnull ChangeListener<ModelWithHitTest<EditableItem>> listener) {
        this.onClickListeners = ArrayUtil.remove(onClickListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Register handler to receive {@link #firePostListeners(ModelWithHitTest)} events.
     */
    @Attributes(nullable = false, required = true)
    public final void addPostListener(@Nonnull ChangeListener<ModelWithHitTest<EditableItem>> listener) {
        this.onDoubleClickListeners = ArrayUtil.add(onDoubleClickListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Remove previously registered {@link #addPostListener(ChangeListener)} handler.
     */
    @Attributes(nullable = false, required = true)
    public final void removePostListener(@Nonnull ChangeListener<ModelWithHitTest<EditableItem>> listener) {
        this.onDoubleClickListeners = ArrayUtil.remove(onDoubleClickListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Register handler to receive {@link #fireCaptureListeners(ModelWithHitTest)} events.
     */
    @Attributes(nullable = false, required = true)
    public final void addCaptureListener(@Nonnull ChangeListener<ModelWithHitTest<EditableItem>> listener) {
        this.captureListeners = ArrayUtil.add(captureListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Remove previously registered {@link #addCaptureListener(ChangeListener)} handler.
     */
    @Attributes(nullable = false, required = true)
    public final void removeCaptureListener(@Nonnull ChangeListener<ModelWithHitTest<EditableItem>> listener) {
        this.captureListeners = ArrayUtil.remove(captureListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Register handler to receive {@link #fireBubbleListeners(ModelWithHitTest)} events.
     */
    @Attributes(nullable = false, required = true)
    public final void addBubbleListener(@Nonnull ChangeListener<ModelWithHitTest<EditableItem>> listener) {
        this.bubbleListeners = ArrayUtil.add(bubbleListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Remove previously registered {@link #addBubbleListener(ChangeListener)} handler.
     */
    @Attributes(nullable = false, required = true)
    public final void removeBubbleListener(@Nonnull ChangeListener<ModelWithHitTest<EditableItem>> listener) {
        this.bubbleListeners = ArrayUtil.remove(bubbleListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Register handler to receive {@link #fireFocusListeners(ModelWithHitTest)} events.
     */
    @Attributes(nullable = false, required = true)
    public final void addFocusListener(@Nonnull ChangeListener<ModelWithHitTest<EditableItem>> listener) {
        this.focusListeners = ArrayUtil.add(focusListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Remove previously registered {@link #addFocusListener(ChangeListener)} handler.
     */
    @Attributes(nullable = false, required = true)
    public final void removeFocusListener(@Nonnull ChangeListener<ModelWithHitTest<EditableItem>> listener) {
        this.focusListeners = ArrayUtil.remove(focusListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Register handler to receive {@link #fireClickListeners(ModelWithHitTest)} events.
     */
    @Attributes(nullable = false, required = true)
    public final void addClickListener(@Nonnull ChangeListener<ModelWithHitTest<EditableItem>> listener) {
        this.clickListeners = ArrayUtil.add(clickListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Remove previously registered {@link #addClickListener(ChangeListener)} handler.
     */
    @Attributes(nullable = false, required = true)
    public final void removeClickListener(@Nonnull ChangeListener<ModelWithHitTest<EditableItem>> listener) {
        this.clickListeners = ArrayUtil.remove(clickListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    private static UnsupportedOperationException passThrough(UnsupportedOperationException e) {
        return e;
    }
    private ChangeListener.ListenerChain<ItemEvent<EditableItem>> itemEventHandler;

    /**
     * Keeps an entry for each selected label whose owner is a stripe and supplies its brush
     * through factoryFor; addedItems records what was put, so labels that lost their owner can
     * still be dropped.
     */
    private static class StripeLabelSelectionModelManager extends ShapeNodeData<Binding> {
        private final TableEditorInputMode owner;
        private ItemModel<Binding> selectionModel;
        static final Symbol ITEM_SELECTION_CHANGED_KEY = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode.StripeLabelSelectionModelManager#ItemSelectionChangedHandler(java.lang.Object,com.yworks.yfiles.view.ItemSelectionChangedEventArgs)yWorks.Controls.ItemSelectionChangedEventArgs<yWorks.Graph.ILabel>");

        public StripeLabelSelectionModelManager(TableEditorInputMode editor) {
            super(Binding.class);
            owner = editor;
        }

        /**
         * Builds the listener for the label selection model; only ITEM_SELECTION_CHANGED_KEY is
         * accepted, and the same manager and key pair is used again for removal.
         */
        static ChangeListener.ListenerChain<LockableItem<Binding>> createSelectionHandler(final StripeLabelSelectionModelManager manager, final Symbol key) {
            return new ChangeListener.ListenerChain<LockableItem<Binding>>(manager, key,
                    new ChangeListener<LockableItem<Binding>>() {
                        @Override
                        public void onChanged(Object sender, LockableItem<Binding> event) {

                            if (key == ITEM_SELECTION_CHANGED_KEY) {
                                manager.handleSelectionChanged(sender, event);
                                return;
                            }

                            throw new IllegalArgumentException();
                        }
                    }
            );
        }

        public final ItemModel<Binding> getSelectionModel() {
            return selectionModel;
        }

        /**
         * Detaches from the old model, dropping its entries and the listener, before attaching to
         * the new one and copying its current items; null only detaches.
         */
        public final void setSelectionModel(ItemModel<Binding> model) {
            if (selectionModel != model) {
                if (selectionModel != null) {
                    removeAll(selectionModel);
                    selectionModel.removeListener(createSelectionHandler(this, ITEM_SELECTION_CHANGED_KEY));
                }

                selectionModel = model;
                if (selectionModel != null) {
                    selectionModel.addListener(createSelectionHandler(this, ITEM_SELECTION_CHANGED_KEY));
                    putAll(selectionModel);
                }
            }
        }

        /**
         * For labels on a stripe, a locked event puts the label and an unlocked one removes it;
         * other labels are removed only when they have no owner and were put earlier.
         */
        private <T extends Binding> void handleSelectionChanged(Object sender, LockableItem<T> event) {
            boolean patched = FeatureFlags.isPatchEnabled();
            if (event.getValue().getOwner() instanceof LabelNode) {
                if (event.isLocked()) {
                    put(event.getValue());
                    if (!patched) {
                        return;
                    }
                }

                remove(event.getValue());
                if (!patched) {
                    return;
                }
            }

            if (event.getValue().getOwner() == null && addedItems.contains(event.getValue())) {
                remove(event.getValue());
            }
        }

        /**
         * Mirrors what put added, because a label whose owner has gone can no longer be recognized
         * as a stripe label.
         */
        private final HashSet<Binding> addedItems = new HashSet<Binding>();

        @Override
        public void put(Binding binding) {
            addedItems.add(binding);
            super.put(binding);
        }

        @Override
        public void remove(Binding binding) {
            addedItems.remove(binding);
            super.remove(binding);
        }

        /**
         * When the base lookup fails, the selected stripe labels are scanned for one whose stored
         * object is the same instance as bounds.
         */
        @Override
        public Binding keyOf(CanvasObject bounds) {
            boolean fastPath = FeatureFlags.isFastPathEnabled();
            Binding found = super.keyOf(bounds);
            if (found != null) {
                return found;
            }

            for (Binding candidate : Stream2.where(getSelectionModel(), new Function<Binding, Boolean>() {
                @Override
                public Boolean apply(Binding c) {
                    return c.getOwner() instanceof LabelNode;
                }
            })) {
                if (get(candidate) == bounds) {
                    return candidate;
                }
                if (!fastPath) {
                    break;
                }
            }

            return null;
        }

        @Override
        protected BrushFactory factoryFor(Binding binding) {
            // The cast assumes a stripe owner, which holds because only stripe labels are put; the
            // brush is requested for the node that holds the label's table, in the SELECTION
            // context.
            Node2 ownerNode = owner.findOwnerNode(((LabelNode)binding.getOwner()).getLookup());
            if (ownerNode != null) {
                PolicyFactory policyFactory = binding.lookup(PolicyFactory.class);
                if (policyFactory != null) {
                    Brush brush = policyFactory.create(owner.getContext(), ownerNode, Context2.SELECTION);
                    BrushFactory factory = brush instanceof BrushFactory ? (BrushFactory)brush : null;
                    if (factory != null) {
                        return factory;
                    }
                    // A plain Brush is wrapped so it can serve as a BrushFactory; no table node or
                    // no PolicyFactory gives null.
                    return new FixedModeAdapter(brush);
                }
            }
            return null;
        }
    }

    /**
     * Adapts one Brush to BrushFactory: the same brush for every item, acceptance of every
     * viewport and object, and the empty geometry resolver, accept-all handler and always-hit
     * tester.
     */
    private static class FixedModeAdapter implements BrushFactory {
        private final Brush selectionHolder;

        public FixedModeAdapter(@Nonnull Brush brush) {
            selectionHolder = brush;
        }

        @Override
        public final Brush wrapBrush(Object item) {
            return selectionHolder;
        }

        @Override
        public final boolean accepts(Viewport viewport, CanvasObject bounds) {
            return true;
        }

        @Override
        public final Geometry2 createGradient(Object item) {
            return Geometry2.emptyResolver;
        }

        @Override
        public final Handler createPattern(Object item) {
            return Handler.acceptAll;
        }

        @Override
        public final HitTester2 createTexture(Object item) {
            return HitTester2.ALWAYS;
        }
    }

    /**
     * Plays the same role for selected stripes, listening to both lists of the DualListModel: rows
     * (Container2) on the left list and columns (LabelBuilder) on the right.
     */
    private static class StripeSelectionModelManager extends ShapeNodeData<LabelNode> {
        static final Symbol ROW_SELECTION_CHANGED_KEY = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode.StripeSelectionModelManager#ItemSelectionChangedHandler(java.lang.Object,com.yworks.yfiles.view.ItemSelectionChangedEventArgs)yWorks.Controls.ItemSelectionChangedEventArgs<yWorks.Graph.IRow>");
        static final Symbol COLUMN_SELECTION_CHANGED_KEY = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode.StripeSelectionModelManager#ItemSelectionChangedHandler(java.lang.Object,com.yworks.yfiles.view.ItemSelectionChangedEventArgs)yWorks.Controls.ItemSelectionChangedEventArgs<yWorks.Graph.IColumn>");

        private final TableEditorInputMode owner;
        private DualListModel selectionModel;

        /**
         * Builds the row list listener; only ROW_SELECTION_CHANGED_KEY is accepted, and any other
         * key throws when an event arrives.
         */
        static ChangeListener.ListenerChain<LockableItem<Container2>> createItemHandler(final StripeSelectionModelManager manager, final Symbol key) {
            return new ChangeListener.ListenerChain<LockableItem<Container2>>(manager, key, new ChangeListener<LockableItem<Container2>>() {
                @Override
                public void onChanged(Object sender, LockableItem<Container2> event) {

                   if (key == ROW_SELECTION_CHANGED_KEY) {
                        manager.handleItemSelectionChanged(sender, event);
                        return;
                    }

                    throw new IllegalArgumentException();
                }
            });
        }

        /**
         * Builds the column list listener; only COLUMN_SELECTION_CHANGED_KEY is accepted.
         */
        static ChangeListener.ListenerChain<LockableItem<LabelBuilder>> createColumnHandler(final StripeSelectionModelManager manager, final Symbol key) {
            return new ChangeListener.ListenerChain<LockableItem<LabelBuilder>>(manager, key,
                    new ChangeListener<LockableItem<LabelBuilder>>() {
                        @Override
                        public void onChanged(Object sender, LockableItem<LabelBuilder> event) {

                            if (key == COLUMN_SELECTION_CHANGED_KEY) {
                                manager.handleItemSelectionChanged(sender, event);
                                return;
                            }

                            throw new IllegalArgumentException();
                        }
                    }
            );
        }

        public final DualListModel getSelectionModel() {
            return selectionModel;
        }

        /**
         * Detaches both list listeners and the old entries before attaching to the new model and
         * copying its items; null only detaches.
         */
        public final void setSelectionModel(DualListModel model) {
            if (selectionModel != model) {
                if (selectionModel != null) {
                    removeAll(selectionModel);
                    selectionModel.getLeftList().removeListener(createItemHandler(this, ROW_SELECTION_CHANGED_KEY));
                    selectionModel.getRightList().removeListener(createColumnHandler(this, COLUMN_SELECTION_CHANGED_KEY));
                }

                selectionModel = model;
                if (selectionModel != null) {
                    selectionModel.getLeftList().addListener(createItemHandler(this, ROW_SELECTION_CHANGED_KEY));
                    selectionModel.getRightList().addListener(createColumnHandler(this, COLUMN_SELECTION_CHANGED_KEY));
                    putAll(selectionModel);
                }
            }
        }

        /**
         * A locked event puts the stripe; an unlocked one removes it.
         */
        private <T extends LabelNode> void handleItemSelectionChanged(Object sender, LockableItem<T> event) {
            boolean fastPath = FeatureFlags.isFastPathEnabled();
            if (event.isLocked()) {
                put(event.getValue());
                if (fastPath) {
                    return;
                }
            }

            remove(event.getValue());
        }

        /**
         * Returns null when neither list holds a stripe whose stored object is the same instance
         * as bounds.
         */
        @Override
        public LabelNode keyOf(CanvasObject bounds) {
            boolean patched = FeatureFlags.isPatchEnabled();
            LabelNode found = super.keyOf(bounds);
            if (found != null) {
                return found;
            }

            // Columns are searched first, then rows.
            Object key = null;
            int phase;
            Iterator iterator = getSelectionModel().getRightList().iterator();
            while (true) {
                if (iterator.hasNext()) {
                    LabelBuilder record = (LabelBuilder) iterator.next();
                    key = get(record);
                    if (patched) {
                        phase = 1;
                        break;
                    }

                    if (key == bounds) {
                        return record;
                    }
                    if (!patched) {
                        continue;
                    }
                }

                iterator = getSelectionModel().getLeftList().iterator();
                phase = 0;
                break;
            }

            while (true) {
                if (phase != 0) {
                    // key is a Container2

                    Container2 container = (Container2) key;
                    if (get(container) == bounds) {
                        return container;
                    }
                    if (!patched) {
                        phase = 0;
                        continue;
                    }
                }
                else if (iterator.hasNext()) {
                    key = iterator.next();
                    phase = 1;
                    continue;
                }

                return null;
            }
        }

        public StripeSelectionModelManager(TableEditorInputMode editor) {
            super(LabelNode.class);
            owner = editor;
        }

        @Override
        protected BrushFactory factoryFor(LabelNode labelNode) {
            Node2 ownerNode = owner.findOwnerNode(labelNode.getLookup());
            if (ownerNode != null) {
                PolicyFactory policyFactory = labelNode.lookup(PolicyFactory.class);
                if (policyFactory != null) {
                    Brush brush = policyFactory.create(owner.getContext(), ownerNode, Context2.SELECTION);
                    // Unlike the label manager, this always wraps the brush, even when it already
                    // is a BrushFactory.
                    return new FixedModeAdapter(brush);
                }
            }

            return null;
        }
    }

    /**
     * Connects the NavigationController workflow to this mode: filters built from acceptsEdit and
     * acceptsLabelEdit, label geometry shifted from table to node coordinates, creation and text
     * changes applied to the stripe's GraphContext, and workflow events re-fired as this mode's
     * events.
     */
    private static class EditorCallbacks extends NavigationController {
        private final TableEditorInputMode owner;
        static final Symbol SHOULD_EDIT_LABEL_KEY = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#ShouldEditLabel(com.yworks.yfiles.graph.IModelItem)yWorks.Graph.IModelItem");
        static final Symbol SHOULD_ADD_LABEL_KEY = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#ShouldAddLabel(com.yworks.yfiles.graph.IModelItem)yWorks.Graph.IModelItem");

        @Override
        protected void onBlur(final Binding label) {
            // onBlur becomes an edit request and onFocus an item click, each carrying the label
            // and its owner.
            owner.fireEditRequested(new TypedEntry(label, label.getOwner() ));
        }

        @Override
        protected void onFocus(final Binding label) {
            owner.fireItemClicked( new TypedEntry(label, label.getOwner()));
        }

        /**
         * A label whose layout parameter accepts it as it is, or whose owner is not a stripe, is
         * returned unchanged; otherwise a WrappedLabelItem is built whose owner is a Path holding
         * the stripe lookup, the stripe's bounds relative to its table node, and the stripe's
         * value.
         */
        private Binding findLabelOwner(final Binding label, ItemCollectionProvider target) {
            if (label.getLayoutParameter().accepts(label)) {
                return label;
            }

            LabelNode stripe = target instanceof LabelNode ? (LabelNode) target : null;
            if (stripe == null) {
                return label;
            }

            GraphContext graph = stripe.getLookup();

            Node2 ownerNode = owner.findOwnerNode(graph);

            Path path = new Path();
            path.setParent(Lookup.of(LabelNode.class, stripe));
            path.setGraphModel(TreeUtil.getOffsetBounds(stripe, ownerNode));
            path.setValue(stripe.getValue());

            return new WrappedLabelItem(path, label);
        }

        /**
         * SHOULD_ADD_LABEL_KEY leads to acceptsEdit and SHOULD_EDIT_LABEL_KEY to acceptsLabelEdit;
         * any other key throws on the first test.
         */
        static Predicate<EditableItem> createLabelFilter(TableEditorInputMode editor, Symbol key) {
            return new Predicate<EditableItem>() {
                @Override
                public boolean test(EditableItem item) {

                    if (key == SHOULD_ADD_LABEL_KEY)
                        return editor.acceptsEdit(item);
                    if (key == SHOULD_EDIT_LABEL_KEY)
                        return editor.acceptsLabelEdit(item);

                    throw new IllegalArgumentException();
                }
            };
        }

        public EditorCallbacks(TableEditorInputMode editor) {
            owner = editor;
            // selectionFilter, containerFilter and itemFilter are inherited fields read by the
            // navigation workflow.
            selectionFilter = createLabelFilter(editor, SHOULD_EDIT_LABEL_KEY);
            containerFilter = createLabelFilter(editor, SHOULD_ADD_LABEL_KEY);
            // Labels not on a stripe pass, and stripe labels pass only when their table sits on no
            // node of the current graph.
            itemFilter = new Predicate<Binding>() {
                @Override
                public boolean test(Binding label) {
                    ItemCollectionProvider target;
                    LabelNode stripe = (target = label.getOwner()) instanceof LabelNode ? (LabelNode) target : null;
                    if (stripe != null) {
                        return editor.findOwnerNode(stripe.getLookup()) == null;
                    }
                    return true;
                }
            };
        }

        @Override
        protected OrientedRect getLayout(Binding label) {
            // The layout is computed for the wrapped label so that a stripe-relative layout
            // parameter applies.
            Binding ownerLabel = findLabelOwner(label, label.getOwner());
            ItemCollectionProvider target;
            LabelNode stripe = (target = ownerLabel.getOwner()) instanceof LabelNode ? (LabelNode) target : null;
            if (stripe != null) {
                Node2 ownerNode = owner.findOwnerNode(stripe.getLookup());
                if (ownerNode != null) {
                    OrientedRect layout = super.getLayout(ownerLabel);
                    // For example, an anchor of (10, 5) and an owner node point of (200, 100) give
                    // an anchor of (210, 105); width, height and the orientation (cos, sin) are
                    // kept.
                    return new OrientedRect2(
                            layout.getAnchorX() + ownerNode.getPointView().getX(),
                            layout.getAnchorY() + ownerNode.getPointView().getY(),
                            layout.getWidth(), layout.getHeight(), layout.getCos(), layout.getSin());
                }
            }

            return super.getLayout(ownerLabel);
        }

        @Override
        protected NodeView getView() {
            // The FocusFeature's node view is preferred when the feature exists; otherwise this
            // mode's own view is used.
            FocusFeature focusFeature = getScreen().lookup(FocusFeature.class);
            return focusFeature != null ? focusFeature.getView() : owner.getDefaultSelection();
        }

        @Override
        protected void onLabelChanged(Binding label, String text) {
            owner.beginLabelEdit(label, text);
        }

        @Override
        protected void onSelection(TextRequest request) {
            owner.fireTextChanged(request);
        }

        @Override
        protected ToolContext getScreen() {
            return owner.getContext();

        }

        @Override
        protected Appearance createAppearance(ItemCollectionProvider target) {
            // The cast assumes a stripe target; a stripe without a table context gets the north
            // position of the stripe label model.
            LabelNode stripe = (LabelNode) target;
            if (stripe.getLookup() == null) {
                return StripeLabelModel.northPosition;
            }

            return TableLayouts.getAppearance(stripe.getLookup(), stripe);
        }

        @Override
        protected app.graph.style.node.NodeView createBehavior(ItemCollectionProvider target) {
            // As with createAppearance, a stripe without a table context gets the void label
            // style.
            LabelNode stripe = (LabelNode) target;
            if (stripe.getLookup() == null) {
                return VoidLabelStyle.INSTANCE;
            }
            return TableLayouts.getNodeView(stripe.getLookup(), stripe);
        }

        @Override
        protected ToolContext getContext() {
            return owner.getContext();
        }

        /**
         * Adds a label only for stripes in a table. Empty text is accepted only when editing is
         * not allowed, so with editing allowed an empty entry creates nothing and null is
         * returned; without a given size, TableLayouts.addLabel supplies it.
         */
        @Override
        protected Binding createNode(ItemCollectionProvider target, String text, @Nullable SizeD size, Appearance appearance, app.graph.style.node.NodeView style, Object tag) {
            Binding created = null;
            boolean editable = owner.isEditable();
            FocusFeature focusFeature = owner.findController();
            if (focusFeature != null) {
                editable &= focusFeature.allowsEditing();
            }

            LabelNode stripe = target instanceof LabelNode ? (LabelNode) target : null;
            if (stripe != null) {
                if (text.length() > 0 || !editable) {
                    GraphContext graph = stripe.getLookup();
                    if (graph != null) {
                        created = size != null ?
                                graph.addLabel(stripe, text, appearance, style, size, tag)
                                :
                                graph.addLabel(stripe, text, appearance, style, TableLayouts.addLabel(graph, stripe, style, appearance, text, tag), tag);
                    }
                }
            }
            return created;
        }

        /**
         * For a stripe whose table sits on no graph node, a LabelVisual only receives the text and
         * onExit fires; otherwise unchanged text does nothing, and empty text with editing allowed
         * removes the label, while any other text is set.
         */
        @Override
        void onChildLabel(Binding label, String text) {
            boolean patched = FeatureFlags.isPatchEnabled();
            ItemCollectionProvider target;
            LabelNode stripe = (target = label.getOwner()) instanceof LabelNode ? (LabelNode) target : null;
            boolean flag = false;
            if (stripe != null) {
                flag = owner.findOwnerNode(stripe.getLookup()) == null;
            }

            if (flag) {
                LabelVisual labelVisual = label instanceof LabelVisual ? (LabelVisual) label : null;
                if (labelVisual != null) {
                    labelVisual.setLabel(text);
                    onExit(new TypedEntry(label, stripe));
                }
                if (!patched) {
                    return;
                }
            }

            ItemCollectionProvider candidate;
            stripe = (candidate = label.getOwner()) instanceof LabelNode ? (LabelNode) candidate : null;
            boolean editable = owner.isEditable();
            FocusFeature focusFeature = owner.findController();
            if (focusFeature != null) {
                editable &= focusFeature.allowsEditing();
            }

            if (stripe != null) {
                if (!Strings.equal(label.getName(), text)) {
                    GraphContext graph = stripe.getLookup();

                    if (graph != null) {
                        // With editing not allowed, empty text does not remove the label but is
                        // stored like any other text.
                        if (text.length() < 1 && editable) {
                            graph.removeLabel(label);
                            owner.notifyItemChanged(label);
                        }
                        else {
                            graph.setLabelText(label, text);
                            // Columns (LabelBuilder) check the column label defaults and other
                            // stripes the row label defaults. The size is recomputed through the
                            // wrapped owner label and written only when it differs.
                            if ((stripe instanceof LabelBuilder ? graph.getLabelProperties() : graph.getNodeProperties()).getLabels().isAutoAdjustPreferredSize()) {
                                SizeD size = sizeOf(findLabelOwner(label, label.getOwner()));
                                if (SizeD.areNotEqual(size, label.getPreferredSize())) {
                                    graph.setLabelSize(label, size);
                                }
                            }
                            onExit(new TypedEntry(label, stripe));

                            // Listeners are told about a renamed label just as about a removed
                            // one, through the changed event.
                            owner.notifyItemChanged(label);
                        }
                    }
                }
            }
        }

        @Nonnull
        public static final SizeD sizeOf(Binding label) {
            // The measurement is delegated to the style's getArrowHead object, so the label must
            // have a style.
            app.graph.style.node.NodeView style = label.getStyle();
            return style.getArrowHead().measure(label, style);
        }

        @Override
        protected void onPreparing(SelectionState2 state) {
            // Edit-starting and edit-finished listeners receive the helper's own SelectionState2,
            // so handled flags they set are visible to the helper.
            owner.fireEditStarting(state);
        }

        @Override
        protected void onPrepared(SelectionState2 state) {
            owner.fireEditFinished(state);
        }

        @Override
        protected void onEnter(TypedEntry entry) {
            owner.fireSelectionChanged(entry);
        }

        @Override
        protected void onExit(TypedEntry entry) {
            owner.fireCellSelection(entry);
        }

        /**
         * Collects the selected stripe labels first and then every selected stripe, as the items
         * the helper works on.
         */
        @Override
        protected Iterable<EditableItem> getChildren() {
            boolean patched = FeatureFlags.isPatchEnabled();
            ArrayList list = new ArrayList();
            if (owner.selection != null) {
                Iterator iterator = owner.selection.edgeSelection().iterator();
                while (iterator.hasNext()) {
                    Binding label = (Binding) iterator.next();
                    if (patched) {
                        return list;
                    }
                    if (label.getOwner() instanceof LabelNode) {
                        list.add(label);
                    }
                    if (!patched) {
                        continue;
                    }
                    break;
                }
            }

            // Selected stripes are appended after the labels, even when there is no composite
            // selection.
            owner.getStateProvider().forEach(list::add);
            return list;
        }

        /**
         * Delegates every member to the wrapped label except getOwner, which returns the table
         * context. setUserData writes through to the wrapped label.
         */
        private static class WrappedLabelItem implements Binding {
            private final ItemCollectionProvider tableContext;
            private final Binding wrappedItem;

            public WrappedLabelItem(ItemCollectionProvider tableContext, Binding wrappedItem) {
                this.tableContext = tableContext;
                this.wrappedItem = wrappedItem;
            }

            @Override
            public final <TLookup> TLookup lookup(Class<TLookup> type) {
                return wrappedItem.lookup(type);
            }

            @Override
            public final Object getValue() {
                return wrappedItem.getValue();
            }

            @Override
            public final void setValue(Object userData) {
                wrappedItem.setValue(userData);
            }

            @Override
            public final app.graph.style.node.NodeView getStyle() {
                return wrappedItem.getStyle();
            }

            @Override
            @Nonnull
            public final SizeD getPreferredSize() {
                return wrappedItem.getPreferredSize();
            }

            @Override
            public final ItemCollectionProvider getOwner() {
                return tableContext;
            }

            @Override
            public final String getName() {
                return wrappedItem.getName();
            }

            @Override
            public final Appearance getLayoutParameter() {
                return wrappedItem.getLayoutParameter();
            }
        }
    }
  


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
  public final void setEditable2(boolean active2) {
    // The rethrow helper returns the same exception, so this catch throws it unchanged.
    try {
      if (this.active2 == active2) {
        return;
      }

      this.active2 = active2;
      // Before install only the flag changes; install reads it later through isEditable2.
      if (getContext() == null) {
        return;
      }
      CanvasLike controller;
      Canvas object = getContext().getCanvas();

      controller = object instanceof CanvasLike ? (CanvasLike) object : null;
      if (this.active2) {
        // Switching on captures the canvas's current element model as the new bridge and installs
        // the composite selection over it.
        ElementModel handler = ControlFlags.findLabelHandler(getContext());
        installEditor(handler, controller, ControlFlags.findGraph(getContext()));
      } else {
        // Switching off drops the label visual manager and disposes the composite selection before
        // handing the canvas its saved model back.
        clearColumnDelegate();
        if (selection != null) {
          selection.dispose();
          selection = null;
        }

        if (controller != null) {
          controller.setElementModel(bridge);
        }
      }
    } catch (UnsupportedOperationException ex) {
      throw rethrow(ex);
    }
  }


  /**
   * Does nothing without a label handler model or a CanvasLike canvas. The canvas model is saved
   * as bridge, combined with the stripe selection into a CompositeStripeSelection, given the graph
   * as descriptor, and set on the canvas after the label visual manager is built.
   */
  private void installEditor(ElementModel bridge, CanvasLike controller, Graph graph) {
    if (bridge == null || controller == null) {
      return;
    }

    this.bridge = bridge;
    CompositeStripeSelection created = new CompositeStripeSelection(bridge, getStateProvider());
    created.setEnabled(isVisibleOnSelection());
    selection = created;
    this.selection.setStripeDescriptor(graph);
    updateColumnDelegate();
    controller.setElementModel(this.selection);
  }

  public final boolean isVisibleOnSelection() {
    return focusable;
  }

  public final void setVisibleOnSelection(boolean focusable) {
    // The visibility is passed on to the composite selection only while it exists; before that,
    // installEditor applies it.
    try {
      if (this.focusable == focusable) {
        return;
      }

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
    // The visual managers are detached first, while the selection models they listen to still
    // exist.
    clearRowDelegate();
    clearColumnDelegate();

    Canvas value = context.getCanvas();

    CanvasLike controller = value instanceof CanvasLike ? (CanvasLike) value : null;
    if (controller != null) {
      // A new chain with the same owner and key as the one added in install identifies the graph
      // listener to remove.
      controller.removeGraphListener(createGraphChangedListener(this, graphChangedKey));
    }

    if (selection != null) {
      selection.dispose();
      selection.setStripeDescriptor(null);
    }
    selection = null;

    // The canvas gets its former element model back only when one was saved.
    if (bridge != null && controller != null) {
      controller.setElementModel(bridge);
    }
    bridge = null;

    DualListModel stateProvider = getStateProvider();
    final StripeSelection stripeSelection =
        stateProvider instanceof StripeSelection ? (StripeSelection) stateProvider : null;
    if (stripeSelection != null) {
      // A null change set disconnects the default stripe selection from the graph it was bound to
      // in install.
      stripeSelection.applyChangeSet(null);
    }
    super.uninstall(context);

    final FocusFeature feature = context.lookup(FocusFeature.class);
    if (feature != null) {
      // The command handlers move back from the FocusFeature's keyboard mode to this mode's own,
      // and the saved auto-enabled state is written back.
      onTableEditorChanged(feature.getKeyboardMode(), getTableEditor());
      getTableEditor().setAutoEnabled(editing);
      unregisterClickHandlers(feature);

      // The click handlers are attached again to this mode's click mode and its saved snapping
      // state is restored.
      replaceEditor(null, this.getEditor());
      this.getEditor().setSnapping(dirty);

      // The node view hook runs with the feature's view as old and this mode's view as new, the
      // reverse of install.
      onSpecChanged(feature.getNodeView(), getDefaultSelection());
      this.getDefaultSelection().setEnabled(active);
      feature.removeDeletionListener(
          createSelectionChangedListener(this, deletingSelectionMember));
    }
  }


  /**
   * Only graphChangedKey is accepted and leads to applyState; any other key throws when the canvas
   * reports a change.
   */
  static ListenerChain<ItemEvent<Graph>> createGraphChangedListener(
      TableEditorInputMode stage, Symbol self) {
    return new ListenerChain<>(stage, self, new ChangeListener<ItemEvent<Graph>>() {
      @Override
      public void onChanged(Object bindingMode, ItemEvent<Graph> value) {
        if (self == graphChangedKey) {
          stage.applyState(bindingMode, value);
        } else {
          throw new IllegalArgumentException();
        }
      }
    });
  }


  /**
   * Only deletingSelectionMember is accepted and leads to handleUpdate, so deleting the
   * FocusFeature's selection also deletes the selected stripes.
   */
  static ListenerChain<ModelItem<EditableItem>> createSelectionChangedListener(
      TableEditorInputMode stage, Symbol self) {
    return new ListenerChain<>(stage, self, new ChangeListener<ModelItem<EditableItem>>() {
      @Override
      public void onChanged(Object bindingMode, ModelItem<EditableItem> value) {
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
      // Without a canvas no manager is created and clickHandler keeps its current value.
      if (this.getCanvas() != null) {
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
      if (this.getCanvas() == null) {
        return;
      }

      // The label manager needs the composite selection's label list, so it is built only while
      // that selection exists.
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
      // The provider is created once and kept; a subclass supplies another one through
      // createStateProvider.
      if (this.editContext != null) {
        return this.editContext;
      }
      this.editContext = this.createStateProvider();
      return this.editContext;
    } catch (UnsupportedOperationException ex) {
      throw rethrow(ex);
    }
  }

  @Nonnull
  protected DualListModel createStateProvider() {
    // The default is a StripeSelection, which install and uninstall recognize in order to bind it
    // to the graph through applyChangeSet.
    StripeSelection result = new StripeSelection();
    result.setLeftEnabled(false);
    return result;
  }

  private TableEditorInputMode.StripeSelectionModelManager createRowDelegate() {
    TableEditorInputMode.StripeSelectionModelManager rowDelegate;
    rowDelegate = new TableEditorInputMode.StripeSelectionModelManager(this);
    CanvasObjectGroup rootGroup;
    try {
      // The selection model is set before the builder, so the existing selected stripes are put
      // first; the root group is null without a canvas.
      rowDelegate.setSelectionModel(this.getStateProvider());
      rootGroup = getCanvas() != null ? this.getCanvas().getRootGroup() : null;
    } catch (UnsupportedOperationException ex) {
      throw rethrow(ex);
    }
    rowDelegate.setBuilder(rootGroup);
    return rowDelegate;
  }

  private StripeLabelSelectionModelManager createColumnDelegate() {
    StripeLabelSelectionModelManager columnDelegate;
    columnDelegate = new StripeLabelSelectionModelManager(this);
    CanvasObjectGroup rootGroup;

    try {
      // Requires a non-null composite selection, which updateColumnDelegate checks before calling
      // this.
      columnDelegate.setSelectionModel(this.selection.edgeSelection());
      rootGroup = getCanvas() != null ? this.getCanvas().getRootGroup() : null;
    } catch (UnsupportedOperationException ex) {
      throw rethrow(ex);
    }
    columnDelegate.setBuilder(rootGroup);
    return columnDelegate;
  }

  /**
   * Cleans up the row selection model manager
   */
  private void clearRowDelegate() {
    try {
      if (clickHandler != null) {
        // Setting a null model detaches the manager's listeners and entries before the reference
        // is dropped.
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
    // Delegates with no extra predicate, so every cell that fits the mode and the flags qualifies.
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
    // No table node under the point, or no CellIterable on it, gives null.
    Node2 hitHandler = findHandler(getCanvas(), getContext(), viewPoint);
    if (hitHandler != null) {
      final CellIterable linkIterable = hitHandler.lookup(CellIterable.class);
      if (linkIterable != null) {
        return Stream2.firstMatchOrNull(linkIterable.cells(getContext(), viewPoint, hitHandler),
            new Function<NodeLink, Boolean>() {
              @Override
              public Boolean apply(NodeLink link) {
                CellFlag linkPos = link.getOwner();
                // linkPos AND hitContext equals linkPos when every bit of the cell's position lies
                // within hitContext; for example hitContext HEADER rejects a cell that also
                // carries another bit.
                return isHandleApplicable(link.getNode(), isSelected)
                    && linkPos
                    .and(hitContext).equals(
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
      // LabelBuilder is tested first, so a node that is both kinds is judged by the COLUMN bit only.
      if (hitHandler instanceof LabelBuilder) {
        return !SelectionMode.NONE.equals(hitMode
            .and(SelectionMode.COLUMN));
      }
      if (hitHandler instanceof Container2) {
        return !SelectionMode.NONE.equals(hitMode.and(SelectionMode.ROW));
      }
      // A node of neither kind fits only a NONE mode, whereas isDeletionAllowed always rejects
      // such a node.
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
    // The search uses the canvas only, not the tool context's locator that findItem consults.
    return GraphContext.findLinks(viewPoint, isSelected, hitContext, getCanvas(),
        headerPositions);
  }

  /**
   * @see #createHandle(LabelNode, int, double)
   */
  @Nullable
  public final LabelNode createHandleAt(
      @Nonnull LabelNode node,
      int horizontalColumn) {
    // Passes -1.0 so that createHandle picks the default size of the graph context.
    return createHandle(node, horizontalColumn, -1.0);
  }

  /**
   * Creates a new node next to the given one; a negative <code>hostData</code> selects the
   * default spacing of the graph context.
   */
  @Nullable
  public LabelNode createHandle(@Nonnull LabelNode node, int horizontalColumn, double hostData) {
    try {
      if (node.getLookup() == null) {
        return null;
      }
      GraphContext graphContext = node.getLookup();

      // Only negative values pick the default; zero is used as given. For example createHandleAt
      // passes -1.0, so a LabelBuilder gets the column default size and a row the row default size.
      if (hostData < 0) {
        hostData = (node instanceof LabelBuilder) ? graphContext.getLabelProperties().getSize()
            : graphContext.getNodeProperties().getSize();
      }

      // findOwnerNode may return null for a table that sits on no graph node, and that value is
      // passed to StripeEditor as is.
      LabelNode result = StripeEditor
          .createStripe(graphContext, node, horizontalColumn, hostData,
              findOwnerNode(graphContext), getContext());

      // The canvas is repainted after every creation; without a canvas the new stripe is still
      // returned.
      if (getCanvas() != null) {
        getCanvas().repaint();
      }
      return result;
    } catch (UnsupportedOperationException ex) {
      throw rethrow(ex);
    }
  }

  @Override
  protected void reset() {
    // The superclass resets first, then each child is restarted in installModes order; the getters
    // create any mode not yet built, so the null checks only matter when a create method returns
    // null.
    super.reset();

    ResizeStripeInputMode rowModel = getRowModel();
    try {
      if (rowModel != null) {
        rowModel.restart();
      }
    } catch (UnsupportedOperationException ex) {
      throw rethrow(ex);
    }
    {
      RouteEditTool pressModel = getPressModel();
      try {
        if (pressModel != null) {
          pressModel.restart();
        }
      } catch (UnsupportedOperationException ex) {
        throw rethrow(ex);
      }
    }
    {
      ClickInputMode editor = getEditor();
      try {
        if (editor != null) {
          editor.restart();
        }
      } catch (UnsupportedOperationException ex) {
        throw rethrow(ex);
      }
    }
    {
      KeyboardInputMode tableEditor = getTableEditor();
      try {
        if (tableEditor != null) {
          tableEditor.restart();
        }
      } catch (UnsupportedOperationException ex) {
        throw rethrow(ex);
      }
    }
    {
      NodeView item = getDefaultSelection();
      try {
        if (item != null) {
          item.restart();
        }
      } catch (UnsupportedOperationException ex) {
        throw rethrow(ex);
      }
    }
    {
      DropTool selectionMode = getSelectionMode();
      try {
        if (selectionMode != null) {
          selectionMode.restart();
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
      // The command handlers move from this mode's keyboard mode to the FocusFeature's, and this
      // mode's keyboard mode is switched off after its state is saved.
      onTableEditorChanged(getTableEditor(), tableEditor);
      editing = getTableEditor().isAutoEnabled();
      getTableEditor().setAutoEnabled(false);

      // The click handlers leave this mode's click mode, which is muted after its snapping state
      // is saved; clicks then arrive from the FocusFeature through registerClickHandlers.
      replaceEditor(getEditor(), null);
      dirty = getEditor().isSnapping();
      getEditor().setSnapping(false);
      registerClickHandlers(target);
      onSpecChanged(getDefaultSelection(), target.getNodeView());
      // The node view's enabled state is saved before it is switched off, so uninstall can restore
      // it.
      active = getDefaultSelection().isEnabled();
      getDefaultSelection().setEnabled(false);
      // The FocusFeature's deletions are forwarded to handleUpdate, which deletes the selected
      // stripes.
      target.addDeletionListener(createSelectionChangedListener(this, deletingSelectionMember));
    }

    // The superclass install runs after the child states are saved; the row visual manager and the
    // graph binding follow, since they need the canvas.
    super.install(context, concurrencyController);
    updateRowDelegate();

    DualListModel stateProvider = getStateProvider();
    final StripeSelection stripeSelection =
        stateProvider instanceof StripeSelection ? (StripeSelection) stateProvider : null;
    if (stripeSelection != null) {
      stripeSelection.applyChangeSet(ControlFlags.findGraph(context));
    }

    CanvasLike controller;
    Canvas object = context.getCanvas();
    controller = object instanceof CanvasLike ? (CanvasLike) object : null;

    // The composite selection goes onto the canvas only when isEditable2 is set; setEditable2 can
    // add it later.
    if (isEditable2()) {
      installEditor(ControlFlags.findLabelHandler(context), controller, ControlFlags.findGraph(context));
    }

    if (controller != null) {
      // The graph listener keeps the stripe selection in step when the canvas shows another graph.
      controller.addGraphListener(createGraphChangedListener(this, graphChangedKey));
    }
  }

  /**
   * Both the press and release variants of item clicks go to processClick and both variants of
   * double clicks go to handleInput; unregisterClickHandlers removes the same four.
   */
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


  /**
   * ON_ITEM_CLICKED_KEY leads to processClick and doubleClickItemMember to handleInput; any other
   * key throws when an event arrives.
   */
  static ListenerChain<ValueInputMode<EditableItem>> createClickListener(
      TableEditorInputMode stage, Symbol self) {
    return new ListenerChain<>(stage, self, new ChangeListener<ValueInputMode<EditableItem>>() {
      @Override
      public void onChanged(Object bindingMode, ValueInputMode<EditableItem> value) {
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
    feature.removeDoubleClickListener(createClickListener(this, doubleClickItemMember));
    feature.removeDoubleClickReleaseListener(createClickListener(this, doubleClickItemMember));

    feature.removeItemClickListener(createClickListener(this, ON_ITEM_CLICKED_KEY));
    feature.removeItemClickReleaseListener(createClickListener(this, ON_ITEM_CLICKED_KEY));
  }

  /**
   * Returns its argument unchanged, so each catch block that uses it throws the exception it
   * caught.
   */
  private static RuntimeException rethrow(RuntimeException ex) {
    return ex;
  }
}
