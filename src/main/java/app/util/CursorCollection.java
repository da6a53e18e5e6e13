/*
 * Gives a collection every Collection method from its own size, contains, add, remove and
 * iterator2. Iteration opens a new cursor and wraps it as an Iterator, array copies take size()
 * elements from a fresh cursor, and bulk changes call the collection's own add or remove once per
 * item.
 */
package app.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * A collection that is walked through a {@link Cursor2}. The bulk operations of
 * {@link Collection} are built on size, contains, add, remove and the cursor.
 */
public interface CursorCollection<T> extends Collection<T>, QueryIterable<T> {

    /**
     * Shared raw empty collection; add throws.
     */
    CursorCollection EMPTY = EmptyCollection.EMPTY;

    @Override
    default Iterator<T> iterator() {
        return Views.asIterator(iterator2());
    }

    @Override
    default boolean isEmpty() {
        return size() == 0;
    }

    @Override
    default Object[] toArray() {
        // The array length is fixed by size(); slots the cursor does not reach stay null.
        return CollectionUtils.toArray(iterator2(), size());
    }

    @Override
    default <E> E[] toArray(final E[] array) {
        // With size 3, a 5-slot array is filled and slot 3 is set to null.
        return CollectionUtils.toTypedArray(iterator2(), size(), array);
    }

    @Override
    default boolean containsAll(final Collection<?> items) {
        return CollectionUtils.containsAll(this, items);
    }

    @Override
    default boolean addAll(final Collection<? extends T> items) {
        return CollectionUtils.addAll(this, items);
    }

    @Override
    default boolean removeAll(final Collection<?> items) {
        return CollectionUtils.removeAll(this, items);
    }

    @Override
    default boolean retainAll(final Collection<?> items) {
        // Elements are gathered first and removed afterwards, so no remove happens while the walk
        // is still going.
        return CollectionUtils.retainAll(this, items);
    }

    @Override
    default Stream<T> stream() {
        return StreamSupport.stream(spliterator(), false);
    }

    @Override
    default Stream<T> parallelStream() {
        return StreamSupport.stream(spliterator(), true);
    }
}
