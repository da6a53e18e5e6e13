package A.A.A.properties;

import app.properties.Binding;
import app.properties.DefaultValue;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.util.ClassUtil;
import app.util.Marker;
import app.util.Strings;
import app.util.ClassNames;

/**
 * A single property definition describing a property.
 *
 * The basic operations are the getter and setter which read and write the property based
 * on an {@link AccessibleMember} or a field directly.
 *
 * For field access, the method-based flag is false and the member is a field to read/write using
 * reflection.
 */
public class PropertyInfo
{
    //
    //  Immutables
    //
    /** The member backing this property. */
    private final Member member;

    /** The generic type of this property. **/
    private final Type type;

    /** The class this property was resolved for. */
    private final Class ownerClass;

    /** True if the property can be read (always the case for fields). */
    private final boolean hasGetter;

    /** True if the accessor has a setter (never the case for fields). */
    private final boolean hasSetter;

    /** True if this property is static. */
    private final boolean staticMember;

    /** The introspector used to look up class metadata and inherited properties. */
    private final BeanIntrospector resolver;

    /** The property name, resolved lazily. */
    private String name;

    /** @see Binding */
    private final AccessMode accessType;

    /** @see ValueConverter2 */
    private final ValueConverter2 converter;

    /** The validator configured by {@link Binding}, if any. */
    private final Validator mapper;

    /**
     * True if the owner class names this property as its content property.
     */
    private final boolean typeAnnotated;

    /** The binding configuration of this property, if any. */
    private final Binding config;

    /**
     * The constant value declared for this property by annotation. It is the same
     * for every instance.
     */
    private final Object value;

    /**
     * True if a constant value was declared; the value itself may still be {@code null}.
     */
    private boolean valueSet;

    /**
     * The annotations of the member, merged with those of the same-named members of the
     * super class and the interfaces of the declaring class.
     */
    private final Annotation[] annotations;

    /**
     * True if the member is an {@link AccessibleMember} rather than a field.
     */
    private final boolean methodBased;


    /** @return Returns true if this is a readable property, false otherwise. */
    public final boolean isReadable()
    {
        return hasGetter;
    }

    /** @return Returns true if this is a writable property, false otherwise. */
    public final boolean isWritable()
    {
        return hasSetter;
    }

    /** @return Returns true if this property is static. */
    public final boolean isStatic()
    {
        return staticMember;
    }

