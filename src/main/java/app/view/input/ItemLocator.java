package app.view.input;

import javax.annotation.Nonnull;

import app.binding.EditableItem;
import app.geometry.Point;

/**
 * Finds the items at a location in a context, topmost first.
 */
public interface ItemLocator {

  @Nonnull
  Iterable<EditableItem> itemsAt(@Nonnull ToolContext context, @Nonnull Point location);
}
