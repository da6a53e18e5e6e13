/*
 * Wraps a string key whose equality and hash depend only on its text. The key is either given
 * directly or built from a class and a field: the class namespace with dots replaced by
 * underscores, a colon, the simple class name, a dot and the field's string form.
 */
package app.view;

import javax.annotation.Nonnull;

import app.util.ClassNames;

public class Anchor
{
    private final String value;

    public Anchor(String value) { this.value = value; }
    public Anchor(@Nonnull Class key, @Nonnull Object field)
    {
        this(buildKey(key, field));
    }

    public final String getValue() { return this.value; }

    @Override public String toString() { return this.value; }

    private static String buildKey(@Nonnull Class key, @Nonnull Object field)
    {
        // A null field, despite the annotation, still yields the text null instead of throwing.
        var f = field != null ? field.toString() : "null";
        // For namespace a.b, class Foo and field bar, the key is a_b:Foo.bar.
        return ClassNames.getNamespace(key).replace(".", "_") + ":" + key.getSimpleName() + "." + f;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        Anchor anchor = (Anchor) o;

        // Two anchors with null values count as equal, which matches hashCode returning 0 for
        // null.
        return value != null ? value.equals(anchor.value) : anchor.value == null;
    }

    @Override
    public int hashCode() { return value != null ? value.hashCode() : 0; }
}