    /**
     * A member that is neither an AccessibleMember nor a Field fails at the type lookup below with
     * a NullPointerException, so callers pass only those two kinds.
     */
    PropertyInfo(
        @Nonnull Member member, @Nonnull Class ownerClass, boolean isStatic,
        BeanIntrospector introspector)
    {
        super();

        //
        //  Resolve the accessor and type, works on either case!
        //
        AccessibleMember accessor = member instanceof AccessibleMember ? (AccessibleMember) member : null;
        Field field = member instanceof Field ? (Field) member : null;
        boolean hasAccessor = accessor != null;

        this.methodBased = hasAccessor;
        this.member = member;

        // The generic type keeps type arguments, so a List of String stays parameterized for the
        // container check and converters that need them.
        this.type = accessor != null ? accessor.getGenericType() : field.getGenericType();
        this.ownerClass = ownerClass;
        this.staticMember = isStatic;
        this.resolver = introspector;


        //
        //  Resolve read, write -- a field counts as readable but not writable
        //
        this.hasGetter = accessor != null ? accessor.getGetter() != null : true;
        this.hasSetter = accessor != null ? accessor.getSetter() != null : false;


        //
        //  Generate the annotations lookup on merged data
        //
        Map<Class, Annotation> annotations = collectAnnotations();
        // Stays null when the member carries no annotations at all, and lookups through
        // findAnnotation then return null.
        this.annotations = annotations != null
            ? annotations.values().toArray(new Annotation[annotations.values().size()]) : null;

        //
        //  Read the binding configuration and check whether the owner names this property
        //  as its content property
        //
        this.config = (Binding) findAnnotation(annotations, Binding.class);
        // Calls getName, which reads config, so config has to be assigned before this line or the
        // configured name is missed.
        this.typeAnnotated = matchesName(ownerClass);


        //
        //  A configured access mode wins, then content, then hidden for read-only containers
        //
        this.accessType = config != null ? config.access()
            : typeAnnotated ? AccessMode.CONTENT
            : isContainerType(this.type) ? (this.isWritable() ? AccessMode.AUTO : AccessMode.HIDDEN)
            : AccessMode.AUTO;


        //
        //  Resolve any static/default definition and configured converters
        //
        DefaultValue valueAnnotation = (DefaultValue) findAnnotation(
            annotations, DefaultValue.class);

        // A configured class that does not extend ValueConverter2 is dropped silently and leaves
        // the converter null.
        Class converterClass = config != null ? config.converter() : null;
        this.converter = converterClass != null && ValueConverter2.class.isAssignableFrom(converterClass)
            ? (ValueConverter2) ClassUtil.newInstance(converterClass) : null;


        Class mapperClass = config != null ? config.mapper() : null;
        // Same rule for the mapper: a class that is not a Validator yields null rather than an
        // error.
        this.mapper = mapperClass != null && Validator.class.isAssignableFrom(mapperClass)
            ? (Validator) ClassUtil.createInstance(mapperClass, true) : null;


        // ****************************************
        // ****** Constant value by annotation *****
        // ****************************************


        this.value = valueAnnotation != null ? resolveValue(valueAnnotation, this.resolver) : null;
        // Separate from value, since a NULL-typed annotation sets the flag while the value stays
        // null.
        this.valueSet = valueAnnotation != null;
    }


    /**
     * Resolves the constant value declared by the given annotation. Enum and string-converted
     * values are parsed with the converter for the declared class.
     */
    private static Object resolveValue(DefaultValue valueAnnotation, BeanIntrospector introspector)
    {
        // Any type constant without a case here throws IllegalStateException, so adding a type
        // needs a matching case.
        switch (valueAnnotation.type())
        {
            case ENUM_TYPE:
            case STRING_CONVERTED_TYPE:

                // Enum and converted values go through the converter registered for classValue;
                // stringValue holds the text form.
                ConversionContext ctx = ZoneResolver.createContext(introspector);
                ValueConverter2 converter = ValueConverter2.resolveType(valueAnnotation.classValue(), ctx);

                return converter.deserialize(valueAnnotation.stringValue(), ctx);

            case INT_TYPE: return valueAnnotation.intValue();
            case BOOLEAN_TYPE: return valueAnnotation.booleanValue();
            case LONG_TYPE: return valueAnnotation.longValue();
            case FLOAT_TYPE: return valueAnnotation.floatValue();
            case DOUBLE_TYPE: return valueAnnotation.doubleValue();
            case STRING_TYPE: return valueAnnotation.stringValue();
            case CLASS_TYPE: return valueAnnotation.classValue();
            case BYTE_TYPE: return valueAnnotation.byteValue();
            case CHAR_TYPE: return valueAnnotation.charValue();
            case NULL: return null;
            default: throw new IllegalStateException();
        }

    }


    /**
     * @return Returns the access mode of this property.
     */
    @Nonnull
    public final AccessMode getAccessType()
    {
        return accessType;
    }

    /**
     * @return the converter
     */
    @Nullable
    public final ValueConverter2 getConverter()
    {
        return converter;
    }

    /**
     * @return the mapper
     */
    @Nullable
    public final Validator getMapper()
    {
        return mapper;
    }

    /**
     * @return Returns the configuration for this annotation or null, if not defined.
     */
    @Nullable
    public final Binding getConfig()
    {
        return config;
    }

    /**
     * @return the typeAnnotated
     */
    public final boolean isTypeAnnotated()
    {
        return typeAnnotated;
    }

