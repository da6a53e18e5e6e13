package app.view.input;

import app.binding.GraphNode;
import javax.annotation.Nonnull;

/**
 * Highlights the bend that a handle starts to drag; looked up from the input mode context.
 */
public interface Highlighter {
  /**
   * Called as a handle starts dragging, with the bend it moves.
   */
  void highlight(@Nonnull GraphNode bend);
}
