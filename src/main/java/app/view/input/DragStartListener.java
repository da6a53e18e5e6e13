package app.view.input;

import app.binding.LabelNode;

import javax.annotation.Nonnull;

/**
 * Told when the drag of a table stripe starts; looked up from the input mode context.
 */
public interface DragStartListener
{
  /**
   * Receives the stripe that is dragged, at the start of the drag.
   */
  void onDragStart(@Nonnull LabelNode stripe);
}
