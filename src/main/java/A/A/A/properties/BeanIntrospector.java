/*
 * Describes the properties of classes by reflection and caches each result per class or type;
 * nothing in this class ever removes a cache entry. Each class gets two property lists, both built
 * on first request. One holds public instance members, one per name. The other holds public static
 * members plus fields. Each list is later turned into a name index, which the find methods search.
 * TypeInfo, cached per type, reads a class's first Binding annotation once to settle argument
 * types, access mode, converter, validator and an alias property, and it resolves that alias back
 * through this introspector.
 */
package A.A.A.properties;

import app.properties.Binding;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.util.Combiner;
import app.util.ClassUtil;
import app.util.Holder;
import app.util.MapUtils;
import app.util.Marker;
import app.util.ClassNames;
import app.util.Strings;

@Deprecated
@Marker
public class BeanIntrospector {
    /**
     * Keyed by Type, so Type values that differ but share one raw class each get their own
     * TypeInfo.
     */
    private final Map<Type, TypeInfo> typeInfos = new HashMap<Type, TypeInfo>();
    /**
     * Property lists per class: methodProperties holds public instance members and
     * memberProperties holds public static members and fields. The two index maps below are
     * derived from them on the first lookupProperty call for a class.
     */
    private final Map<Class, List<PropertyInfo>> methodProperties = new HashMap<Class, List<PropertyInfo>>();
    private final Map<Class, List<PropertyInfo>> memberProperties = new HashMap<Class, List<PropertyInfo>>();
    private final Map<Class, Map<String, PropertyInfo>> methodIndex = new HashMap<Class, Map<String, PropertyInfo>>();
    private final Map<Class, Map<String, PropertyInfo>> memberIndex = new HashMap<Class, Map<String, PropertyInfo>>();

    /**
     * Builds a TypeInfo from the raw class only on a cache miss, so each distinct Type key is
     * constructed once and reused afterwards.
     */
    @Deprecated
    @Marker
    public final TypeInfo getTypeInfo(Type type) {
        Holder<TypeInfo> typeInfoB = new Holder<>();
        if (!MapUtils.lookup(typeInfos, type, typeInfoB)) {
            typeInfoB.value = new TypeInfo(ClassNames.rawClass(type), this);
            typeInfos.put(type, typeInfoB.value);
        }
        return typeInfoB.value;
    }

    /**
     * Uses the runtime class of value, so a subclass instance yields the subclass's members; a
     * null value throws NullPointerException at getClass.
     */
    @Deprecated 
    @Marker
    public final Iterable<PropertyInfo> getProperties(@Nonnull Object value) {
        return getMethodProperties(value.getClass());
    }

    /**
     * Searches the static-member-and-field index and accepts a match on either the property name
     * or the member's own name.
     */
    final PropertyInfo findMember(Class valueType, String name) {
        return lookupProperty(name, valueType, true, true);
    }

    /**
     * Searches the instance index of value's runtime class and accepts only an exact property-name
     * match.
     */
    @Deprecated 
    @Marker
    public final PropertyInfo findProperty(Object value, String name) {
        return findAccessor(value.getClass(), name, false);
    }

    /**
     * The member flag is passed on as includeMethod, so it decides whether a match on the member's
     * own name is accepted.
     */
    final PropertyInfo findAccessor(Class valueType, String name, boolean member) {
        return lookupProperty(name, valueType, false, member);
    }

    /**
     * includeMember picks the index and includeMethod whether member-name keys count. The first
     * call per class builds and stores the whole index and returns the last match found while
     * scanning. Example: a property size backed by a member getSize is indexed under both names,
     * so findAccessor(c, "getSize", true) returns it and findAccessor(c, "getSize", false) returns
     * null.
     */
    private PropertyInfo lookupProperty(String name, Class valueType, boolean includeMember, boolean includeMethod) {
        Holder<Map<String, PropertyInfo>> index = new Holder<>();
        Holder<PropertyInfo> found = new Holder<>(null);
        Map<Class, Map<String, PropertyInfo>> indexMap;
        if (includeMember) {
            indexMap = memberIndex;
        } else {
            indexMap = methodIndex;
        }
        if (!MapUtils.lookup(indexMap, valueType, index)) {
            index.value = new HashMap<>();
            Iterable<PropertyInfo> properties = includeMember ? getMemberProperties(valueType) : getMethodProperties(valueType);
            for (PropertyInfo pi : properties) {
                // A later property stored under the same key replaces the earlier entry; in the
                // static list fields come after members, so a field wins over a member with the
                // same name.
                index.value.put(pi.getName(), pi);
                if (Strings.equal(pi.getName(), name)) {
                    found.value = pi;
                }
                String memberName = pi.getMember().getName();
                if (!pi.getName().equals(memberName)) {
                    index.value.put(memberName, pi);
                    if (includeMethod && Strings.equal(memberName, name)) {
                        found.value = pi;
                    }
                }
            }
            indexMap.put(valueType, index.value);
            return found.value;
        }
        MapUtils.lookup(index.value, name, found);
        // On the cached path, a hit reached through a member-name key is dropped when
        // includeMethod is false, because the property's own name must equal the requested name.
        if (found.get() != null && !includeMethod && !found.get().getName().equals(name)) {
            found.value = null;
        }
        return found.value;
    }

