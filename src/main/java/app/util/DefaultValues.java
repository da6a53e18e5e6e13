package app.util;

/**
 * The default values of types: what a field of the type holds before it is set.
 */
@Marker
public final class DefaultValues {

    private DefaultValues() {
    }

    /**
     * The default of a reference type: null.
     */
    public static <T> T defaultOf() {
        return null;
    }

    /**
     * The default of the given type: zero or false, boxed, for a primitive type, null otherwise.
     */
    @SuppressWarnings("unchecked")
    public static <T> T defaultValue(final Class<T> type) {
        // A null type gives null, as a reference type does, instead of throwing.
        if (type == null || !type.isPrimitive()) {
            return null;
        }
        if (type == boolean.class) {
            return (T) Boolean.FALSE;
        }
        if (type == char.class) {
            // The char default is the character with code point zero.
            return (T) Character.valueOf('\0');
        }
        if (type == byte.class) {
            return (T) Byte.valueOf((byte) 0);
        }
        if (type == short.class) {
            return (T) Short.valueOf((short) 0);
        }
        if (type == int.class) {
            return (T) Integer.valueOf(0);
        }
        if (type == long.class) {
            return (T) Long.valueOf(0L);
        }
        if (type == float.class) {
            return (T) Float.valueOf(0f);
        }
        if (type == double.class) {
            return (T) Double.valueOf(0d);
        }
        // Only void is primitive and not listed above, so void gives null.
        return null;
    }
}
