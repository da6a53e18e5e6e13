/*
 * Wraps a namespace prefix string with value-based equality. It also offers a factory for the
 * "xmlns" prefix and a helper that pairs a prefix with a local name as a QualifiedName.
 */
package A.A.A.properties;

import java.util.Objects;

import app.util.Marker;

@Deprecated
@Marker
public final class Prefix {

    public Prefix(String value) {
        this.value = value;
    }

    private String value;

    public static Prefix xmlnsPrefix() {
        return new Prefix("xmlns");
    }

    public String getValue() {
        return this.value;
    }

    public static Prefix of(String value) {
        return new Prefix(value);
    }

    /**
     * Passes the local name first and the prefix string second. A null prefix throws
     * NullPointerException at getValue.
     */
    public static QualifiedName qualify(Prefix prefix, String localName) {
        return new QualifiedName(localName, prefix.getValue());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Prefix other = (Prefix) obj;
        // Two prefixes are equal when both values are null or the strings match. hashCode uses 0
        // for a null value to stay consistent with this.
        if (getValue() != null) {
            if (!getValue().equals(other.getValue())) {
                return false;
            }
        } else if (other.getValue() != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return getValue() != null ? getValue().hashCode() : 0;
    }

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Tolerates nulls: two null prefixes are equal, and one null with one non-null is not.
     */
    public static boolean areEqual(Prefix first, Prefix second) {
        return Objects.equals(first, second);
    }

}
