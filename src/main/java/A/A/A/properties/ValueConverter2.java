/*
 * Base converter whose four conversion methods all throw UnsupportedOperationException, so
 * subclasses override the ones they support. The static resolvers find a converter for a property
 * or a type. They ask the conversion context first, then, for a property, the property's own
 * converter, and last the type information of a bean introspector looked up from the context.
 */
package A.A.A.properties;

import java.lang.reflect.Type;

import javax.annotation.Nonnull;

public class ValueConverter2
{
    public boolean accepts(final Object o, final ConversionContext context) {
        throw new UnsupportedOperationException();
    }
    
    public String serialize(final Object o, final ConversionContext context) {
        throw new UnsupportedOperationException();
    }
    
    public Object deserialize(final String s, final ConversionContext context) {
        throw new UnsupportedOperationException();
    }
    
    public boolean acceptsString(final String s, final ConversionContext context) {
        throw new UnsupportedOperationException();
    }
    
    public static final ValueConverter2 resolveFor(@Nonnull final PropertyInfo property, @Nonnull final ConversionContext context) {
        final ValueConverter2 valueConverter2 = context.converterForProperty(property);
        if (valueConverter2 != null) {
            return valueConverter2;
        }
        final ValueConverter2 propertyConverter = property.getConverter();
        if (propertyConverter != null) {
            return propertyConverter;
        }
        // Null is returned when the context offers no introspector.
        final Object service = context.lookup(BeanIntrospector.class);
        final BeanIntrospector beanIntrospector;
        if (service instanceof BeanIntrospector) {
            beanIntrospector = (BeanIntrospector)service;
        }
        else {
            beanIntrospector = null;
        }
        return (beanIntrospector != null) ? beanIntrospector.getTypeInfo(property.getType()).getConverter() : null;
    }
    
    public static final ValueConverter2 resolveType(@Nonnull final Type type, @Nonnull final ConversionContext context) {
        // With no context, a new introspector is made for this call and its converter for the type
        // is returned directly.
        if (context == null) {
            final BeanIntrospector beanIntrospector = new BeanIntrospector();
            return beanIntrospector.getTypeInfo(type).getConverter();
        }
        // When the context has no converter, the introspector is the next and last source, since a
        // bare type has no converter of its own here.
        final ValueConverter2 valueConverter2 = context.converterForType(type);
        if (valueConverter2 != null) {
            return valueConverter2;
        }
        final Object service = context.lookup(BeanIntrospector.class);
        final BeanIntrospector beanIntrospector2;
        if (service instanceof BeanIntrospector) {
            beanIntrospector2 = (BeanIntrospector)service;
        }
        else {
            beanIntrospector2 = null;
        }
        return (beanIntrospector2 != null) ? beanIntrospector2.getTypeInfo(type).getConverter() : null;
    }
}
