/*
 * Wraps a Map so that get yields a settable default for absent keys instead of null. A key that is
 * present returns its stored value even when that value is null, because valueFor tests
 * containsKey before calling get.
 */
package app.binding;

import app.util.DefaultValues;
import app.util.Marker;
import app.util.Views;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class DefaultValueMap<K, V> implements KeyValueAccess<K, V> {
  @Nonnull
  private final Map<K,V> map;
  /**
   * Null unless it is set or seeded from DefaultValues by one of the deprecated constructors.
   */
  private V defaultValue;

  @Nonnull
  public final Iterable<Map.Entry<K,V>> entries() {
    return Views.entries(this.map);
  }

  @Nullable
  public final V getDefaultValue() {
    return this.defaultValue;
  }

  public final void setDefaultValue(@Nullable final V value) {
    this.defaultValue = value;
  }


  @Deprecated
  @Marker
  public DefaultValueMap(final Class<V> type) {
    this.defaultValue = DefaultValues.<V>defaultValue(type);
    this.map = new HashMap<K,V>();
  }

  @Deprecated
  @Marker
  public DefaultValueMap(final Class<V> type, @Nonnull final Map<K,V> dictionary) {
    this.defaultValue = DefaultValues.<V>defaultValue(type);
    this.map = dictionary;
  }

  public DefaultValueMap() {
    map = new HashMap<>();
    defaultValue = null;
  }

  /**
   * The given map is stored as is, so later changes through either reference show in both.
   */
  public DefaultValueMap(@Nonnull Map<K,V> underlyingMap) {
    map = underlyingMap;
    defaultValue = null;
  }

  public final void clear() {
    this.map.clear();
  }

  public final void remove(@Nullable final K key) {
    this.map.remove(key);
  }

  @Override
  @Nullable
  public final V get(@Nullable final K key) {
    return this.valueFor(key);
  }

  @Override
  public final void put2(@Nullable final K key, @Nullable final V value) {
        this.map.put(key, value);
  }

  @Nullable
  private V valueFor(@Nullable final K key) {
        // With map {a=null} and default 0, get(a) gives null and get(b) gives 0.
        if (this.map.containsKey(key)) {
            return this.map.get(key);
        }

        return this.defaultValue;
  }
}