    private Iterable<PropertyInfo> getMethodProperties(Class c) {
        Holder<List<PropertyInfo>> result = new Holder<>();
        if (!MapUtils.lookup(methodProperties, c, result)) {
            Set<String> names = new HashSet<>();
            result.value = new ArrayList<>();
            // Keeps only the first member returned for each name, so overloads collapse into one
            // property. Each property records c as its class, not the class that declares the
            // member.
            for (AccessibleMember method : ReflectionScanner.getMembers(c, ScanOptions.PUBLIC.combine(ScanOptions.INSTANCE))) {
                if (names.add(method.getName())) {
                    result.value.add(new PropertyInfo(method, c, false, this));
                }
            }
            methodProperties.put(c, result.value);
        }
        return result.value;
    }

    final Iterable<PropertyInfo> getMemberProperties(@Nonnull Class c) {
        Holder<List<PropertyInfo>> result = new Holder<>();
        if (!MapUtils.lookup(memberProperties, c, result)) {
            ScanOptions expose = ScanOptions.PUBLIC.combine(ScanOptions.STATIC).combine(ScanOptions.FLATTEN_HIERARCHY);
            // Members come first and fields after, with no removal of duplicate names. Each
            // property records the member's declaring class rather than c.
            result.value = Stream.concat(Arrays.stream(ReflectionScanner.getMembers(c, expose))
                                                 .map(p -> new PropertyInfo(p, p.getDeclaringClass(), true, this)),
                                        Arrays.stream(ReflectionScanner.getFields(c, expose))
                                                .map(p -> new PropertyInfo(p, p.getDeclaringClass(), true, this)))
                                 .collect(Collectors.toList());
            memberProperties.put(c, result.value);
        }
        return result.value;
    }

    private static boolean hasObjectParamOnly(Class[] argTypes) {
        return argTypes.length == 1 && Object.class.equals(argTypes[0]);
    }

    /**
     * Without a Binding annotation, argTypes, converter, validator and alias stay null and the
     * access mode is AUTO; markedType is computed either way.
     */
    @Deprecated 
    @Marker
    public static class TypeInfo {
        private final BeanIntrospector owner;
        private String alias;
        private final AccessMode accessMode;
        private ValueConverter2 converter;
        private Validator validator;

        TypeInfo(@Nonnull Class c, BeanIntrospector owner) {
            this.owner = owner;
            Binding[] annotations = AnnotationUtil.getAnnotations(c, Binding.class, true);
            annotation = annotations.length > 0 ? annotations[0] : null;
            // Example for a class Foo: types {Object} give null; {String, Integer} give {Foo,
            // String, Integer}; {Foo, String} are copied as is; an empty array gives {Foo}.
            if (annotation != null && hasObjectParamOnly(annotation.types())) {
                argTypes = null;
            } else if (annotation != null) {
                if (containsClass(annotation.types(), c)) {
                    argTypes = new Class[annotation.types().length];
                    System.arraycopy(annotation.types(), 0, argTypes, 0, annotation.types().length);
                } else {
                    argTypes = new Class[1 + annotation.types().length];
                    System.arraycopy(annotation.types(), 0, argTypes, 1, annotation.types().length);
                    argTypes[0] = c;
                }
            } else {
                argTypes = null;
            }
            if (annotation != null) {
                accessMode = annotation.access();
            } else {
                accessMode = AccessMode.AUTO;
            }
            Class converterType = null;
            if (annotation != null) {
                converterType = annotation.converter();
            }
            // A converter or validator type that does not implement the expected interface is
            // skipped, which leaves the field null.
            if (converterType != null && ValueConverter2.class.isAssignableFrom(converterType)) {
                converter = (ValueConverter2) ClassUtil.newInstance(converterType);
            }
            Class validatorType = null;
            if (annotation != null) {
                validatorType = annotation.mapper();
            }
            if (validatorType != null && Validator.class.isAssignableFrom(validatorType)) {
                validator = (Validator) ClassUtil.createInstance(validatorType, true);
            }
            if (annotation != null) {
                alias = annotation.contentProperty();
            }
            this.setMarkedType(Combiner.class.isAssignableFrom(c));
        }

        final String getAlias() {
            return alias;
        }

        /**
         * Looks up the alias with an exact property-name match on value's runtime class. Returns
         * null when no alias is set or when no property has that name.
         */
        public final PropertyInfo getPropertyFor(Object value) {
            if (alias != null) {
                return owner.findProperty(value, alias);
            }
            return null;
        }

        @Nonnull
        public final AccessMode getAccessMode() {
            return accessMode;
        }

        public final ValueConverter2 getConverter() {
            return converter;
        }

        public final Validator getValidator() {
            return validator;
        }

        @Nullable
        public final Binding getAnnotation() {
            return annotation;
        }
        private final Binding annotation;

        public final Class[] getArgTypes() {
            return argTypes;
        }

        private Class[] argTypes;

        public final boolean isMarkedType() {
            return markedType;
        }

        private final void setMarkedType(boolean value) {
            markedType = value;
        }

        private boolean markedType;

        private static boolean containsClass(Class[] c, Class clazz) {
            for (Class k : c) {
                if (clazz.equals(k)) {
                    return true;
                }
            }
            return false;
        }
    }
}
