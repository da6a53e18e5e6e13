package app.util;

import java.util.Collections;
import java.util.List;

/**
 * A read-only {@link ListEnumerable} view of a list; later changes of the list show through it.
 */
public final class ListHolder<T> implements ListEnumerable<T> {

    /**
     * Shared raw empty list.
     */
    public static final ListHolder EMPTY = new ListHolder<>(Collections.emptyList());

    private final List<T> list;

    public ListHolder(final List<T> list) {
        // Stores the reference, so changes to the list show through. A null list fails on first
        // use.
        this.list = list;
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public T getAt(final int index) {
        // An index outside [0, size()) throws, as List.get does.
        return list.get(index);
    }

    @Override
    public Cursor2<T> iterator2() {
        return CollectionUtils.cursorOf(list);
    }
}
