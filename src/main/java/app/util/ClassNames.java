package app.util;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Date;

/**
 * Names and raw classes of types.
 */
@Marker
public final class ClassNames {

    private ClassNames() {
    }

    /**
     * The fully qualified name of the class.
     */
    public static String nameOf(final Class<?> type) {
        return type.getName();
    }

    public static String simpleName(final Class<?> type) {
        // Empty for an anonymous class.
        return type.getSimpleName();
    }

    /**
     * The package name of the class, empty for the unnamed package.
     */
    public static String getNamespace(final Class<?> type) {
        // A primitive gives "java.lang", and an array gives the package of its element type.
        return type.getPackageName();
    }

    /**
     * The class that stands for the type: the type itself for a class, the raw type of a
     * parameterized type, the array class of a generic array, and the first bound of a type
     * variable or wildcard.
     */
    public static Class<?> rawClass(final Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof GenericArrayType) {
            // A zero-length array is made only for its class: List<String>[] gives List[].class.
            return java.lang.reflect.Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0)
                    .getClass();
        }
        if (type instanceof TypeVariable) {
            final Type[] bounds = ((TypeVariable<?>) type).getBounds();
            // For <T extends Number & Comparable<T>> this gives Number.
            return bounds.length == 0 ? Object.class : rawClass(bounds[0]);
        }
        if (type instanceof WildcardType) {
            final Type[] bounds = ((WildcardType) type).getUpperBounds();
            // For ? super Integer the upper bound is Object, so Object comes back.
            return bounds.length == 0 ? Object.class : rawClass(bounds[0]);
        }
        // Any other Type implementation falls back to Object.
        return Object.class;
    }

    /**
     * True for the types written as one plain value: primitives and their boxes, strings, enums,
     * classes and dates.
     */
    public static boolean isSimpleType(final Class<?> type) {
        // Number covers BigDecimal and the atomic numbers, Date covers its subclasses, and void
        // counts because isPrimitive is true for it.
        return type.isPrimitive() || type.isEnum() || Number.class.isAssignableFrom(type) || type == Boolean.class
                || type == Character.class || type == String.class || type == Class.class
                || Date.class.isAssignableFrom(type);
    }
}
