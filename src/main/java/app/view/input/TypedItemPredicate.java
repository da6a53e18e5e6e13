/*
 * Function adapter accepting only items the filter deems selectable that are also Binding
 * instances; the filter is consulted first.
 */
package app.view.input;

import app.binding.Binding;
import app.binding.EditableItem;
import java.util.function.Function;

class TypedItemPredicate implements Function<EditableItem, Boolean> {
  final ItemFilter owner;

  TypedItemPredicate(ItemFilter owner) {
    this.owner = owner;
  }

  @SuppressWarnings("rawtypes")
  @Override
  public Boolean apply(EditableItem item) {
    return owner.isSelectable(item) && item instanceof Binding;
  }
}
