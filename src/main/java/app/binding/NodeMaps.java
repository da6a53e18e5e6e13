package app.binding;

import java.util.WeakHashMap;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.graph2.TypeKey;
import app.graph2.TypeKey2;
import app.graph2.Key;
import app.graph2.TypeKey;
import app.util.Marker;

/**
 Provides methods for using node maps with the framework.
 */
@Deprecated
@Marker
public final class NodeMaps {
  private NodeMaps() {
  }

  /**
   Returns the map registered for nodes under the given key.
   */
  @Nullable
  @SuppressWarnings("unchecked")
  public static final <V> KeyValueAccess<Node2, V> map(@Nonnull FunctionUtils registry, @Nonnull TypeKey<V> key) {
    return get(Node2.class, registry, key);
  }

  /**
   Creates and registers a map for nodes backed by a {@link WeakHashMap}.
   */
  @Nonnull
  public static final <V> DefaultValueMap<Node2, V> weakMap(@Nonnull FunctionUtils registry, @Nonnull TypeKey<V> key) {
    // A WeakHashMap holds its keys weakly, so an entry disappears once its node is no longer
    // strongly reachable.
    DefaultValueMap map = new DefaultValueMap(new WeakHashMap());
    put(Node2.class, registry, key, map);
    return map;
  }

  /**
   Creates and registers a map for bindings backed by a {@link WeakHashMap}.
   */
  @Nonnull
  public static final <V> DefaultValueMap<Binding, V> weakMap(@Nonnull FunctionUtils registry, @Nonnull TypeKey2<V> key) {
    DefaultValueMap map = new DefaultValueMap(new WeakHashMap());
    put(Binding.class, registry, key, map);
    return map;
  }

  /**
   Creates and registers a map for nodes initialized from the key.
   */
  @Nonnull
  public static final <V> DefaultValueMap<Node2, V> mapWithDefaults(@Nonnull FunctionUtils registry, @Nonnull TypeKey<V> key) {
    // The default comes from the key when the map is created; changes to the key's default
    // afterwards are not seen.
    DefaultValueMap map = new DefaultValueMap(key.getValueType());
    put(Node2.class, registry, key, map);
    return map;
  }

  /**
   Creates and registers a map for bindings initialized from the key.
   */
  @Nonnull
  public static final <V> DefaultValueMap<Binding, V> mapWithDefaults(@Nonnull FunctionUtils registry, @Nonnull TypeKey2<V> key) {
    DefaultValueMap map = new DefaultValueMap(key.getValueType());
    put(Binding.class, registry, key, map);
    return map;
  }

  /**
   Registers a map for nodes whose values are provided by the given function.
   */
  @Nonnull
  public static final <V> KeyValueAccess<Node2, V> map(@Nonnull FunctionUtils registry, @Nonnull TypeKey<V> key, @Nonnull Function<Node2, V> function) {
    // Every creating method registers the map and then returns the same instance, so writes
    // through the returned map reach the registered one.
    KeyValueAccess map = KeyValueAccess.fromFunction(function);
    put(Node2.class, registry, key, map);
    return map;
  }

  /**
   Registers a map for nodes which always returns the given value.
   */
  @Nonnull
  public static final <V> KeyValueAccess<Node2, V> map(@Nonnull FunctionUtils registry, @Nonnull TypeKey<V> key, @Nullable V value) {
    // Every node gets the same value, which may be null.
    KeyValueAccess map = KeyValueAccess.constant(value);
    put(Node2.class, registry, key, map);
    return map;
  }

  /**
   Returns the map registered for components under the given key.
   */
  @Nullable
  @SuppressWarnings("unchecked")
  public static final <V> KeyValueAccess<Component2, V> map(@Nonnull FunctionUtils registry, @Nonnull Key<V> key) {
    return get(Component2.class, registry, key);
  }

  /**
   Returns the map registered for bindings under the given key.
   */
  @Nullable
  @SuppressWarnings("unchecked")
  public static final <V> KeyValueAccess<Binding, V> map(@Nonnull FunctionUtils registry, @Nonnull TypeKey2<V> key) {
    // May return null; callers must check before use.
    return get(Binding.class, registry, key);
  }

