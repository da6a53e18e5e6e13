/*
 * Item visitor that appends every visited item to a caller-supplied collection.
 */
package app.view.input;

import java.util.Collection;

import javax.annotation.Nonnull;

import app.binding.EditableItem;

class ElementCollector implements ItemVisitor
{

  private Collection<EditableItem> items;

  @Nonnull
  public final Collection<EditableItem> getItems()
  {
    return items;
  }

  public final void setItems(@Nonnull Collection<EditableItem> items)
  {
    this.items = items;
  }

  public ElementCollector(@Nonnull Collection<EditableItem> items)
  {
    setItems(items);
  }

  @Override
  public final void visit(@Nonnull EditableItem item)
  {
    // Whether duplicates are kept depends on the collection passed in; a null collection makes
    // visit throw NullPointerException.
    getItems().add(item);
  }

}
