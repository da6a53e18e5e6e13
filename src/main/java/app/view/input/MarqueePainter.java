/*
 * Declares one callback that receives a draw context, a layer and an editable item.
 */
package app.view.input;

import javax.annotation.Nonnull;

import app.binding.EditableItem;

public interface MarqueePainter
{
  void apply(@Nonnull DrawContext context, @Nonnull Layer view, @Nonnull EditableItem itemDefinition);
}
