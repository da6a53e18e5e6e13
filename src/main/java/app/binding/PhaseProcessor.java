package app.binding;

import javax.annotation.Nonnull;

/**
 * Fills the state of a collapsed group node (its style, layout, labels and ports) from the master
 * node when a view shows the node collapsed.
 */
public interface PhaseProcessor {
  /**
   * Called when the state is created for the node.
   */
  void styleNode(@Nonnull NodeViewState state, @Nonnull GraphEditorContext context, @Nonnull Node2 masterNode,
      @Nonnull Node2 viewNode) throws CloneNotSupportedException;

  /**
   * Called each time the view shows the collapsed node again.
   */
  void apply(@Nonnull NodeViewState state, @Nonnull GraphEditorContext context, @Nonnull Node2 masterNode,
      @Nonnull Node2 viewNode);
}
