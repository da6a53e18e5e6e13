/*
 * Converts the Member property of a StaticExtension between strings. A string value is written as
 * the owner class name, as serialized by the context's converter for Class, then a dot, then the
 * member name. For example, an owner serialized as Shapes and a value of RECT give Shapes.RECT.
 * Reading accepts any string and returns it unchanged.
 */
package app.serial;

import A.A.A.properties.ContextProvider;
import A.A.A.properties.ConversionContext;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter2;
import app.util.Marker;

import java.lang.reflect.Type;

/**
 * Serializes the member name of a {@link StaticExtension} qualified with the name of its owner type.
 */
@Marker
@Deprecated
@ConverterMarker
public class StringTypeAdapter extends ValueConverter2 {

    @Override
    public boolean accepts(Object value, ConversionContext context) {
        ContextProvider bindingContext = context instanceof ContextProvider ? (ContextProvider) context : null;
        // Only a string value qualifies, and only when the context is a ContextProvider holding a
        // StaticExtension whose member has an owner class.
        return bindingContext != null
            && value instanceof String
            && bindingContext.getValue() instanceof StaticExtension
            && ((StaticExtension)bindingContext.getValue()).getMember().getOwnerClass() != null;
    }

    @Override
    public String serialize(Object value, ConversionContext context) {
        ValueConverter2 typeAdapter = context.converterForType((Type) Class.class);
        ContextProvider bindingContext = context instanceof ContextProvider ? (ContextProvider) context : null;
        if (bindingContext != null) {
            Object binding = bindingContext.getValue();
            StaticExtension staticExtension = binding instanceof StaticExtension ? (StaticExtension) binding : null;
            Class ownerType = staticExtension != null ? staticExtension.getMember().getOwnerClass() : null;
            if (typeAdapter != null && staticExtension != null && ownerType != null) {
                String ownerName = typeAdapter.serialize(ownerType, context);
                return ownerName + '.' + value;
            }
        }
        // Used when the context is not a ContextProvider, has no Class converter, holds no
        // StaticExtension, or its member has no owner class.
        return super.serialize(value, context);
    }

    @Override
    public boolean acceptsString(String serialized, ConversionContext context) {
        return true;
    }

    @Override
    public Object deserialize(String serialized, ConversionContext context) {
        return serialized;
    }
}
