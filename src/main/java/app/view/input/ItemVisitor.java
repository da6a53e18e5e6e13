/*
 * Callback interface with a single visit method taking a non-null EditableItem.
 */
package app.view.input;

import javax.annotation.Nonnull;

import app.binding.EditableItem;

public interface ItemVisitor {
  public void visit(@Nonnull EditableItem item);
}
