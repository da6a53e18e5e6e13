package app.util;

import java.util.ArrayList;

/**
 * Copies iterables to new lists.
 */
@Marker
public final class ListUtils {

    private ListUtils() {
    }

    /**
     * A new list with the items in iteration order; later changes of the source don't show in it.
     */
    public static <T> ArrayList<T> toArrayList(final Iterable<? extends T> items) {
        // Null items are kept. An empty source gives an empty list, never null.
        final ArrayList<T> result = new ArrayList<>();
        for (final T item : items) {
            result.add(item);
        }
        return result;
    }
}
