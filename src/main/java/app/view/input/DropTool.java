/*
 * Drag-and-drop input mode that carries LabelNode items onto a canvas and turns a drop into a new
 * row or builder in the item's graph context. On drag enter it attaches a locked StripeEditor and
 * keeps that editor's layout point in pendingState. Hot-spot changes, drag exit, restart and drop
 * then hand that point back to the editor through wrapContext, and exit, restart and drop also
 * discard the editor. The value provider builds handles with createHandle; GuardedDropValidator,
 * installed as the ChildRule of the wrapped context, calls that provider on drop and reports the
 * handle through fireChanged.
 */
package app.view.input;

import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.Container2;
import app.binding.ControlFlags;
import app.binding.EditableItem;
import app.binding.Graph;
import app.binding.GraphContext;
import app.binding.LabelNode;
import app.binding.Node2;
import app.binding.LabelBuilder;
import app.binding.ShapeNodeData;
import app.binding.StyleDescriptor;
import app.binding.TreeUtil;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Insets;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.geometry.SizeD;
import app.geometry.SizeUtils;
import app.graph.style.node.Flags3;
import app.graph.style.node.GroupNodeStyle;
import app.graph.style.node.VoidStripeStyle;
import app.util.ArrayUtil;
import app.util.BooleanHolder;
import app.util.ChangeListener;
import app.util.ChangeListener.ListenerChain;
import app.util.ItemEvent;
import app.util.Sequences;
import app.util.Stream2;
import app.view.CanvasLike;
import app.view.DualListModel;

public class DropTool extends AbstractDropInputMode<LabelNode> {
  /**
   * Editor for the current drag; it is non-null only between fireDragEnter and the next exit, drop
   * or restart.
   */
  private StripeEditor dragState;
  /**
   * Layout point the editor had right after it was attached; it is passed back to the editor on
   * each later bounds call of the same drag.
   */
  private Point pendingState = new Point();

  public DropTool() {
    super(createLocalFlavor(LabelNode.class));
    // Default provider: only LabelNode items get a handle, and any other item yields null.
    this.setValueProvider(new ValueProvider<LabelNode>() {
      @Override
      public LabelNode provide(ToolContext context, Graph graph, LabelNode node, EditableItem item, Point anchorLocation) {
        LabelNode labelNode_ = ((item instanceof LabelNode) ? (LabelNode) item : null);
        return labelNode_ != null ? createHandle(context, labelNode_) : null;
      }
    });
  }

  @Override
  public void restart() {
    // Passes the stored point to the editor before discarding it, and only then lets the base
    // class restart; fireDragExit follows the same order.
    if (this.dragState != null) {
      this.dragState.attachBounds(wrapContext(this.getContext()), this.pendingState);
    }
    this.dragState = null;
    super.restart();
  }

  /**
   * Builds a child context of the current state whose ChildRule lookup returns a
   * GuardedDropValidator around the parent context's rule, while the descriptor answers null for
   * every other category. A new wrapper and validator are created on each call.
   */
  private ToolContext wrapContext(final ToolContext context) {
    return ToolContext.createChildWithOptions(context.getState(), context, new StyleDescriptor() {
      @Override
      public Object resolve(final Object owner, Class category) {
        if (category == ChildRule.class) {
          return new GuardedDropValidator(context.lookup(ChildRule.class), DropTool.this);
        }
        return null;
      }
    });
  }

  /**
   * Adds a row when the current item is a Container2, or a builder when it is a LabelBuilder but
   * not a Container2, to node's graph context, and returns the new entry. It returns null if node
   * has no context or neither type matches. The size is node's own total size less its insets when
   * node is a non-root leaf, and the context default otherwise; with the new-behavior flag on, the
   * default is used in every case.
   */
  @Nullable
  protected LabelNode createHandle(@Nonnull ToolContext context, @Nonnull LabelNode node) {
    boolean useNewBehavior = FeatureFlags.isNewDropBehavior();
    
    GraphContext graphContext_ = node.getLookup();
    if (graphContext_ == null) {
      return null;
    }
    LabelNode current = (LabelNode) this.getCurrentItem();
    LabelNode newNode;
    if (!(current instanceof Container2)) {
      if (current instanceof LabelBuilder) {
        LabelBuilder record = (LabelBuilder) node;
        double width;
        // Non-root leaves take their total node size minus the inset width, while roots and nodes
        // with children take the label default size.
        if (!TreeUtil.isRoot(node) && !Stream2.any(TreeUtil.getChildren(node))) {
          double nodeInsetWidth = node.getInsets().getWidth();
          width = TreeUtil.getTotalNodeSize(record) - nodeInsetWidth;
          if (useNewBehavior) {
            width = graphContext_.getLabelProperties().getSize();
          }
        } else {
          width = graphContext_.getLabelProperties().getSize();
        }
        newNode = graphContext_.addBuilder(record, width, -1, null, null, null, 0);
      } else {
        newNode = null;
      }
    } else {
      Container2 container = (Container2) node;

      double totalPortSize;
      // Example: a non-root leaf with total port size 50 and inset height 10 gets a row of 40,
      // unless the new-behavior flag replaces it with the node default size.
      if (!TreeUtil.isRoot(node) && !Stream2.any(TreeUtil.getChildren(node))) {
        double nodeInsetHeight = node.getInsets().getHeight();
        totalPortSize = TreeUtil.getTotalPortSize(container) - nodeInsetHeight;
        if (useNewBehavior) {
          totalPortSize = graphContext_.getNodeProperties().getSize();
        }
      } else {
        totalPortSize = graphContext_.getNodeProperties().getSize();
      }
      newNode = graphContext_.addRow(container, totalPortSize, -1, null, null, null, 0);
    }
    return newNode;
  }