    /**
     * @param type The type to resolve
     *
     * @return Checks if the content property of the given class type names this property.
     * Always false for static properties.
     */
    private boolean matchesName(Class type)
    {
        String contentProperty = resolver.getTypeInfo(type).getAlias();

        // Static properties never count as content properties, even when the owner names them.
        return staticMember || contentProperty == null ? false
            : Strings.equal(contentProperty, getName());
    }


    /**
     * @return Returns true if this property is accessed through an {@link AccessibleMember}.
     */
    public final boolean hasMethodBased()
    {
        return methodBased;
    }

    /**
     * @return Returns the member associated with this item. This is either an
     * {@link AccessibleMember} or a field, see {@link #methodBased} flag.
     */
    @Nonnull
    final Member getMember()
    {
        return member;
    }

    /** @return Returns the generic type of this property. */
    @Nonnull
    public final Type getType()
    {
        return type;
    }

    /** @return Returns the owner class of this property. */
    @Nonnull
    public final Class getOwnerClass()
    {
        return ownerClass;
    }

    /**
     * @return Returns the value for this item.
     */
    @Nullable
    public final Object getValue()
    {
        return value;
    }

    /** @return see {@link #valueSet} */
    public final boolean isValueSet()
    {
        return valueSet;
    }


    // *********************************************
    // ***** Property getters/setters ****
    // *********************************************


    /**
     * Reads the value of this property.
     *
     * @param e The owner instance from where to read this property. This is not
     * checked
     *
     * @return Returns the object returned from the accessor or read from the field.
     */
    @Nullable
    public final Object readValue(@Nullable Object e)
    {
        // The owner e is not checked here; for an instance property a null owner fails inside the
        // accessor or field read.
        boolean viaAccessor = methodBased;
        if (viaAccessor)
        {
            try
            {
                AccessibleMember accessor = (AccessibleMember) member;

                return accessor.get(e);
            }
            catch (InvocationTargetException x)
            {
                throw new RuntimeException("Could not obtain property " + getName() + " from " + e, x);
            }
            catch (IllegalAccessException ex)
            {
                throw new RuntimeException("Could not obtain property " + getName() + " from " + e, ex);
            }


        }

        else if (member instanceof Field)
        {
            Field field = (Field) member;

            //
            //  Get the value from the field
            //
            try
            {
                return field.get(e);
            }
            catch (IllegalAccessException x)
            {
                throw new RuntimeException("Could not obtain field " + getName() + " from " + e, x);
            }
        }

        //
        //  The member is neither an accessor nor a field
        else
        {
            throw new RuntimeException("Could not obtain " + getName() + " from " + e);
        }
    }

    /**
     * Writes the provided value to the item. Reflection errors are wrapped in a
     * {@link RuntimeException}.
     *
     * @param e       The owner instance, may only be null for static properties
     * @param value   The value to write
     */
    public final void writeValue(@Nullable Object e, @Nullable Object value)
    {
        //
        //  The owner must be provided for non-static properties
        //
        if (!staticMember && e == null)
        {
            throw new IllegalStateException("Trying to set a value of an instance without an owner instance");
        }


        //
        //  Access the target API (an accessor or a field)
        //
        if (methodBased)
        {
            try
            {
                AccessibleMember accessor = (AccessibleMember) member;
                accessor.set(e, value);
            }
            catch (InvocationTargetException x)
            {
                throw new RuntimeException("Could not set property " + getName() + " from " + e, x);
            }
            catch (IllegalAccessException ex)
            {
                throw new RuntimeException("Could not set property " + getName() + " from " + e, ex);
            }
        }
        //
        //  Setting a field value directly
        //
        else if (member instanceof Field)
        {
            Field field = (Field) member;

            try
            {
                field.set(e, value);
            }
            catch (IllegalAccessException ex)
            {
                throw new RuntimeException("Could not set field " + getName() + " from " + e, ex);
            }
        }
    }

