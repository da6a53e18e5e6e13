/*
 * Event data that pairs a view context and a value type with a qualified name that handlers may
 * supply. Setting the name also sets the changed flag, which otherwise stays false until it is set
 * directly.
 */
package A.A.A.properties;

import java.lang.reflect.Type;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.util.EventArgs;

public class TypeSlot implements EventArgs
{
    private final ViewContext owner;
    private final Type valueType;
    private QualifiedName value;
    private boolean changed;
    
    public TypeSlot(@Nonnull final ViewContext context, @Nonnull final Type valueType) {
        super();
        this.owner = context;
        this.valueType = valueType;
    }
    
    @Nullable
    public final QualifiedName getValue() {
        return this.value;
    }
    
    /**
     * Even setting null counts as a change.
     */
    public final void setValue(@Nullable final QualifiedName value) {
        this.value = value;
        this.setChanged(true);
    }
    
    public final boolean isChanged() {
        return this.changed;
    }
    
    public final void setChanged(final boolean changed) {
        this.changed = changed;
    }
    
    @Nonnull
    public final Type getValueType() {
        return this.valueType;
    }
    
    @Nonnull
    public final ViewContext getOwner() {
        return this.owner;
    }
}
