/*
 * Base class for lookups that hold one value of type T and answer lookups for it through a
 * subclass's four-argument resolve. lookup feeds the held value to that hook with an empty
 * resolver. The two-argument resolve accepts any key of the holder type and, once bind has been
 * called, passes a Forwarder that sends nested lookups back to the bound StyleDescriptor for that
 * same key. bind must come first for forwarding to happen; before it, nested lookups get
 * Lookup.EMPTY.
 */
package app.binding;

import javax.annotation.Nonnull;

abstract class LookupHolder<T extends Lookup> implements Registration, Lookup {
    protected T value;
    private final Class<T> holderType;
    private Forwarder<T> forwarder;

    public LookupHolder(Class<T> holderType) {
        this(holderType, null);
    }

    public LookupHolder(Class<T> holderType, T initial) {
        this.holderType = holderType;
        value = initial;
    }

    public final T getValue() {
        return value;
    }

    public final void setValue(T value) {
        this.value = value;
    }

    @Override
    public final void bind(StyleDescriptor resolver) {
        forwarder = new Forwarder<T>(resolver);
    }

    @Override
    public <TLookup> TLookup lookup(Class<TLookup> type) {
        // Returns null while no value is held; otherwise the held value serves as both the item
        // and the context.
        return value != null ? (TLookup) this.resolve(value, type, value, Lookup.EMPTY) : null;
    }

    @Override
    public Object resolve(Object key, Class type) {
        // Keys of any other type yield null before the cast value is used.
        T token = (T) (holderType.isInstance(key) ? key : null);
        if (token != null) {
            if (forwarder != null) {
                // The single Forwarder is mutable, so it resolves against whichever key was passed
                // here last.
                forwarder.current = token;
                return this.resolve(token, type, token, forwarder);
            } else {
                return this.resolve(token, type, Lookup.EMPTY, Lookup.EMPTY);
            }
        } else {
            return null;
        }
    }

    protected abstract Object resolve(@Nonnull T item, @Nonnull Class type, Lookup context, Lookup resolver);

    private static class Forwarder<T extends Lookup> implements Lookup {
        private final StyleDescriptor target;
        Object current;

        public Forwarder(StyleDescriptor target) {
            this.target = target;
        }

        @Override
        public final <TLookup> TLookup lookup(Class<TLookup> type) {
            return (TLookup) this.target.resolve(this.current, type);
        }
    }
}