    /**
     * Returns the name configured by {@link Binding}, if not empty, or else the
     * {@link Member#getName()} of the member.
     */
    @Nonnull
    public final String getName()
    {
        // ......................................
        // ....... Resolve config names .........
        // ......................................

        if (name == null)
        {
            if (getConfig() != null && Strings.isEmpty(getConfig().name()) == false)
            {
                name = getConfig().name();
            }
            else
            {
                name = member.getName();
            }
        }

        return name;
    }

    final boolean isSynthetic()
    {
        return false;
    }


    //
    //  Reflection utilities
    //

    private static Annotation findAnnotation(
        Map<Class, Annotation> annotations, Class annotationType)
    {
        return annotations != null ? annotations.get(annotationType) : null;
    }

    /**
     * @return {@code true} If the raw class of the provided type is a collection or a map.
     *
     * @param t The type to check
     */
    @Marker @Deprecated
    public static final boolean isContainerType(Type t)
    {
        //
        //  Resolve the raw class and check on type
        //
        Class c = ClassNames.rawClass(t);

        return c != null && (Collection.class.isAssignableFrom(c) || Map.class.isAssignableFrom(c));
    }

    /**
     * Locate all annotations configured on the member and, for non-static properties, on the
     * same-named members of the super class and the interfaces of the declaring class. The
     * annotations are then used to generate the {@link #annotations} collection.
     *
     * @return The collected annotations.
     */
    private Map<Class, Annotation> collectAnnotations()
    {
        AnnotatedElement elem = null;
        Map<Class, Annotation> annotations = null;

        //
        //  Not annotated, cannot have any
        //
        if (member instanceof AnnotatedElement == false)
        {
            return annotations;
        }

        //
        //  Collect the local annotations first, they take precedence
        //
        elem = (AnnotatedElement) member;
        // Local annotations go in first, and since merging never replaces an entry, they win over
        // inherited ones.
        Annotation[] annos = elem.getDeclaredAnnotations();

        annotations = mergeAnnotations(annos, annotations);

        // Static members skip inheritance, because static members are not inherited through super
        // classes or interfaces.
        if (!staticMember)
        {
            //
            //  Merge the annotations of the super class
            //
            Class<?> superClass = member.getDeclaringClass().getSuperclass();
            if (superClass != null)
            {
                annos = getInheritedAnnotations(superClass, member.getName());
                annotations = mergeAnnotations(annos, annotations);
            }

            //
            //  Merge the annotations of all directly implemented interfaces
            //
            for (Class<?> type : member.getDeclaringClass().getInterfaces())
            {
                annos = getInheritedAnnotations(type, member.getName());
                annotations = mergeAnnotations(annos, annotations);
            }
        }


        return annotations;
    }

    /**
     * Adds the given annotations to the map, keeping any already present for the same type.
     *
     * @return The map, created if needed, or the given map if there is nothing to add.
     */
    private Map<Class, Annotation> mergeAnnotations(
        Annotation[] annos, Map<Class, Annotation> annotations)
    {
        if (annos != null && annos.length > 0)
        {
            if (annotations == null)
            {
                // A map is created only once there is something to add, so an unannotated
                // hierarchy returns null.
                annotations = new HashMap(annos.length);
            }

            //
            //  Merge in any previously undiscovered annotations
            //
            for (Annotation item : annos)
            {
                // First one wins per annotation type, so the order of merge calls sets the
                // precedence.
                annotations.putIfAbsent(item.annotationType(), item);
            }
        }


        return annotations;
    }

    /**
     * Finds the {@link PropertyInfo} of the same name in the given class and returns its
     * annotations.
     *
     * @param elem                 The class to resolve in this hierarchy
     * @param name                 The name of the field/method to resolve
     *
     * @return The annotations found for the corresponding member, or null
     */
    private Annotation[] getInheritedAnnotations(
        final Class<?> elem, final String name)
    {
        // The inherited property has already merged its own ancestry, so this walks the whole
        // hierarchy recursively.
        PropertyInfo inherited = resolver.findAccessor(elem, name, true);

        // Returns null when no same-named property exists in that class, which mergeAnnotations
        // skips.
        return inherited != null ? inherited.annotations : null;
    }

}
