package A.A.A.properties;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An XML name: a local name in a namespace. An empty or {@code null} namespace means no namespace.
 */
public final class QualifiedName
{
    private final String localName;

    private final String namespace;

    public QualifiedName(@Nonnull String localName, @Nullable String namespace)
    {
        this.localName = localName;
        // Null is stored as empty, so equals and hashCode never see null and a null namespace
        // equals an empty one.
        this.namespace = namespace == null ? "" : namespace;
    }

    /** @return A name without namespace. */
    public static QualifiedName of(@Nonnull String localName)
    {
        return new QualifiedName(localName, "");
    }

    public static QualifiedName of(@Nonnull String localName, @Nullable String namespace)
    {
        return new QualifiedName(localName, namespace);
    }

    /**
     * Parses the text form written by {@link #toString()}: {@code {namespace}localName}, or a
     * plain local name without namespace.
     */
    public static QualifiedName valueOf(@Nonnull String text)
    {
        if (text.startsWith("{"))
        {
            // The first '}' ends the namespace: "{urn:a}b" gives namespace "urn:a" and local name
            // "b"; "{}b" gives no namespace.
            int end = text.indexOf('}');
            if (end < 0)
            {
                // A leading '{' without a closing '}' is rejected rather than taken as a local
                // name.
                throw new IllegalArgumentException("Missing '}' in qualified name " + text);
            }
            return new QualifiedName(text.substring(end + 1), text.substring(1, end));
        }
        return new QualifiedName(text, "");
    }

    /** @return True if both are {@code null} or name the same local name in the same namespace. */
    public static boolean areEqual(@Nullable QualifiedName first, @Nullable QualifiedName second)
    {
        return Objects.equals(first, second);
    }

    @Nonnull
    public String localName()
    {
        return localName;
    }

    /** @return The namespace, empty for none. */
    @Nonnull
    public String namespaceUri()
    {
        return namespace;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof QualifiedName))
        {
            return false;
        }
        QualifiedName other = (QualifiedName) obj;
        return localName.equals(other.localName) && namespace.equals(other.namespace);
    }

    @Override
    public int hashCode()
    {
        // Built from the same two fields as equals, so equal names hash alike.
        return 31 * localName.hashCode() + namespace.hashCode();
    }

    @Override
    public String toString()
    {
        // Names without a namespace are written bare, which valueOf reads back as a plain local
        // name.
        return namespace.isEmpty() ? localName : "{" + namespace + "}" + localName;
    }
}
