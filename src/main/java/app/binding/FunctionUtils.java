package app.binding;

import app.util.QueryIterable;

/**
 * Registry of the mappers (key to value accessors) that a graph carries, each under a tag.
 */
public interface FunctionUtils {

  /**
   * The mapper registered under the tag, or null when there is none.
   */
  <K, V> KeyValueAccess<K, V> lookupMapper(Class<K> keyType, Class<V> valueType, Object tag);

  <K, V> void register(Class<K> key, Class<V> value, Object tag, KeyValueAccess<K, V> map);

  void unregister(Object tag);

  QueryIterable<Object> keys();

  TagMapper lookupTag(Object tag);

  void updateTag(Object tag, TagMapper value);
}
