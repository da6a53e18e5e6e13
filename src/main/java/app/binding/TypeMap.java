package app.binding;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.util.Errors;
import app.util.Holder;
import app.util.MapUtils;

/**
 * A key lookup object that associates the type of an object with
 * its value. A non-null value must be an instance of the type
 * it is stored under.
 */
public final class TypeMap implements Lookup {

  /* The instances of the type mapping */
  private final Map<Class, Object> entries;

  /**
   * Create an empty type map.
   */
  public TypeMap() {
    this(new HashMap<>());
  }

  /**
   * Wrap a given map (possibly mutable) to create a type map.
   * @param map the map to wrap
   */
  public TypeMap(@Nonnull Map<Class, Object> map) {
    // A null map is rejected here so later calls never fail on a missing backing map.
    if (map == null)
      throw Errors.nullNamed("map");
    // The map is kept as given, not copied, so changes made through it by the caller show up in
    // this type map and the other way round.
    this.entries = map;
  }

  /**
   * Put a value in the map.
   * @param type the type of the value
   * @param value the value, or null to store null for the type
   * @throws IllegalArgumentException if the value is not null and not an instance of the type
   */
  public final void put(@Nonnull Class type, @Nullable Object value) {
    // A null value is stored as a real entry, so contains still returns true for the type even
    // though get returns null.
    if (value == null) entries.put(type, null);
    else if (type.isInstance(value)) entries.put(type, value);
    else throw new IllegalArgumentException("Value not of type!");
  }

  /**
   * Get the value of the given type.
   * @param type the type key
   * @return the corresponding typed value, or null if not mapped
   */
  @Override
  @SuppressWarnings("unchecked")
  public final <TLookup> TLookup lookup(Class<TLookup> type) {
    // The lookup fills the holder only when the key is present; an unmapped type leaves the value
    // at its initial state, which get returns as is.
    Holder<TLookup> holder = new Holder<>();
    MapUtils.lookup((java.util.Map) entries, type, holder);
    return holder.value;
  }

  /**
   * Return true if there is some value for the given type.
   * @param type the type to check
   * @return true if there is some value
   */
  public final boolean contains(@Nonnull Class type) {
    // This tests for the key, not the value, so a type stored with null counts as contained.
    return entries.containsKey(type);
  }

  /**
   * Remove the value of a given type.
   * @param type the type to remove
   */
  public final void remove(@Nonnull Class type) {
    entries.remove(type);
  }
}
