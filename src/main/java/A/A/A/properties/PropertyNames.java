package A.A.A.properties;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Helpers for the names of static members that values are written as, such as
 * {@code y:Arrow.Default}.
 */
final class PropertyNames
{
    private PropertyNames()
    {
    }

    /** @return The name in the form that names are compared in when case is ignored. */
    @Nonnull
    static String normalizeCase(@Nonnull String name)
    {
        // Locale.ROOT keeps the result independent of the default locale, for example the Turkish
        // dotted and dotless i.
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * @return The member name of a name that may be qualified by a namespace prefix and the owning
     * type: {@code y:Arrow.Default} and {@code Arrow.Default} both give {@code Default}.
     */
    @Nonnull
    static String resolveName(@Nonnull SerializationContext context, @Nonnull String name)
    {
        // Without a colon indexOf gives -1, so +1 keeps the whole name; lastIndexOf does the same
        // for a name without a dot.
        String local = name.substring(name.indexOf(':') + 1);
        return local.substring(local.lastIndexOf('.') + 1);
    }
}
