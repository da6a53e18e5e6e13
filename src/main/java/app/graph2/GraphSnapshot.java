/*
 * Stores key-value pairs in a HashMap, so null keys and values are accepted and iteration order is
 * unspecified.
 */
package app.graph2;

import java.util.HashMap;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.util.Marker;

/**
 * Thin wrapper around a hash map.
 */
@SuppressWarnings("TypeMayBeWeakened")
@Deprecated
@Marker
public final class GraphSnapshot
{
    public GraphSnapshot()
    {
        map_ = new HashMap<>();
    }

    public GraphSnapshot(int size)
    {
        map_ = new HashMap<>(size);
    }

    /**
     * Copies the entries into a new map, so later puts or removes on either snapshot leave the
     * other unchanged, while the key and value objects themselves are shared.
     */
    public GraphSnapshot(@Nonnull GraphSnapshot ss)
    {
        map_ = new HashMap<>(ss.map_);
    }

    public final int size()
    {
        return map_.size();
    }

    public final void clear()
    {
        map_.clear();
    }

    @SuppressWarnings("SameParameterValue")
    public final void remove(@Nullable Object key)
    {
        map_.remove(key);
    }

    public final void put(@Nullable Object key, @Nullable Object value)
    {
        map_.put(key, value);
    }

    /**
     * Returns null both for a missing key and for a key mapped to null; containsKey tells the two
     * apart.
     */
    @Nullable
    public final Object get(@Nullable Object key)
    {
        return map_.get(key);
    }

    public final boolean containsKey(@Nullable Object key)
    {
        return map_.containsKey(key);
    }

    /**
     * Iterates the live entry set, so removing through this iterator also removes from the
     * snapshot.
     */
    @Nonnull
    public final Iterator entryIterator()
    {
        return map_.entrySet().iterator();
    }

    private final HashMap map_;
}
