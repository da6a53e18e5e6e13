package A.A.A.properties;

import java.util.Map;

import javax.annotation.Nonnull;

import app.binding.DefaultValueMap;
import app.binding.KeyValueAccess;

/**
 * Provider for additional information for the creation of graph elements.
 */
public class CreationProperties implements KeyValueAccess<Object, Object> {
  /**
   * Backing store for all properties; every accessor below delegates to it, so this class keeps no
   * state of its own.
   */
  private final DefaultValueMap<Object, Object> store = new DefaultValueMap<>(Object.class);

  public CreationProperties() {
  }

  /**
   * Iterate over the entries.
   * @return the entries
   */
  @Nonnull
  public final Iterable<Map.Entry<Object, Object>> entries() {
    return store.entries();
  }

  /**
   * Erases all entries.
   */
  public final void clear() {
    store.clear();
  }

  /**
   * Remove the value of a property with key {@code key}.
   * @param key The key of the property to remove.
   */
  public final void remove(@Nonnull Object key) {
    store.remove(key);
  }

  /**
   * Returns the value of this object for the given key.
   * @param key the key to a (potentially) contained value
   * @return the value associated with the key
   */
  @Override
  public final Object get(Object key) {
    return store.get(key);
  }

  /**
   * Maps to {@link DefaultValueMap#put2(Object, Object)}.
   * @param key the key to the value
   * @param value the value to be associated with the key
   */
  @Override
  public final void put2(Object key, Object value) {
    // Writes go through put2 rather than put, so storing behaves the same as a direct put2 call on
    // the backing map.
    store.put2(key, value);
  }

  /**
   * The constants below are the well-known keys; each string is prefixed with the class name so it
   * cannot clash with user keys.
   */
  public static @Nonnull final String IS_GROUP_NODE = "CreationProperties.IsGroupNode";

  public static @Nonnull final String LABELS = "CreationProperties.Labels";

  public static @Nonnull final String LAYOUT = "CreationProperties.Layout";

  public static @Nonnull final String STYLE = "CreationProperties.Style";

  public static @Nonnull final String TAG = "CreationProperties.Tag";

  public static @Nonnull final String BENDS = "CreationProperties.Bends";

  public static @Nonnull final String PORT_LOCATION_MODEL_PARAMETER = "CreationProperties.PortLocationModelParameter";
}
