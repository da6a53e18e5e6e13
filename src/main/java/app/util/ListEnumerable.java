package app.util;

import java.util.List;

/**
 * A read-only list: a {@link QueryIterable} that also has a size and indexed access.
 */
public interface ListEnumerable<T> extends QueryIterable<T> {

    /**
     * Shared raw empty list.
     */
    ListEnumerable EMPTY = ListHolder.EMPTY;

    int size();

    T getAt(int index);

    /**
     * A read-only view of the given list; later changes of the list show through it.
     */
    static <T> ListEnumerable<T> from(final List<T> list) {
        // The list is kept by reference, not copied. Use ListUtils.toArrayList for a snapshot.
        return new ListHolder<>(list);
    }

    /**
     * A read-only view of first followed by second; later changes of either show through it.
     */
    static <T, R extends T, S extends T> ListEnumerable<T> concat(final ListEnumerable<R> first,
            final ListEnumerable<S> second) {
        return new CompositeList<>(first, second);
    }
}
