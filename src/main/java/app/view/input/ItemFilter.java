package app.view.input;

import javax.annotation.Nonnull;

import app.binding.EditableItem;

/**
 * Tells which items may be selected in a context.
 */
public interface ItemFilter {

  /**
   * False keeps the item out of the selection in this context.
   */
  boolean isSelectable(@Nonnull EditableItem item);
}
