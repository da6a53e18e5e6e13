package app.binding;

import app.geometry.Bounds;
import app.geometry.PointView;

import java.util.Objects;

final class EntityAccessor implements ValueMapper
{
    private final FoldingManager delegate;
    
    public EntityAccessor(FoldingManager delegate)
    {
        this.delegate = delegate;
    }
    
    //#region Implementation
    
    @Override
    public final Object convert(Object value)
    {
        // A node without a collapsed state converts to null. Any other node gives Bounds built
        // from its handle's point view corners.
        Node2 node = (Node2)value;
        if(!this.delegate.hasViewState(node))
            return null;
        
        var handle = this.delegate.getViewState(node);
        PointView exterior = handle.getLayout();
        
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
        // Nodes without a collapsed state are left unchanged.
        if(!this.delegate.hasViewState(node))
            return;
        
        this.delegate.getViewState(node).setLayout((Bounds)data);
    }

    @Override
    public final boolean matches(Object value, Object data)
    {
        // Uses Objects.equals, so two nulls match.
        return Objects.equals(value, data);
    }
    
    //#endregion
}
