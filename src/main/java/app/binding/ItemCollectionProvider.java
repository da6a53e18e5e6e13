/*
 * An EditableItem that exposes a non-null indexed list of Binding items.
 */
package app.binding;

import app.util.ListEnumerable;

import javax.annotation.Nonnull;

public interface ItemCollectionProvider extends EditableItem {
    @Nonnull
    ListEnumerable<Binding> getItems();
}
