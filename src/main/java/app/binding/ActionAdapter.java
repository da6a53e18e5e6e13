/*
 * Moves or resizes one linked node during a gesture and keeps its port bends in step through a
 * PortBendAdjuster made in onAttach. onMove writes each new bounds to the node and updates the
 * bends. onDrag writes the bounds and then commits the bends, while onPress restores them. Either
 * of those two drops the adjuster, so any later call only sets bounds or does nothing.
 */
package app.binding;

import app.geometry.Bounds;
import app.geometry.PointView;
import app.view.input.DragHandler;
import app.view.input.ToolContext;
import app.view.input.DrawContext;

import javax.annotation.Nonnull;

final class ActionAdapter implements DragHandler {
  private final NodeStructure.LinkedNode target;
  /**
   * Null before onAttach and after a commit or restore, so every use is guarded by a null check.
   */
  private PortBendAdjuster pendingUndo;

  public ActionAdapter(final Node2 target) {
    // The cast throws ClassCastException for any Node2 that is not a NodeStructure.LinkedNode.
    this.target = (NodeStructure.LinkedNode)target;
  }

  @Override
  public final PointView getTool() {
    return target.getPointView();
  }

  /**
   * Tells the snap context (DrawContext) about the node before the bend adjuster is created for it.
   */
  @Override
  public final void onAttach(final ToolContext context) {
    final DrawContext listener = context.lookup(DrawContext.class);
    if (listener != null) {
      listener.attach(target);
    }
    pendingUndo = PortBendAdjuster.createForNode(context, target, false);
  }

  @Override
  public final void onMove(final ToolContext context, @Nonnull final Bounds origin, @Nonnull final Bounds current) {
    target.setBounds(current.minX, current.minY,
                     current.width, current.height);
    if (pendingUndo != null) {
      pendingUndo.updateBends();
    }
  }

  @Override
  public final void onDrag(final ToolContext context, @Nonnull final Bounds origin, @Nonnull final Bounds current) {
    target.setBounds(current.minX, current.minY,
                     current.width, current.height);
    if (pendingUndo != null) {
      pendingUndo.commitBends();
      pendingUndo = null;
    }
  }

  @Override
  public final void onPress(final ToolContext context, @Nonnull final Bounds origin) {
    if (pendingUndo != null) {
      pendingUndo.restoreBends();
      pendingUndo = null;
    }
  }
}
