package app.binding;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 Registers mappings from decorated objects to interface instances in a {@link ConverterRegistry}.
 @param <TDecoratedType> The type of the decorated objects.
 @param <TInterface> The type of the interface provided for the decorated objects.
 */
public final class Decorator<TDecoratedType, TInterface> {
  /// The decorated type.
  private final Class<TDecoratedType> decoratedClass;
  /// The interface type associated with the decorated type.
  private final Class<TInterface> interfaceClass;
  /// The registry the mappings are added to.
  @Nullable
  private final ConverterRegistry storage;
  /// Flag passed along when registering chaining mapping functions.
  private boolean cacheNulls;
  /// Flag passed along when registering plain mapping functions.
  private boolean weakKeys;

  /**
   Initializes a new instance of the {@link Decorator} class.
   @param decorated The decorated type.
   @param iface The interface type associated with the decorated type.
   @param registry The registry the mappings are added to.
   @param cacheNulls Flag passed along when registering chaining mapping functions.
   @param weakKeys Flag passed along when registering plain mapping functions.
   */
  public Decorator(Class<TDecoratedType> decorated, Class<TInterface> iface, @Nullable ConverterRegistry registry, boolean cacheNulls, boolean weakKeys) {
    decoratedClass = decorated;
    interfaceClass = iface;
    storage = registry;
    this.cacheNulls = cacheNulls;
    this.weakKeys = weakKeys;
  }

  /**
   Returns the registry the mappings are added to.
   */
  @Nullable
  public final ConverterRegistry getStorage() {
    return storage;
  }

  public final boolean isCacheNulls() {
    return cacheNulls;
  }

  /**
   * Only registrations made after this call see the new value, because each register call reads
   * the field when it runs.
   */
  public final void setCacheNulls(boolean value) {
    cacheNulls = value;
  }

  public final boolean isWeakKeys() {
    return weakKeys;
  }

  public final void setWeakKeys(boolean value) {
    weakKeys = value;
  }

  /**
   Maps the given object to the given interface instance.
   If <code>value</code> is {@code null}, the mapping for the object is removed instead.

   @param key The object to map.
   @param value The interface instance to assign to the object.
   */
  @Nullable
  @SuppressWarnings("unchecked")
  public final Registration register(@Nonnull final TDecoratedType key, @Nullable final TInterface value) {
    // A null value turns the call into a removal. The chaining function clears the result only for
    // this exact key instance and passes every other object's current value through unchanged.
    if (value == null) {
      return Lookups.bindBiFunctionFlagged(decoratedClass, interfaceClass, storage, new BiFunction<TDecoratedType, TInterface, TInterface>() {
        @Override
        public TInterface apply(final TDecoratedType item, final TInterface current) {
          // This compares references, not equals(). An equal but distinct object keeps its
          // mapping.
          return key == item ? null : current;
        }
      }, true);
    }

    // Yields the value only for the identical key instance and null for every other object. The
    // flag is always true here, whatever weakKeys is set to.
    return Lookups.bindFunctionFlagged(decoratedClass, interfaceClass, storage, new Function<TDecoratedType, TInterface>() {
      @Override
      public TInterface apply(final TDecoratedType item) {
        return item == key ? value : null;
      }
    }, true);
  }

  /**
   Maps all objects accepted by the predicate to the given interface instance.
   If <code>value</code> is {@code null}, the mapping for those objects is removed instead.

   @param key A predicate which indicates whether to map the object.
   @param value The interface instance to assign to the object.
   */
  @Nullable
  @SuppressWarnings("unchecked")
  public final Registration register(@Nonnull final Predicate<TDecoratedType> key, @Nullable final TInterface value) {
    if (value == null) {
      return Lookups.bindBiFunctionFlagged(decoratedClass, interfaceClass, storage, new BiFunction<TDecoratedType, TInterface, TInterface>() {
        @Override
        public TInterface apply(final TDecoratedType item, final TInterface current) {
          // Objects the predicate accepts lose their mapping; rejected objects keep the current
          // value.
          return key.test(item) ? null : current;
        }
      }, true);
    }

    // The flag is always true here, whatever weakKeys is set to.
    return Lookups.bindFunctionFlagged(decoratedClass, interfaceClass, storage, new Function<TDecoratedType, TInterface>() {
      @Override
      public TInterface apply(final TDecoratedType item) {
        return key.test(item) ? value : null;
      }
    }, true);
  }

