package A.A.A.properties;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A bean property: a getter {@code getX}/{@code isX} and an optional setter {@code setX} with the
 * property name {@code X}. Its annotations are those of the getter and the setter, the getter's
 * first.
 */
final class AccessibleMember implements Member, AnnotatedElement
{
    private final String name;
    private final Method getter;
    private final Method setter;

    AccessibleMember(@Nonnull String name, @Nullable Method getter, @Nullable Method setter)
    {
        this.name = name;
        this.getter = getter;
        this.setter = setter;
        // A public method of a class that is not public (a shared model's private subclass) is
        // invoked only once it is made accessible.
        if (getter != null) getter.trySetAccessible();
        if (setter != null) setter.trySetAccessible();
    }

    @Nullable
    public Method getGetter()
    {
        return getter;
    }

    @Nullable
    public Method getSetter()
    {
        return setter;
    }

    /** @return The property type: the getter's return type, or else the setter's parameter type. */
    @Nonnull
    public Type getGenericType()
    {
        // Requires a getter or a setter; with neither, this throws NullPointerException. The
        // setter's first parameter gives the type.
        return getter != null ? getter.getGenericReturnType() : setter.getGenericParameterTypes()[0];
    }

    public Object get(Object owner) throws InvocationTargetException, IllegalAccessException
    {
        // A write-only property throws here instead of invoking a null method.
        if (getter == null)
        {
            throw new IllegalAccessException("Property " + name + " cannot be read");
        }
        return getter.invoke(owner);
    }

    public void set(Object owner, Object value) throws InvocationTargetException, IllegalAccessException
    {
        if (setter == null)
        {
            throw new IllegalAccessException("Property " + name + " cannot be written");
        }
        setter.invoke(owner, value);
    }

    /**
     * Requires a getter or a setter; the getter wins when there are both.
     */
    private Method anyMethod()
    {
        return getter != null ? getter : setter;
    }

    @Override
    public Class<?> getDeclaringClass()
    {
        return anyMethod().getDeclaringClass();
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public int getModifiers()
    {
        return anyMethod().getModifiers();
    }

    @Override
    public boolean isSynthetic()
    {
        return anyMethod().isSynthetic();
    }

    @Override
    public <T extends Annotation> T getAnnotation(Class<T> annotationClass)
    {
        T annotation = getter != null ? getter.getAnnotation(annotationClass) : null;
        // The setter is asked only when the getter lacks the annotation.
        return annotation != null || setter == null ? annotation : setter.getAnnotation(annotationClass);
    }

    @Override
    public Annotation[] getAnnotations()
    {
        return merge(false);
    }

    @Override
    public Annotation[] getDeclaredAnnotations()
    {
        return merge(true);
    }

    private Annotation[] merge(boolean declared)
    {
        Map<Class<? extends Annotation>, Annotation> merged = new LinkedHashMap<>();
        // The getter goes first, so putIfAbsent keeps its annotation where both carry the same
        // type.
        for (Method method : new Method[] {getter, setter})
        {
            if (method != null)
            {
                for (Annotation a : declared ? method.getDeclaredAnnotations() : method.getAnnotations())
                {
                    merged.putIfAbsent(a.annotationType(), a);
                }
            }
        }
        return merged.values().toArray(new Annotation[0]);
    }

    @Override
    public String toString()
    {
        return getDeclaringClass().getName() + "." + name;
    }
}
