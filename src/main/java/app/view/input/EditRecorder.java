package app.view.input;

import app.binding.EditableItem;
import javax.annotation.Nonnull;

/**
 * Records the bends and ports that a gesture is about to move, so that their moves can be undone; looked up
 * from the input mode context.
 */
public interface EditRecorder {
  /**
   * Called before the move, so the recorded state is the one to return to.
   */
  void record(@Nonnull EditableItem item);
}
