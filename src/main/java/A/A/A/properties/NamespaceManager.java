package A.A.A.properties;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The namespace declarations of an XML writer, in nested scopes: one for each open element.
 */
public interface NamespaceManager
{
    /** @return The prefix bound to the namespace in the current scope, or {@code null}. */
    @Nullable
    String getPrefix(String uri);

    /** @return The namespace bound to the prefix in the current scope, or {@code null}. */
    @Nullable
    String getNamespaceUri(String prefix);

    /** @return The prefix bound to the namespace, or else an unused one. */
    @Nonnull
    String getOrCreatePrefix(String uri);

    /** Writes a declaration of the namespace with the prefix and binds them in the current scope. */
    void declareNamespace(String uri, String prefix);

    /** Binds the prefix to the namespace in the current scope without writing a declaration. */
    void bindNamespace(String uri, String prefix);

    /**
     * Opens a scope for a new element; bindings made after it end at the matching popScope.
     */
    void pushScope();

    /**
     * Drops the bindings of the current scope; each call pairs with one pushScope.
     */
    void popScope();

    /** @return The prefixes of the namespaces declared so far, by namespace. */
    @Nonnull
    Map<String, String> getDeclaredNamespaces();
}