  /**
   Registers a single interface instance for all objects.

   @param o The interface instance.
   */
  @Nullable
  @SuppressWarnings("unchecked")
  public final Registration register(@Nullable TInterface o) {
    // A null instance is passed on as is; unregister(null) makes the same call.
    return Lookups.bindValue(decoratedClass, interfaceClass, storage, o);
  }

  /**
   Maps the objects accepted by the predicate with the given function.
   If {@link #isWeakKeys()} is set, a {@code null} result keeps the previous value.

   @param key A predicate which indicates whether to delegate handling to <code>function</code>.
   @param function A method which maps applicable instances.
   */
  @Nullable
  public final Registration register(@Nonnull final Predicate<TDecoratedType> key, @Nonnull final Function<TDecoratedType, TInterface> function) {
    // Captured when register is called, so a later setWeakKeys does not change how this
    // registration treats null results.
    final boolean fallBackOnNull = weakKeys;
    return Lookups.bindBiFunctionFlagged(decoratedClass, interfaceClass, storage, new BiFunction<TDecoratedType, TInterface, TInterface>() {
      @Override
      public TInterface apply(final TDecoratedType item, final TInterface current) {
        if (key.test(item)) {
          TInterface value = function.apply(item);
          // With the flag set, a null from the function leaves the current value in place. Without
          // it, the null is returned and replaces the current value.
          return fallBackOnNull && value == null ? current : value;
        }

        return current;
      }
    }, true);
  }

  /**
   Maps the objects accepted by the predicate with the given chaining function.

   @param key Determines which objects will be processed.
   @param function Maps an object and its current interface instance to a new one.
   */
  @Nullable
  public final Registration register(@Nonnull final Predicate<TDecoratedType> key, @Nonnull final BiFunction<TDecoratedType, TInterface, TInterface> function) {
    // Unlike the other predicate overloads, which always pass true, this one passes the current
    // cacheNulls.
    return Lookups.bindBiFunctionFlagged(decoratedClass, interfaceClass, storage, new BiFunction<TDecoratedType, TInterface, TInterface>() {
      @Override
      public TInterface apply(final TDecoratedType item, final TInterface current) {
        return key.test(item) ? function.apply(item, current) : current;
      }
    }, cacheNulls);
  }

  /**
   Maps all objects with the given function.

   @param function Maps objects to interface instances.
   */
  @Nullable
  public final Registration register(@Nonnull final Function<TDecoratedType, TInterface> function) {
    // Passes weakKeys as the flag, read at call time.
    return Lookups.bindFunctionFlagged(decoratedClass, interfaceClass, storage, function, weakKeys);
  }

  /**
   Maps all objects with the given chaining function.

   @param function Maps an object and its current interface instance to a new one.
   */
  @Nullable
  public final Registration register(@Nonnull final BiFunction<TDecoratedType, TInterface, TInterface> function) {
    // Passes cacheNulls as the flag, read at call time.
    return Lookups.bindBiFunctionFlagged(decoratedClass, interfaceClass, storage, function, cacheNulls);
  }

  /**
   Removes the mapping for all objects.
   */
  @Nullable
  public final Registration unregisterAll() {
    return unregister(null);
  }

  /**
   Removes the mapping for the objects accepted by the predicate, or for all objects if it is {@code null}.
   @param key Returns {@code true} for objects to unregister.
   */
  @Nullable
  public final Registration unregister(@Nullable final Predicate<TDecoratedType> key) {
    // A null predicate clears the mapping for all objects by binding a null value.
    if (key == null) {
      return Lookups.bindValue(decoratedClass, interfaceClass, storage, null);
    }

    return Lookups.bindBiFunctionFlagged(decoratedClass, interfaceClass, storage, new BiFunction<TDecoratedType, TInterface, TInterface>() {
      @Override
      public TInterface apply(final TDecoratedType item, final TInterface current) {
        return key.test(item) ? null : current;
      }
    }, true);
  }

  /**
   Adds the given registration to the registry if the registry has a converter for the decorated type.

   @param registration The registration to add.
   @return The supplied registration, or {@code null} if it was not added.
   */
  @Nullable
  public final Registration register(@Nullable Registration registration) {
    // Adds nothing and returns null when there is no registry, no registration, or no converter
    // for the decorated class.
    if (storage != null && registration != null && storage.hasConverter(decoratedClass)) {
      storage.register(decoratedClass, registration);
      return registration;
    }

    return null;
  }
}
