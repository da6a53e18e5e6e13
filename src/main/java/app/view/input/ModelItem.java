/*
 * Pairs a tool context, handed to ContextHolder, with an item model fixed at construction because
 * its setter is private.
 */
package app.view.input;

import app.binding.EditableItem;
import app.view.ItemModel;
import javax.annotation.Nonnull;

public class ModelItem<T extends EditableItem> extends ContextHolder {

  private ItemModel<T> model;

  @Nonnull
  public final ItemModel<T> getModel() {
    return model;
  }

  private void setModel(@Nonnull ItemModel<T> model) {
    this.model = model;
  }

  public ModelItem(@Nonnull ToolContext canvasContext, @Nonnull ItemModel<T> model) {
    super(canvasContext);
    setModel(model);
  }
}
