package A.A.A.properties;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import app.properties.Binding;

/**
 * Finds the bean properties and fields of a class that match a set of {@link ScanOptions}:
 * INSTANCE and STATIC select the kind of member, PUBLIC and NON_PUBLIC the visibility,
 * DECLARED_ONLY leaves out inherited members and FLATTEN_HIERARCHY adds inherited static ones.
 */
final class ReflectionScanner
{
    private ReflectionScanner()
    {
    }

    /**
     * @return The bean properties of the class, one per name, in the order the getters or
     * setters were found.
     */
    @Nonnull
    static AccessibleMember[] getMembers(@Nonnull Class<?> c, @Nonnull ScanOptions options)
    {
        Map<String, Method[]> accessors = new LinkedHashMap<>();
        for (Method method : collectMethods(c, options))
        {
            String name = method.getName();
            int params = method.getParameterCount();
            // A getter takes no parameters and returns a value: "getX" with any type, or "isX"
            // only with a boolean or Boolean return.
            boolean getter = params == 0 && method.getReturnType() != void.class
                && (name.startsWith("get") && name.length() > 3
                    || name.startsWith("is") && name.length() > 2
                    && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class));
            boolean setter = params == 1 && name.startsWith("set") && name.length() > 3;
            // getClass is never taken as a property.
            if (!getter && !setter || "getClass".equals(name))
            {
                continue;
            }
            // The prefix is cut and the case kept: "getWidth" and "setWidth" both give "Width",
            // "isOpen" gives "Open".
            String property = name.substring(name.startsWith("is") ? 2 : 3);
            Method[] pair = accessors.computeIfAbsent(property, k -> new Method[2]);
            int slot = getter ? 0 : 1;
            // The first accessor found wins; subclasses are scanned before their super classes, so
            // overrides shadow inherited accessors.
            if (pair[slot] == null)
            {
                pair[slot] = method;
            }
        }
        // A setter whose method name differs from its getter's joins it when both are bound to one name.
        for (Iterator<Method[]> it = accessors.values().iterator(); it.hasNext();)
        {
            Method[] pair = it.next();
            // Only properties with a setter and no getter are candidates for joining another
            // property.
            String bound = pair[0] == null ? boundName(pair[1]) : null;
            for (Method[] other : accessors.values())
            {
                if (bound != null && other[1] == null && other[0] != null && bound.equals(boundName(other[0])))
                {
                    other[1] = pair[1];
                    // The setter-only entry is removed once its setter has moved, so the property
                    // is not listed twice.
                    it.remove();
                    break;
                }
            }
        }
        List<AccessibleMember> result = new ArrayList<>();
        for (Map.Entry<String, Method[]> entry : accessors.entrySet())
        {
            Method getter = entry.getValue()[0];
            Method setter = entry.getValue()[1];
            // A setter whose parameter does not take the getter's type belongs to another property.
            if (getter != null && setter != null
                && !setter.getParameterTypes()[0].isAssignableFrom(getter.getReturnType()))
            {
                setter = null;
            }
            result.add(new AccessibleMember(entry.getKey(), getter, setter));
        }
        return result.toArray(new AccessibleMember[0]);
    }

    /**
     * @return The fields of the class that match the options.
     */
    @Nonnull
    static Field[] getFields(@Nonnull Class<?> c, @Nonnull ScanOptions options)
    {
        List<Field> result = new ArrayList<>();
        for (Class<?> type : hierarchy(c, options))
        {
            for (Field field : type.getDeclaredFields())
            {
                // Synthetic fields, such as the outer instance of an inner class, are not members
                // of the source class.
                if (!field.isSynthetic() && matches(field.getModifiers(), type != c, options))
                {
                    result.add(field);
                }
            }
        }
        return result.toArray(new Field[0]);
    }

    /**
     * @return The name that {@link Binding} gives the method or the same method of an interface of
     * its class, or {@code null}.
     */
    private static String boundName(Method method)
    {
        Binding binding = method.getAnnotation(Binding.class);
        for (Class<?> type : method.getDeclaringClass().getInterfaces())
        {
            try
            {
                // The method's own annotation takes precedence; otherwise the first interface that
                // declares the method with one is used.
                binding = binding != null ? binding : type.getMethod(method.getName(), method.getParameterTypes()).getAnnotation(Binding.class);
            }
            catch (NoSuchMethodException e)
            {
                // not declared by this interface
            }
        }
        // An empty name counts as no binding.
        return binding == null || binding.name().isEmpty() ? null : binding.name();
    }

    private static List<Method> collectMethods(Class<?> c, ScanOptions options)
    {
        List<Method> result = new ArrayList<>();
        for (Class<?> type : hierarchy(c, options))
        {
            for (Method method : type.getDeclaredMethods())
            {
                // Bridge methods are skipped so a covariant override is not counted twice.
                if (!method.isSynthetic() && !method.isBridge()
                    && matches(method.getModifiers(), type != c, options))
                {
                    result.add(method);
                }
            }
        }
        if (!has(options, ScanOptions.DECLARED_ONLY) && has(options, ScanOptions.INSTANCE))
        {
            // Default methods of the interfaces count as inherited public instance members.
            for (Method method : c.getMethods())
            {
                // Only the class's public methods that are interface defaults are added; contains
                // avoids a second copy of one already found.
                if (method.isDefault() && !result.contains(method))
                {
                    result.add(method);
                }
            }
        }
        return result;
    }

    private static List<Class<?>> hierarchy(Class<?> c, ScanOptions options)
    {
        List<Class<?>> types = new ArrayList<>();
        // The walk stops before Object, so its methods and fields never appear.
        for (Class<?> type = c; type != null && type != Object.class; type = type.getSuperclass())
        {
            types.add(type);
            if (has(options, ScanOptions.DECLARED_ONLY))
            {
                break;
            }
        }
        return types;
    }

    private static boolean matches(int modifiers, boolean inherited, ScanOptions options)
    {
        boolean isStatic = Modifier.isStatic(modifiers);
        if (isStatic ? !has(options, ScanOptions.STATIC) : !has(options, ScanOptions.INSTANCE))
        {
            return false;
        }
        // Inherited static members are kept only with FLATTEN_HIERARCHY.
        if (isStatic && inherited && !has(options, ScanOptions.FLATTEN_HIERARCHY))
        {
            return false;
        }
        // Private members of super classes are not inherited.
        if (inherited && Modifier.isPrivate(modifiers))
        {
            return false;
        }
        // Protected and package-private members count as NON_PUBLIC.
        return Modifier.isPublic(modifiers) ? has(options, ScanOptions.PUBLIC) : has(options, ScanOptions.NON_PUBLIC);
    }

    private static boolean has(ScanOptions options, ScanOptions flag)
    {
        // The options are bit flags; a member matches if the flag's bit is set.
        return (options.getValue() & flag.getValue()) != 0;
    }
}
