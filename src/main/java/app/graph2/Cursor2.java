package app.graph2;

import javax.annotation.Nullable;

/**
 * A cursor over a sequence. The sequence's implementations name the same moves in two ways
 * (hasMore or ok, remove3 or prev, reset or toFirst, release or toLast, position or size): each
 * pair calls the other, so an implementation overrides one of each pair. next works like an
 * iterator's: it returns the current element and advances.
 */
public interface Cursor2 {
    public default void reset() { toFirst(); }
    public default boolean hasMore() { return ok(); }
    public void advance();
    /**
     * May be null; removeElementsFrom rejects anything not a node or edge.
     */
    public @Nullable Object current();
    public default int position() { return size(); }
    public default void release() { toLast(); }
    public default void remove3() { prev(); }

    default void toFirst() { reset(); }
    default boolean ok() { return hasMore(); }
    /** Iterator style: returns the current element and moves on, like {@code current(); advance();}. */
    default Object next() { Object c = current(); advance(); return c; }
    default int size() { return position(); }
    default void toLast() { release(); }
    default void prev() { remove3(); }
    /** Same as {@link #hasMore()}. */
    default boolean hasNext() { return hasMore(); }
    /** Same as {@link #hasMore()}. */
    default boolean isValid() { return hasMore(); }
    /** Same as {@link #hasMore()}. */
    default boolean hasCurrent() { return hasMore(); }
    /** Same as {@link #hasMore()}. */
    default boolean valid() { return hasMore(); }
}