  @Override
  protected void fireDrop(DropTargetDropEvent dropEvent) {
    boolean useAlternateBehavior = FeatureFlags.isAlternateDropBehavior();
    
    if (this.getCurrentItem() == null) {
      return;
    }

    // Kept so it can be restored after super.fireDrop; if it is null, the one-shot wrapper always
    // yields null.
    ValueProvider<LabelNode> provider = this.getValueProvider();
    final BooleanHolder done = new BooleanHolder(false);
    // Only the first request during this drop creates a handle.
    this.setValueProvider(new ValueProvider<LabelNode>() {
      @Override
      public LabelNode provide(ToolContext context, Graph graph, LabelNode node, EditableItem item, Point anchorLocation) {
        if (!done.value) {
          LabelNode node_ = provider != null ? provider.provide(context, graph, node, item, anchorLocation) : null;
          // Set after the first request even when that request returned null, so a failed first
          // attempt is never retried within this drop.
          done.value = true;
          return node_;
        }
        return null;
      }
    });

    // The editor gets the drop location and is cleared before super.fireDrop runs.
    if (this.dragState != null) {
      this.dragState.transformBounds(wrapContext(this.getContext()), this.pendingState, this.getDropLocation());
    }
    this.dragState = null;

    super.fireDrop(dropEvent);

    // Restored only on normal return; an exception thrown by super.fireDrop leaves the one-shot
    // wrapper installed.
    this.setValueProvider(provider);

    DualListModel focusFeature_ = this.getContext().lookup(DualListModel.class);
    if (focusFeature_ != null) {
      focusFeature_.clear();
      
      // With the alternate flag on and a focus model present, the drop ends here and the canvas
      // content bounds are not updated.
      if (useAlternateBehavior ) {
        return;
      }
    }
    // Otherwise a CanvasLike canvas recomputes its content bounds with empty insets.
    if (this.getCanvasComponent() instanceof CanvasLike) {
      ((CanvasLike) this.getCanvasComponent()).updateContentBounds(new Insets());
    }
  }

  @Override
  protected void fireDragExit(DropTargetEvent dropEvent) {
    if (this.dragState != null) {
      this.dragState.attachBounds(wrapContext(this.getContext()), this.pendingState);
    }
    this.dragState = null;
    super.fireDragExit(dropEvent);
  }

  /**
   * Rejects the drag when there is no current item. Otherwise it creates a locked editor for that
   * item, attaches it through the wrapped context and records its layout point before the base
   * class handles the enter.
   */
  @Override
  protected void fireDragEnter(DropTargetDragEvent dropEvent) {
    LabelNode node = (LabelNode) this.getCurrentItem();
    if (node == null) {
      dropEvent.rejectDrag();
      return;
    } else {
      StripeEditor editor = new StripeEditor(node);
      editor.setLocked(true);
      this.dragState = editor;
      this.dragState.attach(wrapContext(this.getContext()));
      this.pendingState = PointUtils.toPoint(this.dragState.getLayout());
      super.fireDragEnter(dropEvent);
    }
  }

  /**
   * Seeds the preview graph with a single node whose rectangle and Flags3 style come from
   * buildPreview; updateBindingLayout later moves this first node.
   */
  @Override
  protected void initGraph(Graph graph) {
    GraphContext preview = buildPreview();
    graph.createNode(Geometry.toRect(preview.getPointView()), new Flags3(preview, (GroupNodeStyle) null), null);
  }

  @Override
  protected void fireDragOver(DropTargetDragEvent dropEvent) {
    super.fireDragOver(dropEvent);
    // Once the editor reports an invalid position, the drag is accepted with action 0, which is
    // the AWT value for no action.
    if (this.dragState != null && this.dragState.getDropPosition() == InsertionMode.INVALID) {
      dropEvent.acceptDrag(0);
    }
  }

