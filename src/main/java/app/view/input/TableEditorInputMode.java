package app.view.input;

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
import app.binding.TablePart;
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

public class TableEditorInputMode extends FeatureFlags {

  public TableEditorInputMode() {
    initialize(true);
  }

  @Nonnull
  public final ResizeStripeInputMode getRowModel() {
    if (rowModel == null) {
      // The field is assigned inside the argument, so it is already set when the hook runs. The
      // hook gets null as the old value on first access.
      onRowModelChanged(null, rowModel = createRowModel());
    }
    return rowModel;
  }

  public final void setRowModel(@Nonnull ResizeStripeInputMode value) {
    // Passing the current instance returns before the installed check, so it never throws.
    if(rowModel == value) {
      return;
    }

    // A non-null context means this mode is installed, and sub-modes cannot be swapped then.
    if (getContext() != null) {
      throw new UnsupportedOperationException("Changing the mode while this mode is Installed is not supported.");
    }

    ResizeStripeInputMode old = this.rowModel;
    this.rowModel = value;
    onRowModelChanged(old, value);
  }

  protected void onRowModelChanged(@Nullable ResizeStripeInputMode oldValue, @Nonnull ResizeStripeInputMode newValue) {
    ;
  }

  @Nonnull
  protected ResizeStripeInputMode createRowModel() {
    return new ResizeStripeInputMode();
  }