  /**
   Registers the given map for bindings.
   */
  public static final <V> void putInto(@Nonnull FunctionUtils registry, @Nonnull TypeKey2<V> key, @Nonnull KeyValueAccess<Binding, V> map) {
    put(Binding.class, registry, key, map);
  }

  /**
   Registers the given map for nodes.
   */
  public static final <V> void putInto(@Nonnull FunctionUtils registry, @Nonnull TypeKey<V> key, @Nonnull KeyValueAccess<Node2, V> map) {
    put(Node2.class, registry, key, map);
  }

  /**
   Registers the given map for components.
   */
  public static final <V> void putInto(@Nonnull FunctionUtils registry, @Nonnull Key<V> key, @Nonnull KeyValueAccess<Component2, V> map) {
    put(Component2.class, registry, key, map);
  }

  /**
   Creates and registers a map for components backed by a {@link WeakHashMap}.
   */
  @Nonnull
  public static final <V> DefaultValueMap<Component2, V> weakMap(@Nonnull FunctionUtils registry, @Nonnull Key<V> key) {
    // A WeakHashMap holds its keys weakly, so an entry disappears once its component is no longer
    // strongly reachable.
    DefaultValueMap map = new DefaultValueMap(new WeakHashMap());
    put(Component2.class, registry, key, map);
    return map;
  }

  /**
   Creates and registers a map for components initialized from the key.
   */
  @Nonnull
  public static final <V> DefaultValueMap<Component2, V> mapWithDefaults(@Nonnull FunctionUtils registry, @Nonnull Key<V> key) {
    // The default comes from the key when the map is created; changes to the key's default
    // afterwards are not seen.
    DefaultValueMap map = new DefaultValueMap(key.getValueType());
    put(Component2.class, registry, key, map);
    return map;
  }

  /**
   Registers a map for components whose values are provided by the given function.
   */
  @Nonnull
  public static final <V> KeyValueAccess<Component2, V> map(@Nonnull FunctionUtils registry, @Nonnull Key<V> key, @Nonnull Function<Component2, V> function) {
    KeyValueAccess map = KeyValueAccess.fromFunction(function);
    put(Component2.class, registry, key, map);
    return map;
  }

  /**
   Registers a map for bindings whose values are provided by the given function.
   */
  @Nonnull
  public static final <V> KeyValueAccess<Binding, V> map(@Nonnull FunctionUtils registry, @Nonnull TypeKey2<V> key, @Nonnull Function<Binding, V> function) {
    KeyValueAccess map = KeyValueAccess.fromFunction(function);
    put(Binding.class, registry, key, map);
    return map;
  }

  /**
   Registers a map for components which always returns the given value.
   */
  @Nonnull
  public static final <V> KeyValueAccess<Component2, V> map(@Nonnull FunctionUtils registry, @Nonnull Key<V> key, @Nullable V value) {
    KeyValueAccess map = KeyValueAccess.constant(value);
    put(Component2.class, registry, key, map);
    return map;
  }

  /**
   Registers a map for bindings which always returns the given value.
   */
  @Nonnull
  public static final <V> KeyValueAccess<Binding, V> map(@Nonnull FunctionUtils registry, @Nonnull TypeKey2<V> key, V value) {
    // Every binding gets the same value.
    KeyValueAccess map = KeyValueAccess.constant(value);
    put(Binding.class, registry, key, map);
    return map;
  }

  /**
   * Mappings are keyed by element class, the key's value type and the key. A map put for Node2 is
   * found only by a lookup that also uses Node2.
   */
  private static <K, V> void put(Class<K> type, FunctionUtils registry, TypeKey<V> key, KeyValueAccess<K, V> map) {
    registry.register(type, key.getValueType(), key, map);
  }

  private static <K, V> KeyValueAccess<K, V> get(Class<K> type, FunctionUtils registry, TypeKey<V> key) {
    return registry.lookupMapper(type, key.getValueType(), key);
  }
}
