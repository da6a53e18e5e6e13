/*
 * Lets an object hand out related services by their class.
 */
package app.binding;

import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface Lookup {
  /**
   * Created once when the interface is initialized and shared by all users.
   */
  Lookup EMPTY = Lookups.emptyLookup();

  /**
   * May return null, so callers such as ActionAdapter.onAttach test the result before using it.
   */
  @Nullable
  <TLookup> TLookup lookup(@Nonnull final Class<TLookup> type);

  /**
   * Hands off to Lookups.lookupOrNull.
   */
  default <T> T lookupOrDefault(Class<T> type) {
    return Lookups.lookupOrNull(type, this);
  }

  /**
   * These static helpers all hand off to Lookups.
   */
  static <T> T lookup(final Class<T> type, final Lookup lookup) {
    return Lookups.lookupOrNull(type, lookup);
  }

  static <T> T lookup(final Class<T> type, final Lookup lookup, final T defaultValue) {
    return Lookups.<T>lookupOr(type, lookup, defaultValue);
  }

  static  Lookup adapt(final Object source, final Class type) {
    return Lookups.exactLookup(source, type);
  }

  static <T> Lookup of(final Class<T> type, final T instance) {
    return Lookups.<T>exactLookupOf(type, instance);
  }

  static  Lookup combine(final Lookup first, final Lookup next) {
    return Lookups.firstOf(first, next);
  }

  static  Lookup wrap(final Object instance) {
    return Lookups.valueOf(instance);
  }

  /**
   * Takes a HashMap keyed by raw Class and hands it to Lookups.fromMap as it is.
   */
  static  Lookup fromMap(final HashMap<Class,Object> map) {
    return Lookups.fromMap(map);
  }
}
