package app.view.input;

import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import A.A.A.properties.Annotation2;
import app.binding.Binding;
import app.binding.ControlFlags;
import app.binding.EditableItem;
import app.binding.Graph;
import app.binding.GraphContext;
import app.binding.ItemCollectionProvider;
import app.binding.SelectionMode;
import app.binding.TypedEntry;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.Holder;
import app.util.ItemEvent;
import app.util.Promise;
import app.util.QueryIterable;
import app.util.Spec;
import app.util.Stream2;
import app.util.Symbol;

/**
 * Input mode that starts label editing when items are clicked or double-clicked.
 */
public class TableEditorInputMode extends FeatureFlags {
  /**
   * Key accepted by labelEditPredicate. Any other symbol makes the predicate throw.
   */
  static final Symbol SHOULD_EDIT_LABEL = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#ShouldEditLabel(com.yworks.yfiles.graph.IModelItem)yWorks.Graph.ILabel");
  private SelectionMode labelStyle = SelectionMode.ALL;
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
  private CompositeStripeSelection selection;

  private EditorCallbacks deleter = new EditorCallbacks(this);

  private static app.binding.EditableItem findTargetItem(Object item, Iterable<Binding> selectionHits, Iterable<app.binding.LabelNode> labelHits) {
    if (item != null) {
      // A non-null payload decides alone: if it is not an EditableItem the result is null, and the
      // hit lists are never consulted.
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
  private boolean hasEditableLabel(app.binding.EditableItem hitItem) {
    app.binding.LabelNode labelNode = hitItem instanceof app.binding.LabelNode ? (app.binding.LabelNode)hitItem : null;
    if (labelNode != null) {
      GraphContext context = labelNode.getGraphContext();
      // Without a graph context on both the label and this mode, the label counts as not editable.
      if (context == null || getContext() == null) {
        return false;
      }

      Graph theGraph = ControlFlags.findGraph(getContext());
      // Editable only if the current graph contains the owner node of the label's context.
      return theGraph != null && theGraph.contains((EditableItem)findOwnerNode(context));
    } else {
      Binding binding = hitItem instanceof Binding ? (Binding)hitItem : null;
      // A Binding is judged by its target, so it is editable only if that target is.
      return binding != null
          ? hasEditableLabel(binding.getTarget())
          : false;
    }
  }

  private void handleEditClick(Object targetItem, SnapEvent args) {
    FocusFeature dataController = findController();
    // The flag is read once here and decides below whether a handled hit ends the method.
    boolean flag = FeatureFlags.isFlagSet();
    boolean canDelete = getDeletionEnabled();
    if (dataController != null) {
      canDelete &= dataController.allowsDeletion();
    }

    // Mode NONE turns click editing off even when deletion is enabled.
    if (!canDelete || SelectionMode.NONE.equals(getState())) {
      return;
    }

    // Only selected bindings whose target is a label count as candidates. With no selection the
    // list is empty, so only the payload or a single hit from getStateProvider() can match.
    app.binding.EditableItem hitItem = findTargetItem(args.getPayload(),
        selection != null
          ? Stream2.where(selection.edgeSelection(), new Function<Binding, Boolean>() {
              @Override
              public Boolean apply(Binding binding) {
                return binding.getTarget() instanceof app.binding.LabelNode;
              }
            })
          : QueryIterable.EMPTY,
        getStateProvider());
    if (hitItem != null) {
      Binding binding = hitItem instanceof Binding ? (Binding)hitItem : null;
      if (binding != null) {
        Holder<SelectionState2> clicked = new Holder<SelectionState2>();
        // A binding that is entered successfully ends handling at once, whatever the flag.
        if (acceptsLabelEdit(binding) && deleter.tryEnter(binding, clicked)) {
          handleDeletionInput(clicked.value);
          args.setHandled(true);
          return;
        }
      }

      app.binding.LabelNode labelNode = hitItem instanceof app.binding.LabelNode ? (app.binding.LabelNode)hitItem : null;
      if (labelNode != null && acceptsLabelEdit(labelNode)) {
        Holder<SelectionState2> clicked = new Holder<SelectionState2>();
        EditHelper.NavigationResult canSelect = deleter.resolveTarget(labelNode, labelEditPredicate(this, SHOULD_EDIT_LABEL), clicked);
        boolean selected = false;
        // Navigation must succeed and yield a selection before the input is handled. A
        // FORBIDDEN_BY_HELPER result also blocks the cascade branch.
        if (canSelect == EditHelper.NavigationResult.SUCCESS && clicked.value.getSelection() != null) {
          handleDeletionInput(clicked.value);
          // selected mirrors the flag, so with the flag unset the cascade branch below can still
          // run after a successful navigation.
          selected = flag;
        }
        if (!selected && canSelect != EditHelper.NavigationResult.FORBIDDEN_BY_HELPER
            && getCascadeDeletion() && acceptsEdit(labelNode)) {
          // Falls back to the label itself when navigation left no state or the state has no
          // range.
          ItemCollectionProvider container = clicked.value == null ? labelNode : clicked.value.getRange();
          if (container == null) {
            container = labelNode;
          }

          deleteItemAsync((app.binding.LabelNode)container);
        }
        args.setHandled(true);
      }

      // Only with the flag set does a hit end here. Otherwise the handled value set above is
      // replaced by canEditOnClick() below.
      if (flag) {
        return;
      }
    }

    args.setHandled(canEditOnClick());
  }

  static Predicate<Binding> labelEditPredicate(final TableEditorInputMode owner, final Symbol symbol) {
    return new Predicate<Binding>() {
      @Override
      public boolean test(Binding value) {
        // Only SHOULD_EDIT_LABEL is supported. Any other symbol fails when the predicate is
        // tested, not when it is created.
        if (symbol == SHOULD_EDIT_LABEL) {
          return owner.acceptsLabelEdit(value);
        }

        throw new IllegalArgumentException();
      }
    };
  }

  protected boolean canEditOnClick() {
    return deleter.moveNext();
  }

  private void handleDoubleClick(Object targetItem, SnapEvent args) {
    FocusFeature dataController = findController();
    boolean flag = FeatureFlags.isFlagSet();
    // Double-click needs cascade deletion from this mode and, if a controller exists, from the
    // controller too.
    boolean canDelete = getCascadeDeletion();
    if (dataController != null) {
      canDelete &= dataController.allowsCascadeDeletion();
    }
    if (!canDelete) {
      return;
    }

    // No selection hits are passed, so only the payload or a single hit from getStateProvider()
    // can be chosen.
    app.binding.EditableItem hitItem = findTargetItem(args.getPayload(), QueryIterable.EMPTY, getStateProvider());
    app.binding.LabelNode labelNode = hitItem instanceof app.binding.LabelNode ? (app.binding.LabelNode)hitItem : null;
    if (labelNode != null && acceptsEdit(labelNode)) {
      deleteItemAsync(labelNode);
      args.setHandled(true);
      // Only with the flag set does a hit end here. Otherwise the handled value is replaced by
      // canEditOnDoubleClick() below.
      if (flag) {
        return;
      }
    }

    args.setHandled(canEditOnDoubleClick());
  }


  protected boolean canEditOnDoubleClick() {
    return deleter.hasContainerTarget();
  }


  /** Returns the currently set selection mode.
   */
  @Nonnull
  @Spec(nullable=false, required=true)
  public final SelectionMode getState() {
    return labelStyle;
  }

  @Spec(nullable=false, required=true)
  public final void setSelectionMode(@Nonnull SelectionMode value) {
    labelStyle = value;
  }

  protected boolean acceptsEdit(@Nonnull app.binding.EditableItem item) {
    SelectionMode style = getState();
    // A Binding is checked through its target, against the current selection mode.
    if (item instanceof Binding) {
      item = ((Binding)item).getTarget();
    }
    return isDeletionAllowed(style, item);
  }

  protected boolean acceptsLabelEdit(@Nonnull app.binding.EditableItem item) {
    SelectionMode style = getState();
    // Same check as acceptsEdit: a Binding is unwrapped to its target before the mode is applied.
    if (item instanceof Binding) {
      item = ((Binding)item).getTarget();
    }
    return isDeletionAllowed(style, item);
  }

  public final void addEditStartingListener(@Nonnull ChangeListener<SelectionState2> value) {
    editStartingListeners = ArrayUtil.merge(editStartingListeners, ChangeListener.ListenerChain.of(value));
  }

  public final void removeEditStartingListener(@Nonnull ChangeListener<SelectionState2> value) {
    editStartingListeners = ArrayUtil.remove(editStartingListeners, ChangeListener.ListenerChain.of(value));
  }

  protected void fireEditStarting(@Nonnull SelectionState2 e) {
    boolean flag = FeatureFlags.isFlagSet();
    if (editStartingListeners != null) {
      // listeners are notified from last to first, stopping once the event is marked
      ArrayUtil[] listeners = editStartingListeners.toArray();
      int i = listeners.length - 1;
      // With the flag unset the body runs once, so only the last listener is called.
      do {
        if (i < 0) {
          return;
        }
        if (e.isChanged()) {
          return;
        }

        ((ChangeListener) listeners[i]).onChanged(this, e);
        i--;
      } while (flag);
    }
  }

  public final void addEditFinishedListener(@Nonnull ChangeListener<SelectionState2> value) {
    doneEdits = ArrayUtil.merge(doneEdits, ChangeListener.ListenerChain.of(value));
  }

  public final void removeEditFinishedListener(@Nonnull ChangeListener<SelectionState2> value) {
    doneEdits = ArrayUtil.remove(doneEdits, ChangeListener.ListenerChain.of(value));
  }

  protected void fireEditFinished(@Nonnull SelectionState2 e) {
    boolean flag = FeatureFlags.isFlagSet();
    if (doneEdits != null) {
      // listeners are notified from last to first, stopping once the event is marked
      ArrayUtil[] listeners = doneEdits.toArray();
      int i = listeners.length - 1;
      // With the flag unset the body runs once, so only the last listener is called.
      do {
        if (i < 0) {
          return;
        }
        if (e.isChanged()) {
          return;
        }

        ((ChangeListener) listeners[i]).onChanged(this, e);
        i--;
      } while (flag);
    }
  }

  protected void fireSelectionChanged(@Nonnull TypedEntry args) {
    if (cancelEdits != null) {
      cancelEdits.onChanged(this, args);
    }
  }

  public final void addSelectionChangedListener(@Nonnull ChangeListener<TypedEntry> value) {
    cancelEdits = ArrayUtil.merge(cancelEdits, ChangeListener.ListenerChain.of(value));
  }

  public final void removeSelectionChangedListener(@Nonnull ChangeListener<TypedEntry> value) {
    cancelEdits = ArrayUtil.remove(cancelEdits, ChangeListener.ListenerChain.of(value));
  }

  public final void addCellSelectionListener(@Nonnull ChangeListener<ItemEvent<Binding>> value) {
    cellSelectionListeners = ArrayUtil.merge(cellSelectionListeners, ChangeListener.ListenerChain.of(value));
  }

  public final void removeCellSelectionListener(@Nonnull ChangeListener<ItemEvent<Binding>> value) {
    cellSelectionListeners = ArrayUtil.remove(cellSelectionListeners, ChangeListener.ListenerChain.of(value));
  }

  protected void fireCellSelection(@Nonnull ItemEvent<Binding> e) {
    if (cellSelectionListeners != null) {
      cellSelectionListeners.onChanged(this, e);
    }
  }

  /** Asks the listeners for the text of the given item and applies it once it is known.
   */
  protected void beginLabelEdit(@Nonnull Binding targetItem, @Nonnull String label) {
    final TextRequest request = new TextRequest(getOwner(), targetItem, label);
    // Listeners get the request before its text is awaited, so they can supply the text.
    fireTextChanged(request);

    Promise.whenResolved(request.resolveText(), new Function<String, Boolean>() {
      @Override
      public Boolean apply(String text) {
        // A null text leaves the item unchanged. The returned value reports whether the text was
        // applied.
        if (text != null) {
          deleter.onChildLabel(targetItem, text);
        }
        
        return text != null;
      }
    });
  }

  public final void addEditRequestListener(@Nonnull ChangeListener<ItemEvent<Binding>> value) {
    editRequestListeners = ArrayUtil.merge(editRequestListeners, ChangeListener.ListenerChain.of(value));
  }

  public final void removeEditRequestListener(@Nonnull ChangeListener<ItemEvent<Binding>> value) {
    editRequestListeners = ArrayUtil.remove(editRequestListeners, ChangeListener.ListenerChain.of(value));
  }

  protected void fireEditRequested(@Nonnull TypedEntry e) {
    if (editRequestListeners != null) {
      editRequestListeners.onChanged(this, e);
    }
  }

  public final void addItemClickListener(@Nonnull ChangeListener<ItemEvent<Binding>> value) {
    abortEdits = ArrayUtil.merge(abortEdits, ChangeListener.ListenerChain.of(value));
  }

  public final void removeItemClickListener(@Nonnull ChangeListener<ItemEvent<Binding>> value) {
    abortEdits = ArrayUtil.remove(abortEdits, ChangeListener.ListenerChain.of(value));
  }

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
    focusListeners2 = ArrayUtil.merge(focusListeners2, ChangeListener.ListenerChain.of(value));
  }

  public final void removeTextChangedListener(@Nonnull ChangeListener<TextRequest> value) {
    focusListeners2 = ArrayUtil.remove(focusListeners2, ChangeListener.ListenerChain.of(value));
  }

  @Annotation2(visible=true, type= Annotation2.AttributeType.BOOLEAN_TYPE)
  @Spec(nullable=false, required=true)
  public final boolean isEditable() {
    return editable;
  }

  @Annotation2(visible=true, type= Annotation2.AttributeType.BOOLEAN_TYPE)
  @Spec(nullable=false, required=true)
  public final void setEditable(boolean value) {
    editable = value;
  }

  /** Returns the click mode, creating it on first use.
   */
  @Nonnull
  @Spec(nullable=false, required=true)
  public final ClickInputMode getEditor() {
    if (currentEditor == null) {
      // The assignment is evaluated before replaceEditor runs, so the new mode is already stored
      // when its handlers are attached.
      replaceEditor(null, currentEditor = createState());
    }

    return currentEditor;
  }

  @Spec(nullable=false, required=true)
  public final void setEditor(@Nonnull ClickInputMode value) {
    // Setting the same instance again is a no-op, even while installed.
    if (currentEditor == value) {
      return;
    }

    // The click mode can only be swapped while getContext() is null.
    if (getContext() != null) {
      throw new UnsupportedOperationException("Changing the mode while this mode is Installed is not supported.");
    }

    ClickInputMode old = currentEditor;
    currentEditor = value;
    replaceEditor(old, currentEditor);
  }

  // moves the click and double-click handlers from the old click mode to the new one
  protected void replaceEditor(@Nullable ClickInputMode oldValue, @Nonnull ClickInputMode newValue) {
    // Removal passes newly created dispatchers, so it relies on a dispatcher for the same owner
    // and symbol matching the one that was added.
    if (oldValue != null) {
      oldValue.removeDoubleClickedListener(createDispatcher(this, CLICK_INPUT_MODE_CLICKED));
      oldValue.removePressedListener(createDispatcher(this, CLICK_INPUT_MODE_CLICKED));

      oldValue.removeCancelledListener(createDispatcher(this, DOUBLE_CLICK_INPUT_MODE));
      oldValue.removeInvalidListener(createDispatcher(this, DOUBLE_CLICK_INPUT_MODE));
    }

    if (newValue != null) {
      // Double-click and press events go to CLICK_INPUT_MODE_CLICKED, while cancelled and invalid
      // events go to DOUBLE_CLICK_INPUT_MODE.
      newValue.addDoubleClickedListener(createDispatcher(this, CLICK_INPUT_MODE_CLICKED));
      newValue.addPressedListener(createDispatcher(this, CLICK_INPUT_MODE_CLICKED));

      newValue.addCancelledListener(createDispatcher(this, DOUBLE_CLICK_INPUT_MODE));
      newValue.addInvalidListener(createDispatcher(this, DOUBLE_CLICK_INPUT_MODE));
    }
  }
}
