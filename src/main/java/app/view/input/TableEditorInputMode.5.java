package app.view.input;

import app.binding.Binding;
import app.binding.Container2;
import app.binding.ControlFlags;
import app.binding.EditableItem;
import app.binding.Graph;
import app.binding.GraphContext;
import app.binding.ItemCollectionProvider;
import app.binding.LabelNode;
import app.binding.Lifecycle;
import app.binding.NodeRecord;
import app.binding.Node2;
import app.binding.SelectionMode;
import app.binding.TableLayouts;
import app.binding.TreeUtil;
import app.binding.UndoManager2;
import app.geometry.Geometry;
import app.geometry.Point;
import app.meta.TypeInfo;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.EventArgs;
import app.util.ItemEvent;
import app.util.ListUtils;
import app.util.Property;
import app.util.Stream2;
import app.util.Symbol;
import app.view.DualListModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 An input mode for editing the rows and columns of tables.
 */
public class TableEditorInputMode extends FeatureFlags {
  final static Symbol SHOULD_DELETE_KEY = Symbol.intern("com.yworks.yfiles.view.input.TableEditorInputMode#ShouldDelete(com.yworks.yfiles.graph.IStripe)yWorks.Graph.IStripebool");
  final static Symbol COLUMN_CONTAINS_KEY = Symbol.intern("java.util.HashSet#Contains(com.yworks.yfiles.graph.IStripe)yWorks.Graph.IColumnbool");
  final static Symbol ROW_CONTAINS_KEY = Symbol.intern("java.util.HashSet#Contains(com.yworks.yfiles.graph.IStripe)yWorks.Graph.IRowbool");
  private ChangeListener.ListenerChain<ModelItem<LabelNode>> createEdits;
  private ChangeListener.ListenerChain<ItemEvent<EditableItem>> changedEvent;
  private ChangeListener.ListenerChain<ModelItem<LabelNode>> deletedEvent;
  private SelectionMode columnStyle = SelectionMode.ALL;
  private SelectionMode columnPolicy = SelectionMode.ALL;
  private SelectionMode cellStyle = SelectionMode.ALL;
  private boolean deletionEnabled = true;
  private boolean cascadeDeletion = true;
  private InputState2 hitMode = InputState2.INITIAL;
  private EditorCallbacks deleter = new EditorCallbacks(this);
  private DualListModel editContext;

  // Hit-tests the item of the given hit result at a location relative to the top left of its source bounds.
  private boolean canDeleteFrom(ToolContext context, HitResult hit, @Nonnull Point location) {
    // The location is shifted into the source's local space. For example, a location of (50, 30)
    // with a bounds top-left of (10, 10) becomes (40, 20). Without a HitTester2 service the result
    // is false.
    Point localLocation = Point.subtract(location, Geometry.topLeft(hit.getSource().getLayoutBounds()));
    HitTester2 tester = hit.getItem().getService(HitTester2.class);
    return tester != null && tester.accepts(context, localLocation);
  }

  public void cancelEdit() {
    // Cancelling with no edit context does nothing.
    if (this.editContext != null) {
      this.editContext.clear();
    }
  }

  /**
   Marks all non-root rows and columns of the tables in the graph as selected,
   as far as the column policy permits rows or columns.
   */
  public void deleteAffectedItems() {
    // When stop is set, the first row ends the whole method, while a column moves on to the next
    // node.
    boolean stop = FeatureFlags.shouldStop();
    Graph graph = ControlFlags.findGraph(getContext());
    if (graph != null) {
      nodes:
      for (Node2 node : graph.getNodeSet()) {
        GraphContext table = node.getService(GraphContext.class);
        if (table == null) {
          if (stop) {
            break; }
          continue; }
        
        // Rows and columns are both gated by the column policy, each combined with its own mode.
        if (SelectionMode.ROW.equals(getColumnPolicy().combine(SelectionMode.ROW))) {
          for (Container2 row : table.getPortContainer().getChildren()) {
            deleteStripe(row);
            if (stop) {
              return; }
            
          } }
        
        if (SelectionMode.COLUMN.equals(getColumnPolicy().combine(SelectionMode.COLUMN))) {
          for (NodeRecord column : table.getNodeContainer().getRecordSet()) {
            deleteNode(column);
            if (stop) {
              continue nodes; }
            
          } }
        
        if (stop) {
          break; }
        
      } }
    
  }

