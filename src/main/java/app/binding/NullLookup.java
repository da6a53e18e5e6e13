/*
 * A Lookup and StyleDescriptor that answers null for every type and key.
 */
package app.binding;

final class NullLookup implements Lookup, StyleDescriptor {
    @Override
    public final <TLookup> TLookup lookup(Class<TLookup> type) {
        return null;
    }

    @Override
    public final Object resolve(Object identity, Class lookupType) {
        return null;
    }
}
