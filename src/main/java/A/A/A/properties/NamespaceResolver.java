package A.A.A.properties;

import javax.annotation.Nullable;

/**
 * Maps XML namespaces to the prefixes that the document writer gives them, and back.
 */
public interface NamespaceResolver
{
    /** @return The prefix of the namespace, or {@code null} if it has none. */
    @Nullable
    String getPrefix(String namespace);

    /** @return The namespace of the prefix, or {@code null} if the prefix is unknown. */
    @Nullable
    String getNamespace(String prefix);
}
