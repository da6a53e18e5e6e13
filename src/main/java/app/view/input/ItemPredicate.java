/*
 * Adapts an item filter to a Function, answering each item with the filter's selectability
 * verdict.
 */
package app.view.input;

import app.binding.EditableItem;
import java.util.function.Function;

class ItemPredicate implements Function<EditableItem, Boolean> {
  final ItemFilter owner;

  ItemPredicate(ItemFilter owner) {
    this.owner = owner;
  }

  @Override
  public Boolean apply(EditableItem item) {
    return owner.isSelectable(item);
  }
}
