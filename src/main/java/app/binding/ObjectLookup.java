package app.binding;

import app.util.Marker;

/**
 * Default implementation of {@link Lookup}.
 */
@Deprecated
@Marker
public class ObjectLookup implements Lookup {

    /**
     * Initializes a new instance of the class.
     */
    public ObjectLookup(StyleDescriptor resolver) {
        // value stays null, so lookups resolve against a null item until setValue is called.
        this.resolver = resolver;
    }

    /**
     * Initializes a new instance of the class.
     */
    public ObjectLookup(StyleDescriptor resolver, Object value) {
        this.value = value;
        this.resolver = resolver;
    }

    /**
     * Gets the value.
     */
    public final Object getValue() {
        return value;
    }

    /**
     * Sets the value.
     */
    public final void setValue(Object value) {
        this.value = value;
    }

    /**
     * Gets the associated {@link StyleDescriptor}.
     */
    public final StyleDescriptor getResolver() {
        return resolver;
    }

    /**
     * Sets the associated {@link StyleDescriptor}.
     */
    public final void setResolver(StyleDescriptor value) {
        this.resolver = value;
    }

    /**
     * Resolves the given type for the value with the resolver.
     */
    @Override
    public final <TLookup> TLookup lookup(Class<TLookup> Term) {
        // A null resolver yields null for every type. The cast is unchecked, so a wrong type from
        // the resolver fails only where the caller uses the result.
        return resolver != null ? (TLookup) resolver.resolve(value, Term) : null;
    }

    private Object value;
    private StyleDescriptor resolver;
}
