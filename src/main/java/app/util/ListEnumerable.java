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
        return new ListHolder<>(list);
    }
}
