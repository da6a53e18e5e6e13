package app.view.input;

import app.binding.Node2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The rule of the reparent gesture: which dragged nodes may change their parent, onto which new
 * parent they may be dropped, and how the drop is done; looked up from the input mode context.
 */
public interface DropRule
{
  /**
   * Whether the dragged node takes part in the reparent gesture at all.
   */
  boolean accepts(@Nonnull ToolContext context, @Nonnull Node2 node);

  /**
   * Whether the dragged node may currently be dropped onto another parent.
   */
  boolean canDrop(@Nonnull ToolContext context, @Nonnull Node2 node);

  /**
   * Whether the node may be dropped onto newParent; a null parent is the root.
   */
  boolean canDrop(@Nonnull ToolContext context, @Nonnull Node2 node, @Nullable Node2 newParent);

  /**
   * Makes newParent (null: the root) the parent of the dropped node.
   */
  void apply(@Nonnull ToolContext context, @Nonnull Node2 node, @Nullable Node2 newParent);
}
