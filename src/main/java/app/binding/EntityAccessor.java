package app.binding;

import app.geometry.Bounds;
import app.geometry.PointView;

import java.util.Objects;

final class EntityAccessor implements ValueMapper
{
    private final Delegate delegate;
    
    public EntityAccessor(Delegate delegate)
    {
        this.delegate = delegate;
    }
    
    //#region Implementation
    
    @Override
    public final Object convert(Object value)
    {
        // A node that elementType excludes converts to null. Any other node gives Bounds built
        // from its handle's point view corners.
        Node2 node = (Node2)value;
        if(!this.delegate.elementType.includes((EditableItem)node))
            return null;
        
        var handle = this.delegate.getHandle(node);
        PointView exterior = handle.getPointView2();
        
        return new Bounds(
            exterior.getX(),
            exterior.getY(),
            exterior.getWidth(),
            exterior.getHeight());
    }
    
    @Override
    public final void assign(Object value, Object data)
    {
        Node2 node = (Node2)value;
        // Nodes that elementType excludes are left unchanged.
        if(!this.delegate.elementType.includes((EditableItem)node))
            return;
        
        this.delegate.setBounds(node, (Bounds)data, false);
    }

    @Override
    public final boolean matches(Object value, Object data)
    {
        // Uses Objects.equals, so two nulls match.
        return Objects.equals(value, data);
    }
    
    //#endregion
}