  /**
   * Returns the current item's own graph context when it has one. Otherwise it builds a new
   * ShapeNodeData holding a copy of the item's size, height, layout, style and value, plus a
   * partner entry 300 wide with VoidStripeStyle and empty cell insets. The current item is
   * dereferenced without a null check.
   */
  @Nonnull
  protected GraphContext buildPreview() {
    LabelNode current = (LabelNode) this.getCurrentItem();
    boolean useAlternateBehavior = FeatureFlags.isAlternateDropBehavior();
    
    GraphContext previewItem = current.getLookup();
    if (previewItem != null) {
      return previewItem;
    }
    previewItem = new ShapeNodeData();
    if (current instanceof Container2) {
      Container2 container = (Container2) current;
      previewItem.addRow(previewItem.getContainer(), TreeUtil.getTotalPortSize(container), container.getHeight(), container.getLayout(), container.getStyle(), container.getValue(), 0);
      
      previewItem.setCellInsets(previewItem.addBuilder(previewItem.getLabelBuilder(), 300, -1, null, VoidStripeStyle.INSTANCE, null, 0), new Insets());
      // With the alternate flag on, a Container2 item stops here; without it, an item that is also
      // a LabelBuilder gets the builder block added as well.
      if (useAlternateBehavior) {
        return previewItem;
      }
    }
    
    if (current instanceof LabelBuilder) {
      LabelBuilder record = (LabelBuilder) current;
      previewItem.addBuilder(previewItem.getLabelBuilder(), TreeUtil.getTotalNodeSize(record), record.getHeight(), record.getLayout(), record.getStyle(), record.getValue(), 0);
      
      previewItem.setCellInsets(previewItem.addRow(previewItem.getContainer(), 300, -1, null, VoidStripeStyle.INSTANCE, null, 0), new Insets());
    }
    return previewItem;
  }

  @Override
  protected void setHotSpot(@Nonnull Point hotSpot) {
    // Moves the editor to the new hot spot, using the stored point, before the base class handles
    // it.
    if (this.dragState != null) {
      this.dragState.updateBounds(wrapContext(this.getContext()), this.pendingState, hotSpot);
    }
    super.setHotSpot(hotSpot);
  }

  protected void fireChanged(@Nonnull ItemEvent<LabelNode> event) {
    // The listeners registered with addChangeListener are told.
    this.notifyChanged(event);
  }

  @Override
  protected void updateBindingLayout(@Nonnull Graph graph, @Nonnull Point location) {
    // Only the first node, the one initGraph created, is repositioned; its size is kept, and
    // createBounds combines that size with the location.
    Node2 node = Stream2.firstOrNull(graph.getNodes());
    if (node != null) {
      graph.setNodeLayout(node, this.createBounds(location, SizeUtils.toSize(node.getPointView())));
      if (this.getCanvasComponent() != null) {
        this.getCanvasComponent().repaint();
      }
    }
  }

  /**
   * Overridable hook; the default passes location and size straight to the Bounds constructor.
   */
  @Nonnull
  protected Bounds createBounds(@Nonnull Point location, @Nonnull SizeD size) {
    return new Bounds(location, size);
  }

  /**
   * ChildRule installed by wrapContext. It lets any drag start and defers drop checks to the
   * wrapped rule. On drop it swaps the dragged item for a handle from the owner's value provider
   * before delegating.
   */
  private static class GuardedDropValidator implements ChildRule {
    private final ChildRule delegate;
    private final DropTool owner;

    public GuardedDropValidator(ChildRule rule, DropTool mode) {
      this.delegate = rule;
      this.owner = mode;
    }

    @Override
    public final boolean canDragStart(ToolContext context, LabelNode item) {
      return true;
    }

    @Override
    public final boolean canDrop(ToolContext context, LabelNode item, LabelNode parent, int anchorLocation, @Nonnull InsertionMode typeOfWrap) {
      return this.delegate.canDrop(context, item, parent, anchorLocation, typeOfWrap);
    }

    @Override
    public final void onDropped(ToolContext context, LabelNode item, LabelNode parent, int anchorLocation, @Nonnull InsertionMode typeOfWrap) {
      LabelNode handle = null;
      if (this.owner.getValueProvider() != null) {
        handle = this.owner.getValueProvider().provide(context, ControlFlags.findGraph(context), (LabelNode) this.owner.getCurrentItem(), parent, PointUtils.toPoint(this.owner.dragState.getLayout()));
      }
      // A null handle, whether from no provider or from the one-shot provider already used, means
      // the delegate is not called and no change event fires.
      if (handle != null) {
        this.delegate.onDropped(context, handle, parent, anchorLocation, typeOfWrap);
        this.owner.fireChanged(new ItemEvent<>(handle));
      }
    }
  }
}
