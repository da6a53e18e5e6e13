/*
 * Contract for placing child items: whether an item may start dragging, whether it may go under a
 * parent at an anchor with a given insertion mode, and what to do once dropped.
 */
package app.view.input;

import javax.annotation.Nonnull;

import app.binding.LabelNode;

public interface ChildRule {
  boolean canDragStart(@Nonnull ToolContext context, @Nonnull LabelNode item);

  boolean canDrop(@Nonnull ToolContext context, @Nonnull LabelNode item, @Nonnull LabelNode parent, int anchorLocation,
                  @Nonnull InsertionMode mode);

  void onDropped(@Nonnull ToolContext context, @Nonnull LabelNode item, @Nonnull LabelNode parent, int anchorLocation,
                 @Nonnull InsertionMode mode);
}
