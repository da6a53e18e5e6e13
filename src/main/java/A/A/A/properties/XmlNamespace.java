/*
 * Wraps a namespace URI as a value whose equality, hash and text all come from the URI string, so
 * two instances with the same URI work as the same map key.
 */
package A.A.A.properties;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * An XML namespace, given by its URI.
 */
public final class XmlNamespace
{
    private final String uri;

    public XmlNamespace(@Nonnull String uri)
    {
        this.uri = uri;
    }

    @Nonnull
    public String uri()
    {
        return uri;
    }

    @Override
    public boolean equals(Object obj)
    {
        // A plain string never equals an instance, even with the same text; compare against uri()
        // instead.
        return obj instanceof XmlNamespace && Objects.equals(uri, ((XmlNamespace) obj).uri);
    }

    @Override
    public int hashCode()
    {
        return uri.hashCode();
    }

    @Override
    public String toString()
    {
        return uri;
    }
}
