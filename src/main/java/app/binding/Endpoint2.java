/*
 * Describes a port with an optional owner Endpoint, a style holder and a location overlay. Its
 * location and anchor are not stored; ControlFlags computes them from the port.
 */
package app.binding;

import app.diagram.ports.location.Overlay;
import app.graph.style.node.ShapeHolder;
import app.geometry.AnchorLocation;
import app.geometry.Point;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface Endpoint2 extends ItemCollectionProvider
{
    /**
     * Nullable, so callers must handle a port that has no owner.
     */
    @Nullable
    Endpoint getOwner();

    @Nonnull
    ShapeHolder getStyle();
    
    @Nonnull
    Overlay getLocationParameter();
    
    /**
     * Both default methods pass this port to ControlFlags.
     */
    default Point getLocation()
    {
        return ControlFlags.getPortLocation(this);
    }
    
    default AnchorLocation getAnchorLocation()
    {
        return ControlFlags.getPortAnchorPath(this);
    }
}
