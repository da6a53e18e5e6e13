/*
 * Adapts a possibly null serialization context to the Lookup interface. A request for
 * SerializationContext returns the context itself, other types go to its lookup, and with no
 * context the answer is null.
 */
package A.A.A.properties;

import javax.annotation.Nullable;

import app.binding.Lookup;

final class LookupAdapter implements Lookup {

    public LookupAdapter(@Nullable SerializationContext ctx) {
        this.context = ctx;
    }
    @Override
    public final Object lookup(Class type) {
        if (type == SerializationContext.class) {
            return this.context;
        }
        SerializationContext ctx = this.context;
        if (null != ctx) {
            return ctx.lookup(type);
        }
        return null;
    }
    private final SerializationContext context;
}
