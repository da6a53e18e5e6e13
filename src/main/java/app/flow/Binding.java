package app.flow;

import app.binding.DefaultValueMap;
import app.binding.KeyValueAccess;
import app.util.CollectionUtils;
import app.util.Cursor2;
import app.util.DefaultValues;
import app.util.Errors;
import app.util.MapUtils;
import app.util.QueryIterable;
import app.util.Stream2;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A read-only table that is returned from the solvers. Functionally, such a table is a dictionary
 * that maps an enumerated set of keys to their calculated values, e.g. shortest distances.
 */
public final class Binding<TKey, TValue>
        implements KeyValueAccess<TKey, TValue>, QueryIterable<Map.Entry<TKey, TValue>> {
    @Nonnull
    private DefaultValueMap<TKey, TValue> table;
    private final Class<TValue> valueType;
    @Nullable
    private final Iterable<TKey> keys;

    /**
     * Builds an empty table with no key list, so keys, size and iteration all come from the
     * entries stored in the map. The map's default value is set to the default for the value type.
     */
    @Nonnull
    static final <TKey, TValue> Binding<TKey, TValue> create(Class<TValue> cls) {
        DefaultValueMap<TKey, TValue> map = new DefaultValueMap<>(cls);
        map.setDefaultValue(DefaultValues.defaultValue(cls));
        return new Binding<>(cls, map);
    }

    /**
     * Creates a new instance.
     */
    Binding(Class<TValue> valueType,
            @Nonnull DefaultValueMap<TKey, TValue> kvstore,
            @Nullable Iterable<TKey> keys) {

        // A List is kept by reference, so later changes to it show through this instance. Any
        // other iterable is copied once, so that every later pass sees the same keys.
        if (keys instanceof List<?>) {
            this.keys = (List<TKey>) keys;
        } else {
            this.keys = (keys != null) ? Stream2.copyToList(keys) : null;
        }

        this.valueType = valueType;
        this.table = kvstore;
        // The given map is changed in place. A default value is filled in only when the map has
        // none, and an existing one is kept.
        if (kvstore.getDefaultValue() == null) {
            kvstore.setDefaultValue( DefaultValues.defaultValue(valueType) );
        }
    }

    /**
     * Creates a new instance.
     */
    Binding(Class<TValue> valueType, @Nonnull DefaultValueMap<TKey, TValue> kvstore) {
        this(valueType, kvstore, null);
    }

    /**
     * Gets the number of key-value pairs in this instance.
     */
    public final int size() {
        // With a key list, the count is of listed keys, duplicates included, whether or not the
        // map holds an entry for them. Either way the sequence is walked again on each call.
        return (this.keys != null)
            ? Stream2.count(this.keys)
            : Stream2.count(this.table.entries());
    }

    /**
     * Gets all keys in this instance.
     */
    @Nonnull
    public final Iterable<TKey> keys() {
        return (this.keys != null)
            ? this.keys
            : Stream2.select(
                this.table.entries(),
                new Function<Map.Entry<TKey, TValue>, TKey>() {
                    @Override
                    public TKey apply(Map.Entry<TKey, TValue> pair) {
                        return pair.getKey();
                    }
                });
    }

    /**
     * Gets all values in this instance.
     */
    @Nonnull
    public final Iterable<TValue> values() {
        // Values follow the order of keys(), each read back through the map, so a listed key
        // without a stored entry yields whatever the map returns for it.
        return Stream2.select(this.keys(), new Function<TKey, TValue>() {
            @Override
            public TValue apply(TKey key) {
                return Binding.this.table.get(key);
            }
        });
    }

    /**
     * Applies an action to every key-value pair in this instance.
     */
    public final void forEach(@Nonnull BiConsumer<TKey, TValue> action) {
        if (action == null) {
            throw Errors.nullNamed("action");
        }

        // When a key list is present it decides which pairs are visited, and map entries for
        // unlisted keys are skipped.
        if (this.keys != null) {
            // Iterate over given keys.
            for (TKey key : this.keys) {
                action.accept(key, this.table.get(key));
            }
        } else {
            // Iterate over internal set.
            for (Map.Entry<TKey, TValue> entry : this.table.entries()) {
                action.accept(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Applies an action to every key-value pair in this instance with conversion.
     *
     * @param mapper  injects key-value pairs into an outgoing data structure.
     */
    public final void forEachMapped(@Nonnull KeyValueAccess<TKey, TValue> mapper) {
        if (mapper == null) {
            throw Errors.nullNamed("mapper");
        }

        if (this.keys != null) {
            // Iterate over given keys.
            for (TKey key : this.keys) {
                mapper.put2(key, this.table.get(key));
            }
        } else {
            // Iterate over internal set.
            for (Map.Entry<TKey, TValue> entry : this.table.entries()) {
                mapper.put2(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Populates a given dictionary with the contents of this instance.
     *
     * @param dictionary  the map that receives the values.
     */
    public final void copyInto(@Nonnull Map<TKey, TValue> dictionary) {

        if (dictionary == null) {
            throw Errors.nullNamed("dictionary");
        }

        // A key listed twice is put twice with the same value, so the dictionary ends with one
        // entry for it.
        if (this.keys != null) {
            // Read keys, then use internal map to query values.
            for (TKey key : this.keys) {
                dictionary.put(key, this.table.get(key));
            }
        } else {
            // Read through internal map.
            for (Map.Entry<TKey, TValue> entry : this.table.entries()) {
                dictionary.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Gets a cursor to iterate through the contents of this collection.
     */
    @Override
    public final Cursor2<Map.Entry<TKey, TValue>> iterator2() {
        // For a key list, each entry is built anew on each step from the current map value.
        return (this.keys == null)
        ? CollectionUtils.cursorOf( this.table.entries() )
        : CollectionUtils.cursorOf(
            Stream2.select(this.keys, new Function<TKey, Map.Entry<TKey, TValue>>() {
                @Override
                public Map.Entry<TKey, TValue> apply(TKey key) {
                    return MapUtils.entry(key, Binding.this.table.get(key));
                }
            })
        );
    }

    /**
     * Gets the value for a given key.
     */
    @Override
    public final TValue get(TKey key) {
        return this.table.get(key);
    }

    /**
     * Raises an error when invoked, because instances of this class are read-only.
     */
    @Override
    public final void put2(TKey key, TValue value) {
        // Always throws, whatever the arguments. The map is filled only before construction.
        throw new IllegalStateException("This instance is read-only.");
    }

    /**
     * The resolver is called once per key in iteration order. A repeated key calls it again, and
     * the later value replaces the earlier one. The same keys become the key list, and the
     * constructor supplies the value type's default if the new map has none.
     */
    static final <TKey, TValue> Binding<TKey, TValue> fromFunction(final Class<TValue> cls,
            KeyValueAccess<TKey, TValue> resolver, final Iterable<TKey> keys) {
        // Create empty Map for holding values.
        DefaultValueMap<TKey, TValue> table = new DefaultValueMap<>(cls);

        // Read values from function.
        for (TKey key : keys) {
            // Request value and store it in the dictionary.
            table.put2(key, resolver.get(key));
        }
        return new Binding<>(cls, table, keys);
    }
}
