package app.binding;

import java.util.NoSuchElementException;
import java.util.WeakHashMap;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.util.Marker;

/**
 * <p>This class provides utility functions related to registry
 * management. The helper functions create a registry and register
 * it under a tag at the same time.
 */
@Deprecated
@Marker
public final class Registries {
  /**
   * No instances; this class only holds static helper functions.
   */
  private Registries() { }

  /**
   * Create a weak registry and register it at the same time.
   * @param keyType the type of the keys for which to map
   * @param valueType the type of the value for which to map
   * @param registry the functions for which to register
   * @param tag the tag for which to register
   * @param <K> the key type
   * @param <V> the value type
   * @return the created registry
   */
  @Nonnull
  public static final <K, V> DefaultValueMap<K, V> createWeakRegistry(
      Class<K> keyType, Class<V> valueType,
      @Nonnull FunctionUtils registry, @Nonnull Object tag) {
    // The weak map lets keys that are no longer used elsewhere be dropped from the registry by the
    // garbage collector.
    DefaultValueMap<K, V> constructions = new DefaultValueMap<>(
        valueType, new WeakHashMap<>());
    // Registering under a tag that is already present replaces the earlier entry for that tag.
    registry.register(keyType, valueType, tag, constructions);
    return constructions;
  }

  /**
   * Create a registry and register it at the same time.
   * @param keyType the type of the keys for which to map
   * @param valueType the type of the value for which to map
   * @param registry the functions for which to register
   * @param tag the tag for which to register
   * @param <K> the key type
   * @param <V> the value type
   * @return the created registry
   */
  @Nonnull
  public static final <K, V> DefaultValueMap<K, V> createRegistry(
      Class<K> keyType, Class<V> valueType,
      @Nonnull FunctionUtils registry, @Nonnull Object tag) {
    DefaultValueMap<K, V> constructions = new DefaultValueMap<>(
        valueType);
    registry.register(keyType, valueType, tag, constructions);
    return constructions;
  }

  /**
   * Create a registry that constructs values based on the
   * key, and register it under the tag.
   * @param keyType the type of the keys for which to map
   * @param valueType the type of the value for which to map
   * @param registry the functions for which to register
   * @param tag the tag for which to register
   * @param valueMap the function that creates the values
   * @param <K> the key type
   * @param <V> the value type
   * @return the created registry
   */
  @Nonnull
  public static final <K, V> KeyValueAccess<K, V>
  createComputingRegistry(
      Class<K> keyType, Class<V> valueType,
      @Nonnull FunctionUtils registry, @Nonnull Object tag,
      @Nonnull Function<K, V> valueMap) {
    // Values come from the given function rather than from stored entries.
    KeyValueAccess<K, V> constructions = KeyValueAccess.fromFunction(valueMap);
    registry.register(keyType, valueType, tag, constructions);
    return constructions;
  }

  /**
   * Create a registry that yields the same value for every key.
   * @param keyType the type of the keys for which to map
   * @param valueType the type of the value for which to map
   * @param registry the functions for which to register
   * @param tag the tag for which to register
   * @param value the constant value
   * @param <K> the key type
   * @param <V> the value type
   * @return the created registry
   */
  @Nonnull
  public static final <K, V> KeyValueAccess<K, V>
  createConstantRegistry(
      Class<K> keyType, Class<V> valueType,
      @Nonnull FunctionUtils registry, @Nonnull Object tag,
      @Nullable V value) {
    KeyValueAccess<K, V> constructions = KeyValueAccess.constant(value);
    registry.register(keyType, valueType, tag, constructions);
    return constructions;
  }

  /**
   * Lookup a registered mapper.
   * @param registry the functions to lookup in
   * @param tag the tag that is mapped
   * @return the mapping, or null if not registered
   */
  @Nullable
  public static final KeyValueAccess<Object, Object> lookupMapper(
      @Nonnull FunctionUtils registry, @Nonnull Object tag) {
    // A tag that is not registered gives null rather than an exception.
    TagMapper type = registry.lookupTag(tag);
    if (type != null) {
      // When both types are Object the stored mapper already takes any key and value, so it is
      // returned directly without a type-checking wrapper.
      if (type.getKeyType().equals(Object.class)
          && type.getValueType().equals(Object.class))
        return registry.lookupMapper(Object.class, Object.class, tag);
      // Any other key or value type is wrapped so that calls with wrongly typed keys or values are
      // filtered out before reaching the typed mapper.
      return new KeyedMapper<>(type.getKeyType(), type.getValueType(), registry, tag);
    }
    return null;
  }

  /**
   * A mapper on objects that forwards to a typed mapper.
   * @param <K> the key type
   * @param <V> the value type
   */
  private static class KeyedMapper<K, V>
      implements KeyValueAccess<Object, Object> {
    /** The key and value types */
    private final Class<K> keyType;
    private final Class<V> valueType;
    /** The basic mapper */
    private final KeyValueAccess<K, V> delegate;

    /**
     * Create a keyed mapper for the given function collection.
     * @param keyType the key type
     * @param valueType the value type
     * @param registry the mapping
     * @param tag the tag for which to look up
     * @throws NoSuchElementException if the tag is not found
     */
    public KeyedMapper(Class<K> keyType, Class<V> valueType,
                       FunctionUtils registry, Object tag) {
      this.keyType = keyType;
      this.valueType = valueType;
      // The lookup is done once at construction, so a mapper registered later under the same tag
      // is not seen by this instance.
      this.delegate = registry.lookupMapper(keyType, valueType, tag);
      if (delegate == null)
        throw new NoSuchElementException("Key " + tag + " not in registry for type " +
            keyType + "," + valueType);
    }

    /**
     * A key of the wrong type reads as null instead of failing with a cast error.
     */
    @Override
    public final Object get(Object o) {
      // Check for an instance and cast to type only if instance
      return (keyType.isInstance(o) ? delegate.get((K) o) : null);
    }

    /**
     * A wrongly typed key or value is ignored without notice, so the write is simply dropped.
     */
    @Override
    public final void put2(Object o, Object v) {
      // Only assign if elements are of the right type
      if (!keyType.isInstance(o) || !valueType.isInstance(v)) return;
      delegate.put2((K) o, (V) v);
    }
  }
}
