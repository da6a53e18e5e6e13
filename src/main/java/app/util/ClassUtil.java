package app.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Creates instances of classes through their no-argument constructors.
 */
@Marker
public final class ClassUtil {

    private ClassUtil() {
    }

    /**
     * A new instance through the public no-argument constructor.
     *
     * @throws IllegalArgumentException when the class has none or the constructor fails
     */
    public static <T> T newInstance(final Class<T> type) {
        return createInstance(type, false);
    }

    /**
     * A new instance through the no-argument constructor; with nonPublic, a constructor that is
     * not public is used too.
     *
     * @throws IllegalArgumentException when there is no such constructor or it fails
     */
    public static <T> T createInstance(final Class<T> type, final boolean nonPublic) {
        try {
            // getConstructor finds only a public constructor; getDeclaredConstructor finds one of
            // any access, declared by this class.
            final Constructor<T> constructor = nonPublic ? type.getDeclaredConstructor() : type.getConstructor();
            if (nonPublic) {
                // Needed for a constructor that is not public; under module rules this can throw
                // InaccessibleObjectException, which passes through unwrapped.
                constructor.setAccessible(true);
            }
            return constructor.newInstance();
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot create an instance of " + type.getName(), e);
        } catch (InvocationTargetException e) {
            // The constructor's own exception becomes the cause, not the reflection wrapper.
            throw new IllegalArgumentException("Cannot create an instance of " + type.getName(), e.getCause());
        }
    }

    /**
     * The class that implements the generic class for the given type argument. Type arguments are
     * erased at run time, so this is the generic class itself.
     */
    public static Class<?> findImplementation(final Class<?> genericClass, final Class<?> typeArgument) {
        // Any type argument, null included, gives genericClass back.
        return genericClass;
    }
}
