package A.A.A.properties;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Reads the annotations of classes, optionally including those of the super classes and
 * interfaces.
 */
final class AnnotationUtil
{
    private AnnotationUtil()
    {
    }

    /**
     * @return The annotations of the given type found on the class and, if {@code inherit} is set,
     * on its super classes and then its interfaces; the class's own one comes first. Empty, never
     * null.
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    static <A extends Annotation> A[] getAnnotations(
        @Nonnull Class<?> type, @Nonnull Class<A> annotationType, boolean inherit)
    {
        List<A> found = new ArrayList<>();
        collect(type, annotationType, inherit, found, new ArrayList<Class<?>>());
        return found.toArray((A[]) Array.newInstance(annotationType, found.size()));
    }

    private static <A extends Annotation> void collect(
        Class<?> type, Class<A> annotationType, boolean inherit, List<A> found, List<Class<?>> visited)
    {
        // An interface reached along several paths is read only once, so its annotation is not
        // repeated.
        if (type == null || visited.contains(type))
        {
            return;
        }
        visited.add(type);
        // Only declared annotations are read, so an @Inherited annotation is not counted again on
        // each subclass.
        A annotation = type.getDeclaredAnnotation(annotationType);
        if (annotation != null)
        {
            found.add(annotation);
        }
        if (inherit)
        {
            // The search is depth first: the whole superclass chain comes before the class's own
            // interfaces.
            collect(type.getSuperclass(), annotationType, true, found, visited);
            for (Class<?> itf : type.getInterfaces())
            {
                collect(itf, annotationType, true, found, visited);
            }
        }
    }
}
