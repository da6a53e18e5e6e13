package app.binding;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolves values for an item and a requested {@link Class}.
 */
public interface StyleDescriptor {

    /**
     * Resolves a type in the context of the given item.
     *
     * @param item The item.
     * @param Term The type.
     * @return The resolved value, or <code>null</code>.
     */
    @Nullable
    Object resolve(@Nonnull Object item, @Nonnull Class Term);

    /**
     * Resolves the given type for the given item.
     *
     * @see Lookups#contextLookup(Class, StyleDescriptor, Object)
     */
    default <T> T get(Class<T> type1, Object item) {
        // Throws NoSuchElementException when resolve yields null or a value that is not a type1,
        // so this never returns null.
        return Lookups.contextLookup(type1, this, item);
    }

    /**
     * Looks up a type for the given item with the given descriptor.
     *
     * @param type The type key.
     * @param item The item.
     * @param c1   The descriptor.
     */
    static <T> T lookupIn(Class<T> type, Object item, StyleDescriptor c1) {
        return Lookups.contextLookupOrNull(type, c1, item);
    }

    /**
     * Looks up a type for the given item with the given descriptor.
     *
     * @param type         The type key.
     * @param item         The item.
     * @param c1           The descriptor.
     * @param defaultValue The default value.
     */
    static <T> T lookupInOrDefault(Class<T> type, Object item, StyleDescriptor c1, T defaultValue) {
        T result = Lookups.contextLookupOrNull(type, c1, item);
        return result != null ? result : defaultValue;
    }

    /**
     * Shared instance created by {@link Casts#createConverter()}.
     */
    StyleDescriptor EMPTY = (item, Term) -> null;
}
