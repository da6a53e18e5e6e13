/*
 * Exposes a typed key-value mapper as an untyped attribute map. Writes pass to the mapper only
 * when the key and value are instances of the classes given at construction. Mismatched or null
 * keys and values are dropped without notice. The int, double and boolean forms box their argument
 * first, so with an Integer value class, set(key, 2.0) is ignored.
 */
package app.layout;

import app.binding.KeyValueAccess;
import app.graph2.AttributeMap;
import app.util.Errors;

import javax.annotation.Nonnull;

public class TypedMapper<K, V> extends EdgeSet<K, V> implements AttributeMap
{
    private final Class<K> keyClass;
    private final Class<V> valueClass;

    public TypedMapper(final Class<K> keyClass, final Class<V> valueClass, final @Nonnull KeyValueAccess<K, V> mapper)
    {
        // The superclass receives the mapper before the null check below runs.
        super(keyClass, mapper);

        this.keyClass = keyClass;
        this.valueClass = valueClass;

        if (mapper == null)
        {
            throw Errors.nullNamed("mapper");
        }
    }

    @Override
    public final void set(final Object key, final Object value)
    {
        if (keyClass.isInstance(key) && valueClass.isInstance(value))
        {
            mapper.put2((K)key, (V)value);
        }
    }

    @Override
    public final void set(final Object key, final int value)
    {
        set(key, Integer.valueOf(value));
    }

    @Override
    public final void set(final Object key, final double value)
    {
        set(key, Double.valueOf(value));
    }

    @Override
    public final void set(final Object key, final boolean value)
    {
        set(key, Boolean.valueOf(value));
    }
}
