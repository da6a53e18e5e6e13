package app.serial;

import app.binding.Lookup;
import app.properties.Binding;
import A.A.A.properties.ClassLoaderUtil;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.SerializationContext;
import A.A.A.properties.LookupException;
import A.A.A.properties.ValueConverter;
import app.util.Obfuscation;
import app.util.Marker;

/**
 * Markup extension that provides a type, either set directly or resolved from its type name.
 */
@Binding(name = "Type")
@Marker
@Deprecated
@Obfuscation(strip = false, exclude = true, applyToMembers = false)
@ConverterMarker
public class TypeExtension extends ValueConverter {
    private String typeName;
    private Class type;

    /**
     * Returns type name of the type that this markup extension represents.
     */
    @Binding(name = "TypeName")
    @Obfuscation(strip = false, exclude = true)
    @ConverterMarker
    public final String getTypeName() {
        return typeName;
    }

    /**
     * Sets type name of the type that this markup extension represents.
     */
    @Binding(name = "TypeName")
    @Obfuscation(strip = false, exclude = true)
    @ConverterMarker
    public final void setTypeName(String value) {
        typeName = value;
    }

    /**
     * Returns the type that this markup extension represents.
     */
    @Obfuscation(strip = false, exclude = true)
    @ConverterMarker
    public final Class getType() {
        return type;
    }

    /**
     * Sets the type that this markup extension represents.
     */
    @Deprecated
    @Marker
    @Obfuscation(strip = false, exclude = true)
    @ConverterMarker
    public final void setType(Class value) {
        type = value;
    }

    /**
     * Creates a new instance.
     */
    @ConverterMarker
    public TypeExtension() {
    }

    /**
     * Creates a new instance with the given type name.
     * @param typeName the type name of the represented type
     */
    @ConverterMarker
    public TypeExtension(String typeName) {
        setTypeName(typeName);
    }


    /**
     * Returns the set type, or resolves the type name with the serialization context of the given lookup.
     * @param xmlMappingContext the context of the conversion
     */
    @Override
    @ConverterMarker
    public Object convert(Lookup xmlMappingContext) {
        // The explicit type takes precedence over the type name.
        LookupException ex;
        if (getType() != null) {
            return getType();
        }
        // The lookup must not be null; a missing context or type name leads to the exception
        // without a cause.
        SerializationContext serializationContext = xmlMappingContext.lookup(SerializationContext.class);
        if (serializationContext != null && getTypeName() != null) {
            // A resolution failure is wrapped with the LookupException as its cause.
            try {
                return ClassLoaderUtil.loadType(serializationContext, getTypeName());
            } catch (LookupException e) {
                ex = e;
            }
            throw new IllegalArgumentException("Unable to convert Type Extension", ex);
        }
        throw new IllegalArgumentException("Unable to convert Type Extension");
    }
}
