/*
 * Event data for the opposite direction: given a serialization context and a qualified name,
 * handlers may supply the value type. setValueType also raises the changed flag, which can be
 * cleared or set on its own through setChanged.
 */
package A.A.A.properties;

import java.lang.reflect.Type;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.util.EventArgs;

public class TypeState implements EventArgs
{
    private final QualifiedName target;
    private Type valueType;
    private final SerializationContext context;
    private boolean changed;
    
    public TypeState(@Nonnull final SerializationContext context, @Nonnull final QualifiedName target) {
        super();
        this.target = target;
        this.context = context;
    }
    
    @Nullable
    public final Type getValueType() {
        return this.valueType;
    }
    
    /**
     * Assigning null still marks the state as changed.
     */
    public final void setValueType(@Nullable final Type valueType) {
        this.valueType = valueType;
        this.setChanged(true);
    }
    
    public final boolean isChanged() {
        return this.changed;
    }
    
    public final void setChanged(final boolean changed) {
        this.changed = changed;
    }
    
    @Nonnull
    public final QualifiedName getTarget() {
        return this.target;
    }
    
    @Nonnull
    public final SerializationContext getContext() {
        return this.context;
    }
}
