package app.view.input;

import app.binding.GraphNode;

import javax.annotation.Nonnull;

/**
 * Decides which bends move together with a moved group node; looked up from the group node. Without
 * one, a bend moves when it lies inside the node's layout.
 */
public interface ChildPolicy
{
  /**
   * Whether the bend moves with the group node that is dragged in the given context.
   */
  boolean shouldMove(@Nonnull ToolContext context, @Nonnull GraphNode bend);
}