  /**
   * Children are visited before their parent. Despite the name, this only selects stripes and
   * never removes them. The root port is never selected.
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
   * Children are visited before the column itself, and the root node is never selected. When
   * proceed is false, only the first child subtree is visited.
   */
  private void deleteNode(NodeRecord column) {
    boolean proceed = FeatureFlags.shouldYield();
    for (NodeRecord child : column.getRecordSet()) {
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
    boolean proceed = FeatureFlags.shouldYield();
    // Only stripes that pass canDelete are kept. The filter factories accept just their matching
    // key constant and throw IllegalArgumentException for any other key.
    ArrayList<LabelNode> deletable = ListUtils.toArrayList(Stream2.where(getStateProvider(), createDeletableFilter(this, SHOULD_DELETE_KEY)));
    // When nothing is deletable, no events fire and no undo unit is opened.
    if (deletable.size() > 0) {
      ModelItem<LabelNode> deletionArgs = new ModelItem<LabelNode>(getSelectedItems(), getStateProvider());
      // The deleting listeners run before the undo unit begins.
      onDeleting(deletionArgs);
      Lifecycle undoUnit = createUndoUnit("DeleteSelection");
      // The tables go into a set so that each one is walked only once, however many of its stripes
      // are deletable.
      HashSet<GraphContext> tables = new HashSet<GraphContext>();
      for (LabelNode stripe : deletable) {
        tables.add(stripe.getGraphContext());
        if (!proceed) {
          return; }
        
      }
      // One set holds the deletable stripes of all tables, so the column and row filters below can
      // do constant-time lookups.
      HashSet<LabelNode> deletableSet = Stream2.<LabelNode>toHashSet(deletable);
      for (GraphContext table : tables) {
        Iterable<NodeRecord> matchingColumns;
        Iterable<NodeRecord> columns = TreeUtil.getAllNodes(table.getNodeContainer());
        matchingColumns = Stream2.<NodeRecord>where(columns, createNodeSetFilter(deletableSet, COLUMN_CONTAINS_KEY));
        // Reversing the filtered list means the items are deleted in the opposite order to the one
        // getAllNodes yields, which is how the "innermost first" rule of the method comment is
        // kept.
        columns = Stream2.<NodeRecord>reverse(matchingColumns);
        
        for (NodeRecord column : columns) {
          // The selection is cleared before deleteItem is called, because deleteItem returns early
          // when canDelete refuses. This way an item stays deselected even if it is not removed.
          getStateProvider().setSelected(column, false);
          deleteItem(column);
          if (!proceed) {
            break; }
          
        }
        Iterable<Container2> matchingRows;
        Iterable<Container2> rows = TreeUtil.getAllPorts(table.getPortContainer());
        // Only rows that were in the deletable set survive this filter. Columns and rows of the
        // same table share that one set.
        matchingRows = Stream2.<Container2>where(rows, createStripeSetFilter(deletableSet, ROW_CONTAINS_KEY));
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
      finishDeletion();
      // The undo unit is null when the context offers no UndoManager2.
      if (undoUnit != null) { undoUnit.onStop(); }
      
      // The deleted listeners run only after the undo unit has been stopped.
      onDeleted(deletionArgs);
    }
    
  }

  static Function<LabelNode,Boolean> createDeletableFilter(final TableEditorInputMode tableEditor, final Symbol key) {
    return new Function<LabelNode,Boolean>() {
      public Boolean apply(LabelNode stripe) {
        // The key is compared by reference against the constant, not by equals.
        if (key == SHOULD_DELETE_KEY) {
          return tableEditor.canDelete(stripe);
        }
        
        throw new IllegalArgumentException();
      }
      
    };
  }

  static Function<NodeRecord,Boolean> createNodeSetFilter(final HashSet<LabelNode> nodes, final Symbol key) {
    return new Function<NodeRecord,Boolean>() {
      public Boolean apply(NodeRecord column) {
        if (key == COLUMN_CONTAINS_KEY) {
          return nodes.contains(column);
        }
        
        throw new IllegalArgumentException();
      }
      
    };
  }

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

  private Lifecycle createUndoUnit(String name) {
    UndoManager2 undoManager = getUndoFactory();
    Lifecycle undoUnit = null;
    if (undoManager != null) {
      undoUnit = undoManager.beginEdit(name, name);
    }
    
    return undoUnit;
  }

  private UndoManager2 getUndoFactory() {
    return getContext().getService(UndoManager2.class);
  }

  /**
   Notifies the deleting listeners before the selection is deleted.
   */
  protected void onDeleting(@Nonnull ModelItem<LabelNode> args) {
    if (createEdits != null) {
      createEdits.onChanged(this, args);
    }
    
  }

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
    createEdits = ArrayUtil.merge(createEdits, ChangeListener.ListenerChain.<ModelItem<LabelNode>>of(listener));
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
    this.changedEvent = ArrayUtil.merge(this.changedEvent, ChangeListener.ListenerChain.<ItemEvent<EditableItem>>of(listener));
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
    this.deletedEvent = ArrayUtil.merge(this.deletedEvent, ChangeListener.ListenerChain.<ModelItem<LabelNode>>of(listener));
  }

  /**
   Removes a listener that is notified after the selection has been deleted.
   @param listener The callback to remove as event listener
   */
  public final void removeDeletedListener(@Nonnull ChangeListener<ModelItem<LabelNode>> listener) {
    this.deletedEvent = ArrayUtil.remove(this.deletedEvent, ChangeListener.ListenerChain.<ModelItem<LabelNode>>of(listener));
  }

  public void deleteItem(@Nonnull LabelNode stripe) {
    if (!canDelete(stripe)) {
      return;
    }
    
    GraphContext table = stripe.getGraphContext();
    // The stripe is deselected before it is detached from its table, and listeners are notified
    // once for each removed stripe.
    getStateProvider().setSelected(stripe, false);
    TableLayouts.detach(table, stripe);
    fireChanged(new ItemEvent<EditableItem>(stripe));
    ControlFlags.getAllNodeLabels(getContext());
  }

  @Nonnull
  @Property(readOnly = false, bound = true)
  public final SelectionMode getHierarchyPolicy() {
    return columnStyle;
  }

  @Property(readOnly = false, bound = true)
  public final void setHierarchyPolicy(@Nonnull SelectionMode policy) {
    this.columnStyle = policy;
  }

  /**
   Determines whether the given item may be deleted. The only child of a root that has
   no children itself is never deleted; otherwise the hierarchy policy decides.
   */
  protected boolean canDelete(@Nonnull LabelNode stripe) {
    if (TreeUtil.isRoot(TreeUtil.getParent(stripe))) {
      if (Stream2.count(TreeUtil.getChildren(TreeUtil.getParent(stripe))) == 1
          && !Stream2.isNotEmpty(TreeUtil.getChildren(stripe))) {
        return false;
      }
      
    }
    
    return isDeletionAllowed(getHierarchyPolicy(), stripe);
  }

  /**
   * A null item is allowed only under a NONE policy. Items that are neither NodeRecord nor
   * Container2 are never allowed.
   */
  private static boolean isDeletionAllowed(@Nonnull SelectionMode policy, EditableItem item) {
    if (item == null) {
      return SelectionMode.NONE.equals(policy);
    }
    
    if (item instanceof NodeRecord) {
      return !SelectionMode.NONE.equals(policy.combine(SelectionMode.COLUMN));
    } 
    
    if (item instanceof Container2) {
      return !SelectionMode.NONE.equals(policy.combine(SelectionMode.ROW));
    } 
    
    return false;
  }

  @Nonnull
  @Property(readOnly = false, bound = true)
  public final SelectionMode getColumnPolicy() {
    return columnPolicy;
  }

  @Property(readOnly = false, bound = true)
  public final void setColumnPolicy(@Nonnull SelectionMode policy) {
    this.columnPolicy = policy;
  }

  @Nonnull
  @Property(readOnly = false, bound = true)
  public final SelectionMode getRowPolicy() {
    return cellStyle;
  }

  @Property(readOnly = false, bound = true)
  public final void setRowPolicy(@Nonnull SelectionMode policy) {
    this.cellStyle = policy;
  }

  private boolean matchesPolicy(NodeLink link) {
    if (link == null) {
      return false;
    }
    
    // The row and column policies are combined before the check, so either one can permit the
    // linked node. A null link never matches.
    return isDeletionAllowed(getRowPolicy().combine(getColumnPolicy()), link.getNode());
  }

  protected void handleInput(@Nonnull Object sender, @Nonnull HitEvent event) {
    // Events that are already handled are skipped, so an earlier handler's result is not
    // overwritten by processInput.
    if (event.isHandled()) {
      return;
    }
    
    event.setHandled(processInput(event.getSender(), (EventArgs) event, event.getFlags()));
  }

  @Nullable
  private Node2 findOwnerNode(final GraphContext owner) {
    Graph graph = ControlFlags.findGraph(getContext());
    return graph != null ? Stream2.firstMatchOrNull(graph.getNodeSet(), new Function<Node2,Boolean>() {
        public Boolean apply(Node2 node) {
          // A node matches only if its GraphContext service is the same instance as the owner. The
          // result is null when there is no graph or no match.
          return node.getService(GraphContext.class) == owner;
        }
        
      }) : null;
  }

  @TypeInfo(exposed = true, type = TypeInfo.Kind.BOOLEAN_TYPE)
  @Property(readOnly = false, bound = true)
  public final boolean getDeletionEnabled() {
    return deletionEnabled;
  }

  @TypeInfo(exposed = true, type = TypeInfo.Kind.BOOLEAN_TYPE)
  @Property(readOnly = false, bound = true)
  public final void setDeletionEnabled(boolean deletionEnabled) {
    this.deletionEnabled = deletionEnabled;
  }

  private void handleDeletionInput(SelectionState2 state) {
    FocusFeature controller = findController();
    boolean proceed = FeatureFlags.shouldYield();
    boolean cascade = getCascadeDeletion();
    if (controller != null) {
      // Cascading needs both the property and an enabled controller. Without a controller, the
      // property alone decides.
      cascade &= controller.isEnabled();
    }
    
    ItemCollectionProvider range = state.getRange();
    LabelNode stripe = range instanceof LabelNode ? (LabelNode)range : null;
    // When there is no selection, a stripe whose table belongs to a node of the current graph is
    // handed to deleteItemAsync, and nothing else happens.
    if (state.getSelection() == null && stripe != null && findOwnerNode(stripe.getGraphContext()) != null) {
      deleteItemAsync(stripe);
      return;
    }
    
    if (state.getSelection() != null && state.getSelection().getTarget() instanceof LabelNode) {
      // With cascading on, a range accepted by the container filter is activated as a candidate.
      // When proceed is set, that ends the handling.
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
    // The returned stage comes from the shared EditorCallbacks instance, just like deleteItemAsync
    // and deleteTreeAsync.
    return deleter.handleFocus(binding);
  }

  @TypeInfo(exposed = true, type = TypeInfo.Kind.BOOLEAN_TYPE)
  @Property(readOnly = false, bound = true)
  public final boolean getCascadeDeletion() {
    return cascadeDeletion;
  }

  @TypeInfo(exposed = true, type = TypeInfo.Kind.BOOLEAN_TYPE)
  @Property(readOnly = false, bound = true)
  public final void setCascadeDeletion(boolean cascadeDeletion) {
    this.cascadeDeletion = cascadeDeletion;
  }

  @Nonnull
  public CompletionStage<Binding> deleteItemAsync(@Nonnull LabelNode stripe) {
    return deleter.enterContainer(stripe);
  }

  @Nonnull
  public CompletionStage<Binding> deleteTreeAsync(@Nonnull ItemCollectionProvider provider) {
    return deleter.selectOrEnter(provider);
  }

  @Nonnull
  @Property(readOnly = false, bound = true)
  public final InputState2 getStage() {
    return hitMode;
  }
}
