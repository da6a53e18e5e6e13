package app.binding;

import java.util.HashMap;
import java.util.NoSuchElementException;

import app.util.Errors;
import app.util.Holder;
import app.util.MapUtils;
import app.util.QueryIterable;
import app.util.Views;

/**
 * <p>This class provides a registry that maps tags to mappers
 * and their key and value types.
 * </p>
 */
public final class TagRegistry implements FunctionUtils {

  /* The entries in this map */
  private final HashMap<Object, TagEntry> entries;

  /**
   * Create a tag registry.
   */
  public TagRegistry() {
    this.entries = new HashMap<>();
  }

  @Override
  public final <K, V> KeyValueAccess<K, V> lookupMapper(
      Class<K> keyType, Class<V> valueType, Object tag) {
    Holder<TagEntry> def = new Holder<>();
    // A missing tag gives null; so does an entry whose mapper is not a KeyValueAccess.
    if (MapUtils.lookup(entries, tag, def)) {
      // The key and value types passed in are not compared with the stored ones, so the result is
      // an unchecked cast.
      return def.value.getMapper();
    }
    return null;
  }

  @Override
  public final <K, V> void register(Class<K> key, Class<V> value, Object tag,
                              KeyValueAccess<K, V> map) {
    // Registering an existing tag replaces its entry and any tag definition set by updateTag.
    entries.put(tag, TagEntry.create(key, value, map));
  }

  @Override
  public final void unregister(Object tag) {
    entries.remove(tag);
  }

  @Override
  public final QueryIterable<Object> keys() {
    // The keys are exposed as a view, so they follow later registrations and removals.
    return Views.asQuery(entries.keySet());
  }

  @Override
  public final TagMapper lookupTag(Object tag) {
    Holder<TagEntry> def = new Holder<>();
    if (MapUtils.lookup(entries, tag, def)) {
      return def.value.getTag();
    }
    return null;
  }

  @Override
  public final void updateTag(Object tag, TagMapper value) {
    Holder<TagEntry> def = new Holder<>();
    if (MapUtils.lookup(entries, tag, def)) {
      // The new definition must have the same key and value types as the stored one.
      def.value.setTag(value);
    } else throw new NoSuchElementException("Tag " + tag + " not in registry.");
  }

  /**
   * A value corresponding to one entry in the table.
   */
  private static class TagEntry {
    /* The tag holder object */
    private TagMapper tag;
    /* The value mapper */
    private final Object mapper;

    /**
     * Create a tag value holder using the construction method.
     * @param key the key to use for the mapping
     * @param value the value to use for the mapping
     * @param mapper the mapping to use to construct the instance
     * @param <K> the key type
     * @param <V> the value type
     * @return the actual entry to create in the table
     */
    static final <K, V> TagEntry create(Class<K> key, Class<V> value,
                                  KeyValueAccess<K, V> mapper) {
      return new TagEntry(mapper,
          TagMapper.create(key, value, mapper));
    }

    /**
     * Create an instance.
     * @param mapper the value mapper
     * @param def the tag holder
     */
    private TagEntry(Object mapper, TagMapper def) {
      this.mapper = mapper;
      this.tag = def;
    }

    /**
     * Get the tag definition.
     * @return the tag definition
     */
    final TagMapper getTag() {
      return tag;
    }

    /**
     * Change the value of the tag.
     * @param def the new tag definition with the same key and value types
     */
    final void setTag(TagMapper def) {
      // Types are compared by identity; Class objects are unique per class loader, so this tests
      // for the same class.
      if (tag.getKeyType() != def.getKeyType() || tag.getValueType() != def.getValueType())
        throw Errors.invalidArgument("Types do not match mapper types!", "value");
      this.tag = def;
    }

    /**
     * Get the value map if it exists.
     * @return the value map
     */
    @SuppressWarnings("unchecked")
    final <K, V> KeyValueAccess<K, V> getMapper() {
      // A mapper of another type yields null instead of a cast error.
      return mapper instanceof KeyValueAccess ?
          (KeyValueAccess<K, V>) mapper : null;
    }
  }
}
