/*
 * Answers conversion queries for a serialization context and falls back to a second conversion
 * context, which is created lazily from the factory stored under the default value serializer
 * factory property. Lookups try the wrapped context first and use the delegate only when that
 * yields null. Converter queries go straight to the delegate and yield null when no factory is
 * set. It also carries one arbitrary value through getValue and setValue.
 */
package A.A.A.properties;

import java.lang.reflect.Type;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DelegatingContext implements ConversionContext, ContextProvider
{
    private ConversionContext delegate;
    private final SerializationContext context;
    /**
     * Set once the factory has been consulted, so a missing factory is not looked up again and
     * delegate stays null.
     */
    private boolean delegateLoaded;
    private Object value;
    
    public DelegatingContext(@Nonnull final SerializationContext context) {
        super();
        this.delegateLoaded = false;
        this.context = context;
    }
    
    @Nullable
    @Override
    public Object lookup(@Nonnull final Class clazz) {
        // A request for the serialization context type returns the wrapped context itself rather
        // than whatever its own lookup would give.
        if (clazz == SerializationContext.class) {
            return this.context;
        }
        final Object found = this.context.lookup(clazz);
        if (found != null) {
            return found;
        }
        return (this.loadDelegate() != null) ? this.loadDelegate().lookup(clazz) : null;
    }
    
    private ConversionContext loadDelegate() {
        if (!this.delegateLoaded) {
            final SerializerFactory factory = this.context.getProperty(WriterProperties.defaultValueSerializerFactory);
            if (factory != null) {
                this.delegate = factory.create();
            }
            this.delegateLoaded = true;
        }
        return this.delegate;
    }
    
    @Override
    public ValueConverter2 converterForType(final Type type) {
        return (this.loadDelegate() != null) ? this.loadDelegate().converterForType(type) : null;
    }
    
    @Override
    public ValueConverter2 converterForProperty(final PropertyInfo property) {
        return (this.loadDelegate() != null) ? this.loadDelegate().converterForProperty(property) : null;
    }
    
    @Nullable
    @Override
    public final Object getValue() {
        return this.value;
    }
    
    public final void setValue(@Nullable final Object value) {
        this.value = value;
    }
}
