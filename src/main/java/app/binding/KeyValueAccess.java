/*
 * Defines nullable get and put2 access to keyed values. Its three static factories build an
 * instance from a function, a constant or a map, and each calls the
 * KeyValueAccessFactory.createVisualTemplate overload that matches its argument's static type.
 */
package app.binding;

import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

public interface KeyValueAccess<K, V> {
   @Nullable V get(@Nullable K key);

   @Nullable void put2(@Nullable K key, @Nullable V value);

   static <K, V> KeyValueAccess<K, V> fromFunction(Function<K, V> function) {
      return KeyValueAccessFactory.createVisualTemplate(function);
   }

   static <K, V> KeyValueAccess<K, V> constant(V value) {
      return KeyValueAccessFactory.createVisualTemplate(value);
   }

   static <K, V> KeyValueAccess<K, V> fromMap(Map<K, V> map) {
      return KeyValueAccessFactory.createVisualTemplate(map);
   }
}
