package app.layout;

import app.binding.KeyValueAccess;
import app.graph2.DefaultReader;

import javax.annotation.Nonnull;

/**
 * Reads the values of a key-value store as layout data: keys of the key class are looked up in the
 * store, any other key reads as no value.
 */
public class EdgeSet<K, V> extends DefaultReader
{
    @Nonnull
    private final Class<K> keyClass;
    /**
     * May be null; every key then reads as no value.
     */
    protected final KeyValueAccess<K, V> mapper;

    public EdgeSet(@Nonnull Class<K> keyClass, KeyValueAccess<K, V> mapper)
    {
        this.keyClass = keyClass;
        this.mapper = mapper;
    }

    @Override
    public Object read(Object key)
    {
        // Keys of another class, and every key when the mapper is null, read null.
        return keyClass.isInstance(key) && mapper != null ? mapper.get(keyClass.cast(key)) : null;
    }

    @Override
    public boolean readBoolean(Object key)
    {
        Object value = read(key);
        // No value, or one that is not a Boolean, reads false.
        return value instanceof Boolean && (Boolean) value;
    }

    @Override
    public double readDouble(Object key)
    {
        Object value = read(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    @Override
    public int readInt(Object key)
    {
        Object value = read(key);
        // intValue truncates, so a stored 2.9 reads 2; no value, or one that is not a Number,
        // reads 0.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
}
