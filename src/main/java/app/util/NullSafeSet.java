package app.util;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A set used to encapsulate a special case for <c>null</c>.
 * The set behaves like a <c>HashSet</c>, except that a single
 * <c>null</c> value is tracked separately from the other items.
 * <typeparam name="T">The type of object to store in this set.</typeparam>
 */
@Marker @Deprecated
public class NullSafeSet<T> implements CursorCollection<T>
{
    /**
     * Each non-null item maps to itself, so the keys alone form the set and null never reaches the
     * map.
     */
    private final HashMap<T, T> map;
    /**
     * Set when null is a member, so it adds one to size() and is yielded after the map's keys.
     */
    private boolean hasNull;

    /**
     * Initializes a new instance of the <see cref="NullSafeSet{T}"/> class.
     */
    public NullSafeSet()
    {
        this.map = new HashMap<T, T>();
    }

    /**
     * Initializes a new instance of the <see cref="NullSafeSet{T}"/> class,
     * with a given set of items.
     * <param name="items">The items to populate this set with.</param>
     */
    public NullSafeSet(@Nonnull Iterable<T> items)
    {
        this.map = new HashMap<T, T>();
        for (T item : items)
        {
            this.add(item);
        }

    }

    @Override
    public final boolean add(@Nullable T item)
    {
        if (item == null)
        {
            // Returns true only when null was absent, matching the add contract for duplicates.
            boolean r = !this.hasNull;
            this.hasNull = true;
            return r;
        }

        // put returns null only for a new key; re-adding an equal item replaces the stored
        // instance and returns false.
        return this.map.put(item, item) == null;
    }

    @Override
    public final void clear()
    {
        this.hasNull = false;
        this.map.clear();
    }

    @Override
    public final boolean contains(@Nullable Object item)
    {
        return (item == null && this.hasNull) || (item != null && this.map.containsKey(item));
    }

    public void addAll(@Nonnull Iterable<T> items)
    {
        for (T item : items)
        {
            this.add(item);
        }
    }

    /**
     * The array needs room for size() slots from arrayIndex on, or this throws
     * ArrayIndexOutOfBoundsException partway through.
     */
    public final void copyInto(T[] array, int arrayIndex)
    {
        for (Map.Entry<T, T> entry : this.map.entrySet())
        {
            array[arrayIndex++] = entry.getKey();
        }

        if (this.hasNull)
        {
            // Null goes after all the map keys, matching the order iterator2 yields.
            array[arrayIndex] = null;
        }

    }

    @Override
    public final boolean remove(@Nullable Object item)
    {
        if (item == null)
        {
            if (this.hasNull)
            {
                this.hasNull = false;
                return true;
            }

            return false;
        }

        if (this.map.containsKey(item))
        {
            this.map.remove(item);
            return true;
        }

        return false;
    }

    @Override
    public final int size()
    {
        return this.map.size() + (this.hasNull ? 1 : 0);
    }

    @Override
    public final Cursor2<T> iterator2()
    {
        if (this.hasNull)
        {
            // Null is appended after the keys, so iteration always ends with it when present.
            return QueryIterable.concat(map.keySet(), new SingleValueBase<T>(null)).iterator2();
        }
        else
        {
            return CollectionUtils.cursorOf(map.keySet());
        }

    }

    public final void addRange(@Nonnull Iterable<T> items)
    {
        for (T item : items)
        {
            this.add(item);
        }
    }

    @Override
    public Stream<T> parallelStream()
    {
        return CursorCollection.super.parallelStream();
    }

    @Override
    public Stream<T> stream()
    {
        return CursorCollection.super.stream();
    }
}
