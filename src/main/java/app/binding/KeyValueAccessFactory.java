package app.binding;

import java.util.Map;
import java.util.function.Function;

/**
 * Mappers made from a function, a constant or a map: reading asks the function, answers the
 * constant or reads the map. Only the map-backed mapper can be written to.
 */
final class KeyValueAccessFactory {
  private KeyValueAccessFactory() {
  }

  static <K, V> KeyValueAccess<K, V> createVisualTemplate(Function<K, V> function) {
    return new KeyValueAccess<K, V>() {
      @Override
      public V get(K key) {
        return function.apply(key);
      }

      @Override
      public void put2(K key, V value) {
        // Function-backed and constant-backed mappers have no storage to write to.
        throw new UnsupportedOperationException("This mapper is read-only.");
      }
    };
  }

  static <K, V> KeyValueAccess<K, V> createVisualTemplate(V value) {
    // Every key, unknown ones included, answers the same value.
    return createVisualTemplate((Function<K, V>) key -> value);
  }

  static <K, V> KeyValueAccess<K, V> createVisualTemplate(Map<K, V> map) {
    return new KeyValueAccess<K, V>() {
      @Override
      public V get(K key) {
        // A missing key answers null, the same as a key mapped to null.
        return map.get(key);
      }

      @Override
      public void put2(K key, V value) {
        // Writes go straight into the given map.
        map.put(key, value);
      }
    };
  }
}
