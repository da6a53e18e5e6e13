package app.binding;

import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Typed lookup: the shown methods return null when nothing is found.
 */
public interface Lookup {
  Lookup EMPTY = Edge.empty();

  @Nullable
  <TLookup> TLookup lookup(@Nonnull final Class<TLookup> type);

  /**
   * Hands off to Lookups.get.
   */
  default <T> T lookupOrDefault(Class<T> type) {
    return Lookups.get(type, this);
  }

  /**
   * These static helpers all hand off to Edge.
   */
  static <T> T lookup(final Class<T> type, final Lookup lookup) {
    return Edge.lookup(type, lookup);
  }

  static <T> T lookup(final Class<T> type, final Lookup lookup, final T defaultValue) {
    return Edge.<T>lookup(type, lookup, defaultValue);
  }

  static  Lookup adapt(final Object source, final Class type) {
    return Edge.adapt(source, type);
  }

  static <T> Lookup of(final Class<T> type, final T instance) {
    return Edge.<T>of(type, instance);
  }

  static  Lookup combine(final Lookup first, final Lookup next) {
    return Edge.combine(first, next);
  }

  static  Lookup wrap(final Object instance) {
    return Edge.wrap(instance);
  }

  static  Lookup fromMap(final HashMap<Class,Object> map) {
    return Edge.fromMap(map);
  }
}
