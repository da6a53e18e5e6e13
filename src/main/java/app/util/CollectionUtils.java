package app.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers that implement the bulk operations of collections on top of cursors, and that
 * open cursors over plain iterables.
 */
@Marker
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * Opens a new cursor over the given iterable; a {@link QueryIterable} gives its own cursor.
     */
    @SuppressWarnings("unchecked")
    public static <T> Cursor2<T> cursorOf(final Iterable<? extends T> items) {
        // A QueryIterable supplies its own cursor; anything else is read through a fresh iterator.
        if (items instanceof QueryIterable) {
            return ((QueryIterable<T>) items).iterator2();
        }
        return new IterableCursor<T>(items);
    }

    /**
     * Copies the remaining elements of the cursor, at most length of them, to a new array.
     */
    public static Object[] toArray(final Cursor2<?> cursor, final int length) {
        // Example: length 5 over a cursor with 3 left gives a, b, c, null, null; elements past
        // length stay unread.
        final Object[] result = new Object[length];
        int i = 0;
        while (i < length && cursor.moveNext()) {
            result[i++] = cursor.current();
        }
        return result;
    }

    /**
     * Copies the cursor's elements to the given array, or to a new array of its component type when
     * it has fewer than length slots. As in {@link Collection#toArray(Object[])}, the slot after the
     * last element of a larger array is set to null.
     */
    @SuppressWarnings("unchecked")
    public static <E> E[] toArray(final Cursor2<?> cursor, final int length, final E[] array) {
        // Only the component type of a too-small array is used, and its contents stay untouched.
        final E[] result = array.length >= length ? array
                : (E[]) Array.newInstance(array.getClass().getComponentType(), length);
        int i = 0;
        while (i < length && cursor.moveNext()) {
            result[i++] = (E) cursor.current();
        }
        // Example: a given array of 5 and 3 elements gets null in slot 3, while slot 4 keeps its
        // old value.
        if (result.length > i) {
            result[i] = null;
        }
        return result;
    }

    public static <E> E[] toTypedArray(final Cursor2<?> cursor, final int length, final E[] array) {
        return toArray(cursor, length, array);
    }

    /**
     * Copies the items to the array from the given index on.
     */
    public static <T> void copyTo(final Iterable<? extends T> items, final T[] array, final int index) {
        // Too many items throw ArrayIndexOutOfBoundsException after the earlier slots are already
        // written.
        int i = index;
        for (final T item : items) {
            array[i++] = item;
        }
    }

    public static boolean containsAll(final Collection<?> collection, final Collection<?> items) {
        // Empty items always give true.
        for (final Object item : items) {
            if (!collection.contains(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds each item through the collection's own add; true when any add changed it.
     */
    public static <T> boolean addAll(final Collection<T> collection, final Iterable<? extends T> items) {
        boolean changed = false;
        for (final T item : items) {
            // |= rather than || so every add runs, even after one has changed the collection.
            changed |= collection.add(item);
        }
        return changed;
    }

    /**
     * Removes each item through the collection's own remove; true when any remove changed it.
     */
    public static boolean removeAll(final Collection<?> collection, final Collection<?> items) {
        boolean changed = false;
        for (final Object item : items) {
            // For a list each remove drops one occurrence, so duplicates need as many matching
            // items.
            changed |= collection.remove(item);
        }
        return changed;
    }

    /**
     * Removes, through the collection's own remove, every element that items does not contain.
     */
    public static boolean retainAll(final Collection<?> collection, final Collection<?> items) {
        // Collects first and removes afterwards, so the collection is not changed while it is
        // being iterated.
        final List<Object> drop = new ArrayList<>();
        for (final Object item : collection) {
            if (!items.contains(item)) {
                drop.add(item);
            }
        }
        boolean changed = false;
        for (final Object item : drop) {
            changed |= collection.remove(item);
        }
        return changed;
    }

    /**
     * Cursor over a plain iterable; reset starts a new iteration.
     */
    private static final class IterableCursor<T> implements Cursor2<T> {
        private final Iterable<? extends T> items;
        private Iterator<? extends T> iterator;
        private T current;

        IterableCursor(final Iterable<? extends T> items) {
            this.items = items;
            this.iterator = items.iterator();
        }

        @Override
        public T current() {
            return current;
        }

        @Override
        public boolean moveNext() {
            if (iterator.hasNext()) {
                current = iterator.next();
                return true;
            }
            // After the end, current() gives null.
            current = null;
            return false;
        }

        @Override
        public void reset() {
            // Restarts with a new iterator from items, so reset only helps for iterables that can
            // be read more than once.
            iterator = items.iterator();
            current = null;
        }

        @Override
        public void dispose() {
            // Only drops the held element; moveNext still works afterwards.
            current = null;
        }
    }
}
