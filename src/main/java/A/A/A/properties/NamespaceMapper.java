package A.A.A.properties;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a mapping of abstract namespace names to uris.
 */
public interface NamespaceMapper
{
    /**
    Gets the value for the given namespace prefix.
     @param prefix The prefix/short name whose value should be looked up.
     @return The namespace for the given short name.
    **/
    @Nullable
    String get(@Nonnull String prefix);

    /**
     * Attempts to gets the value for the given namespace prefix.
     */
    @Nullable
    String find(@Nonnull String prefix);

    /**
     * Unlike get and find, this is declared never to return null, so callers can use the result
     * without a check. What happens for an unmapped prefix is up to the implementation.
     */
    @Nonnull
    String require(@Nonnull String prefix);

    /**
     * Adds the namespace to the configuration.
     * @param prefix The prefix/short name that should be added.
     * @param uri The uri that should be  added.
     */
    void put(@Nonnull String prefix,@Nonnull String uri);

    // Removes all prefixes/namespaces from the mapper.
    void clear();

    // Resets the mapper to its default state.
    void reset();

    // Sets the uri for the given key.
    void set(@Nonnull String key,@Nonnull String uri);

    /**
     * The mappings in the current namespace map.
     * @return The mappings as a map.
     */
    @Nonnull
    Map<String, String> asMap();

}