  @Override
  protected Object getService(Class type) {
    // ChildRule lookups are answered with this mode's handler, which is created on first request.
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

  /**
   * No installed check here: the handler can be replaced at any time, but never with null.
   */
  public final void setHandler(@Nonnull ChildRule value) {
    if(value == null) {
      throw Errors.nullNamed("value");
    }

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
    // Presses reach the new tool only where canClickAt accepts the location.
    result.setHitTester(new TableEditorInputMode.HitFilter(this));
    return result;
  }

  private ToolContext getHitTester() {
    return hitTester != null ? hitTester : (hitTester = createHitTester());
  }

  /**
   * Accepts a location only when there is connectivity, no selected label lies under it, and a
   * cell there has a header flag other than NONE on its owner and a node offering a FigureHandle.
   */
  private boolean canClickAt(ToolContext canvas, @Nonnull Point location) {
    if (getConnectivity() == null) {
      return false;
    } else {
      FocusFeature context = getContext() == null ? null : getContext().getService(FocusFeature.class);
      if (context != null) {
        // Selected labels take precedence: any hit on one rejects the click before cells are
        // examined.
        QueryIterable node1 = ((FocusFeatureImpl) context).queryLabels(this.getHitTester(), location, new GraphElementType[]{GraphElementType.ALL}, selectedFilter(context.getItemModel(), TableEditorInputMode.isSelectedMember));
        if (Stream2.isNotEmpty(node1)) {
          return false;
        }
      }

      Node2 node = this.findHandler(this.getConnectivity(), this.getContext(), location);
      // With no node under the location, nothing can be clicked.
      if (node != null) {
        CellIterable cellIterator = node.lookup(CellIterable.class);
        // A node without a CellIterable is never clickable.
        return cellIterator != null && Stream2.any(cellIterator.cells(this.getContext(), location, node), new Function<NodeLink, Boolean>() {
          @Override
          public Boolean apply(NodeLink c1) {
            return !CellFlag.NONE.equals(c1.getOwner().getCellFlag(CellFlag.HEADER)) && c1.getNode().lookup(FigureHandle.class) != null;
          }
        });
      } else {
        return false;
      }
    }
  }

  /**
   * The symbol is checked when the predicate is tested, not when it is built. Any symbol other
   * than isSelectedMember makes every test throw.
   */
  static Predicate<EditableItem> selectedFilter(ItemModel<EditableItem> collection, Symbol symbol) {
    return new Predicate<EditableItem>() {
      @Override
      public boolean test(EditableItem ua) {
        if (symbol == TableEditorInputMode.isSelectedMember) {
          return collection.contains(ua);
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

  /**
   * Unlike the other setters, this checks for an installed context first, so it throws while
   * installed even when the same instance is passed again.
   */
  public final void setSelectionMode(@Nonnull DropTool value) {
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
    DropTool result = new DropTool();
    // The selection tool is created with auto update off and priority 70.
    result.setAutoUpdate(false);
    result.setPriority(70);
    return result;
  }

  protected void onSelectionModeChanged(@Nullable DropTool oldValue, @Nonnull DropTool newValue) {
    ;
  }

  @Nonnull
  public final KeyboardInputMode getTableEditor() {
    if (tableEditor == null) {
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

  protected void onTableEditorChanged(@Nullable KeyboardInputMode oldValue, @Nonnull KeyboardInputMode newValue) {
    // When the default flag is set, each loop below stops after its first kind, so only the first
    // entry of handledKinds is detached or attached.
    boolean z = FeatureFlags.isDefaultEnabled();
    // Handlers come off the old editor before any go onto the new one. Removal builds new listener
    // chains with the same mode and symbols as the ones added below.
    if (oldValue != null) {
      Iterator i = handledKinds.iterator();

      while(i.hasNext()) {
        ContextUtil domain = (ContextUtil)i.next();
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
        // Handlers are attached only for kinds that canDelete accepts. Removal above skips this
        // check and walks every kind.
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
   * Only ON_EXECUTE_COMMAND_KEY is supported. Another symbol still yields a chain, but that chain
   * throws when it fires.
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
   * Only canExecuteCommandMember is supported. Another symbol throws on the first change.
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

  /**
   * The default accepts every kind, so all eight kinds get handlers. Override it to leave kinds
   * out of command handling.
   */
  protected boolean canDelete(@Nonnull ContextUtil dom) {
    return true;
  }

  static {
    // The order here is the order in which handlers are attached and detached.
    ArrayList l = new ArrayList<>();
    l.add(ContextUtil.KIND_1);
    l.add(ContextUtil.KIND_2);
    l.add(ContextUtil.KIND_3);
    l.add(ContextUtil.KIND_4);
    l.add(ContextUtil.KIND_5);
    l.add(ContextUtil.KIND_6);
    l.add(ContextUtil.KIND_7);
    l.add(ContextUtil.KIND_8);
    handledKinds = l;
  }

  /**
   * Hit testing defers to the owning mode, so acceptance always follows that mode's current state.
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
   * Filled once by the static initializer and shared by every instance.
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
   * Symbols are compared with ==, so callers must pass these constants rather than build equal
   * ones.
   */
  static final Symbol isSelectedMember = Symbol.intern("com.yworks.yfiles.view.ISelectionModel#IsSelected(com.yworks.yfiles.graph.IModelItem)yWorks.Graph.IModelItem");
  @Nullable
  private DropTool selectionMode;
  @Nullable
  private KeyboardInputMode tableEditor;
  static final Symbol ON_EXECUTE_COMMAND_KEY = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#OnExecuteCommand(java.lang.Object,com.yworks.yfiles.view.input.ExecutedRoutedEventArgs)yWorks.Controls.Input.ExecutedRoutedEventArgs");
  static final Symbol canExecuteCommandMember = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#OnCanExecuteCommand(java.lang.Object,com.yworks.yfiles.view.input.CanExecuteRoutedEventArgs)yWorks.Controls.Input.CanExecuteRoutedEventArgs");
  private NodeView owner;
  static final Symbol shouldEditLabelKey = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#ShouldEditLabel(com.yworks.yfiles.graph.IModelItem)yWorks.Graph.ILabel");
  @Nonnull
  private SelectionMode labelStyle = SelectionMode.DEFAULT;
  private ChangeListener.ListenerChain<SelectionState2> editStartingListeners;
  private ChangeListener.ListenerChain<SelectionState2> doneEdits;
  private ChangeListener.ListenerChain<TypedEntry> cancelEdits;
  private ChangeListener.ListenerChain<ItemEvent<Binding>> cellSelectionListeners;
  private ChangeListener.ListenerChain<ItemEvent<Binding>> editRequestListeners;
  private ChangeListener.ListenerChain<ItemEvent<Binding>> abortEdits;
  private ChangeListener.ListenerChain<TextRequest> focusListeners2;
  private boolean editable = true;
  private ClickInputMode currentEditor;
  static final Symbol CLICK_INPUT_MODE_CLICKED = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#OnClickInputModeClicked(java.lang.Object,com.yworks.yfiles.view.input.ClickEventArgs)yWorks.Controls.Input.ClickEventArgs");
  static final Symbol DOUBLE_CLICK_INPUT_MODE = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#OnClickInputModeDoubleClicked(java.lang.Object,com.yworks.yfiles.view.input.ClickEventArgs)yWorks.Controls.Input.ClickEventArgs");
  static final Symbol shouldClickKey = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#ShouldClick(com.yworks.yfiles.view.input.TableHitTestResult)yWorks.Controls.Input.TableHitTestResult");
  static final Symbol shouldDoubleClickKey = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#ShouldDoubleClick(com.yworks.yfiles.view.input.TableHitTestResult)yWorks.Controls.Input.TableHitTestResult");
  static final Symbol SHOULD_DELETE_KEY = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#ShouldDelete(com.yworks.yfiles.graph.IStripe)yWorks.Graph.IStripebool");
  static final Symbol COLUMN_CONTAINS_KEY = Symbol.intern("java.util.HashSet#Contains(com.yworks.yfiles.graph.IStripe)yWorks.Graph.IColumnbool");
  static final Symbol ROW_CONTAINS_KEY = Symbol.intern("java.util.HashSet#Contains(com.yworks.yfiles.graph.IStripe)yWorks.Graph.IRowbool");
  private ChangeListener.ListenerChain<ModelItem<TablePart>> createEdits;
  private ChangeListener.ListenerChain<ItemEvent<EditableItem>> changedEvent;
  private ChangeListener.ListenerChain<ModelItem<TablePart>> deletedEvent;
  @Nonnull
  private SelectionMode columnStyle = SelectionMode.DEFAULT;
  @Nonnull
  private SelectionMode columnPolicy = SelectionMode.DEFAULT;
  @Nonnull
  private SelectionMode cellStyle = SelectionMode.DEFAULT;
  private boolean deletionEnabled = true;
  private boolean cascadeDeletion = true;
  @Nonnull
  private InputState2 hitMode = InputState2.DEFAULT;
  private CellFlag headerPosition = CellFlag.HEADER;
  private StripeSelectionModelManager clickHandler;
  private ElementModel bridge;
  @Nonnull
  private SelectionMode hitContext = SelectionMode.DEFAULT;
  private CellFlag dragArea = CellFlag.HEADER;
  private boolean active2 = true;
  private boolean focusable = true;
  static final Symbol graphChangedKey = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#GraphControlOnGraphChanged(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<yWorks.Graph.IGraph>");
  static final Symbol deletingSelectionMember = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#graphEditorInputMode_DeletingSelection(java.lang.Object,com.yworks.yfiles.view.input.SelectionEventArgs)yWorks.Controls.Input.SelectionEventArgs<yWorks.Graph.IModelItem>");
  @Nullable
  private CompositeStripeSelection selection;
  private boolean editing;
  private boolean dirty;
  /**
   * The callbacks receive this instance during construction, before the constructor body runs.
   */
  private TableEditorInputMode.EditorCallbacks deleter = new EditorCallbacks(this);
  private boolean active;
  private DualListModel editContext;
  private StripeLabelSelectionModelManager columnDelegate;
  static final Symbol doubleClickItemMember = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#OnClickInputModeDoubleClicked(java.lang.Object,com.yworks.yfiles.view.input.ClickEventArgs)yWorks.Controls.Input.ItemClickedEventArgs<yWorks.Graph.IModelItem>");
  static final Symbol ON_ITEM_CLICKED_KEY = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#OnClickInputModeClicked(java.lang.Object,com.yworks.yfiles.view.input.ClickEventArgs)yWorks.Controls.Input.ItemClickedEventArgs<yWorks.Graph.IModelItem>");
  private boolean busy;
  private ChangeListener.ListenerChain<ModelWithHitTest<EditableItem>> onClickListeners;
  private ChangeListener.ListenerChain<ModelWithHitTest<EditableItem>> onDoubleClickListeners;
  private ChangeListener.ListenerChain<ModelWithHitTest<EditableItem>> captureListeners;
  private ChangeListener.ListenerChain<ModelWithHitTest<EditableItem>> bubbleListeners;
  private ChangeListener.ListenerChain<ModelWithHitTest<EditableItem>> focusListeners;
  private ChangeListener.ListenerChain<ModelWithHitTest<EditableItem>> clickListeners;
  

}
