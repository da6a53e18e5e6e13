/*
 * Event data that carries a value and its optional type for a view context, as passed to the
 * dictionary serializer's callback. Value and type can be replaced together only through assign.
 * Unlike in the sibling event classes, assign does not set the changed flag, so that flag is left
 * to the handler.
 */
package A.A.A.properties;

import java.lang.reflect.Type;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.util.EventArgs;

public final class ValueContext implements EventArgs
{
    private Object value;
    private Type valueType;
    private boolean changed;
    private ViewContext owner;
    
    /**
     * The type defaults to null; the cast only selects the three-argument constructor.
     */
    public ValueContext(@Nonnull final ViewContext context, @Nullable final Object o) {
        this(context, o, (Class)null);
    }
    
    public ValueContext(@Nonnull final ViewContext context, @Nullable final Object o, @Nullable final Type valueType) {
        super();
        this.setOwner(context);
        this.setValue(o);
        this.setValueType(valueType);
    }
    
    @Nullable
    public final Object getValue() {
        return this.value;
    }
    
    private final void setValue(@Nullable final Object value) {
        this.value = value;
    }
    
    @Nullable
    public final Type getValueType() {
        return this.valueType;
    }
    
    private final void setValueType(@Nullable final Type valueType) {
        this.valueType = valueType;
    }
    
    public final boolean isChanged() {
        return this.changed;
    }
    
    public final void setChanged(final boolean changed) {
        this.changed = changed;
    }
    
    @Nonnull
    public final ViewContext getOwner() {
        return this.owner;
    }
    
    private final void setOwner(@Nonnull final ViewContext owner) {
        this.owner = owner;
    }
    
    public final void assign(@Nullable final Object value, @Nullable final Class valueType) {
        this.setValue(value);
        this.setValueType(valueType);
    }
    
    /**
     * Shortcut to the writer chain of the owning view context.
     */
    @Nonnull
    public final GraphMLWriterChain getModel() {
        return this.getOwner().getSerializer();
    }
}
