/*
 * Feeds AggregateCollection the Binding list of each ItemCollectionProvider in the source, through
 * itemsOf.
 */
package app.binding;

import app.util.ListEnumerable;
import app.util.QueryIterable;

class TypedMappedList<T extends ItemCollectionProvider> extends AggregateCollection<Binding, T> implements QueryIterable<Binding> {
    public TypedMappedList(ListEnumerable<T> source) {
        super(source);
    }

    @Override
    protected ListEnumerable<Binding> itemsOf(T item) {
        return item.getItems();
    }
}
